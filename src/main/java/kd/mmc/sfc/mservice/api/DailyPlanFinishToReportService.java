package kd.mmc.sfc.mservice.api;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 根据日计划单据生成汇报单
 */
public interface DailyPlanFinishToReportService {

    /**
     * 根据日计划单据生成汇报单
     * @param dailyplanUserBills 日计划单据
     * @param now 业务日期
     * @return 错误信息
     */
    String createReport(DynamicObject[] dailyplanUserBills, Date now);
}
