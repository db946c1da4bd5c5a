package kd.mmc.sfc.mservice.ext;

import java.util.List;
import java.util.Map;

/**
 * 多行来源生成委外订单时属性取值扩展
 */
public interface MftInBillAuditAutoPushPurOrderSelectPropertiesExt {

    /**
     * 选取属性值
     * @param property 属性
     * @param rows 来源分录数据
     * @return 属性值
     */
    Object selectProperties(String property, List<Map<String, Object>> rows);
}
