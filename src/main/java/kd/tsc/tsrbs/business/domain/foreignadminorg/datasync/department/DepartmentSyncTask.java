/*
 * Runs the third-party sync for one partner tenant as a scheduler task. It loads the tenant's
 * pending records and calls DepartmentSyncService.invokeTpData for each, using the tenant's
 * tpdatanum as the partner type. The updated records collect in one ordered set. The loop ends
 * early on the first failed record, on a stop request, or on an exception. The finally block then
 * writes the collected records back and marks the binding SYN_COMPLETE, as does the return when
 * the partner tenant cannot be loaded. Progress and the summary message are sent only when the
 * params carry no requestSource.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrbs.business.domain.foreignadminorg.ForeignBindExternalOrgHelper;
import kd.tsc.tsrbs.business.domain.synrecord.SynRecordService;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignOrgSynStatusEnum;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignSynStatusEnum;

/**
 * @description: 部门同步异步任务
 */
public class DepartmentSyncTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(DepartmentSyncTask.class);
    private static final String PARTNER_TENANT_ID = "partnerTenantId";
    private static final String BIND_TENANT_ID = "bindTenantId";
    private static final ForeignBindExternalOrgHelper bindExternalOrgHelper = ForeignBindExternalOrgHelper.Singleton.INSTANCE.getInstance();

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // A non-null requestSource means the task was not started from the job form, so all
        // progress and custom-data feedback is skipped.
        Object requestSource = param.get("requestSource");
        if (requestSource == null) {
            feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "DepartmentSyncTask_1", "tsc-tsrbs-bussiness", new Object[0]), null);
        }

        // Both ids are read as Object and converted through toString, so numeric or string values
        // both work.
        Object partnerTenantId = param.get(PARTNER_TENANT_ID);
        Object bindTenantId = param.get(BIND_TENANT_ID);
        // Without a partner tenant id the task does no sync at all.
        if (partnerTenantId == null) {
            LOG.info("partnerTenantId is null");
            return;
        }

        // Defaults to 0L, the same org id pushAsyncTask's pre-check uses; a supplied orgId is
        // parsed from its string form.
        Long orgId = 0L;
        if (param.containsKey("orgId")) {
            orgId = Long.valueOf(param.get("orgId").toString());
        }
        // 根据生态伙伴租户id，获取未同步的行政组织数据
        List<DynamicObject> notSynRecordObjList = SynRecordService.getNotSynRecordObjList(Long.parseLong(partnerTenantId.toString()), orgId);
        LOG.info("DepartmentSyncTask.execute notSynRecordObjList data {}", notSynRecordObjList);
        // The partner tenant is loaded only to get adminemail and tpdatanum, which every
        // invokeTpData call needs.
        DynamicObject partnerTenantObj = new HRBaseServiceHelper("tsrsc_partner_tenant").queryOne(partnerTenantId);
        if (partnerTenantObj == null) {
            LOG.info("DepartmentSyncTask.execute partnerTenantObj is null {}", partnerTenantObj);
            // Nothing is pushed, so the binding is set back to complete as the finally block does.
            DynamicObject bindTenantOb = bindExternalOrgHelper.queryOne(bindTenantId);
            bindTenantOb.set("synchstatus", ForeignSynStatusEnum.SYN_COMPLETE.code);
            bindExternalOrgHelper.updateOne(bindTenantOb);
            return;
        }

        int notSynSize = notSynRecordObjList.size();
        LOG.info("DepartmentSyncTask.notSynSize : {}", notSynSize);
        // LinkedHashSet keeps the order in which records are added and drops duplicates; each
        // invokeTpData call adds the records it updated.
        LinkedHashSet<DynamicObject> synRecordList = new LinkedHashSet<>(notSynSize);

        String adminEmail = partnerTenantObj.getString("adminemail");
        String tpdatanum = partnerTenantObj.getString("tpdatanum");
        try {
            for (int index = 0; index < notSynSize; ++index) {
                LOG.info("DepartmentSyncTask.execute task is start index : {}", index);
                // The task waits 2 seconds before each record, so 5 records take at least 10
                // seconds.
                Thread.sleep(2000L);
                // isStop becomes true when the user presses stop on the job form; the loop checks
                // it once per record.
                if (this.isStop()) {
                    LOG.info("DepartmentSyncTask.execute task is terminated, taskId : {}", taskId);
                    this.stop();
                    break;
                }
                // 调接口同步数据
                LOG.info("DepartmentSyncTask.index : {}, notSynRecordObj.id : {}", index, notSynRecordObjList.get(index).getPkValue());
                ForeignOrgSynStatusEnum synStatusEnum = DepartmentSyncService.invokeTpData(notSynRecordObjList.get(index), tpdatanum, synRecordList, adminEmail);
                // On the first SYN_FAILED the loop ends; records after this index are never sent
                // and count as not synchronized in the summary.
                if (synStatusEnum == ForeignOrgSynStatusEnum.SYN_FAILED) {
                    // 一条失败了，直接退出后续操作
                    LOG.info("DepartmentSyncTask.execute task is terminated, taskId : {} notSynRecordObjId : {}", taskId, notSynRecordObjList.get(index).getPkValue());
                    break;
                }
                if (requestSource == null) {
                    String feedbackProcessMsg = ResManager.loadKDString("开始进行第  %s / %s 次循环", "DepartmentSyncTask_2", "tsc-tsrbs-bussiness", new Object[0]);
                    // The index is zero-based, so the first message reads "0 / n". With index 2 of
                    // 5 the progress is 100*2/5 = 40, and the value never reaches 100 inside the
                    // loop. notSynSize is at least 1 here, so there is no division by zero.
                    String desc = String.format(feedbackProcessMsg, index, notSynSize);
                    this.feedbackProgress(100 * index / notSynSize, desc, null);
                }
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the finally block and the summary still
            // run.
            LOG.error("DepartmentSyncTask.execute error ", ex);
        } finally {
            // The binding is reloaded by id to get the current row before saving it.
            DynamicObject bindTenantOb = bindExternalOrgHelper.queryOne(bindTenantId);
            LOG.info("DepartmentSyncTask synRecordList size:{}, {}", synRecordList.size(), synRecordList);
            // Write-back is skipped when no record was processed.
            if (synRecordList.size() > 0) {
                SynRecordService.synCallbackUpdate(partnerTenantObj, new ArrayList<>(synRecordList), bindTenantOb);
            }
            // The status is set to complete whether the run succeeded, failed, was stopped or
            // threw, which lets checkPushStatus accept the next push.
            bindTenantOb.set("synchstatus", ForeignSynStatusEnum.SYN_COMPLETE.code);
            bindExternalOrgHelper.updateOne(bindTenantOb);
        }
        if (requestSource == null) {
            callbackCustomdata(notSynSize, synRecordList);
        }
    }

    /**
     * 自定义数据返回
     *
     * @param synRecordList 更新后的数据
     */
    private void callbackCustomdata(int notSynSize, LinkedHashSet<DynamicObject> synRecordList) {
        // 同步成功的数据
        List<DynamicObject> copySynRecordList = synRecordList.stream()
                .filter(synRecordObj -> ForeignOrgSynStatusEnum.SYN_SUCCESS.code.equals(synRecordObj.getString("synstatus")))
                .collect(Collectors.toList());
        String msg = ResManager.loadKDString("总共%s条数据, %s条同步成功, %s条同步失败, %s条未同步。", "DepartmentSyncTask_0", "tsc-tsrbs-bussiness", new Object[0]);
        Map<String, Object> result = new HashMap<>(4);
        // Every collected record that is not successful counts as failed, and pending records
        // never collected count as unsynced. Example: 10 pending, 4 collected, 3 successful gives
        // 10, 3, 1 and 6. Locale.ROOT keeps the number formatting independent of the user's
        // locale.
        result.put("data", String.format(Locale.ROOT, msg, notSynSize, copySynRecordList.size(),
                synRecordList.size() - copySynRecordList.size(), notSynSize - synRecordList.size()));
        feedbackCustomdata(result);
    }
}
