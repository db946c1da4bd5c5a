/*
 * Exercises two hour-summing queries over bills in the in-memory store. queryMroProjectHourData
 * groups hours by project and then by order id, and queryMroProjectSkillHourData groups them by
 * project alone. The last argument picks the source: "1" and "2" read audited process reports, and
 * "3" reads audited repair plans. Fixtures hold one order of a special order type, one other
 * order, and one skilled and one unskilled speciality.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MroReportProjectHourCountServiceImplTest {
    private final MroReportProjectHourCountServiceImpl service = new MroReportProjectHourCountServiceImpl();
    private final DynamicObject skilled = obj("mpdm_professiona", 301L);
    private final DynamicObject other = obj("mpdm_professiona", 302L);
    private final DynamicObject nrcOrder = obj("pom_mroorder", 11L);
    private final DynamicObject order = obj("pom_mroorder", 12L);

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        OperationServiceHelper.getOperations().clear();
        skilled.set("isskill", true);
        // For queryMroProjectHourData, true selects orders of this type (order 11) and false
        // selects the others (order 12).
        nrcOrder.set("mroordertypeid", obj("pom_mroordertype", 1549847746037460992L));
        order.set("mroordertypeid", obj("pom_mroordertype", 2L));
        SaveServiceHelper.save(new DynamicObject[]{skilled, other, nrcOrder, order});
    }

    @Test
    void sumsReportHoursPerProjectAndOrder() {
        // Report 1 is audited with source sfc_manftech; reports 2 (empty source) and 3 (status B)
        // must be ignored even though they hold project 5 and order 11.
        DynamicObject report = report(1L, "C", "sfc_manftech");
        sum(report, 5L, nrcOrder, "2.5", skilled, "1.5", other);
        sum(report, 5L, order, "3", skilled);
        sum(report, 6L, nrcOrder, "9", skilled);
        sum(report(2L, "C", ""), 5L, nrcOrder, "7", skilled);
        sum(report(3L, "B", "sfc_manftech"), 5L, nrcOrder, "7", skilled);
        List<Long> projects = List.of(5L);

        // Type "1" sums actconsumedhours: 2.5 + 1.5 = 4.0. The expected value keeps the scale that
        // BigDecimal.add yields, because map equality uses BigDecimal.equals.
        assertEquals(Map.of(5L, Map.of(11L, new BigDecimal("4.0"))), service.queryMroProjectHourData(projects, true, "1"));
        // Type "2" sums activehours instead: 2.0 + 1.0 = 3.0.
        assertEquals(Map.of(5L, Map.of(11L, new BigDecimal("3.0"))), service.queryMroProjectHourData(projects, true, "2"));
        // Project 6 is left out because only project 5 is asked for.
        assertEquals(Map.of(5L, Map.of(12L, new BigDecimal("3"))), service.queryMroProjectHourData(projects, false, "1"));
        // A null or empty project list yields an empty map.
        assertTrue(service.queryMroProjectHourData(null, true, "1").isEmpty());
        assertTrue(service.queryMroProjectHourData(List.of(), true, "1").isEmpty());
    }

    @Test
    void sumsOperationHoursOfAuditedPlans() {
        // Plan 3 has status B and must not count; plan 1 mixes statuses D, I, K and E.
        plan(1L, "C", order, "3", "D", skilled, "5", "I", skilled, "7", "K", skilled, "2", "E", other);
        plan(2L, "C", nrcOrder, "4", "D", skilled);
        plan(3L, "B", order, "6", "D", skilled);
        List<Long> projects = List.of(5L);

        assertEquals(Map.of(5L, Map.of(12L, new BigDecimal("5"))), service.queryMroProjectHourData(projects, false, "3"));
        assertEquals(Map.of(5L, Map.of(11L, new BigDecimal("4"))), service.queryMroProjectHourData(projects, true, "3"));
        // Here the flag means skilled: 3 from plan 1 plus 4 from plan 2, both D, gives 7; false
        // gives only the unskilled E row, 2.
        assertEquals(Map.of(5L, new BigDecimal("7")), service.queryMroProjectSkillHourData(projects, true, "3"));
        assertEquals(Map.of(5L, new BigDecimal("2")), service.queryMroProjectSkillHourData(projects, false, "3"));
    }

    @Test
    void splitsReportHoursBySkilledStaff() {
        DynamicObject report = report(1L, "C", "sfc_manftech");
        sum(report, 5L, nrcOrder, "2.5", skilled, "1", other);
        sum(report, 5L, order, "1.5", skilled);
        sum(report, 6L, order, "8", skilled);
        List<Long> projects = List.of(5L, 6L);

        // Skill hours add up across orders of one project: 2.5 + 1.5 = 4.0 for project 5, and 8
        // for project 6.
        assertEquals(Map.of(5L, new BigDecimal("4.0"), 6L, new BigDecimal("8")), service.queryMroProjectSkillHourData(projects, true, "1"));
        // Project 6 has no unskilled hours, so it is absent rather than mapped to zero.
        assertEquals(Map.of(5L, new BigDecimal("1")), service.queryMroProjectSkillHourData(projects, false, "1"));
        assertTrue(service.queryMroProjectSkillHourData(List.of(), true, "1").isEmpty());
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    private static DynamicObject report(long id, String status, String srctype) {
        DynamicObject report = obj("sfc_processreportbill", id);
        report.set("billstatus", status);
        report.set("srctype", srctype);
        return report;
    }

    /** A sumentry row with hours and staff pairs; activehours is half a unit less; stores the report. */
    private static void sum(DynamicObject report, long project, DynamicObject order, Object... hoursAndStaff) {
        DynamicObject sum = report.getDynamicObjectCollection("sumentry").addNew();
        sum.set("project", obj("bd_project", project));
        sum.set("manufactureid", order);
        for (int i = 0; i < hoursAndStaff.length; i += 2) {
            DynamicObject child = sum.getDynamicObjectCollection("childreportentity").addNew();
            child.set("actconsumedhours", new BigDecimal((String) hoursAndStaff[i]));
            child.set("activehours", new BigDecimal((String) hoursAndStaff[i]).subtract(new BigDecimal("0.5")));
            child.set("personnelindustry", hoursAndStaff[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /** A repair plan of project 5 with operations given as hours, status and speciality. */
    private static void plan(long id, String status, DynamicObject order, Object... oprs) {
        // The plan refers to its order by primary key through manufactureorderid, not by object.
        DynamicObject plan = obj("sfc_mromanuftech", id);
        plan.set("billstatus", status);
        plan.set("project", obj("bd_project", 5L));
        plan.set("manufactureorderid", order.getPkValue());
        for (int i = 0; i < oprs.length; i += 3) {
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprworkhours", new BigDecimal((String) oprs[i]));
            opr.set("oprstatus", oprs[i + 1]);
            opr.set("oprprofessiona", oprs[i + 2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }
}
