/*
 * Sums repair working hours per project for a report. Both public methods return an empty map for
 * a null or empty project list without querying. Otherwise queryDataSetByProject builds one query
 * whose source depends on hourType: "3" reads operation hours from sfc_mromanuftech, any other
 * value reads consumed or active hours from sfc_processreportbill, both limited to billstatus C.
 * queryMroProjectHourData totals by project and repair order and keeps only routine or non-routine
 * orders by their pom_mroorder type. queryMroProjectSkillHourData filters by the isskill flag in
 * the query and totals per project; getCountHour picks the hour column for both.
 */
package kd.mmc.sfc.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.sfc.mservice.api.MroReportProjectHourCountService;

/**
 * @description:  维修工时报表项目实际工时数据处理
 */
public class MroReportProjectHourCountServiceImpl implements MroReportProjectHourCountService {

    /**
     *
     * @param projectIds    项目ID集合
     * @param isNrcJob      true:非例行工单，false:例行工单
     * @param hourType      1:直接工时 2:有效工时 3:工序工时
     * @return Map<项目ID, Map<检修工单ID, 工时>> 项目、例行非例行不同检修工单的工时
     */
    @Override
    public Map<Long, Map<Long, BigDecimal>> queryMroProjectHourData(List<Long> projectIds, Boolean isNrcJob, String hourType) {
        Map<Long, Map<Long, BigDecimal>> returnMap = new HashMap<>(16);
        if (null == projectIds || projectIds.size() <= 0) {
            return returnMap;
        }
        //工时
        try (DataSet ds = queryDataSetByProject(projectIds, hourType, null)) {
            countQuerydata(ds, returnMap, isNrcJob, hourType);
        }
        return returnMap;
    }

    /**
     *
     * @param projectIds    项目ID集合
     * @param isSkill      true:技能，false:普通人员
     * @param hourType      1:直接工时 2:有效工时 3:工序工时
     * @return Map<项目ID, 工时>
     */
    @Override
    public Map<Long, BigDecimal> queryMroProjectSkillHourData(List<Long> projectIds, Boolean isSkill, String hourType) {
        Map<Long, BigDecimal> returnMap = new HashMap<>(16);
        if (null == projectIds || projectIds.size() <= 0) {
            return returnMap;
        }
        //工时
        try (DataSet ds = queryDataSetByProject(projectIds, hourType, isSkill)) {
            countSkillQuerydata(ds, returnMap, hourType);
        }
        return returnMap;
    }

    /**
     * 根据项目id和工时类型查询工时
     * @param projectIds    项目ID集合
     * @param hourType      1:直接工时 2:有效工时 3:工序工时
     * @param isSkill      true:技能，false:普通人员
     * @return dateset
     */
    private DataSet queryDataSetByProject(List<Long> projectIds, String hourType, Boolean isSkill) {
        DataSet ds;
        // Only "3" reads sfc_mromanuftech; every other value, null included, goes to the process
        // report branch.
        if ("3".equals(hourType)) {
            QFilter qFilter = new QFilter("project", "in", projectIds);
            qFilter.and(new QFilter("billstatus", "=", "C"));
            //区分是否技能工时维度
            if (null != isSkill) {
                qFilter.and(new QFilter("oprentryentity.oprprofessiona.isskill", "=", isSkill));
            }
            qFilter.and(new QFilter("oprentryentity.oprstatus", "not in", new String[]{"I", "K"}));
            // Both branches alias the project and orderid columns the same way, so the counting
            // methods read either result by the same names.
            String selectFields = "id,project,manufactureorderid orderid,oprentryentity.oprworkhours oprworkhours";
            ds = QueryServiceHelper.queryDataSet("MroReportProjectHourCount-querymromanuftech", "sfc_mromanuftech", selectFields, new QFilter[]{qFilter}, "");
        } else {
            //通过生产报工查项目下的工时等字段
            QFilter qFilter = new QFilter("sumentry.project", "in", projectIds);
            //区分是否技能工时维度
            if (null != isSkill) {
                qFilter.and(new QFilter("sumentry.childreportentity.personnelindustry.isskill", "=", isSkill));
            }
            //来源类型不为空
            qFilter.and(new QFilter("srctype", "!=", ""));
            qFilter.and(new QFilter("billstatus", "=", "C"));
            // Each row is one child report entry, so a bill with several entries adds several rows
            // to the sums.
            String selectFields = "id,sumentry.project project,sumentry.manufactureid orderid,sumentry.childreportentity.actconsumedhours actconsumedhours,sumentry.childreportentity.activehours activehours";
            ds = QueryServiceHelper.queryDataSet("MroReportProjectHourCount-queryprocessreportbill", "sfc_processreportbill", selectFields, new QFilter[]{qFilter}, "");
        }
        return ds;
    }


