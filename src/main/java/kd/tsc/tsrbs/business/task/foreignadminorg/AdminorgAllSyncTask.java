/*
 * Builds the full set of external recruitment organisations from the administrative organisation
 * tree and queues sync records for one partner tenant. The work runs as a stoppable scheduled
 * task. execute pages through every administrative organisation from a remote service. For each
 * new, enabled organisation with a valid parent it creates a foreign-org record, and it queues
 * sync records for roots and for existing orgs that have none; each page is saved before the next
 * one is requested. updateAllForeignDatas then reloads all foreign orgs and walks levels 2, 3 and
 * so on to derive long numbers, full names and leaf flags from the parent level, calling
 * syncRecord for each child. Finally, when there is a tenant, a binding between the root
 * organisation and the tenant is created if none exists.
 */
package kd.tsc.tsrbs.business.task.foreignadminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.application.external.org.BizOrgUnitService;
import kd.tsc.tsrbd.common.utils.DateUtils;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignOrgSynStatusEnum;

/**
 * 全量组织对接
 */
public class AdminorgAllSyncTask extends AbstractTask implements StopTask {


    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(AdminorgAllSyncTask.class);

    /**
     * Shared static helpers, each bound to one entity name: foreign orgs, tenant bindings, sync
     * records and partner tenants; every method in the task reads and saves through these.
     */
    private static final HRBaseServiceHelper FOREIGN_ADMIN_ORG_HELPER = new HRBaseServiceHelper("tsrbs_foreignadminorg");

    private static final HRBaseServiceHelper BIND_EXT_ORG_HELPER = new HRBaseServiceHelper("tsrbs_bindextternalorg");

    private static final HRBaseServiceHelper SYN_RECORD_OBJ_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");

    private static final HRBaseServiceHelper TSRSC_PARTNER_TENANT_HELPER = new HRBaseServiceHelper("tsrsc_partner_tenant");


    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("AdminorgAllSyncTask begin");

        // When the auto-create setting read by SyncAdminOrgUtils is off, the task throws a
        // business exception before any query or save runs.
        if (SyncAdminOrgUtils.isNotAutoSyncForeign("autocreateforeign")) {
            LOGGER.info("autocreateforeign key is false");
            throw new KDBizException(ResManager.loadKDString("是否根据行政组织自动生成对外招聘组织的配置为关闭状态，不生成对外招聘组织", "AdminorgAllSyncTask_1", "tsc-tsrbs-bussiness"));
        }


        // 初始化offset 和 count

        int offset = 0;
        // Page size for the remote query; offset grows by this amount after each page, giving
        // offsets 0, 2500, 5000 and so on until the service reports isover.
        int count = 2500;

        // 1. 计数器 用来记录id包含了多少 索引
        Long i = 0L;
        // 2. 查询Moka合作租户
        QFilter tenantQfilter = new QFilter("partner", "=", "Moka");
        // The oldest tenant matching the partner filter; execute reads its id directly when
        // building sync records and the binding.
        DynamicObject partnerTenant = TSRSC_PARTNER_TENANT_HELPER.queryOne("id,adminemail", tenantQfilter.toArray(), "createtime asc");

