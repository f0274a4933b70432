/*
 * Exercises the coordination message domain service against the store that BackEndTestBase
 * provides. It covers four things: saving an in-domain message from a field map, the not-consumed
 * query together with the status write, building a cross-domain message without persisting it, and
 * lookup by message-centre id. The service is fetched once per test instance through
 * ServiceFactory. The last test checks how that factory fails for names it cannot resolve.
 */
package kd.tsc.tsrbs.business.domain.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsrbs.BackEndTestBase;
import kd.tsc.tsrbs.business.ServiceFactory;
import kd.tsc.tsrbs.common.constants.coordination.CoordMsgTypeEnum;

class CoordinationMsgDomainServiceTest extends BackEndTestBase {

    private static final String MSG = "tsrbs_coordinationmsg";

    private final CoordinationMsgDomainService service = ServiceFactory.getService(CoordinationMsgDomainService.class);

    @Test
    void savedInDomainMessageStaysNotConsumedUntilItsStatusIsWritten() {
        Map<String, Object> info = new HashMap<>();
        info.put("msgNumber", "MSG-1");
        info.put("msgTitle", "Interview");
        // Status "B" keeps the saved row in the not-consumed result below, and writing "A" later
        // is what flips isMsgConsumed.
        info.put("msgstatus", "B");
        info.put("senderId", 42L);
        info.put("groupNumber", "G1");
        long id = (Long) service.saveInDomainCoordinationMsg(info).getPkValue();

        DynamicObject stored = find(MSG, id);
        assertEquals(Arrays.asList(CoordMsgTypeEnum.IN_DOMAIN.getNumber(), "MSG-1", "Interview", "B", "G1"),
                Arrays.asList(stored.getString("msgType"), stored.getString("number"), stored.getString("name"),
                        stored.getString("msgstatus"), stored.getString("groupnum")));
        assertEquals(42L, stored.getLong("sender"));
        // Creator and modifier come from the current test user, not from the map, while senderId
        // lands in the sender field.
        assertEquals(USER_ID, stored.getLong("creator"));
        assertEquals(USER_ID, stored.getLong("modifier"));
        assertEquals(1, service.getNotConsumedMsg().length);
        assertEquals(id, service.getNotConsumedMsg()[0].getLong("id"));
        assertFalse(service.isMsgConsumed(id));

        // After the status write the row drops out of getNotConsumedMsg. Its other fields, checked
        // here through number, stay as saved.
        service.writeMsgStatus(id, "A");
        assertTrue(service.isMsgConsumed(id));
        assertEquals(0, service.getNotConsumedMsg().length);
        assertEquals("MSG-1", find(MSG, id).getString("number"));
    }

    @Test
    void crossDomainMessageIsNotSavedAndExistsLooksUpTheMessageCentreId() {
        DynamicObject cross = service.newCrossDomainCoordinationMsg();
        assertEquals(CoordMsgTypeEnum.CROSS_DOMAIN.getNumber(), cross.getString("msgType"));
        // newCrossDomainCoordinationMsg only builds the object, so the store is still empty.
        assertEquals(0, all(MSG).length);

        // isMsgExists matches on msgcenterbo, so 555 is found and the neighbouring 556 is not.
        save(MSG, "msgcenterbo", 555L, "msgstatus", "B");
        assertTrue(service.isMsgExists(555L));
        assertFalse(service.isMsgExists(556L));
    }

    @Test
    void unmappedOrUnwrittenServicesAreNotFound() {
        // Both names must fail, and the exception text must contain the requested name so the
        // failure points at the lookup.
        for (String name : Arrays.asList("CoordinationTaskDomainService", "Nope")) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService(name));
            assertTrue(e.getMessage().contains(name), e.getMessage());
        }
    }
}
