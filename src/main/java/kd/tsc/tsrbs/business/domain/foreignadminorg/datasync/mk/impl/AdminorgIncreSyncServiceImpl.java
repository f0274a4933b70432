/*
 * Applies incremental administrative-organization change messages to the foreign recruitment
 * organization tree, and queues outbound sync records for the partner tenant. The entry method
 * checks a config switch, marks the whole batch with status "3" and resolves the tenant once. It
 * then sends each message to one of five handlers according to its subscribe event. Every handler
 * updates the local foreign org, marks the message "1" (or "2" on failure), closes matching
 * messages through updateHisRecord, and creates or refreshes a tsrbs_synrecordobj record only when
 * a tenant was found. Foreign org ids equal the upstream admin org ids, so lookups by boid hit the
 * foreign org directly.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.config.service.BizConfigParamHelper;
import kd.tsc.tsrbd.common.utils.DateUtils;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.IAdminorgIncreSyncService;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignOrgSynStatusEnum;

/**
 * 增量组织同步至MOKA
 *
 */
public class AdminorgIncreSyncServiceImpl implements IAdminorgIncreSyncService{

    private static final Log LOGGER = LogFactory.getLog(AdminorgIncreSyncServiceImpl.class);
    /**
     * Lazily created shared instance; volatile so the double-checked locking in getInstance never
     * hands out a half-constructed object.
     */
    private static volatile AdminorgIncreSyncServiceImpl instance = null;

    /**
     * Foreign recruitment org entity: the tree this class writes (level, parent, longnumber,
     * fullname, isleaf, enable).
     */
    private static final HRBaseServiceHelper FOREIGN_ADMIN_ORG_HELPER = new HRBaseServiceHelper("tsrbs_foreignadminorg");

    /**
     * Incoming change-message entity whose syncstatus/errormsg track each message: "3" is set
     * before processing, "1" on success, "2" on failure.
     */
    private static final HRBaseServiceHelper SYNC_SERVICE_HELPER = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync");

    /**
     * Outbound sync record entity; one row per foreign org and tenant describes the pending
     * operation for the external system.
     */
    private static final HRBaseServiceHelper SYNC_RECORD_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");

    /**
     * The unsynchronized null check skips locking after first creation; the second check inside
     * the lock stops two threads from both constructing.
     */
    public static AdminorgIncreSyncServiceImpl getInstance(){
        if(instance == null){
            synchronized (AdminorgIncreSyncServiceImpl.class){
                if(instance == null){
                    instance = new AdminorgIncreSyncServiceImpl();
                }
            }
        }
        return instance;
    }
    /**
     * Processes the batch in array order; a failure in one message is caught and recorded on that
     * message only, so later messages still run.
     */
    @Override
    public void adminorgIncreSyncToMoka(DynamicObject[] syncRecordDys) {
        // 根据行政组织自动生成对外招聘组织如果自动生成关闭,同步任务结束
        if (isNotAutoSyncForeign("autocreateforeign")) {
            LOGGER.info(ResManager.loadKDString("是否根据行政组织自动生成对外招聘组织的配置为关闭状态，不生成对外招聘组织", "AdminorgAllSyncTask_1",
                    "tsc-tsrbs-business", new Object[0]));
            return;
        }

        // Every message is stamped "3" with a cleared error before any handler runs; a message
        // whose event matches no case keeps this "3" afterwards.
        Arrays.stream(syncRecordDys).forEach(dy -> {
            dy.set("syncstatus", "3");
            dy.set("errormsg","");
            dy.set("modifytime",new Date());
        });
        // Written in one bulk update so the stamped state is persisted before the per-message loop
        // starts reading statuses back.
        SYNC_SERVICE_HELPER.update(syncRecordDys);

        //moka信息
        HRBaseServiceHelper tenantHelper = new HRBaseServiceHelper("tsrsc_partner_tenant");
        // The tenant is queried once for the whole batch; if none is enabled, handlers still
        // update local data but skip creating outbound records.
        QFilter tenantQfilter = new QFilter("partner","=","Moka");
        QFilter filter = new QFilter("enable","=","1");
        // Ascending createtime means the earliest-created enabled tenant wins when several match.
        DynamicObject tenantDy = tenantHelper.queryOne("id,adminemail",new QFilter[]{tenantQfilter,filter},"createtime asc");

        for (DynamicObject syncRecordDy : syncRecordDys) {
            // queryDyAgain rereads the stored status, so a message already closed by
            // updateHisRecord earlier in this batch (same org and event) or by another run is
            // skipped.
            try {
                //查询是否已经处理过,防止重复操作
                if (queryDyAgain(syncRecordDy)) {
                    continue;
                }
                //信息同步
                String msgContent = syncRecordDy.getString("msgcontent");
                // msgcontent is JSON; each handler reads different keys from the resulting map
                // (aftervid, or boid/billid/name).
                Map<String, Object> msgContentMap = (Map<String, Object>) SerializationUtils.fromJsonString(msgContent, Map.class);
                String subscribeEvent = syncRecordDy.getString("subscribeevent");
                // Unknown subscribe events fall to default and do nothing, leaving the message at
                // status "3".
                switch (subscribeEvent) {
                    //新增行政组织
                    case "1":
                        syncNewOrg(msgContentMap, tenantDy, syncRecordDy, subscribeEvent);
                        break;
                    //修改上级行政组织
                    case "2":
                        updateParentOrg(msgContentMap, tenantDy, syncRecordDy, subscribeEvent);
                        break;
                    //组织信息变更
                    case "3":
                        orgInfoUpdate(msgContentMap, tenantDy, syncRecordDy, subscribeEvent);
                        break;
                    //停用
                    case "4":
                        orgDisableUpdate(msgContentMap, tenantDy, syncRecordDy, subscribeEvent);
                        break;
                    //修订信息
                    case "5":
                        orgReviseUpdate(msgContentMap, tenantDy, syncRecordDy, subscribeEvent);
                        break;
                    default:
                        break;
                }

            } catch (Exception exception) {
                // Any exception, including parse or remote-call errors, marks only this message
                // "2" with the exception text and lets the loop continue.
                LOGGER.error("AdminorgIncreSyncServiceImpl adminorgIncreSyncToMoka exception:", exception);
                syncRecordDy.set("errormsg", exception.toString());
                syncRecordDy.set("syncstatus","2");
                SYNC_SERVICE_HELPER.updateOne(syncRecordDy);
            }
        }
    }


