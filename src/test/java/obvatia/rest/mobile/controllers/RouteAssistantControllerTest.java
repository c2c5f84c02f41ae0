package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.util.ABSAES256MobileEncryption;

import org.junit.jupiter.api.Test;

/** The route assistant's download (RouteAssistantController, RaService): the mobile user logs in on a device of the plant. */
class RouteAssistantControllerTest extends MobileAssistantTestBase {

    @Test
    void mobileDeviceOfThePlantDownloads() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID) values (1200120, 'GWDEV', 'Truck tablet', 1)"));
        // the app sends user and password encrypted
        String session = "{\"systemUser\":\"" + ABSAES256MobileEncryption.encrypt("GWM", new byte[16]) + "\",\"password\":\""
                + ABSAES256MobileEncryption.encrypt("secret", new byte[16]) + "\",\"stationNumber\":\"WS1\"}";
        String path = "/mobile/ra/v1/downloadAllData";
        assertEquals("OK", errorCode(post(path, session, "{\"appVersion\":\"1\",\"plantCode\":\"P1\",\"mobileDeviceCode\":\"GWDEV\"}")));
        // a device that is not the plant's
        assertEquals("ERR_LOGIN_002", errorCode(post(path, session, "{\"appVersion\":\"1\",\"plantCode\":\"P1\",\"mobileDeviceCode\":\"NODEV\"}")));
    }

    private static String errorCode(String json) throws Exception {
        return new com.fasterxml.jackson.databind.ObjectMapper().readTree(json).path("errorCode").asText();
    }
}
