package kd.mmc.sfc.mservice.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * @description: 维修工时报表项目实际工时数据处理
 */
public interface MroReportProjectHourCountService {

    /**
     * @param projectIds    项目ID集合
     * @param isNrcJob      true:非例行工单，false:例行工单
     * @param hourType      1:直接工时 2:有效工时 3:工序工时
     * @return Map<项目ID, Map<检修工单ID, 工时>>
     */
    Map<Long, Map<Long, BigDecimal>> queryMroProjectHourData(List<Long> projectIds, Boolean isNrcJob, String hourType);

    /**
     * @param projectIds    项目ID集合
     * @param isSkill      true:技能，false:普通人员
     * @param hourType      1:直接工时 2:有效工时 3:工序工时
     * @return Map<项目ID, 工时>
     */
    Map<Long, BigDecimal> queryMroProjectSkillHourData(List<Long> projectIds, Boolean isSkill, String hourType);
}
