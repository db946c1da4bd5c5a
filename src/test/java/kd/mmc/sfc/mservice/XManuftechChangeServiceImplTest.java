/*
 * Checks that manuftechChange compares an edited process plan against its stored state and builds
 * one change bill. In that bill, kept and edited rows carry no change type, dropped rows "C" and
 * added rows "A", with quantities, units and dates filled from the plan and its order row. The
 * service must then save the bill and submit it with the isFromChangeService flag. A second test
 * covers numbering by a stored code rule and the failure for a plan that was never stored, which
 * must save and submit nothing.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper.Operation;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class XManuftechChangeServiceImplTest {
    private final XManuftechChangeServiceImpl service = new XManuftechChangeServiceImpl();
    /**
     * The plan's planned start, which an added operation is expected to take as its own begin
     * time.
     */
    private final Date start = new Date(1000L);

    /**
     * Builds plan 1000 with qty 100, base qty 200 and base unit 81. Its order row has unit 82. It
     * holds sequence row 1101 ("S1") and operations 1201 ("0010") and 1202 ("0020"), each with one
     * activity (1301, 1302).
     */
    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        OperationServiceHelper.getOperations().clear();
        DynamicObject plan = obj("sfc_manftech", 1000L);
        plan.set("qty", new BigDecimal("100"));
        plan.set("baseqty", new BigDecimal("200"));
        plan.set("planstarttime", start);
        plan.set("planfinishtime", new Date(2000L));
        plan.set("baseunit", obj("bd_measureunits", 81L));
        // Only the order row is referenced through mftentryseq; order bill 9 itself is never
        // saved.
        DynamicObject orderRow = obj("pom_mftorder", 9L).getDynamicObjectCollection("treeentryentity").addNew();
        orderRow.set("unit", obj("bd_measureunits", 82L));
        plan.set("mftentryseq", orderRow);
        obj(plan, "proentryentity", 1101L).set("processseq", "S1");
        for (long i = 1; i <= 2; i++) {
            DynamicObject opr = obj(plan, "oprentryentity", 1200L + i);
            opr.set("oprno", "00" + i + "0");
            obj(opr, "actsubentryentity", 1300L + i).set("actname", "a" + i);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    @Test
    void pushesChangeBillWithReplacedAddedAndDroppedRows() {
        DynamicObject modified = BusinessDataServiceHelper.loadSingle(1000L, "sfc_manftech");
        DynamicObjectCollection oprs = modified.getDynamicObjectCollection("oprentryentity");
        oprs.get(0).set("oprname", "changed");
        oprs.get(0).getDynamicObjectCollection("actsubentryentity").clear();
        // Id 0 marks the replacement activity as a new row; the old activity 1301 is cleared away.
        obj(oprs.get(0), "actsubentryentity", 0L).set("actname", "a1x");
        // Dropping operation 1202 should yield a change row of type "C".
        oprs.remove(1);
        // A new operation with id 0; its own floorqty 150 is expected to survive into the change
        // bill.
        DynamicObject added = obj(modified, "oprentryentity", 0L);
        added.set("oprno", "0030");
        added.set("floorqty", new BigDecimal("150"));
        obj(added, "actsubentryentity", 0L).set("actname", "a3");
        obj(modified, "proentryentity", 0L).set("processseq", "S2");

        service.manuftechChange(List.of(modified), "more work");

        DynamicObject x = InMemoryStore.bills("sfc_xmanftech").get(0);
        assertEquals("more work", x.get("reason"));
        // With no code rule stored, the bill number is expected to be "xmt_" followed by the
        // change bill's pk.
        assertEquals("xmt_" + x.getPkValue(), x.get("billno"));
        assertEquals("C", x.get("billstatus"));
        DynamicObjectCollection pros = x.getDynamicObjectCollection("proentryentity");
        // The untouched row 1101 keeps a null change type and points back to plan 1000; the new
        // "S2" row gets seq 2 and type "A".
        assertEquals(2, pros.size());
        assertEquals(1000L, pros.get(0).getLong("promanftechid"));
        assertNull(pros.get(0).get("prochangetype"));
        assertEquals(List.of("S2", 2, "A"), List.of(pros.get(1).get("processseq"), pros.get(1).get("seq"), pros.get(1).get("prochangetype")));
        DynamicObjectCollection xOprs = x.getDynamicObjectCollection("oprentryentity");
        // Three rows: the edited 1201 with only its new activity, the dropped 1202 as "C", and the
        // added row as seq 3 with type "A".
        assertEquals(3, xOprs.size());
        DynamicObject changed = xOprs.get(0);
        assertEquals(List.of(1201L, "changed", "a1x"), List.of(changed.getLong("oprentryid"), changed.get("oprname"),
                changed.getDynamicObjectCollection("actsubentryentity").get(0).get("actname")));
        assertEquals(1, changed.getDynamicObjectCollection("actsubentryentity").size());
        assertNull(changed.get("oprchangetype"));
        assertEquals(List.of(1202L, "C"), List.of(xOprs.get(1).getLong("oprentryid"), xOprs.get(1).get("oprchangetype")));
        DynamicObject newOpr = xOprs.get(2);
        assertEquals(List.of("0030", 3, "A", "a3"), List.of(newOpr.get("oprno"), newOpr.get("seq"), newOpr.get("oprchangetype"),
                newOpr.getDynamicObjectCollection("actsubentryentity").get(0).get("actname")));
        // Qty 100 comes from the plan's qty; oprqty and oprstandardqty come from base qty 200.
        // upperqty is (1 + 0/100) × 200 = 200, as no upper ratio is set. floorqty stays at the
        // row's 150, where a zero floor ratio would otherwise give 200.
        assertEquals(List.of(new BigDecimal("100"), new BigDecimal("200"), new BigDecimal("200"), new BigDecimal("200"), new BigDecimal("150")),
                List.of(newOpr.get("oprproductionqty"), newOpr.get("oprqty"), newOpr.get("oprstandardqty"), newOpr.getBigDecimal("upperqty"), newOpr.get("floorqty")));
        assertEquals(start, newOpr.get("oprplanbegintime"));
        // Head and operation units take the plan's base unit 81; overlap and settlement units take
        // the order row's unit 82.
        assertEquals(List.of(81L, 82L, 81L, 82L, 1000L), List.of(newOpr.get("headunit"), newOpr.get("overlapunit"), newOpr.get("oprunit"),
                newOpr.get("settlementunit"), newOpr.getLong("oprmanftechid")));
        Operation submit = OperationServiceHelper.getOperations().get(0);
        assertEquals(List.of("submit", "sfc_xmanftech", List.of(x.getPkValue()), "true"),
                List.of(submit.key(), submit.entity(), submit.pks(), submit.variables().get("isFromChangeService")));
    }

    @Test
    void numbersByCodeRuleAndFailsForUnknownPlan() {
        // A code rule for sfc_xmanftech with prefix "XG"; the first number is expected to be the
        // prefix plus a six-digit counter starting at 1.
        DynamicObject rule = obj("bos_coderule", 1L);
        rule.set("bizobject", "sfc_xmanftech");
        rule.set("prefix", "XG");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        service.manuftechChange(List.of(BusinessDataServiceHelper.loadSingle(1000L, "sfc_manftech")), "r");
        assertEquals("XG000001", InMemoryStore.bills("sfc_xmanftech").get(0).get("billno"));

        // Emptied again so the emptiness checks below see only the failing call.
        InMemoryStore.clear();
        OperationServiceHelper.getOperations().clear();
        // Plan 99 exists only in memory and was never saved, so the service cannot find its
        // source.
        KDBizException e = assertThrows(KDBizException.class, () -> service.manuftechChange(List.of(obj("sfc_manftech", 99L)), "r"));
        assertEquals("工序计划下推工序计划变更单失败:源单（99）不存在。", e.getMessage());
        // A failed push must neither store a change bill nor record a submit.
        assertTrue(InMemoryStore.bills("sfc_xmanftech").isEmpty());
        assertTrue(OperationServiceHelper.getOperations().isEmpty());
    }

    /**
     * Sets the id directly so the tests choose every primary key they assert.
     */
    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    /**
     * Adds a row to the parent's entry collection and gives it the chosen id; id 0 is used for
     * rows the change should treat as new.
     */
    private static DynamicObject obj(DynamicObject parent, String entry, long id) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        row.set("id", id);
        return row;
    }
}
