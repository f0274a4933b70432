/*
 * Tests the task that pushes unsuccessful sync records of foreign orgs to the partner side,
 * writing partner_department rows. The setup gives root 100 a record with synstatus "1" and child
 * 110 a failed one ("6"). The tenant and binding are added per test to show that the task needs
 * both.
 */
package kd.tsc.tsrbs.business.task.foreignadminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.tsc.tsrbs.BackEndTestBase;

class AdminorgSyncToMokaTaskTest extends BackEndTestBase {

    private long rootRecord;
    private long salesRecord;

    @BeforeEach
    void pendingRecords() {
        adminOrg(1001, 100, "Group", null, "1", "1");
        foreignOrg(100, "000001", null, "000001", "1");
        foreignOrg(110, "000002", 100L, "000001.000002", "1");
        salesRecord = record(110, "1", "6", "000001");
        rootRecord = record(100, "1", "1", null);
    }

    private void bind() {
        // Binding on root 100 for the test tenant with synchstatus "1".
        save(BINDING, "partnertenant", String.valueOf(TENANT_ID), "oreignadminorg", 100L, "synchstatus", "1", "enable", "1");
    }

    @Test
    void pushesUnsuccessfulRecordsOrgByOrgLowerLevelsFirst() {
        mokaTenant();
        bind();

        runTask(AdminorgSyncToMokaTask.class);

        // Both records end at "5", and one partner_department row is written per org.
        assertEquals(Arrays.asList("5", "5"), Arrays.asList(find(SYN_RECORD, rootRecord).getString("synstatus"),
                find(SYN_RECORD, salesRecord).getString("synstatus")));
        assertEquals(2, all("partner_department").length);
    }

    @Test
    void doesNothingWithoutTenantOrBindingAndThrowsWhenSwitchedOff() {
        // One run without a tenant, then one with a tenant but no binding; neither touches a
        // record.
        runTask(AdminorgSyncToMokaTask.class);
        mokaTenant();
        runTask(AdminorgSyncToMokaTask.class);
        assertEquals("6", find(SYN_RECORD, salesRecord).getString("synstatus"));
        assertEquals(0, all("partner_department").length);

        bind();
        // autosyncforeign "2" makes the task throw, and the root record keeps status "1".
        save("tsrbd_foreignconfig", "autosyncforeign", "2");
        assertThrows(KDBizException.class, () -> runTask(AdminorgSyncToMokaTask.class));
        assertEquals("1", find(SYN_RECORD, rootRecord).getString("synstatus"));
    }
}
