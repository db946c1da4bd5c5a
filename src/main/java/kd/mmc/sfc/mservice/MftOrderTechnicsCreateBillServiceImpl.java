/*
 * Builds and maintains process plans (sfc_manftech, or sfc_mromanuftech for maintenance orders)
 * from production order entries. It also drives their release, unrelease and bulk audit, and
 * pushes segmented-production plans into outsourced purchase orders (pm_om_purorderbill). On order
 * audit, createMftOrderTechnicsBill loads every existing plan of the batch once and matches each
 * order entry with its plan by route or work card. Matching plans are refreshed in place through
 * updateMftFetch; the rest are retired by unaudit, unsubmit and delete, and new plans are pushed
 * through autoPush and numbered with the rules from getCodeRuleInfo. createInnerTechnicsBill does
 * the same for segmented production by pushing from existing plan operation rows through
 * autoPushInner and relinking the result to the order. The class holds no instance fields; push
 * and save failures are raised as KDBizException, while most checks return messages instead.
 */
package kd.mmc.sfc.mservice;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.utils.OperationResultUtils;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.mservice.api.MftOrderTechnicsCreateBillService;
import kd.mmc.sfc.mservice.ext.MftInBillAuditAutoPushPurOrderSelectPropertiesExt;
import kd.mmc.sfc.mservice.ext.impl.MftInBillAuditAutoPushPurOrderSelectPropertiesExtImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see kd.mmc.sfc.mservice.api.MftOrderTechnicsCreateBillService
 */
public class MftOrderTechnicsCreateBillServiceImpl implements MftOrderTechnicsCreateBillService {
    private static final Log logger = LogFactory.getLog(
            MftOrderTechnicsCreateBillServiceImpl.class);

    /**
     * 检验实例状态
     */
    private static final String CHECK_TASK_STATUS = "checkTaskStatus";
    /**
     * 检验业务状态
     */
    private static final String CHECK_BIZ_STATUS = "checkBizStatus";

