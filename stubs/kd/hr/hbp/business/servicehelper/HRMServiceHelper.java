/*
 * Stand-in for the HR layer's master-data service dispatch: hands each call to the replacement
 * of that service and method.
 */
package kd.hr.hbp.business.servicehelper;

import standin.server.Servers;

public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return Servers.invoke(serviceName, methodName, params);
    }
}
