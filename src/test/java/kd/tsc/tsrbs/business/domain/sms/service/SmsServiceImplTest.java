/*
 * Tests the SMS service singleton. sendSms returns the id of the stored sms_message row, and a
 * model missing phone, content or sender returns 0 and stores nothing. limitSendSms counts sends
 * per bus key and phone up to the model's maximum and throws after that. The sms helper gives each
 * model a random bus key, so counters cannot carry over between tests, and it caps sends at two.
 */
package kd.tsc.tsrbs.business.domain.sms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tsc.tsrbs.BackEndTestBase;
import kd.tsc.tsrbs.business.domain.sms.entity.SmsModel;

class SmsServiceImplTest extends BackEndTestBase {

    private static final String SMS = "sms_message";
    private static final String PHONE = "13800000000";

    private final SmsServiceImpl service = SmsServiceImpl.Singleton.INSTANCE.getInstance();

    private static SmsModel sms(String phone, String content, Long userId) {
        SmsModel model = new SmsModel();
        model.setPhone(phone);
        model.setContent(content);
        model.setOptUserId(userId);
        // A fresh key per model keeps one test's limit counter from affecting another.
        model.setBusKey("test-" + UUID.randomUUID());
        // With a maximum of 2, the third limited send for the same key and phone is the first one
        // refused.
        model.setMaxSendNumber(2);
        return model;
    }

    @Test
    void sendSmsAnswersTheIdOfTheMessageTheChannelKeeps() {
        long id = service.sendSms(sms(PHONE, "Interview at 10", USER_ID));

        DynamicObject message = find(SMS, id);
        assertEquals(PHONE, message.getString("phone"));
        assertEquals("Interview at 10", message.getString("content"));
        assertEquals(USER_ID, message.getLong("sender"));
    }

    @Test
    void incompleteMessagesAreNotSent() {
        // Each model lacks exactly one of phone, content or sender, and both send paths must
        // return 0 for each.
        for (SmsModel model : new SmsModel[] {sms("", "text", USER_ID), sms(PHONE, "", USER_ID), sms(PHONE, "text", null)}) {
            assertEquals(0L, service.sendSms(model));
            assertEquals(0L, service.limitSendSms(model));
        }
        assertEquals(0, all(SMS).length);
    }

    @Test
    void limitSendSmsRefusesOnceTheMaximumIsReachedForTheKeyAndPhone() {
        SmsModel model = sms(PHONE, "Your code is 1234", USER_ID);
        assertTrue(service.limitSendSms(model) > 0);
        assertTrue(service.limitSendSms(model) > 0);

        // The refused third call adds no row, so the store holds only the two accepted messages.
        assertThrows(KDBizException.class, () -> service.limitSendSms(model));
        assertEquals(2, all(SMS).length);
        // A different phone starts a new count under the same bus key.
        model.setPhone("13900000000");
        assertTrue(service.limitSendSms(model) > 0);
    }

    @Test
    void lockTimeIsTheCountersExpiryOnceTheMaximumIsReached() throws InterruptedException {
        SmsModel model = sms(PHONE, "Your code is 1234", USER_ID);
        model.setLockTime(1L);
        model.setLockTimeUnit(TimeUnit.SECONDS);
        service.limitSendSms(model);
        service.limitSendSms(model);
        assertThrows(KDBizException.class, () -> service.limitSendSms(model));

        // Sleeping 1200 ms outlasts the 1-second lock time, so the counter has expired. The fourth
        // call then succeeds, giving three stored rows.
        Thread.sleep(1200);
        assertTrue(service.limitSendSms(model) > 0);
        assertEquals(3, all(SMS).length);
    }
}
