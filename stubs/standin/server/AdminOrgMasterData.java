/*
 * Replacement of the HR admin-org master-data server, computed from the admin-org rows of the
 * in-memory store (entity haos_adminorg, one row per org version: id = version id, boid, name,
 * parentorg = a boid or none, level, enable, bsed). An org's version at a date is its version with
 * the latest bsed not after that date.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import standin.Store;

public final class AdminOrgMasterData {

    public static final String ENTITY = "haos_adminorg";

    private AdminOrgMasterData() {
    }

    /** Each org's version at the date, by boid, in the order the orgs were stored. */
    static Map<Long, Map<String, Object>> versionsAt(Date date) {
        Map<Long, Map<String, Object>> versions = new LinkedHashMap<>();
        for (Map<String, Object> row : Store.rows(ENTITY)) {
            Date bsed = (Date) row.get("bsed");
            Long boid = Store.toLong(row.get("boid"));
            Map<String, Object> known = versions.get(boid);
            if ((bsed == null || !bsed.after(date)) && (known == null || QFilter.order(bsed, known.get("bsed")) >= 0)) {
                versions.put(boid, row);
            }
        }
        return versions;
    }

    private static Map<String, Object> info(Map<String, Object> version) {
        Map<String, Object> info = new HashMap<>();
        info.put("id", Store.toLong(version.get("boid")));
        info.put("name", version.get("name"));
        info.put("enable", version.get("enable") == null ? null : version.get("enable").toString());
        info.put("level", version.get("level") == null ? null : version.get("level").toString());
        info.put("parentorg", Store.toLong(version.get("parentorg")));
        info.put("bsed", version.get("bsed"));
        return info;
    }

    public static Map<String, Object> queryAllAdminOrgInfo(int offset, int count) {
        List<Map<String, Object>> versions = new ArrayList<>(versionsAt(new Date()).values());
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> version : versions.subList(Math.min(offset, versions.size()), Math.min(offset + count, versions.size()))) {
            data.add(info(version));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("isover", offset + count >= versions.size());
        return result;
    }

    public static Map<String, Map<String, Object>> adminOrgInfoQuery(List<?> ids, Date date) {
        Map<Long, Map<String, Object>> versions = versionsAt(date);
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Object id : ids) {
            Map<String, Object> version = versions.get(Store.toLong(id));
            if (version != null) {
                result.put(String.valueOf(id), info(version));
            }
        }
        return result;
    }

    public static Map<String, Object> orgParentChgEffectQueryDetail(Long boid) {
        Map<String, Object> version = versionsAt(new Date()).getOrDefault(boid, Collections.emptyMap());
        Map<String, Object> afterChgInfo = new HashMap<>();
        afterChgInfo.put("parentorgid", Store.toLong(version.get("parentorg")));
        return Collections.singletonMap("afterChgInfo", afterChgInfo);
    }

    public static long getRootOrgId() {
        return versionsAt(new Date()).values().stream()
                .filter(version -> version.get("parentorg") == null)
                .map(version -> Store.toLong(version.get("boid")))
                .findFirst().orElse(0L);
    }
}
