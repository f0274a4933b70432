/*
 * Forwards pending organisation change messages to the incremental sync service as a scheduled
 * task. It throws when the auto-create setting is off. It loads message records whose syncstatus
 * is 2 and whose creation time falls in a window around the current date, and returns quietly when
 * none match. Otherwise it hands the whole array to the service's singleton in one call.
 */
package kd.tsc.tsrbs.business.task.foreignadminorg;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.IAdminorgIncreSyncService;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.impl.AdminorgIncreSyncServiceImpl;

/**
 * <p>行政组织增量同步任务</p>
 */
public class AdminorgIncreSyncTask extends AbstractTask {


    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(AdminorgIncreSyncTask.class);

    private static final HRBaseServiceHelper SYNC_SERVICE_HELPER = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync");


    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        if (SyncAdminOrgUtils.isNotAutoSyncForeign("autocreateforeign")) {
            LOGGER.info("autocreateforeign key is false");
            throw new KDBizException(ResManager.loadKDString("是否根据行政组织自动生成对外招聘组织的配置为关闭状态，不生成对外招聘组织", "AdminorgAllSyncTask_1", "tsc-tsrbs-business"));
        }

        // The window runs from four days before getNowDate up to, but not including, one day after
        // it. If that is the start of day 10, for example, records from day 6 through day 10 are
        // picked up, so a message whose status stays 2 is retried on later runs for several days.
        QFilter qFilter = new QFilter("syncstatus", "=", "2")
                .and(new QFilter("createtime", "<", HRDateTimeUtils.addDay(HRDateTimeUtils.getNowDate(), 1L)))
                .and(new QFilter("createtime", ">=", HRDateTimeUtils.addDay(HRDateTimeUtils.getNowDate(), -4L)));

        DynamicObject[] syncRecordDys = SYNC_SERVICE_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        LOGGER.info("AdminorgIncreSyncTask.syncRecordDys.length：{}", syncRecordDys);
        if (HRArrayUtils.isEmpty(syncRecordDys)) {
            return;
        }
        IAdminorgIncreSyncService adminorgIncreSyncService = AdminorgIncreSyncServiceImpl.getInstance();
        adminorgIncreSyncService.adminorgIncreSyncToMoka(syncRecordDys);
    }
}
