// Stand-in for the host platform: saves copies into the in-memory store; a bill or row with id 0
// gets a new id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            InMemoryStore.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        InMemoryStore.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    /** The save operation. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objs, option);
    }
}
