/*
 * Queries the synced organisation rows of a partner tenant on top of HRBaseServiceHelper for
 * tsrbs_synadminorg. The Singleton enum holds one shared instance.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 已同步外部组织查询工具
 */
public class ForeignSynAdminOrgHelper extends HRBaseServiceHelper {

    public ForeignSynAdminOrgHelper(String entityName) {
        super(entityName);
    }

    /**
     * 查询租户下已同步的外部组织
     */
    public DynamicObject[] queryByTenantIdAndFullName(DynamicObject partnerTenantObj, List<DynamicObject> synList) {
        return loadDynamicObjectArray(new QFilter("tenantid", QCP.equals, partnerTenantObj.getPkValue()).toArray());
    }

    public enum Singleton {
        INSTANCE;

        private final ForeignSynAdminOrgHelper instance;

        Singleton() {
            instance = new ForeignSynAdminOrgHelper("tsrbs_synadminorg");
        }

        public ForeignSynAdminOrgHelper getInstance() {
            return instance;
        }
    }
}
