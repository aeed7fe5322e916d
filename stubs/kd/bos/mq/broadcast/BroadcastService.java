package kd.bos.mq.broadcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in of the platform's broadcast to every node of the cluster: here the one node, so the named
 * static method is called in process. As on the cluster, a node's failure is logged there and not
 * returned to the sender.
 */
public class BroadcastService {
    private static final Log log = LogFactory.getLog(BroadcastService.class);

    public static void broadcastMessage(String className, String methodName, Object[] args) {
        int count = args == null ? 0 : args.length;
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == count && Modifier.isStatic(m.getModifiers())) {
                    log.info("broadcast " + className + '.' + methodName + " to this node");
                    m.invoke(null, args);
                    return;
                }
            }
            log.error("broadcast " + className + '.' + methodName + ": no static method with " + count + " arguments");
        } catch (InvocationTargetException e) {
            log.error("broadcast " + className + '.' + methodName + " failed", e.getTargetException());
        } catch (ReflectiveOperationException e) {
            log.error("broadcast " + className + '.' + methodName + " failed", e);
        }
    }
}
