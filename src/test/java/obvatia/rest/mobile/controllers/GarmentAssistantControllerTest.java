/*
 * Posts the garment assistant login under the shared session header, once as given and once with
 * workstation WS1 replaced by NOWS, to tell the licence stop apart from an unknown workstation.
 */
package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The garment assistant's login (GarmentAssistantController, GaService): the session header's system
 * user logs in first (behind the licence check a valid login ends at the licensed user count).
 */
class GarmentAssistantControllerTest extends MobileAssistantTestBase {

    @Test
    void unknownWorkstationIsReportedApartFromTheLicence() throws Exception {
        String path = "/mobile/ga/v1/loginWebUserAndRetrieveData";
        assertTrue(post(path, SESSION, WEB_LOGIN).startsWith("{\"errorCode\":\"GENERICERROR\""));
        // The replace only works because the session header names workstation WS1; NOWS then
        // answers 1001 instead of the generic error.
        assertTrue(post(path, SESSION.replace("WS1", "NOWS"), WEB_LOGIN).startsWith("{\"errorCode\":\"1001\""));
    }
}
