// Stand-in for the host platform: one error of an operation; toString gives its message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
