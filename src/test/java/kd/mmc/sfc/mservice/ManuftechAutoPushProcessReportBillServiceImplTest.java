/*
 * Checks both autoPushAndSubmit variants against the in-memory store. The first pushes one report
 * per process plan for a source entry, quantity and quality status, and evaluates activity
 * formulas. The second takes outsourced receipt rows as maps and caps each quantity at what the
 * operation still has open. It converts that quantity into the operation's unit and gathers
 * failures into one exception. Helpers save formulas, plans and unit conversions, and find a
 * report through the receipt entry id written on its summary rows.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ManuftechAutoPushProcessReportBillServiceImplTest {
    private final ManuftechAutoPushProcessReportBillServiceImpl service = new ManuftechAutoPushProcessReportBillServiceImpl();

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        OperationServiceHelper.getOperations().clear();
    }

    /**
     * Creates an unsaved object; callers save it when the store must see it.
     */
    private static DynamicObject obj(String entity) {
        return ORM.create().newDynamicObject(entity);
    }

    private static DynamicObject formula(String text) {
        // The formula text names report fields by entity, entry and field path; it is saved so
        // that plans can reference it.
        DynamicObject f = obj("sfc_standardformula");
        f.set("formula", text);
        SaveServiceHelper.save(new DynamicObject[]{f});
        return f;
    }

    /** A stored plan; each operation gets one activity per formula. */
    private static DynamicObject plan(String billno, DynamicObject[]... formulasPerOpr) {
        DynamicObject plan = obj("sfc_manftech");
        plan.set("billno", billno);
        for (DynamicObject[] formulas : formulasPerOpr) {
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
            for (DynamicObject f : formulas) {
                DynamicObject act = opr.getDynamicObjectCollection("actsubentryentity").addNew();
                act.set("actstandardformula", f);
                // Every activity starts at 7, so a formula that cannot be computed leaves 7
                // visible on the report.
                act.set("repactualqty", new BigDecimal("7"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    private static DynamicObject report(Object manuinbillentryid) {
        // Matches on the summary rows' manuinbillentryid; exactly one report must match, and it
        // must be at status C.
        DynamicObject[] found = BusinessDataServiceHelper.load("sfc_processreportbill", "id",
                new QFilter[]{new QFilter("sumentry.manuinbillentryid", "=", manuinbillentryid)});
        assertEquals(1, found.length);
        assertEquals("C", found[0].getString("billstatus"));
        return found[0];
    }

    private static void assertQty(String expected, DynamicObject row, String field) {
        // compareTo ignores scale; the failure message shows the field and its actual value.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " " + row.get(field));
    }

    @Test
    void pushesOneAuditedReportPerPlanWithFormulaResults() {
        // completqty * 2 with quantity 5 must give 10; nosuchqty names no field of the report.
        DynamicObject twice = formula("sfc_processreportbill.sumentry.completqty * 2");
        DynamicObject broken = formula("sfc_processreportbill.sumentry.nosuchqty + 1");
        DynamicObject p1 = plan("P1", new DynamicObject[]{twice, broken}, new DynamicObject[]{twice});
        DynamicObject p2 = plan("P2", new DynamicObject[]{twice});

        // Source entry 900, quality status A and quantity 5, for both plans.
        List<String> result = service.autoPushAndSubmit(new DynamicObject[]{p1, p2}, 900L, "A", new BigDecimal("5"));

        // An empty result list means nothing failed.
        assertTrue(result.isEmpty());
        List<DynamicObject> reports = InMemoryStore.bills("sfc_processreportbill");
        // One report per plan, in input order, so the second one links back to P2.
        assertEquals(2, reports.size());
        assertEquals(p2.getPkValue(), reports.get(1).getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_sbillid"));
        List<DynamicObject> rows = reports.get(0).getDynamicObjectCollection("sumentry");
        // P1 has two operations, so its report has two summary rows, matched to the operations by
        // position.
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.get(i);
            assertEquals(p1.getDynamicObjectCollection("oprentryentity").get(i).getPkValue(), row.get("oprentryid"));
            assertQty("5", row, "completqty");
            // With quality A the whole completed quantity counts as qualified.
            assertQty("5", row, "qualifyqty");
            // The numeric source entry key is stored as text.
            assertEquals("900", row.getString("manuinbillentryid"));
            assertQty("10", row.getDynamicObjectCollection("repsubentryentity").get(0), "repactualqty");
        }
        // a formula that cannot be computed leaves the converted value
        assertQty("7", rows.get(0).getDynamicObjectCollection("repsubentryentity").get(1), "repactualqty");
        assertEquals(1, reports.get(1).getDynamicObjectCollection("sumentry").size());
        // Each plan runs save, submit and audit in full before the next plan starts.
        assertEquals(List.of("save", "submit", "audit", "save", "submit", "audit"),
                OperationServiceHelper.getOperations().stream().map(OperationServiceHelper.Operation::key).toList());
    }

    @Test
    void qualityStatusDecidesQualifiedAndScrapQty() {
        // One operation with no activities, so only the split of the quantity is checked.
        DynamicObject p = plan("P1", new DynamicObject[0]);

        service.autoPushAndSubmit(new DynamicObject[]{p}, 901L, "D", new BigDecimal("3"));
        service.autoPushAndSubmit(new DynamicObject[]{p}, 902L, "C", new BigDecimal("4"));

        DynamicObject scrap = report(901L).getDynamicObjectCollection("sumentry").get(0);
        // Quality D puts the whole 3 into scrap and nothing into qualified.
        assertQty("3", scrap, "completqty");
        assertQty("0", scrap, "qualifyqty");
        assertQty("3", scrap, "scrapqty");
        DynamicObject other = report(902L).getDynamicObjectCollection("sumentry").get(0);
        // Quality C gives neither a qualified nor a scrap quantity, only the completed 4.
        assertQty("4", other, "completqty");
        assertQty("0", other, "qualifyqty");
        assertQty("0", other, "scrapqty");
    }

    /** A plan with material 11 in base unit 21; operations in unit 22 (1 base = 1000) and 21. */
    private static DynamicObject outsourcedPlan() {
        // Conversion for material 11 from unit 21 to 22 at 1000/1, so one base unit equals 1000 of
        // unit 22.
        DynamicObject conv = obj("bd_measureunitconv");
        conv.set("material", 11L);
        conv.set("srcunit", 21L);
        conv.set("desunit", 22L);
        conv.set("numerator", 1000);
        conv.set("denominator", 1);
        DynamicObject plan = obj("sfc_manftech");
        plan.set("billno", "T1");
        plan.set("material", 11L);
        plan.set("baseunit", 21L);
        for (long unit : new long[]{22L, 21L}) {
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprunit", unit);
            // The unit-22 operation has 100 ordered and 70 reported, leaving 30 open; the unit-21
            // operation has 40 ordered and nothing reported.
            opr.set("totaloproutorderbaseqty", new BigDecimal(unit == 22L ? "100" : "40"));
            opr.set("oprtotalreportbaseqty", new BigDecimal(unit == 22L ? "70" : "0"));
        }
        SaveServiceHelper.save(new DynamicObject[]{conv, plan});
        return plan;
    }

    /**
     * Stands for one receipt row. entryid is 500 plus seq, so seq 1 gives 501, which the report
     * lookup uses; billid 400 is the receipt header.
     */
    private static Map<String, Object> row(DynamicObject plan, Object oprentryid, String baseqty, String num, int seq) {
        Map<String, Object> row = new HashMap<>();
        row.put("techid", plan.getPkValue());
        row.put("oprentryid", oprentryid);
        row.put("baseqty", new BigDecimal(baseqty));
        row.put("num", num);
        row.put("billno", "IN-1");
        row.put("seq", seq);
        row.put("entryid", 500L + seq);
        row.put("billid", 400L);
        return row;
    }

    private static Object opr(DynamicObject plan, int i) {
        return plan.getDynamicObjectCollection("oprentryentity").get(i).getPkValue();
    }

    @Test
    void pushesReceiptRowsCappedAndConvertedToOperationUnit() {
        DynamicObject plan = outsourcedPlan();
        List<Map<String, Object>> data = new ArrayList<>();
        // Asks for 50 on the unit-22 operation, which has only 30 open.
        data.add(row(plan, opr(plan, 0), "50", "3", 1));
        data.add(row(plan, opr(plan, 1), "10", "3", 2));
        // A row with zero base quantity is expected to produce no report, hence only two reports
        // below.
        data.add(row(plan, opr(plan, 1), "0", "3", 3));

        service.autoPushAndSubmit(data);

        assertEquals(2, InMemoryStore.bills("sfc_processreportbill").size());
        DynamicObject capped = report("501").getDynamicObjectCollection("sumentry").get(0);
        assertEquals(opr(plan, 0), capped.get("oprentryid"));
        // Capped to 30 in the base unit, then 30 × 1000 = 30000 in unit 22.
        assertQty("30", capped, "completbaseqty");
        assertQty("30", capped, "qualifybaseqty");
        assertQty("30000", capped, "completqty");
        assertQty("30000", capped, "qualifyqty");
        // The receipt header id, the entry id and the source bill type are written to the report
        // row.
        assertEquals("400", capped.getString("processid"));
        assertEquals("501", capped.getString("processentryid"));
        assertEquals("im_mdc_omcmplinbil_opm", capped.getString("autosrcbilltype"));
        DynamicObject sameUnit = report("502").getDynamicObjectCollection("sumentry").get(0);
        // The operation unit equals the base unit, so 10 stays 10.
        assertQty("10", sameUnit, "completbaseqty");
        assertQty("10", sameUnit, "completqty");
    }

    @Test
    void receiptRowBeyondTheOrderedQtyReportsZero() {
        DynamicObject plan = outsourcedPlan();
        DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").get(1);
        // 50 reported exceeds the 40 ordered, so nothing is open.
        opr.set("oprtotalreportbaseqty", new BigDecimal("50"));
        SaveServiceHelper.save(new DynamicObject[]{plan});

        service.autoPushAndSubmit(List.of(row(plan, opr.getPkValue(), "10", "1", 1)));

        DynamicObject row = report("501").getDynamicObjectCollection("sumentry").get(0);
        // A negative open quantity is reported as 0, and the report is still created.
        assertQty("0", row, "completbaseqty");
        assertQty("0", row, "qualifybaseqty");
        assertQty("0", row, "completqty");
    }

    @Test
    void failedRowIsReportedAfterTheCountLine() {
        DynamicObject plan = outsourcedPlan();
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(row(plan, opr(plan, 1), "5", "2", 1));
        // Operation 999 is not on the plan, so this row fails.
        data.add(row(plan, 999L, "5", "2", 2));

        KDBizException e = assertThrows(KDBizException.class, () -> service.autoPushAndSubmit(data));

        // The message starts with a totals line (2 rows, 1 success, 1 failure), followed by one
        // line per failed row naming receipt IN-1 and the row's seq.
        assertTrue(e.getMessage().startsWith("共2条单据，批量生成汇报单成功1条，失败1条。\n工序委外接收单（IN-1）第2行分录生成工序汇报失败，"), e.getMessage());
        // The first row's report stays in place despite the later failure.
        assertQty("5", report("501").getDynamicObjectCollection("sumentry").get(0), "completqty");
    }
}
