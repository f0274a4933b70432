/*
 * Adds queries by partner tenant, optionally narrowed to one root organization, on top of
 * HRBaseServiceHelper for an external organization binding entity. The Singleton enum holds one
 * shared instance bound to tsrbs_bindextternalorg.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 外部绑定组织查询工具
 */
public class ForeignBindExternalOrgHelper extends HRBaseServiceHelper {

    public ForeignBindExternalOrgHelper(String entityName) {
        super(entityName);
    }

    public DynamicObject queryByTenantId(long partnerTenantId) {
        // partnertenant is compared as a string because the binding rows store the tenant id as a
        // string.
        QFilter qFilter = new QFilter("partnertenant", QCP.equals, String.valueOf(partnerTenantId));
        return loadDynamicObject(qFilter);
    }

    public DynamicObject queryByTenantId(long partnerTenantId, long rootAdminOrgId) {
        QFilter qFilter = new QFilter("partnertenant", QCP.equals, String.valueOf(partnerTenantId));
        // Both filters must hold, so only the tenant's binding for that organization is returned.
        QFilter orgFilter = new QFilter("oreignadminorg.id", QCP.equals, rootAdminOrgId);
        return loadDynamicObject(new QFilter[]{qFilter, orgFilter});
    }

    public enum Singleton{
        INSTANCE;
        /**
         * The enum constant creates this instance once, when Singleton is first used.
         */
        private final ForeignBindExternalOrgHelper instance;

        Singleton(){
            instance = new ForeignBindExternalOrgHelper("tsrbs_bindextternalorg");
        }

        public ForeignBindExternalOrgHelper getInstance(){
            return instance;
        }
    }
}
