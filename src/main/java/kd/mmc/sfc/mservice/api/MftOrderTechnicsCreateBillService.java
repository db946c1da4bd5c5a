package kd.mmc.sfc.mservice.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;

/**
 * 工单生成、更新、下达工序计划
 */
public interface MftOrderTechnicsCreateBillService {

    /**
     * 根据工单创建或删除工序计划
     * @param orders 工单
     * @param operation 操作标识
     * @return 错误信息
     */
    ErrorCode createMftOrderTechnicsBill(DynamicObject[] orders, String operation);

    /**
     * 根据工单分录更新工序计划
     * @param orderObj 工单
     * @param orderEntryObj 工单分录
     * @return 结果信息
     */
    List<String> updateMftOrderTechnicsBill(DynamicObject orderObj, DynamicObject orderEntryObj);

    /**
     * 校验工单对应的工序计划能否更新
     * @param orderObj 工单
     * @return 错误信息
     */
    List<String> checkMftOrderTechnicsBill(DynamicObject orderObj);

    /**
     * 校验工单下游是否存在已审核的工序计划
     * @param obj 工单
     * @return 错误信息
     */
    String checkManftechBill(DynamicObject obj);

    /**
     * 提交并审核工序计划
     * @param technisqfilter 工序计划过滤条件
     */
    void audittechnis(QFilter technisqfilter);

    /**
     * 工序计划下达
     * @param technicsBill 工序计划
     * @return 错误信息
     */
    List<String> autoDoRelease(DynamicObject technicsBill);

    /**
     * 工序计划反下达
     * @param technicsBill 工序计划
     * @return 错误信息
     */
    List<String> autoDoUnRelease(DynamicObject technicsBill);

    /**
     * 工序计划反下达校验
     * @param technicsBill 工序计划
     * @return 错误信息
     */
    List<String> autoDoUnReleaseVal(DynamicObject technicsBill);

    /**
     * 工序计划反下达操作
     * @param technicsBill 工序计划
     */
    void autoDoUnReleaseOp(DynamicObject technicsBill);
}
