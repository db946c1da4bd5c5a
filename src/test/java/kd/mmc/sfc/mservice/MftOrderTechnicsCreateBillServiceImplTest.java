/*
 * Checks MftOrderTechnicsCreateBillServiceImpl on the in-memory store, whose operation log records
 * each call's key, entity, primary keys and variables. The tests cover: creating, refreshing,
 * replacing and deleting process plans on order audit or delete; updating quantities and dates
 * from an order row; the update and release checks; submit and audit; release and un-release;
 * pushing plans for rows that point to another plan's operation; and outsourcing bills with unit
 * conversion. Small builders give orders, rows, plans and operations fixed defaults, so each test
 * sets only the fields it varies.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper.Operation;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MftOrderTechnicsCreateBillServiceImplTest {
    /**
     * Entity numbers for production process plans, production orders and repair process plans.
     */
    private static final String MT = "sfc_manftech", MO = "pom_mftorder", MRT = "sfc_mromanuftech";
    /**
     * Instants named by their seconds; order rows default to the T10–T20 window, so the other
     * instants fall before, inside or after it.
     */
    private static final Date T5 = new Date(5000), T6 = new Date(6000), T10 = new Date(10000), T12 = new Date(12000),
            T13 = new Date(13000), T20 = new Date(20000), T21 = new Date(21000), T25 = new Date(25000);
    private final MftOrderTechnicsCreateBillServiceImpl service = new MftOrderTechnicsCreateBillServiceImpl();
    /**
     * Holds the store's live operation list, so clearing it and reading it affect the same
     * recorded calls.
     */
    private final List<Operation> ops = OperationServiceHelper.getOperations();

    @BeforeEach
    void clear() {
        InMemoryStore.clear();
        ops.clear();
    }

    @Test
    void auditCreatesRefreshesAndReplacesPlans() {
        // Row 11 is the only one on route 501; rows 12 to 15 use route 502; row 16 has product
        // type A, and no plan is expected for it.
        DynamicObject order = order(MO, 100), route = obj("mpdm_route", 501), other = obj("mpdm_route", 502);
        DynamicObject r11 = orow(order, 11, "200", "processroute", route);
        DynamicObject r12 = orow(order, 12, "5", "processroute", other), r13 = orow(order, 13, "5", "processroute", other);
        DynamicObject r14 = orow(order, 14, "5", "processroute", other);
        orow(order, 15, "5", "processroute", other);
        orow(order, 16, "5", "producttype", "A");
        // P911 matches row 11's route and is audited, so it is expected to be refreshed in place
        // rather than replaced.
        DynamicObject kept = plan(MT, 911, r11, "C", "processroute", route);
        opr(kept, 801, "A", "upperratio", d("10"), "floorratio", d("10"));
        row(kept, "proentryentity", 851, "processseq", "1");
        // P912, P913 and P914 point to rows 12 to 14 but carry route 501 or none, unlike their
        // rows' 502. P918 and P919 point to rows 18 and 19, which this order lacks; one is
        // audited, the other at A.
        save(order, kept, plan(MT, 912, r12, "B", "processroute", route), plan(MT, 913, r13, "C", "processroute", route),
                plan(MT, 914, r14, "A"), plan(MT, 918, row(obj(MO, 100), "treeentryentity", 18), "C"),
                plan(MT, 919, row(obj(MO, 100), "treeentryentity", 19), "A"));

        assertNull(service.createMftOrderTechnicsBill(new DynamicObject[]{order}, "audit"));

        // Existing plans are taken back through unaudit and unsubmit, deleted in one call, then
        // the new plans are saved in one call.
        assertEquals(List.of("unaudit", "unsubmit", "delete", "save"), keys());
        // Deleted: the three plans whose route differs and the unaudited orphan 919; the audited
        // orphan 918 survives.
        assertEquals(Set.of(912L, 913L, 914L, 919L), new HashSet<>(ops.get(2).pks()));
        assertEquals("pom_mftorder", ops.get(3).variables().get("orderBillType"));
        Map<String, DynamicObject> plans = InMemoryStore.bills(MT).stream()
                .collect(Collectors.toMap(b -> b.getString("billno"), b -> b));
        // Replacements are numbered mt_ plus the order row id; row 15 gets a plan and row 16 none.
        assertEquals(Set.of("P911", "P918", "mt_12", "mt_13", "mt_14", "mt_15"), plans.keySet());
        // The new plan takes the row's route, 502.
        assertEquals(502L, plans.get("mt_14").getLong("processroute"));
        eq("5", plans.get("mt_15").get("qty"));
        DynamicObject refreshed = load(MT, 911);
        eq("200", refreshed.get("qty"));
        DynamicObject o = refreshed.getDynamicObjectCollection("oprentryentity").get(0);
        eq("200", o.get("oprqty"));
        // Quantity 200 with 10% ratios gives 200 × 1.1 = 220 and 200 × 0.9 = 180.
        eq("220", o.get("upperqty"));
        eq("180", o.get("floorqty"));
        // The process sequence quantity is refreshed to 200 as well.
        eq("200", refreshed.getDynamicObjectCollection("proentryentity").get(0).get("processseqqty"));
    }

    @Test
    void auditOnRepairOrderRebuildsOperationsFromWorkCardPage() {
        DynamicObject card = obj("mpdm_mrocardroute", 601), group = obj("mpdm_progroup", 701);
        // Work card 601: page 1 holds operation 10; page 2 holds 20 (group 701, activity X) and 30
        // (group 701).
        row(card, "processentry", 611, "pageseq1", "1", "oprno", "10");
        row(row(card, "processentry", 612, "pageseq1", "2", "oprno", "20", "oprprocessgroup", group),
                "actsubentryentity", 613, "actno", "X");
        row(card, "processentry", 614, "pageseq1", "2", "oprno", "30", "oprprocessgroup", group);
        DynamicObject order = order("pom_mroorder", 200);
        // Row 21 now points to page 2 while plan 921 still holds page 1; row 22 uses another card
        // and has no plan.
        DynamicObject r21 = orow(order, 21, "50", "workcard", card, "pageseq", "2");
        orow(order, 22, "5", "workcard", obj("mpdm_mrocardroute", 602), "pageseq", "1");
        DynamicObject plan = plan(MRT, 921, r21, "A", "workcard", card, "pageseq", "1");
        opr(plan, 801, "A");
        // The saved code rule gives new repair plans the prefix MR.
        save(card, order, plan, obj("bos_coderule", 1, "bizobject", MRT, "prefix", "MR"));

        assertNull(service.createMftOrderTechnicsBill(new DynamicObject[]{order}, "audit"));

        DynamicObject updated = load(MRT, 921);
        DynamicObjectCollection oprs = updated.getDynamicObjectCollection("oprentryentity");
        // Operations are rebuilt from page 2 only; seq 2 and 3 follow their positions on the card,
        // not 1 and 2.
        assertEquals(List.of("20", "30"), oprs.stream().map(x -> x.getString("oprno")).collect(Collectors.toList()));
        assertEquals(List.of(2, 3), oprs.stream().map(x -> x.getInt("seq")).collect(Collectors.toList()));
        assertEquals("X", oprs.get(0).getDynamicObjectCollection("actsubentryentity").get(0).get("actno"));
        assertEquals("2", updated.getString("pageseq"));
        DynamicObjectCollection groups = updated.getDynamicObjectCollection("groentryentity");
        // Both operations share group 701, so there is one group row.
        assertEquals(1, groups.size());
        assertEquals(701L, groups.get(0).getLong("groprocessgroup"));
        // The only recorded operation is the save of the new plan for row 22, tagged with the
        // repair order type.
        assertEquals(List.of("save"), keys());
        assertEquals("pom_mroorder", ops.get(0).variables().get("orderBillType"));
        DynamicObject created = load(MRT, (Long) ops.get(0).pks().get(0));
        // The new plan is numbered MR000001 by the code rule and takes card 602 from its row.
        assertEquals("MR000001", created.getString("billno"));
        assertEquals(602L, created.getLong("workcard"));
    }

    @Test
    void auditStopsWithMessagesOrFails() {
        DynamicObject noProcedure = order(MO, 101), noRows = order(MO, 102), noC = order(MO, 103);
        // Switching off procedure management on the order's transaction type stops plan creation
        // with a message.
        noProcedure.getDynamicObject("transactiontype").set("isprocedure", false);
        orow(noC, 31, "1", "producttype", "A");
        // These outcomes come back as ErrorCode messages rather than exceptions; the dashes differ
        // between outcomes and must match exactly.
        assertEquals("NO101：生产工单的生产事务类型没有启用工序管理，不生成工序计划------------------------", auditMessage(noProcedure));
        assertEquals("NO102：生产工单没有分录，不生成工序计划------------------------", auditMessage(noRows));
        // A row of product type A only: there is nothing to create, so the completion message is
        // returned.
        assertEquals("NO103：生成工序计划完成-----------------------", auditMessage(noC));
        DynamicObject unsaved = order(MO, 104);
        orow(unsaved, 41, "1");
        // Order 104 was never saved, so the push finds no source and a KDBizException carries its
        // message.
        assertEquals("下推失败：源单（104）不存在。",
                assertThrows(KDBizException.class, () -> auditMessage(unsaved)).getMessage());
        DynamicObject order = order(MO, 105);
        orow(order, 51, "1");
        // P959 at status B points to row 59, which order 105 lacks; its delete is refused, and the
        // refusal surfaces as the exception message.
        save(order, plan(MT, 959, row(obj(MO, 105), "treeentryentity", 59), "B"));
        assertEquals("删除失败：单据（P959）状态为“B”，不能执行“delete”操作。",
                assertThrows(KDBizException.class, () -> auditMessage(order)).getMessage());
    }

    @Test
    void deleteRemovesPlansUnlessOneIsAudited() {
        DynamicObject first = order(MO, 100), second = order(MO, 300);
        // Plans 911 (A) and 912 (B) belong to order 100; 931 (C) and 932 (A) belong to order 300.
        save(plan(MT, 911, orow(first, 11, "1"), "A"), plan(MT, 912, orow(first, 12, "1"), "B"),
                plan(MT, 931, orow(second, 31, "1"), "C"), plan(MT, 932, orow(second, 32, "1"), "A"));
        ErrorCode ec = service.createMftOrderTechnicsBill(new DynamicObject[]{first, second}, "delete");
        // The error code is billstatus, and the message names order NO300.
        assertEquals("billstatus", ec.getCode());
        assertEquals("生产工单（NO300）下游存在已审核的工序计划。", ec.getMessage());
        // Order 100's plans are deleted. Order 300 keeps both of its plans, the unaudited 932 too,
        // because one of them is audited.
        assertEquals(List.of(931L, 932L), InMemoryStore.bills(MT).stream().map(b -> b.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void updateRefreshesQuantitiesAndDatesOfOpenOperations() {
        DynamicObject order = order(MO, 100);
        DynamicObject r11 = orow(order, 11, "200");
        DynamicObject plan = plan(MT, 911, r11, "C");
        // Operation 801 at B with 10% ratios and one activity.
        row(opr(plan, 801, "B", "upperratio", d("10"), "floorratio", d("10")), "actsubentryentity", 811);
        // 802 is at F with T5–T25; 803 is voided with T6–T21; 804 is at E with T12–T13.
        opr(plan, 802, "F", "oprplanbegintime", T5, "oprplanfinishtime", T25);
        opr(plan, 803, "A", "oprinvalid", true, "oprplanbegintime", T6, "oprplanfinishtime", T21);
        opr(plan, 804, "E", "oprplanbegintime", T12, "oprplanfinishtime", T13);
        row(plan, "proentryentity", 851, "processseq", "1");
        save(plan);

        assertTrue(service.updateMftOrderTechnicsBill(order, r11).isEmpty());

        DynamicObject updated = load(MT, 911);
        eq("200", updated.get("baseqty"));
        // The plan start follows the row's T10.
        assertEquals(T10, updated.get("planstarttime"));
        DynamicObjectCollection oprs = updated.getDynamicObjectCollection("oprentryentity");
        eq("220", oprs.get(0).get("upperqty"));
        eq("180", oprs.get(0).get("floorqty"));
        // The operation at B takes the row's window: it starts at T10 and its activity finishes at
        // T20.
        assertEquals(T10, oprs.get(0).get("oprplanbegintime"));
        assertEquals(T20, oprs.get(0).getDynamicObjectCollection("actsubentryentity").get(0).get("actplanfinishtime"));
        // The operation at F gets the new quantity but keeps its own T25 finish.
        eq("200", oprs.get(1).get("oprqty"));
        assertEquals(T25, oprs.get(1).get("oprplanfinishtime"));
        // The voided operation keeps its start, T6.
        assertEquals(T6, oprs.get(2).get("oprplanbegintime"));
        // The operation at E keeps its start, T12, while its finish moves to the row's T20.
        assertEquals(List.of(T12, T20), List.of(oprs.get(3).get("oprplanbegintime"), oprs.get(3).get("oprplanfinishtime")));
        DynamicObject seq = updated.getDynamicObjectCollection("proentryentity").get(0);
        eq("200", seq.get("processseqqty"));
        // The sequence spans T5 to T25, the earliest start and latest finish among the operations'
        // expected dates.
        assertEquals(List.of(T5, T25), List.of(seq.get("processplanbegintime"), seq.get("processplanendtime")));
    }

    @Test
    void checkReportsOnlyWhenEveryOperationIsVoidFinishedOrClosed() {
        DynamicObject first = order(MO, 100), second = order(MO, 300);
        DynamicObject blocked = plan(MT, 911, orow(first, 11, "1"), "C"), open = plan(MT, 931, orow(second, 31, "1"), "C");
        // Plan 911: voided, F and G, so every operation is blocked.
        opr(blocked, 801, "A", "oprinvalid", true);
        opr(blocked, 802, "F");
        opr(blocked, 803, "G");
        // Plan 931: B and F, so one operation is still open.
        opr(open, 804, "B");
        opr(open, 805, "F");
        save(blocked, open);
        // One message per blocked operation, in operation order, naming plan, sequence and
        // operation number.
        assertEquals(List.of("工序已作废，更新失败（工序计划：P911；工序序列：1；工序号：801）。",
                "工序状态为“完工”，更新失败（工序计划：P911；工序序列：1；工序号：802）。",
                "工序状态为“关闭”，更新失败（工序计划：P911；工序序列：1；工序号：803）。"), service.checkMftOrderTechnicsBill(first));
        // Plan 931 has an operation at F, yet no message is returned, because 804 is still open.
        assertTrue(service.checkMftOrderTechnicsBill(second).isEmpty());
    }

    @Test
    void checkKeepsTheMessagesOfEachFullyBlockedPlanOfTheOrder() {
        DynamicObject order = order(MO, 100);
        DynamicObject first = plan(MT, 911, orow(order, 11, "1"), "C"), second = plan(MT, 912, orow(order, 12, "1"), "C");
        opr(first, 801, "F");
        opr(first, 802, "G");
        opr(second, 803, "F");
        opr(second, 804, "G");
        opr(second, 805, "A", "oprinvalid", true);
        save(first, second);
        // Both of the order's plans are fully blocked: 2 messages from P911 and 3 from P912.
        assertEquals(5, service.checkMftOrderTechnicsBill(order).size());
    }

    @Test
    void checkManftechBillRefusesAuditedPlansUnlessTheTypeAuditsPlans() {
        DynamicObject order = order(MO, 100);
        DynamicObject plan = plan(MT, 911, orow(order, 11, "1"), "B");
        save(plan);
        // A plan at B does not block.
        assertNull(service.checkManftechBill(order));
        save(set(plan, "billstatus", "C"));
        // An audited plan blocks, with a message naming the order.
        assertEquals("生产工单（NO100）下游存在已审核的工序计划。", service.checkManftechBill(order));
        // With isaudittechnis set on the order's transaction type, an audited plan no longer
        // blocks.
        order.getDynamicObject("transactiontype").set("isaudittechnis", true);
        assertNull(service.checkManftechBill(order));
    }

    @Test
    void audittechnisSubmitsThenAuditsMatchingPlans() {
        DynamicObject order = order(MO, 100);
        save(plan(MT, 911, orow(order, 11, "1"), "A"), plan(MT, 912, orow(order, 12, "1"), "A"));
        // A null filter and a filter that matches nothing record no operation.
        service.audittechnis(null);
        service.audittechnis(new QFilter("billno", "=", "none"));
        assertTrue(ops.isEmpty());
        service.audittechnis(new QFilter("id", "=", 911L));
        // Submit then audit, on plan 911 only.
        assertEquals(List.of("submit", "audit"), keys());
        assertEquals("C", load(MT, 911).getString("billstatus"));
        assertEquals("A", load(MT, 912).getString("billstatus"));
    }

    @Test
    void autoDoReleaseChecksPlanAndOrderRowThenReleasesLiveOperations() {
        DynamicObject order = order(MO, 100);
        // The row starts with plan status B and business status A.
        DynamicObject r11 = orow(order, 11, "1", "planstatus", "B", "bizstatus", "A");
        DynamicObject plan = plan(MT, 911, r11, "A");
        opr(plan, 801, "A");
        // 802 is voided and 803 is at D.
        opr(plan, 802, "A", "oprinvalid", true);
        opr(plan, 803, "D");
        save(order, plan);
        // First check: the plan is not audited.
        assertEquals(List.of("工序计划（P911）未审核。"), service.autoDoRelease(plan));
        save(set(plan, "billstatus", "C"));
        // A report bill whose header link points to plan 911 counts as a downstream bill.
        DynamicObject report = obj("sfc_processreportbill", 950);
        row(report, "billhead_lk", 951, "billhead_lk_sbillid", 911L);
        save(report);
        assertEquals(List.of("工序计划存在下游单据。"), service.autoDoRelease(plan));
        // With the report removed, the order-row checks run: plan status first, then business
        // status.
        InMemoryStore.remove("sfc_processreportbill", 950L);
        // The row's plan status B fails here.
        assertEquals(List.of("工序计划（P911）对应的生产工单分录计划状态不为“下达”，不能执行至下达。"), service.autoDoRelease(plan));
        set(r11, "planstatus", "C", "bizstatus", "B");
        save(order);
        assertEquals(List.of("工序计划（P911）对应的生产工单分录业务状态不为“正常”，不能执行至下达。"), service.autoDoRelease(plan));
        set(r11, "bizstatus", "A");
        save(order);
        // None of the rejected calls recorded an operation.
        assertTrue(ops.isEmpty());
        // 803 at D gets a message, yet the call still issues one release operation.
        assertEquals(List.of("工序状态不满足“创建”、“计划工”或者“计划确认”（工序计划：P911；工序序列：1；工序号：803）。"),
                service.autoDoRelease(plan));
        assertEquals(List.of("donothing_release"), keys());
        assertEquals(List.of(911L), ops.get(0).pks());
        // The release's operateOption variable lists operation ids as JSON: 801 and 803, with the
        // voided 802 left out.
        assertEquals(Set.of(801L, 803L), ids(ops.get(0).variables().get("operateOption")));
    }

    @Test
    void unReleaseChecksOperationsAndUnReleaseOpResetsThem() {
        DynamicObject order = order(MO, 100);
        DynamicObject r11 = orow(order, 11, "1", "planstatus", "B", "taskstatus", "C");
        // isreleasetechnis is off, and the plan holds this very type object.
        DynamicObject type = obj("bd_transactiontype", 2, "isreleasetechnis", false);
        DynamicObject plan = plan(MT, 911, r11, "A", "transactiontype", type);
        // 801 at D, 802 voided at D, 803 at A, 804 at G.
        opr(plan, 801, "D");
        opr(plan, 802, "D", "oprinvalid", true);
        opr(plan, 803, "A");
        opr(plan, 804, "G");
        save(order, plan);
        // autoDoUnRelease checks the audit status first.
        assertEquals(List.of("工序计划（P911）未审核。"), service.autoDoUnRelease(plan));
        // autoDoUnReleaseVal reports the row's plan status; the operation name in this message is
        // empty.
        assertEquals(List.of("工序计划（P911）对应的生产工单分录计划状态不为“下达”，不能。"), service.autoDoUnReleaseVal(plan));
        set(r11, "planstatus", "C");
        save(order);
        List<String> oprErrors = List.of("工序已作废（工序计划：P911；工序序列：1；工序号：802）。",
                "工序状态不满足“开工”、“完工”或者“关闭”（工序计划：P911；工序序列：1；工序号：803）。");
        // Once the row is at C, the voided 802 and the A-status 803 fail, while D and G pass.
        assertEquals(oprErrors, service.autoDoUnReleaseVal(plan));
        // Validation alone records nothing.
        assertTrue(ops.isEmpty());
        save(set(plan, "billstatus", "C"));
        assertEquals(oprErrors, service.autoDoUnRelease(plan));
        assertEquals(List.of("donothing_unconfirm"), keys());
        // The unconfirm operation lists all four operation ids, the voided and failing ones
        // included.
        assertEquals(Set.of(801L, 802L, 803L, 804L), ids(ops.get(0).variables().get("operateOption")));

        // With the flag off, operation 801 stays at D and order row 11's task status goes from C
        // to D.
        service.autoDoUnReleaseOp(plan);
        assertEquals("D", oprs(MT, 911).get(0).getString("oprstatus"));
        assertEquals("D", load(MO, 100).getDynamicObjectCollection("treeentryentity").get(0).getString("taskstatus"));
        // The flag is changed on the type object that the in-memory plan refers to, so the next
        // call sees it without a save.
        type.set("isreleasetechnis", true);
        service.autoDoUnReleaseOp(plan);
        // With the flag on, every operation is reset to A.
        assertEquals(List.of("A", "A", "A", "A"), oprs(MT, 911).stream().map(x -> x.getString("oprstatus")).collect(Collectors.toList()));
        // Each autoDoUnReleaseOp call records one save.
        assertEquals(List.of("donothing_unconfirm", "save", "save"), keys());
    }

    @Test
    void innerTechnicsBillIsPushedFromSegmentOperationAndRelinkedToOrder() {
        // Source plan 900 belongs to another order's row 99; it has operation 901, with activity
        // 905, and operation 902.
        DynamicObject source = plan(MT, 900, row(obj(MO, 999), "treeentryentity", 99), "C");
        row(opr(source, 901, "A"), "actsubentryentity", 905);
        opr(source, 902, "A");
        DynamicObject order = order(MO, 100);
        // Row 11 points to operation 901 through oprentryid.
        DynamicObject r11 = orow(order, 11, "200", "oprentryid", 901L);
        save(source, order);

        service.createInnerTechnicsBill(new DynamicObject[]{order}, "audit");

        assertEquals(List.of("save"), keys());
        DynamicObject pushed = load(MT, (Long) ops.get(0).pks().get(0));
        DynamicObjectCollection oprs = pushed.getDynamicObjectCollection("oprentryentity");
        // Only the referenced operation is copied, together with its activity.
        assertEquals(1, oprs.size());
        assertEquals(901L, oprs.get(0).getLong("oprentryid"));
        assertEquals(1, oprs.get(0).getDynamicObjectCollection("actsubentryentity").size());
        // Table id of the order's tree entry, expected in both link rows.
        long table = ConvertMetaServiceHelper.loadTableDefine(MO, "treeentryentity").getTableId();
        DynamicObjectCollection head = pushed.getDynamicObjectCollection("billhead_lk");
        assertEquals(1, head.size());
        // Header link: the order's table, source bill 100 and source id 100.
        assertEquals(List.of(table, 100L, 100L), List.of(head.get(0).get("billhead_lk_stableid"),
                head.get(0).get("billhead_lk_sbillid"), head.get(0).get("billhead_lk_sid")));
        // The new plan is tied to row 11 and order 100 and numbered mt_11.
        assertEquals(List.of(11L, 100L, "mt_11"), List.of(pushed.getDynamicObject("mftentryseq").getPkValue(),
                pushed.getLong("manufactureorderid"), pushed.getString("billno")));
        DynamicObject link = oprs.get(0).getDynamicObjectCollection("oprentryentity_lk").get(0);
        // The operation link points to order 100, row 11.
        assertEquals(List.of(table, 100L, 11L), List.of(link.get("oprentryentity_lk_stableid"),
                link.get("oprentryentity_lk_sbillid"), link.get("oprentryentity_lk_sid")));

        ops.clear();
        // A second run pushes nothing, leaves two plans and keeps quantity 200.
        service.createInnerTechnicsBill(new DynamicObject[]{order}, "audit");
        assertTrue(ops.isEmpty());
        assertEquals(2, InMemoryStore.bills(MT).size());
        eq("200", load(MT, (Long) pushed.getPkValue()).get("qty"));
    }

    @Test
    void unReleaseOfARepairPlanRunsOnTheRepairPlan() {
        DynamicObject order = order("pom_mroorder", 200);
        DynamicObject plan = plan(MRT, 921, orow(order, 21, "1", "planstatus", "C"), "C");
        opr(plan, 801, "D");
        save(order, plan);
        // No errors, and the operations run on the repair plan entity.
        assertEquals(List.of(), service.autoDoUnRelease(plan));
        assertEquals(List.of(MRT), ops.stream().map(Operation::entity).collect(Collectors.toList()));
    }

    /**
     * Plans whose linked order row has the given id.
     */
    private List<DynamicObject> innerPlansOf(long orderRow) {
        return InMemoryStore.bills(MT).stream().filter(b -> b.getDynamicObject("mftentryseq").getLong("id") == orderRow)
                .collect(Collectors.toList());
    }

    @Test
    void innerTechnicsBillsOfSeveralOrdersPushOnlyEachOrdersOwnRows() {
        DynamicObject first = plan(MT, 900, row(obj(MO, 999), "treeentryentity", 99), "C");
        DynamicObject second = plan(MT, 910, row(obj(MO, 999), "treeentryentity", 98), "C");
        opr(first, 901, "A");
        opr(second, 911, "A");
        DynamicObject o1720 = order(MO, 1720), o1730 = order(MO, 1730);
        orow(o1720, 1721, "1", "oprentryid", 901L);
        orow(o1730, 1731, "1", "oprentryid", 911L);
        save(first, second, o1720, o1730);
        // Each row must get exactly one plan; a row does not pick up the other order's source
        // operation.
        service.createInnerTechnicsBill(new DynamicObject[]{o1720, o1730}, "audit");
        assertEquals(1, innerPlansOf(1721).size());
        assertEquals(1, innerPlansOf(1731).size());
    }

    @Test
    void innerTechnicsBillIsOnePlanPerOrderRowOfOneSourcePlan() {
        DynamicObject source = plan(MT, 1760, row(obj(MO, 999), "treeentryentity", 99), "C");
        opr(source, 1765, "A");
        opr(source, 1766, "A");
        DynamicObject order = order(MO, 1780);
        orow(order, 1781, "1", "oprentryid", 1765L);
        orow(order, 1782, "1", "oprentryid", 1766L);
        save(source, order);
        service.createInnerTechnicsBill(new DynamicObject[]{order}, "audit");
        // For each row, one plan holding only the operation that row points to.
        for (long[] rowAndOpr : new long[][]{{1781, 1765}, {1782, 1766}}) {
            List<DynamicObject> plans = innerPlansOf(rowAndOpr[0]);
            assertEquals(1, plans.size());
            assertEquals(List.of(rowAndOpr[1]), plans.get(0).getDynamicObjectCollection("oprentryentity").stream()
                    .map(x -> x.getLong("oprentryid")).collect(Collectors.toList()));
        }
    }

    /**
     * Materials 700, 701 and 702 carry direction codes A, C and B. Units 2 to 5 each have a
     * precision and a rounding code. Conversions: unit 3 to 2 at 2/1 for material 700 only, and 3
     * to 4 and 3 to 5 at 1/3 with no material set.
     */
    private void units() {
        save(obj("bd_material", 700, "unitconvertdir", "A"), obj("bd_material", 701, "unitconvertdir", "C"),
                obj("bd_material", 702, "unitconvertdir", "B"), unit(2, 0, "1"), unit(3, 2, "1"), unit(4, 2, "3"),
                unit(5, 0, "2"), conv(700, 3, 2, 2, 1), conv(0, 3, 4, 1, 3), conv(0, 3, 5, 1, 3));
    }

    /**
     * Two source plans own operations 901 and 902, with material 700, unit 2, base unit 3 and
     * auxiliary unit 4; order rows 11 and 12 point to them, and row 13 to operation 0.
     */
    private void omSetup() {
        units();
        for (long opr : new long[]{901, 902}) {
            // The plan id is opr minus 100 and its row opr minus 800, so 901 gives plan 801 on row
            // 101.
            DynamicObject source = plan(MT, opr - 100, row(obj(MO, 999), "treeentryentity", opr - 800), "C",
                    "material", obj("bd_material", 700), "unit", obj("bd_measureunit", 2),
                    "baseunit", obj("bd_measureunit", 3), "auxunit", obj("bd_measureunit", 4));
            opr(source, opr, "A");
            save(source);
        }
        DynamicObject order = order(MO, 100);
        orow(order, 11, "1", "oprentryid", 901L);
        orow(order, 12, "1", "oprentryid", 902L);
        orow(order, 13, "1", "oprentryid", 0L);
        save(order);
    }

    /**
     * The first entry of the bill that has an entry referencing the operation.
     */
    private static DynamicObject omEntry(long oprId) {
        return BusinessDataServiceHelper.load("pm_om_purorderbill", "id", new QFilter[]{
                new QFilter("billentry.oprentryid", "=", oprId)})[0].getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void omPurOrderTakesBaseQtyFromTheMapAndConvertsUnits() {
        omSetup();
        // Only row 13, which has no operation, so nothing is saved.
        service.createOmPurOrderBill(Map.of(13L, d("5")));
        assertTrue(ops.isEmpty());
        // Row 12 carries a negative base quantity.
        service.createOmPurOrderBill(Map.of(11L, d("10"), 12L, d("-1"), 13L, d("5")));
        assertEquals(List.of("save"), keys());
        // One bill is expected.
        assertEquals(1, InMemoryStore.bills("pm_om_purorderbill").size());
        DynamicObject entry = omEntry(901);
        // Base 10 comes from the map; qty is 10 × 2 under material 700's own conversion; aux is 10
        // × 1/3 = 3.333…, expected as 3.34 at unit 4's precision 2.
        eq("10", entry.get("baseqty"));
        eq("20", entry.get("qty"));
        eq("3.34", entry.get("auxqty"));
    }

    @Test
    void omPurOrderFromRowsCopiesMappedProperties() {
        omSetup();
        // Each row map carries the base quantity under billentry.baseqty; the second map sends lot
        // to the entry field and note to the header field remark.
        service.createOmPurOrderBill(Map.of(
                11L, List.of(Map.of("billentry.baseqty", d("4"), "lot", "L1", "note", "R1")),
                12L, List.of(Map.of("billentry.baseqty", d("2"), "lot", "L2", "note", "R2"), Map.of("lot", "L3", "note", "R3"))),
                Map.of("lot", "billentry.lot", "note", "remark"));
        DynamicObject single = omEntry(901), several = omEntry(902);
        eq("4", single.get("baseqty"));
        eq("8", single.get("qty"));
        // 4 × 1/3 = 1.333…, expected as 1.34.
        eq("1.34", single.get("auxqty"));
        assertEquals(List.of("L1", "R1"), List.of(single.get("lot"), ((DynamicObject) single.getParent()).get("remark")));
        // Row 12 has two maps, and only the first one's values are expected, which is also what
        // the default property extension returns.
        eq("2", several.get("baseqty"));
        eq("4", several.get("qty"));
        assertEquals(List.of("L2", "R2"), List.of(several.get("lot"), ((DynamicObject) several.getParent()).get("remark")));
    }

    @Test
    void changeUntAndQtyConvertsForDirectionsAAndCWithTheUnitsRounding() {
        units();
        // up2 has precision 2 and down0 precision 0.
        DynamicObject u3 = obj("bd_measureunit", 3), up2 = unit(4, 2, "3"), down0 = unit(5, 0, "2");
        DynamicObject entry = obj("pm_om_purorderbill", 1, "baseqty", d("10"), "baseunit", u3, "auxqty", d("7"));
        // Material 702 (code B) returns null and leaves the auxiliary quantity at 7.
        assertNull(service.changeUntAndQty(entry, obj("bd_material", 702), up2, "baseqty", "baseunit", "auxqty"));
        eq("7", entry.get("auxqty"));
        // Code C: 10 × 1/3 gives 3.34, which is also written back to the entry.
        eq("3.34", service.changeUntAndQty(entry, obj("bd_material", 701), up2, "baseqty", "baseunit", "auxqty"));
        eq("3.34", entry.get("auxqty"));
        set(entry, "baseqty", BigDecimal.ZERO);
        // A zero base quantity gives zero.
        eq("0", service.changeUntAndQty(entry, obj("bd_material", 700), up2, "baseqty", "baseunit", "auxqty"));
        eq("0", entry.get("auxqty"));
        DynamicObject material = obj("bd_material", 701);
        // 20 × 1/3 = 6.67, expected as 6 at precision 0.
        eq("6", service.getDesQtyConv(material, u3, d("20"), down0));
        // The same source and target unit return the quantity unrounded.
        eq("10.555", service.getDesQtyConv(material, u3, d("10.555"), obj("bd_measureunit", 3)));
        // No conversion exists between units 4 and 5, so the result is 0.
        eq("0", service.getDesQtyConv(material, up2, d("10"), down0));
    }

    /**
     * A new object with the given id, then the key-value pairs.
     */
    private static DynamicObject obj(String entity, long id, Object... kv) {
        DynamicObject o = ORM.create().newDynamicObject(entity);
        o.set("id", id);
        return set(o, kv);
    }

    private static DynamicObject set(DynamicObject o, Object... kv) {
        // kv alternates key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject row(DynamicObject parent, String entry, long id, Object... kv) {
        DynamicObject r = set(parent.getDynamicObjectCollection(entry).addNew(), kv);
        // The id is set after kv, so an id in kv is overwritten.
        r.set("id", id);
        return r;
    }

    private static DynamicObject order(String entity, long id) {
        // Order number NO plus id, org 1, and transaction type 1 with procedure management on.
        return obj(entity, id, "billno", "NO" + id, "org", obj("bos_org", 1),
                "transactiontype", obj("bd_transactiontype", 1, "isprocedure", true));
    }

    private static DynamicObject orow(DynamicObject order, long id, String qty, Object... kv) {
        // Defaults: product type C, equal quantity and base quantity, window T10–T20; pairs in kv
        // are applied last and override these.
        return set(row(order, "treeentryentity", id, "producttype", "C", "qty", d(qty), "baseqty", d(qty),
                "planbegintime", T10, "planendtime", T20), kv);
    }

    private static DynamicObject plan(String entity, long id, DynamicObject orderRow, String status, Object... kv) {
        // Plan number P plus id; manufactureorderid is taken from the row's parent order.
        return set(obj(entity, id, "billno", "P" + id, "billstatus", status, "mftentryseq", orderRow,
                "manufactureorderid", ((DynamicObject) orderRow.getParent()).getPkValue()), kv);
    }

    private static DynamicObject opr(DynamicObject plan, long id, String status, Object... kv) {
        // oprparent is 1 and the operation number equals the id, which is why messages show
        // sequence 1 and numbers like 801.
        return set(row(plan, "oprentryentity", id, "oprstatus", status, "oprparent", "1", "oprno", "" + id), kv);
    }

    private static DynamicObject unit(long id, int precision, String account) {
        return obj("bd_measureunit", id, "precision", precision, "precisionaccount", account);
    }

    private static DynamicObject conv(long material, long src, long des, int numerator, int denominator) {
        // Material 0 stores no material on the conversion.
        return obj("bd_measureunitconv", 0, "material", material == 0 ? null : obj("bd_material", material),
                "srcunit", obj("bd_measureunit", src), "desunit", obj("bd_measureunit", des),
                "numerator", numerator, "denominator", denominator);
    }

    private static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObjectCollection oprs(String entity, long id) {
        return load(entity, id).getDynamicObjectCollection("oprentryentity");
    }

    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    private static void eq(String expected, Object actual) {
        // compareTo ignores scale, so 200 and 200.00 match.
        assertEquals(0, d(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static Set<Long> ids(String json) {
        // A set, so the order of ids in the JSON array does not matter.
        return new HashSet<>(JSON.parseArray(json, Long.class));
    }

    private List<String> keys() {
        return ops.stream().map(Operation::key).collect(Collectors.toList());
    }

    private String auditMessage(DynamicObject order) {
        // Calls getMessage on the result, so a null ErrorCode would throw here.
        ErrorCode ec = service.createMftOrderTechnicsBill(new DynamicObject[]{order}, "audit");
        return ec.getMessage();
    }
}
