// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                logger.log(Level.INFO, args.length == 0 ? msg : msg + " " + Arrays.toString(args));
            }

            public void warn(String msg, Object... args) {
                logger.log(Level.WARNING, args.length == 0 ? msg : msg + " " + Arrays.toString(args));
            }

            public void error(String msg) {
                logger.log(Level.SEVERE, msg);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }

            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }
        };
    }
}
