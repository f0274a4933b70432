/*
 * Records and applies synchronisation of foreign administrative organisations to partner tenants,
 * using operation records kept in tsrbs_synrecordobj through the static helper. When organisations
 * are created, changed, enabled or disabled, saveSynRecordObj and saveSynRecordObjWithNewOp write
 * one record per organisation and matching tenant. They then copy each organisation's newest
 * record status into its lastestsyncstatus field. When a sync result comes back, synCallbackUpdate
 * takes only the successful records and updates the tenant's existing synced organisation rows in
 * place. It builds new rows for the rest, saves both inside one transaction, and then runs a
 * second pass that turns stored parent numbers into parent ids. The class keeps no mutable state;
 * all methods are static and share the three static fields.
 */
package kd.tsc.tsrbs.business.domain.synrecord;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.application.external.org.BizOrgUnitService;
import kd.tsc.tsrbd.common.utils.DateUtils;
import kd.tsc.tsrbs.business.domain.foreignadminorg.ForeignAdminOrgHelper;
import kd.tsc.tsrbs.business.domain.foreignadminorg.ForeignSynAdminOrgHelper;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignOrgSynStatusEnum;

/**
 * @Description:同步操作服务
 */
public class SynRecordService {
    /**
     * Shared by every method that reads or writes operation records, so all of those queries run
     * against the same entity.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("tsrbs_synrecordobj");
    /**
     * Fetched once from the singleton and used only by the callback path to query, save and update
     * synced organisation rows.
     */
    private static final ForeignSynAdminOrgHelper SYN_ADMIN_ORG_HELPER = ForeignSynAdminOrgHelper.Singleton.INSTANCE.getInstance();
    private static final Log LOG = LogFactory.getLog(SynRecordService.class);

    /**
     * 根据Id查询外部租户名称
     *
     * @param id 外部租户ID
     * @return 外部租户名称
     */
    public static String getTenantNameById(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrsc_partner_tenant");
        DynamicObject result = serviceHelper.queryOne("name", new QFilter[]{new QFilter("id", "=", id)});
        // A missing tenant row yields an empty string rather than null, so callers can use the
        // result directly.
        return result == null ? "" : result.getString("name");
    }

    /**
     * 根据租户ID查询查询单据
     *
     * @param id 外部租户ID
     * @return 外部组织单据里 外部系统服务商名称
     */
    public static String getSystemNameByTenantId(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrsc_partner_tenant");
        DynamicObject result = serviceHelper.queryOne("partner", new QFilter[]{new QFilter("id", "=", id)});
        // Like getTenantNameById, returns an empty string when no tenant row matches;
        // saveSynRecordObj stores this value as synsystem.
        return result == null ? "" : result.getString("partner");
    }

    /**
     * 根据操作记录id查询外部租户名称
     *
     * @param id 操作记录id
     * @return 外部租户名称
     */
    public static String getTenantNameByRecordId(Long id) {
        // Reads the record's syntenant, which the save methods fill with the tenant id as a
        // string, and resolves it through getTenantNameById.
        DynamicObject recordObj = helper.loadDynamicObject(new QFilter("id", "=", id));
        return getTenantNameById(recordObj.getLong("syntenant"));
    }

    public static List<Long> getSynRecordObjIds(Long id) {

        // Returns the ids of every record for the organisation, newest opdate first, because the
        // query sorts by opdate descending.
        DynamicObject[] results = helper.query("id", new QFilter[]{new QFilter("bizobj", "=", id)}, "opdate desc");

        return Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据同步额外组织的id查询最终的同步动作
     *
     * @param bizIds 外部组织ids
     * @return 最终同步动作
     */
    public static Map<Long, DynamicObject> getSynRecordObjByBizId(List<Long> bizIds) {
        // Loads all records for all requested organisations in one query; organisations without
        // records are simply absent from the returned map.
        QFilter qFilter = new QFilter("bizobj", "in", bizIds);
        DynamicObject[] results = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
        //查询所有的同步操作记录
        Map<Long, DynamicObject> sortResults = new HashMap<>(bizIds.size());
        if (results == null || results.length == 0) {
            return sortResults;
        }

        Map<Long, List<DynamicObject>> groupResults;
        // With a single id every loaded record must belong to it, so grouping by bizobj.id is
        // skipped.
        if (bizIds.size() == 1) {
            groupResults = new HashMap<>(1);
            groupResults.put(bizIds.get(0), Arrays.asList(results));
        } else {
            //按组织id分组
            groupResults = Arrays.stream(results)
                    .collect(Collectors.groupingBy(dyn -> dyn.getDynamicObject("bizobj").getLong("id")));
        }
        // Each group is sorted by opdate ascending and its last element is kept, so the newest
        // operation wins; for example, records at 09:00 and 10:00 leave the 10:00 one in the map.
        groupResults.forEach((key, value) -> {
            //分组内根据操作事件排序
            List<DynamicObject> sortResult = value.stream()
                    .sorted(Comparator.comparing(dyn -> dyn.getDate("opdate")))
                    .collect(Collectors.toList());
            //获取最新的同步事件记录
            sortResults.put(key, sortResult.get(sortResult.size() - 1));
        });
        return sortResults;
    }

    /**
     * 生成新增的操作记录
     *
     * @param bizObj   外部组织
     * @param tenantId 租户Id
     */
    public static void saveSynRecordObjWithNewOp(DynamicObject bizObj, Long tenantId) {
        List<DynamicObject> list = new ArrayList<>(16);
        //该行政组织在根节点 说明是新创建的 可能带上下级
        String longnumber = bizObj.getString("longnumber");
        // The prefix match on longnumber returns the organisation itself plus all enabled
        // descendants, so a new subtree gets one record per node.
        List<DynamicObject> childNode = getChildNode(longnumber, true);
        for (DynamicObject dyn : childNode) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsrbs_synrecordobj");
            dynamicObject.set("bizobj", dyn);
            //新增
            dynamicObject.set("optype", OperationType.INSERT.code);
            // Operator and operation time come from the current request, so every record in this
            // batch shares the same user and nearly the same timestamp.
            dynamicObject.set("operator", RequestContext.get().getCurrUserId());
            dynamicObject.set("opdate", DateUtils.nowDateTime());
            dynamicObject.set("status", "1");
            //同步状态待同步
            dynamicObject.set("synstatus", ForeignOrgSynStatusEnum.NEW_ADD_NO_SYN.code);
            // Looked up once per child even though the tenant is the same for the whole loop; an
            // unknown tenant stores an empty system name.
            dynamicObject.set("synsystem", getSystemNameByTenantId(tenantId));
            dynamicObject.set("syntenant", tenantId.toString());
            // Name and parent number are captured at operation time; buildSynAdminOrgList later
            // builds synced rows from these snapshots rather than from the current organisation.
            dynamicObject.set("adminorgname",dyn.getString("name"));
            dynamicObject.set( "parentnumber",dyn.getString("parent.number"));
            list.add(dynamicObject);
        }
        helper.save(list.toArray(new DynamicObject[0]));
        // Must run after the save so that getSynRecordObjByBizId sees the new records when it sets
        // each organisation's latest status and persists it.
        updateSynRecordListStatus(childNode);
    }

