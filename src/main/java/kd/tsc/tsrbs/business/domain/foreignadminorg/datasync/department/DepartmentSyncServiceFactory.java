/*
 * Gives the department sync service of a partner type, the tenant's tpdatanum.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.DepartmentSyncMkConstance;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.DepartmentSyncMkService;

/**
 * 第三方部门同步服务工厂
 */
public class DepartmentSyncServiceFactory {

    /**
     * Builds a new service on each call. The partner type is compared to the constant exactly as
     * given, so its case and spacing must match.
     */
    public static IDepartmentSyncService getDepartmentSyncService(String partnerType) {
        if (DepartmentSyncMkConstance.PARTNER_TYPE.equals(partnerType)) {
            return new DepartmentSyncMkService();
        }
        // A null or unsupported type ends here in a business exception, and the type is put into
        // the message's {0} slot.
        throw new KDBizException(ResManager.loadKDString("不支持的生态伙伴类型：{0}", "DepartmentSyncServiceFactory_0", "tsc-tsrbs-business", partnerType));
    }
}
