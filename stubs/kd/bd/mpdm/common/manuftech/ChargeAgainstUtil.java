// Replacement for the other module of this program (kd.bd.mpdm): charge-against through the host operation.
package kd.bd.mpdm.common.manuftech;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 冲销工具
 */
public class ChargeAgainstUtil {

    /**
     * 冲销单据的指定分录
     * @param obj 待冲销单据
     * @param seq 分录序号
     * @param msg 冲销原因
     * @param caDate 冲销日期
     * @param bookDate 记账日期
     * @return 操作结果
     */
    public static OperationResult startCaService(DynamicObject obj, String seq, String msg, Date caDate, Date bookDate) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("entryseq", seq);
        option.setVariableValue("careason", msg);
        option.setVariableValue("cadate", String.valueOf(caDate.getTime()));
        option.setVariableValue("bookdate", String.valueOf(bookDate.getTime()));
        return OperationServiceHelper.executeOperate("chargeagainst", obj.getDataEntityType().getName(),
                new Object[]{obj.getPkValue()}, option);
    }
}
