package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.util.ABSCripto;

import org.junit.jupiter.api.Test;

/** The exchange cart assistant's login (ExchangeCartAssistantController, EcaService, ExchangeCartAssistantMobileWS). */
class ExchangeCartAssistantControllerTest extends MobileAssistantTestBase {

    private static String login(String password) throws Exception {
        return post("/mobile/eca/v1/login", SESSION, "{\"mobileDeviceInfoDTO\":{\"businessUnitCode\":\"BU1\",\"systemUser\":\"GWM\",\"mobileDeviceInfo\":"
                + "{\"appCode\":\"ECA\",\"appVersion\":\"1\",\"mobileUser\":\"GWM\",\"password\":\"" + ABSCripto.encryptPassword(password) + "\",\"buCode\":\"BU1\",\"mobileDeviceID\":-1}}}");
    }

    @Test
    void userLogsInAndThePlantWithoutTheLicensedModuleIsRefused() throws Exception {
        // behind the licence check no plant has the exchange cart assistant module
        String refused = login("secret");
        assertTrue(refused.contains("ERR_LOGIN_008"), refused);
        String wrong = login("wrong");
        assertTrue(!wrong.contains("ERR_LOGIN_008") && !wrong.contains("\"errorCode\":\"OK\""), wrong);
    }
}
