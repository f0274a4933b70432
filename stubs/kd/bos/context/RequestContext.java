/*
 * Stand-in for the platform's request context: the current user and session.
 */
package kd.bos.context;

public class RequestContext {

    /**
     * All threads share this one context here, while the platform keeps one per thread.
     */
    private static volatile RequestContext current;

    private final long currUserId;
    private final String globalSessionId;

    public RequestContext(long currUserId, String globalSessionId) {
        this.currUserId = currUserId;
        this.globalSessionId = globalSessionId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
