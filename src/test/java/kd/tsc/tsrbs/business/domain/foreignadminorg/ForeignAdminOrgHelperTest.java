/*
 * Checks ForeignAdminOrgHelper against Store rows: making the foreign org root from the admin org
 * master data, lookups by number and by long number, the head-info form parameter, and the level
 * shift under an edited org. The root tests need an admin org row with no parent. The tree tests
 * use three orgs whose long numbers nest with dots.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.tsc.tsrbs.BackEndTestBase;

class ForeignAdminOrgHelperTest extends BackEndTestBase {

    @Test
    void createsTheRootWithRecordAndBindingForTheMokaTenant() {
        // Two master-data versions: Group has no parent and is the root, and Sales sits under boid
        // 100.
        mokaTenant();
        adminOrg(1001, 100, "Group", null, "1", "1");
        adminOrg(1002, 110, "Sales", 100L, "2", "1");

        // Only the parentless Group becomes a foreign org, and it is saved under its boid 100, not
        // its version id 1001.
        assertTrue(ForeignAdminOrgHelper.createForeignAdminOrgRoot());

        DynamicObject root = find(FOREIGN_ORG, 100);
        assertEquals(Arrays.asList("Group", "1", "1", "Group"), Arrays.asList(root.getString("name"),
                root.getString("level"), root.getString("enable"), root.getString("fullname")));
        // For the root, the long number equals its own number.
        assertEquals(root.getString("number"), root.getString("longnumber"));
        assertEquals(1, root.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, all(FOREIGN_ORG).length);
        // Because the partner tenant exists, one insert record (optype 1) for that tenant and one
        // binding to the root are also made.
        DynamicObject[] records = all(SYN_RECORD);
        assertEquals(1, records.length);
        assertEquals(Arrays.asList(100L, "1", String.valueOf(TENANT_ID)), Arrays.asList(records[0].getLong("bizobj.id"),
                records[0].getString("optype"), records[0].getString("syntenant")));
        assertEquals(100L, all(BINDING)[0].getLong("oreignadminorg.id"));
        assertTrue(ForeignAdminOrgHelper.isExistRootAdminOrg());
    }

    @Test
    void rootWithoutTenantOrMasterData() {
        // With no master data there is nothing to copy, so creation reports false and saves
        // nothing.
        assertFalse(ForeignAdminOrgHelper.createForeignAdminOrgRoot());
        assertFalse(ForeignAdminOrgHelper.isExistRootAdminOrg());
        assertEquals(0, all(FOREIGN_ORG).length);

        adminOrg(1001, 100, "Group", null, "1", "1");
        // Without a tenant the root is still made, but no record or binding is made with it.
        assertTrue(ForeignAdminOrgHelper.createForeignAdminOrgRoot());
        assertEquals(1, all(FOREIGN_ORG).length);
        assertEquals(0, all(SYN_RECORD).length + all(BINDING).length);
    }

    private static void threeLevelTree() {
        foreignOrg(100, "000001", null, "000001", "1");
        foreignOrg(110, "000002", 100L, "000001.000002", "1");
        foreignOrg(111, "000003", 110L, "000001.000002.000003", "1");
    }

    @Test
    void looksUpDefaultOrgChildrenAndLevels() {
        threeLevelTree();
        DynamicObject sales = find(FOREIGN_ORG, 110);
        // Clearing the default flag on Sales takes it out of the number lookup below.
        sales.getDynamicObjectCollection("entryentity").get(0).set("isdefaultadminorg", "0");
        standin.Store.save(sales);

        // The lookup gives the org id only when its entry is the default; it gives 0 both for a
        // non-default org and for an unknown number.
        assertEquals(111L, ForeignAdminOrgHelper.getDefaultForeignAdminOrgByNumber("000003"));
        assertEquals(0L, ForeignAdminOrgHelper.getDefaultForeignAdminOrgByNumber("000002"));
        assertEquals(0L, ForeignAdminOrgHelper.getDefaultForeignAdminOrgByNumber("999999"));
        // Children by long number include the org at that long number itself, here 110 together
        // with its child 111.
        assertEquals(Arrays.asList(110L, 111L), Arrays.stream(ForeignAdminOrgHelper.getChildrenOrgList("000001.000002"))
                .map(dy -> dy.getLong("id")).sorted().collect(Collectors.toList()));
        // Level is the count of dot-separated parts: a.b.c gives 3, a gives 1, and an empty string
        // or null gives 0.
        assertEquals(Arrays.asList(3, 1, 0, 0), Arrays.asList(ForeignAdminOrgHelper.getLevelByLongNumber("a.b.c"),
                ForeignAdminOrgHelper.getLevelByLongNumber("a"), ForeignAdminOrgHelper.getLevelByLongNumber(""),
                ForeignAdminOrgHelper.getLevelByLongNumber(null)));

        // The head info opens in view mode inside the headinfopanel container, with the org id as
        // custom parameter id.
        FormShowParameter parameter = ForeignAdminOrgHelper.getAdminOrgHeadInfoParam(110L);
        assertEquals(Arrays.asList("tsrbs_adminorghead", "headinfopanel", ShowType.InContainer, 110L, OperationStatus.VIEW),
                Arrays.asList(parameter.getFormId(), parameter.getOpenStyle().getTargetKey(),
                        parameter.getOpenStyle().getShowType(), parameter.getCustomParam("id"), parameter.getStatus()));
    }

    @Test
    void editLowerDateShiftsTheLevelsUnderAnEditedOrg() {
        threeLevelTree();
        // The long number of 120 starts with the same characters as that of Sales without being
        // under it, so the shift must follow whole dot-separated parts, not a plain string prefix.
        foreignOrg(120, "0000021", 100L, "000001.0000021", "1");
        DynamicObject edited = find(FOREIGN_ORG, 110);

        // Editing Sales at its unchanged level 2 leaves its child at 3.
        ForeignAdminOrgHelper.editLowerDate(new BeginOperationTransactionArgs(new DynamicObject[]{edited}));
        assertEquals(3, find(FOREIGN_ORG, 111).getInt("level"));

        // Moving Sales from level 2 to 3 adds one to each org under it, so 111 goes from 3 to 4,
        // while Group and the look-alike 120 keep their levels.
        edited.set("level", 3);
        ForeignAdminOrgHelper.editLowerDate(new BeginOperationTransactionArgs(new DynamicObject[]{edited}));
        assertEquals(Arrays.asList(1, 3, 4, 2), Arrays.asList(find(FOREIGN_ORG, 100).getInt("level"),
                find(FOREIGN_ORG, 110).getInt("level"), find(FOREIGN_ORG, 111).getInt("level"), find(FOREIGN_ORG, 120).getInt("level")));
    }
}
