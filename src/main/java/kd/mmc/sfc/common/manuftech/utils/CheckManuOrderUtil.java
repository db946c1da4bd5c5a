/*
 * Checks and updates production order rows on behalf of process plans. The check takes a flattened
 * row map whose keys are full property paths, the shape that QueryOrderUtil's order lookups
 * return. It compares one status code, chosen by the check type. The update loads the orders that
 * hold the given rows, sets each matching row's task status and saves the loaded orders back.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 工单分录状态校验与更新
 */
public class CheckManuOrderUtil {

    /**
     * 校验工单分录状态
     * @param checkType checkBizStatus：业务状态为“正常”；checkTaskStatus：计划状态为“下达”
     * @param billno 工序计划编码
     * @param opName 操作名称
     * @param orderRowMap 工单分录数据
     * @param typeName 工单类型名称
     * @return 错误信息，校验通过时为空
     */
    public static StringBuffer checkManuOrderEntryStatus(String checkType, String billno, String opName, Map<String, Object> orderRowMap, String typeName) {
        // An empty buffer means the check passed, so callers can test its length.
        StringBuffer error = new StringBuffer();
        // Any other checkType, null included, runs neither branch and returns the empty buffer.
        if ("checkBizStatus".equals(checkType)) {
            // A null map counts as a missing status and fails the check instead of throwing.
            Object bizStatus = orderRowMap == null ? null : orderRowMap.get("treeentryentity.bizstatus");
            // Only code A passes; null or any other code appends the message.
            if (!"A".equals(bizStatus)) {
                error.append(String.format(ResManager.loadKDString("工序计划（%1$s）对应的%2$s工单分录业务状态不为“正常”，不能%3$s。", "CheckManuOrderUtil_0", "mmc-sfc-mservice", new Object[0]),
                        billno, typeName, opName));
            }
        } else if ("checkTaskStatus".equals(checkType)) {
            Object planStatus = orderRowMap == null ? null : orderRowMap.get("treeentryentity.planstatus");
            // Same pattern for the plan status, where only C passes.
            if (!"C".equals(planStatus)) {
                error.append(String.format(ResManager.loadKDString("工序计划（%1$s）对应的%2$s工单分录计划状态不为“下达”，不能%3$s。", "CheckManuOrderUtil_1", "mmc-sfc-mservice", new Object[0]),
                        billno, typeName, opName));
            }
        }
        return error;
    }

    /**
     * 更新工单分录的任务状态
     * @param orderType 工单实体编码
     * @param from 原状态，为空时不限
     * @param to 新状态
     * @param opKey 操作标识
     * @param orderRowIds 工单分录id
     * @param plans 工序计划
     */
    public static void updateManuOrderEntryStatus2(String orderType, String from, String to, String opKey, Set<Object> orderRowIds, DynamicObject[] plans) {
        // Ids may come as any object, such as String or Long. They are turned into Long through
        // toString so they match row.getLong below; an id whose text is not a whole number throws
        // NumberFormatException.
        Set<Long> rowIds = orderRowIds.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toSet());
        // The query filter takes the original ids, while the in-memory match uses the Long set.
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderType, "id,treeentryentity.id,treeentryentity.taskstatus",
                new QFilter[]{new QFilter("treeentryentity.id", "in", orderRowIds)});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                // A row changes only when its id was asked for and, if from is given, its current
                // status equals from; a null or empty from accepts any status. Example: with from
                // B and to C, a requested row at B becomes C and one at A is left as it is.
                if (rowIds.contains(row.getLong("id"))
                        && (StringUtils.isEmpty(from) || from.equals(row.getString("taskstatus")))) {
                    row.set("taskstatus", to);
                }
            }
        }
        // Every loaded order is saved, including orders in which no row matched.
        SaveServiceHelper.save(orders);
    }
}
