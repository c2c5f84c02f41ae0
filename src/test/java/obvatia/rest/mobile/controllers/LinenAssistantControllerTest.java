package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The linen assistant's login (LinenAssistantController, LaService): the system user and workstation
 * of the session header log in first; behind the licence check the server has no licensed user
 * count, so a valid login ends there.
 */
class LinenAssistantControllerTest extends MobileAssistantTestBase {

    @Test
    void systemUserOfTheSessionIsCheckedBeforeTheWebUser() throws Exception {
        String path = "/mobile/la/v1/loginWebUserAndRetrieveData";
        assertEquals("{\"errorCode\":\"GENERICERROR\"}", post(path, SESSION, WEB_LOGIN));
        assertEquals("{\"errorCode\":\"1001\"}", post(path, SESSION.replace("WS1", "NOWS"), WEB_LOGIN));
        assertEquals("{\"errorCode\":\"1002\"}", post(path, WRONG_PASSWORD, WEB_LOGIN));
    }
}
