/*
 * Declares one contract: push a batch of added or enabled admin-org objects for incremental sync.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAdminorgIncreSyncService {
    /**
     * 新增或启用默认自动推送指定的行政组织
     * @param adminOrgObjs
     */
    void adminorgIncreSyncToMoka(DynamicObject[] adminOrgObjs);
}
