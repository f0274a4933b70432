/*
 * Routes the platform's service calls to the server replacements of this folder, by service and
 * method name.
 */
package standin.server;

import java.util.Date;
import java.util.List;

import kd.bos.exception.KDException;

public final class Servers {

    private Servers() {
    }

    public static Object invoke(String serviceName, String methodName, Object[] params) {
        switch (serviceName + "." + methodName) {
            case "IHAOSBatchAdminOrgInfoService.queryAllAdminOrgInfo":
                return AdminOrgMasterData.queryAllAdminOrgInfo((Integer) params[0], (Integer) params[1]);
            case "IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery":
                return AdminOrgMasterData.adminOrgInfoQuery((List<?>) params[0], (Date) params[1]);
            case "IHAOSAdminOrgMsgQueryService.orgParentChgEffectQueryDetail":
                return AdminOrgMasterData.orgParentChgEffectQueryDetail((Long) params[1]);
            case "IOrgMsgService.getOrgInfoByOrgVidForAdd":
                return OrgChangeMessages.getOrgInfoByOrgVidForAdd((Long) params[0]);
            case "IEipProcessService.startProcess":
                return PartnerDepartmentProcess.start((String) params[0], (List<Object>) params[1]);
            case "ISmsService.sendSms":
                return SmsChannel.send((String) params[0], (String) params[1], (Long) params[2]);
            default:
                // Only the six service and method pairs above get an answer; any other pair throws
                // KDException instead of reaching a real service.
                throw new KDException("service not found: " + serviceName + "." + methodName);
        }
    }
}
