/*
 * Tests the incremental admin org sync task. It reads tsrbs_foreignorgmsgsync rows, applies each
 * one by its subscribeevent code to the foreign org tree, and queues sync records. The setup
 * builds foreign orgs 100 with children 110 and 120, and gives 120 the children 121 and 122. Each
 * message's JSON names an admin org version (aftervid) or an org (boid). The first test sends one
 * message per event code 1 to 5; the second covers per-message failures and the config switch that
 * makes the task throw.
 */
package kd.tsc.tsrbs.business.task.foreignadminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbs.BackEndTestBase;

class AdminorgIncreSyncTaskTest extends BackEndTestBase {

    private static final String MESSAGE = "tsrbs_foreignorgmsgsync";

    @BeforeEach
    void foreignTree() {
        mokaTenant();
        foreignOrg(100, "000001", null, "000001", "1");
        foreignOrg(110, "000002", 100L, "000001.000002", "1");
        foreignOrg(120, "000003", 100L, "000001.000003", "1");
        foreignOrg(121, "000004", 120L, "000001.000003.000004", "1");
        foreignOrg(122, "000005", 120L, "000001.000003.000005", "1");
    }

    private static long message(String event, long orgId, String content) {
        // Messages start at syncstatus "2". A processed one turns "1", while a failed one stays
        // "2" with errormsg set.
        return save(MESSAGE, "subscribeevent", event, "syncstatus", "2", "orgid", orgId, "msgcontent", content);
    }

    private static DynamicObject pending(long orgId) {
        // Asserts the org has exactly one record and returns it.
        DynamicObject[] records = all(SYN_RECORD, new QFilter("bizobj", "=", orgId));
        assertEquals(1, records.length);
        return records[0];
    }

    @Test
    void appliesEachEventAndQueuesPendingRecords() {
        // Version 2001 describes a new org 112 under 110, and version 2002 puts 121 under 110
        // instead of 120.
        adminOrg(2001, 112, "West", 110L, "3", "1");
        adminOrg(2002, 121, "Applied Lab", 110L, "3", "1");
        // 120 already has a record, and after the run it must still have exactly one.
        record(120, "1", "1", "000001");
        long[] messages = {
            message("1", 112, "{\"aftervid\": 2001}"),
            message("2", 121, "{\"billid\": 1, \"boid\": 121, \"name\": \"Applied Lab\"}"),
            message("3", 120, "{\"boid\": 120, \"name\": \"R and D\"}"),
            message("4", 122, "{\"boid\": 122}"),
            message("5", 110, "{\"boid\": 110, \"name\": \"Sales\"}")};

        runTask(AdminorgIncreSyncTask.class);

        for (long id : messages) {
            assertEquals("1", find(MESSAGE, id).getString("syncstatus"));
        }
        DynamicObject west = find(FOREIGN_ORG, 112);
        // West is added under 110 at level 3 as an enabled leaf, and 110 stops being a leaf.
        assertEquals(Arrays.asList("110", "3", "1", "West"), Arrays.asList(west.getString("parent.id"),
                west.getString("level"), west.getString("isleaf"), west.getString("name")));
        // Its long number is the parent's long number plus its generated number.
        assertEquals("000001.000002." + west.getString("number"), west.getString("longnumber"));
        assertEquals("0", find(FOREIGN_ORG, 110).getString("isleaf"));
        DynamicObject lab = find(FOREIGN_ORG, 121);
        // The event "2" message moves 121 under 110 at level 3.
        assertEquals(Arrays.asList(110L, 3L), Arrays.asList(lab.getLong("parent"), lab.getLong("level")));
        assertEquals("R and D", find(FOREIGN_ORG, 120).getString("name"));
        // The event "4" message disables 122 rather than removing it.
        assertEquals("0", find(FOREIGN_ORG, 122).getString("enable"));
        assertEquals("Sales", find(FOREIGN_ORG, 110).getString("name"));

        // The new org gets optype and status "1" with parent 000002. The moved org gets "2" with
        // its new parent, 120's record becomes optype and status "2", and the disabled org gets
        // "4" with parent 000003.
        assertEquals(Arrays.asList("1", "1", "000002"), Arrays.asList(pending(112).getString("optype"),
                pending(112).getString("synstatus"), pending(112).getString("parentnumber")));
        assertEquals(Arrays.asList("2", "2", "000002"), Arrays.asList(pending(121).getString("optype"),
                pending(121).getString("synstatus"), pending(121).getString("parentnumber")));
        assertEquals(Arrays.asList("2", "2"), Arrays.asList(pending(120).getString("optype"), pending(120).getString("synstatus")));
        assertEquals(Arrays.asList("4", "4", "000003"), Arrays.asList(pending(122).getString("optype"),
                pending(122).getString("synstatus"), pending(122).getString("parentnumber")));
        assertEquals("2", pending(110).getString("optype"));
    }

    @Test
    void unknownOrgOrParentFailsOnlyThatMessage() {
        // These versions name parents 555 and 556, which are not foreign orgs.
        adminOrg(2001, 112, "West", 555L, "3", "1");
        adminOrg(2002, 121, "Lab", 556L, "3", "1");
        long unknownOrg = message("3", 999, "{\"boid\": 999, \"name\": \"None\"}");
        long unknownParent = message("1", 112, "{\"aftervid\": 2001}");
        // Version 2999 does not exist, which yields the fixed error text checked below.
        long unknownVersion = message("1", 113, "{\"aftervid\": 2999}");
        long unknownNewParent = message("2", 121, "{\"billid\": 1, \"boid\": 121, \"name\": \"Lab\"}");
        long old = message("4", 122, "{\"boid\": 122}");
        DynamicObject oldMessage = find(MESSAGE, old);
        // Backdated ten days, that is 10 × 24 × 3600 × 1000 = 864,000,000 ms.
        oldMessage.set("createtime", new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        standin.Store.save(oldMessage);

        runTask(AdminorgIncreSyncTask.class);

        // Each lookup failure puts the missing id into errormsg.
        assertTrue(find(MESSAGE, unknownOrg).getString("errormsg").contains("999"));
        assertTrue(find(MESSAGE, unknownParent).getString("errormsg").contains("555"));
        assertEquals("invoke getOrgInfoByOrgVidForAdd fail", find(MESSAGE, unknownVersion).getString("errormsg"));
        assertTrue(find(MESSAGE, unknownNewParent).getString("errormsg").contains("556"));
        for (long id : new long[]{unknownOrg, unknownParent, unknownVersion, unknownNewParent, old}) {
            assertEquals("2", find(MESSAGE, id).getString("syncstatus"));
        }
        // None of the messages changed the tree: 122 stays enabled, 121 keeps parent 120, no org
        // is added and no record is queued.
        assertEquals("1", find(FOREIGN_ORG, 122).getString("enable"));
        assertEquals(120L, find(FOREIGN_ORG, 121).getLong("parent"));
        assertEquals(5, all(FOREIGN_ORG).length);
        assertEquals(0, all(SYN_RECORD).length);

        // autocreateforeign "2" makes the next run throw.
        save("tsrbd_foreignconfig", "autocreateforeign", "2");
        assertThrows(KDBizException.class, () -> runTask(AdminorgIncreSyncTask.class));
    }
}
