/*
 * Runs the department push to the partner recruitment system end to end on Store rows: a bound
 * three-org tree for the mk tenant, pending sync records, and the partner's departments in
 * partner_department rows. Tests start the push through DepartmentSyncService.pushAsyncTask from a
 * form plugin, or start the task through runTask. They then check the binding's synchstatus, each
 * record's synstatus, the partner departments and the synced admin org rows. The view collects
 * tips, errors and job messages, which show why a push was refused or how it ended.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.tsc.tsrbs.BackEndTestBase;
import standin.PlainFormView;

class DepartmentSyncServiceTest extends BackEndTestBase {

    /**
     * The partner's departments as this test keeps them, one row per department code.
     */
    private static final String PARTNER_DEPARTMENT = "partner_department";

    private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
    };
    private PlainFormView view;
    private long binding;

    /**
     * Each test starts with the tenant, org 100 with orgs 110 and 120 under it, and an enabled
     * binding of the tenant to 100 at synchstatus 1, which is neither running nor complete.
     */
    @BeforeEach
    void boundTree() {
        view = new PlainFormView();
        plugin.setView(view);
        mokaTenant();
        foreignOrg(100, "000001", null, "000001", "1");
        foreignOrg(110, "000002", 100L, "000001.000002", "1");
        foreignOrg(120, "000003", 100L, "000001.000003", "1");
        binding = save(BINDING, "partnertenant", String.valueOf(TENANT_ID), "oreignadminorg", 100L,
                "synchstatus", "1", "enable", "1");
    }

    /**
     * Gives one field of the partner department with that code, or null when the partner has none.
     */
    private String department(String code, String field) {
        DynamicObject[] rows = all(PARTNER_DEPARTMENT, new QFilter("code", "=", code));
        return rows.length == 0 ? null : rows[0].getString(field);
    }

    @Test
    void pushesPendingRecordsToThePartnerAndRecordsTheSyncedOrgs() {
        // The root's department already exists on the partner side, so the Sales record can name
        // 000001 as its parent.
        save(PARTNER_DEPARTMENT, "code", "000001", "name", "Group", "parentcode", "0", "enable", "1");
        long rootRecord = record(100, "1", "1", null);
        long salesRecord = record(110, "1", "1", "000001");
        List<String> bindingStatusWhileRunning = new ArrayList<>();
        // At each progress report the probe reads the binding's status, to show that it stays at
        // 2, synchronizing, for the whole run.
        MessageHandler probe = new MessageHandler() {
            @Override
            public void sendProgress(int percent, String desc) {
                bindingStatusWhileRunning.add(find(BINDING, binding).getString("synchstatus"));
            }
        };
        // The view hands out the probe as the job's message handler, so both the progress reports
        // and the final summary go to it.
        plugin.setView(new PlainFormView() {
            @Override
            public <T> T getService(Class<T> type) {
                return type == MessageHandler.class ? type.cast(probe) : super.getService(type);
            }
        });

        DepartmentSyncService.pushAsyncTask(plugin, TENANT_ID, 100L);

        // All three progress reports see status 2, and after the run the binding is at 3,
        // complete.
        assertEquals(Arrays.asList("2", "2", "2"), bindingStatusWhileRunning);
        assertEquals("3", find(BINDING, binding).getString("synchstatus"));
        // Both records end at 5, success, and name the current user as their operator.
        for (long id : new long[]{rootRecord, salesRecord}) {
            assertEquals(Arrays.asList("5", USER_ID), Arrays.asList(find(SYN_RECORD, id).getString("synstatus"),
                    find(SYN_RECORD, id).getLong("synoperator")));
        }
        assertEquals("000001", department("000002", "parentcode"));
        assertEquals("5", find(FOREIGN_ORG, 110).getString("lastestsyncstatus"));
        // The synced root keeps id 100, and the synced row for Sales points at it, with the tenant
        // id and the long number.
        DynamicObject root = find(SYN_ADMIN_ORG, 100);
        DynamicObject sales = all(SYN_ADMIN_ORG, new QFilter("number", "=", "000002"))[0];
        assertEquals(Arrays.asList(TENANT_ID, root.getLong("id"), "000001.000002"), Arrays.asList(
                sales.getLong("tenantid"), sales.getLong("parent.id"), sales.getString("longnumber")));
        // The summary counts the total, succeeded, failed and not yet synced records.
        assertEquals("总共2条数据, 2条同步成功, 0条同步失败, 0条未同步。", probe.getCustomData().get("data"));
    }

    @Test
    void refusesWithoutBindingWhenDisabledWhenRunningOrWithNothingPending() {
        // Tenant 42 has no binding, and the bound tenant has no pending record yet; each refusal
        // adds one tip.
        DepartmentSyncService.pushAsyncTask(plugin, 42L, 100L);
        DepartmentSyncService.pushAsyncTask(plugin, TENANT_ID, 100L);
        assertEquals(2, view.getTips().size());

        DynamicObject bound = find(BINDING, binding);
        record(110, "1", "1", "000001");
        // Status 2 means a push is already running, and enable 0 means a disabled binding. Each
        // refusal adds an error, and neither one starts a job or writes to the partner side.
        bound.set("synchstatus", "2");
        standin.Store.save(bound);
        DepartmentSyncService.pushAsyncTask(plugin, TENANT_ID, 100L);
        bound.set("enable", "0");
        standin.Store.save(bound);
        DepartmentSyncService.pushAsyncTask(plugin, TENANT_ID, 100L);

        assertEquals(2, view.getErrors().size());
        assertNull(view.getJobMessages().getCustomData());
        assertEquals("2", find(BINDING, binding).getString("synchstatus"));
        assertEquals(0, all(PARTNER_DEPARTMENT).length);
    }

    @Test
    void aTenantGoneWhenTheJobRunsLeavesTheBindingComplete() {
        DynamicObject bound = find(BINDING, binding);
        bound.set("synchstatus", "2");
        standin.Store.save(bound);

        // The job reads the tenant and binding ids from its parameters. Although tenant 42 is
        // missing, it still sets the binding to 3, so the binding is not left running.
        runTask(DepartmentSyncTask.class, "partnerTenantId", 42L, "bindTenantId", binding);
        assertEquals("3", find(BINDING, binding).getString("synchstatus"));
    }

    @Test
    void partnerFailureMarksTheRecordFailedAndStopsTheLoop() {
        // Nothing is set up on the partner side here, and the push of the first record fails
        // there.
        long sales = record(110, "1", "1", "000001");
        long research = record(120, "1", "1", "000001");

        DepartmentSyncService.pushAsyncTask(plugin, TENANT_ID, 100L);

        // The failure marks Sales 6, failed, and stops the loop. Research therefore stays at 1,
        // pending, nothing is written on either side, and the binding still ends complete.
        assertEquals("6", find(SYN_RECORD, sales).getString("synstatus"));
        assertEquals("1", find(SYN_RECORD, research).getString("synstatus"));
        assertEquals("3", find(BINDING, binding).getString("synchstatus"));
        assertEquals(0, all(PARTNER_DEPARTMENT).length + all(SYN_ADMIN_ORG).length);
        // Without a message handler service, the summary goes to the view's job messages.
        assertEquals("总共2条数据, 0条同步成功, 1条同步失败, 1条未同步。", view.getJobMessages().getCustomData().get("data"));
    }
}
