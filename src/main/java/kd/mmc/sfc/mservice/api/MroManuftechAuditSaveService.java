package kd.mmc.sfc.mservice.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: 维修工艺数据校验后保存
 */
public interface MroManuftechAuditSaveService {

    /**
     * 维修工艺批量校验并保存
     * @param manuftechBills 维修工艺数据包
     * @param option 操作
     * @return 错误信息
     */
    String saveAuditMroManuftech(DynamicObject[] manuftechBills, String option);
}
