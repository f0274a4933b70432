/*
 * Checks how SlideBillShowUtils opens a slide bill on a view and keeps the last call's parameters
 * for later reads by key.
 */
package kd.tsc.tsrbs.business.domain.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.tsc.tsrbs.BackEndTestBase;
import standin.PlainFormView;

class SlideBillShowUtilsTest extends BackEndTestBase {

    @Test
    void queuesBothActionsAndGivesTheLatestCallsParametersInTheSession() {
        PlainFormView view = new PlainFormView();
        // Before any call, a key with nothing stored reads as an empty string.
        assertEquals("", SlideBillShowUtils.getCacheValueByKey("billId"));
        Map<String, String> first = new HashMap<>();
        first.put("billId", "1");
        first.put("mode", "view");
        SlideBillShowUtils.showSlideBill(view, "tsrbs_first", first);
        SlideBillShowUtils.showSlideBill(view, "tsrbs_second", Collections.singletonMap("billId", "2"));

        // Two calls still leave just two queued actions, in this order, and the second call's form
        // id replaces the first's in both.
        assertEquals(Arrays.asList("setSlideBillFormId", "showSlideBill"), new ArrayList<>(view.getActions().keySet()));
        assertEquals(Collections.singletonMap("formId", "tsrbs_second"), view.getActions().get("setSlideBillFormId"));
        assertEquals(Collections.singletonMap("formId", "tsrbs_second"), view.getActions().get("showSlideBill"));
        assertEquals("2", SlideBillShowUtils.getCacheValueByKey("billId"));
        // The second map replaces the first as a whole, so mode now reads null rather than the
        // empty string of the empty state.
        assertNull(SlideBillShowUtils.getCacheValueByKey("mode"));

        // A call without a parameter map leaves the stored parameters as the previous call set
        // them.
        SlideBillShowUtils.showSlideBill(view, "tsrbs_third");
        assertEquals(Collections.singletonMap("formId", "tsrbs_third"), view.getActions().get("showSlideBill"));
        assertEquals("2", SlideBillShowUtils.getCacheValueByKey("billId"));
        // An empty key also reads as an empty string.
        assertEquals("", SlideBillShowUtils.getCacheValueByKey(""));
    }
}
