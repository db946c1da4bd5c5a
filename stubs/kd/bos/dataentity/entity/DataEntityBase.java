// Stand-in for the host platform: the base class of a business object.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements IDataEntityBase {
    @Override
    public abstract Object getPkValue();
}
