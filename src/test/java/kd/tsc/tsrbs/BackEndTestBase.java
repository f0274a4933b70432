/*
 * Base of the back-end tests. Before each test it clears Store and sets a request context for user
 * 7 with a new session. Its helpers write rows straight to Store and read them back. A test builds
 * its data with save and the shape helpers adminOrg, mokaTenant, foreignOrg and record, calls the
 * code under test, then checks the rows with find and all. runTask lets a test start a scheduled
 * task by class name with a parameter map, as the scheduler would.
 */
package kd.tsc.tsrbs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import standin.Store;

/**
 * Resets the store and the request context before each test, and makes rows for the tests.
 */
public abstract class BackEndTestBase {

    /**
     * User of every test; the sync tests expect this id as the recorded sync operator.
     */
    protected static final long USER_ID = 7L;
    /**
     * Id of the tenant row that mokaTenant makes; sync records keep it as a string in syntenant.
     */
    protected static final long TENANT_ID = 900001L;
    protected static final String FOREIGN_ORG = "tsrbs_foreignadminorg";
    protected static final String SYN_RECORD = "tsrbs_synrecordobj";
    protected static final String BINDING = "tsrbs_bindextternalorg";
    protected static final String SYN_ADMIN_ORG = "tsrbs_synadminorg";
    protected static final String ADMIN_ORG = "haos_adminorg";

    /**
     * Runs before each test, so no rows or user carry over from one test to the next.
     */
    @BeforeEach
    void resetStore() {
        Store.reset();
        RequestContext.set(new RequestContext(USER_ID, "session-" + UUID.randomUUID()));
    }

    /** Saves a row of field, value pairs and gives its id. */
    protected static long save(String entityName, Object... fieldValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        // Reads the varargs as field, value pairs, kept in the order given. For example, save(X,
        // "id", 5, "name", "A") stores {id=5, name=A}. With an odd count, reading the last pair
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return Store.saveRow(entityName, row);
    }

    protected static DynamicObject[] all(String entityName, QFilter... filters) {
        // Rows come back sorted by ascending id, which is what lets tests index the array.
        return Store.select(entityName, filters, "id asc");
    }

    protected static DynamicObject find(String entityName, long id) {
        return Store.find(entityName, id);
    }

    protected static void adminOrg(long versionId, long boid, String name, Long parent, String level, String enable) {
        save(ADMIN_ORG, "id", versionId, "boid", boid, "name", name, "parentorg", parent, "level", level, "enable", enable);
    }

    /**
     * Tenant with tpdatanum mk, the only partner type the department sync factory accepts.
     */
    protected static void mokaTenant() {
        save("tsrsc_partner_tenant", "id", TENANT_ID, "name", "Partner tenant", "partner", "Moka", "enable", "1",
                "adminemail", "admin@example.com", "tpdatanum", "mk");
    }

    /** A foreign org with one default entry; its long number is built from the numbers given. */
    protected static void foreignOrg(long id, String number, Long parent, String longNumber, String enable) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("realadminorg", id);
        entry.put("isdefaultadminorg", "1");
        // level is the count of dot-separated parts of longNumber, so 000001.000002 gives level 2.
        // The single entry names the org itself as its default real admin org.
        save(FOREIGN_ORG, "id", id, "number", number, "name", "Org " + number, "parent", parent, "enable", enable,
                "level", String.valueOf(longNumber.split("\\.").length), "longnumber", longNumber,
                "entryentity", new java.util.ArrayList<>(Arrays.asList(entry)));
    }

    protected static long record(long orgId, String opType, String synStatus, String parentNumber) {
        // A pending record with status 1, bound to the mokaTenant tenant and stamped with the
        // current time as opdate.
        return save(SYN_RECORD, "bizobj", orgId, "optype", opType, "synstatus", synStatus, "status", "1",
                "syntenant", String.valueOf(TENANT_ID), "adminorgname", "Org " + orgId, "parentnumber", parentNumber,
                "opdate", new java.util.Date());
    }

    /** Runs a task the way the scheduler does: by class name, with the job's parameters. */
    protected static void runTask(Class<?> taskClass, Object... paramValues) {
        Map<String, Object> params = new HashMap<>();
        // The same pair reading as in save turns the varargs into the job's parameter map.
        for (int i = 0; i < paramValues.length; i += 2) {
            params.put((String) paramValues[i], paramValues[i + 1]);
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setTaskClassname(taskClass.getName());
        jobInfo.setParams(params);
        JobForm.dispatch(new JobFormInfo(jobInfo), null);
    }
}