    /**
     * 计算项目+检修工单的工时
     * @param ds
     * @param returnMap
     * @param isNrcJob
     * @param hourType
     */
    private void countQuerydata(DataSet ds, Map<Long, Map<Long, BigDecimal>> returnMap, Boolean isNrcJob, String hourType) {
        Set<Long> mroOrderIdSet = new HashSet<>(16);
        // The copy is iterated first to collect order ids, leaving ds unread for the second pass;
        // the copy is closed right after.
        DataSet copyDs = ds.copy();
        for (Row row : copyDs) {
            Long mroOrderId = row.getLong("orderid");
            // Null or 0 order ids are not collected, so those rows find no type below.
            if (null == mroOrderId || mroOrderId.equals(0L)) {
                continue;
            }
            mroOrderIdSet.add(mroOrderId);
        }
        copyDs.close();
        //查询工单的工单类型
        Map<Long, Long> orderTypeMap = queryMroOrderType(mroOrderIdSet);
        for (Row row : ds) {
            //项目id
            Long projectId = row.getLong("project");
            //工单id
            Long mroOrderId = row.getLong("orderid");
            //工时
            BigDecimal hour = getCountHour(hourType, row);
            //工单类型是否非例行工单
            Boolean flag = orderTypeMap.containsKey(mroOrderId) && orderTypeMap.get(mroOrderId).equals(1549847746037460992L);
            //非例行工单和例行工单过滤
            flag = isNrcJob ? flag : !flag;
            if (flag) {
                // Adds the hour to the running total of its project and order, creating the inner
                // map on the project's first row. Example: rows (P1,O1,2), (P1,O1,3), (P1,O2,1)
                // give {P1: {O1: 5, O2: 1}}.
                if (returnMap.containsKey(projectId)) {
                    Map<Long, BigDecimal> dataMap = returnMap.get(projectId);
                    if (dataMap.containsKey(mroOrderId)) {
                        dataMap.put(mroOrderId, dataMap.get(mroOrderId).add(hour));
                    } else {
                        dataMap.put(mroOrderId, hour);
                    }
                } else {
                    Map<Long, BigDecimal> dataMap = new HashMap<>(16);
                    dataMap.put(mroOrderId, hour);
                    returnMap.put(projectId, dataMap);
                }
            }
        }
    }

    /**
     * 按项目汇总工时
     * @param ds
     * @param returnMap
     * @param hourType
     */
    private void countSkillQuerydata(DataSet ds, Map<Long, BigDecimal> returnMap, String hourType) {
        // Rows are summed per project only, whatever their order. Example: rows (P1,2), (P1,3),
        // (P2,1) give {P1: 5, P2: 1}.
        for (Row row : ds) {
            Long projectId = row.getLong("project");
            BigDecimal hour = getCountHour(hourType, row);
            if (returnMap.containsKey(projectId)) {
                returnMap.put(projectId, returnMap.get(projectId).add(hour));
            } else {
                returnMap.put(projectId, hour);
            }
        }
    }

    /**
     * 根据工时类型获取不同维度的工时
     * @param hourType
     * @param row
     * @return hour
     */
    private BigDecimal getCountHour(String hourType, Row row) {
        BigDecimal hour;
        if ("3".equals(hourType)) {
            hour = row.getBigDecimal("oprworkhours");
        } else {
            BigDecimal actconsumedhours = row.getBigDecimal("actconsumedhours");
            BigDecimal activehours = row.getBigDecimal("activehours");
            // "1" picks actconsumedhours, and any other value that is not "3" picks activehours.
            hour = "1".equals(hourType) ? actconsumedhours : activehours;
        }
        // A null column becomes zero, so the BigDecimal sums never receive null.
        return null == hour ? BigDecimal.ZERO : hour;
    }

    /**
     * 查询工单类型
     * @param mroOrderIdSet pom_mroorder工单id集合
     * @return Map<工单id, 工单类型id>
     */
    private Map<Long, Long> queryMroOrderType(Set<Long> mroOrderIdSet) {
        Map<Long, Long> orderTypeMap = new HashMap<>(16);
        // An empty set returns an empty map without querying.
        if (null == mroOrderIdSet || mroOrderIdSet.size() <= 0) {
            return orderTypeMap;
        }
        QFilter qFilter = new QFilter("id", "in", mroOrderIdSet);
        try (DataSet typeDS = QueryServiceHelper.queryDataSet("MroReportProjectHourCount-querymroorder", "pom_mroorder", "id,mroordertypeid", new QFilter[] { qFilter }, "")) {
            for (Row row : typeDS) {
                // The value is the order's mroordertypeid, which countQuerydata compares against
                // the fixed non-routine id.
                orderTypeMap.put(row.getLong("id"), row.getLong("mroordertypeid"));
            }
        }
        return orderTypeMap;
    }
}
