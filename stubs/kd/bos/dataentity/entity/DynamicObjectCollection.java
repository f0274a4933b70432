/*
 * Stand-in for the platform's entry collection: the entry rows of one owner object.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Entries get the entity name owner.field, and addNew sets the owner as parent.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObject owner;
    private final String entityName;

    public DynamicObjectCollection() {
        this(null, null);
    }

    DynamicObjectCollection(DynamicObject owner, String name) {
        this.owner = owner;
        this.entityName = owner == null ? name : owner.getEntityName() + "." + name;
    }

    String getEntityName() {
        return entityName;
    }

    public DynamicObject addNew() {
        DynamicObject entry = new DynamicObject(entityName);
        entry.setParent(owner);
        add(entry);
        return entry;
    }
}
