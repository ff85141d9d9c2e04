// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 按名字调用应用的微服务：kd.<cloud>.<app>.servicehelper.ServiceFactory.getService(service) 的同名同参数个数的公共方法。
 */
public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Class<?> factory = Class.forName("kd." + cloud + "." + app + ".servicehelper.ServiceFactory");
            Object target = factory.getMethod("getService", String.class).invoke(null, service);
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return (T) m.invoke(target, args);
                }
            }
            throw new IllegalArgumentException(service + "." + method + " not found");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
