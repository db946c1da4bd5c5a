package kd.mmc.sfc.mservice.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 工序计划分录下推工序汇报单并提交
 */
public interface ManuftechAutoPushProcessReportBillService {

    /**
     * 根据分录下推汇报单并提交
     * @param dataArray 工序计划
     * @param pkValue 来源分录主键
     * @param qualityStatus 质量状态
     * @param qty 数量
     * @return 结果信息
     */
    List<String> autoPushAndSubmit(DynamicObject[] dataArray, Object pkValue, String qualityStatus, BigDecimal qty);

    /**
     * 根据分录下推汇报单并提交
     * @param data 主键id与工序产出单数量
     * @throws KDBizException 分录下推汇报单失败消息
     */
    void autoPushAndSubmit(List<Map<String, Object>> data) throws KDBizException;
}