    /**
     * 创建、更新、删除工序计划
     *
     * @param data    工单分录
     * @param delete  待删除的工序计划
     * @param load    工序计划
     * @param orderObj 工单
     */
    private void createMftOrderTechnicsBill(DynamicObject orderObj, List<DynamicObject> data, List<DynamicObject> delete, DynamicObject[] load, Map<String, CodeRuleInfo> codeRuleInfoMap) {
        // Loaded plans are sorted by outcome. updateList gets plans refreshed in place, deleteList
        // gets drafts (status A), unSubmitList gets submitted ones (B) and unAuditList gets
        // audited ones (C). The B and C lists are reversed first and then joined to deleteList, so
        // every plan sorted into these three lists ends up deleted. saveList collects the order
        // entries that still need a pushed plan.
        List<DynamicObject> updateList = new ArrayList<>(10);
        Set<DynamicObject> saveList = new LinkedHashSet<>(10);
        List<DynamicObject> deleteList = new ArrayList<>(10);
        List<DynamicObject> unSubmitList = new ArrayList<>(10);
        List<DynamicObject> unAuditList = new ArrayList<>(10);
        // The plan entity is derived from the order's entity name. Only the value sfc_mromanuftech
        // switches matching from processroute to workcard and turns on card rebuilding in
        // updateMftFetch.
        String manuftechType = new OrderManuftechTypeInfo(orderObj.getDataEntityType().
                getName()).getTarname();

        // Stays an empty map unless the maintenance branch below replaces it with cards keyed by
        // id, so createCardOprEntryData finds nothing for standard orders.
        Map<Object, DynamicObject> cardDynamicObjectMap = new HashMap<>(256);
        /*
         * 查询工艺路线的mpdm_mrocardroute实体，通过id循环获取每次需要
         * 的数据，不需要循环每次在下面方法中通过查询获取
         */
        if ("sfc_mromanuftech".equals(manuftechType)) {
            // Entries without a work card are skipped, and the set removes repeated cards, so one
            // cached load covers every card the loop below can ask for.
            Set<Long> cardIds = data.stream().filter(x -> x.getDynamicObject("workcard") != null).map(x -> x.getDynamicObject("workcard").getLong("id")).collect(Collectors.toSet());
            cardDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mpdm_mrocardroute", new QFilter[]{
                    new QFilter("id", "in", cardIds)});
        }
        // Each entry is compared against every loaded plan, and the load spans all orders of the
        // batch. An entry is queued for a push whenever some plan is not linked to it. Example:
        // with entry E1, plan P1 linked to E1 on the same route and plan P2 linked to E2, E1 is
        // updated through P1 and also queued by P2. The filter before the push then drops E1
        // again, because P1 was updated.
        for (DynamicObject orderEntryObj : data) {
            for (int i = 0; i < load.length; i++) {
                DynamicObject manftech = load[i];
                //工序计划分录生成计划关联标识
                Object pkValue = manftech != null && manftech.getDynamicObject("mftentryseq") != null ? manftech.getDynamicObject(
                        "mftentryseq").getPkValue() : null;
                // The plan is tied to an order entry through its mftentryseq reference. A plan
                // without one yields a null key, which matches no entry that has a key, so such a
                // plan is never refreshed or retired here.
                if (manftech != null && orderEntryObj != null && Objects.equals(orderEntryObj.getPkValue(),
                        pkValue)) {
                    // Only one of the two flags can turn true, depending on the plan type. A match
                    // means both references are empty or both point at the same key. Example:
                    // route 5 on the entry and route 5 on the plan keeps the plan, while route 5
                    // against route 6 retires it.
                    Boolean mroflag = Boolean.FALSE;
                    Boolean flag = Boolean.FALSE;
                    if ("sfc_mromanuftech".equals(manuftechType)) {
                        DynamicObject orderWorkcard = orderEntryObj.getDynamicObject("workcard");
                        DynamicObject manftechWorkcard = manftech.getDynamicObject("workcard");
                        if ((
                                (orderWorkcard != null) && (manftechWorkcard != null)
                                        && orderWorkcard.getPkValue().equals(manftechWorkcard.getPkValue()))
                                || ((orderWorkcard == null) && (manftechWorkcard == null))) {
                            mroflag = Boolean.TRUE;
                        }
                    } else {
                        DynamicObject mftProcessroute = orderEntryObj.getDynamicObject(
                                "processroute");
                        DynamicObject manftechProcessroute = manftech.getDynamicObject(
                                "processroute");
                        if ((
                                (mftProcessroute != null) && (manftechProcessroute != null)
                                        && mftProcessroute.getPkValue().equals(
                                        manftechProcessroute.getPkValue()))
                                || ((mftProcessroute == null) && (manftechProcessroute == null))) {
                            flag = Boolean.TRUE;
                        }
                    }
                    // The route or card differs, so the plan is retired according to its status
                    // and the entry is queued for a fresh plan. A plan in any status other than A,
                    // B or C lands in no list and stays as it is, while its entry is still queued.
                    if (!flag && !mroflag) {
                        if ("A".equals(manftech.getString("billstatus"))) {
                            deleteList.add(manftech);
                        } else if ("B".equals(manftech.getString("billstatus"))) {
                            unSubmitList.add(manftech);
                        } else if ("C".equals(manftech.getString("billstatus"))) {
                            unAuditList.add(manftech);
                        }
                        saveList.add(orderEntryObj);
                    } else {
                        // Same route or card: the plan is kept, and its quantities, dates and
                        // operation rows are rewritten from the entry.
                        updateMftFetch(manftech, orderEntryObj, cardDynamicObjectMap, manuftechType);
                        updateList.add(manftech);
                    }
                } else {
                    saveList.add(orderEntryObj);
                }
            }
            // With no loaded plans the inner loop never runs, so each entry has to be queued here
            // instead.
            if (load.length == 0) {
                saveList.add(orderEntryObj);
            }
        }
        // delete holds this order's plans whose entry link is missing or whose entry no longer
        // exists, as found by readDelOrderEntryIds. They join the plans retired by the route
        // check.
        deleteList.addAll(delete);
        //反审核工序计划
        if (CollectionUtils.isNotEmpty(unAuditList)) {
            // Audited plans are unaudited before the delete step and only then added to
            // deleteList, so the single delete call below sees them after their status was
            // reversed. A failure throws and stops the run before the delete and push steps.
            List<Object> collect = unAuditList.stream().map(DataEntityBase :: getPkValue).collect(Collectors.toList());
            OperationResult unaudit = operate("unaudit", manuftechType, collect.toArray(new Object[collect.size()]));
            if (!unaudit.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("反审核失败：%s", "MftOrderTechnicsCreateBillServiceImpl_21", "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(unaudit)));
            }
            deleteList.addAll(unAuditList);
        }
        //撤销工序计划
        if (CollectionUtils.isNotEmpty(unSubmitList)) {
            // Submitted plans take the same path through unsubmit. This runs after unaudit and
            // before the delete.
            List<Object> collect = unSubmitList.stream().map(DataEntityBase :: getPkValue).collect(Collectors.toList());
            OperationResult unsubmit = operate("unsubmit", manuftechType, collect.toArray(new Object[collect.size()]));
            if (!unsubmit.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("撤销失败：%s", "MftOrderTechnicsCreateBillServiceImpl_22", "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(unsubmit)));
            }
            deleteList.addAll(unSubmitList);
        }
        //删除工序计划
        if (CollectionUtils.isNotEmpty(deleteList)) {
            // One delete call covers drafts, reversed plans and the orphans from
            // readDelOrderEntryIds; a failure throws before anything is refreshed or pushed.
            List<Object> collect = deleteList.stream().map(DataEntityBase :: getPkValue).collect(Collectors.toList());
            OperationResult deleteResult = operate("delete", manuftechType, collect.toArray(new Object[collect.size()]));
            if (!deleteResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%s", "MftOrderTechnicsCreateBillServiceImpl_23", "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(deleteResult)));
            }
        }
        //刷新工序计划
        if (CollectionUtils.isNotEmpty(updateList)) {
            // Refreshed plans are written with SaveServiceHelper.save, not through operate, and
            // this happens before any new plan is pushed.
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
        }
        //新增工序计划
        List<Object> objects = updateList.stream().map(n -> n.getDynamicObject(
                "mftentryseq").getPkValue()).collect(Collectors.toList());
        // Only entries whose plan was updated in place are removed before pushing. saveList is a
        // set, so an entry that several loaded plans do not match is pushed once.
        List<DynamicObject> collect = saveList.stream().filter(p -> !objects.contains(
                p.getPkValue())).collect(Collectors.toList());
        // The keys of the entries whose plan was refreshed are taken from the plans' own
        // mftentryseq link, which is known to be set because they matched through it. Nothing is
        // pushed when every queued entry already has a refreshed plan.
        if (CollectionUtils.isNotEmpty(collect)) {
            // autoPush only builds and numbers the new plans; storing them is left to the save
            // below.
            List<DynamicObject> list = autoPush(orderObj, collect, codeRuleInfoMap);
            logger.info("下推生成工序计划的条数" + list.size());
            if (CollectionUtils.isNotEmpty(list)) {
                // The new plans are stored through the save operation with the options from
                // createOperateOption. A failed save throws, so the remaining orders of the batch
                // are not processed.
                OperationResult saveResult = operate("save", manuftechType,
                        list.toArray(new DynamicObject[list.size()]));
                if (!saveResult.isSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%s", "MftOrderTechnicsCreateBillServiceImpl_0", "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(saveResult)));
                }
            }
        }
    }

    /**
     * 创建子实体值
     *
     * @param orderTechnicsObj  工序计划
     * @param orderEntryObj     工单分录
     * @param workcarddetailMap 工艺卡片详情
     */
    private void createCardOprEntryData(DynamicObject orderTechnicsObj, DynamicObject orderEntryObj, Map<Object, DynamicObject> workcarddetailMap) {
        // The plan must carry a work card, because its key selects the cached card. A card missing
        // from the map leaves the plan untouched.
        DynamicObject workcarddetail = workcarddetailMap.get(orderTechnicsObj.getDynamicObject("workcard").getPkValue());
        if (null != workcarddetail) {
            // Only card process rows whose pageseq1 equals the entry's pageseq are copied. seq
            // takes the row's index in the card plus one, not a running count. Example: matches at
            // card rows 0 and 2 get seq 1 and 3.
            for (int i = 0; i < workcarddetail.getDynamicObjectCollection("processentry").size(); ++i) {
                DynamicObject entryObj = workcarddetail.getDynamicObjectCollection("processentry").get(i);
                if (orderEntryObj.getString("pageseq").equals(entryObj.getString("pageseq1"))) {
                    DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("oprentryentity").addNew();
                    ManuftechCreateBillUtil.setCardOprEntryEntityValue(orderTechnicsObj, entryObj, orderEntryObj, newEntryObj);
                    // The production quantity comes from the plan header, which updateMftFetch has
                    // already set from the entry.
                    newEntryObj.set("oprproductionqty", orderTechnicsObj.getBigDecimal("qty"));
                    newEntryObj.set("oprworkhourunit", workcarddetail.get("workunit"));
                    newEntryObj.set("seq", i + 1);
                    ManuftechCreateBillUtil.setActSubEntryEntityValue(entryObj, orderEntryObj, newEntryObj, "sfc_mromanuftech");
                }
            }
            // The gro rows are emptied and then rebuilt, stamped with the current time and user.
            // This happens only when the card was found.
            orderTechnicsObj.getDynamicObjectCollection("groentryentity").removeAll(
                    orderTechnicsObj.getDynamicObjectCollection("groentryentity"));
            ManuftechCreateBillUtil.setGroEntryEntityValue(orderTechnicsObj, new Date(), RequestContext.get().getCurrUserId());
        }
    }

    /**
     * On audit, all plans of the batch and the numbering rules are loaded once before the
     * per-order loop. The first order whose transaction type has isprocedure off, whose entry list
     * is empty, or which has no producttype C entry ends the whole call with an ErrorCode. On
     * delete, each order's plans are removed unless one of them is audited, in which case that
     * order is reported. Any other operation leaves everything unchanged.
     */
    @Override
    public ErrorCode createMftOrderTechnicsBill(DynamicObject[] orders, String operation) {
        // The plan entity comes from the first order only, so all orders of one call are taken to
        // share one entity type. With no orders the default stays sfc_manftech.
        String manuftechType = "sfc_manftech";
        if (orders.length > 0) {
            //获取业务类型
            manuftechType = new OrderManuftechTypeInfo(orders[0].getDataEntityType().getName()).getTarname();
        }
        ErrorCode ec = null;
        long startTime = System.currentTimeMillis();
        // The ids are used as text in the manufactureorderid filter, the same text form that
        // readDelOrderEntryIds compares against.
        Set<String> orderIds = Arrays.stream(orders).map(x -> x.getString("id")).collect(
                Collectors.toSet());
        // load stays null outside audit; it is read only inside the audit branch.
        DynamicObject[] load = null;
        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(16);
        if ("audit".equals(operation)) {
            load = BusinessDataServiceHelper.load(
                    manuftechType, QueryOrderUtil.selectProperties(manuftechType),
                    new QFilter[]{new QFilter("manufactureorderid", "in", orderIds)});
            //获取编码规则
            codeRuleInfoMap = getCodeRuleInfo(orders, manuftechType);
        }
        for (int i = 0; i < orders.length; i++) {
            DynamicObject orderObj = orders[i];
            if ("audit".equals(operation)) {
                //未启用工序管理的工单不生成工序计划
                if (orderObj.getDynamicObject("transactiontype") != null && ! orderObj.getDynamicObject(
                        "transactiontype").getBoolean("isprocedure")) {
                    logger.info(orderObj.getString("billno") + ":生产工单的生产事务类型没有启用工序管理，不生成工序计划------------------------");
                    // Returning here stops the loop. Orders later in the array get no plans, while
                    // earlier ones were already processed and saved. An order without a
                    // transaction type passes this check.
                    return new ErrorCode(
                           "MftOrderTechnicsCreateBillUtil.createMftOrderTechnicsBill",
                           String.format(ResManager.loadKDString("%s：生产工单的生产事务类型没有启用工序管理，不生成工序计划------------------------", "MftOrderTechnicsCreateBillServiceImpl_24", "mmc-sfc-mservice", new Object[0]),
                                   orderObj.getString("billno")));
                }
                DynamicObjectCollection orderEntrysCol = orderObj.getDynamicObjectCollection(
                        "treeentryentity");
                // An order with no entries ends the call in the same way.
                if (orderEntrysCol == null || orderEntrysCol.size() == 0) {
                    logger.info(orderObj.getString("billno") + ":生产工单没有分录，不生成工序计划------------------------");
                    return new ErrorCode("MftOrderTechnicsCreateBillUtil.createMftOrderTechnicsBill", String.format(ResManager.loadKDString("%s：生产工单没有分录，不生成工序计划------------------------", "MftOrderTechnicsCreateBillServiceImpl_25", "mmc-sfc-mservice", new Object[0]), orderObj.getString("billno")));
                }
                // The check runs against all entries, not only those with producttype C. A plan
                // linked to an existing entry of another product type is therefore not treated as
                // an orphan.
                List<DynamicObject> list = readDelOrderEntryIds(
                        orderObj, orderObj.getDynamicObjectCollection("treeentryentity"), load);
                List<DynamicObject> data = new ArrayList<>();
                for (int j = 0; j < orderEntrysCol.size(); j++) {
                    DynamicObject entryObj = orderEntrysCol.get(j);
                    // Only entries with producttype C get plans; the others are neither matched
                    // nor pushed.
                    if ("C".equals(entryObj.getString("producttype"))) {
                        data.add(entryObj);
                    }
                }
                if (data.size() == 0) {
                    logger.info(orderObj.getString("billno") + ":不存在录入了工艺路线的分录------------------------");
                    logger.info(orderObj.getString("billno") + ":生成工序计划完成-----------------------");
                    // This return also ends the loop, and the ErrorCode here carries the
                    // completion message.
                    return new ErrorCode(
                           "MftOrderTechnicsCreateBillUtil.createMftOrderTechnicsBill",
                           String.format(ResManager.loadKDString("%s：生成工序计划完成-----------------------", "MftOrderTechnicsCreateBillServiceImpl_26", "mmc-sfc-mservice", new Object[0]),
                                   orderObj.getString("billno")));
                }
                // Plans loaded for other orders of the batch reach this call as well. They never
                // match this order's entry keys, so they only cause entries to be queued and are
                // not changed.
                createMftOrderTechnicsBill(orderObj, data, list, load, codeRuleInfoMap);
            } else if ("delete".equals(operation)) {
                DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");
                List<Object> ids    = new ArrayList<>();
                for (DynamicObject orderentry : orderentrys) {
                    ids.add(orderentry.getPkValue());
                }
                //存在已审核的工序计划时不删除
                QFilter filter   = new QFilter("mftentryseq", "in", ids);
                QFilter filter1  = new QFilter("billstatus", "=", "C");
                boolean isExist = QueryServiceHelper.exists(manuftechType, new QFilter[]{
                        filter, filter1});
                // An audited plan on any entry blocks the whole order. ec is overwritten for each
                // blocked order, so only the last one is returned, and the loop carries on with
                // the next order.
                if (isExist) {
                    ec = new ErrorCode("billstatus", String.format(ResManager.loadKDString("生产工单（%s）下游存在已审核的工序计划。", "MftOrderTechnicsCreateBillServiceImpl_11", "mmc-sfc-mservice", new Object[0]), orderObj.getString("billno")));
                } else {
                    // This is reached only when no plan is audited, so the status filter inside
                    // deleteMftOrderTechnicsBill excludes nothing here.
                    deleteMftOrderTechnicsBill(orderObj);
                    logger.info(orderObj.getString("billno") + ":工单对应工序计划删除完成------------------------");
                }
            }
        }
        long endTime = System.currentTimeMillis() - startTime;
        logger.info("生成工序计划完成------------------------花费时间:" + endTime);
        // null means no order was blocked and no early return happened.
        return ec;
    }

    private List<DynamicObject> autoPush(DynamicObject data, List<DynamicObject> entrys, Map<String, CodeRuleInfo> codeRuleInfoMap) {
        String manuftechType = new OrderManuftechTypeInfo(data.getDataEntityType().
                getName()).getTarname();
        // The defaults target the standard order and plan entities with a fixed rule.
        // setHasRight(true) is passed to the push, and a conversion report is requested so that
        // failed source bills can be read below.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftorder");
        pushArgs.setTargetEntityNumber("sfc_manftech");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setRuleId("1194189216398234624");
        pushArgs.setBuildConvReport(true);
        // Maintenance plans switch the source to pom_mroorder. The four entity names listed use
        // the second rule id, and every other name keeps the default.
        if ("sfc_mromanuftech".equals(manuftechType)) { //维修工序计划
            pushArgs.setTargetEntityNumber("sfc_mromanuftech");
            String sourceEntityNumber = data.getDataEntityType().getName();
            String ruleid             = "1384081348129703936"; //默认工单转换成工序计划
            if ("pom_mrosupportcrad".equals(sourceEntityNumber)
                    || "pom_mrosupplementarywork".equals(sourceEntityNumber)
                    || "pom_mropartcard".equals(sourceEntityNumber)
                    || "pom_mronrc".equals(sourceEntityNumber)) {
                ruleid = "1434774074868921344";
            }
            pushArgs.setSourceEntityNumber("pom_mroorder");
            pushArgs.setRuleId(ruleid);
        }
        // One selected row per entry, each naming the same order key together with the entry key
        // under treeentryentity, so the push converts only the chosen entries.
        List<ListSelectedRow> selectedRows = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            ListSelectedRow srcBill = new ListSelectedRow(data.getPkValue());
            srcBill.setEntryEntityKey("treeentryentity");
            srcBill.setEntryPrimaryKeyValue(entry.getPkValue());
            selectedRows.add(srcBill);
        }
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        //下推结果分析
        if (! pushResult.isSuccess()) {
            // Messages of failed source bills are joined without separators, and a
            // no-matching-rule failure gets a hint appended. When no bill report failed, the
            // overall push message is used instead. Every failed push is thrown.
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (! billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                    if ((ResManager.loadKDString("无匹配规则", "MftOrderTechnicsCreateBillServiceImpl_9", "mmc-sfc-mservice", new Object[0]).equals(
                            billReport.getFailMessage()))) {
                        errMessage.append(ResManager.loadKDString("或原始转换规则被禁用", "MftOrderTechnicsCreateBillServiceImpl_10", "mmc-sfc-mservice", new Object[0]));
                    }
                }
            }
            if (errMessage.length() < 1) {
                errMessage.append(pushResult.getMessage());
            }
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败：%s", "MftOrderTechnicsCreateBillServiceImpl_5", "mmc-sfc-mservice", new Object[0]), errMessage));
        }
        MainEntityType  targetMainType = EntityMetadataCache.getDataEntityType(
                manuftechType);
        // Targets are loaded with references resolved but are not stored; the caller saves them.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(
                BusinessDataReader :: loadRefence, targetMainType);

        DynamicObject    org          = data.getDynamicObject("org");
        // The rule map is keyed by the org key as text. The order must have an org, and an org
        // with no rule yields null here.
        CodeRuleInfo     codeRuleInfo = codeRuleInfoMap.get(org.getPkValue().toString());
        List<String> numbers      = new ArrayList<>(10);
        if (codeRuleInfo != null) {
            // numbers is filled for the whole target list, so numbers.get(i) lines up with
            // targetBillObjs by index. It is read only for targets whose billno the push left
            // blank.
            numbers = CodeRuleServiceHelper.getNumbers(manuftechType, targetBillObjs);
        }
        for (int i = 0; i < targetBillObjs.size(); i++) {
            Object orderEntryId = targetBillObjs.get(i).getDynamicObject("mftentryseq").getPkValue();
            // 编码规则是否为空，空则by默认规则
            if (StringUtils.isBlank(targetBillObjs.get(i).getString("billno"))) {
                if (codeRuleInfo == null) {
                    // Without a rule, the number is built from the linked order entry key; for
                    // example, entry 1001 gives mt_1001.
                    targetBillObjs.get(i).set("billno", "mt_" + orderEntryId);
                } else {
                    targetBillObjs.get(i).set("billno", numbers.get(i));
                }
            }
        }
        return targetBillObjs;
    }

    /**
     * 执行操作
     *
     * @param opKey     操作标识
     * @param manuftechType 工序计划
     * @param dataEntities  数据包
     * @return 执行结果
     */
    private OperationResult operate(String opKey,
            String manuftechType, DynamicObject[] dataEntities) {
        // Both overloads attach the same options, chosen by entity type, and return the
        // OperationResult without checking it; the callers test isSuccess.
        OperateOption operateOption = createOperateOption(manuftechType);
        return OperationServiceHelper.executeOperate(opKey, manuftechType, dataEntities,
                operateOption);
    }

    /**
     * Id-based variant used by unaudit, unsubmit and delete, where only keys are at hand.
     */
    private OperationResult operate(String opKey, String manuftechType, Object[] ids) {
        OperateOption operateOption = createOperateOption(manuftechType);
        return OperationServiceHelper.executeOperate(opKey,
                manuftechType, ids, operateOption);
    }

    /**
     * 创建操作选项
     *
     * @param type 生产工单、维修生产工单
     * @return 操作选项
     */
    private OperateOption createOperateOption(String type) {
        // Starts from the shared options of OperationResultUtils and sets the orderBillType and
        // stockBillType variables.
        OperateOption operateOption = OperationResultUtils.createOperateOption();
        // Any type other than sfc_mromanuftech gets the standard order and stock pair, including
        // pm_om_purorderbill from createOmPurOrderBill. type must not be null.
        if (type.equals("sfc_mromanuftech")) {
            //维修工单
            operateOption.setVariableValue("orderBillType",
                    "pom_mroorder");  //工单实体
            operateOption.setVariableValue("stockBillType",
                    "pom_mrostock"); //工单投料实体
        } else {
            operateOption.setVariableValue("orderBillType",
                    "pom_mftorder");  //工单实体
            operateOption.setVariableValue("stockBillType",
                    "pom_mftstock"); //工单投料实体
        }
        return operateOption;
    }

    /**
     * Works on sfc_manftech only. Stale plans of the order are deleted first. Then the plan linked
     * to the given entry, if one exists, takes the entry's quantities and dates, its operation
     * rows are updated by status, its sequence rows are rolled up, and it is written back with
     * SaveServiceHelper.update. Without a linked plan, only the cleanup happens.
     */
    @Override
    public List<String> updateMftOrderTechnicsBill(DynamicObject orderObj, DynamicObject orderEntryObj) {
        clearMftOrderTechnicsBill(orderObj);
        //过滤状态
        Set<String> status = Sets.newHashSet("A", "B", "C", "D");
        List<String> result = new ArrayList<>();
        QFilter filter  = new QFilter("mftentryseq", "=", orderEntryObj.getPkValue());
        DynamicObject manftech = BusinessDataServiceHelper.loadSingle(
                "sfc_manftech", QueryOrderUtil.selectProperties(
                        "sfc_manftech"), new QFilter[]{filter});
        if (manftech != null) {
            DynamicObjectCollection col = manftech.getDynamicObjectCollection("oprentryentity");
            // Header quantities and planned dates are copied from the entry as they are, whatever
            // state the operations are in.
            manftech.set("qty", orderEntryObj.getBigDecimal("qty"));
            manftech.set("baseqty", orderEntryObj.getBigDecimal(
                    "baseqty"));
            manftech.set("planstarttime", orderEntryObj.get("planbegintime"));
            manftech.set("planfinishtime", orderEntryObj.get("planendtime"));
            for (int j = 0; j < col.size(); j++) {
                DynamicObject srcObj = col.get(j);
                // Quantities are set and recalculated before the skip test. Invalid, finished (F)
                // and closed (G) operations therefore still get new quantities; only their times
                // are left alone.
                srcObj.set("oprproductionqty", orderEntryObj.getBigDecimal("qty"));
                ManuftechCreateBillUtil.recalculateEntryQty(srcObj, orderEntryObj);
                DynamicObjectCollection collection = srcObj.getDynamicObjectCollection(
                        "actsubentryentity");
                if (srcObj.getBoolean("oprinvalid") || StringUtils.equals(
                        "F",
                        srcObj.getString("oprstatus")) || StringUtils.equals(
                        "G", srcObj.getString("oprstatus"))) {
                    /**
                     * 若工序已作废或工序状态为完工、关闭，跳过该条记录的更
                     * 新
                     */
                    continue;
                }
                // Only operations in A to D get new start times. E falls outside, so an operation
                // in E keeps its start and only its finish times move.
                if (status.contains(srcObj.getString("oprstatus"))) {
                    srcObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
                    srcObj.set("oprearliestbegintime", orderEntryObj.get("planbegintime"));
                    /** 更新最晚开工时间 */
                    srcObj.set("oprlatestbegintime", orderEntryObj.get("planbegintime"));
                    for (DynamicObject object : collection) {
                        object.set("actplanbegintime", orderEntryObj.get("planbegintime"));
                    }
                }
                srcObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));
                /** 更新最早完工时间 */
                srcObj.set("oprearliestfinishtime", orderEntryObj.get("planendtime"));
                /** 更新最晚完工时间 */
                srcObj.set("oprlatestfinishtime", orderEntryObj.get("planendtime"));
                for (DynamicObject object : collection) {
                    object.set("actplanfinishtime", orderEntryObj.get("planendtime"));
                }
            }
            // 更新工序计划分录
            DynamicObjectCollection proentryentity = manftech.getDynamicObjectCollection("proentryentity");
            // The roll-up runs after the operation times are written, so the sequence rows reflect
            // them.
            for (int j = 0; j < proentryentity.size(); j++) {
                updateProentry(manftech, proentryentity, j);
            }
            SaveServiceHelper.update(manftech);
        }
        return result;
    }

    /**
     * 删除工单对应工序计划
     *
     * @param orderObj 工单
     */
    private void deleteMftOrderTechnicsBill(DynamicObject orderObj) {
        // Deletes, by filter, every plan of the order's plan type that is linked to any of its
        // entries, except audited (C) ones.
        String manuftechType = new OrderManuftechTypeInfo(orderObj.getDataEntityType().
                getName()).getTarname();
        DynamicObjectCollection orderentrys =
                orderObj.getDynamicObjectCollection("treeentryentity");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject orderentry : orderentrys) {
            ids.add(orderentry.getPkValue());
        }
        QFilter filter  = new QFilter("mftentryseq", "in", ids);
        QFilter filter1 = new QFilter("billstatus", "!=", "C");
        DeleteServiceHelper.delete(manuftechType, new QFilter[]{filter, filter1});
    }

    /**
     * 清除多余的脏数据
     *
     * @param orderObj 工单
     */
    private void clearMftOrderTechnicsBill(DynamicObject orderObj) {
        // Runs on sfc_manftech only and loads nothing; the delete is done by filter.
        DynamicObjectCollection mftEntrys       = orderObj.getDynamicObjectCollection("treeentryentity");
        List<Object>            mftEntrysid     = new ArrayList<>(mftEntrys.size());
        for (DynamicObject dynamicObject : mftEntrys) {
            mftEntrysid.add(dynamicObject.getPkValue());
        }
        // Restricts the delete to plans of this order, compared by its id as text.
        QFilter filter     = new QFilter("manufactureorderid", "=", orderObj.getString("id"));
        QFilter filter1    = new QFilter("billstatus", "!=", "C");
        // The order's plans that are not audited and point at none of its entries are removed.
        QFilter filter2    = new QFilter("mftentryseq", "not in", mftEntrysid);
        DeleteServiceHelper.delete("sfc_manftech", new QFilter[]{filter,
                filter1, filter2});
    }

    /**
     * 读取待删除的数据
     *
     * @param orderEntrys 工单分录信息
     * @param load        工序计划
     * @return 待删除的数据
     */
    private List<DynamicObject> readDelOrderEntryIds(DynamicObject order, DynamicObjectCollection orderEntrys, DynamicObject[] load) {
        // Keys of the entries still on the order; a plan pointing at any other entry is an orphan.
        Set<Object> existsOrderEntryIds = new HashSet<>(16);
        for (DynamicObject orderEntry : orderEntrys) {
            existsOrderEntryIds.add(orderEntry.getPkValue());
        }
        List<DynamicObject> deleteList = new ArrayList<>(load.length);
        for (int i = 0; i < load.length; i++) {
            DynamicObject manftech           = load[i];
            // load covers every order of the batch, so plans of other orders are skipped by
            // comparing order ids as text.
            if (manftech.getString("manufactureorderid").equals(order.getPkValue().toString())) {
                // A plan with no entry link is returned for deletion whatever its status.
                if (manftech.getDynamicObject("mftentryseq") == null) {
                    deleteList.add(manftech);
                } else {
                    Long orderEntryId = manftech.getDynamicObject("mftentryseq").getLong("id");
                    // Orphans are kept when audited. Example: with entries 11 and 12, a draft plan
                    // linked to 13 is returned and an audited plan linked to 13 is not. A plan
                    // linked to 11 is left for route matching.
                    if (! existsOrderEntryIds.contains(orderEntryId) && ! "C".equals(manftech.getString(
                            "billstatus"))) {
                        deleteList.add(manftech);
                    }
                }
            }
        }
        return deleteList;
    }

    /**
     * 更新计划分录
     *
     * @param manftech           工序计划
     * @param proentryentity  计划分录
     * @param j                  循环j
     */
    private void updateProentry(DynamicObject manftech, DynamicObjectCollection proentryentity, int j) {
        // Rolls up the operation rows whose oprparent equals this row's processseq. Quantity is
        // the largest oprqty and starts at zero, begin is the earliest and end is the latest.
        // Example: operations with qty 5 and 8, begins 08:00 and 09:00 and ends 17:00 and 18:00
        // give 8, 08:00 and 18:00. A sequence with no matching operation gets zero and null times.
        DynamicObject srcObj = proentryentity.get(j);
        DynamicObjectCollection oprentryentity = manftech.getDynamicObjectCollection("oprentryentity");
        BigDecimal qty        = BigDecimal.ZERO;
        Date       begintime  = null;
        Date       endtime    = null;
        for (DynamicObject obj : oprentryentity) {
            if (srcObj.getString("processseq").equals(obj.getString("oprparent"))) { //能找到该序列信息
                if (qty.compareTo(obj.getBigDecimal("oprqty")) < 0) {//数量取最大值
                    qty = obj.getBigDecimal("oprqty");
                }
                if (begintime == null || begintime.compareTo(obj.getDate(
                        "oprplanbegintime")) > 0) { //开始时间取最小值
                    begintime = obj.getDate("oprplanbegintime");
                }
                if (endtime == null || endtime.compareTo(obj.getDate("oprplanfinishtime")) < 0) { //结束时间取最大值
                    endtime = obj.getDate("oprplanfinishtime");
                }
            }
        }
        srcObj.set("processseqqty", qty);
        srcObj.set("processplanbegintime", begintime);
        srcObj.set("processplanendtime", endtime);
    }

    /**
     * Reads the sfc_manftech plans linked to the order's entries and returns one message per
     * blocking operation. Messages are returned only for plans in which every operation blocks a
     * refresh.
     */
    @Override
    public List<String> checkMftOrderTechnicsBill(DynamicObject orderObj) {
        List<String> errors = new ArrayList<>();
        // Statuses that do not block by themselves; F and G are tested separately below.
        Set<String> status = Sets.newHashSet("A", "B", "C", "D", "E");
        DynamicObjectCollection dynamicObjects = orderObj.getDynamicObjectCollection(
                "treeentryentity");
        List<Object> entryPk = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject obj : dynamicObjects) {
            entryPk.add(obj.getPkValue());
        }
        QFilter filter = new QFilter("mftentryseq", "in", entryPk);
        DynamicObject[] manftechs = BusinessDataServiceHelper.load(
                "sfc_manftech", QueryOrderUtil.selectProperties(
                        "sfc_manftech"), new QFilter[]{filter});
        for (DynamicObject manftech : manftechs) {
            // Marks where this plan's messages start, so they can be dropped again as a block.
            int planStart = errors.size();
            DynamicObjectCollection oprentrys = manftech.getDynamicObjectCollection(
                    "oprentryentity");
            for (DynamicObject oprentry : oprentrys) {
                // An operation enters this branch when it is invalid, finished (F), closed (G) or
                // outside A to E. Invalid wins over status when the message is chosen. A status
                // outside A to E that is neither F nor G gets no message, so such a plan can never
                // reach a full count.
                if (! status.contains(oprentry.getString("oprstatus")) ||
                        oprentry.getBoolean("oprinvalid") ||
                        "F".equals(oprentry.getString("oprstatus")) ||
                        "G".equals(oprentry.getString("oprstatus"))) {
                    if (oprentry.getBoolean("oprinvalid")) {
                        errors.add(String.format(ResManager.loadKDString("工序已作废，更新失败（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "MftOrderTechnicsCreateBillServiceImpl_27", "mmc-sfc-mservice", new Object[0]), manftech
                                .getString("billno"),oprentry.getString("oprparent"),
                                oprentry.getString("oprno")));
                    } else if ("F".equals(
                            oprentry.getString("oprstatus"))) {
                        errors.add(String.format(ResManager.loadKDString("工序状态为“完工”，更新失败（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "MftOrderTechnicsCreateBillServiceImpl_28", "mmc-sfc-mservice", new Object[0]), manftech
                                .getString("billno"),oprentry.getString("oprparent"),
                                oprentry.getString("oprno")));
                    } else if ("G".equals(
                            oprentry.getString("oprstatus"))) {
                        errors.add(String.format(ResManager.loadKDString("工序状态为“关闭”，更新失败（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "MftOrderTechnicsCreateBillServiceImpl_29", "mmc-sfc-mservice", new Object[0]), manftech
                                .getString("billno"),oprentry.getString("oprparent"),
                                oprentry.getString("oprno")));
                    } else {
                        continue;
                    }
                }
            }
            // A plan keeps its messages only when every one of its operations blocks the refresh.
            if (errors.size() - planStart != oprentrys.size()) {
                // Example: three operations, two closed and one in B, give two messages rather
                // than three, so both are removed. Three closed operations give three messages,
                // which stay. A plan without operations adds nothing.
                errors.subList(planStart, errors.size()).clear();
            }
        }
        return errors;
    }

    /**
     * Returns a message naming the order when the refresh is blocked by audited plans, otherwise
     * null.
     */
    @Override
    public String checkManftechBill(DynamicObject obj) {
        String error = null;
        DynamicObjectCollection orderentrys = obj.getDynamicObjectCollection("treeentryentity");
        List<Object> ids = orderentrys.stream().map(DataEntityBase :: getPkValue).collect(
                Collectors.toList());
        QFilter filter  = new QFilter("mftentryseq", "in", ids);
        QFilter filter1 = new QFilter("billstatus", "=", "C");
        DynamicObject[] manuftechs = BusinessDataServiceHelper.load("sfc_manftech", "id", new QFilter[]{
                filter, filter1});
        // A message results only when audited plans exist and the transaction type's
        // isaudittechnis is off. If the load finds none, the exists query uses the same filters
        // and also finds none; if it finds some and the flag is on, the condition is false. The
        // transaction type is read only when audited plans were found, and must then be present.
        if (manuftechs == null || manuftechs.length <= 0 || ! obj.getDynamicObject("transactiontype").getBoolean("isaudittechnis")) {
            boolean isExist = ORM.create().exists("sfc_manftech", new QFilter[]{filter,
                    filter1});
            if (isExist) {
                error = String.format(ResManager.loadKDString("生产工单（%s）下游存在已审核的工序计划。", "MftOrderTechnicsCreateBillServiceImpl_11", "mmc-sfc-mservice", new Object[0]), obj.getString("billno"));
            }
        }
        return error;
    }

    @Override
    public void audittechnis(QFilter technisqfilter) {
        // A null filter means there is nothing to do.
        if (technisqfilter == null) {
            return;
        }
        String manftechName = "sfc_manftech";
        Set<Object> poIds = new HashSet<>(16);
        // Only ids are queried, and the set removes repeats.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MftOrderTechnicsCreateBillUtil.audittechnis", manftechName, "id",
                new QFilter[]{technisqfilter}, "")) {
            while (ds.hasNext()) {
                Row    row  = ds.next();
                poIds.add(row.get("id"));
            }
        }
        if (poIds.isEmpty()) {
            return;
        }
        // Submit runs before audit on the same ids, with warnings and interaction skipped. Neither
        // OperationResult is read.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        OperationServiceHelper.executeOperate("submit", manftechName,
                poIds.toArray(), operateOption);
        OperationServiceHelper.executeOperate("audit", manftechName,
                poIds.toArray(), operateOption);
    }

    /**
     * Checks run in order and return at the first failure: the plan is audited, it has no
     * downstream bills, the order entry passes the task status check, then the business status
     * check. Operation statuses are checked afterwards; their messages do not stop the release,
     * which then runs donothing_release on the plan and appends its error detail, if any.
     */
    @Override
    public List<String> autoDoRelease(DynamicObject technicsBill) {
        DynamicObjectCollection entryCol                = technicsBill.getDynamicObjectCollection("oprentryentity");
        List<String> errors = new ArrayList<>();
        if (!"C".equals(technicsBill.getString("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("工序计划（%s）未审核。", "MftOrderTechnicsCreateBillServiceImpl_13", "mmc-sfc-mservice", new Object[0]), technicsBill.get("billno")));
            return errors;
        }
        boolean isPush =
                BFTrackerServiceHelper.isPush("sfc_manftech", NumberUtils.toLong(technicsBill.getPkValue().
                        toString()));
        if (isPush) {
            errors.add(ResManager.loadKDString("工序计划存在下游单据。", "MftOrderTechnicsCreateBillServiceImpl_30", "mmc-sfc-mservice", new Object[0]));
            return errors;
        }
        // The plan must link an order entry, whose id keys the order row data fetched below.
        DynamicObject        obj              = technicsBill.getDynamicObject("mftentryseq");
        Set<Long>         orderEntryIds    = Sets.newHashSet(obj.getLong("id"));
        Map<Long, Map<String, Object>> orderByEntryId;
        // When the plan's entity name maps to pom_mroorder, maintenance order data and the
        // sfc_mromanuftech entity are used; otherwise the standard ones are used.
        String               orderType        = new OrderManuftechTypeInfo(
                technicsBill.getDataEntityType().getName()).getTarname();
        String techBillEntity         = "sfc_manftech";
        if (null != technicsBill && "pom_mroorder".equals(orderType)) {
            orderByEntryId = QueryOrderUtil.getMroOrderByEntryId(orderEntryIds);
            techBillEntity = "sfc_mromanuftech";
        } else {
            orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
        }
        //校验生产工单行状态
        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(CHECK_TASK_STATUS,
                technicsBill.getString("billno"), ResManager.loadKDString("执行至下达", "MftOrderTechnicsCreateBillServiceImpl_12", "mmc-sfc-mservice", new Object[0]), orderByEntryId.get(
                        obj.getLong("id")), ResManager.loadKDString("生产", "MftOrderTechnicsCreateBillServiceImpl_31", "mmc-sfc-mservice", new Object[0]));
        // A non-empty buffer means the order entry row fails the check. The row passed in comes
        // from a map lookup and may be null when nothing was found.
        if (error.length() > 0) {
            errors.add(error.toString());
            return errors;
        }
        // Second check on the same row, this time on business status. It runs only when the task
        // status passed.
        StringBuffer error1 = CheckManuOrderUtil.checkManuOrderEntryStatus(CHECK_BIZ_STATUS,
                technicsBill.getString("billno"), ResManager.loadKDString("执行至下达", "MftOrderTechnicsCreateBillServiceImpl_12", "mmc-sfc-mservice", new Object[0]), orderByEntryId.get(
                        obj.getLong("id")), ResManager.loadKDString("生产", "MftOrderTechnicsCreateBillServiceImpl_31", "mmc-sfc-mservice", new Object[0]));
        if (error1.length() > 0) {
            errors.add(error1.toString());
            return errors;
        }
        Set<String> status1 = Sets.newHashSet("A", "B", "C");
        // Invalid operations are left out of both the status check and entryKeys, so the release
        // acts only on valid rows. Their ids reach the operation as a JSON array in the variable
        // operateOption, for example [501,502].
        Set<Long> entryKeys = new HashSet<>(entryCol.size());
        for (int j = 0; j < entryCol.size(); j++) {
            if(! entryCol.get(j).getBoolean("oprinvalid")) {
                entryKeys.add(entryCol.get(j).getLong("id"));
                String oldStatus = entryCol.get(j).getString("oprstatus");
                if (! status1.contains(oldStatus)) {
                    errors.add(String.format(ResManager.loadKDString("工序状态不满足“创建”、“计划工”或者“计划确认”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "MftOrderTechnicsCreateBillServiceImpl_15", "mmc-sfc-mservice", new Object[0]), technicsBill.get(
                            "billno"),entryCol.get(j).get("oprparent"), entryCol.get(
                            j).get("oprno")));
                }
            }
        }

        // All option values are passed as strings, and WF is set to false explicitly.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        operateOption.setVariableValue("operateOption", JSON.toJSONString(entryKeys));
        OperationResult result = OperationServiceHelper.executeOperate("donothing_release",
                techBillEntity, new Object[]{technicsBill.
                        getPkValue()}, operateOption);
        if (! result.isSuccess()) {
            // 执行失败 获取详细原因
            errors.add(OrderOpUtils.getErrDetail(result));
        }
        return errors;
    }

    /**
     * Works like autoDoRelease, but requires statuses D to G, checks only task status (with an
     * empty action text) and runs donothing_unconfirm. Unlike the release, invalid operations are
     * reported yet still included in entryKeys, because their ids are added before the invalid
     * test.
     */
    @Override
    public List<String> autoDoUnRelease(DynamicObject technicsBill) {
        DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
        DynamicObject        obj      = technicsBill.getDynamicObject("mftentryseq");
        List<String> errors = new ArrayList<>();
        if (! "C".equals(technicsBill.getString("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("工序计划（%s）未审核。", "MftOrderTechnicsCreateBillServiceImpl_13", "mmc-sfc-mservice", new Object[0]), technicsBill.get("billno")));
            return errors;
        }
        boolean isPush =
                BFTrackerServiceHelper.isPush("sfc_manftech", NumberUtils.toLong(technicsBill.getPkValue().
                        toString()));
        if (isPush) {
            errors.add(ResManager.loadKDString("工序计划存在下游单据。", "MftOrderTechnicsCreateBillServiceImpl_30", "mmc-sfc-mservice", new Object[0]));
            return errors;
        }
        // The entry key is turned into a Long through its text, so key 1001 becomes 1001L for the
        // order lookups.
        Set<Object>    orderEntryIds = Sets.newHashSet(obj.getPkValue());
        Set<Long>      ids           = orderEntryIds.stream().map(x -> Long.valueOf(x.toString())).collect(
                Collectors.toSet());
        Map<Long, Map<String, Object>> orderByEntryId;
        String               orderType        = new OrderManuftechTypeInfo(
                technicsBill.getDataEntityType().getName()).getTarname();
        String techBillEntity         = "sfc_manftech";
        if (null != technicsBill && "pom_mroorder".equals(orderType)) {
            orderByEntryId = QueryOrderUtil.getMroOrderByEntryId(ids);
            techBillEntity = "sfc_mromanuftech";
        } else {
            orderByEntryId = QueryOrderUtil.getOrderByEntryId(ids);
        }
        // An operation must be in one of these statuses to be undone. Messages do not stop the
        // operation call below.
        Set<String>               status1   = Sets.newHashSet("D", "E", "F", "G");
        //校验生产工单行状态
        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(CHECK_TASK_STATUS,
                technicsBill.getString("billno"), "", orderByEntryId.get(
                        obj.getLong("id")), ResManager.loadKDString("生产", "MftOrderTechnicsCreateBillServiceImpl_31", "mmc-sfc-mservice", new Object[0]));
        if (error.length() > 0) {
            errors.add(error.toString());
            return errors;
        }
        Set<Long> entryKeys = new HashSet<>(entryCol.size());
        for (int j = 0; j < entryCol.size(); j++) {
            entryKeys.add(entryCol.get(j).getLong("id"));
            if (entryCol.get(j).getBoolean("oprinvalid")) { //作废的不做操作
                errors.add(String.format(ResManager.loadKDString("工序已作废（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "MftOrderTechnicsCreateBillServiceImpl_14", "mmc-sfc-mservice", new Object[0]), technicsBill.get(
                        "billno"),entryCol.get(j).get("oprparent"), entryCol.get(
                        j).get("oprno")));
                continue;
            }
            String oldStatus = entryCol.get(j).getString("oprstatus");
            if (! status1.contains(oldStatus)) {
                errors.add(String.format(ResManager.loadKDString("工序状态不满足“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "MftOrderTechnicsCreateBillServiceImpl_16", "mmc-sfc-mservice", new Object[0]), technicsBill.get(
                        "billno"), entryCol.get(j).get("oprparent"), entryCol.get(
                        j).get("oprno")));
            }
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        operateOption.setVariableValue("operateOption", JSON.toJSONString(entryKeys));
        OperationResult result = OperationServiceHelper.executeOperate("donothing_unconfirm",
                techBillEntity, new Object[]{technicsBill.
                        getPkValue()}, operateOption);
        if (! result.isSuccess()) {
            // 执行失败 获取详细原因
            errors.add(OrderOpUtils.getErrDetail(result));
        }
        return errors;
    }

    /**
     * Runs the unrelease checks without the audit check and without running any operation, and
     * returns every message found. Here maintenance is detected by comparing the plan's entity
     * name with sfc_mromanuftech directly, whereas the other two methods go through
     * OrderManuftechTypeInfo.
     */
    @Override
    public List<String> autoDoUnReleaseVal(DynamicObject technicsBill) {
        DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
        DynamicObject        obj      = technicsBill.getDynamicObject("mftentryseq");
        List<String> errors = new ArrayList<>();
        boolean isPush =
                BFTrackerServiceHelper.isPush("sfc_manftech", NumberUtils.toLong(technicsBill.getPkValue().
                        toString()));
        if (isPush) {
            errors.add(ResManager.loadKDString("工序计划存在下游单据。", "MftOrderTechnicsCreateBillServiceImpl_30", "mmc-sfc-mservice", new Object[0]));
            return errors;
        }
        Set<Long>               orderEntryIds = Sets.newHashSet(obj.getLong("id"));
        Map<Long, Map<String, Object>> orderByEntryId;
        if (null != technicsBill && "sfc_mromanuftech".equals(technicsBill.getDataEntityType().getName())) {
            orderByEntryId = QueryOrderUtil.getMroOrderByEntryId(orderEntryIds);
        } else {
            orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
        }
        Set<String>               status1  = Sets.newHashSet("D", "E", "F", "G");
        //校验生产工单行状态
        StringBuffer error = CheckManuOrderUtil.checkManuOrderEntryStatus(CHECK_TASK_STATUS,
                technicsBill.getString("billno"), "", orderByEntryId.get(
                        obj.getLong("id")), ResManager.loadKDString("生产", "MftOrderTechnicsCreateBillServiceImpl_31", "mmc-sfc-mservice", new Object[0]));
        if (error.length() > 0) {
            errors.add(error.toString());
            return errors;
        }
        for (int j = 0; j < entryCol.size(); j++) {
            if (entryCol.get(j).getBoolean("oprinvalid")) { //作废的不做操作
                errors.add(String.format(ResManager.loadKDString("工序已作废（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "MftOrderTechnicsCreateBillServiceImpl_14", "mmc-sfc-mservice", new Object[0]), technicsBill.get(
                        "billno"),entryCol.get(j).get("oprparent"), entryCol.get(
                        j).get("oprno")));
                continue;
            }
            String oldStatus = entryCol.get(j).getString("oprstatus");
            if (! status1.contains(oldStatus) ) {
                errors.add(String.format(ResManager.loadKDString("工序状态不满足“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。", "MftOrderTechnicsCreateBillServiceImpl_16", "mmc-sfc-mservice", new Object[0]), technicsBill.get(
                        "billno"), entryCol.get(j).get("oprparent"), entryCol.get(
                        j).get("oprno")));
            }
        }
        return errors;
    }

    /**
     * Applies the unrelease. When the plan's transaction type has isreleasetechnis set, every
     * operation, invalid ones included, goes back to status A. The plan is then saved, and
     * afterwards the order entry status is updated to D under row_unrelease.
     */
    @Override
    public void autoDoUnReleaseOp(DynamicObject technicsBill) {
        boolean           saveTechnicsFlag = false;
        DynamicObject     obj              = technicsBill.getDynamicObject("mftentryseq");
        Set<Object>       orderEntryIds    = Sets.newHashSet(obj.getPkValue());
        String            orderType        = new OrderManuftechTypeInfo(
                technicsBill.getDataEntityType().getName()).getTarname();
        // One timestamp and user serve both the operation rows and the header, so they carry
        // identical values.
        Date              date             = new Date();
        long              userId           = RequestContext.get().getCurrUserId();
        if (null != technicsBill) {
            DynamicObject transaction = technicsBill.getDynamicObject("transactiontype");
            if (null != transaction) {
                saveTechnicsFlag =  transaction.getBoolean("isreleasetechnis");
            }
        }
        if (saveTechnicsFlag) {
            DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                entryCol.get(j).set("oprstatus", "A");
                if ("pom_mroorder".equals(orderType)) { //维修工序计划新增维修维护属性 修改人，修改时间
                    entryCol.get(j).set("oprmodifytime", date);
                    entryCol.get(j).set("oprmodifier", userId);
                }
            }
        }
        technicsBill.set("modifier", userId);
        technicsBill.set("modifytime", date);
        // Saved through saveOperate with default options; the call returns nothing that is checked
        // before the order entry update.
        SaveServiceHelper.saveOperate(technicsBill.getDataEntityType().getName(),
                new DynamicObject[]{technicsBill}, OperateOption.create());
        CheckManuOrderUtil.updateManuOrderEntryStatus2(
                orderType, "", "D", "row_unrelease",
                orderEntryIds, new DynamicObject[]{technicsBill});
    }

    /**
     * 创建分段生产的工序计划
     *
     * @param orders 生产工单
     * @param operation 操作标识
     */
    public void createInnerTechnicsBill(DynamicObject[] orders, String operation) {
        // updateList spans all orders and is written once after the loop, while saveList is reset
        // for each order.
        List<DynamicObject> updateList = new ArrayList<>(10);
        List<DynamicObject> saveList = new ArrayList<>(10);
        String manuftechType = "sfc_manftech";
        Set<String> orderIds = Arrays.stream(orders).map(x -> x.getString("id")).collect(
                Collectors.toSet());
        DynamicObject[] load = new DynamicObject[0];
        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(16);
        if ("audit".equals(operation)) {
            load = BusinessDataServiceHelper.load(
                    manuftechType, QueryOrderUtil.selectProperties(manuftechType),
                    new QFilter[]{new QFilter("manufactureorderid", "in", orderIds)});
            //获取编码规则
            codeRuleInfoMap = getCodeRuleInfo(orders, manuftechType);

        }
        // Operation entry ids from every order are gathered first, so that one query maps each of
        // them to its plan id for all orders.
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i= 0; i < orders.length; i++) {
            DynamicObject orderObj = orders[i];
            DynamicObjectCollection orderEntrysCol = orderObj.getDynamicObjectCollection("treeentryentity");
            oprEntryIds.addAll(orderEntrysCol.stream().filter(x ->  x.getLong("oprentryid") > 0L).map(x -> x.getLong("oprentryid")).collect(Collectors.toSet()));
        }
        Map<Long, Long> fetch = getMftFetch(oprEntryIds, manuftechType);
        for (int i = 0; i < orders.length; i++) {
            DynamicObject orderObj = orders[i];
            saveList.clear();
            if ("audit".equals(operation)) {
                //未启用工序管理的工单不生成工序计划
                if (orderObj.getDynamicObject("transactiontype") != null && ! orderObj.getDynamicObject(
                        "transactiontype").getBoolean("isprocedure")) {
                    logger.info(orderObj.getString("billno") + ":生产工单的生产事务类型没有启用工序管理，不生成工序计划------------------------");
                    // This return ends the whole call and skips the final update below, so
                    // in-place changes gathered for earlier orders are not written.
                    return;
                }
                DynamicObjectCollection orderEntrysCol = orderObj.getDynamicObjectCollection("treeentryentity");
                if (orderEntrysCol == null || orderEntrysCol.size() == 0) {
                    logger.info(orderObj.getString("billno") + ":生产工单没有分录，不生成工序计划------------------------");
                    return;
                }
                List<DynamicObject> data = new ArrayList<>();
                for (int j = 0; j < orderEntrysCol.size(); j++) {
                    DynamicObject entryObj = orderEntrysCol.get(j);
                    if ("C".equals(entryObj.getString("producttype"))) {
                        data.add(entryObj);
                    }
                }
                if (data.size() == 0) {
                    logger.info(orderObj.getString("billno") + ":不存在录入了工艺路线的分录------------------------");
                    logger.info(orderObj.getString("billno") + ":生成工序计划完成-----------------------");
                    return;
                }
                // With no loaded plans, the entries are added here and again by the loop below, so
                // saveList holds each of them twice. Only the set of oprentryid values is passed
                // on, which removes the repeats.
                if (load.length == 0) {
                    saveList.addAll(data);
                }
                Map<Object, DynamicObject> orderEntryMap = new HashMap<>(16);
                for (DynamicObject object : data) {
                    orderEntryMap.put(object.getPkValue(), object);
                }
                // load holds the plans of every order, but only those linked to an entry of this
                // order are updated.
                for (DynamicObject manuFetch : load) {
                    if(manuFetch.getDynamicObject("mftentryseq") != null && orderEntryMap.containsKey(manuFetch.getDynamicObject("mftentryseq").getPkValue())) {
                        updateMftFetch(manuFetch, orderEntryMap.get(manuFetch.getDynamicObject("mftentryseq").getPkValue()), Collections.emptyMap(), manuftechType);
                        updateList.add(manuFetch);
                    }
                }
                // Drawn from the shared updateList, so it also holds entries of earlier orders;
                // those keys cannot match this order's entries.
                Set<Object> fetchOrderEntryIds = updateList.stream().filter(x -> x.getDynamicObject("mftentryseq") != null).map(x -> x.getDynamicObject("mftentryseq").getPkValue()).collect(Collectors.toSet());
                orderEntryMap.forEach((k, v) -> {
                    if (! fetchOrderEntryIds.contains(k)) {
                        saveList.add(v);
                    }
                });
                if (CollectionUtils.isNotEmpty(saveList)) {
                    // Entries without an oprentryid above zero are dropped, so they get no plan.
                    Set<Long> collect = saveList.stream().filter(x -> x.getLong("oprentryid") > 0L).map(x -> x.getLong("oprentryid")).collect(Collectors.toSet());
                    List<DynamicObject> autoPushInner = autoPushInner(orderObj, collect, fetch, codeRuleInfoMap);
                    if (CollectionUtils.isNotEmpty(autoPushInner)) {
                        OperationResult saveResult = operate("save", manuftechType,
                                autoPushInner.toArray(new DynamicObject[autoPushInner.size()]));
                        if (!saveResult.isSuccess()) {
                            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%s", "MftOrderTechnicsCreateBillServiceImpl_0", "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(saveResult)));
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
    }

    /**
     * 分段生产下推生成工序计划
     * @param order 订单
     * @param oprEntryIds 分段生产工序分录ID
     * @param fetch  分段生产工序计划分录
     * @param codeRuleInfoMap 编码规则信息
     * @return 返回信息
     */
    private List<DynamicObject> autoPushInner(DynamicObject order, Set<Long> oprEntryIds,  Map<Long, Long> fetch, Map<String, CodeRuleInfo> codeRuleInfoMap) {
        // Pushes from plan operation rows to new sfc_manftech plans through a fixed rule. It then
        // replaces the links so that each new plan points back to the order and its entry rather
        // than to the source plan. Plans are numbered the same way as in autoPush, and nothing is
        // saved here.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("sfc_manftech");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setRuleId("1480302996167351296");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        for (Long entry : oprEntryIds) {
            // The bill key comes from fetch, so an operation id missing there gives a null bill
            // key.
            ListSelectedRow srcBill = new ListSelectedRow(fetch.get(entry));
            srcBill.setEntryEntityKey("oprentryentity");
            srcBill.setEntryPrimaryKeyValue(entry);
            selectedRows.add(srcBill);
        }
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult  pushResult = ConvertServiceHelper.push(pushArgs);
        //下推结果分析
        if (! pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (! billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                    if ((ResManager.loadKDString("无匹配规则", "MftOrderTechnicsCreateBillServiceImpl_9", "mmc-sfc-mservice", new Object[0]).equals(
                            billReport.getFailMessage()))) {
                        errMessage.append(ResManager.loadKDString("或原始转换规则被禁用", "MftOrderTechnicsCreateBillServiceImpl_10", "mmc-sfc-mservice", new Object[0]));
                    }
                }
            }
            // Unlike autoPush there is no fallback to the overall push message, so the text is
            // empty when no bill report failed.
            throw new KDBizException(String.format( ResManager.loadKDString("下推失败：%s",  "MftOrderTechnicsCreateBillServiceImpl_5", "mmc-sfc-mservice", new Object[0]), errMessage));
        }
        MainEntityType    targetMainType = EntityMetadataCache.getDataEntityType("sfc_manftech");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader :: loadRefence, targetMainType);
        DynamicObject     org          = order.getDynamicObject("org");
        CodeRuleInfo      codeRuleInfo = codeRuleInfoMap.get(org.getPkValue().toString());
        List<String>      numbers      = new ArrayList<>(10);
        if (codeRuleInfo != null) {
            numbers = CodeRuleServiceHelper.getNumbers("sfc_manftech", targetBillObjs);
        }
        String sourceBillType = order.getDynamicObjectType().getName();
        String entryName = "treeentryentity";
        // Table id of the order's treeentryentity, written into every link row below.
        Long srcTableId = ConvertMetaServiceHelper.loadTableDefine(sourceBillType, entryName).getTableId();
        for (int i = 0; i < targetBillObjs.size(); i++) {
            Object orderEntryId = targetBillObjs.get(i).getDynamicObject("mftentryseq").getPkValue();
            // 编码规则是否为空，空则by默认规则
            if (StringUtils.isBlank(targetBillObjs.get(i).getString("billno"))) {
                if (codeRuleInfo == null) {
                    targetBillObjs.get(i).set("billno", "mt_" + orderEntryId);
                } else {
                    targetBillObjs.get(i).set("billno", numbers.get(i));
                }
            }
            DynamicObjectCollection tagBillEntryList = targetBillObjs.get(i).getDynamicObjectCollection(
                    "oprentryentity");
            // Header links are cleared and rebuilt with the order key as both the source bill and
            // the source id.
            DynamicObjectCollection linkRows = (DynamicObjectCollection) targetBillObjs.get(i).get("billhead_lk");
            linkRows.clear();
            if (linkRows.isEmpty()) {
                DynamicObject linkRow = linkRows.addNew();
                linkRow.set("billhead_lk_stableid", srcTableId);
                linkRow.set("billhead_lk_sbillid", order.getPkValue());
                linkRow.set("billhead_lk_sid", order.getPkValue());
            }
            for (DynamicObject tagEntry : tagBillEntryList) {
                // Every operation row of the new plan links to the order and to the order entry
                // from mftentryseq, so all rows of one plan share one source entry.
                DynamicObjectCollection tagLinkRows = (DynamicObjectCollection) tagEntry.get("oprentryentity_lk");
                tagLinkRows.clear();
                if (tagLinkRows.isEmpty()) {
                    DynamicObject linkEntryRow = tagLinkRows.addNew();
                    linkEntryRow.set("oprentryentity_lk_stableid", srcTableId);
                    linkEntryRow.set("oprentryentity_lk_sbillid", order.getPkValue());
                    linkEntryRow.set("oprentryentity_lk_sid", orderEntryId);
                }
            }
        }
        return targetBillObjs;
    }

    /**
     * 获取code信息
     * @param orders 工单
     * @param manuftechType 工序计划实体编码
     * @return code 信息map
     */
    private Map<String, CodeRuleInfo> getCodeRuleInfo(DynamicObject[] orders, String manuftechType) {
        // Looks up one rule per distinct org, using a blank new object of the plan entity. An org
        // with no rule is stored with null, which makes the push methods fall back to mt_ numbers.
        // Every order needs an org.
        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(16);
        Set<String> orgIds = new HashSet<>(16);
        for (DynamicObject object : orders) {
            DynamicObject org = object.getDynamicObject("org");
            orgIds.add(org.getPkValue().toString());
        }
        ORM          orm          = ORM.create();
        DynamicObject manuftechObj = orm.newDynamicObject(manuftechType);
        for (String orgId : orgIds) {
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(manuftechType, manuftechObj,
                    orgId);
            codeRuleInfoMap.put(orgId, codeRuleInfo);
        }
        return codeRuleInfoMap;
    }

    /**
     * 查询分段生产加工工序内码
     * @param oprEntryIds 加工内码
     * @param entity 实体
     */
    private Map<Long, Long> getMftFetch(Set<Long> oprEntryIds, String entity) {
        // Maps each operation entry id to the id of the bill holding it; for example, operation
        // 501 in plan 90 gives 501 to 90.
        String algoKey = "queryMftOrder";
        String selectFields = "id,oprentryentity.id";
        Map<Long, Long> map = new HashMap<>(256);
        QFilter qFilter = new QFilter("oprentryentity.id", "in", oprEntryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                map.put(row.getLong("oprentryentity.id"), row.getLong("id"));
            }
        }
        return map;
    }

    /**
     * 通过工单分录获取工序计划内码
     * @param orderEntryIds 加工内码
     * @param entity 实体
     */
    private Map<Long, Long> getMftFetchEntryByOrderEntry(Set<Long> orderEntryIds, String entity) {
        // Maps each order entry id to its oprentryid, dropping rows whose oprentryid is zero or
        // below.
        String algoKey = "getMftFetchEntryByOrderEntry";
        String selectFields = "treeentryentity.id,treeentryentity.oprentryid";
        Map<Long, Long> map = new HashMap<>(256);
        QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row.getLong("treeentryentity.oprentryid") > 0L) {
                    map.put(row.getLong("treeentryentity.id"), row.getLong("treeentryentity.oprentryid"));
                }
            }
        }
        return map;
    }

    /**
     * 根据工单分录更新工序计划
     * @param manftech 工序计划
     * @param orderEntryObj 工单分录
     * @param cardDynamicObjectMap 维修的工艺路线 key id
     * @param manuftechType 工艺计划实体编码
     */
    private void updateMftFetch(DynamicObject manftech, DynamicObject orderEntryObj, Map<Object, DynamicObject> cardDynamicObjectMap, String manuftechType) {
        // Copies header values from the entry and rewrites every operation row's quantity and
        // planned times, whatever its status. Finally it rolls the sequence rows up from the
        // operations.
        manftech.set("baseqty",
                orderEntryObj.getBigDecimal("baseqty"));
        manftech.set("qty", orderEntryObj.getBigDecimal("qty"));
        manftech.set("planstarttime", orderEntryObj.get("planbegintime"));
        manftech.set("planfinishtime", orderEntryObj.get("planendtime"));
        manftech.set("productionworkshop", orderEntryObj.get("producedept"));
        manftech.set("configuredcode", orderEntryObj.get("configuredcode"));
        manftech.set("tracknumber", orderEntryObj.get("tracknumber"));
        DynamicObjectCollection proentryentity = manftech.getDynamicObjectCollection(
                "proentryentity");
        for (int j = 0; j < proentryentity.size(); j++) {
            DynamicObject srcObj = proentryentity.get(j);
            // 更新工序计划分录-序列计划开始时间、计划结束时间
            srcObj.set("processplanbegintime", orderEntryObj.get("planbegintime"));
            srcObj.set("processplanendtime", orderEntryObj.get("planendtime"));
        }
        // Maintenance plans copy the project. The pageseq comparison runs before pageseq is
        // overwritten, so a changed page rebuilds the operation rows from the card.
        if ("sfc_mromanuftech".equals(manuftechType)) {//维修工序计划
            manftech.set("project",
                    orderEntryObj.get("project"));
            //工单的工艺卡片和计划卡片不同时，重新同步分录详情数据
            if (! orderEntryObj.getString("pageseq").equals(
                    manftech.getString("pageseq"))) {
                // Operation rows are emptied first so that createCardOprEntryData adds to an empty
                // list; if the card is missing from the map, the plan is left with no operations.
                manftech.getDynamicObjectCollection(
                        "oprentryentity").removeAll(
                        manftech.getDynamicObjectCollection("oprentryentity"));
                createCardOprEntryData(manftech, orderEntryObj, cardDynamicObjectMap);
            }
            manftech.set("pageseq",
                    orderEntryObj.get("pageseq"));
        }
        DynamicObjectCollection col = manftech.getDynamicObjectCollection("oprentryentity");
        for (int j = 0; j < col.size(); j++) {
            DynamicObject srcObj = col.get(j);
            // Quantity recalculation applies to standard plans only; maintenance rows just take
            // the entry quantity below.
            if (! "sfc_mromanuftech".equals(manuftechType)) {
                ManuftechCreateBillUtil.recalculateEntryQty(srcObj, orderEntryObj);
            }
            srcObj.set("oprproductionqty", orderEntryObj.getBigDecimal("qty"));
            srcObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
            srcObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));
            /** 更新最早开工时间 */
            srcObj.set("oprearliestbegintime", orderEntryObj.get("planbegintime"));
            /** 更新最晚开工时间 */
            srcObj.set("oprlatestbegintime", orderEntryObj.get("planbegintime"));
            /** 更新最早完工时间 */
            srcObj.set("oprearliestfinishtime", orderEntryObj.get("planendtime"));
            /** 更新最晚完工时间 */
            srcObj.set("oprlatestfinishtime", orderEntryObj.get("planendtime"));
            DynamicObjectCollection collection = srcObj.getDynamicObjectCollection(
                    "actsubentryentity");
            for (DynamicObject object : collection) {
                object.set("actplanbegintime", orderEntryObj.get("planbegintime"));
                object.set("actplanfinishtime", orderEntryObj.get("planendtime"));
            }
        }

        // Runs last, after the operation times are written, so the sequence times come from the
        // operations' earliest and latest times and replace the entry times set earlier.
        for (int j = 0; j < proentryentity.size(); j++) {
            updateProentry(manftech, proentryentity, j);
        }
    }

    /**
     * 分段生产下推生成委外订单
     * @param data 数据
     */
    public void createOmPurOrderBill(Map<Long, BigDecimal> data) {
        // Keys are order entry ids and values are base quantities. The push goes from plan
        // operation rows to pm_om_purorderbill through a fixed rule, and each resulting bill entry
        // takes its base quantity from the map.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("pm_om_purorderbill");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("pm");
        pushArgs.setRuleId("1429047695619680256");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        Set<Long> ids = new HashSet<>(16);
        data.forEach((k, v) -> {
            // Zero or more is kept and negatives are dropped, so {7: 5, 8: -1, 9: 0} keeps 7 and
            // 9. A null value fails the comparison.
            if (BigDecimal.ZERO.compareTo(v) <= 0) {
                ids.add(k);
            }
        });

        // Each kept order entry maps to its segmented operation entry; when none has such a link,
        // nothing is pushed.
        Map<Long, Long> orderEntry = getMftFetchEntryByOrderEntry(ids, "pom_mftorder");
        if (CollectionUtils.isEmpty(orderEntry.values())) {
            return;
        }
        Map<Long,BigDecimal>param=new HashMap<>(16);
        // Re-keys the quantities by operation entry id by comparing every pair; for example, entry
        // 7 with oprentryid 501 and quantity 5 gives 501 to 5.
        data.forEach((k,v)-> orderEntry.forEach((k1, v1) -> {
            if(Objects.equals(k,k1)){
                param.put(v1,v);
            }
        }));
        // One selected row per operation entry, under the plan found for it.
        Map<Long, Long> mftFetch = getMftFetch(Sets.newHashSet(orderEntry.values()), "sfc_manftech");

        mftFetch.forEach((k, v) -> {
            ListSelectedRow srcBill = new ListSelectedRow(v);
            srcBill.setEntryEntityKey("oprentryentity");
            srcBill.setEntryPrimaryKeyValue(k);
            selectedRows.add(srcBill);
        });
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        //下推结果分析
        if (! pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (! billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                    if ((ResManager.loadKDString("无匹配规则", "MftOrderTechnicsCreateBillServiceImpl_9", "mmc-sfc-mservice", new Object[0]).equals(
                            billReport.getFailMessage()))) {
                        errMessage.append(ResManager.loadKDString("或原始转换规则被禁用", "MftOrderTechnicsCreateBillServiceImpl_10", "mmc-sfc-mservice", new Object[0]));
                    }
                }
            }
            throw new KDBizException(String.format(
                    ResManager.loadKDString("下推失败：%s",
                            "MftOrderTechnicsCreateBillServiceImpl_5", "mmc-sfc-mservice", new Object[0]),
                    errMessage));
        }
        MainEntityType    targetMainType = EntityMetadataCache.getDataEntityType("pm_om_purorderbill");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader :: loadRefence, targetMainType);
        if (CollectionUtils.isNotEmpty(targetBillObjs)) {
            for (DynamicObject object : targetBillObjs) {
                DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("billentry");
                for (DynamicObject obj : dynamicObjectCollection) {
                    // The base quantity comes from the map by the bill entry's oprentryid. qty and
                    // auxqty are derived only when unit, base unit and material are all set.
                    obj.set("baseqty",
                            param.get(obj.getLong("oprentryid")));
                    if (obj.getDynamicObject("unit")!=null &&
                            obj.getDynamicObject("baseunit")!=null&&
                            obj.getDynamicObject("materialmasterid")!=null)
                    {
                        BigDecimal qty = UnitConvertHelper.calculateNewQty(param.get(obj.getLong("oprentryid")),
                                obj.getDynamicObject("unit") == null ? null : obj.getDynamicObject(
                                        "unit").getLong("id"),
                                obj.getDynamicObject("baseunit") == null ? null : obj.getDynamicObject(
                                        "baseunit").getLong("id"),
                                obj.getDynamicObject("materialmasterid") == null ? null : obj.getDynamicObject(
                                        "materialmasterid").getLong("id"),
                                new StringBuilder());
                        obj.set("qty",qty);
                        // Converts baseqty into auxqty for the entry's auxunit when the material
                        // allows it; otherwise auxqty is left as pushed.
                        changeUntAndQty(obj,obj.getDynamicObject("materialmasterid"),obj.getDynamicObject("auxunit"),"baseqty","baseunit",
                                "auxqty");
                    }
                }
            }
            // Saved through operate, whose options take the standard order pair because the type
            // is not sfc_mromanuftech.
            OperationResult saveResult = operate("save", "pm_om_purorderbill",
                    targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]));
            if (!saveResult.isSuccess()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("保存失败：%s",
                                "MftOrderTechnicsCreateBillServiceImpl_0", "mmc-sfc-mservice", new Object[0]),
                        OrderOpUtils.getErrDetail(saveResult)));
            }
        }
    }

    /**
     * 分段生产下推生成委外订单，携带属性可扩展
     * @param res 数据
     */
    public void createOmPurOrderBill(Map<Long, List<Map<String, Object>>> res, Map<String, String> propertiesMapping) {
        // Same push as the quantity variant, but each order entry brings a list of source rows.
        // Base quantities are summed and, following propertiesMapping, further fields are copied
        // onto the purchase bill. A single row is copied directly, while several rows go through
        // the extension point, which picks the value.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("pm_om_purorderbill");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("pm");
        pushArgs.setRuleId("1429047695619680256");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        Set<Long> ids = new HashSet<>(16);

        for (Map.Entry<Long, List<Map<String, Object>>> longListEntry : res.entrySet()) {
            List<Map<String, Object>> value = longListEntry.getValue();
            // Entries with a null or empty list are skipped and take no part in the push.
            if (value == null || value.size() == 0) {
                continue;
            }
            // Null base quantities count as zero, so rows of 3, null and 4 sum to 7. Any
            // non-negative sum keeps the entry.
            BigDecimal baseqty=BigDecimal.ZERO;
            for (Map<String, Object> stringObjectMap : value) {
                BigDecimal rowBaseQty=stringObjectMap.get("billentry.baseqty")==null?BigDecimal.ZERO:(BigDecimal)stringObjectMap.get("billentry.baseqty");
                baseqty=baseqty.add(rowBaseQty);
            }
            if (BigDecimal.ZERO.compareTo(baseqty) <= 0) {
                ids.add(longListEntry.getKey());
            }
        }

        Map<Long, Long> orderEntry = getMftFetchEntryByOrderEntry(ids, "pom_mftorder");
        if (CollectionUtils.isEmpty(orderEntry.values())) {
            return;
        }

        /**
         * key为工序计划工序分录id，value为对应的分录数据
         */
        Map<Long,List<Map<String,Object>>>paramMap=new HashMap<>();
        // Re-keys the row lists by operation entry id, comparing every pair.
        res.forEach((k, v) -> orderEntry.forEach((k1, v1) -> {
            if (Objects.equals(k, k1)) {
                paramMap.put(v1, v);
            }
        }));

        Map<Long, Long> mftFetch = getMftFetch(Sets.newHashSet(orderEntry.values()), "sfc_manftech");
        mftFetch.forEach((k, v) -> {
            ListSelectedRow srcBill = new ListSelectedRow(v);
            srcBill.setEntryEntityKey("oprentryentity");
            srcBill.setEntryPrimaryKeyValue(k);
            selectedRows.add(srcBill);
        });
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        //下推结果分析
        if (! pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (! billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                    if ((ResManager.loadKDString("无匹配规则", "MftOrderTechnicsCreateBillServiceImpl_9", "mmc-sfc-mservice", new Object[0]).equals(
                            billReport.getFailMessage()))) {
                        errMessage.append(ResManager.loadKDString("或原始转换规则被禁用", "MftOrderTechnicsCreateBillServiceImpl_10", "mmc-sfc-mservice", new Object[0]));
                    }
                }
            }
            throw new KDBizException(String.format(
                    ResManager.loadKDString("下推失败：%s",
                            "MftOrderTechnicsCreateBillServiceImpl_5", "mmc-sfc-mservice", new Object[0]),
                    errMessage));
        }



        MainEntityType    targetMainType = EntityMetadataCache.getDataEntityType("pm_om_purorderbill");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader :: loadRefence, targetMainType);
        if (CollectionUtils.isNotEmpty(targetBillObjs)) {
            for (DynamicObject object : targetBillObjs) {
                DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("billentry");
                for (DynamicObject obj : dynamicObjectCollection) {

                    // The rows are found by the bill entry's oprentryid, and the base quantity is
                    // summed again from them.
                    List<Map<String, Object>> mftmanbillentrys = paramMap.get(obj.getLong("oprentryid"));
                    BigDecimal baseqty=BigDecimal.ZERO;
                    for (Map<String, Object> mftmanbillentry : mftmanbillentrys) {
                        BigDecimal rowBaseQty=mftmanbillentry.get("billentry.baseqty")==null?BigDecimal.ZERO:(BigDecimal)mftmanbillentry.get("billentry.baseqty");
                        baseqty=baseqty.add(rowBaseQty);
                    }


                    obj.set("baseqty",
                            baseqty);
                    if (obj.getDynamicObject("unit")!=null &&
                            obj.getDynamicObject("baseunit")!=null&&
                            obj.getDynamicObject("materialmasterid")!=null)
                    {
                        BigDecimal qty = UnitConvertHelper.calculateNewQty(baseqty,
                                obj.getDynamicObject("unit") == null ? null : obj.getDynamicObject(
                                        "unit").getLong("id"),
                                obj.getDynamicObject("baseunit") == null ? null : obj.getDynamicObject(
                                        "baseunit").getLong("id"),
                                obj.getDynamicObject("materialmasterid") == null ? null : obj.getDynamicObject(
                                        "materialmasterid").getLong("id"),
                                new StringBuilder());
                        obj.set("qty",qty);
                        // auxqty is reset to zero before the conversion, so it stays zero when the
                        // material's conversion direction is not A or C.
                        obj.set("auxqty",BigDecimal.ZERO);
                        changeUntAndQty(obj,obj.getDynamicObject("materialmasterid"),obj.getDynamicObject("auxunit"),"baseqty","baseunit",
                                "auxqty");
                    }



                    // With one source row, each mapping entry reads the row by its key and writes
                    // to the path in its value. A value of billentry.f sets f on the bill entry,
                    // and a value without a dot sets it on the bill header. A path ending in a
                    // dot, or one with a different first part, is ignored.
                    if (mftmanbillentrys.size()==1){
                        Set<Map.Entry<String, String>> entries = propertiesMapping.entrySet();
                        Map<String, Object> stringObjectMap = mftmanbillentrys.get(0);
                        for (Map.Entry<String, String> entry : entries) {
                            String property = entry.getKey();
                            String value = entry.getValue();
                            if(value.contains("."))
                            {
                                String[] split = value.split("\\.");
                                if(split.length>0&&"billentry".equals(split[0]))
                                {
                                    int i=value.indexOf('.');
                                    if(i==value.length()-1)
                                    {
                                        continue;
                                    }
                                    String strProperties = value.substring(i+1, value.length());
                                    obj.set(strProperties,stringObjectMap.get(property));
                                }
                            }else{
                                object.set(value,stringObjectMap.get(property));
                            }

                        }
                    }

                    if (mftmanbillentrys.size()>1) {
                        // Several source rows are resolved through the extension registered under
                        // POM_MFTMANUINBILL_SELECTPROPERTIES_EXT, with
                        // MftInBillAuditAutoPushPurOrderSelectPropertiesExtImpl passed as the
                        // default. The first value returned is written by the same path rules, and
                        // an empty result skips the property.
                        MftInBillAuditAutoPushPurOrderSelectPropertiesExt mftInBillAuditAutoPushPurOrderSelectPropertiesExt= new MftInBillAuditAutoPushPurOrderSelectPropertiesExtImpl();
                        PluginProxy<MftInBillAuditAutoPushPurOrderSelectPropertiesExt> selectPropertiesExt = PluginProxy.create(
                                mftInBillAuditAutoPushPurOrderSelectPropertiesExt,
                                MftInBillAuditAutoPushPurOrderSelectPropertiesExt.class, "POM_MFTMANUINBILL_SELECTPROPERTIES_EXT", null);

                        for (Map.Entry<String, String> entryset : propertiesMapping.entrySet()) {
                            String property = entryset.getKey();
                            String value = entryset.getValue();
                            List<Object> objects = selectPropertiesExt.callReplaceIfPresent(extension -> {
                                if (extension != null) {
                                    return extension.selectProperties(property, mftmanbillentrys);
                                }
                                return null;
                            });
                            if (objects.size() < 1) {
                                continue;
                            }
                            if(value.contains("."))
                            {
                                String[] split = value.split("\\.");
                                if(split.length>0&&"billentry".equals(split[0]))
                                {
                                    int i=value.indexOf('.');
                                    if(i==value.length()-1)
                                    {
                                        continue;
                                    }
                                    String strProperties = value.substring(i+1, value.length());
                                    obj.set(strProperties,objects.get(0));
                                }
                            }else{
                                object.set(value,objects.get(0));
                            }

                        }
                    }


                }
            }
            // All bills are stored in one save operation, and a failure throws with the
            // operation's error detail.
            OperationResult saveResult = operate("save", "pm_om_purorderbill",
                    targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]));
            if (!saveResult.isSuccess()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("保存失败：%s",
                                "MftOrderTechnicsCreateBillServiceImpl_0", "mmc-sfc-mservice", new Object[0]),
                        OrderOpUtils.getErrDetail(saveResult)));
            }
        }
    }

    /**
     * Fills the field named by qtyUnit2ndFieldName with the base quantity converted into
     * auxptyUnit when the material's unitconvertdir is A or C, and returns that value. A zero base
     * quantity writes and returns zero. A null material, or any other direction, writes nothing
     * and returns null.
     */
    public BigDecimal changeUntAndQty(DynamicObject entry, DynamicObject material, DynamicObject auxptyUnit, String baseQtyFieldName, String baseUnitFieldName, String qtyUnit2ndFieldName)
    {
        BigDecimal qtyUnit2nd = null;
        if (null != material) {
            StringBuilder spBuilder = new StringBuilder();
            if (! material.containsProperty("auxptyunit"))
            {
                spBuilder.append("auxptyunit");
            }
            if (! material.containsProperty("unitconvertdir"))
            {
                if (spBuilder.length() > 0)
                {
                    spBuilder.append(",");
                }
                spBuilder.append("unitconvertdir");
            }
            if (spBuilder.length() > 0)
            {
                // A material lacking auxptyunit or unitconvertdir is reloaded from the bd_material
                // cache with only the missing properties.
                material = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material", spBuilder.toString());
            }
            String unitConvertDir = material.getString("unitconvertdir");
            boolean isConvert = ("A".equals(unitConvertDir)) || ("C".equals(unitConvertDir));
            if (isConvert) {
                BigDecimal baseQty = entry.getBigDecimal(baseQtyFieldName);
                DynamicObject baseUnit = entry.getDynamicObject(baseUnitFieldName);
                if (BigDecimal.ZERO.compareTo(baseQty) == 0)
                {
                    entry.set(qtyUnit2ndFieldName, BigDecimal.ZERO);
                    return BigDecimal.ZERO;
                }
                qtyUnit2nd = getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
                entry.set(qtyUnit2ndFieldName, qtyUnit2nd);
            }
        }
        return qtyUnit2nd;
    }

    /**
     * Converts srcQty from srcUnit to desUnit with the material's own conversion. Any null input
     * or a zero quantity gives zero, and equal unit keys return srcQty unchanged.
     */
    public BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit)
    {
        if ((material == null) || (srcUnit == null) || (desUnit == null) || (srcQty == null) || (srcQty.compareTo(BigDecimal.ZERO) == 0)) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        // The result is srcQty times the numerator divided by the denominator, scaled to desUnit's
        // precision with the rounding mode chosen by its precisionaccount. For example, 10 with
        // numerator 1, denominator 4 and precision 2 gives 2.50. Without a conversion, with a zero
        // numerator or with an empty precisionaccount, the method returns zero.
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)material.getPkValue(), (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
        if ((muConv != null) && (muConv.getInt("numerator") != 0))
        {
            int    precision = desUnit.getInt("precision");
            String precisionAccount = desUnit.getString("precisionaccount");
            if (StringUtils.isNotEmpty(precisionAccount)) {
                return srcQty.multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")), precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
            }
        }
        return BigDecimal.ZERO;
    }
}
