// Stand-in for the host platform: converts a quantity given in the base unit into another unit,
// with the unit conversions of BaseDataServiceHelper.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
    public static BigDecimal calculateNewQty(BigDecimal qty, Long unitId, Long baseUnitId, Long materialId, StringBuilder msg) {
        if (qty == null || Objects.equals(unitId, baseUnitId)) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, baseUnitId, unitId);
        if (conv == null || conv.getInt("numerator") == 0) {
            msg.append(String.format("计量单位（%s）到（%s）没有换算关系。", baseUnitId, unitId));
            return BigDecimal.ZERO;
        }
        return qty.multiply(new BigDecimal(conv.getInt("numerator")))
                .divide(new BigDecimal(conv.getInt("denominator")), MathContext.DECIMAL64);
    }
}
