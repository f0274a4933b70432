/*
 * Static check that reads the given key from the tsrbd_foreignconfig settings and reports whether
 * auto sync is switched off.
 */
package kd.tsc.tsrbs.business.task.foreignadminorg;

import java.util.Objects;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.config.service.BizConfigParamHelper;

/**
 * @Description 同步对外招聘组织工具类
 */
public class SyncAdminOrgUtils {

    /**
     * A missing (null) setting returns false, so auto sync counts as enabled unless the value is
     * exactly "2".
     */
    public static boolean isNotAutoSyncForeign(String key) {
        Object autoSyncForeign = new BizConfigParamHelper().get("tsrbd_foreignconfig", key);
        if (Objects.isNull(autoSyncForeign)) {
            return false;
        }
        //配置值为2表示关闭自动同步对外招聘组织
        return HRStringUtils.equals(autoSyncForeign.toString(), "2");
    }
}
