// Stand-in for the host platform: deletes the stored bills a filter finds.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : InMemoryStore.find(entity, filters)) {
            count += InMemoryStore.remove(entity, bill.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
