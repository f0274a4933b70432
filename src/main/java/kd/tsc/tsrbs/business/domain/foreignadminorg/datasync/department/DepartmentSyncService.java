/*
 * Starts a background job that pushes a partner tenant's pending admin-org records to a third
 * party, and supplies the per-record call that job makes. pushAsyncTask loads the binding record
 * and runs the checks in checkPushStatus. It then builds the job, which also marks the binding as
 * SYNCHRONIZING, and dispatches it through JobForm with a close callback on the calling form
 * plugin. DepartmentSyncTask later reads the job parameters and calls invokeTpData once per
 * pending record. invokeTpData picks the implementation from DepartmentSyncServiceFactory by
 * partner type.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.tsc.tsrbs.business.domain.foreignadminorg.ForeignBindExternalOrgHelper;
import kd.tsc.tsrbs.business.domain.synrecord.SynRecordService;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignOrgSynStatusEnum;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignSynStatusEnum;

/**
 * @description: 第三方同步数据 service
 */
public class DepartmentSyncService {
    private static final ForeignBindExternalOrgHelper bindExternalOrgHelper = ForeignBindExternalOrgHelper.Singleton.INSTANCE.getInstance();

    /**
     * 同步到第三方异步任务
     *
     * @param formPlugin 当前表单插件
     */
    public static void pushAsyncTask(AbstractFormPlugin formPlugin, long partnerTenantId, long rootAdminOrgId) {
        // The binding is looked up by partner tenant and root admin org, and may be null;
        // checkPushStatus handles that case.
        DynamicObject bindTenantOb = bindExternalOrgHelper.queryByTenantId(partnerTenantId, rootAdminOrgId);
        //校验推送的合法性
        if (checkPushStatus(formPlugin, partnerTenantId, bindTenantOb)) {
            return;
        }
        // buildJobInfo also saves the SYNCHRONIZING status, so it must run after checkPushStatus;
        // otherwise the duplicate-push check would see the status set by this same call.
        JobInfo jobInfo = buildJobInfo(partnerTenantId, bindTenantOb);
        // "departmentSyncCallBack" is the action id the calling form plugin receives when the job
        // form closes.
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "departmentSyncCallBack");
        JobFormInfo jobFormInfo = buildJobFormInfo(jobInfo, closeCallBack);
        // 分发任务
        JobForm.dispatch(jobFormInfo, formPlugin.getView());
    }

    /**
     * 校验推送的合法性
     *
     * @param formPlugin      当前表单插件
     * @param partnerTenantId 生态伙伴租户id
     * @param bindTenantOb    绑定组织
     * @return boolean
     */
    private static boolean checkPushStatus(AbstractFormPlugin formPlugin, long partnerTenantId, DynamicObject bindTenantOb) {
        // A missing binding shows a tip rather than an error, and none of the later checks run.
        if (bindTenantOb == null) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到租户，请确认租户是否正确？", "DepartmentSyncService_2", "tsc-tsrbs-bussiness", new Object[0]));
            return true;
        }
        // 如果当前租户被禁用
        String enable = bindTenantOb.getString("enable");
        // An enable value of "0" marks the partner tenant as disabled.
        if (enable.equals("0")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("生态伙伴租户已禁用，不允许操作。", "SynedAdminOrgViewPlugin_7", "tsc-tsrbs-formplugin", new Object[0]));
            return true;
        }
        // 如果当前租户正在进行同步
        String synchstatus = bindTenantOb.getString("synchstatus");
        // This status is set by buildJobInfo and set back to SYN_COMPLETE only in
        // DepartmentSyncTask's finally block, so a second push is blocked while a job is running.
        if (ForeignSynStatusEnum.SYNCHRONIZING.code.equals(synchstatus)) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("该租户当前正在进行行政组织同步，请勿重复操作。", "SynedAdminOrgViewPlugin_4", "tsc-tsrbs-formplugin", new Object[0]));
            return true;
        }
        // 如果当前租户无待同步数据
        List<DynamicObject> notSynRecordObjList = SynRecordService.getNotSynRecordObjList(partnerTenantId, 0L);
        if (notSynRecordObjList.isEmpty()) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("无待同步的数据，刷新页面试试。", "DepartmentSyncService_3", "tsc-tsrbs-bussiness", new Object[0]));
            return true;
        }
        // False means every check passed and the job may be built.
        return false;
    }

    /**
     * 构建任务信息
     *
     * @param partnerTenantId 生态伙伴租户id
     * @param bindTenantOb    绑定组织
     * @return jobInfo
     */
    private static JobInfo buildJobInfo(long partnerTenantId, DynamicObject bindTenantOb) {
        // 创建后台任务
        JobInfo jobInfo = new JobInfo();
        // The job runs with the caller's language and user id, taken from the current request.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("tsrsc");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("同步至第三方", "DepartmentSyncService_1", "tsc-tsrbs-bussiness", new Object[0]));
        // A random UUID gives each dispatch its own job id, so repeated pushes do not collide.
        jobInfo.setId(UUID.randomUUID().toString());
        // The task class is given as a string and loaded by the scheduler, so renaming or moving
        // DepartmentSyncTask requires changing this literal.
        jobInfo.setTaskClassname("kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department.DepartmentSyncTask");
        // The status is saved here, before dispatch, so it is already set by the time the task
        // starts.
        bindTenantOb.set("synchstatus", ForeignSynStatusEnum.SYNCHRONIZING.code);
        bindExternalOrgHelper.updateOne(bindTenantOb);
        // 参数
        Map<String, Object> paramMap = new HashMap<>(6);
        // These keys must match the names DepartmentSyncTask.execute reads; the task reloads the
        // binding from bindTenantId and does not receive this object.
        paramMap.put("partnerTenantId", partnerTenantId);
        paramMap.put("bindTenantId", bindTenantOb.getPkValue());
        jobInfo.setParams(paramMap);
        return jobInfo;
    }

    /**
     * 构建任务信息表单
     *
     * @param jobInfo       jobInfo
     * @param closeCallBack closeCallBack
     * @return jobFormInfo
     */
    private static JobFormInfo buildJobFormInfo(JobInfo jobInfo, CloseCallBack closeCallBack) {
        // The form shows the job's progress, can be sent to the background and can be stopped,
        // which sets the task's isStop flag.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // 标题
        jobFormInfo.setCaption(ResManager.loadKDString("同步至第三方", "DepartmentSyncService_1", "tsc-tsrbs-bussiness", new Object[0]));
        // 关闭回调事件
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 是否可后台运行
        jobFormInfo.setCanBackground(Boolean.TRUE);
        // 是否可中断执行(点击停止按钮后是否可以中止任务执行)
        jobFormInfo.setCanStop(Boolean.TRUE);
        //设置点击处理类
        jobFormInfo.setClickClassName("kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department.DepartmentSyncTaskClick");
        return jobFormInfo;
    }

    /**
     * 调用第三方的数据
     *
     * @param notSynRecordObj 待同步的数据
     * @param partnerType     伙伴类型
     * @param synRecordList   同步记录
     * @return ForeignOrgSynStatusEnum
     */
    public static ForeignOrgSynStatusEnum invokeTpData(DynamicObject notSynRecordObj, String partnerType,
                                                       Set<DynamicObject> synRecordList, String adminEmail) {
        // 创建服务
        IDepartmentSyncService departmentSyncService = DepartmentSyncServiceFactory.getDepartmentSyncService(partnerType);
        // 同步数据
        return departmentSyncService.syncData(notSynRecordObj, synRecordList, adminEmail);
    }
}
