/*
 * Replacement of the org change-message server: the admin-org version a new-org message names,
 * read from the admin-org rows of the in-memory store.
 */
package standin.server;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class OrgChangeMessages {

    private OrgChangeMessages() {
    }

    public static Map<String, Object> getOrgInfoByOrgVidForAdd(Long versionId) {
        DynamicObject org = Store.find(AdminOrgMasterData.ENTITY, versionId);
        Map<String, Object> result = new HashMap<>();
        if (org == null) {
            result.put("code", 404);
            result.put("msg", "org version not found: " + versionId);
            return result;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("org", org);
        result.put("code", 200);
        result.put("data", data);
        return result;
    }
}
