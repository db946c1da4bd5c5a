// Stand-in for the host platform: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;
    private DynamicObject owner;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry"), null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject owner) {
        this.rowType = rowType;
        this.owner = owner;
    }

    void setOwner(DynamicObject owner) {
        this.owner = owner;
        forEach(row -> row.setParent(owner));
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (owner != null) {
            row.setParent(owner);
        }
        return super.add(row);
    }
}
