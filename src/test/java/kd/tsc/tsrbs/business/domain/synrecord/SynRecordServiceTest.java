/*
 * Tests the static SynRecordService helpers that keep sync records for foreign admin orgs per
 * partner tenant. They cover creating records from enabled bindings, finding the newest and
 * pending records, and deleting or retiring them. They also cover tenant and binding lookups,
 * counting and deleting synced org rows, and the callback that updates the synced org tree from
 * finished records. Every test starts from a foreign org tree 100 → 110 → 111 whose long numbers
 * join the ancestors' numbers with dots. Records come from the base class record helper, and
 * recordAt moves a record's opdate back so ordering by time can be checked.
 */
package kd.tsc.tsrbs.business.domain.synrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbs.BackEndTestBase;
import standin.Store;

class SynRecordServiceTest extends BackEndTestBase {

    /**
     * A second partner tenant id, used to show that one tenant's bindings, records and synced orgs
     * stay apart from another's.
     */
    private static final long OTHER_TENANT = 900002L;

    @BeforeEach
    void tree() {
        mokaTenant();
        foreignOrg(100, "000001", null, "000001", "1");
        foreignOrg(110, "000002", 100L, "000001.000002", "1");
        // The leaf 111 is saved with enable "0".
        foreignOrg(111, "000003", 110L, "000001.000002.000003", "0");
    }

