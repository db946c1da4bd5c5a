// Stand-in for the host platform: loads bills from the in-memory store; every load hands out
// copies, whole bills whatever properties are asked for.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * loadFromCache here reads the store afresh on each call and keys new copies by pk, with no cache
 * kept between calls as the platform keeps.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String props, QFilter[] filters) {
        return InMemoryStore.find(entity, filters).stream().map(InMemoryStore::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return InMemoryStore.copy(InMemoryStore.get(entity, pk));
    }

    public static DynamicObject loadSingle(String entity, String props, QFilter[] filters) {
        List<DynamicObject> found = InMemoryStore.find(entity, filters);
        return found.isEmpty() ? null : InMemoryStore.copy(found.get(0));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String props) {
        return loadSingle(pk, entity);
    }
}
