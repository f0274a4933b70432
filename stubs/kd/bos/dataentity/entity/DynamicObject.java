/*
 * Stand-in for the platform's data entity: a row of one entity held as field values. A reference
 * field (per the entity schema) keeps the referenced row's id and loads that row on first read;
 * a dotted name reads through it, and "x.id" on a bare id gives the id. Entry collections are
 * kept with their row.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Store;

/**
 * In this stub, values live in a map and referenced rows come from standin.Store. fromRow and
 * toRow convert to and from plain rows, with references kept as ids and entries as lists.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Object parent;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** Builds a detached object from a stored row. */
    public static DynamicObject fromRow(String entityName, Map<String, Object> row) {
        DynamicObject dy = new DynamicObject(entityName);
        row.forEach((name, value) -> {
            if (value instanceof List) {
                DynamicObjectCollection entries = dy.getDynamicObjectCollection(name);
                for (Object entryRow : (List<?>) value) {
                    DynamicObject entry = fromRow(entries.getEntityName(), (Map<String, Object>) entryRow);
                    entry.setParent(dy);
                    entries.add(entry);
                }
            } else {
                dy.set(name, value);
            }
        });
        dy.dataEntityState.setFromDatabase(true);
        return dy;
    }

    /** The stored form of this object: references as ids, localized text as text, entries as rows. */
    public Map<String, Object> toRow() {
        Map<String, Object> row = new LinkedHashMap<>();
        values.forEach((name, value) -> {
            if (value instanceof DynamicObject) {
                row.put(name, Store.toLong(((DynamicObject) value).getPkValue()));
            } else if (value instanceof LocaleString) {
                row.put(name, value.toString());
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> entryRows = new java.util.ArrayList<>();
                ((DynamicObjectCollection) value).forEach(entry -> entryRows.add(entry.toRow()));
                row.put(name, entryRows);
            } else {
                row.put(name, value);
            }
        });
        return row;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object raw = values.get(head);
            // When the stored value is a bare id, "x.id" returns that id without a Store lookup.
            // Other dotted names load the reference first.
            if (!(raw instanceof DynamicObject) && "id".equals(rest)) {
                return raw;
            }
            Object ref = get(head);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : null;
        }
        Object value = values.get(name);
        String refEntity = Store.refEntity(entityName, name);
        if (refEntity == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        DynamicObject ref = Store.find(refEntity, Store.toLong(value));
        // If Store cannot find a row for a stored id, the read gives null and the id stays in
        // place, so each later read looks it up again.
        if (ref != null) {
            values.put(name, ref);
        }
        return ref;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && Store.refEntity(entityName, name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
        }
        boolean id = "id".equals(name) || Store.refEntity(entityName, name) != null;
        values.put(name, id && !(value instanceof DynamicObject) ? Store.toLong(value) : value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }

    public long getLong(String name) {
        Long value = Store.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection(this, key));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    @Override
    public String toString() {
        return entityName + toRow();
    }
}
