/*
 * Runs read-only data set queries for process plans and for production or repair orders, keyed by
 * an entry row id. The three public lookups differ only in entity, selected fields and key field.
 * All of them go through one private helper, which turns every result row into a map from each
 * selected field path to its value.
 */
package kd.mmc.sfc.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序计划、工单查询工具
 */
public class QueryOrderUtil {

    /**
     * Shared by both order lookups; its treeentryentity.bizstatus and treeentryentity.planstatus
     * keys are the ones CheckManuOrderUtil reads from a row map.
     */
    private static final String ORDER_FIELDS = "id,billno,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus";

    /**
     * 工序计划读写的字段
     * @param entity 工序计划实体编码（sfc_manftech、sfc_mromanuftech）
     * @return 字段，逗号分隔
     */
    public static String selectProperties(String entity) {
        return "id,billno,billstatus,org,manufactureorderid,mftentryseq,processroute,workcard,pageseq,project,"
                + "qty,baseqty,planstarttime,planfinishtime,productionworkshop,configuredcode,tracknumber,"
                + "transactiontype,oprentryentity,proentryentity,groentryentity";
    }

    /**
     * 根据工序分录查询工序计划
     * @param oprEntryIds 工序分录id
     * @return 工序分录id与工序计划数据
     */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> oprEntryIds) {
        // Keyed by oprentryentity.id, so each operation row gets its own map, and each map also
        // repeats the plan's header fields such as material and base unit.
        return query("QueryOrderUtil.getManftechByEntryId", "sfc_manftech",
                "id,material,baseunit,oprentryentity.id,oprentryentity.oprunit,oprentryentity.totaloproutorderbaseqty,oprentryentity.oprtotalreportbaseqty",
                "oprentryentity.id", oprEntryIds);
    }

    /**
     * 根据工单分录查询生产工单
     * @param orderEntryIds 工单分录id
     * @return 工单分录id与工单数据
     */
    public static Map<Long, Map<String, Object>> getOrderByEntryId(Set<Long> orderEntryIds) {
        return query("QueryOrderUtil.getOrderByEntryId", "pom_mftorder", ORDER_FIELDS, "treeentryentity.id", orderEntryIds);
    }

    /**
     * 根据工单分录查询维修工单
     * @param orderEntryIds 工单分录id
     * @return 工单分录id与工单数据
     */
    public static Map<Long, Map<String, Object>> getMroOrderByEntryId(Set<Long> orderEntryIds) {
        return query("QueryOrderUtil.getMroOrderByEntryId", "pom_mroorder", ORDER_FIELDS, "treeentryentity.id", orderEntryIds);
    }

    /**
     * 按分录id查询，每行以分录id为键，值为各查询字段的值
     */
    private static Map<Long, Map<String, Object>> query(String algoKey, String entity, String selectFields, String keyField, Set<Long> ids) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // Keys are split from the same select string, so each map key is spelled exactly as
        // selected, dotted entry prefix included.
        String[] fields = selectFields.split(",");
        // try-with-resources closes the data set even when reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields,
                new QFilter[]{new QFilter(keyField, "in", ids)}, "")) {
            for (Row row : dataSet) {
                Map<String, Object> values = new HashMap<>(16);
                for (String field : fields) {
                    values.put(field, row.get(field));
                }
                // A later row with the same key replaces an earlier one, so each key keeps only
                // its last map.
                result.put(row.getLong(keyField), values);
            }
        }
        return result;
    }
}
