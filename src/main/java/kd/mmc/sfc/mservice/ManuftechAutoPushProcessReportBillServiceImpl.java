/*
 * Pushes operation entries of sfc_manftech bills into sfc_processreportbill bills through the
 * conversion service, fills in quantities on the generated bills, then saves, submits and audits
 * them. There are two entry points. The array version pushes every operation entry of each bill,
 * applies the caller's quantity and quality status, and throws at the first failing step. The list
 * version pushes one entry per input row and caps quantities at what is left to report. It
 * collects errors per row and runs save, submit and audit as one batch, stopping at a stage chosen
 * by an extension plugin. Both versions fill repactualqty on sub-entries from each sub-entry's own
 * formula, and use one shared set of operate variables for every save and operation.
 */
package kd.mmc.sfc.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.mservice.api.ManuftechAutoPushProcessReportBillService;
import kd.mmc.sfc.mservice.ext.ManuftechAutoPushProgressReportStatusExt;
import kd.mmc.sfc.mservice.ext.impl.ManuftechAutoPushProgressReportStatusExtImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManuftechAutoPushProcessReportBillServiceImpl implements ManuftechAutoPushProcessReportBillService {

    /**
     * Commons-logging logger, used only for formula failures and formula results.
     */
    private final static Log logger = LogFactory.getLog(ManuftechAutoPushProcessReportBillServiceImpl.class);

    /**
     * 根据分录下推汇报单并提交
     */
    @Override
    public List<String> autoPushAndSubmit(DynamicObject[] dataArray,Object pkValue, String qualityStatus, BigDecimal qty) {
        // The list is returned as it was created; no element is added anywhere in this method.
        List<String> result = new ArrayList<String>();
        for(int i=0;i<dataArray.length;i++){
            DynamicObject obj = dataArray[i];
            // The bill is reloaded from the database by its pk, so its full oprentryentity
            // collection is available whatever fields the caller's object had loaded.
            obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"sfc_manftech");
            DynamicObjectCollection oprentryentity = obj.getDynamicObjectCollection("oprentryentity");
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("sfc_manftech");
            pushArgs.setTargetEntityNumber("sfc_processreportbill");
            pushArgs.setHasRight(true);
            pushArgs.setAppId("sfc");
            pushArgs.setRuleId("1013129419369576448");
            pushArgs.setBuildConvReport(true);
            // Every row of oprentryentity becomes a selected row, so one push converts all
            // operation entries of this bill together.
            int size = oprentryentity.size();
            List<ListSelectedRow> selectedRows = new ArrayList<>(size);
            for (int j = 0; j < size; j++) {
                ListSelectedRow srcBill = new ListSelectedRow(obj.getPkValue());
                srcBill.setEntryEntityKey("oprentryentity");
                srcBill.setEntryPrimaryKeyValue(oprentryentity.get(j).getPkValue());
                selectedRows.add(srcBill);
                pushArgs.setSelectedRows(selectedRows);
            }
            // A failed push builds its message from the overall result message followed by each
            // failed source bill report's message, then throws, which ends the whole call.
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            if (!pushResult.isSuccess()) {
                StringBuilder errMessage = new StringBuilder();
                errMessage.append(pushResult.getMessage());
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()){
                        errMessage.append(billReport.getFailMessage());
                    }
                }
                throw new KDBizException(String.format(ResManager.loadKDString("下推失败：%s", "ManuftechAutoPushProcessReportBillServiceImpl_6", "mmc-sfc-mservice"), errMessage));
            }
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            // sfc_processreportbill.sumentry
            for(DynamicObject dynamicObject: targetBillObjs){
                // Each summary entry gets the caller's qty as its completed quantity and the
                // caller's pkValue as manuinbillentryid, regardless of how many entries the
                // conversion produced.
                DynamicObjectCollection targetBillEntryCol = dynamicObject.getDynamicObjectCollection("sumentry");
                for(DynamicObject targetBillEntry: targetBillEntryCol){
                    targetBillEntry.set("completqty", qty);
                    targetBillEntry.set("manuinbillentryid", pkValue);
                    DynamicObjectCollection dynamicObjectCollection = targetBillEntry.getDynamicObjectCollection("repsubentryentity");
                    for (DynamicObject object : dynamicObjectCollection) {
                        // Only a BigDecimal result overwrites repactualqty. A null result, which
                        // comes from a missing or blank formula or a caught formula error, leaves
                        // the converted value untouched.
                        Object formula = runFormula(object);
                        if(formula instanceof BigDecimal){
                            object.set("repactualqty",formula);
                        }
                    }
                    // For quality status "A" or "B", the qualified quantity is qty. For "D", the
                    // scrap quantity is qty and qualified, work waste and rework are zeroed. Any
                    // other code leaves these fields as the conversion produced them.
                    if("A".equals(qualityStatus)||"B".equals(qualityStatus)) {
                        targetBillEntry.set("qualifyqty",qty);
                    }else if("D".equals(qualityStatus)){
                        targetBillEntry.set("qualifyqty",0);
                        targetBillEntry.set("workwasteqty",0);
                        targetBillEntry.set("reworkqty",0);
                        targetBillEntry.set("scrapqty",qty);
                    }
                }
            }
            OperateOption saveOption = createOperateOption();
            // Save, submit and audit run in this order for the current bill only, and each failure
            // throws at once. Bills handled in earlier loop iterations have already been through
            // all three steps.
            OperationResult saveResult = SaveServiceHelper.saveOperate("sfc_processreportbill", targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), saveOption);
            if (!saveResult.isSuccess())
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%s", "ManuftechAutoPushProcessReportBillServiceImpl_1", "mmc-sfc-mservice"), OrderOpUtils.getErrDetail(saveResult)));
            // Submit runs on the pks that saved successfully.
            OperationResult submitResult = operate("submit", "sfc_processreportbill", saveResult.getSuccessPkIds().toArray());
            if (!submitResult.isSuccess())
                throw new KDBizException(String.format(ResManager.loadKDString("提交失败：%s", "ManuftechAutoPushProcessReportBillServiceImpl_2", "mmc-sfc-mservice"), OrderOpUtils.getErrDetail(submitResult)));
            // Audit also uses the saved pks, not the pks returned by submit.
            OperationResult auditResult = operate("audit", "sfc_processreportbill", saveResult.getSuccessPkIds().toArray());
            if (!auditResult.isSuccess())
                throw new KDBizException(String.format(ResManager.loadKDString("审核失败：%s", "ManuftechAutoPushProcessReportBillServiceImpl_3", "mmc-sfc-mservice"), OrderOpUtils.getErrDetail(auditResult)));
        }
       return result;
    }


    /**
     * Runs a named operation on the given entity ids, with the same option set that saving uses.
     */
    private OperationResult operate(String opKey, String entity, Object[] ids) {
        OperateOption operateOption = createOperateOption();
        return OperationServiceHelper.executeOperate(opKey, entity, ids, operateOption);
    }

    /**
     * Builds the option set shared by every save, submit and audit in this class. It sets
     * ignorewarn, ignoreinteraction, ishasright and ignoreValidation to true, strictvalidation to
     * false, and WF to "false".
     */
    private OperateOption createOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        return operateOption;
    }

    /**
     * Evaluates the sub-entry's actstandardformula and returns the result, or null when there is
     * no formula object, the formula text is blank, or evaluation throws RunFormulaException.
     */
    private Object runFormula(DynamicObject repentry) {
        Object result=null;
        DynamicObject actstandardformula = repentry.getDynamicObject("actstandardformula");
        if(actstandardformula != null){
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr)) {
                return null;
            }
            Map<String,Object> varValues=new HashMap<>();
            DynamicObjectCollection repentrys = new DynamicObjectCollection();
            // The parent summary entry and the grandparent report bill are cloned, and the cloned
            // bill's sumentry is reduced to one entry holding only a clone of this sub-entry. The
            // formula therefore sees a report containing just this row, and the real bill's
            // collections are not cleared.
            DynamicObject sumentry = (DynamicObject) OrmUtils.clone((DynamicObject)repentry.getParent(), false, true);
            repentrys.add((DynamicObject) OrmUtils.clone(repentry,false,true));
            sumentry.set("repsubentryentity",repentrys);
            DynamicObject cloneProcessReport = (DynamicObject)OrmUtils.clone((IDataEntityBase)((DynamicObject)repentry.getParent()).getParent(), false, true);
            DynamicObjectCollection dynamicObjectCollection = cloneProcessReport.getDynamicObjectCollection("sumentry");
            dynamicObjectCollection.clear();
            dynamicObjectCollection.add(sumentry);
            // The formula reads the trimmed bill under the variable name "sfc_processreportbill".
            varValues.put("sfc_processreportbill",cloneProcessReport);
            try {
                // Custom functions are registered again on every call, before each evaluation.
                FormulaEngine.registerFunctions(new SFCCustFormulaFuntions());/* 客制化实现计算公式 */
                result=FormulaEngine.runFormula(formulaStr, varValues);
            } catch (RunFormulaException exp) {
                // The error is logged with the formula text and variables, and null is returned,
                // so one bad formula does not stop the push.
                logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ",formulaStr,varValues.toString()), exp);
            }
        }
        return result;
    }
    /**
     * 根据分录下推汇报单并提交
     * @param data 主键id与工序产出单数量
     * @throws KDBizException 分录下推汇报单失败消息
     */
    @Override
    public void autoPushAndSubmit(List<Map<String, Object>> data) throws KDBizException {
        // Only rows with a non-null oprentryid are looked up. Each id must already be a Long,
        // because the cast would fail otherwise. The query result is keyed by operation entry id
        // and is used below to cap quantities.
        Set<Long> oprEntryIds = data.stream().filter(x->x.get("oprentryid") != null).map(x->(Long)x.get("oprentryid")).collect(Collectors.toSet());
        Map<Long, Map<String, Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(oprEntryIds);
        List<DynamicObject> report = new ArrayList<>(10);
        // num is overwritten by every row, so after the loop it holds the last row's "num". It is
        // later parsed as the total bill count.
        String num = "";
        // Maps each generated report bill's pk to its source bill number, row seq and report bill
        // number, so save, submit and audit errors can name the source row.
        Map<Long,Map<String,Object>> entryMapping = new HashMap<>();
        // 汇报错误信息
        StringJoiner stringJoiner = new StringJoiner("\n");
        for(int i=0;i<data.size();i++){
            Map<String, Object> map = data.get(i);
            num= String.valueOf(map.get("num"));
            List<ListSelectedRow> selectedRows = new ArrayList<>(10);
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("sfc_manftech");
            pushArgs.setHasRight(true);
            pushArgs.setAppId("sfc");
            // 大于0才去下推
            if(BigDecimal.ZERO.compareTo((BigDecimal) map.get("baseqty"))< 0){
                pushArgs.setTargetEntityNumber("sfc_processreportbill");
                pushArgs.setRuleId("961510294473985024");
                ListSelectedRow srcBill = new ListSelectedRow(map.get("techid"));
                srcBill.setEntryEntityKey("oprentryentity");
                srcBill.setEntryPrimaryKeyValue(map.get("oprentryid"));
                selectedRows.add(srcBill);
                pushArgs.setSelectedRows(selectedRows);
                pushArgs.setBuildConvReport(true);
                // Each row is pushed on its own, from bill "techid" and operation entry
                // "oprentryid".
                ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
                // 下推失败
                if (!pushResult.isSuccess()) {
                    StringBuilder errMessage = new StringBuilder();
                    for (SourceBillReport billReport : pushResult.getBillReports()) {
                        if (!billReport.isSuccess()){
                            errMessage.append(billReport.getFailMessage());
                        }
                    }
                    stringJoiner.add(String.format(ResManager.loadKDString("工序委外接收单（%1$s）第%2$s行分录生成工序汇报失败，%3$s", "ManuftechAutoPushProcessReportBillServiceImpl_5", "mmc-sfc-mservice"),
                            map.get("billno"),map.get("seq"),errMessage));
                }
                if("sfc_processreportbill".equals(pushArgs.getTargetEntityNumber())){
                    MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
                    List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
                    // sfc_processreportbill.sumentry
                    for(DynamicObject dynamicObject: targetBillObjs){
                        DynamicObjectCollection targetBillEntryCol = dynamicObject.getDynamicObjectCollection("sumentry");
                        for(DynamicObject targetBillEntry: targetBillEntryCol){
                            HashMap<String,Object> sourceRow=new HashMap<>();
                            // 汇报数量取剩余可汇报量与本次基本单位数量中的较小值
                            Map<String, Object> oprEntryMap = manftechByEntryId.get(targetBillEntry.getLong("oprentryid"));
                            BigDecimal  totaloproutorderbaseqty = (BigDecimal) oprEntryMap.get("oprentryentity.totaloproutorderbaseqty");
                            BigDecimal oprtotalreportbaseqty = (BigDecimal) oprEntryMap.get("oprentryentity.oprtotalreportbaseqty");
                            // The reported quantity is capped at the remaining quantity (ordered
                            // minus already reported). Example: ordered 100, reported 70, baseqty
                            // 50 gives 30. A negative remaining quantity counts as zero.
                            BigDecimal remainQty = totaloproutorderbaseqty.subtract(oprtotalreportbaseqty).max(BigDecimal.ZERO);
                            BigDecimal baseQty = (BigDecimal) map.get("baseqty");
                            BigDecimal result = remainQty.compareTo(baseQty) > 0 ? baseQty:remainQty;
                            // Both base-unit fields get the capped base quantity. The completed
                            // and qualified quantities convert that same value into the
                            // operation's unit through OprUnitHelper.getOprQty with the entry's
                            // query map.
                            targetBillEntry.set("completbaseqty",result);
                            targetBillEntry.set("qualifybaseqty", result);
                            targetBillEntry.set("completqty", OprUnitHelper.getOprQty(oprEntryMap, result));
                            targetBillEntry.set("qualifyqty", OprUnitHelper.getOprQty(oprEntryMap, result));
                            // Links the report entry back to the receipt row. The entry id and
                            // bill id are stored as strings, and autosrcbilltype is set to the
                            // receipt bill type.
                            targetBillEntry.set("manuinbillentryid", map.get("entryid").toString());
                            targetBillEntry.set("autosrcbilltype", "im_mdc_omcmplinbil_opm");
                            targetBillEntry.set("processid", map.get("billid").toString());
                            targetBillEntry.set("processentryid", map.get("entryid").toString());
                            sourceRow.put("billno",map.get("billno"));
                            sourceRow.put("seq",map.get("seq"));
                            sourceRow.put("reportbillno",dynamicObject.getString("billno"));
                            // Keyed by the report bill pk. Every summary entry of a bill comes
                            // from the same input row, so repeated puts store the same source
                            // data.
                            entryMapping.put((Long)dynamicObject.getPkValue(),sourceRow);
                            DynamicObjectCollection dynamicObjectCollection = targetBillEntry.getDynamicObjectCollection("repsubentryentity");
                            for (DynamicObject object : dynamicObjectCollection) {
                                Object formula = runFormula(object);
                                if(formula instanceof BigDecimal){
                                    logger.info("公式计算的结果"+((BigDecimal) formula).toEngineeringString());
                                    object.set("repactualqty",formula);
                                }
                            }
                        }
                    }
                    // Generated bills are only collected here. Saving happens once, in a batch,
                    // after all rows have been pushed.
                    report.addAll(targetBillObjs);
                }
            }
        }
        ManuftechAutoPushProgressReportStatusExt defaultPlugin = new ManuftechAutoPushProgressReportStatusExtImpl();
        // Plugins registered under this extension point can replace the default status provider.
        PluginProxy<ManuftechAutoPushProgressReportStatusExt> statusExt = PluginProxy.create(defaultPlugin, ManuftechAutoPushProgressReportStatusExt.class, "OPM_MANUFTECH_AUTOPUSHPROGRESSREPORTSTATUS_EXT", null);
        List<String> strings = statusExt.callReplaceIfPresent(ext->ext.setStatus());
        AtomicReference<String> status = new AtomicReference<>("C");
        // The last value returned by the plugins wins. With no values, the status stays "C", which
        // means save, submit and audit.
        strings.forEach(t->status.set(t));

        OperationResult operationResult = null;
        if(!report.isEmpty())
            operationResult = auditReport(status.get(), report,stringJoiner, entryMapping);
        // The success count is taken from the last stage auditReport reached. With status "C" and
        // all stages reached, that is the number of audited bills.
        int successNum = operationResult == null ? 0:operationResult.getSuccessPkIds().size();
        StringBuilder stringBuilder = new StringBuilder();
        // When every input row ended in a success at that stage, the call returns with no message.
        if(data.size()== successNum)
            return;
        if(StringUtils.isNotEmpty(num)){
            // Failures are the total count from num minus the successes. For example, num "5" with
            // 3 audited bills reports 5 bills, 3 succeeded and 2 failed.
            int failNum = Integer.parseInt(num);
            // 失败数量
            failNum = failNum - successNum;
            stringBuilder.append(String.format(ResManager.loadKDString("共%1$s条单据，批量生成汇报单成功%2$s条，失败%3$s条。", "ManuftechAutoPushProcessReportBillServiceImpl_7", "mmc-sfc-mservice"),
                    num, successNum, failNum));
            stringBuilder.append("\n");
        }
        // The summary line and the joined per-row errors are thrown together. With no recorded
        // errors, partial success returns quietly.
        if(stringJoiner.length()!=0){
            stringBuilder.append(stringJoiner);
            throw new KDBizException(stringBuilder.toString());
        }
    }

    /**
     * Runs save, then submit, then audit on the whole batch, passing only the successful pks of
     * each stage to the next one. Errors from each stage are appended to the shared joiner rather
     * than thrown. The result of the last stage run is returned.
     */
    private OperationResult auditReport(String status,List<DynamicObject> report,StringJoiner stringJoiner,Map<Long,Map<String,Object>> entryMapping) {
        OperateOption saveOption = createOperateOption();
        OperationResult operationResult =null;
        if(ObjectUtils.isEmpty(report))
            return operationResult ;
        // A:只保存
        if("A".compareTo(status)<= 0){
            operationResult = SaveServiceHelper.saveOperate("sfc_processreportbill", report.toArray(new DynamicObject[report.size()]), saveOption);
            if (!operationResult.isSuccess()) {
                String msg= ResManager.loadKDString("保存", "ManuftechAutoPushProcessReportBillServiceImpl_8", "mmc-sfc-mservice");
                String errDetail = getErrDetail(null, operationResult,entryMapping,msg);
                stringJoiner.add(errDetail);
            }
        }

        // Maps each report bill pk to its bill number, built from the bills passed in before any
        // stage changes them.
        Map<Long, String> reportMapping = createReportMapping(report);

        if("B".compareTo(status)<= 0){
            // If nothing saved, the method stops here and returns the save result, so the caller
            // counts zero successes.
            if(operationResult==null || operationResult.getSuccessPkIds().isEmpty())
                return operationResult;
            // 保存+提交
            operationResult = operate("submit", "sfc_processreportbill", operationResult.getSuccessPkIds().toArray());
            if (!operationResult.isSuccess()) {
                String msg= ResManager.loadKDString("提交", "ManuftechAutoPushProcessReportBillServiceImpl_9", "mmc-sfc-mservice");
                String errDetail = getErrDetail(reportMapping, operationResult,entryMapping,msg);
                stringJoiner.add(errDetail);
            }
        }

        if("C".compareTo(status)<= 0){
            // 保存+提交+审核
            if(operationResult==null || operationResult.getSuccessPkIds().isEmpty())
                return operationResult;
            operationResult = operate("audit", "sfc_processreportbill", operationResult.getSuccessPkIds().toArray());
            if (!operationResult.isSuccess()) {
                String msg= ResManager.loadKDString("审核", "ManuftechAutoPushProcessReportBillServiceImpl_10", "mmc-sfc-mservice");
                String errDetail = getErrDetail(reportMapping, operationResult,entryMapping,msg);
                stringJoiner.add(errDetail);
            }
        }
        return operationResult;
    }

    private Map<Long,String> createReportMapping(List<DynamicObject> report) {
        // Report bill pks are cast to Long, matching the Long keys that entryMapping uses.
        Map<Long, String> res = new HashMap<>(16);
        for(DynamicObject dynamicObject:report){
            Long pkValue = (Long) dynamicObject.getPkValue();
            res.put(pkValue,dynamicObject.getString("billno"));
        }
        return res;
    }

    /**
     * Errors whose pk appears in entryMapping name the source bill and row; errors for other pks
     * keep only their own message. The save stage is told apart from the others by comparing its
     * localized label.
     */
    private String getErrDetail(Map<Long,String> reportMapping, OperationResult optResult,Map<Long,Map<String,Object>> entryMapping,String msg){
        // Lines are joined with newlines. A result with no error or validation entries gives an
        // empty string, which is still added to the caller's joiner.
        StringJoiner stringJoiner = new StringJoiner("\n");
        String saveMsg= ResManager.loadKDString("保存", "ManuftechAutoPushProcessReportBillServiceImpl_8", "mmc-sfc-mservice");
        String errMsg ="";
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            Object pkValue = errInfo.getPkValue();
            // Lookup is by equals on the error's pk, so only an error carrying a Long pk of a
            // generated bill matches a mapped row.
            if (entryMapping.containsKey(pkValue)){
                Map<String, Object> sourceRow = entryMapping.get(pkValue);
                // For the save stage, the message states that saving failed. Other stages use a
                // generic source-row prefix, and the stage name is not included in the text.
                if(saveMsg.equals(msg)){
                    errMsg = String.format(ResManager.loadKDString("工序委外接收单（%1$s）第%2$s行分录生成工序汇报保存失败，%3$s", "ManuftechAutoPushProcessReportBillServiceImpl_11", "mmc-sfc-mservice"),
                            sourceRow.get("billno"), sourceRow.get("seq"), errInfo.toString());

                }else{
                    String s = reportMapping.get(pkValue);
                    errMsg = String.format(ResManager.loadKDString("工序委外接收单（%1$s）第%2$s行分录，%3$s", "ManuftechAutoPushProcessReportBillServiceImpl_12", "mmc-sfc-mservice"),
                            sourceRow.get("billno"), sourceRow.get("seq"), errInfo.toString());
                }
                stringJoiner.add(errMsg);
            } else {
                stringJoiner.add(errInfo.toString());
            }
        }
        return stringJoiner.toString();
    }
}
