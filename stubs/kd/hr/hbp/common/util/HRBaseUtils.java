/*
 * Stand-in for the HR layer's base utilities: fills the system fields from the request context.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public final class HRBaseUtils {

    private HRBaseUtils() {
    }

    public static void setSysField(DynamicObject dataEntity) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        dataEntity.set("creator", userId);
        dataEntity.set("createtime", now);
        dataEntity.set("modifier", userId);
        dataEntity.set("modifytime", now);
    }
}
