/*
 * Sorts a repair process plan's operation rows or group rows in place by sort numbers read from
 * referenced objects, then rewrites each row's seq to its new position.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 维修工序计划排序工具
 */
public class MroManuftechUtil {

    /**
     * 工序按工序组排序号、客户专业序号排序，并重排序号
     * @param rows 工序分录
     */
    public static void oprentryentitySort(DynamicObjectCollection rows) {
        // Rows are ordered by their group's default sort number; rows whose groups sort equal fall
        // back to the referenced professional's seqnum.
        rows.sort(byRef("oprprocessgroup", "defaultworksort").thenComparing(byRef("oprprofessiona", "seqnum")));
        renumber(rows);
    }

    /**
     * 工序组按工序组排序号排序，并重排序号
     * @param rows 工序组分录
     */
    public static void groentryentitySort(DynamicObjectCollection rows) {
        rows.sort(byRef("groprocessgroup", "defaultworksort"));
        renumber(rows);
    }

    /**
     * 按引用对象的整数属性排序，引用为空的排在最后
     */
    private static Comparator<DynamicObject> byRef(String refName, String sortName) {
        // A row whose reference is null goes after every row that has one; the int is read only
        // from non-null references.
        return Comparator.comparing((DynamicObject row) -> row.getDynamicObject(refName),
                Comparator.nullsLast(Comparator.comparingInt((DynamicObject ref) -> ref.getInt(sortName))));
    }

    private static void renumber(DynamicObjectCollection rows) {
        // Example: group sort numbers 20, none, 10 give the order 10, 20, none and seq values 1,
        // 2, 3.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
