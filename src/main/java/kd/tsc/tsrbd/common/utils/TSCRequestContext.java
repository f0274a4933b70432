/*
 * The current request's user, for the recruitment cloud.
 */
package kd.tsc.tsrbd.common.utils;

import kd.bos.context.RequestContext;

/**
 * 请求上下文
 */
public class TSCRequestContext {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    private TSCRequestContext() {
    }
}
