package dpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dse.base.Tag;
import com.obmerex.echannels.dp.btt.DPService;
import com.obmerex.echannels.dp.server.DynamicCardService;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

public class RemoteDPServiceTest {

    private static DPService dpService(String remote, String dbResource) {
        Tag tag = new Tag();
        tag.addAttr("remoteAccess", remote == null ? "false" : "true");
        tag.addAttr("remoteURL", remote);
        tag.addAttr("dbResource", dbResource);
        tag.addAttr("dbResourceVersion", "V5.0");
        DPService service = new DPService();
        service.initializeFrom(tag);
        return service;
    }

    @Test
    public void remoteModeAnswersAsLocalModeDoes() throws Exception {
        System.setProperty("dp.jndi.remote", "jdbc:h2:mem:remote;MODE=DB2;DB_CLOSE_DELAY=-1");
        HttpServer server = DPServer.start(0, "remote", "V5.0");
        try {
            DynamicCardService cards = new DynamicCardService();
            cards.initialize();
            String cardNo = cards.generateCardInfo(1, "t1");
            cards.enquiryCardInfos(cardNo, 1, "t1");
            String card = cards.getCardInfo(cardNo).cardString;
            cards.linkCardToUser(cardNo, "u1", "key1", "t1");

            DPService remote = dpService("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
            DPService local = dpService(null, "remote");
            String challenge = remote.generateUserPasswordIdx("u1", "key1");
            assertEquals(local.generateUserPasswordIdx("u1", "key1"), challenge);
            assertNull(remote.generateUserPasswordIdx("nobody", "key1"));

            StringBuffer answer = new StringBuffer();
            for (int i = 0; i < 6; i += 2) {
                int cell = Integer.parseInt(challenge.substring(i, i + 2));
                answer.append(card.substring(cell * 2, cell * 2 + 2));
            }
            assertFalse(remote.validateUserPassword("u1", "key1", "ZZZZZZ"));
            assertTrue(remote.validateUserPassword("u1", "key1", answer.toString()));
        } finally {
            server.stop(0);
        }
    }
}