    /**
     * 查询是否已经处理过,防止重复操作
     * @param syncRecordDy syncRecordDy
     * @return flag 处理标识
     */
    private boolean queryDyAgain(DynamicObject syncRecordDy){
        // Reads the message fresh by id instead of trusting the in-memory copy, whose status the
        // batch stamped "3" without reloading.
        DynamicObject dynamicObject = SYNC_SERVICE_HELPER.queryOne(syncRecordDy.getLong("id"));
        return "1".equals(dynamicObject.getString("syncstatus"));
    }

    /**
     * 新增行政组织
     * @param msgContentMap msgContentMap
     */
    private void syncNewOrg(Map<String, Object> msgContentMap, DynamicObject tenantDy, DynamicObject syncRecordDy, String subscribeEvent){
        // aftervid is the version id of the newly created admin org; it is the only message field
        // this handler uses.
        long afterVid = Long.parseLong(msgContentMap.get("aftervid").toString());
        //查询新增组织信息
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("odc","homs","IOrgMsgService", "getOrgInfoByOrgVidForAdd",
                new Object[]{afterVid});
        LOGGER.info("AdminorgIncreSyncServiceImpl.getOrgInfoByOrgVidForAdd.afterVid：{}，resultMap：{}", afterVid, resultMap);
        // The remote service reports success with code 200; anything else takes the else branch
        // and marks the message "2" with a fixed error text.
        Integer code = (Integer) resultMap.get("code");
        // 返回参数：code=200 表示接口调用成功,非200表示接口调用失败
        if (200 == code) {
            // The org record sits under data.org in the result map; its parentorg and boid are
            // admin org ids, reused directly as foreign org ids.
            DynamicObject resultDy = (DynamicObject)((Map) resultMap.get("data")).get("org");
            // 上级组织Id
            long parentOrgId = resultDy.getLong("parentorg");
            // Because foreign org ids mirror admin org ids, the parent's admin id finds the parent
            // foreign org; without it the new node cannot be placed in the tree.
            DynamicObject parentDy = FOREIGN_ADMIN_ORG_HELPER.loadDynamicObject(new QFilter("id","=",parentOrgId).toArray());
            // Missing parent fails the message with status "2", and nothing is saved for the new
            // org.
            if(HRObjectUtils.isEmpty(parentDy)){
                String msg = ResManager.loadKDString("新增的行政组织未找到上级对外招聘组织，上级行政组织id为：{0}", "OfferBaseBtnSubmitPlugin_7", "tsc-tsrbs-business",
                        parentOrgId);
                syncRecordDy.set("syncstatus","2");
                syncRecordDy.set("errormsg",msg);
                SYNC_SERVICE_HELPER.updateOne(syncRecordDy);
                LOGGER.info(msg);
                return;
            }

            //组织id
            Object id = resultDy.get("boid");
            DynamicObject foreignDy = null;
            DynamicObjectCollection entryCol = null;
            DynamicObject entryDy = null;
            // Re-processing an org that already exists reloads it and overwrites its fields,
            // instead of creating a duplicate.
            if(FOREIGN_ADMIN_ORG_HELPER.isExists(id)){
                foreignDy = FOREIGN_ADMIN_ORG_HELPER.queryOne(id);
                entryCol = foreignDy.getDynamicObjectCollection("entryentity");
                // An existing foreign org is expected to have at least one entry row; the first
                // row is reused for the admin org link.
                entryDy = entryCol.get(0);
                LOGGER.info("AdminorgIncreSyncServiceImpl.syncNewOrg.isExists.id：{}",id);
            }else{
                // A new foreign org gets one entry row, which links it back to its admin org
                // below.
                foreignDy = FOREIGN_ADMIN_ORG_HELPER.generateEmptyDynamicObject();
                entryCol = foreignDy.getDynamicObjectCollection("entryentity");
                entryDy= entryCol.addNew();
                LOGGER.info("AdminorgIncreSyncServiceImpl.syncNewOrg.isNotExists.id：{}",id);
            }
            //设置层级,父,id,编码,名称,是否可用,状态,组织成立日期,最新同步状态,是否叶节点,长编码,全名
            int level = parentDy.getInt("level");
            // Depth is one more than the parent: a parent at level 3 yields level 4.
            foreignDy.set("level",level+1);
            foreignDy.set("parent", parentOrgId);
            // The id is forced to the admin org boid, keeping the one-to-one id mapping that the
            // other handlers rely on.
            foreignDy.set("id", id);
            //编码规则
            foreignDy.set("number",CodeRuleServiceHelper.getNumber("tsrbs_foreignadminorg", BusinessDataServiceHelper.newDynamicObject("tsrbs_foreignadminorg"), null));
            // A fresh code-rule number is drawn on every call, including the reload path, so an
            // existing org receives a new number.
            foreignDy.set("name",resultDy.get("name"));
            foreignDy.set("enable",resultDy.get("enable"));
            //状态C
            foreignDy.set("status","C");
            foreignDy.set("establishmentdate", resultDy.get("bsed"));
            foreignDy.set("lastestsyncstatus", "1");
            foreignDy.set("isleaf","1");
            // Long number and full name append to the parent's values with a dot: parent
            // longnumber "A.B" and number "C" give "A.B.C".
            foreignDy.set("longnumber",parentDy.getString("longnumber")+"."+foreignDy.getString("number"));
            foreignDy.set("fullname",parentDy.getString("fullname")+"."+foreignDy.getString("name"));
            //分录-行政组织,是否默认行政组织
            entryDy.set("realadminorg", resultDy.get("boid"));
            entryDy.set("isdefaultadminorg", "1");
            // masterid is copied from id, so it also equals the admin org boid.
            foreignDy.set("masterid", foreignDy.get("id"));

            // The child is saved before the parent is touched, so the parent is marked non-leaf
            // only after the child exists.
            FOREIGN_ADMIN_ORG_HELPER.saveOne(foreignDy);
            //父级组织是否叶子节点置为0
            parentDy.set("isleaf","0");
            // The parent now has a child, so its leaf flag is cleared.
            FOREIGN_ADMIN_ORG_HELPER.updateOne(parentDy);
            //同步记录
            //更新状态-成功否则失败
            syncRecordDy.set("syncstatus", "1");
            // The message is marked successful before updateHisRecord and the tenant check, so a
            // missing tenant still counts as success.
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);

            // Closes every message for this org with event "1", including any that failed earlier.
            updateHisRecord(foreignDy, subscribeEvent);

            // Without a tenant, no outbound record is created; local changes stay saved.
            if (HRObjectUtils.isEmpty(tenantDy)) {
                LOGGER.info("tenantDy is null");
                return;
            }

            // A new org always gets a fresh outbound INSERT record; unlike the other handlers, no
            // existing record is looked up first.
            DynamicObject syncRecordOrgDy = SYNC_RECORD_HELPER.generateEmptyDynamicObject();
            syncRecordOrgDy.set("bizobj",foreignDy);
            syncRecordOrgDy.set("optype",OperationType.INSERT.code);
            //操作人
            syncRecordOrgDy.set("operator", RequestContext.get().getCurrUserId());
            //操作日期
            syncRecordOrgDy.set("opdate", DateUtils.nowDateTime());
            syncRecordOrgDy.set("status","1");
            //同步状态
            syncRecordOrgDy.set("synstatus",ForeignOrgSynStatusEnum.NEW_ADD_NO_SYN.code);
            //同步系统
            syncRecordOrgDy.set("synsystem","Moka");
            // The record is tied to the tenant found at batch start; parentnumber carries the
            // parent's code for placement in the external system.
            syncRecordOrgDy.set("syntenant",tenantDy.getString("id"));
            syncRecordOrgDy.set("adminorgname",foreignDy.getString("name"));
            syncRecordOrgDy.set("parentnumber",parentDy.getString("number"));
            SYNC_RECORD_HELPER.saveOne(syncRecordOrgDy);
        }else{
            // Remote-call failure leaves the foreign org tree unchanged.
            syncRecordDy.set("syncstatus","2");
            syncRecordDy.set("errormsg","invoke getOrgInfoByOrgVidForAdd fail");
            SYNC_SERVICE_HELPER.updateOne(syncRecordDy);
        }
    }

    /**
     * 修改上级行政组织
     * @param msgContentMap msgContentMap
     */
    private void updateParentOrg(Map<String, Object> msgContentMap,DynamicObject tenantDy, DynamicObject syncRecordDy, String subscribeEvent){
        // billid, boid and name all come from the message; name is applied to the moved org
        // together with its new parent.
        long billId = Long.parseLong(msgContentMap.get("billid").toString());
        long boid = Long.parseLong(msgContentMap.get("boid").toString());
        String name = msgContentMap.get("name").toString();

        // The remote query returns afterChgInfo, whose parentorgid is read as a Long and is the
        // org's parent after the change.
        Map<String, Object> resultMap =  (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                "odc", "homs", "IHAOSAdminOrgMsgQueryService", "orgParentChgEffectQueryDetail",
                new Object[]{billId, boid});
        LOGGER.info("orgParentChgEffectQueryDetail.billId：{},boid：{},resultMap:{}",billId,boid,resultMap);
        Map<String, Object> afterChgInfoMap = (Map<String, Object>) resultMap.get("afterChgInfo");
        //更新后上级组织-更新员工对外招聘组织上级组织,更新上级对外招聘组织是否叶子节点为0
        long parentOrgId = (Long)afterChgInfoMap.get("parentorgid");

        //查询上级组织编码、id,子级编码、id
        QFilter qFilter = new QFilter("id","in",new Long[]{boid,parentOrgId});
        // Loads the moved org and its new parent in one query, both by admin org id.
        DynamicObject[] foreignDys = FOREIGN_ADMIN_ORG_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
        // Both rows must exist, so fewer than two fails the message: boid 10 with parent 20 loads
        // two rows, while a missing parent loads only one.
        if(HRArrayUtils.isEmpty(foreignDys) || foreignDys.length < 2){
            String msg = ResManager.loadKDString("未找到上级对外招聘组织，当前行政组织id为：{0}，上级行政组织id为：{1}", "OfferBaseBtnSubmitPlugin_7", "tsc-tsrbs-business",
                    boid,parentOrgId);
            syncRecordDy.set("syncstatus","2");
            syncRecordDy.set("errormsg",msg);
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
            LOGGER.info(msg);
            return;
        }

        // The same pass edits both rows: the moved org gets parent_id and name, the new parent
        // loses its leaf flag.
        Arrays.stream(foreignDys).forEach(orgDy->{
            long id = orgDy.getLong("id");
            if(id == boid){
                orgDy.set("parent_id",parentOrgId);
                orgDy.set("name",name);
            }else if (id == parentOrgId){
                orgDy.set("isleaf","0");
            }
        });

        //同步记录
        List<DynamicObject> foreignDyList = Arrays.stream(foreignDys).filter(dy -> dy.getLong("id") == boid).collect(Collectors.toList());
        // Exactly one row matches each id here, because the length check above guaranteed two
        // rows.
        DynamicObject foreignDy = foreignDyList.get(0);
        List<DynamicObject> parentOrgDyList = Arrays.stream(foreignDys).filter(dy -> dy.getLong("id") == parentOrgId).collect(Collectors.toList());
        DynamicObject parentOrgDy = parentOrgDyList.get(0);
        String parentOrgCode = parentOrgDy.getString("number");
        //层级为上级组织层级加一
        foreignDy.set("level",parentOrgDy.getInt("level") + 1);
        // Level is set before this bulk update so that both rows are written together.
        FOREIGN_ADMIN_ORG_HELPER.update(foreignDys);
        //更新状态-成功
        syncRecordDy.set("syncstatus", "1");
        // Success is recorded before the outbound step; any later failure goes to the catch, which
        // resets it to "2".
        SYNC_SERVICE_HELPER.saveOne(syncRecordDy);

        updateHisRecord(foreignDy, subscribeEvent);

        if (HRObjectUtils.isEmpty(tenantDy)) {
            LOGGER.info("tenantDy is null");
            return;
        }

        //同步记录：同步记录/客户/被移动分支机构是否存在未同步成功的同步记录
        QFilter tenantFilter = new QFilter("syntenant", "=", tenantDy.getString("id"));
        QFilter statusFilter = new QFilter("status", "=", "1");
        QFilter idFilter = new QFilter("bizobj", "=", foreignDy.getLong("id"));
        QFilter syncStatusFilter = new QFilter("synstatus", "!=", ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
        // status "1" restricts the search to active records; the filter excludes SYN_SUCCESS, so
        // only pending or failed records match.
        DynamicObject orgSyncRecordDy = SYNC_RECORD_HELPER.loadDynamicObject(new QFilter[]{tenantFilter, statusFilter, idFilter, syncStatusFilter});
        // With no pending record, a new UPDATE record is created, carrying the new parent's code.
        if (HRObjectUtils.isEmpty(orgSyncRecordDy)) {
            DynamicObject syncRecordOrgDy = SYNC_RECORD_HELPER.generateEmptyDynamicObject();
            syncRecordOrgDy.set("bizobj",foreignDy);
            syncRecordOrgDy.set("optype",OperationType.UPDATE.code);
            //操作人
            syncRecordOrgDy.set("operator", RequestContext.get().getCurrUserId());
            //操作日期
            syncRecordOrgDy.set("opdate", DateUtils.nowDateTime());
            syncRecordOrgDy.set("status","1");
            //同步状态
            syncRecordOrgDy.set("synstatus", ForeignOrgSynStatusEnum.CHANGE_NO_SYN.code);
            //同步系统
            syncRecordOrgDy.set("synsystem","Moka");
            syncRecordOrgDy.set("syntenant",tenantDy.getString("id"));
            syncRecordOrgDy.set("adminorgname",foreignDy.getString("name"));
            syncRecordOrgDy.set("parentnumber", parentOrgCode);
            SYNC_RECORD_HELPER.saveOne(syncRecordOrgDy);
        } else {
            // The query already excludes SYN_SUCCESS, so in this branch the loaded record always
            // holds another status.
            if (ForeignOrgSynStatusEnum.SYN_SUCCESS.code.equals(orgSyncRecordDy.getString("synstatus"))){
                return;
            }
            // A reused record is switched to change-pending with the new parent code, so whatever
            // operation it held before is replaced by UPDATE.
            orgSyncRecordDy.set("synstatus", ForeignOrgSynStatusEnum.CHANGE_NO_SYN.code);
            orgSyncRecordDy.set("optype", OperationType.UPDATE.code);
            orgSyncRecordDy.set("parentnumber", parentOrgCode);
            SYNC_RECORD_HELPER.saveOne(orgSyncRecordDy);
        }

    }

    /**
     * 组织信息变更
     * @param msgContentMap
     */
    private void orgInfoUpdate(Map<String, Object> msgContentMap, DynamicObject tenantDy, DynamicObject syncRecordDy, String subscribeEvent){
        // Only boid and name are read; the org must already exist as a foreign org, otherwise the
        // message fails.
        long boid = Long.parseLong(msgContentMap.get("boid").toString());
        //对外招聘组织是否存在
        if(!FOREIGN_ADMIN_ORG_HELPER.isExists(boid)){
            String msg = ResManager.loadKDString("对外招聘组织不存在，组织id为：{0}", "OfferBaseBtnSubmitPlugin_7", "tsc-tsrbs-business",
                    boid);
            syncRecordDy.set("syncstatus","2");
            syncRecordDy.set("errormsg",msg);
            // Fails with status "2" and a localized message naming the missing id; nothing else is
            // written.
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
            return;
        }

        //名称
        String name = (String)msgContentMap.get("name");

        // Only the name changes; parent, level and longnumber are left as stored.
        DynamicObject foreignDy = FOREIGN_ADMIN_ORG_HELPER.queryOne(boid);
        foreignDy.set("name",name);
        FOREIGN_ADMIN_ORG_HELPER.updateOne(foreignDy);

        //更新状态-成功
        syncRecordDy.set("syncstatus", "1");
        // Success is saved before updateHisRecord closes the other messages with event "3" for
        // this org.
        SYNC_SERVICE_HELPER.saveOne(syncRecordDy);

        updateHisRecord(foreignDy, subscribeEvent);

        if (HRObjectUtils.isEmpty(tenantDy)) {
            LOGGER.info("tenantDy is null");
            return;
        }

        //同步记录
        QFilter tenantFilter = new QFilter("syntenant", "=",tenantDy.getString("id"));
        QFilter statusFilter = new QFilter("status", "=", "1");
        QFilter idFilter = new QFilter("bizobj", "=",foreignDy.getLong("id"));
        QFilter syncStatusFilter = new QFilter("synstatus", "!=", ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
        DynamicObject orgSyncRecordDy = SYNC_RECORD_HELPER.loadDynamicObject(new QFilter[]{tenantFilter,statusFilter,idFilter,syncStatusFilter});
        if(HRObjectUtils.isEmpty(orgSyncRecordDy)){
            DynamicObject syncRecordOrgDy = SYNC_RECORD_HELPER.generateEmptyDynamicObject();
            syncRecordOrgDy.set("bizobj",foreignDy);
            syncRecordOrgDy.set("optype",OperationType.UPDATE.code);
            //操作人
            syncRecordOrgDy.set("operator", RequestContext.get().getCurrUserId());
            //操作日期
            syncRecordOrgDy.set("opdate", DateUtils.nowDateTime());
            syncRecordOrgDy.set("status","1");
            //同步状态
            syncRecordOrgDy.set("synstatus", ForeignOrgSynStatusEnum.CHANGE_NO_SYN.code);
            //同步系统
            syncRecordOrgDy.set("synsystem","Moka");
            syncRecordOrgDy.set("syntenant",tenantDy.getString("id"));
            syncRecordOrgDy.set("adminorgname",foreignDy.getString("name"));
            // parentnumber is read through the parent reference, so it reflects the parent
            // currently stored.
            syncRecordOrgDy.set("parentnumber", foreignDy.getString("parent.number"));
            SYNC_RECORD_HELPER.saveOne(syncRecordOrgDy);
        }else{
            if(ForeignOrgSynStatusEnum.SYN_SUCCESS.code.equals(orgSyncRecordDy.getString("synstatus"))){
                return;
            }
            // A reused record keeps its existing parentnumber; only status and operation type are
            // reset.
            orgSyncRecordDy.set("synstatus", ForeignOrgSynStatusEnum.CHANGE_NO_SYN.code);
            orgSyncRecordDy.set("optype",OperationType.UPDATE.code);
            SYNC_RECORD_HELPER.saveOne(orgSyncRecordDy);
        }

    }

    /**
     * 停用
     * @param msgContentMap
     */
    private void orgDisableUpdate(Map<String, Object> msgContentMap,DynamicObject tenantDy, DynamicObject syncRecordDy, String subscribeEvent){
        // Disables the foreign org named by boid; a missing org fails the message with status "2".
        long boid = Long.parseLong(msgContentMap.get("boid").toString());
        if(!FOREIGN_ADMIN_ORG_HELPER.isExists(boid)){
            String msg = ResManager.loadKDString("对外招聘组织不存在，组织id为：{0}", "OfferBaseBtnSubmitPlugin_7", "tsc-tsrbs-business",
                    boid);
            syncRecordDy.set("syncstatus","2");
            syncRecordDy.set("errormsg",msg);
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
            return;
        }
        DynamicObject foreignDy = FOREIGN_ADMIN_ORG_HELPER.queryOne(boid);
        //是否可用：0-禁用
        foreignDy.set("enable","0");
        // Only the enable flag changes; children and parent leaf flags are left untouched.
        FOREIGN_ADMIN_ORG_HELPER.updateOne(foreignDy);

        //更新状态-成功
        syncRecordDy.set("syncstatus", "1");
        SYNC_SERVICE_HELPER.saveOne(syncRecordDy);

        // Closes the other messages with event "4" for this org once the disable is applied.
        updateHisRecord(foreignDy, subscribeEvent);

        if (HRObjectUtils.isEmpty(tenantDy)) {
            LOGGER.info("tenantDy is null");
            return;
        }

        //同步记录/客户/停用的组织是否存在未同步成功的同步记录
        QFilter tenantFilter = new QFilter("syntenant", "=", tenantDy.getString("id"));
        QFilter statusFilter = new QFilter("status", "=", "1");
        QFilter idFilter = new QFilter("bizobj", "=", foreignDy.getLong("id"));
        QFilter syncStatusFilter = new QFilter("synstatus", "!=", ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
        // Looks for an unsynced outbound record so a disable overrides a pending insert or update,
        // rather than adding a second record.
        DynamicObject orgSyncRecordDy = SYNC_RECORD_HELPER.loadDynamicObject(new QFilter[]{tenantFilter, statusFilter, idFilter, syncStatusFilter});
        if (HRObjectUtils.isEmpty(orgSyncRecordDy)) {
            DynamicObject syncRecordOrgDy = SYNC_RECORD_HELPER.generateEmptyDynamicObject();
            syncRecordOrgDy.set("bizobj",foreignDy);
            // New records carry FORBIDDEN as operation and FORBIDDEN_NO_SYN as status, separate
            // from the change codes used elsewhere.
            syncRecordOrgDy.set("optype",OperationType.FORBIDDEN.code);
            //操作人
            syncRecordOrgDy.set("operator", RequestContext.get().getCurrUserId());
            //操作日期
            syncRecordOrgDy.set("opdate", DateUtils.nowDateTime());
            syncRecordOrgDy.set("status","1");
            //同步状态
            syncRecordOrgDy.set("synstatus", ForeignOrgSynStatusEnum.FORBIDDEN_NO_SYN.code);
            //同步系统
            syncRecordOrgDy.set("synsystem","Moka");
            syncRecordOrgDy.set("syntenant",tenantDy.getString("id"));
            syncRecordOrgDy.set("adminorgname",foreignDy.getString("name"));
            syncRecordOrgDy.set("parentnumber", foreignDy.getString("parent.number"));
            SYNC_RECORD_HELPER.saveOne(syncRecordOrgDy);
        } else {
            if (ForeignOrgSynStatusEnum.SYN_SUCCESS.code.equals(orgSyncRecordDy.getString("synstatus"))){
                return;
            }
            // A pending record is switched to the disable operation, so the external system
            // receives a disable rather than the earlier change.
            orgSyncRecordDy.set("synstatus", ForeignOrgSynStatusEnum.FORBIDDEN_NO_SYN.code);
            orgSyncRecordDy.set("optype", OperationType.FORBIDDEN.code);
            SYNC_RECORD_HELPER.updateOne(orgSyncRecordDy);
        }


    }

    /**
     * 修订信息
     * @param msgContentMap
     */
    private void orgReviseUpdate(Map<String, Object> msgContentMap, DynamicObject tenantDy, DynamicObject syncRecordDy, String subscribeEvent){
        // Same flow as orgInfoUpdate: the name is overwritten and an UPDATE record is queued, but
        // under event "5".
        long boid = Long.parseLong(msgContentMap.get("boid").toString());
        //对外招聘组织是否存在
        if(!FOREIGN_ADMIN_ORG_HELPER.isExists(boid)){
            String msg = ResManager.loadKDString("对外招聘组织不存在，组织id为{0}", "OfferBaseBtnSubmitPlugin_7", "tsc-tsrbs-business",
                    boid);
            syncRecordDy.set("syncstatus","2");
            syncRecordDy.set("errormsg",msg);
            // The failed message is written with updateOne here, where the sibling handlers use
            // saveOne.
            SYNC_SERVICE_HELPER.updateOne(syncRecordDy);
            LOGGER.info(msg);
            return;
        }

        //名称
        String name = (String)msgContentMap.get("name");
        DynamicObject foreignDy = FOREIGN_ADMIN_ORG_HELPER.queryOne(boid);
        // Only the name is revised; the parent and tree fields stay as stored.
        foreignDy.set("name",name);
        FOREIGN_ADMIN_ORG_HELPER.updateOne(foreignDy);

        //更新状态-成功
        syncRecordDy.set("syncstatus", "1");
        SYNC_SERVICE_HELPER.saveOne(syncRecordDy);

        // Closes the other messages with event "5" for this org.
        updateHisRecord(foreignDy, subscribeEvent);

        if (HRObjectUtils.isEmpty(tenantDy)) {
            LOGGER.info("tenantDy is null");
            return;
        }

        //同步记录
        QFilter tenantFilter = new QFilter("syntenant", "=",tenantDy.getString("id"));
        QFilter statusFilter = new QFilter("status", "=", "1");
        QFilter idFilter = new QFilter("bizobj", "=",foreignDy.getLong("id"));
        QFilter syncStatusFilter = new QFilter("synstatus", "!=", ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
        // Reuses an unsynced record if one exists, so repeated revisions keep a single pending
        // record per org and tenant.
        DynamicObject orgSyncRecordDy = SYNC_RECORD_HELPER.loadDynamicObject(new QFilter[]{tenantFilter,statusFilter,idFilter,syncStatusFilter});
        if(HRObjectUtils.isEmpty(orgSyncRecordDy)){
            DynamicObject syncRecordOrgDy = SYNC_RECORD_HELPER.generateEmptyDynamicObject();
            syncRecordOrgDy.set("bizobj",foreignDy);
            syncRecordOrgDy.set("optype",OperationType.UPDATE.code);
            //操作人
            syncRecordOrgDy.set("operator", RequestContext.get().getCurrUserId());
            //操作日期
            syncRecordOrgDy.set("opdate", DateUtils.nowDateTime());
            syncRecordOrgDy.set("status","1");
            //同步状态
            syncRecordOrgDy.set("synstatus", ForeignOrgSynStatusEnum.CHANGE_NO_SYN.code);
            //同步系统
            syncRecordOrgDy.set("synsystem","Moka");
            syncRecordOrgDy.set("syntenant",tenantDy.getString("id"));
            syncRecordOrgDy.set("adminorgname",foreignDy.getString("name"));
            // parentnumber comes from the stored parent reference, as in the info-change handler.
            syncRecordOrgDy.set("parentnumber", foreignDy.getString("parent.number"));
            SYNC_RECORD_HELPER.saveOne(syncRecordOrgDy);
        }else{
            if(ForeignOrgSynStatusEnum.SYN_SUCCESS.code.equals(orgSyncRecordDy.getString("synstatus"))){
                return;
            }
            orgSyncRecordDy.set("synstatus", ForeignOrgSynStatusEnum.CHANGE_NO_SYN.code);
            orgSyncRecordDy.set("optype",OperationType.UPDATE.code);
            // Only status and operation type are reset; an existing parentnumber is kept.
            SYNC_RECORD_HELPER.saveOne(orgSyncRecordDy);
        }


    }

    /**
     * Marks every message for this org and event as "1" with a cleared error, so older failed or
     * duplicate messages are closed once one succeeds; queryDyAgain then skips them later in the
     * batch.
     */
    private void updateHisRecord(DynamicObject foreignDy, String event) {
        QFilter orgFilter = new QFilter("orgid", "=", foreignDy.getLong("id"));
        QFilter eventFilter = new QFilter("subscribeevent", "=", event);
        // Matches on the message's orgid against the foreign org id, which works because both hold
        // the same admin org id.
        DynamicObject[] oldSyncRecordDys = SYNC_SERVICE_HELPER.query("id,orgid,syncstatus,errormsg,modifytime", new QFilter[]{eventFilter ,orgFilter});
        Arrays.stream(oldSyncRecordDys).forEach(oldSyncRecordDy -> {
            oldSyncRecordDy.set("syncstatus", "1");
            oldSyncRecordDy.set("errormsg","");
            oldSyncRecordDy.set("modifytime",new Date());
        });
        // The bulk update also rewrites the message just saved by the caller; an empty result
        // still calls update with an empty array.
        SYNC_SERVICE_HELPER.update(oldSyncRecordDys);
    }


    //自动同步对外招聘组织
    private boolean isNotAutoSyncForeign(String key) {
        // 是否根据行政组织自动生成对外招聘组织
        Object autoSyncForeign = new BizConfigParamHelper().get("tsrbd_foreignconfig", key);
        // A missing config value counts as enabled, so the batch proceeds when the parameter is
        // absent.
        if (Objects.isNull(autoSyncForeign)) {
            return false;
        }
        // Only the exact string "2" stops the run; any other value, including blank text, lets the
        // sync continue.
        return HRStringUtils.equals(autoSyncForeign.toString(), "2");
    }

}
