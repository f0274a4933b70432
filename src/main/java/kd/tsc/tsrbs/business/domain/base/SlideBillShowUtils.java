/*
 * Opens a slide-out form by queuing client actions, and passes optional parameters to that form
 * through the application cache rather than to the client. Each call that has parameters bumps a
 * per-session counter and stores every entry under its key plus the global session id plus that
 * counter. getCacheValueByKey later reads the counter and builds the same key, so it always sees
 * the values from the latest showSlideBill call in the session.
 */
package kd.tsc.tsrbs.business.domain.base;

import com.kingdee.bos.qing.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.tsc.tsrbs.common.utils.CacheUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 打开侧拉页的工具类，传入的参数按会话和打开次数存入缓存
 */

public class SlideBillShowUtils {

    private static final String SET_SLIDE_BILL_FORM_ID = "setSlideBillFormId";

    private static final String FORM_ID = "formId";

    private static final String SHOW_SLIDE_BILL = "showSlideBill";

    private static final String COUNT= "count";

    /**
     * An empty key, or a session that has not cached any parameters yet, returns ""; otherwise
     * the lookup key is key + sessionId + current count.
     */
    public static String getCacheValueByKey(String key){
        if (StringUtils.isEmpty(key)){
            return "";
        }
        String sessionId = RequestContext.get().getGlobalSessionId();
        IHRAppCache cache = CacheUtils.getAppCache();
        String count = cache.get(COUNT.concat(sessionId), String.class );
        if (StringUtils.isEmpty(count)){
            return "";
        }
        return cache.get(key.concat(sessionId).concat(count), String.class);
    }

    public static void showSlideBill(IFormView view, String showFormId, Map<String,String> paramMap) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // Only the form id goes to the client; the parameters reach the opened form through the
        // cache alone.
        Map<String,Object> map = new HashMap<>(16);
        map.put(FORM_ID, showFormId);
        //仅限需要侧拉页自取值才传参
        if (MapUtils.isNotEmpty(paramMap)){
            IHRAppCache cache = CacheUtils.getAppCache();
            String count = cache.get(COUNT.concat(RequestContext.get().getGlobalSessionId()), String.class);
            // The first call in a session starts the counter at "1"; a stored "3" becomes "4". A
            // parameter "billId" in session "S" at count "4" is then cached as "billIdS4".
            if (StringUtils.isEmpty(count)){
                count = "1";
            }else{
                count = String.valueOf(Integer.parseInt(count) + 1);
            }
            cache.put(COUNT.concat(RequestContext.get().getGlobalSessionId()), count);
            // The lambda needs an effectively final copy because count is reassigned above.
            String finalCount = count;
            paramMap.forEach((key, value) -> cache.put(key.concat(RequestContext.get().getGlobalSessionId()).concat(finalCount), value));
        }
        // The same map is sent with both actions, so the form id is set before the slide bill is
        // shown.
        proxy.addAction(SET_SLIDE_BILL_FORM_ID, map);
        proxy.addAction(SHOW_SLIDE_BILL, map);
    }

    public static void showSlideBill(IFormView view, String showFormId) {
        // With no parameters the counter and the cache are left untouched.
        showSlideBill(view,showFormId,null);
    }

    private SlideBillShowUtils() {
    }
}
