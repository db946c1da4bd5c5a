/*
 * Creates report bills from daily plan bills by calling DailyPlanToReportUtils.dailyPlanToReport,
 * and returns only the "errorInfo" text from the map it gets back. A null or empty bill array
 * returns an empty string without doing any work. A null time is replaced by the server's current
 * time.
 */
package kd.mmc.sfc.mservice;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.sfc.common.dailyplan.utils.DailyPlanToReportUtils;
import kd.mmc.sfc.mservice.api.DailyPlanFinishToReportService;

/**
 * 根据日计划单据生成汇报单，返回错误信息
 *
 */
public class DailyPlanFinishToReportServiceImpl  implements DailyPlanFinishToReportService {
    private static final Log logger = LogFactory.getLog(DailyPlanFinishToReportServiceImpl.class);
    public DailyPlanFinishToReportServiceImpl(){

    }
    public String createReport(DynamicObject[] dailyplanUserBills,Date now){
        if(dailyplanUserBills==null || dailyplanUserBills.length<1){
            return "";
        }
        if(now==null){
            now=TimeServiceHelper.now();
        }
        Map<String, Object> reportMap=DailyPlanToReportUtils.dailyPlanToReport(dailyplanUserBills,now);
        return (String)reportMap.get("errorInfo");
    }
}