        // 3. 加载所有的对外组织（映射正式数据源）
        DynamicObject[] oldForeignOrgDys = FOREIGN_ADMIN_ORG_HELPER.loadDynamicObjectArray(new QFilter[]{QFilter.of("1=1")});
        // Loaded once before paging and keyed by id; foreign orgs created during this run are
        // never added, so lookups only see records that existed when the task started.
        Map<Long, DynamicObject> idToOldDysMap = Arrays.stream(oldForeignOrgDys).collect(Collectors.toMap(oldDy -> oldDy.getLong("id"), Function.identity()));
        // 4. 用于存储id
        List<Long> idList = new ArrayList<>();
        // 5. 根据设定条件 将调用返回标识设置为 false
        boolean isOver = false;
        // isover is read after the page has been processed, so the last page is always handled
        // before the loop ends.
        while (!isOver) {

            // 6. 分页查询行政组织
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("hrmp", "haos",
                            "IHAOSBatchAdminOrgInfoService", "queryAllAdminOrgInfo", new Object[]{offset, count});
            // 7. 提取返回的数据
            List<Map<String, Object>> resultDataList = (List<Map<String, Object>>) resultMap.get("data");
            // 8. 本页待保存的对外组织及同步记录
            DynamicObjectCollection dyCol = new DynamicObjectCollection();
            // dyCol collects this page's foreign orgs to save (new ones, or existing ones with
            // trimmed entries); syncRecordDyCol collects its sync records.
            DynamicObjectCollection syncRecordDyCol = new DynamicObjectCollection();

            // 9. 遍历resultDataList 得到 需要工作的数据
            for (Map<String, Object> resultDataMap : resultDataList) {

                // Each record has its own try, so an exception from one org is logged and the loop
                // moves on to the next; the page save below sits outside it.
                try {
                    // Entries with no id, or with the string null as id, are skipped without
                    // advancing i.
                    if (null == resultDataMap.get("id") || "null".equals(resultDataMap.get("id"))) {
                        LOGGER.info("queryAllAdminOrgInfo.resultDataMap:{}，i：{}", resultDataMap, i);
                        // 继续
                        continue;
                    }
                    // The cast expects a Long; any other id type throws ClassCastException, which
                    // the per-record catch logs. idList spans all pages, so an id returned twice,
                    // even on different pages, is handled only the first time.
                    long id = (Long) resultDataMap.get("id");
                    // 判断是否已经存储
                    if (idList.contains(id)) {
                        // 打印 id重复
                        LOGGER.info("id repeat index ：{} --> resultDataMap{}：", i, resultDataMap);
                        i++;
                        // 继续
                        continue;
                    } else {
                        idList.add(id);
                    }


                    // An org that already has a foreign record is never rebuilt. It only gets a
                    // sync record, or has its entries trimmed, and then skips all creation steps
                    // below.
                    DynamicObject foreignDy = idToOldDysMap.get(id);
                    if (!HRObjectUtils.isEmpty(foreignDy)) {
                        DynamicObjectCollection entryDys = foreignDy.getDynamicObjectCollection("entryentity");
                        // A single entry is taken as already correct, so the only possible work is
                        // adding a missing sync record.
                        if (entryDys.size() == 1) {
                            // 统计该组织已有的同步记录数量
                            int sum = SYN_RECORD_OBJ_HELPER.count("tsrbs_synrecordobj",
                                    new QFilter[]{new QFilter("bizobj.id", "=", id)});
                            LOGGER.info("entryDys exist index ：{}, resultDataMap{}：, foreignOrgId: {}, synRecordSum: {}", i, resultDataMap, id, sum);
                            // Zero means no sync record of any status or tenant references this
                            // org, so a new insert record in the not-yet-synced state is queued
                            // for the tenant, if there is one. Any existing record, even a failed
                            // one, suppresses it.
                            if (sum == 0 && !HRObjectUtils.isEmpty(partnerTenant)) {
                                // 代表此组织在第三方系统中不存在, 可以派生的生成同步表数据
                                DynamicObject syncRecordOrgDy = SYN_RECORD_OBJ_HELPER.generateEmptyDynamicObject();
                                syncRecordOrgDy.set("bizobj", foreignDy);
                                syncRecordOrgDy.set("optype", OperationType.INSERT.code);
                                syncRecordOrgDy.set("operator", RequestContext.get().getCurrUserId());
                                syncRecordOrgDy.set("opdate", DateUtils.nowDateTime());
                                syncRecordOrgDy.set("status", "1");
                                syncRecordOrgDy.set("synstatus", ForeignOrgSynStatusEnum.NEW_ADD_NO_SYN.code);
                                syncRecordOrgDy.set("synsystem", "Moka");
                                syncRecordOrgDy.set("syntenant", partnerTenant.getString("id"));
                                syncRecordOrgDy.set("adminorgname", foreignDy.getString("name"));
                                syncRecordDyCol.add(syncRecordOrgDy);
                            }
                        } else {
                            // 多条分录时只保留默认行政组织的分录
                            entryDys.removeIf(oldDy -> HRStringUtils.equals("0", oldDy.getString("isdefaultadminorg")));
                            dyCol.add(foreignDy);
                            LOGGER.info("foreignDy exist index ：{} --> resultDataMap{}：", i, resultDataMap);
                        }
                        i++;
                        // 继续
                        continue;
                    }
                    // 停用的组织不生成对外组织
                    String enable = (String) resultDataMap.get("enable");
                    // Only an enable value of exactly 1 continues; null or any other value skips
                    // the org.
                    if (!HRStringUtils.equals(enable, "1")) {
                        LOGGER.info("enable is false index ：{} --> resultDataMap{}：", i, resultDataMap);
                        i++;
                        // 继续
                        continue;
                    }
                    String level = (String) resultDataMap.get("level");
                    // 对方获取的父级组织 是 0L或者是 null， 但是对方的组织层级 level 不是 1的话，就有一个组织没有正确的上级，不要
                    if (null == resultDataMap.get("parentorg") && !HRStringUtils.equals(level, "1")) {
                        LOGGER.info("parentorg is 0L or null  and level is one i:{} --> resultDataMap{}：", i, resultDataMap);
                        i++;
                        // 继续
                        continue;
                    }
                    // 创建对应的DynamicObject
                    DynamicObject dy = FOREIGN_ADMIN_ORG_HELPER.generateEmptyDynamicObject();
                    // The foreign org reuses the administrative org id as its own, which is why
                    // idToOldDysMap and the entry's realadminorg can be matched by the same value.
                    dy.set("id", resultDataMap.get("id"));
                    // The number comes from the code rule for the foreign-org entity, evaluated
                    // against a fresh blank object, so it does not depend on this org's fields.
                    dy.set("number", CodeRuleServiceHelper.getNumber("tsrbs_foreignadminorg", BusinessDataServiceHelper.newDynamicObject("tsrbs_foreignadminorg"), null));
                    dy.set("name", resultDataMap.get("name"));
                    dy.set("enable", resultDataMap.get("enable"));
                    dy.set("status", "C");
                    dy.set("establishmentdate", resultDataMap.get("bsed"));
                    dy.set("parent", resultDataMap.get("parentorg"));
                    dy.set("level", level);
                    dy.set("lastestsyncstatus", "1");
                    // 层级为1的组织为根组织
                    if (HRStringUtils.equals(level, "1")) {
                        dy.set("longnumber", dy.get("number"));
                        dy.set("fullname", dy.get("name"));
                        dy.set("isleaf", "0");
                        syncRecord(partnerTenant, dy, null, syncRecordDyCol);
                    } else {
                        // Non-root orgs start as leaves; updateAllForeignDatas sets isleaf to 0 on
                        // those it finds to be parents.
                        dy.set("isleaf", "1");
                    }

                    DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("entryentity");
                    // Each new foreign org gets exactly one default entry pointing to its
                    // administrative org, so on a later run it falls into the single-entry branch
                    // above.
                    DynamicObject entryDy = entryCol.addNew();
                    entryDy.set("realadminorg", resultDataMap.get("id"));
                    entryDy.set("isdefaultadminorg", "1");
                    dyCol.add(dy);
                    i++;
                } catch (Exception exception) {
                    LOGGER.error("AdminorgAllSyncTask exception:", exception);
                }


            }

            // 保存组织
            FOREIGN_ADMIN_ORG_HELPER.save(dyCol);
            // 保存同步记录表
            LOGGER.info("AdminorgAllSyncTask syncRecordDyCol:{} ", syncRecordDyCol);

            // Records built in memory count as new and records loaded from the database as
            // updates; the two groups are saved in separate calls, new ones first.
            DynamicObject[] needAddSyncRecordDyCol = syncRecordDyCol.stream()
                    .filter(syncRecordDy -> !syncRecordDy.getDataEntityState().getFromDatabase())
                    .toArray(DynamicObject[]::new);
            if (needAddSyncRecordDyCol.length > 0) {
                SYN_RECORD_OBJ_HELPER.save(needAddSyncRecordDyCol);
            }

            DynamicObject[] needUpdateSyncRecordDyCol = syncRecordDyCol.stream()
                    .filter(syncRecordDy -> syncRecordDy.getDataEntityState().getFromDatabase())
                    .toArray(DynamicObject[]::new);
            if (needUpdateSyncRecordDyCol.length > 0) {
                SYN_RECORD_OBJ_HELPER.save(needUpdateSyncRecordDyCol);
            }

            offset = offset + count;
            // The service's isover flag alone decides whether another page is requested.
            isOver = (Boolean) resultMap.get("isover");
        }
        // i counts every entry that reached the duplicate check, including duplicates and skipped
        // ones, but not entries without an id.
        LOGGER.info("AdminorgAllSyncTask create foreign org is over i：{}", i);

