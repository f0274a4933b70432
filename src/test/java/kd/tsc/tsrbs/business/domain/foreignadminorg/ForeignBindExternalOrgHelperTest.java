/*
 * Checks the two binding lookups of ForeignBindExternalOrgHelper: by tenant alone, and by tenant
 * and root foreign org.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.tsc.tsrbs.BackEndTestBase;

class ForeignBindExternalOrgHelperTest extends BackEndTestBase {

    @Test
    void findsTheBindingByTenantAndByTenantAndRootOrg() {
        foreignOrg(100, "000001", null, "000001", "1");
        foreignOrg(200, "000002", null, "000002", "1");
        // A binding of another tenant to the same root, so that the lookups must also filter on
        // tenant.
        save(BINDING, "partnertenant", "42", "oreignadminorg", 100L, "enable", "1");
        long other = save(BINDING, "partnertenant", String.valueOf(TENANT_ID), "oreignadminorg", 100L, "enable", "1");
        long bound = save(BINDING, "partnertenant", String.valueOf(TENANT_ID), "oreignadminorg", 200L, "enable", "1");
        ForeignBindExternalOrgHelper helper = ForeignBindExternalOrgHelper.Singleton.INSTANCE.getInstance();

        // The tenant-only lookup gives one of the tenant's bindings.
        assertEquals(String.valueOf(TENANT_ID), helper.queryByTenantId(TENANT_ID).getString("partnertenant"));
        // With a root org given, the tenant's binding to that root is returned.
        assertEquals(bound, helper.queryByTenantId(TENANT_ID, 200L).getLong("id"));
        assertEquals(other, helper.queryByTenantId(TENANT_ID, 100L).getLong("id"));
        // A tenant with no binding to that root, or with no binding at all, gives null.
        assertNull(helper.queryByTenantId(TENANT_ID, 300L));
        assertNull(helper.queryByTenantId(7L));
    }
}
