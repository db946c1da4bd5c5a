// Stand-in for the host platform: the interface of a business object.
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
    Object getPkValue();
}
