// Stand-in for the host platform: operations on stored bills. Bill status (billstatus): save
// keeps it (A when new or blank), submit A->B, audit B->C, unsubmit B->A, unaudit C->A, delete
// only A; a bill in the wrong status, or a pk not in the store, is an error for that pk and the
// others go on. Other operations carry no host logic and succeed for stored bills. Every run is
// kept in a plain list that a caller can read.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;

public class OperationServiceHelper {
    /** An operation run: its key, entity, the pks it was given and the option's variables. */
    public record Operation(String key, String entity, List<Object> pks, Map<String, String> variables) {
    }

    private static final List<Operation> RUN = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String[]> STATUS = Map.of(
            "save", new String[]{"ABC", ""}, "submit", new String[]{"A", "B"}, "audit", new String[]{"B", "C"},
            "unsubmit", new String[]{"B", "A"}, "unaudit", new String[]{"C", "A"}, "delete", new String[]{"A", ""});

    public static List<Operation> getOperations() {
        return RUN;
    }

    /**
     * Only the status rules run here; no operation plugins or validators of the entity run, as
     * they do on the platform.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        return run(opKey, entity, ids, null, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return run(opKey, entity, new Object[objs.length], objs, option);
    }

    private static synchronized OperationResult run(String opKey, String entity, Object[] ids, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            DynamicObject bill = objs != null ? objs[i] : InMemoryStore.get(entity, ids[i]);
            Object pk = objs != null ? objs[i].getPkValue() : ids[i];
            if (bill == null) {
                pks.add(pk);
                result.addError(pk, String.format("单据（%s）不存在或已删除。", pk));
                continue;
            }
            String status = StringUtils.isBlank(bill.getString("billstatus")) ? "A" : bill.getString("billstatus");
            String[] rule = STATUS.get(opKey);
            if (rule != null && !rule[0].contains(status)) {
                pks.add(pk);
                result.addError(pk, String.format("单据（%s）状态为“%s”，不能执行“%s”操作。", bill.getString("billno"), status, opKey));
                continue;
            }
            if (rule != null) {
                bill.set("billstatus", rule[1].isEmpty() ? status : rule[1]);
            }
            if ("delete".equals(opKey)) {
                InMemoryStore.remove(entity, pk);
            } else if (objs != null) {
                InMemoryStore.save(bill);
            }
            pks.add(bill.getPkValue());
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        RUN.add(new Operation(opKey, entity, pks, new LinkedHashMap<>(option.getVariables())));
        return result;
    }
}