    public static void saveSynRecordObj(List<DynamicObject> bizObj, String opType) {
        LOG.info("SynRecordService.saveSynRecordObj.bizObj:{}, opType:{}",bizObj, opType);
        List<DynamicObject> list = new ArrayList<>(16);
        List<String> collect = bizObj.stream().map(dyn -> dyn.getString("longnumber")).collect(Collectors.toList());
        // Collects every enabled binding whose bound organisation holds any of the given
        // organisations; each organisation below gets a record for the bindings that hold it.
        List<DynamicObject> dynamicObjects = judgeRoot(collect);
        for (DynamicObject bizobj : bizObj) {
            // With no matching binding nothing is saved and no status is refreshed.
            if(dynamicObjects.size() == 0) {
                return;
            }
            for (DynamicObject dyn : dynamicObjects) {
                // Only the bindings whose bound organisation holds this organisation apply to it.
                if (!ForeignAdminOrgHelper.isSelfOrLower(bizobj.getString("longnumber"), dyn.getDynamicObject("oreignadminorg").getString("longnumber"))) {
                    continue;
                }
                // Records are created per organisation and binding pair only when
                // isCreateSynRecord allows it.
                if(isCreateSynRecord(bizobj, dyn.getString("partnertenant"), opType)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsrbs_synrecordobj");
                    dynamicObject.set("bizobj", bizobj);
                    dynamicObject.set("optype", opType);
                    dynamicObject.set("operator", RequestContext.get().getCurrUserId());
                    dynamicObject.set("opdate", DateUtils.nowDateTime());
                    dynamicObject.set("status", "1");
                    // synstatus starts equal to the operation code, so the initial status of a
                    // record mirrors its operation type.
                    dynamicObject.set("synstatus", opType);
                    dynamicObject.set("synsystem", getSystemNameByTenantId(Long.valueOf(dyn.getString("partnertenant"))));
                    dynamicObject.set("syntenant", dyn.getString("partnertenant"));
                    dynamicObject.set("adminorgname", bizobj.getString("name"));
                    dynamicObject.set( "parentnumber", bizobj.getString("parent.number"));
                    list.add(dynamicObject);
                } else {
                    LOG.info("SynRecordService.saveSynRecordObj.isCreateSynRecord == false");
                }
            }
        }
        LOG.info("SynRecordService.saveSynRecordObj.list:{}",list);
        // An empty list skips both the save and the status refresh. An empty opType always ends
        // here, because isCreateSynRecord rejects it for every pair.
        if(list.size() == 0) {
            return;
        }
        helper.save(list.toArray(new DynamicObject[0]));
        if (HRStringUtils.isNotEmpty(opType)) {
            // For insert and update the latest status is only set on the in-memory organisation
            // objects; every other operation type also writes the organisations back through
            // updateSynRecordListStatus.
            if (HRStringUtils.equals(OperationType.INSERT.code, opType) || HRStringUtils.equals(OperationType.UPDATE.code, opType)) {
                // 新增、变更操作
                updateAdminOrgStatus(bizObj);
            } else {
                updateSynRecordListStatus(bizObj);
            }
        }
    }

    /**
     * 判断是否创建同步操作记录
     *
     * @param org      外部组织
     * @param tenantId 租户Id
     * @param opType   操作类型
     * @return 是否创建
     */
    private static boolean isCreateSynRecord(DynamicObject org, String tenantId, String opType) {
        // A null organisation, an empty tenant id or an empty operation type never produces a
        // record.
        if (org == null || HRStringUtils.isEmpty(tenantId) || HRStringUtils.isEmpty(opType)) {
            return false;
        }
        // An update to an organisation whose enable is not "1" produces a record only if the
        // tenant already has a status "1" record for it; every other case returns true.
        if (!HRStringUtils.equals("1", org.getString("enable")) &&
                HRStringUtils.equals(OperationType.UPDATE.code, opType)) {
            QFilter tenantFilter =new QFilter("syntenant", "=", tenantId);
            QFilter statusFilter =new QFilter("status", "=", "1");
            QFilter idFilter=new QFilter("bizobj", "=", org.getLong("id"));
            return helper.isExists(new QFilter[]{tenantFilter, statusFilter, idFilter});
        }
        return true;
    }


