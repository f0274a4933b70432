/*
 * Stand-in for the platform's business data helper: a new, empty object of an entity.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
