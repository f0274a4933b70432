/*
 * Contract of a partner system's department sync: build and send one pending sync record, and
 * turn the integration process's answer into the record's status. synExecute runs the integration
 * process through the platform's service dispatch and hands its answer to callBack.
 */
package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.department;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tsc.tsrbs.business.domain.eip.EipProcessInstanceInfo;
import kd.tsc.tsrbs.common.enums.foreignadminorg.ForeignOrgSynStatusEnum;

/**
 * 第三方部门同步服务
 */
public interface IDepartmentSyncService {

    ForeignOrgSynStatusEnum syncData(DynamicObject notSynRecordObj, Set<DynamicObject> synStatusList, String adminEmail);

    ForeignOrgSynStatusEnum callBack(DynamicObject notSynRecordObj, Set<DynamicObject> synStatusList, EipProcessInstanceInfo processInstanceInfo);

    /**
     * 执行集成流程
     */
    default ForeignOrgSynStatusEnum synExecute(String processNumber, List<Object> params, DynamicObject record, Set<DynamicObject> synStatusList) {
        Map<String, Object> output = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "sys", "eip", "IEipProcessService", "startProcess", processNumber, params);
        return callBack(record, synStatusList, new EipProcessInstanceInfo(processNumber, output));
    }
}
