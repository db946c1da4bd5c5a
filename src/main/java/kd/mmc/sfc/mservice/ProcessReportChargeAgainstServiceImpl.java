package kd.mmc.sfc.mservice;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @description: 工序委外接收联动冲销工序报工
 */
public class ProcessReportChargeAgainstServiceImpl {

    /**
     * @description: 走工序冲销逻辑
     * @param map   工序报工单和对应的分录id
     * @param loadMapping   分录id和对应的待冲销数据及序号
     */
    public void chargeAgainstProcessReport(Map<Long, Set<Long>> map, Map<Long, Map<DynamicObject, String>> loadMapping) {

        StringJoiner errors = new StringJoiner("\n");
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {

            Set<Long> value = entry.getValue();

            for (Long entryId : value) {

                OperateOption operateOption = createOperateOption(entryId);

                // The loop's own report bill is sent on each call, while the entry id travels in
                // the option. This means one operation is run per entry, not once per bill.
                OperationResult operationResult = OperationServiceHelper.executeOperate("chargeagainst", "sfc_processreportbill", new Object[]{entry.getKey()}, operateOption);

                // Linked charge-against runs only after this entry's operation succeeds. A failed
                // result is kept, the loop continues, and the failures are thrown at the end.
                if (operationResult.isSuccess()) {

                    //按分录id取出需要联动冲销的数据
                    Map<DynamicObject, String> entryMapping = loadMapping.get(entryId);

                    String msg = ResManager.loadKDString("工序委外接收联动冲销","ProcessReportChargeAgainstServiceImpl_1", "mmc-sfc-mservice", new Object[0]);

                    for (Map.Entry<DynamicObject, String> entity : entryMapping.entrySet()) {

                        String seq = entity.getValue();
                        DynamicObject key = entity.getKey();
                        // The same timestamp is not guaranteed for both date arguments, because
                        // each one is created with its own new Date().
                        ChargeAgainstUtil.startCaService(key, seq, msg, new Date(), new Date());
                    }
                } else {
                    errors.add(OrderOpUtils.getErrDetail(operationResult));
                }
            }
        }
        if (errors.length() != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("冲销失败：%s", "ProcessReportChargeAgainstServiceImpl_2", "mmc-sfc-mservice", new Object[0]), errors));
        }
    }

    private OperateOption createOperateOption(Long entryId) {

        // A null entry id is sent as "0" instead of the text "null".
        if( entryId == null) {
            entryId = 0L;
        }

        OperateOption operateOption = OperateOption.create();
        // The operation is set to ignore warnings, interaction and validation, and to run with the
        // rights flag set, so no user prompt can interrupt the loop.
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("entryid", String.valueOf(entryId));

        return operateOption;
    }
}
