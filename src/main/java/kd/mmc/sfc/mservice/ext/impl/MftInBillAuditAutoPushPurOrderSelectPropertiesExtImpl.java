/*
 * Default property picker for multi-row sources: it takes the first row's value, so an empty list
 * throws IndexOutOfBoundsException and a missing key yields null.
 */
package kd.mmc.sfc.mservice.ext.impl;

import java.util.List;
import java.util.Map;

import kd.mmc.sfc.mservice.ext.MftInBillAuditAutoPushPurOrderSelectPropertiesExt;

/**
 * 默认取第一行的属性值
 */
public class MftInBillAuditAutoPushPurOrderSelectPropertiesExtImpl implements MftInBillAuditAutoPushPurOrderSelectPropertiesExt {

    @Override
    public Object selectProperties(String property, List<Map<String, Object>> rows) {
        return rows.get(0).get(property);
    }
}