    private static List<Long> ids(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getLong(field)).collect(Collectors.toList());
    }

    /**
     * Creates a record with optype "2" and the given status, then sets its opdate minutesAgo
     * minutes back; for example, 30 gives a date 1,800,000 ms before now.
     */
    private static long recordAt(long orgId, String synStatus, long minutesAgo) {
        long id = record(orgId, "2", synStatus, null);
        DynamicObject record = find(SYN_RECORD, id);
        record.set("opdate", new Date(System.currentTimeMillis() - minutesAgo * 60000));
        // The date is changed after the record helper already saved the row, so it must be saved
        // again to reach the store.
        Store.save(record);
        return id;
    }

    @Test
    void createsARecordPerEnabledBindingAndRefreshesTheLatestStatus() {
        save("tsrsc_partner_tenant", "id", OTHER_TENANT, "name", "Other", "partner", "Other", "enable", "1");
        // Three bindings on root 100: two enabled ones for the two tenants and a disabled one for
        // 900003.
        save(BINDING, "partnertenant", String.valueOf(TENANT_ID), "oreignadminorg", 100L, "enable", "1");
        save(BINDING, "partnertenant", String.valueOf(OTHER_TENANT), "oreignadminorg", 100L, "enable", "1");
        save(BINDING, "partnertenant", "900003", "oreignadminorg", 100L, "enable", "0");
        // Org 150's long number 0000011 starts with the text 000001 without lying below it in the
        // tree.
        foreignOrg(150, "0000011", null, "0000011", "1");

        SynRecordService.createSynRecordObj(Collections.singletonList(find(FOREIGN_ORG, 110)), "4");
        List<DynamicObject> records = Arrays.asList(all(SYN_RECORD));
        // One record per enabled binding that holds 110 through its ancestor 100, in binding
        // order. The disabled 900003 binding adds none.
        assertEquals(Arrays.asList(TENANT_ID, OTHER_TENANT), ids(records, "syntenant"));
        assertEquals(Arrays.asList("Moka", "Other"), records.stream().map(r -> r.getString("synsystem")).collect(Collectors.toList()));
        // The record takes the status passed in plus the number of 110's parent, and the org's
        // lastestsyncstatus is set to that same status.
        assertEquals(Arrays.asList("4", "000001"), Arrays.asList(records.get(0).getString("synstatus"), records.get(0).getString("parentnumber")));
        assertEquals("4", find(FOREIGN_ORG, 110).getString("lastestsyncstatus"));

        SynRecordService.saveSynRecordObj(Collections.singletonList(find(FOREIGN_ORG, 111)), "2");
        // Neither call adds a row: the first passes the disabled org 111 and the second an empty
        // status.
        SynRecordService.saveSynRecordObj(Collections.singletonList(find(FOREIGN_ORG, 110)), "");
        assertEquals(2, all(SYN_RECORD).length);

        SynRecordService.saveSynRecordObjWithNewOp(find(FOREIGN_ORG, 100), TENANT_ID);
        // The new-op save writes optype "1" records for 100 and 110 only, leaving out the disabled
        // 111 and org 150, which shares only a text prefix.
        assertEquals(Arrays.asList(100L, 110L), ids(Arrays.asList(all(SYN_RECORD, new QFilter("optype", "=", "1"))), "bizobj"));
        assertEquals("1", find(FOREIGN_ORG, 100).getString("lastestsyncstatus"));
    }

    @Test
    void eachOrgOfABatchGetsRecordsOnlyForTheBindingsThatHoldIt() {
        // Each binding holds a different subtree, so 110 is covered only by the first tenant and
        // 120 only by the other.
        foreignOrg(120, "000004", 100L, "000001.000004", "1");
        save(BINDING, "partnertenant", String.valueOf(TENANT_ID), "oreignadminorg", 110L, "enable", "1");
        save(BINDING, "partnertenant", String.valueOf(OTHER_TENANT), "oreignadminorg", 120L, "enable", "1");

        SynRecordService.saveSynRecordObj(Arrays.asList(find(FOREIGN_ORG, 110), find(FOREIGN_ORG, 120)), "4");

        List<DynamicObject> records = Arrays.asList(all(SYN_RECORD));
        // The batch yields one record per org, each for the tenant whose binding holds it, rather
        // than both tenants for both orgs.
        assertEquals(Arrays.asList(110L, 120L), ids(records, "bizobj"));
        assertEquals(Arrays.asList(TENANT_ID, OTHER_TENANT), ids(records, "syntenant"));
    }

    @Test
    void newestRecordPerOrgAndPendingListInLevelThenTimeOrder() {
        // Records dated 30, 10, 5 and 1 minutes ago. The 111 record is then given status "2".
        long oldSales = recordAt(110, "1", 30);
        long newSales = recordAt(110, "6", 10);
        long root = recordAt(100, "2", 5);
        recordAt(100, "5", 1);
        DynamicObject retired = find(SYN_RECORD, recordAt(111, "1", 20));
        retired.set("status", "2");
        Store.save(retired);

        // The newest record per org wins by opdate: for 110 the 10-minute one beats the 30-minute
        // one, and for 100 the 1-minute one with synstatus "5" wins.
        Map<Long, DynamicObject> newest = SynRecordService.getSynRecordObjByBizId(Arrays.asList(100L, 110L, 111L));
        assertEquals(newSales, newest.get(110L).getLong("id"));
        assertEquals("5", newest.get(100L).getString("synstatus"));
        // getSynRecordObjIds puts 110's newest record first.
        assertEquals(newSales, SynRecordService.getSynRecordObjIds(110L).get(0));

        // With org 0 the pending list spans all orgs. The synstatus "5" record and the status "2"
        // record are absent, and the rest come level first (root before 110), then oldest first
        // within a level.
        assertEquals(Arrays.asList(root, oldSales, newSales), ids(SynRecordService.getNotSynRecordObjList(TENANT_ID, 0L), "id"));
        // Passing 110 narrows the list to that org's records in the same order.
        assertEquals(Arrays.asList(oldSales, newSales), ids(SynRecordService.getNotSynRecordObjList(TENANT_ID, 110L), "id"));
        // The flag is true only for a tenant with pending records, and the other tenant has none.
        assertTrue(SynRecordService.getWaitSynDateByTenantId(TENANT_ID));
        assertFalse(SynRecordService.getWaitSynDateByTenantId(OTHER_TENANT));
        // The filter selects the foreign orgs with pending records, 100 and 110. When a tenant has
        // none it is null rather than an empty filter.
        assertEquals(Arrays.asList(100L, 110L), ids(Arrays.asList(all(FOREIGN_ORG, SynRecordService.getNotSynIdsFilter(TENANT_ID))), "id"));
        assertNull(SynRecordService.getNotSynIdsFilter(OTHER_TENANT));
    }

    @Test
    void deleteDropsPendingRecordsAndRetiresFinalOnes() {
        // Records with synstatus "2", "5" and "6" for this tenant, plus one for the other tenant.
        long pending = record(110, "2", "2", null);
        long done = record(110, "2", "5", null);
        long failed = record(110, "2", "6", null);
        long other = save(SYN_RECORD, "bizobj", 110L, "synstatus", "1", "status", "1", "syntenant", String.valueOf(OTHER_TENANT));

        SynRecordService.deleteSynRecord(Collections.singletonList(110L), TENANT_ID);

        // The "2" record is deleted, while the "5" and "6" records stay with status set to "2".
        // The other tenant's record keeps status "1".
        assertNull(find(SYN_RECORD, pending));
        assertEquals(Arrays.asList("2", "2", "1"), Arrays.asList(find(SYN_RECORD, done).getString("status"),
                find(SYN_RECORD, failed).getString("status"), find(SYN_RECORD, other).getString("status")));
        // No pending record is left for the tenant after the delete.
        assertFalse(SynRecordService.getWaitSynDateByTenantId(TENANT_ID));
    }

    @Test
    void tenantBindingAndSyncedOrgLookups() {
        // The binding's synchstatus "3" is what getBingDataSynStatus returns.
        long binding = save(BINDING, "partnertenant", String.valueOf(TENANT_ID), "oreignadminorg", 100L,
                "synchstatus", "3", "enable", "1");
        long record = record(110, "1", "1", null);
        save(SYN_ADMIN_ORG, "number", "000001", "longnumber", "000001", "tenantid", TENANT_ID);
        save(SYN_ADMIN_ORG, "number", "000002", "longnumber", "000001.000002", "tenantid", TENANT_ID);
        // The same root number under the other tenant, to check that counts and deletes stay
        // within one tenant.
        save(SYN_ADMIN_ORG, "number", "000001", "longnumber", "000001", "tenantid", OTHER_TENANT);

        // The tenant name is found by id and through a record's tenant. An unknown id gives an
        // empty string, not null.
        assertEquals(Arrays.asList("Partner tenant", "Moka", "1", "Partner tenant", ""), Arrays.asList(
                SynRecordService.getTenantNameById(TENANT_ID), SynRecordService.getSystemNameByTenantId(TENANT_ID),
                SynRecordService.getTenantStatusById(TENANT_ID), SynRecordService.getTenantNameByRecordId(record),
                SynRecordService.getTenantNameById(1L)));
        assertEquals(TENANT_ID, SynRecordService.getTenantById(TENANT_ID).getLong("id"));
        assertEquals("3", SynRecordService.getBingDataSynStatus(TENANT_ID));
        assertEquals("000001", SynRecordService.getAdminOrgIdByTenantId(TENANT_ID).getString("longnumber"));
        // judgeRoot finds the binding whose org is an ancestor of the given long number.
        // 0000011.000002 shares only a text prefix and matches nothing.
        assertEquals(binding, SynRecordService.judgeRoot(Collections.singletonList("000001.000002")).get(0).getLong("id"));
        assertTrue(SynRecordService.judgeRoot(Collections.singletonList("0000011.000002")).isEmpty());

        // The count takes a long number and its descendants: 000001 matches both of the tenant's
        // rows, and 000001.000002 matches only itself.
        assertEquals(2, SynRecordService.countSyndAdminOrg("000001", TENANT_ID));
        assertEquals(1, SynRecordService.countSyndAdminOrg("000001.000002", TENANT_ID));
        // Only this tenant's rows are deleted, and the other tenant's root survives.
        SynRecordService.deleteSyndAdminOrg(TENANT_ID);
        assertEquals(0, SynRecordService.countSyndAdminOrg("000001", TENANT_ID));
        assertEquals(1, SynRecordService.countSyndAdminOrg("000001", OTHER_TENANT));
    }

    @Test
    void callbackMovesExistingSyncedOrgsAndAddsNewOnes() {
        // Orgs 120 and 130 exist as foreign orgs but have no synced row yet.
        foreignOrg(120, "000004", 100L, "000001.000004", "1");
        foreignOrg(130, "000005", 120L, "000001.000004.000005", "1");
        DynamicObject bindingRow = find(BINDING, save(BINDING, "partnertenant", String.valueOf(TENANT_ID),
                "oreignadminorg", 100L, "enable", "1"));
        // The synced root reuses id 100, like the foreign root. Other rows get generated ids and
        // point at their parent row.
        long rootRow = save(SYN_ADMIN_ORG, "id", 100L, "number", "000001", "longnumber", "000001", "level", "1", "tenantid", TENANT_ID);
        long salesRow = save(SYN_ADMIN_ORG, "number", "000002", "longnumber", "000001.000002", "parent", rootRow, "level", "2", "tenantid", TENANT_ID);
        long eastRow = save(SYN_ADMIN_ORG, "number", "000003", "longnumber", "000001.000002.000003", "parent", salesRow, "level", "3", "tenantid", TENANT_ID, "enable", "1");
        long eastChildRow = save(SYN_ADMIN_ORG, "number", "000006", "longnumber", "000001.000002.000003.000006", "parent", eastRow, "level", "4", "tenantid", TENANT_ID);
        // Finished ("5") records for 111 under parent 000001 with optype "2", for new orgs 120 and
        // 130, and for 110 with optype "4". Root 100 gets a failed ("6") record.
        long moveEast = record(111, "2", "5", "000001");
        record(120, "1", "5", "000001");
        record(130, "1", "5", "000004");
        long disableSales = record(110, "4", "5", "000001");
        long failed = record(100, "2", "6", null);
        List<DynamicObject> records = Arrays.stream(new long[]{moveEast, disableSales, failed})
                .mapToObj(id -> find(SYN_RECORD, id)).collect(Collectors.toList());
        // The optype "1" records go after the others, and 130's record still finds the row created
        // for 120 in the same call.
        records.addAll(Arrays.asList(all(SYN_RECORD, new QFilter("optype", "=", "1"))));

        SynRecordService.synCallbackUpdate(SynRecordService.getTenantById(TENANT_ID), records, bindingRow);

        DynamicObject research = all(SYN_ADMIN_ORG, new QFilter("number", "=", "000004"))[0];
        DynamicObject lab = all(SYN_ADMIN_ORG, new QFilter("number", "=", "000005"))[0];
        // A new row hangs from the row whose number is its record's parentnumber. So 000004 gets
        // the root row, and 000005 gets the row just made for 000004.
        assertEquals(Arrays.asList(rootRow, "000001.000004"), Arrays.asList(research.getLong("parent"), research.getString("longnumber")));
        assertEquals(Arrays.asList(research.getLong("id"), "000001.000004.000005"), Arrays.asList(lab.getLong("parent"), lab.getString("longnumber")));
        DynamicObject east = find(SYN_ADMIN_ORG, eastRow);
        // East takes the root as parent, and its long number is rebuilt as 000001 + 000003. Its
        // child's long number follows the new prefix.
        assertEquals(Arrays.asList(rootRow, "000001.000003"), Arrays.asList(east.getLong("parent"), east.getString("longnumber")));
        assertEquals("000001.000003.000006", find(SYN_ADMIN_ORG, eastChildRow).getString("longnumber"));
        // Optype "4" disables the sales row rather than deleting it, so the table ends with the
        // four original rows plus two new ones.
        assertEquals("0", find(SYN_ADMIN_ORG, salesRow).getString("enable"));
        assertEquals(6, all(SYN_ADMIN_ORG).length);
        // The failed record sets the root foreign org's lastestsyncstatus to "6".
        assertEquals("6", find(FOREIGN_ORG, 100).getString("lastestsyncstatus"));
    }

    @Test
    void callbackRewritesTheRowsBelowAnOrgMovedUnderANewOrg() {
        foreignOrg(120, "000004", 100L, "000001.000004", "1");
        // Before the callback, 111 is moved in the foreign tree under 120, and 112 is added below
        // it.
        DynamicObject moved = find(FOREIGN_ORG, 111);
        moved.set("parent", 120L);
        moved.set("longnumber", "000001.000004.000003");
        Store.save(moved);
        foreignOrg(112, "000006", 111L, "000001.000004.000003.000006", "1");
        DynamicObject bindingRow = find(BINDING, save(BINDING, "partnertenant", String.valueOf(TENANT_ID),
                "oreignadminorg", 100L, "enable", "1"));
        long rootRow = save(SYN_ADMIN_ORG, "id", 100L, "number", "000001", "longnumber", "000001", "level", "1", "tenantid", TENANT_ID);
        long salesRow = save(SYN_ADMIN_ORG, "number", "000002", "longnumber", "000001.000002", "parent", rootRow, "level", "2", "tenantid", TENANT_ID);
        long eastRow = save(SYN_ADMIN_ORG, "number", "000003", "longnumber", "000001.000002.000003", "parent", salesRow, "level", "3", "tenantid", TENANT_ID);
        long eastChildRow = save(SYN_ADMIN_ORG, "number", "000006", "longnumber", "000001.000002.000003.000006", "parent", eastRow, "level", "4", "tenantid", TENANT_ID);
        // A row with no parent that no record refers to.
        long orphanRow = save(SYN_ADMIN_ORG, "number", "000007", "longnumber", "000001.000007", "level", "2", "tenantid", TENANT_ID);
        // The 120 record comes first, so its new row exists when the 111 record asks for parent
        // 000004.
        List<DynamicObject> records = Arrays.asList(find(SYN_RECORD, record(120, "1", "5", "000001")),
                find(SYN_RECORD, record(111, "2", "5", "000004")));

        SynRecordService.synCallbackUpdate(SynRecordService.getTenantById(TENANT_ID), records, bindingRow);

        DynamicObject research = all(SYN_ADMIN_ORG, new QFilter("number", "=", "000004"))[0];
        DynamicObject east = find(SYN_ADMIN_ORG, eastRow);
        // East moves under the new 000004 row, and its long number and its child's are rewritten
        // below that org.
        assertEquals(Arrays.asList(research.getLong("id"), "000001.000004.000003"), Arrays.asList(east.getLong("parent"), east.getString("longnumber")));
        assertEquals("000001.000004.000003.000006", find(SYN_ADMIN_ORG, eastChildRow).getString("longnumber"));
        // The orphan's parent stays 0.
        assertEquals(0L, find(SYN_ADMIN_ORG, orphanRow).getLong("parent"));
    }

    @Test
    void setChildrenLongNumberRewritesTheRowsBelowTheMovedOrg() {
        // Rows built in memory and never saved, since setChildrenLongNumber changes only the
        // objects passed to it.
        DynamicObject moved = new DynamicObject(SYN_ADMIN_ORG);
        moved.set("number", "B02");
        moved.set("longnumber", "R.A01.B02");
        DynamicObject child = new DynamicObject(SYN_ADMIN_ORG);
        child.set("number", "C03");
        child.set("longnumber", "R.X.B02.C03");
        DynamicObject sibling = new DynamicObject(SYN_ADMIN_ORG);
        sibling.set("longnumber", "R.X.B021");
        DynamicObject[] rows = {moved, child, sibling};

        // Only rows below segment B02 change: R.X.B02.C03 becomes R.A01.B02.C03. The moved row
        // keeps its value, and R.X.B021, whose segment merely starts with B02, is untouched.
        SynRecordService.setChildrenLongNumber(rows, "R.A01.B02", "B02");
        assertEquals(Arrays.asList("R.A01.B02", "R.A01.B02.C03", "R.X.B021"), Arrays.asList(moved.getString("longnumber"),
                child.getString("longnumber"), sibling.getString("longnumber")));

        // With a map keyed by number, the child takes the long number of the mapped foreign org
        // 111 instead of a rebuilt one.
        SynRecordService.setChildrenLongNumber(rows, Collections.singletonMap("C03", find(FOREIGN_ORG, 111)), "B02");
        assertEquals(Arrays.asList("R.A01.B02", "000001.000002.000003"), Arrays.asList(moved.getString("longnumber"), child.getString("longnumber")));
    }
}
