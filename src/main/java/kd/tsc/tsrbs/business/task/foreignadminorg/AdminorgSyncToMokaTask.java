/*
 * Runs the scheduled re-sync of administrative organizations to Moka, but only when the auto-sync
 * setting is not switched off. It first picks the earliest-created enabled partner tenant whose
 * partner is "Moka". It then loads the binding record that links the root administrative
 * organization to that tenant. It collects the organizations from recent sync records not yet
 * successful, with lower levels first. Each organization is handed, one at a time, to
 * DepartmentSyncTask. If the tenant or the binding is missing, the run quietly returns.
 */
package kd.tsc.tsrbs.business.task.foreignadminorg;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.application.external.org.BizOrgUnitService;
import kd.tsc.tsrbd.business.domain.config.service.BizConfigParamHelper;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department.DepartmentSyncTask;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignOrgSynStatusEnum;

/**
 * 行政组织同步至MOKA任务
 *
 */
public class AdminorgSyncToMokaTask extends AbstractTask implements StopTask {

    private static final Log LOGGER = LogFactory.getLog(AdminorgSyncToMokaTask.class);
    /**
     * Shared static helpers: this one reads the sync records scanned in step 3, the next reads
     * tenant binding records.
     */
    private static final HRBaseServiceHelper SYN_RECORD_OBJ_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");
    private static final HRBaseServiceHelper BIND_EXT_ORG_HELPER = new HRBaseServiceHelper("tsrbs_bindextternalorg");

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("foreignadminorg.AdminorgSyncToMokaTask.execute begin");

        //这里看对外招聘配置参数
        if(isNotAutoSyncForeign("autosyncforeign")){
            //是否自动同步对外招聘组织配置为关闭状态，不自动同步对外招聘组织至MOKA
            String msg = ResManager.loadKDString("是否自动同步对外招聘组织的配置为关闭状态，不自动同步对外招聘组织至MOKA", "AdminorgIncreSyncServiceImpl_1", "tsc-tsrbs-business");
            // Unlike the missing-tenant and missing-binding cases below, which only log and
            // return, a disabled setting ends the run with an exception.
            throw new KDBizException(msg);
        }

        // 1.是否存在对接MOKA的租户，如果不存在，直接返回
        // 这里从租户信息表 tsrsc_partner_tenant 中拿partner为moka，停用状态为否的数据（存在多条时选择建档日期最早的那条）
        HRBaseServiceHelper tenantHelper = new HRBaseServiceHelper("tsrsc_partner_tenant");
        QFilter tenantQfilter = new QFilter("partner", "=", "Moka");
        QFilter filter = new QFilter("enable", "=", "1");
        // When several enabled Moka tenants exist, the "createtime asc" order makes queryOne
        // return the earliest created one.
        DynamicObject tenantDy = tenantHelper.queryOne("id,adminemail", new QFilter[]{tenantQfilter, filter}, "createtime asc");

        if (HRObjectUtils.isEmpty(tenantDy)) {
            LOGGER.info("tenantDy is null");
            return;
        }


        // 2.获取根行政组织id，按根行政组织查找绑定的对外招聘组织
        long rootAdminOrgId = BizOrgUnitService.getRootOrgId();


        // 查询tsrbs_bindextternalorg
        QFilter orgFilter = new QFilter("oreignadminorg.id", "=", rootAdminOrgId);
        // The tenant id is passed as a string, read from the same record that later feeds
        // partnerTenantId.
        QFilter bindTenantFilter = new QFilter("partnertenant", "=", tenantDy.getString("id"));
        // A binding must match both the root organization and the chosen tenant, so a binding to
        // another tenant is ignored.
        DynamicObject bindExtOrgDy = BIND_EXT_ORG_HELPER.loadDynamicObject(new QFilter[]{orgFilter, bindTenantFilter});
        if (HRObjectUtils.isEmpty(bindExtOrgDy)) {
            LOGGER.info("bindExtOrgDy is null");
            return;
        }


        // 3.查询未成功的记录，取未成功的部门id
        QFilter qFilter = new QFilter("synstatus", "<>", ForeignOrgSynStatusEnum.SYN_SUCCESS.code).and(new QFilter("createtime", "<", HRDateTimeUtils.addDay(HRDateTimeUtils.getNowDate(), 1L)))
                .and(new QFilter("createtime", ">=", HRDateTimeUtils.addDay(HRDateTimeUtils.getNowDate(), -4L)));
        // The window runs from four days before now (inclusive) to one day after now (exclusive),
        // and skips only successful records.
        DynamicObject[] synRecordObj = SYN_RECORD_OBJ_HELPER.query(
                "id,synstatus,bizobj.id,bizobj.level", new QFilter[]{qFilter});

        // Sorting by level ascending before distinct gives each organization once, in level order.
        // For example, records (org 7, level 2), (org 3, level 1) and (org 7, level 2) yield [3,
        // 7].
        List<Long> notSynOrgIds = Arrays.stream(synRecordObj)
                .sorted(Comparator.comparing(dy -> dy.getInt("bizobj.level")))
                .map(dy -> dy.getLong("bizobj.id"))
                .distinct().collect(Collectors.toList());

        LOGGER.info("notSynOrgIds.length {} --> notSynOrgIds is : {}", notSynOrgIds.size(), notSynOrgIds);

        // 4.再/初次同步moka
        for (Long notSynOrgId : notSynOrgIds) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("requestSource", "consumerMsg");   //消费消息来源
            paramMap.put("orgId", notSynOrgId);
            paramMap.put("partnerTenantId", tenantDy.getString("id"));
            // bindTenantId carries the binding record's primary key, not the tenant id.
            paramMap.put("bindTenantId", bindExtOrgDy.getPkValue());

            LOGGER.info("DepartmentSyncTask.paramMap：{}", paramMap);
            DepartmentSyncTask departmentSyncTask = new DepartmentSyncTask();
            // Each sync runs inline and in order, and nothing here catches exceptions. A failure
            // on one organization therefore stops the remaining ones.
            departmentSyncTask.execute(RequestContext.get(), paramMap);
        }
    }

    /**
     * Returns true only when the setting's string form is "2". A null or any other value keeps
     * auto sync on.
     */
    private boolean isNotAutoSyncForeign(String key) {
        Object autoSyncForeign = new BizConfigParamHelper().get("tsrbd_foreignconfig", key);
        if (Objects.isNull(autoSyncForeign)) {
            return false;
        }
        return HRStringUtils.equals(autoSyncForeign.toString(), "2");
    }
}
