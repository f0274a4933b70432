/*
 * Stand-in for the platform's service dispatch: hands each call to the replacement of that
 * service and method.
 */
package kd.bos.servicehelper;

import standin.server.Servers;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Servers.invoke(serviceName, methodName, params);
    }
}
