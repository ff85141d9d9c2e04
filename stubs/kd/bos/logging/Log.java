// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.logging;

public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);
}
