/*
 * Creates and queries the records of the foreign administrative organization bill.
 * createForeignAdminOrgRoot reads the root organization from HR master data and saves it as a
 * level-1 root with one default mapping entry. If a partner tenant named Moka exists, it also
 * writes an already-completed sync record and an external binding for that root. The remaining
 * methods look up the root, a number's default real organization, the child rows of a long number,
 * or re-level stored rows after an edit. All of them go through HRBaseServiceHelper on the
 * tsrbs_foreignadminorg entity.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.org.service.OrgService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.application.external.org.BizOrgUnitService;
import kd.tsc.tsrbd.common.utils.DateUtils;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;

/**
 * 主数据 外部对象-行政组织 单据 映射工具
 */
public class ForeignAdminOrgHelper {

    /**
     * Shared helper for the binding entity; it is used only when a Moka tenant exists during root
     * creation.
     */
    private static final HRBaseServiceHelper BIND_EXT_ORG_HELPER = new HRBaseServiceHelper("tsrbs_bindextternalorg");


    public static boolean createForeignAdminOrgRoot() {
        OrgService orgService = new OrgService();
        long rootOrgId = orgService.getRootOrgId();
        // The root organization is queried through the haos HRMP service as of the current date.
        // The result is keyed by the org id as a string, and an empty answer returns false with
        // nothing saved.
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{
                        Collections.singletonList(rootOrgId), new Date()
                });
        if (result == null || result.isEmpty()) {
            return false;
        }

