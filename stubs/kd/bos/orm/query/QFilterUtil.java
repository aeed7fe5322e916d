package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in of the platform's filter helper. */
public class QFilterUtil {
    /** The values of an "in" filter value (collection, array or one value), repeats removed, in order. */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        Set<Object> set = new LinkedHashSet<>();
        if (value instanceof Collection) {
            set.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                set.add(Array.get(value, i));
            }
        } else if (value != null) {
            set.add(value);
        }
        return set.toArray();
    }
}
