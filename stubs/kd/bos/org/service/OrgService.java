/*
 * Stand-in for the platform's org service: the root org is the admin org without a parent in the
 * HR master-data replacement.
 */
package kd.bos.org.service;

import standin.server.AdminOrgMasterData;

public class OrgService {

    public long getRootOrgId() {
        return AdminOrgMasterData.getRootOrgId();
    }
}
