// Replacement for the other module of this program (kd.bd.mpdm): the rounding of a unit's precision account.
package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * 计量单位精度处理方式
 */
public enum PrecisionAccountEnum {
    /** 四舍五入 */
    ROUND(1, RoundingMode.HALF_UP),
    /** 舍位 */
    TRUNCATE(2, RoundingMode.DOWN),
    /** 进位 */
    CARRY(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * 根据精度处理值取舍入方式
     * @param value 精度处理值
     * @return 舍入方式
     */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum e : values()) {
            if (e.value == value) {
                return e.roundingMode;
            }
        }
        return null;
    }
}
