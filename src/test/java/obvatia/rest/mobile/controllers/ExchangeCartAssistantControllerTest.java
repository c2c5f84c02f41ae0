package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.webservices.eca.ExchangeCartAssistantMobileWS;
import obvatia.dto.eca.request.ECAScanContainerRequestDTO;
import obvatia.dto.eca.MobileDeviceInfoDTO;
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

    /** The container scan (its login is refused behind the licence check: run as the bean that the service calls) refuses a cart of another business unit. */
    @Test
    void aCartOfAnotherBusinessUnitIsRefusedAtTheScan() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (1200101, 1, 'BU1200101')");
            return con.createStatement().executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID) values (1200101, 'ECA1200101', 1200101)");
        });
        ECAScanContainerRequestDTO request = new ECAScanContainerRequestDTO();
        request.setIdCode("ECA1200101");
        request.setMobileDeviceInfoDTO(new MobileDeviceInfoDTO());
        request.getMobileDeviceInfoDTO().setBusinessUnitCode("BU1");
        assertEquals("ERR_SCAN_003", inTransaction(con -> context.getBean(ExchangeCartAssistantMobileWS.class).scanContainer(request)).getErrorCode());
    }
}