        Map<String, Object> rootOrgInfo = result.get(String.valueOf(rootOrgId));
        if (rootOrgInfo == null || rootOrgInfo.isEmpty()) {
            return false;
        }
        String name = (String) rootOrgInfo.get("name");
        LocaleString localeString = new LocaleString(name);
        DynamicObject tsrbsForeignadminorgDy = BusinessDataServiceHelper.newDynamicObject("tsrbs_foreignadminorg");
        // 添加根单据orgId实体ID
        long id = BizOrgUnitService.getRootOrgId();
        tsrbsForeignadminorgDy.set("id", id);
        tsrbsForeignadminorgDy.set("name", localeString);
        // The code-rule number is also the long number, because the root has one segment, which
        // matches level 1 as computed by getLevelByLongNumber.
        String number = CodeRuleServiceHelper.getNumber("tsrbs_foreignadminorg", tsrbsForeignadminorgDy, null);
        tsrbsForeignadminorgDy.set("number", number);
        tsrbsForeignadminorgDy.set("status", "C");
        tsrbsForeignadminorgDy.set("enable", "1");
        tsrbsForeignadminorgDy.set("masterid", id);
        tsrbsForeignadminorgDy.set("longnumber", number);
        tsrbsForeignadminorgDy.set("level", 1);
        tsrbsForeignadminorgDy.set("fullname", localeString);
        tsrbsForeignadminorgDy.set("creator", RequestContext.get().getCurrUserId());
        // 添加 映射实体根数据
        DynamicObjectCollection entryCol = tsrbsForeignadminorgDy.getDynamicObjectCollection("entryentity");
        DynamicObject entryDy = entryCol.addNew();
        entryDy.set("realadminorg", rootOrgId);
        entryDy.set("isdefaultadminorg", "1");
        // The root is saved first so that the sync and binding records written next point at a
        // persisted bill.
        SaveServiceHelper.save(new DynamicObject[]{tsrbsForeignadminorgDy});
        // 另外要在  绑定外部数据 & 同步记录写入一条，不需要合法性校验
        createRootToSynedRecordOrg(tsrbsForeignadminorgDy);
        return true;
    }

    /**
     * 存在Moka租户时，为根组织写入同步记录和外部绑定组织数据
     *
     * @param rootOrgDy 根节点org
     */
    private static void createRootToSynedRecordOrg(DynamicObject rootOrgDy) {
        HRBaseServiceHelper tenantHelper = new HRBaseServiceHelper("tsrsc_partner_tenant");
        QFilter tenantQfilter = new QFilter("partner", QCP.equals, "Moka");
        // When several Moka tenants exist, the earliest created one is used (createtime asc); if
        // there is none, nothing more is written.
        DynamicObject tenantDy = tenantHelper.queryOne("id", tenantQfilter.toArray(), "createtime asc");
        if (!HRObjectUtils.isEmpty(tenantDy)) {
            // 同步记录
            HRBaseServiceHelper syncRecordHelper = new HRBaseServiceHelper("tsrbs_synrecordobj");
            DynamicObject syncRecordOrgDy = syncRecordHelper.generateEmptyDynamicObject();
            syncRecordOrgDy.set("bizobj", rootOrgDy);
            syncRecordOrgDy.set("optype", OperationType.INSERT.code);
            syncRecordOrgDy.set("operator", RequestContext.get().getCurrUserId());
            syncRecordOrgDy.set("opdate", DateUtils.nowDateTime());
            syncRecordOrgDy.set("status", "1");  // 已提交
            syncRecordOrgDy.set("synstatus", "1");   //已完成
            syncRecordOrgDy.set("synsystem", "Moka");
            // The tenant id is stored as a string here and in the binding below, which is why
            // ForeignBindExternalOrgHelper filters partnertenant by String.valueOf.
            syncRecordOrgDy.set("syntenant", tenantDy.getString("id"));
            syncRecordOrgDy.set("adminorgname", rootOrgDy.getString("name"));
            syncRecordHelper.saveOne(syncRecordOrgDy);
            // 外部绑定组织数据
            DynamicObject bindExtOrgDy = BIND_EXT_ORG_HELPER.generateEmptyDynamicObject();
            bindExtOrgDy.set("partnertenant", tenantDy.getString("id"));
            bindExtOrgDy.set("oreignadminorg", rootOrgDy.getLong("id"));
            bindExtOrgDy.set("synchstatus", "1");
            bindExtOrgDy.set("enable", "1");
            BIND_EXT_ORG_HELPER.saveOne(bindExtOrgDy);
        }
    }


    /**
     * A root is taken to exist when any row has parent equal to 0.
     */
    public static boolean isExistRootAdminOrg() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("tsrbs_foreignadminorg");
        QFilter parentFilter = new QFilter("parent", "=", 0L);
        return helper.isExists(parentFilter);
    }

    /**
     * The head form is embedded in the headinfopanel container in view mode and receives the org
     * id as the custom parameter "id".
     */
    public static FormShowParameter getAdminOrgHeadInfoParam(Long adminOrgId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tsrbs_adminorghead");
        showParameter.getOpenStyle().setTargetKey("headinfopanel");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("id", adminOrgId);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * The filter picks a bill with this number that has some default entry, and the loop then
     * returns that entry's real org id. The result is 0L when no bill matches or no entry is
     * flagged "1".
     */
    public static Long getDefaultForeignAdminOrgByNumber(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and(new QFilter("entryentity.isdefaultadminorg", "=", "1"));
        DynamicObject dynamicObject = getAdminOrgHelper().loadDynamicObject(qFilter.toArray());
        if (dynamicObject == null) {
            return 0L;
        }
        DynamicObjectCollection orgObjs = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject orgObj : orgObjs) {
            if ("1".equals(orgObj.getString("isdefaultadminorg"))) {
                return orgObj.getLong("realadminorg.id");
            }
        }
        return 0L;
    }

    /**
     * 获取外部行政组织的DAO
     * @return
     */
    public static HRBaseServiceHelper getAdminOrgHelper() {
        return new HRBaseServiceHelper("tsrbs_foreignadminorg");
    }

    public static int getLevelByLongNumber(String longNumber) {
        if (HRStringUtils.isEmpty(longNumber)) {
            return 0;
        }
        // The level is the number of dot-separated segments: "01.02.03" gives 3, and null or empty
        // gives 0.
        return longNumber.split("\\.").length;
    }

    /**
     * Only the first data entity is examined. Its incoming level is compared with the stored one,
     * and if they differ, every row whose longnumber has its number as a segment is shifted by the
     * same difference. For example, old 2 and new 3 move a row at level 4 to level 5.
     */
    public static void editLowerDate(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        QFilter filter = new QFilter("id", QCP.equals, dataEntities[0].getLong("id"));
        DynamicObject oldDy = getAdminOrgHelper().queryOne("level", new QFilter[]{filter});
        if (oldDy != null) {
            int currentLevel = dataEntities[0].getInt("level");
            int oldLevel = oldDy.getInt("level");
            if (oldLevel != currentLevel) {
                QFilter qFilter = new QFilter("longnumber", "like", "%" + dataEntities[0].getString("number") + "%");
                DynamicObject[] query = Arrays.stream(getAdminOrgHelper().query("level,longnumber", new QFilter[]{qFilter}))
                        .filter(dy -> indexOfSegment(dy.getString("longnumber"), dataEntities[0].getString("number")) >= 0)
                        .toArray(DynamicObject[]::new);
                for (DynamicObject dynamicObject : query) {
                    dynamicObject.set("level", dynamicObject.getInt("level") + currentLevel - oldLevel);
                }
                if (query.length > 1) {
                    getAdminOrgHelper().update(query);
                }
            }
        }
    }

    public static DynamicObject[] getChildrenOrgList(String longNumber) {
        // A prefix match returns the node whose long number this is together with all rows beneath
        // it, compared segment by segment, loaded as full objects.
        QFilter qFilter = new QFilter("longnumber", "like", longNumber + "%");
        return Arrays.stream(getAdminOrgHelper().loadDynamicObjectArray(qFilter.toArray()))
                .filter(dy -> isSelfOrLower(dy.getString("longnumber"), longNumber)).toArray(DynamicObject[]::new);
    }

    /**
     * Whether a long number is the given one or lies beneath it, compared segment by segment:
     * "01.02.03" lies beneath "01.02", "01.021" does not.
     */
    public static boolean isSelfOrLower(String longNumber, String upperLongNumber) {
        return (longNumber + ".").startsWith(upperLongNumber + ".");
    }

    /**
     * Where a number stands in a long number as a whole segment, or -1: "B02" stands at 4 in
     * "R.X.B02.C03" and nowhere in "R.X.B021".
     */
    public static int indexOfSegment(String longNumber, String number) {
        return ("." + longNumber + ".").indexOf("." + number + ".");
    }

}
