/*
 * Builds the operation option that the automatic save, submit and audit calls share, setting the
 * three flags as the string true rather than a boolean.
 */
package kd.mmc.sfc.common.utils;

import kd.bos.dataentity.OperateOption;

/**
 * 操作选项工具
 */
public class OperationResultUtils {

    /**
     * 无人值守的操作选项：忽略警告和交互，具有权限
     * @return 操作选项
     */
    public static OperateOption createOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        return operateOption;
    }
}
