/*
 * Checks that chargeAgainstProcessReport runs a "chargeagainst" operation on each process report
 * entry and, right after each entry, on the receipt bills linked to it. The map and set orders fix
 * the order of the recorded operations. It also checks that a failed report charge-against throws
 * with the error text and leaves that entry's receipts untouched. Both tests share the static
 * store and the operation log, which setUp empties.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper.Operation;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProcessReportChargeAgainstServiceImplTest {
    /**
     * Entity code of the receipt bill whose linked rows are charged against after their report
     * entry.
     */
    private static final String RECEIPT = "im_mdc_omcmplinbil_opm";
    private final ProcessReportChargeAgainstServiceImpl service = new ProcessReportChargeAgainstServiceImpl();

    @BeforeEach
    void setUp() {
        // Both stores are static, so clearing them keeps the operation counts and indices of one
        // test free of another test's calls.
        InMemoryStore.clear();
        OperationServiceHelper.getOperations().clear();
    }

    /**
     * Saves a bill with the given number of empty sumentry rows; rowId relies on the save giving
     * each row a Long primary key.
     */
    private static DynamicObject stored(String entity, int rows) {
        DynamicObject bill = ORM.create().newDynamicObject(entity);
        for (int i = 0; i < rows; i++) {
            bill.getDynamicObjectCollection("sumentry").addNew();
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static Long rowId(DynamicObject report, int i) {
        return (Long) report.getDynamicObjectCollection("sumentry").get(i).getPkValue();
    }

    /**
     * Only the named variable is compared, so any other variables the service sets on the
     * operation are ignored.
     */
    private static void assertOperation(Operation op, String entity, Object pk, String variable, String value) {
        assertEquals("chargeagainst", op.key());
        assertEquals(entity, op.entity());
        assertEquals(List.of(pk), op.pks());
        assertEquals(value, op.variables().get(variable));
    }

    @Test
    void chargesAgainstEachReportEntryThenItsLinkedRows() {
        DynamicObject r1 = stored("sfc_processreportbill", 2);
        DynamicObject r2 = stored("sfc_processreportbill", 1);
        DynamicObject in1 = stored(RECEIPT, 0);
        DynamicObject in2 = stored(RECEIPT, 0);
        // Linked collections fix the iteration order the asserted sequence depends on; Set.of is
        // used only where the set has one element.
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        map.put((Long) r1.getPkValue(), new LinkedHashSet<>(List.of(rowId(r1, 0), rowId(r1, 1))));
        map.put((Long) r2.getPkValue(), Set.of(rowId(r2, 0)));
        Map<Long, Map<DynamicObject, String>> loadMapping = new LinkedHashMap<>();
        loadMapping.put(rowId(r1, 0), Map.of(in1, "1"));
        // An empty mapping means no receipt operation is expected after this entry.
        loadMapping.put(rowId(r1, 1), Map.of());
        loadMapping.put(rowId(r2, 0), Map.of(in2, "3"));

        service.chargeAgainstProcessReport(map, loadMapping);

        List<Operation> ops = OperationServiceHelper.getOperations();
        // Three report entries plus two receipts, as r1's second row has none: 3 + 2 = 5.
        assertEquals(5, ops.size());
        // Report entries are addressed by the bill's pk with the row id as "entryid" text;
        // receipts get the mapping's value as "entryseq".
        assertOperation(ops.get(0), "sfc_processreportbill", r1.getPkValue(), "entryid", rowId(r1, 0).toString());
        assertOperation(ops.get(1), RECEIPT, in1.getPkValue(), "entryseq", "1");
        assertOperation(ops.get(2), "sfc_processreportbill", r1.getPkValue(), "entryid", rowId(r1, 1).toString());
        assertOperation(ops.get(3), "sfc_processreportbill", r2.getPkValue(), "entryid", rowId(r2, 0).toString());
        assertOperation(ops.get(4), RECEIPT, in2.getPkValue(), "entryseq", "3");
    }

    @Test
    void failedChargeAgainstIsThrownAndLeavesItsLinkedRowsAlone() {
        DynamicObject in1 = stored(RECEIPT, 0);

        // Report 77 was never stored, so its charge-against fails.
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.chargeAgainstProcessReport(Map.of(77L, Set.of(78L)), Map.of(78L, Map.of(in1, "1"))));

        assertEquals("冲销失败：单据（77）不存在或已删除。", e.getMessage());
        List<Operation> ops = OperationServiceHelper.getOperations();
        // Only the report operation is recorded; the receipt in1 is never charged, so the failure
        // stops the run before the linked rows.
        assertEquals(1, ops.size());
        assertOperation(ops.get(0), "sfc_processreportbill", 77L, "entryid", "78");
    }
}
