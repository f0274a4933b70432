/*
 * Turns a pending admin-org sync record into an ordered parameter list for the
 * "tsrsc_mk_syncDepartment" call, and turns the later callback into a success or failure status on
 * that record. syncData has buildMatchOperationType fill the list. It calls synExecute only when
 * the operation type is handled; otherwise it returns null. callBack stamps the sync date,
 * operator and status on the record, then adds it to the caller's synStatusList so all statuses
 * can be saved together. The list slots are, in order: operation code, departments list, admin
 * email, enable flag, and a delete-departments list or null.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.tsrbd.common.utils.DateUtils;
import kd.tsc.tsrbd.common.utils.TSCRequestContext;
import kd.tsc.tsrbs.business.domain.eip.EipProcessInstanceInfo;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department.IDepartmentSyncService;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignOrgSynStatusEnum;

public class DepartmentSyncMkService implements IDepartmentSyncService, DepartmentSyncMkConstance {

    private final static Log LOG = LogFactory.getLog(DepartmentSyncMkService.class);
    /**
     * Key of the numeric result code inside the callback's returnData map.
     */
    private static final String CODE = "code";
    private static final String MSG = "msg";


    @Override
    public ForeignOrgSynStatusEnum syncData(DynamicObject notSynRecordObj, Set<DynamicObject> synStatusList, String adminEmail) {
        //入参
        List<Object> params = Lists.newArrayListWithExpectedSize(8);
        //构造业务参数
        boolean isMatch = buildMatchOperationType(notSynRecordObj, adminEmail, params);
        // isMatch is false for a null or unhandled operation type; then nothing is sent and the
        // caller gets null.
        if (isMatch) {
            return synExecute("tsrsc_mk_syncDepartment", params, notSynRecordObj, synStatusList);
        }
        return null;
    }

    @Override
    public ForeignOrgSynStatusEnum callBack(DynamicObject notSynRecordObj, Set<DynamicObject> synStatusList, EipProcessInstanceInfo processInstanceInfo) {
        LOG.info("DepartmentSyncMkService.callBack notSynRecordObjId : {} processInstanceInfo : {}", notSynRecordObj.getPkValue(), processInstanceInfo.toString());
        //处理回调返回信息,获取返回状态
        Map<String, Object> output = processInstanceInfo.getOutput();
        // Without output the record is left untouched and is not added to synStatusList.
        if (output == null) {
            return null;
        }
        Map<String, Object> returnData;
        try {
            // returnData may arrive as a ready Map or as JSON text parsed with fastjson; a missing
            // key makes toString throw inside the try, so it is treated like a parse failure and
            // returns null.
            if (output.get("returnData") instanceof Map) {
                returnData = (Map) output.get("returnData");
            } else {
                returnData = JSON.parseObject(output.get("returnData").toString(), Map.class);
            }

        } catch (Exception ex) {
            LOG.error("DepartmentSyncMkService.callBack parse error", ex);
            return null;
        }
        //获取回调CODE
        if (returnData == null
                || (!(returnData.get(CODE) instanceof Long) && !(returnData.get(CODE) instanceof Integer))) {
            return null;
        }
        // Date and operator are stamped before the status is decided, so both success and failure
        // carry them.
        notSynRecordObj.set("syndate", DateUtils.nowDateTime());
        notSynRecordObj.set("synoperator", TSCRequestContext.getUserId());
        LOG.info("notSynRecordObj.id : {}, returnData.get(CODE):{}", notSynRecordObj.getLong("id"), Integer.parseInt(returnData.get(CODE).toString()));
        //根据返回信息配置回调
        ForeignOrgSynStatusEnum synStatusEnum;
        // Both SUCCESS and DATA_EXIT count as success, so a department the remote side already has
        // is not reported as a failure.
        if (MkResponseCodeEnum.SUCCESS.code == Integer.parseInt(returnData.get(CODE).toString())
                || MkResponseCodeEnum.DATA_EXIT.code == Integer.parseInt(returnData.get(CODE).toString())) {
            notSynRecordObj.set("synstatus", ForeignOrgSynStatusEnum.SYN_SUCCESS.code);
            synStatusEnum = ForeignOrgSynStatusEnum.SYN_SUCCESS;
        } else {
            notSynRecordObj.set("synstatus", ForeignOrgSynStatusEnum.SYN_FAILED.code);
            synStatusEnum = ForeignOrgSynStatusEnum.SYN_FAILED;
        }
        //添加对象,统一修改状态
        synStatusList.add(notSynRecordObj);
        return synStatusEnum;
    }

    /**
     * Appends to params in place and returns true only when a full five-slot list was built; for
     * unhandled types the operation code has already been appended when false is returned.
     */
    private boolean buildMatchOperationType(DynamicObject notSynRecordObj, String adminEmail, List<Object> params) {
        //操作类型
        String opType = notSynRecordObj.getString("optype");
        LOG.info("DepartmentSyncMkService.syncData opType {}", opType);
        OperationType operationType = OperationType.getOperationType(opType);
        //新增或启用业务要素:extOrgObj. 行政组织
        DynamicObject extOrgObj = notSynRecordObj.getDynamicObject("bizobj");
        // Level "1" marks a top-level org; its parentCode is sent as "0" instead of parentnumber.
        String level = extOrgObj.getString("level");//级次
        List<Map<String, Object>> departmentsParamList = Lists.newArrayListWithExpectedSize(4);
        Map<String, Object> departmentMap = Maps.newHashMapWithExpectedSize(8);
        //判断是否为空
        if (operationType != null) {
            params.add(operationType.code);
            // INSERT, START_USING and UPDATE share one upsert payload keyed name, departmentCode
            // and parentCode.
            switch (operationType) {
                case INSERT:
                case START_USING:
                case UPDATE:
                    departmentMap.put("name", notSynRecordObj.getString("adminorgname"));
                    departmentMap.put("departmentCode", extOrgObj.getString("number"));
                    // Example: level "1" gives parentCode "0"; level "2" gives the record's
                    // parentnumber.
                    departmentMap.put("parentCode", "1".equals(level) ? "0" : notSynRecordObj.getString("parentnumber"));
                    departmentsParamList.add(departmentMap);
                    params.add(departmentsParamList);
                    params.add(adminEmail);
                    //数据行政组织状态 0禁用，1启用
                    params.add(extOrgObj.getString("enable"));
                    // A disabled org also gets a delete list in the fifth slot, keyed
                    // "department_code" rather than "departmentCode".
                    if ("0".equals(extOrgObj.getString("enable"))) {
                        //参数departments
                        List<Map<String, Object>> deleteDepartmentsParamList = Lists.newArrayListWithExpectedSize(4);
                        Map<String, Object> deleteDepartmentMap = Maps.newHashMapWithExpectedSize(8);
                        deleteDepartmentMap.put("department_code", extOrgObj.getString("number"));
                        deleteDepartmentsParamList.add(deleteDepartmentMap);
                        params.add(deleteDepartmentsParamList);
                    } else {
                        // The null keeps the fifth slot present so every handled type yields
                        // exactly five positional parameters.
                        params.add(null);
                    }
                    return true;
                // FORBIDDEN sends only the department_code in the second slot and always null in
                // the fifth.
                case FORBIDDEN:
                    departmentMap.put("department_code", extOrgObj.getString("number"));
                    departmentsParamList.add(departmentMap);
                    params.add(departmentsParamList);
                    params.add(adminEmail);
                    params.add(extOrgObj.getString("enable"));
                    params.add(null);
                    return true;
                default:
                    return false;

            }
        }
        return false;
    }
}
