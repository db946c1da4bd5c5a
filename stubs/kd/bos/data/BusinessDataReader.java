// Stand-in for the host platform: fills the references of bills, and of their rows, with the
// objects they point at as stored now.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.InMemoryStore;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object obj : dataEntities) {
            fill((DynamicObject) obj);
        }
    }

    private static void fill(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(BusinessDataReader::fill);
            } else if (e.getValue() instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) e.getValue();
                DynamicObject stored = InMemoryStore.findRow(ref.getDataEntityType().getRootName(), ref.getPkValue());
                if (stored != null) {
                    e.setValue(InMemoryStore.copy(stored));
                }
            }
        }
    }
}
