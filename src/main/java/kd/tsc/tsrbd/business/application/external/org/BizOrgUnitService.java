/*
 * Business org unit queries of the base-data part: the root org of the platform's org service.
 */
package kd.tsc.tsrbd.business.application.external.org;

import kd.bos.org.service.OrgService;

/**
 * 业务组织服务
 */
public class BizOrgUnitService {

    public static long getRootOrgId() {
        return new OrgService().getRootOrgId();
    }

    private BizOrgUnitService() {
    }
}
