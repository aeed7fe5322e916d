package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the platform's basedata helper: creates the controller plug-ins of a basedata
 * entity. A plug-in is "class" or "class:argument"; a class with a String constructor gets the
 * argument.
 */
public class BasedataHelper {

    public static List<IBasedataController> createPlugin(List<String> plugins) {
        List<IBasedataController> list = new ArrayList<>();
        if (plugins == null) {
            return list;
        }
        for (String plugin : plugins) {
            int colon = plugin.indexOf(':');
            String className = colon < 0 ? plugin : plugin.substring(0, colon);
            try {
                Class<?> c = Class.forName(className.trim());
                Object o = colon < 0 ? c.getDeclaredConstructor().newInstance()
                        : c.getDeclaredConstructor(String.class).newInstance(plugin.substring(colon + 1));
                list.add((IBasedataController) o);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDException(e, new ErrorCode("basedata.plugin", "cannot create controller %s"), plugin);
            }
        }
        return list;
    }
}
