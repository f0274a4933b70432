/*
 * Stand-in for the platform's code rules: a new fixed-width number per entity.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return Store.nextNumber(entityName);
    }
}
