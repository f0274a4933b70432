/*
 * Stand-in for the HR layer's entity helper: reads and writes the rows of one entity in the
 * in-memory store. Reads give detached copies of whole rows; save and update insert or replace by
 * id.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.select(entityName, filters, null);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne(null, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        // selectFields is ignored, so whole rows come back, whereas the platform loads only the
        // listed fields.
        return Store.select(entityName, filters, orderBy);
    }

    public DynamicObject queryOne(Object pk) {
        return loadDynamicObject(new QFilter("id", "=", pk));
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter}, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] result = query(selectFields, filters, orderBy);
        return result.length == 0 ? null : result[0];
    }

    public boolean isExists(Object pk) {
        return queryOne(pk) != null;
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return loadDynamicObject(filters) != null;
    }

    public int count(String entityName, QFilter[] filters) {
        return Store.select(entityName, filters, null).length;
    }

    public void save(DynamicObjectCollection dynamicObjects) {
        save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    public void save(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            Store.save(dynamicObject);
        }
    }

    public void saveOne(DynamicObject dynamicObject) {
        Store.save(dynamicObject);
    }

    public void update(DynamicObject[] dynamicObjects) {
        save(dynamicObjects);
    }

    public void updateOne(DynamicObject dynamicObject) {
        Store.save(dynamicObject);
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, filters);
    }
}
