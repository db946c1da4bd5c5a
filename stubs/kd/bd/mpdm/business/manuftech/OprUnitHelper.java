// Replacement for the other module of this program (kd.bd.mpdm): quantities in the operation's unit.
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.servicehelper.UnitConvertHelper;

/**
 * 工序计量单位工具
 */
public class OprUnitHelper {

    /**
     * 基本单位数量换算为工序单位数量
     * @param oprEntryMap 工序分录数据（material、baseunit、oprentryentity.oprunit）
     * @param baseQty 基本单位数量
     * @return 工序单位数量
     */
    public static BigDecimal getOprQty(Map<String, Object> oprEntryMap, BigDecimal baseQty) {
        Long materialId = (Long) oprEntryMap.get("material");
        Long baseUnitId = (Long) oprEntryMap.get("baseunit");
        Long oprUnitId = (Long) oprEntryMap.get("oprentryentity.oprunit");
        if (baseUnitId == null || oprUnitId == null || baseUnitId.equals(oprUnitId)) {
            return baseQty;
        }
        return UnitConvertHelper.calculateNewQty(baseQty, oprUnitId, baseUnitId, materialId, new StringBuilder());
    }
}
