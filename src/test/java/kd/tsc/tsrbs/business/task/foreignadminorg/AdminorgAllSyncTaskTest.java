/*
 * Runs the full admin org sync task over an admin tree and checks the foreign org tree, sync
 * records and binding it leaves. The setup has an enabled chain 100 → 110 → 111, a disabled org
 * 130, and an enabled level-2 org 140 with no parent. The tests cover a rerun adding nothing, the
 * config switch that stops the task, a missing partner tenant, and orgs that already exist as
 * foreign orgs.
 */
package kd.tsc.tsrbs.business.task.foreignadminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbs.BackEndTestBase;

class AdminorgAllSyncTaskTest extends BackEndTestBase {

    @BeforeEach
    void adminOrgTree() {
        mokaTenant();
        adminOrg(1001, 100, "Group", null, "1", "1");
        adminOrg(1002, 110, "Sales", 100L, "2", "1");
        adminOrg(1003, 111, "East", 110L, "3", "1");
        adminOrg(1004, 130, "Closed", 100L, "2", "0");
        adminOrg(1005, 140, "Orphan", null, "2", "1");
    }

    @Test
    void buildsTheForeignTreeWithRecordsAndOneBindingAndAddsNothingOnRerun() {
        runTask(AdminorgAllSyncTask.class);

        // Only 100, 110 and 111 are copied. The disabled org and the parentless level-2 org are
        // not.
        assertEquals(3, all(FOREIGN_ORG).length);
        DynamicObject root = find(FOREIGN_ORG, 100);
        DynamicObject sales = find(FOREIGN_ORG, 110);
        DynamicObject east = find(FOREIGN_ORG, 111);
        // The leaf's long number joins the three generated numbers with dots, and its full name
        // joins the names the same way.
        assertEquals(String.join(".", root.getString("number"), sales.getString("number"), east.getString("number")),
                east.getString("longnumber"));
        assertEquals("Group.Sales.East", east.getString("fullname"));
        assertEquals(Arrays.asList("0", "0", "1"),
                Arrays.asList(root.getString("isleaf"), sales.getString("isleaf"), east.getString("isleaf")));
        // The new foreign org has one entry row pointing back at its admin org.
        DynamicObjectCollection entries = east.getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(111L, entries.get(0).getLong("realadminorg"));

        DynamicObject[] records = all(SYN_RECORD);
        assertEquals(3, records.length);
        for (DynamicObject record : records) {
            assertEquals("1", record.getString("optype"));
            assertEquals(String.valueOf(TENANT_ID), record.getString("syntenant"));
        }
        // Each record has optype "1" for the tenant, and the one for 110 carries its parent's
        // number.
        assertEquals(root.getString("number"), all(SYN_RECORD, new QFilter("bizobj", "=", 110L))[0].getString("parentnumber"));
        DynamicObject[] bindings = all(BINDING);
        assertEquals(1, bindings.length);
        assertEquals(100L, bindings[0].getLong("oreignadminorg.id"));

        // A second run leaves all three counts as they were.
        runTask(AdminorgAllSyncTask.class);
        assertEquals(Arrays.asList(3, 3, 1),
                Arrays.asList(all(FOREIGN_ORG).length, all(SYN_RECORD).length, all(BINDING).length));
    }

    @Test
    void autoCreateSwitchedOffThrowsAndWritesNothing() {
        // Config value "2" for autocreateforeign makes the task throw before writing anything.
        save("tsrbd_foreignconfig", "autocreateforeign", "2");

        assertThrows(KDBizException.class, () -> runTask(AdminorgAllSyncTask.class));
        assertEquals(0, all(FOREIGN_ORG).length + all(SYN_RECORD).length + all(BINDING).length);
    }

    @Test
    void withoutAMokaTenantBuildsTheOrgsWithoutRecordsOrBinding() {
        // Deletes every partner tenant row, so the orgs are still built but no records or binding
        // are made.
        standin.Store.delete("tsrsc_partner_tenant", QFilter.of("1=1").toArray());

        runTask(AdminorgAllSyncTask.class);
        assertEquals(Arrays.asList(3, 0, 0), Arrays.asList(all(FOREIGN_ORG).length, all(SYN_RECORD).length, all(BINDING).length));
    }

    @Test
    void existingOrgsKeepTheirDefaultEntryAndGetOnlyMissingRecords() {
        // Root 100 already exists with an extra non-default entry for 999, and 110 already exists
        // with a finished record.
        foreignOrg(100, "000001", null, "000001", "1");
        DynamicObject root = find(FOREIGN_ORG, 100);
        DynamicObject extra = root.getDynamicObjectCollection("entryentity").addNew();
        extra.set("realadminorg", 999L);
        extra.set("isdefaultadminorg", "0");
        standin.Store.save(root);
        foreignOrg(110, "000002", 100L, "000001.000002", "1");
        long salesRecord = record(110, "1", "5", null);

        runTask(AdminorgAllSyncTask.class);

        List<Long> realOrgs = Arrays.asList(find(FOREIGN_ORG, 100).getDynamicObjectCollection("entryentity")
                .stream().map(entry -> entry.getLong("realadminorg")).toArray(Long[]::new));
        // After the run, the root's only entry is the one for admin org 100.
        assertEquals(Arrays.asList(100L), realOrgs);
        // The existing record keeps synstatus "5" and gets its parentnumber filled. No second
        // record is made for 110.
        DynamicObject synced = find(SYN_RECORD, salesRecord);
        assertEquals("5", synced.getString("synstatus"));
        assertEquals("000001", synced.getString("parentnumber"));
        assertEquals(1, all(SYN_RECORD, new QFilter("bizobj", "=", 110L)).length);
        Map<Long, String> statusByOrg = new HashMap<>();
        for (DynamicObject record : all(SYN_RECORD)) {
            statusByOrg.put(record.getLong("bizobj.id"), record.getString("synstatus"));
        }
        // East, newly created in this run, gets a record with synstatus "1".
        assertEquals("1", statusByOrg.get(111L));
    }
}
