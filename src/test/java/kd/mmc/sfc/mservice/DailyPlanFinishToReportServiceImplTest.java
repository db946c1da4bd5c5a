/*
 * Exercises createReport against the in-memory store. Each test builds daily plans with finish
 * quantities and calls the service. It then finds the generated report through its source link and
 * checks the status, the business date and the completed quantity of each row. The store and the
 * recorded operations are cleared before every test, so counts reflect that test alone.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DailyPlanFinishToReportServiceImplTest {
    private final DailyPlanFinishToReportServiceImpl service = new DailyPlanFinishToReportServiceImpl();
    /**
     * A fixed instant lets the report's business date be compared for equality.
     */
    private final Date date = new Date(1700000000000L);

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        OperationServiceHelper.getOperations().clear();
    }

    /**
     * Each finish quantity becomes one entry row. With stored false the plan is not saved and only
     * gets id 999, so the push cannot find it as a source.
     */
    private static DynamicObject dailyPlan(String billno, boolean stored, String... finishQtys) {
        DynamicObject bill = ORM.create().newDynamicObject("sfc_dailyplan");
        bill.set("billno", billno);
        for (String qty : finishQtys) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("finishqty", new BigDecimal(qty));
        }
        if (stored) {
            SaveServiceHelper.save(new DynamicObject[]{bill});
        } else {
            bill.set("id", 999L);
        }
        return bill;
    }

    private static DynamicObject reportOf(DynamicObject dailyPlan) {
        // Finds the report through the header link whose source bill id is the plan's key; exactly
        // one report must match, and it must be at status C.
        DynamicObject[] found = BusinessDataServiceHelper.load("sfc_processreportbill", "id",
                new QFilter[]{new QFilter("billhead_lk.billhead_lk_sbillid", "=", dailyPlan.getPkValue())});
        assertEquals(1, found.length);
        assertEquals("C", found[0].getString("billstatus"));
        return found[0];
    }

    private static void assertCompleted(DynamicObject report, String... qtys) {
        DynamicObjectCollection rows = report.getDynamicObjectCollection("sumentry");
        assertEquals(qtys.length, rows.size());
        for (int i = 0; i < qtys.length; i++) {
            // compareTo ignores scale, so 4 and 4.00 count as equal; rows are compared by
            // position.
            assertEquals(0, new BigDecimal(qtys[i]).compareTo(rows.get(i).getBigDecimal("completqty")));
        }
    }

    @Test
    void createsAuditedReportPerDailyPlan() {
        DynamicObject d1 = dailyPlan("D1", true, "4", "6");
        DynamicObject d2 = dailyPlan("D2", true, "3");

        // An empty string means no plan failed.
        assertEquals("", service.createReport(new DynamicObject[]{d1, d2}, date));

        // Two plans give two reports, and D1's rows 4 and 6 keep their order on its report.
        assertEquals(2, InMemoryStore.bills("sfc_processreportbill").size());
        DynamicObject r1 = reportOf(d1);
        assertEquals(date, r1.getDate("bizdate"));
        assertCompleted(r1, "4", "6");
        assertCompleted(reportOf(d2), "3");
    }

    @Test
    void missingDateFallsBackToNow() {
        DynamicObject d1 = dailyPlan("D1", true, "2");

        // With no date given, the report still carries a business date.
        assertEquals("", service.createReport(new DynamicObject[]{d1}, null));

        assertNotNull(reportOf(d1).getDate("bizdate"));
    }

    @Test
    void emptyInputGivesEmptyText() {
        assertEquals("", service.createReport(null, date));
        assertEquals("", service.createReport(new DynamicObject[0], date));
        // Neither null nor empty input may record any operation.
        assertTrue(OperationServiceHelper.getOperations().isEmpty());
    }

    @Test
    void dailyPlanNotStoredGivesErrorAndOthersGoOn() {
        DynamicObject missing = dailyPlan("D9", false, "1");
        DynamicObject d1 = dailyPlan("D1", true, "4");

        String error = service.createReport(new DynamicObject[]{missing, d1}, date);

        // The unsaved plan D9 comes first; its failure line must not block D1, which still gets
        // the only report.
        assertTrue(error.startsWith("日计划（D9）下推工序汇报失败："), error);
        assertFalse(error.contains("D1"), error);
        assertCompleted(reportOf(d1), "4");
        assertEquals(1, InMemoryStore.bills("sfc_processreportbill").size());
    }
}
