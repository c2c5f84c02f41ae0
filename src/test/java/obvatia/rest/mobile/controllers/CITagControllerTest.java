package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The client item tag app (CITagController, CITagService): each call logs in the session header's
 * system user first, which behind the licence check ends at the licensed user count (-999).
 */
class CITagControllerTest extends MobileAssistantTestBase {

    @Test
    void clientItemCallLogsInTheSystemUserFirst() throws Exception {
        String item = post("/mobile/ci/v1/retrieveClientItem", SESSION, "{\"idCode\":\"GWID1\",\"webUserID\":1200100}");
        assertEquals("{\"errorCode\":\"-999\",\"uniqueResidentialItems\":null}", item);
        // a failed login answers no web user
        assertEquals("", post("/mobile/ci/v1/loginWebUser", WRONG_PASSWORD, WEB_LOGIN));
    }
}
