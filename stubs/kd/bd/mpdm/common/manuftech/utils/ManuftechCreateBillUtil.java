// Replacement for the other module of this program (kd.bd.mpdm): filling process plan rows.
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 工序计划分录赋值工具
 */
public class ManuftechCreateBillUtil {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 复制序列分录的值
     * @param src 来源分录
     * @param target 目标分录
     */
    public static void setProEntryEntityValue(DynamicObject src, DynamicObject target) {
        copyValues(src, target);
    }

    /**
     * 复制工序分录的值
     * @param src 来源分录
     * @param target 目标分录
     */
    public static void setOprEntryValue(DynamicObject src, DynamicObject target) {
        copyValues(src, target);
    }

    /**
     * 复制活动子分录的值
     * @param src 来源子分录
     * @param target 目标子分录
     */
    public static void setActSubEntryEntityValue(DynamicObject src, DynamicObject target) {
        copyValues(src, target);
    }

    /**
     * 根据工艺卡片工序生成新工序的活动
     * @param cardRow 工艺卡片工序行
     * @param orderRow 工单分录
     * @param newOpr 新工序
     * @param entity 工序计划实体编码
     */
    public static void setActSubEntryEntityValue(DynamicObject cardRow, DynamicObject orderRow, DynamicObject newOpr, String entity) {
        DynamicObjectCollection acts = newOpr.getDynamicObjectCollection("actsubentryentity");
        for (DynamicObject cardAct : cardRow.getDynamicObjectCollection("actsubentryentity")) {
            DynamicObject act = acts.addNew();
            copyValues(cardAct, act);
            act.set("actplanbegintime", orderRow.get("planbegintime"));
            act.set("actplanfinishtime", orderRow.get("planendtime"));
        }
    }

    /**
     * 根据工艺卡片工序行填充工序
     * @param plan 工序计划
     * @param cardRow 工艺卡片工序行
     * @param orderRow 工单分录
     * @param newOpr 新工序
     */
    public static void setCardOprEntryEntityValue(DynamicObject plan, DynamicObject cardRow, DynamicObject orderRow, DynamicObject newOpr) {
        copyValues(cardRow, newOpr, "pageseq1");
        newOpr.set("oprstatus", "A");
        newOpr.set("oprplanbegintime", orderRow.get("planbegintime"));
        newOpr.set("oprplanfinishtime", orderRow.get("planendtime"));
        recalculateEntryQty(newOpr, orderRow);
    }

    /**
     * 根据工序的工序组重建工序组分录
     * @param plan 工序计划
     * @param date 修改时间
     * @param userId 修改人
     */
    public static void setGroEntryEntityValue(DynamicObject plan, Date date, long userId) {
        Map<Object, DynamicObject> groups = new LinkedHashMap<>(16);
        for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject group = opr.getDynamicObject("oprprocessgroup");
            if (group != null) {
                groups.putIfAbsent(group.getPkValue(), group);
            }
        }
        DynamicObjectCollection groRows = plan.getDynamicObjectCollection("groentryentity");
        int seq = 0;
        for (DynamicObject group : groups.values()) {
            DynamicObject groRow = groRows.addNew();
            groRow.set("groprocessgroup", group);
            groRow.set("grogroupstatus", "A");
            groRow.set("gromodifier", userId);
            groRow.set("gromodifytime", date);
            seq++;
            groRow.set("seq", seq);
        }
    }

    /**
     * 根据工单分录重算工序数量
     * @param opr 工序
     * @param orderRow 工单分录
     */
    public static void recalculateEntryQty(DynamicObject opr, DynamicObject orderRow) {
        BigDecimal baseQty = orderRow.getBigDecimal("baseqty");
        opr.set("oprstandardqty", baseQty);
        opr.set("oprqty", baseQty);
        BigDecimal upperRatio = opr.getBigDecimal("upperratio").divide(HUNDRED);
        opr.set("upperqty", BigDecimal.ONE.add(upperRatio).multiply(baseQty));
        BigDecimal floorRatio = opr.getBigDecimal("floorratio").divide(HUNDRED);
        opr.set("floorqty", BigDecimal.ONE.subtract(floorRatio).multiply(baseQty));
    }

    /**
     * 复制行的值，不含主键、序号、变更类型、分录以及指定的属性
     */
    private static void copyValues(DynamicObject src, DynamicObject target, String... excluded) {
        List<String> skip = Arrays.asList(excluded);
        for (Map.Entry<String, Object> entry : src.getValues().entrySet()) {
            String name = entry.getKey();
            if ("id".equals(name) || "seq".equals(name) || "prochangetype".equals(name)
                    || "oprchangetype".equals(name) || skip.contains(name)
                    || entry.getValue() instanceof DynamicObjectCollection) {
                continue;
            }
            target.set(name, entry.getValue());
        }
    }
}
