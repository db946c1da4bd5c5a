/*
 * Exercises saveAuditMroManuftech on repair-plan bills held in the in-memory store, which returns
 * an empty string when every bill passes and otherwise returns messages for failing bills. One
 * test saves a bill, then reloads it and checks that operation rows are ordered by process group
 * and speciality and renumbered. That test also checks that new operations get a status and one
 * group row exists per group. The other test checks which bills are rejected and what the "submit"
 * option leaves untouched.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MroManuftechAuditSaveServiceImplTest {
    private final MroManuftechAuditSaveServiceImpl service = new MroManuftechAuditSaveServiceImpl();
    private final DynamicObject g1 = obj("mpdm_progroup", 21L);
    private final DynamicObject g2 = obj("mpdm_progroup", 22L);
    private final DynamicObject s1 = obj("mpdm_professiona", 31L);
    private final DynamicObject s2 = obj("mpdm_professiona", 32L);

    @BeforeEach
    void setUp() {
        // Clearing the store and the recorded operations keeps one test's saved bills out of the
        // other's assertions.
        InMemoryStore.clear();
        OperationServiceHelper.getOperations().clear();
        // The group sort keys run opposite to the ids (g2 has the larger id but the smaller key),
        // so an id-ordered result would fail the assertions.
        g1.set("defaultworksort", 20);
        g2.set("defaultworksort", 10);
        s1.set("seqnum", 2);
        s2.set("seqnum", 1);
        SaveServiceHelper.save(new DynamicObject[]{g1, g2, s1, s2});
    }

    @Test
    void savesNewOperationsAndSortsThemByGroup() {
        DynamicObject bill = bill(100L, "M1", "PASS_S", "A", "C");
        DynamicObject gro = bill.getDynamicObjectCollection("groentryentity").addNew();
        gro.set("groprocessgroup", g1);
        gro.set("grogroupstatus", "C");
        // Row 11 stands for an operation already on the bill; its status B is expected to survive
        // the save, while the id-0 rows are new.
        DynamicObject old = opr(bill, 11L, g1, s1);
        old.set("oprstatus", "B");
        // These group and speciality objects carry only an id, so the expected order depends on
        // the sort values saved in setUp.
        opr(bill, 0L, obj("mpdm_progroup", 21L), obj("mpdm_professiona", 32L));
        opr(bill, 0L, obj("mpdm_progroup", 22L), obj("mpdm_professiona", 31L));

        assertEquals("", service.saveAuditMroManuftech(new DynamicObject[]{bill}, "save"));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(100L, "sfc_mromanuftech");
        // Groups sort by defaultworksort (22 before 21), and within group 21 by seqnum (speciality
        // 32 before 31); the new rows get D and seq becomes 1 to 3.
        assertEquals(List.of("22,31,D,1", "21,32,D,2", "21,31,B,3"), saved.getDynamicObjectCollection("oprentryentity").stream()
                .map(o -> o.getLong("oprprocessgroup") + "," + o.getLong("oprprofessiona") + "," + o.get("oprstatus") + "," + o.get("seq"))
                .collect(Collectors.toList()));
        // Group 22 gains a new row with status A, and the existing row for group 21 moves from C
        // to B; rows are ordered like the operations.
        assertEquals(List.of("22,A,1", "21,B,2"), saved.getDynamicObjectCollection("groentryentity").stream()
                .map(g -> g.getLong("groprocessgroup") + "," + g.get("grogroupstatus") + "," + g.get("seq"))
                .collect(Collectors.toList()));
    }

    @Test
    void leavesOutBillsFailingChecksAndKeepsOperationsOnOtherOptions() {
        // Bill 400 has no project status at all and still passes, as do "PASS_S" and "ONGOING_S",
        // which appear on passing or order-only failures.
        DynamicObject badProject = bill(200L, "M2", "CLOSE_S", "A", "C");
        DynamicObject badOrder = bill(300L, "M3", "ONGOING_S", "B", "A");
        DynamicObject ok = bill(400L, "M4", null, "A", "C");
        for (DynamicObject bill : new DynamicObject[]{badProject, badOrder, ok}) {
            opr(bill, 0L, g2, s1);
        }

        // Messages follow bill order, each prefixed by its bill number; bill M3 fails both the
        // business status and the plan status check, so it adds two messages.
        assertEquals("M2项目状态不为“通过”、“进行中”。M3检修工单业务状态不为“正常”。M3检修工单计划状态不为“下达”。",
                service.saveAuditMroManuftech(new DynamicObject[]{badProject, badOrder, ok}, "submit"));

        // Only the bill that passed every check is persisted.
        assertEquals(List.of(400L), InMemoryStore.bills("sfc_mromanuftech").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(400L, "sfc_mromanuftech");
        // With "submit", the new operation keeps a null status and no group rows are built.
        assertNull(saved.getDynamicObjectCollection("oprentryentity").get(0).get("oprstatus"));
        assertTrue(saved.getDynamicObjectCollection("groentryentity").isEmpty());
        assertEquals("", service.saveAuditMroManuftech(new DynamicObject[0], "save"));
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    /**
     * The project always has id 5 and gets a prjstate only when a state number is given; the order
     * row comes from the treeentryentity of order 7 and is set as mftentryseq.
     */
    private static DynamicObject bill(long id, String billno, String prjState, String bizStatus, String planStatus) {
        DynamicObject bill = obj("sfc_mromanuftech", id);
        bill.set("billno", billno);
        DynamicObject project = obj("bd_project", 5L);
        if (prjState != null) {
            DynamicObject state = obj("bd_projectstatus", 6L);
            state.set("number", prjState);
            project.set("prjstate", state);
        }
        bill.set("project", project);
        DynamicObject orderRow = obj("pom_mroorder", 7L).getDynamicObjectCollection("treeentryentity").addNew();
        orderRow.set("bizstatus", bizStatus);
        orderRow.set("planstatus", planStatus);
        bill.set("mftentryseq", orderRow);
        return bill;
    }

    private static DynamicObject opr(DynamicObject bill, long id, DynamicObject group, DynamicObject speciality) {
        DynamicObject opr = bill.getDynamicObjectCollection("oprentryentity").addNew();
        opr.set("id", id);
        opr.set("oprprocessgroup", group);
        opr.set("oprprofessiona", speciality);
        return opr;
    }
}
