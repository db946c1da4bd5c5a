/*
 * Turns each daily plan into process report bills through a conversion push, stamps them with the
 * given business date, then saves, submits and audits them. Each step gets only the primary keys
 * that the step before it accepted. A failure never stops the loop: it adds one localized line,
 * naming the plan's bill number, to a shared error text joined by line breaks. Processing then
 * goes on with the next plan, or with whatever succeeded in the current step. Save, submit and
 * audit all use the unattended option set built by OperationResultUtils.
 */
package kd.mmc.sfc.common.dailyplan.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.utils.OperationResultUtils;

/**
 * 日计划生成工序汇报单
 */
public class DailyPlanToReportUtils {

    /**
     * Entity number of the target bill; it is both the push target and the entity for save, submit
     * and audit, so every step acts on the same bill type.
     */
    private static final String REPORT = "sfc_processreportbill";

    /**
     * 每张日计划下推工序汇报单，保存、提交并审核
     * @param bills 日计划单据
     * @param now 业务日期
     * @return errorInfo：错误信息；reports：审核成功的汇报单主键
     */
    public static Map<String, Object> dailyPlanToReport(DynamicObject[] bills, Date now) {
        // Stays empty when no step fails, so the returned errorInfo is then an empty string.
        StringJoiner errorInfo = new StringJoiner("\n");
        // Gathers audited report keys across all plans, in the order the plans are given.
        List<Object> reports = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            PushArgs pushArgs = new PushArgs();
            // The source entity number is read from the bill's own type rather than from a
            // constant.
            pushArgs.setSourceEntityNumber(bill.getDataEntityType().getName());
            pushArgs.setTargetEntityNumber(REPORT);
            pushArgs.setHasRight(true);
            pushArgs.setAppId("sfc");
            // Asks for a report per source bill, so that the failure branch below can read each
            // bill's own failure message.
            pushArgs.setBuildConvReport(true);
            List<ListSelectedRow> selectedRows = new ArrayList<>(1);
            // One plan per push, so a failing plan only adds its own error line and the plans
            // after it still run.
            selectedRows.add(new ListSelectedRow(bill.getPkValue()));
            pushArgs.setSelectedRows(selectedRows);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            if (!pushResult.isSuccess()) {
                StringBuilder errMessage = new StringBuilder();
                // Only failed source bill reports add text; if none of them gave any, the overall
                // result message is used, so the error line always carries a reason.
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()) {
                        errMessage.append(billReport.getFailMessage());
                    }
                }
                if (errMessage.length() < 1) {
                    errMessage.append(pushResult.getMessage());
                }
                // For plan D9 this gives a line starting 日计划（D9）下推工序汇报失败：, followed by the
                // gathered reason.
                errorInfo.add(String.format(ResManager.loadKDString("日计划（%1$s）下推工序汇报失败：%2$s", "DailyPlanToReportUtils_0", "mmc-sfc-mservice", new Object[0]), billno, errMessage));
                continue;
            }
            // Loads the converted targets with references resolved against the report bill's
            // metadata, so their fields can be set and the objects saved directly.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    EntityMetadataCache.getDataEntityType(REPORT));
            // Every generated report takes the caller's date as its business date, whatever the
            // conversion put there.
            for (DynamicObject report : targetBillObjs) {
                report.set("bizdate", now);
            }
            OperationResult saveResult = SaveServiceHelper.saveOperate(REPORT,
                    targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), OperationResultUtils.createOperateOption());
            // A failed save is only logged here, because the result can still hold keys of bills
            // that did save. Submit and audit follow the same pattern.
            if (!saveResult.isSuccess()) {
                errorInfo.add(String.format(ResManager.loadKDString("日计划（%1$s）生成工序汇报保存失败：%2$s", "DailyPlanToReportUtils_1", "mmc-sfc-mservice", new Object[0]), billno, OrderOpUtils.getErrDetail(saveResult)));
            }
            // The plan stops only when not a single bill was saved.
            if (saveResult.getSuccessPkIds().isEmpty()) {
                continue;
            }
            // Submits just the keys the save accepted, so a bill that failed to save is never
            // submitted.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", REPORT,
                    saveResult.getSuccessPkIds().toArray(), OperationResultUtils.createOperateOption());
            if (!submitResult.isSuccess()) {
                errorInfo.add(String.format(ResManager.loadKDString("日计划（%1$s）生成工序汇报提交失败：%2$s", "DailyPlanToReportUtils_2", "mmc-sfc-mservice", new Object[0]), billno, OrderOpUtils.getErrDetail(submitResult)));
            }
            if (submitResult.getSuccessPkIds().isEmpty()) {
                continue;
            }
            // Audits just the keys the submit accepted.
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", REPORT,
                    submitResult.getSuccessPkIds().toArray(), OperationResultUtils.createOperateOption());
            if (!auditResult.isSuccess()) {
                errorInfo.add(String.format(ResManager.loadKDString("日计划（%1$s）生成工序汇报审核失败：%2$s", "DailyPlanToReportUtils_3", "mmc-sfc-mservice", new Object[0]), billno, OrderOpUtils.getErrDetail(auditResult)));
            }
            // Audited keys are added even when the audit reported errors for other bills of the
            // same plan.
            reports.addAll(auditResult.getSuccessPkIds());
        }
        // Both keys are always present: errorInfo as a string and reports as a list, which may be
        // empty.
        Map<String, Object> result = new HashMap<>(4);
        result.put("errorInfo", errorInfo.toString());
        result.put("reports", reports);
        return result;
    }
}
