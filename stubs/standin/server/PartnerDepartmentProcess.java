/*
 * Replacement of the integration process "tsrsc_mk_syncDepartment" and of the partner
 * recruitment system's department directory behind it, kept in the in-memory store (entity
 * partner_department: code, name, parentcode, enable; parent code "0" is the top). It takes the
 * five positional parameters (operation, departments, admin email, enable flag, departments to
 * delete) and answers {"returnData": {"code", "msg"}}.
 */
package standin.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class PartnerDepartmentProcess {

    public static final String ENTITY = "partner_department";

    private static final int SUCCESS = 0;
    private static final int DATA_EXIT = 1;
    private static final int PARENT_NOT_FOUND = 2;
    private static final int DEPARTMENT_NOT_FOUND = 3;
    private static final String FORBIDDEN = "4";
    private static final String INSERT = "1";

    private PartnerDepartmentProcess() {
    }

    public static Map<String, Object> start(String processNumber, List<Object> params) {
        if (!"tsrsc_mk_syncDepartment".equals(processNumber)) {
            throw new KDException("integration process not found: " + processNumber);
        }
        String operation = (String) params.get(0);
        List<Map<String, Object>> departments = (List<Map<String, Object>>) params.get(1);
        String enable = (String) params.get(3);
        // Departments are saved one at a time, so an error answer leaves the earlier departments
        // of the list saved and skips the deletes.
        for (Map<String, Object> department : departments) {
            if (FORBIDDEN.equals(operation)) {
                DynamicObject row = find(department.get("department_code"));
                if (row == null) {
                    return answer(DEPARTMENT_NOT_FOUND, "department not found: " + department.get("department_code"));
                }
                row.set("enable", "0");
                Store.save(row);
                continue;
            }
            Object code = department.get("departmentCode");
            Object parentCode = department.get("parentCode");
            DynamicObject row = find(code);
            if (INSERT.equals(operation) && row != null) {
                return answer(DATA_EXIT, "department exists: " + code);
            }
            // Parent code "0" needs no lookup; any other parent must already be stored, and it may
            // be one saved earlier in this same list.
            if (!"0".equals(parentCode) && find(parentCode) == null) {
                return answer(PARENT_NOT_FOUND, "parent department not found: " + parentCode);
            }
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", row == null ? null : row.getPkValue());
            values.put("code", code);
            values.put("name", department.get("name"));
            values.put("parentcode", parentCode);
            values.put("enable", enable);
            Store.saveRow(ENTITY, values);
        }
        List<Map<String, Object>> deletes = params.size() > 4 ? (List<Map<String, Object>>) params.get(4) : null;
        if (deletes != null) {
            deletes.forEach(delete -> Store.delete(ENTITY, new QFilter[]{new QFilter("code", "=", delete.get("department_code"))}));
        }
        return answer(SUCCESS, "success");
    }

    private static DynamicObject find(Object code) {
        DynamicObject[] rows = Store.select(ENTITY, new QFilter[]{new QFilter("code", "=", code)}, null);
        return rows.length == 0 ? null : rows[0];
    }

    private static Map<String, Object> answer(int code, String msg) {
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("code", code);
        returnData.put("msg", msg);
        return Collections.singletonMap("returnData", returnData);
    }
}
