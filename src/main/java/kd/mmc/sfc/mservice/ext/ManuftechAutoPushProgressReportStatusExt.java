package kd.mmc.sfc.mservice.ext;

/**
 * 自动生成工序汇报单的单据状态扩展
 */
public interface ManuftechAutoPushProgressReportStatusExt {

    /**
     * A:保存 B:保存+提交 C:保存+提交+审核
     * @return 单据状态
     */
    String setStatus();
}
