// Replacement for the other module of this program (kd.bd.mpdm): the custom formula function library.
package kd.bd.mpdm.common.manuftech.utils;

/**
 * 客制化计算公式函数库，注册到公式引擎；当前公式没有调用其中的函数。
 */
public class SFCCustFormulaFuntions {
}