        // 利用清洗好的数据，对数据做级联关系的构建

        updateAllForeignDatas(partnerTenant);
        LOGGER.info("updateAllForeignDatas foreign org is over");

        // Without a partner tenant there is no tenant to bind the root org to.
        if (HRObjectUtils.isEmpty(partnerTenant)) {
            return;
        }
        // 新增对外组织（全集团）与行政组织（全集团）的对接关系
        long rootAdminOrgId = BizOrgUnitService.getRootOrgId();
        // The binding is keyed by the root administrative org id and the tenant id; it is created
        // only when no such row exists, so reruns do not duplicate it.
        QFilter orgFilter = new QFilter("oreignadminorg.id", "=", rootAdminOrgId);
        QFilter tenantFilter = new QFilter("partnertenant", "=", partnerTenant.getString("id"));

        boolean existBindExtOrg = BIND_EXT_ORG_HELPER.isExists(new QFilter[]{orgFilter, tenantFilter});

        if (!existBindExtOrg) {
            DynamicObject bindExtOrgDy = BIND_EXT_ORG_HELPER.generateEmptyDynamicObject();
            bindExtOrgDy.set("partnertenant", partnerTenant.getString("id"));
            bindExtOrgDy.set("oreignadminorg", rootAdminOrgId);
            bindExtOrgDy.set("synchstatus", "1");
            bindExtOrgDy.set("enable", "1");
            BIND_EXT_ORG_HELPER.saveOne(bindExtOrgDy);
        }


    }

    /**
     * Adds at most one sync record for foreignDy to syncRecordDyCol, and does nothing when
     * partnerTenant is empty. An active, successfully synced record for this tenant is left alone,
     * except that a blank parent number is filled from parentOrgCode and the record is queued for
     * update. Otherwise an active unsuccessful record is reused, with optype reset to insert and
     * the parent number replaced when one is given; if no such record exists, a new unsynced
     * insert record is created. Nothing is saved here; callers save the collection.
     */
    private void syncRecord(DynamicObject partnerTenant, DynamicObject foreignDy, String parentOrgCode, DynamicObjectCollection syncRecordDyCol) {
        LOGGER.info("AdminorgAllSyncTask.syncRecord.foreignOrgId:{}", foreignDy.getLong("id"));
        if (!HRObjectUtils.isEmpty(partnerTenant)) {
            // 查询该组织同步成功的有效同步记录
            QFilter idFilter = new QFilter("bizobj.id", "=", foreignDy.getLong("id"));
            QFilter syncSuccStatusFilter = new QFilter("synstatus", "=", ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
            QFilter tenantFilter = new QFilter("syntenant", "=", partnerTenant.getString("id"));
            QFilter statusFilter = new QFilter("status", "=", "1");
            DynamicObject oldRecordDy = SYN_RECORD_OBJ_HELPER.loadDynamicObject(new QFilter[]{tenantFilter, statusFilter, idFilter, syncSuccStatusFilter});
            // 库里同步记录数据不为空，代表同步成功过了，只需要给老数据补齐父编码，其他都不需要变化
            if (!HRObjectUtils.isEmpty(oldRecordDy)) {
                if (HRStringUtils.isEmpty(oldRecordDy.getString("parentnumber"))) {
                    oldRecordDy.set("parentnumber", parentOrgCode);
                    syncRecordDyCol.add(oldRecordDy);
                }
                LOGGER.info("AdminorgAllSyncTask.syncRecord.foreignOrgId:{}, oldRecordDy.isNotEmpty", foreignDy.getLong("id"));
                return;
            }


            QFilter syncErrStatusFilter = new QFilter("synstatus", "!=", ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
            DynamicObject orgSyncRecordDy = SYN_RECORD_OBJ_HELPER.loadDynamicObject(new QFilter[]{tenantFilter, statusFilter, idFilter, syncErrStatusFilter});
            if (HRObjectUtils.isEmpty(orgSyncRecordDy)) {
                // 代表此组织在第三方系统中不存在, 可以派生的生成同步表数据
                DynamicObject syncRecordOrgDy = SYN_RECORD_OBJ_HELPER.generateEmptyDynamicObject();
                syncRecordOrgDy.set("bizobj", foreignDy);
                syncRecordOrgDy.set("optype", OperationType.INSERT.code);
                syncRecordOrgDy.set("operator", RequestContext.get().getCurrUserId());
                syncRecordOrgDy.set("opdate", DateUtils.nowDateTime());
                syncRecordOrgDy.set("status", "1");
                syncRecordOrgDy.set("synstatus", ForeignOrgSynStatusEnum.NEW_ADD_NO_SYN.code);
                syncRecordOrgDy.set("synsystem", "Moka");
                syncRecordOrgDy.set("syntenant", partnerTenant.getString("id"));
                syncRecordOrgDy.set("adminorgname", foreignDy.getString("name"));
                if (null != parentOrgCode) {
                    syncRecordOrgDy.set("parentnumber", parentOrgCode);
                }
                syncRecordDyCol.add(syncRecordOrgDy);
                LOGGER.info("AdminorgAllSyncTask.syncRecord.foreignOrgId:{}, orgSyncRecordDy.isEmpty", foreignDy.getLong("id"));
            } else {
                // The query above already excludes successful records, so this branch resets
                // optype on every record it finds.
                if (!ForeignOrgSynStatusEnum.SYN_SUCCESS.code.equals(orgSyncRecordDy.getString("synstatus"))) {
                    orgSyncRecordDy.set("optype", OperationType.INSERT.code);
                    if (null != parentOrgCode) {
                        orgSyncRecordDy.set("parentnumber", parentOrgCode);
                    }
                }
                syncRecordDyCol.add(orgSyncRecordDy);
                LOGGER.info("AdminorgAllSyncTask.syncRecord.foreignOrgId:{}, orgSyncRecordDy.isNotEmpty", foreignDy.getLong("id"));
            }

        }
    }

    /**
     * Reloads all foreign orgs, including those saved by execute, and processes them one level at
     * a time. Each child whose parent lies in the previous level gets the parent's value, a dot,
     * then its own. For example, root long number R with child number C gives R.C, and a
     * grandchild G under it gives R.C.G. Because levels run in order and the same in-memory
     * objects are updated, a level-3 org reads its parent's freshly computed long number.
     */
    private void updateAllForeignDatas(DynamicObject partnerTenant) {
        //查询所有的对外组织
        DynamicObject[] allForeignOrgDys = FOREIGN_ADMIN_ORG_HELPER.loadDynamicObjectArray(new QFilter[]{QFilter.of("1=1")});
        // 从第2层开始逐层向下构建长编码和长名称
        int startIndex = 2;

        // 定义存储数据的集合容器 （存储和更新） 批量
        DynamicObjectCollection col = new DynamicObjectCollection();
        // 待保存的同步记录
        DynamicObjectCollection syncRecordDyCol = new DynamicObjectCollection();

        // 存储父级组织的id
        List<Long> previousIds = new ArrayList<>();
        // 开始循环

        while (true) {
            // 得到当前的层级
            int finalStartIndex = startIndex;
            // 筛选当前层级的数据（对外集）
            List<DynamicObject> curLevelDys = Arrays.stream(allForeignOrgDys)
                    .filter(dy -> HRStringUtils.equals(dy.getString("level"), String.valueOf(finalStartIndex)))
                    .collect(Collectors.toList());
            // The walk stops at the first level with no orgs. If no org has level 4, for example,
            // orgs at level 5 and below are never processed.
            LOGGER.info("curLevelDys.size：{} ,finalStartIndex:{}", curLevelDys.size(), finalStartIndex);
            // 如果筛选出的集合为空
            if (HRCollUtil.isEmpty(curLevelDys)) {
                LOGGER.info("updateAllForeignDatas break ");
                // 保存所有数据，跳出while循环
                LOGGER.info("AdminorgAllSyncTask col.size:{}, syncRecordDyCol.size:{}", col.size(), syncRecordDyCol.size());


                // 有下级的组织标记为非叶子节点
                List<DynamicObject> parentOrgDys = Arrays.stream(allForeignOrgDys).filter(dy -> previousIds.contains(dy.getLong("id"))).collect(Collectors.toList());

                // Every org that parented at least one processed child becomes non-leaf.
                // previousIds may hold the same id many times, which only repeats the contains
                // match.
                parentOrgDys.forEach(parentOrgDy -> parentOrgDy.set("isleaf", "0"));

                // Ceiling division into 500-row batches. For example, 1201 parents give
                // (1201+499)/500 = 3 pages of 500, 500 and 201, the last page taking the
                // remainder. Zero parents give zero pages and no save.
                int parentPageNum = (parentOrgDys.size() + 500 - 1) / 500;
                for (int i = 0; i < parentPageNum; i++) {
                    List<DynamicObject> orgLists;
                    if (i == parentPageNum - 1) {
                        orgLists = parentOrgDys.subList(i * 500, parentOrgDys.size());
                    } else {
                        orgLists = parentOrgDys.subList(i * 500, i * 500 + 500);
                    }
                    FOREIGN_ADMIN_ORG_HELPER.save(orgLists.toArray(new DynamicObject[0]));
                }

                // 保存更新后的集合(分页计算 500；动态计算页数 下标)
                int pageNum = (col.size() + 500 - 1) / 500;
                for (int i = 0; i < pageNum; i++) {
                    List<DynamicObject> orgLists;
                    if (i == pageNum - 1) {
                        orgLists = col.subList(i * 500, col.size());
                    } else {
                        orgLists = col.subList(i * 500, i * 500 + 500);
                    }
                    FOREIGN_ADMIN_ORG_HELPER.save(orgLists.toArray(new DynamicObject[0]));
                }
                // 已存在的更新
                List<DynamicObject> needUpdateSyncRecordDyCol = syncRecordDyCol.stream()
                        .filter(syncRecordDy -> syncRecordDy.getDataEntityState().getFromDatabase())
                        .collect(Collectors.toList());

                // Existing sync records are saved before new ones, each group split into 500-row
                // batches by batchSaveSyncRecordDyCol.
                batchSaveSyncRecordDyCol(needUpdateSyncRecordDyCol);
                // 不存在的新增
                List<DynamicObject> needAddSyncRecordDyCol = syncRecordDyCol.stream()
                        .filter(syncRecordDy -> !syncRecordDy.getDataEntityState().getFromDatabase())
                        .collect(Collectors.toList());
                batchSaveSyncRecordDyCol(needAddSyncRecordDyCol);

                break;
            }

            // 如果筛选出来的集合不为空，
            // 抽出上一层级的对外组织，作为父级组织集合
            int previousIndex = startIndex - 1;
            // Only orgs whose level is exactly one less qualify as parents, looked up by id.
            Map<Long, DynamicObject> previousLevelDysMap = Arrays.stream(allForeignOrgDys)
                    .filter(dy -> HRStringUtils.equals(dy.getString("level"), String.valueOf(previousIndex)))
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

            for (DynamicObject curLevelDy : curLevelDys) {
                long parentId = curLevelDy.getLong("parent.id");
                // A parent id of 0 means no parent reference; such an org is not updated or saved
                // here and gets no sync record.
                if(parentId == 0L){
                    LOGGER.info("curLevelDy parentId is 0L ---> parentId：{} , curLevelDy.id：{}", parentId, curLevelDy.getLong("id"));
                    continue;
                }
                // 得到上一层级中的父级组织
                DynamicObject previousLevelDy = previousLevelDysMap.get(parentId);
                // 父级不在上一层级中，跳过
                if(HRObjectUtils.isEmpty(previousLevelDy)){
                    // A parent outside the previous level leaves this child unchanged, unsaved and
                    // without a sync record.
                    LOGGER.info("previousLevelDy is null  ---> id：{}", parentId);
                    continue;
                }
                // Recording the parent here is what later marks it as non-leaf.
                previousIds.add(parentId);
                // 获取上一级的的长编码 和  长名称
                String previousLongNumber = previousLevelDy.getString("longnumber");
                String previousFullName = previousLevelDy.getString("fullname");
                // 计算自己的长编码
                curLevelDy.set("longnumber", previousLongNumber + "." + curLevelDy.getString("number"));
                // 计算自己的长名称
                curLevelDy.set("fullname", previousFullName + "." + curLevelDy.getString("name"));
                // 存储到col
                col.add(curLevelDy);

                // The parent's own number, not its long number, is passed as the sync record's
                // parent code.
                syncRecord(partnerTenant, curLevelDy, previousLevelDy.getString("number"), syncRecordDyCol);

            }
            LOGGER.info("AdminorgAllSyncTask col.startIndex:{}", startIndex);
            startIndex ++;
        }
    }

    /**
     * 分批（每批500条）保存同步记录
     *
     * @param syncRecordDyCol 需要保存的同步记录
     */
    private void batchSaveSyncRecordDyCol(List<DynamicObject> syncRecordDyCol) {

        // An empty list returns before any paging.
        if (HRCollUtil.isEmpty(syncRecordDyCol)) {
            return;
        }
        // 确定要分多少页(每页500条)
        int pageNumber = (syncRecordDyCol.size() + 500 - 1) / 500;

        for (int i = 0; i < pageNumber; i++) {
            List<DynamicObject> orgSyncLists;
            if (i == pageNumber - 1) {
                orgSyncLists = syncRecordDyCol.subList(i * 500, syncRecordDyCol.size());
            } else {
                orgSyncLists = syncRecordDyCol.subList(i * 500, i * 500 + 500);
            }
            LOGGER.info("AdminorgAllSyncTask orgSyncLists.size:{}", orgSyncLists.size());
            SYN_RECORD_OBJ_HELPER.save(orgSyncLists.toArray(new DynamicObject[0]));
        }
    }
}
