package kd.mmc.sfc.mservice.ext.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.mmc.sfc.mservice.ext.MftInBillAuditAutoPushPurOrderSelectPropertiesExt;

/**
 * 默认按行顺序取各行的属性值
 */
public class MftInBillAuditAutoPushPurOrderSelectPropertiesExtImpl implements MftInBillAuditAutoPushPurOrderSelectPropertiesExt {

    @Override
    public List<Object> selectProperties(String property, List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get(property)).collect(Collectors.toList());
    }
}
