// Stand-in for the host platform: deep copies of business objects.
package kd.bos.dataentity.utils;

import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;

public class OrmUtils {
    /** A deep copy: entries and references are copied too; clearPk empties the ids of the bill and its rows. */
    public static Object clone(IDataEntityBase obj, boolean onlyDbProperty, boolean clearPk) {
        // onlyDbProperty is ignored in this stub, so every property is copied; the platform's
        // OrmUtils copies only database-mapped properties when it is true.
        return copy((DynamicObject) obj, new IdentityHashMap<>(), clearPk);
    }

    private static DynamicObject copy(DynamicObject obj, Map<Object, Object> done, boolean clearPk) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        done.put(obj, copy);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row, done, clearPk));
                }
            } else if (value instanceof DynamicObject) {
                Object ref = done.get(value);
                copy.set(e.getKey(), ref != null ? ref : copy((DynamicObject) value, done, false));
            } else if (!(clearPk && "id".equals(e.getKey()))) {
                copy.set(e.getKey(), value);
            }
        }
        return copy;
    }
}
