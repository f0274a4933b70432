/*
 * Replacement of the SMS channel: keeps each message it is given in the in-memory store
 * (entity sms_message) and answers its new id.
 */
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Store;

public final class SmsChannel {

    public static final String ENTITY = "sms_message";

    private SmsChannel() {
    }

    public static Long send(String phone, String content, Long senderId) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("phone", phone);
        message.put("content", content);
        message.put("sender", senderId);
        return Store.saveRow(ENTITY, message);
    }
}
