/*
 * Default status extension; it always returns C, the save, submit and audit choice in the
 * interface's list.
 */
package kd.mmc.sfc.mservice.ext.impl;

import kd.mmc.sfc.mservice.ext.ManuftechAutoPushProgressReportStatusExt;

/**
 * 默认保存、提交并审核
 */
public class ManuftechAutoPushProgressReportStatusExtImpl implements ManuftechAutoPushProgressReportStatusExt {

    @Override
    public String setStatus() {
        return "C";
    }
}