    /**
     * 根据自定义编码 查询包括这个节点的所有下级节点
     *
     * @param number        自定义编码
     * @param filterDisable 删除禁用的行政组织
     * @return 下级节点信息
     */
    public static List<DynamicObject> getChildNode(String number, boolean filterDisable) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrbs_foreignadminorg");
        // The like pattern with a trailing % preselects longnumbers that start with the given
        // number; of those, the node itself and the longnumbers below it are kept, segment by
        // segment, so "01.02" keeps "01.02.03" but not "01.021".
        QFilter longNumberFilter = new QFilter("longnumber", "like", number + "%");
        // When filterDisable is set, only organisations with enable "1" are returned.
        if (filterDisable) {
            longNumberFilter.and(new QFilter("enable", "=", "1"));
        }
        DynamicObject[] objects = serviceHelper.loadDynamicObjectArray(new QFilter[]{longNumberFilter});
        // Sorting by longnumber puts a parent before its descendants, because a string sorts
        // before its own extensions; for example "01.02" comes before "01.02.03".
        return Arrays.stream(objects)
                .filter(dynamicObj -> ForeignAdminOrgHelper.isSelfOrLower(dynamicObj.getString("longnumber"), number))
                .sorted(Comparator.comparing(dynamicObj -> dynamicObj.getString("longnumber")))
                .collect(Collectors.toList());
    }

    /**
     * 判断是否是根节点
     *
     * @param number 租户longnumber
     * @return 根节点信息
     */
    public static List<DynamicObject> judgeRoot(List<String> number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrbs_bindextternalorg");
        // Every enabled binding is loaded and matched in memory, so the cost grows with bindings
        // times input numbers.
        DynamicObject[] result = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", "1")});
        List<DynamicObject> list = new ArrayList<>(16);
        for (String num : number) {
            for (DynamicObject dyn : result) {
                String longnumber = dyn.getDynamicObject("oreignadminorg").getString("longnumber");
                // A binding matches when its bound organisation's longnumber is the input or one of
                // its leading segments; list.contains keeps each binding once, in the order of its
                // first match.
                if (ForeignAdminOrgHelper.isSelfOrLower(num, longnumber) && !list.contains(dyn)) {
                    list.add(dyn);
                }
            }
        }
        return list;
    }

    /**
     * 更新外部组织对应同步状态
     *
     * @param bizObj 外部组织集合
     */
    public static void updateSynRecordListStatus(List<DynamicObject> bizObj) {

        // Sets each organisation's latest status from its newest record and then persists the
        // changed organisations through the foreign organisation helper.
        updateAdminOrgStatus(bizObj);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrbs_foreignadminorg");
        serviceHelper.update(bizObj.toArray(new DynamicObject[0]));
    }

    /**
     * 更新外部行政组织同步状态信息
     */
    private static void updateAdminOrgStatus(List<DynamicObject> bizObj) {
        // Latest status becomes the synstatus of the newest record and is cleared to null when the
        // organisation has none; only the in-memory objects change here.
        Map<Long, DynamicObject> synRecordObjByBizId = getSynRecordObjByBizId(bizObj.stream().map(obj->obj.getLong("id")).collect(Collectors.toList()));
        for (DynamicObject bizobj : bizObj) {
            DynamicObject recordObj = synRecordObjByBizId.get(bizobj.getLong("id"));
            if (null == recordObj) {
                bizobj.set("lastestsyncstatus", null);
                continue;
            }
            bizobj.set("lastestsyncstatus", recordObj.getString("synstatus"));
        }
    }

    /**
     * 获取外部组织信息
     *
     * @param tenantId 租户id
     * @return 外部组织信息
     */
    public static List<DynamicObject> getNotSynRecordObjList(Long tenantId, Long bizobj) {
        QFilter tenantFilter = new QFilter("syntenant", "=", tenantId.toString());
        // Only active records for the tenant that have not yet succeeded are returned.
        QFilter synStatusFilter = new QFilter("synstatus", "!=", ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
        QFilter statusFilter = new QFilter("status", "=", "1");
        QFilter bizObjFilter = null;
        // A bizobj of 0 means no single-organisation restriction, so all of the tenant's pending
        // records are returned.
        if (0L != bizobj) {
            bizObjFilter = new QFilter("bizobj.id", "=", bizobj);
        }
        QFilter[] qFilter = {tenantFilter, synStatusFilter,statusFilter,bizObjFilter};
        DynamicObject[] recordObj = helper.query("id,bizobj,optype,syntenant,synsystem,syndate,synoperator,synstatus,status,opdate,operator,adminorgname,parentnumber", qFilter," opdate asc");
        // Records are fetched oldest first and then stably sorted by organisation level, so
        // shallower organisations come first and records keep opdate order within a level; for
        // example, a level 1 record at 10:00 precedes a level 2 record at 09:00.
        return Arrays.stream(recordObj).sorted(Comparator.comparing(dy->dy.getInt("bizobj.level")))
                .collect(Collectors.toList());
    }

    /**
     * 更新同步动作并更新组织同步状态
     *
     * @param synRecordObj 同步动作
     */
    public static void updateSynRecordObj(List<DynamicObject> synRecordObj) {
        // Records are persisted before the status refresh so that getSynRecordObjByBizId reads the
        // new synstatus values.
        helper.update(synRecordObj.toArray(new DynamicObject[0]));
        // An organisation with several records appears several times in this list; each copy
        // receives the same latest status.
        List<DynamicObject> collect = synRecordObj.stream().map(dyn -> dyn.getDynamicObject("bizobj")).collect(Collectors.toList());
        updateSynRecordListStatus(collect);
    }

    /***
     * 创建同步操作
     *
     * @param bizObj 外部组织集合
     */
    public static void createSynRecordObj(List<DynamicObject> bizObj, String opType) {
        // Thin wrapper over saveSynRecordObj with the same arguments.
        saveSynRecordObj(bizObj, opType);
    }

    /**
     * @param partnerTenantId 配置的租户Id
     * @return 查询外部组织绑定初始化状态
     * 绑定组织初始化状态
     */
    public static String getBingDataSynStatus(Long partnerTenantId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrbs_bindextternalorg");
        // The binding is looked up by partnertenant, which is stored as the tenant id string.
        DynamicObject result = serviceHelper.loadDynamicObject(new QFilter("partnertenant", "=", partnerTenantId.toString()));
        return result.getString("synchstatus");
    }

    /**
     * @param partnerTenantId 配置的租户Id
     * @return 查询外部租户绑定的行政组织ID
     */
    public static DynamicObject getAdminOrgIdByTenantId(Long partnerTenantId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrbs_bindextternalorg");
        DynamicObject result = serviceHelper.loadDynamicObject(new QFilter("partnertenant", "=", partnerTenantId.toString()));
        // Returns the foreign administrative organisation bound to the tenant rather than a bare
        // id.
        return result.getDynamicObject("oreignadminorg");
    }

    /**
     * 判断同步数据是否在同租户ID下已存在
     *
     * @param longNumber 行政组织longnumber
     * @param id         租户ID
     * @return 是否存在数据
     */
    public static int countSyndAdminOrg(String longNumber, Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrbs_synadminorg");
        // The prefix match counts the organisation itself as well as its descendants already
        // synced for the tenant, compared segment by segment.
        QFilter longNumberFilter = new QFilter("longnumber", "like", longNumber + "%");
        longNumberFilter.and("tenantid", "=", id.toString());
        return (int) Arrays.stream(serviceHelper.query("id,longnumber", new QFilter[]{longNumberFilter}))
                .filter(dy -> ForeignAdminOrgHelper.isSelfOrLower(dy.getString("longnumber"), longNumber)).count();
    }

    /**
     * 更新创建同步数据
     *
     * @param adminOrgId 外部组织ID
     * @param tenantId   租户ID
     */
    public static void deleteSynRecord(List<Long> adminOrgId, Long tenantId) {

        // Records already in a final state (success or failure) are kept; every other state is
        // deleted outright.
        List<String> list = new ArrayList<>(2);
        list.add(ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
        list.add(ForeignOrgSynStatusEnum.SYN_FAILED.code);
        // Deletes the tenant's pending records for the given organisations; this filter and the
        // next one are disjoint, so no record is both deleted and updated.
        helper.deleteByFilter(
                new QFilter[]{new QFilter("bizobj", "in", adminOrgId).and(new QFilter("syntenant", "=", tenantId.toString()))
                        .and(new QFilter("synstatus", "not in", list)),}
        );
        DynamicObject[] results = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("bizobj", "in", adminOrgId).and(new QFilter("syntenant", "=", tenantId.toString()))
                .and(new QFilter("synstatus", "in", list)),});
        for (DynamicObject result : results) {
            // Setting status to "2" takes the record out of every query in this class that filters
            // on status "1", such as getNotSynRecordObjList, getWaitSynDateByTenantId and
            // getNotSynIdsFilter.
            result.set("status", "2");
        }
        helper.update(results);
    }

    /**
     * 同步回调更新已同步组织信息
     *
     * @param partnerTenantObj 租户信息
     * @param synRecordList    同步数据信息
     */
    public static void synCallbackUpdate(DynamicObject partnerTenantObj, List<DynamicObject> synRecordList, DynamicObject bindTenantOb) {
        boolean existNewData = false;
        // Only successful records feed the organisation updates and new rows, while every record
        // in synRecordList still has its state persisted below.
        List<DynamicObject> copySynRecordList = synRecordList.stream()
                .filter(synRecordObj -> ForeignOrgSynStatusEnum.SYN_SUCCESS.code.equals(synRecordObj.getString("synstatus")))
                .collect(Collectors.toList());
        // 获取查询当前租户下同步的数据
        DynamicObject[] synAdminOrgList = getSynAdminOrgList(partnerTenantObj, copySynRecordList, bindTenantOb);
        // 构建需要新构建的绑定的外部组织
        List<DynamicObject> buildSynAdminOrgList = buildSynAdminOrgList(partnerTenantObj, copySynRecordList, synAdminOrgList);
        // Record updates, existing-row updates and new-row saves join one transaction; a
        // KDException is logged and marks it for rollback, and close always runs in finally.
        TXHandle tx = TX.required();
        try {
            //更新同步数据的同步状态
            updateSynRecordObj(synRecordList);
            //更新组织
            if (synAdminOrgList.length > 0) {
                SYN_ADMIN_ORG_HELPER.update(synAdminOrgList);
            }

            if (buildSynAdminOrgList.size() > 0) {
                SYN_ADMIN_ORG_HELPER.save(buildSynAdminOrgList.toArray(new DynamicObject[0]));
                // Set only after the save returns, so the parent-resolution pass below runs only
                // when new rows were written.
                existNewData = true;
            }
        } catch (KDException exception) {
            LOG.error("SynRecordService.synCallbackUpdate error ", exception);
            tx.markRollback();
        } finally {
            tx.close();
        }

        if (existNewData) {
            // 新建数据需要多次操作 保证父级id是数据库正常
            // 更新集团管控同步数据表中的绑定关系
            DynamicObject[] alreadySynRecordList = SYN_ADMIN_ORG_HELPER.queryByTenantIdAndFullName(partnerTenantObj, copySynRecordList);
            LOG.info("waitUpdateParentObjList.alreadySynRecordList: {}", alreadySynRecordList);
            Map<String, Long> numberToIdMap = Maps.newHashMapWithExpectedSize(alreadySynRecordList.length);
            for (DynamicObject dynamicObject : alreadySynRecordList) {
                numberToIdMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
            LOG.info("waitUpdateParentObjList.maps: {}", numberToIdMap);
            // 更新父级id
            for (DynamicObject dynamicObject : buildSynAdminOrgList) {
                // The parent number stored with setParent in buildSynAdminOrgList is read back and
                // replaced by that parent's row id; when the number is missing or not among the
                // queried rows, the root organisation id from BizOrgUnitService is used. For example, parent
                // number "A01" with row id 100 gives parent 100.
                Long parentId = numberToIdMap.get(String.valueOf(dynamicObject.getParent())) == null ? Long.valueOf(BizOrgUnitService.getRootOrgId())
                        : numberToIdMap.get(String.valueOf(dynamicObject.getParent()));
                dynamicObject.set("parent", parentId);
            }
            LOG.info("waitUpdateParentObjList.maps: {}", buildSynAdminOrgList);
            SYN_ADMIN_ORG_HELPER.update(buildSynAdminOrgList.toArray(new DynamicObject[0]));

            // 待更新父级节点的数据
            List<DynamicObject> waitUpdateParentObjList = Arrays.stream(synAdminOrgList).filter(dynamicObject -> dynamicObject.get("parent") == null
                    && !"1".equals(dynamicObject.getString("level"))).collect(Collectors.toList());
            LOG.info("synCallbackUpdate waitUpdateParentObjList: {}", waitUpdateParentObjList);
            waitUpdateParentObjList.forEach(dynamicObject -> {
                LOG.info("waitUpdateParentObjList.dy: {}, --> parent:{}", dynamicObject.getParent(), dynamicObject.get("parent"));
                Long parentId = numberToIdMap.get(String.valueOf(dynamicObject.getParent()));
                dynamicObject.set("parent", parentId);
            });
            // The extra update is skipped when no existing row needs its parent set.
            if (waitUpdateParentObjList.size() > 0) {
                SYN_ADMIN_ORG_HELPER.update(waitUpdateParentObjList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 构建需要新构建的绑定的外部组织
     *
     * @param partnerTenantObj 租户信息
     * @param synList          同步数据信息
     * @param synAdminOrgList  查询当前租户是否有需要绑定的外部组织
     */
    private static List<DynamicObject> buildSynAdminOrgList(DynamicObject partnerTenantObj, List<DynamicObject> synList, DynamicObject[] synAdminOrgList) {
        List<DynamicObject> buildSynAdminList = new ArrayList<>(synList.size());
        // Keyed by organisation number so that several successful records for one organisation
        // build a single row, with later records overwriting name and parent.
        Map<String, DynamicObject> synRecordMap = Maps.newHashMapWithExpectedSize(synList.size());
        // 查询当前租户是否有需要绑定的外部组织
        DynamicObject[] synRecordList = SYN_ADMIN_ORG_HELPER.queryByTenantIdAndFullName(partnerTenantObj, synList);
        // 查询当前租户是否有需要绑定的外部组织
        Map<String, DynamicObject> synAdminNumberMap = Arrays.stream(synRecordList)
                .collect(Collectors.toMap(obj -> obj.getString("number"), Function.identity(), (n1, n2) -> n1));
        // Parent numbers of all records are resolved in one query against foreign administrative
        // organisations, to be used as the last-resort longnumber source.
        List<String> collect = synList.stream().map(obj -> obj.getString("parentnumber")).collect(Collectors.toList());
        QFilter filter = new QFilter("number", "in", collect);
        DynamicObject[] query = ForeignAdminOrgHelper.getAdminOrgHelper().query("number,longnumber", new QFilter[]{filter});
        Map<String, DynamicObject> adminOrgMap = Arrays.stream(query)
                .collect(Collectors.toMap(obj -> obj.getString("number"), Function.identity(), (n1, n2) -> n1));
        // 本次同步操作的外部组织
        Map<String, DynamicObject> synAdminOrgMap = Arrays.stream(synAdminOrgList)
                .collect(Collectors.toMap(obj -> obj.getString("number"), Function.identity(), (n1, n2) -> n1));
        for (DynamicObject synRecordObj : synList) {
            // 外部组织
            DynamicObject bizObj = synRecordObj.getDynamicObject("bizobj");
            // 需要生成的组织对象
            DynamicObject synAdminOrgObj = BusinessDataServiceHelper.newDynamicObject("tsrbs_synadminorg");
            // A row already built for this number is reused; otherwise the foreign organisation is
            // copied into a new synced row.
            if (synRecordMap.containsKey(bizObj.getString("number"))) {
                synAdminOrgObj = synRecordMap.get(bizObj.getString("number"));
            } else {
                //对象数据复制
                DynamicObjectUtils.copy(bizObj, synAdminOrgObj);
                // Only level "1" rows keep the copied id; all other rows drop it so the save
                // assigns new ids.
                if (!"1".equals(synAdminOrgObj.getString("level"))) {
                    synAdminOrgObj.set("id", null);
                }
            }
            // 设置-》行政组织
            synAdminOrgObj.set("parent", null);
            //当前外部组织的父组织编码
            String parentNumber =  synRecordObj.getString("parentnumber");
            // The parent is stored as a number through setParent because the parent's row id may
            // not exist yet; synCallbackUpdate resolves it after the save.
            synAdminOrgObj.setParent(parentNumber);
            synAdminOrgObj.set("name", synRecordObj.getString("adminorgname"));
            // The parent's longnumber is taken first from rows updated in this callback, then from
            // the tenant's existing rows, then from the foreign organisation itself; with no
            // match, longnumber is left unchanged. For example, parent longnumber "R.A01" and
            // number "B02" give "R.A01.B02".
            if (synAdminOrgMap.size() > 0 && synAdminOrgMap.containsKey(parentNumber)) {
                // 获取当前组织本次的
                synAdminOrgObj.set("longnumber", synAdminOrgMap.get(parentNumber).getString("longnumber") + "." + bizObj.getString("number"));
            } else if(synAdminNumberMap.size() > 0 && synAdminNumberMap.containsKey(parentNumber)) {
                // 获取当前租户已存在的组织
                synAdminOrgObj.set("longnumber", synAdminNumberMap.get(parentNumber).getString("longnumber") + "." + bizObj.getString("number"));
            } else {
                if(adminOrgMap.containsKey(parentNumber)) {
                    DynamicObject parentInfo = adminOrgMap.get(parentNumber);
                    if(parentInfo != null ) {
                        // 获取当前租户绑定的上级组织
                        synAdminOrgObj.set("longnumber", parentInfo.getString("longnumber") + "." + bizObj.getString("number"));
                    }
                }
            }
            // 设置租户ID
            synAdminOrgObj.set("tenantid", partnerTenantObj.getPkValue());
            synRecordMap.put(synAdminOrgObj.getString("number"), synAdminOrgObj);
        }

        // The values come from a HashMap, so the save order does not follow levels; this is why
        // parent ids are set by number in a later pass.
        if (synRecordMap.size() > 0) {
            buildSynAdminList = new ArrayList<>(synRecordMap.values());
        }
        return buildSynAdminList;
    }

    /**
     * 获取同步的组织
     *
     * @param partnerTenantObj 租户信息
     * @param synList          同步数据信息
     * @param bindTenantOb     所有绑定的外部组织
     */
    private static DynamicObject[] getSynAdminOrgList(DynamicObject partnerTenantObj, List<DynamicObject> synList, DynamicObject bindTenantOb) {

        // With no existing rows for the tenant, synList is left intact and every record later
        // becomes a new row.
        DynamicObject[] synRecordList = SYN_ADMIN_ORG_HELPER.queryByTenantIdAndFullName(partnerTenantObj, synList);
        if (synRecordList == null || synRecordList.length == 0) {
            return new DynamicObject[0];
        }
        // Updates the existing rows in memory and returns those that matched a record; their
        // records are then removed from synList.
        List<DynamicObject> alreadyObjList = updateSynAdminOrg(synList, synRecordList, bindTenantOb);
        deleteExistSynAdmin(synList, alreadyObjList);
        return synRecordList;
    }

    /**
     * 更新同步外部组织数据
     *
     * @param synList       同步数据信息
     * @param synRecordList 当前租户已同步的外部组织
     * @return 已同步的组织数据
     */
    private static List<DynamicObject> updateSynAdminOrg(List<DynamicObject> synList, DynamicObject[] synRecordList, DynamicObject bindTenantOb) {
        // Groups the records by organisation number, keeping the caller's order within each group;
        // each entry is a single-entry map from operation type to record.
        Map<String, List<Map<String, DynamicObject>>> numberMap = synList.stream()
                .collect(Collectors.toMap(synRecordObj -> synRecordObj.getDynamicObject("bizobj").getString("number")
                        , (syn) -> {
                    List<Map<String, DynamicObject>> list = new ArrayList<>();
                    list.add(Collections.singletonMap(syn.getString("optype"), syn));
                    return list;
                }, (n1, n2) -> {
                    n1.addAll(n2);
                    return n1;
                }));
        // Loads every foreign organisation under the tenant's bound organisation; bindTenantOb
        // must therefore carry oreignadminorg.
        DynamicObject[] childrenOrgList = ForeignAdminOrgHelper.getChildrenOrgList(bindTenantOb.getDynamicObject("oreignadminorg").getString("longnumber"));

        //当前租户绑定外部组织下的所有外部组织
        Map<String, DynamicObject> childrenOrgNumberMap = Arrays.stream(childrenOrgList)
                .collect(Collectors.toMap(synRecordObj -> synRecordObj.getString("number")
                        , Function.identity(), (n1, n2) -> n1));

        //生成已经生成的集合
        Map<String, DynamicObject> synAdminNumberMap = Arrays.stream(synRecordList)
                .collect(Collectors.toMap(synRecordObj -> synRecordObj.getString("number")
                        , Function.identity(), (n1, n2) -> n1));
        List<DynamicObject> alreadyObjList = new ArrayList<>(synList.size());

        // Called once per record, so an organisation with several records has all of its
        // operations applied each time and is added to alreadyObjList more than once;
        // deleteExistSynAdmin tolerates the duplicates through its merge function.
        for (DynamicObject dynamicObject : synList) {
            setDynamicProperties(numberMap, synAdminNumberMap, dynamicObject, alreadyObjList, childrenOrgNumberMap, synRecordList);
        }
        return alreadyObjList;
    }

    /**
     * 追加属性
     *
     * @param numberMap              同步表组织信息
     * @param synAdminNumberMap      外部同步数据库表
     * @param waitDynamicObject      待同步数据
     * @param alreadyObjList         已同步的组织数据 更新数据
     * @param childrenOrgNumberMap   获取本次同步的外部数据的下级组织
     * @param synRecordList          下级信息的所有组织数据
     */
    private static void setDynamicProperties(Map<String, List<Map<String, DynamicObject>>> numberMap,
                                             Map<String, DynamicObject> synAdminNumberMap, DynamicObject waitDynamicObject,
                                             List<DynamicObject> alreadyObjList, Map<String, DynamicObject> childrenOrgNumberMap,
                                             DynamicObject[] synRecordList) {
        DynamicObject waitSynObj = waitDynamicObject.getDynamicObject("bizobj");
        DynamicObject alreadyObj = synAdminNumberMap.get(waitSynObj.getString("number"));
        // 一个外部组织可能存在多种同步动作 且按操作顺序排序
        if (alreadyObj == null) {
            return;
        }
        alreadyObjList.add(alreadyObj);
        List<Map<String, DynamicObject>> synRecords = numberMap.get(waitSynObj.getString("number"));
        for (Map<String, DynamicObject> synRecordMap : synRecords) {
            // Each map holds exactly one entry, built in updateSynAdminOrg, so the first entry is
            // the whole operation.
            String opType = synRecordMap.entrySet().iterator().next().getKey();
            DynamicObject synRecord = synRecordMap.entrySet().iterator().next().getValue();
            // An unrecognised operation type stops processing of all remaining operations for this
            // organisation.
            if (OperationType.getOperationType(opType) == null) {
                return;
            }
            switch (OperationType.getOperationType(opType)) {
                case UPDATE:
                    // 修改
                    alreadyObj.set("name", synRecord.get("adminorgname"));
                    alreadyObj.set("establishmentdate", synRecord.getDynamicObject("bizobj").get("establishmentdate"));
                    // 判断以及组织是否存在 不存在则修改longnumber
                    DynamicObject parentObj = synAdminNumberMap.get(synRecord.getString("parentnumber"));
                    // 根据上级编码修改上级
                    alreadyObj.set("parent", parentObj);
                    // With no existing parent row, the parent number is stored with setParent for
                    // the second pass in synCallbackUpdate, and the organisation's own longnumber
                    // is taken; when it differs from the row's, the rows below are rewritten first.
                    if (parentObj == null) {
                        // 根据上级编码修改上级
                        alreadyObj.setParent(synRecord.getString("parentnumber"));
                        if (!alreadyObj.getString("longnumber").equals(synRecord.getDynamicObject("bizobj").getString("longnumber"))) {
                            // 更新下级组织的longnumber
                            setChildrenLongNumber(synRecordList, childrenOrgNumberMap, alreadyObj.getString("number"));
                        }
                        alreadyObj.set("longnumber", synRecord.getDynamicObject("bizobj").get("longnumber"));
                        break;
                    }
                    // Rebuilds the longnumber under the parent; for example, parent "R.A01" and
                    // number "B02" give "R.A01.B02", and when this changes, descendants in
                    // synRecordList are rewritten to match.
                    String newLongNumber = parentObj.getString("longnumber") + "." + alreadyObj.getString("number");
                    if (!alreadyObj.getString("longnumber").equals(newLongNumber)) {
                        alreadyObj.set("longnumber", newLongNumber);
                        // 更新下级组织的longnumber
                        setChildrenLongNumber(synRecordList, newLongNumber, alreadyObj.getString("number"));
                    }
                    break;
                case START_USING:
                    // 启用
                    alreadyObj.set("enable", "1");
                    break;
                case FORBIDDEN:
                    // 禁用
                    alreadyObj.set("enable", "0");
                    break;
                default:
            }
        }
    }

    /**
     * 设置下级的longnmuber
     * @param  synRecordList 所有下级
     * @param  newLongNumber 新的LongNumber
     * @param  keyLike       需要更新的key
     */
    public static void setChildrenLongNumber(DynamicObject[] synRecordList, String newLongNumber, String keyLike) {
        LOG.info("setChildrenLongNumber newLongNumber:{}, keyLike:{}",newLongNumber, keyLike);
        // For every row whose longnumber has keyLike as a segment, the text after that segment is
        // kept and newLongNumber is placed in front. For example, keyLike "B02", new "R.A01.B02"
        // and row "R.X.B02.C03" give "R.A01.B02.C03"; row "R.X.B021" is not touched.
        for (DynamicObject dynamicObject : synRecordList) {
            String longNumber = dynamicObject.getString("longnumber");
            int keyIndex = ForeignAdminOrgHelper.indexOfSegment(longNumber, keyLike);
            if(longNumber != null && keyIndex >= 0) {
                LOG.info("setChildrenLongNumber longNumber:{}",longNumber);
                String beforeSub = longNumber.substring(0, keyIndex);
                // 截取longnmuber后面
                String childLongNumber = longNumber.substring(beforeSub.length() + keyLike.length());
                LOG.info("setChildrenLongNumber longNumber:{}, beforeSub:{}, childLongNumber:{}", longNumber, beforeSub, childLongNumber);
                // The node itself has an empty tail and is left untouched, since the caller has
                // already set its longnumber.
                if(HRStringUtils.isNotEmpty(childLongNumber)) {
                    dynamicObject.set("longnumber", newLongNumber + childLongNumber);
                }
            }
        }
    }

    /**
     * 设置下级的longnmuber
     * @param  synRecordList       所有下级
     * @param  childrenOrgNumberMap 需要更新的longnumber的数据
     * @param  keyLike             需要匹配的longnumber
     */
    public static void setChildrenLongNumber(DynamicObject[] synRecordList, Map<String, DynamicObject> childrenOrgNumberMap, String keyLike) {
        // Rows whose longnumber has keyLike as a segment take the longnumber of the foreign
        // organisation with the same number; rows with no counterpart keep their value.
        for (DynamicObject dynamicObject : synRecordList) {
            if(ForeignAdminOrgHelper.indexOfSegment(dynamicObject.getString("longnumber"), keyLike) >= 0) {
                DynamicObject newOrgAdmin = childrenOrgNumberMap.get(dynamicObject.getString("number"));
                if(newOrgAdmin != null) {
                    dynamicObject.set("longnumber", newOrgAdmin.getString("longnumber"));
                }
            }
        }
    }

    /**
     * 删除已经同步的数据
     *
     * @param synList       同步数据信息
     * @param synRecordList 已同步的 数据
     */
    private static void deleteExistSynAdmin(List<DynamicObject> synList, List<DynamicObject> synRecordList) {
        // 过滤到已经同步的数据
        Map<String, String> syncedNumberMap = synRecordList.stream()
                .collect(Collectors.toMap(synRecordObj -> synRecordObj.getString("number")
                        , synRecordObj -> synRecordObj.getString("number"), (n1, n2) -> n1));
        // Removes records in place from the caller's list, so synCallbackUpdate's filtered list
        // loses every organisation that already has a synced row for the tenant.
        synList.removeIf(next -> syncedNumberMap.containsKey(next.getDynamicObject("bizobj").getString("number")));
    }

    /**
     * 删除同步数据
     *
     * @param tenantId 租户id
     */
    public static void deleteSyndAdminOrg(Long tenantId) {
        // The local helper shadows the static record helper and removes every synced organisation
        // row for the tenant.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("tsrbs_synadminorg");
        helper.deleteByFilter(new QFilter[]{new QFilter("tenantid", "=", tenantId.toString())});
    }

    /**
     * 根据id查询外部租户信息
     *
     * @param id 外部租户id
     * @return 外部租户信息
     */
    public static DynamicObject getTenantById(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrsc_partner_tenant");
        // Loads the full tenant object, which synCallbackUpdate callers can pass as
        // partnerTenantObj.
        return serviceHelper.loadDynamicObject(new QFilter("id", "=", id));
    }

    /**
     * 根据id查询外部租户信息
     *
     * @param id 外部租户id
     * @return 外部租户状态
     */
    public static String getTenantStatusById(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrsc_partner_tenant");
        // Returns the tenant's enable value read by id.
        DynamicObject result = serviceHelper.queryOne("enable", new QFilter("id", "=", id));
        return result.getString("enable");
    }

    /**
     * 根据租户id查询距离存不存在待更新的数据
     *
     * @param tenantId 外部租户id
     * @return 是否存在待更新的数据
     */
    public static boolean getWaitSynDateByTenantId(Long tenantId) {
        QFilter tenantFilter =new QFilter("syntenant", "=", tenantId.toString());
        QFilter statusFilter =new QFilter("status", "=", "1");
        // True when the tenant has any active record still waiting in a not-synced state or marked
        // failed; successful records never count.
        QFilter synStatusFilter =new QFilter("synstatus", "in",Arrays.asList(ForeignOrgSynStatusEnum.NEW_ADD_NO_SYN.code, ForeignOrgSynStatusEnum.CHANGE_NO_SYN.code,
                ForeignOrgSynStatusEnum.START_NO_SYN.code, ForeignOrgSynStatusEnum.FORBIDDEN_NO_SYN.code, ForeignOrgSynStatusEnum.SYN_FAILED.code)
        );
        return helper.isExists(new QFilter[]{tenantFilter, statusFilter, synStatusFilter});
    }

    public static QFilter getNotSynIdsFilter(Long partnerTenantId) {
        // A null tenant yields null instead of a filter, so callers must handle a missing filter.
        if(partnerTenantId == null) {
            return null;
        }
        QFilter tenantFilter = new QFilter("syntenant", "=", partnerTenantId.toString());
        QFilter statusFilter = new QFilter("status", "=", "1");
        DynamicObject[] query = helper.query("bizobj", new QFilter[]{tenantFilter, statusFilter});
        if(query != null && query.length > 0) {
            // The set removes duplicate organisation ids across several active records, so the
            // returned filter matches each organisation once.
            Set<Long>  orgIds=  Arrays.stream(query).map(dy -> dy.getDynamicObject("bizobj").getLong("id")).collect(Collectors.toSet());
            return new QFilter("id", "in", orgIds);
        }
        return null;
    }
}
