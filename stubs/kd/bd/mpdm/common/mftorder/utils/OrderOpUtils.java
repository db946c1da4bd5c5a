// Replacement for the other module of this program (kd.bd.mpdm): the error text of an operation result.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果工具
 */
public class OrderOpUtils {

    /**
     * 操作失败的详细原因
     * @param result 操作结果
     * @return 各条错误信息换行连接，没有时为结果信息
     */
    public static String getErrDetail(OperationResult result) {
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos == null || infos.isEmpty()) {
            return result.getMessage();
        }
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
