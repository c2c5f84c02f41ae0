package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.webservices.WebservicesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryptionFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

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
        assertTrue(post(path, SESSION, WEB_LOGIN).startsWith("{\"errorCode\":\"GENERICERROR\""));
        assertTrue(post(path, SESSION.replace("WS1", "NOWS"), WEB_LOGIN).startsWith("{\"errorCode\":\"1001\""));
        assertTrue(post(path, WRONG_PASSWORD, WEB_LOGIN).startsWith("{\"errorCode\":\"1002\""));
    }

    /**
     * Behind the licence the REST calls end at the session, so the web user's calls run as LaService and GaService pass
     * them on: web user 1270100 of customers 1270101 and 1270102 (links 1270111, 1270112) logs in, a customer not
     * its own is refused, the app's data the code doesn't show is not available.
     */
    @Test
    void webUserLogsInWithItsCustomers() throws Exception {
        inTransaction(con -> {
            var st = con.prepareStatement("insert into WEBUSER (WEBUSER_ID, LOGINNAME, ENCRYPTEDPASSWORD, PASSWORDENCRYPTION, ACTIVE) values (1270100, 'GWLA', ?, 'PBKDF2SHA256B64', 'Y')");
            st.setString(1, new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("webpw", 1270100L));
            st.executeUpdate();
            for (int i = 1; i <= 3; i++) {
                con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (127010" + i + ", 127010" + i + ", 'LA customer " + i + "')");
            }
            return con.createStatement().executeUpdate("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) select CUSTOMER_ID + 10, 1270100, CUSTOMER_ID from CUSTOMER"
                    + " where CUSTOMER_ID in (1270101, 1270102)");
        });
        WebservicesMgr mgr = context.getBean(WebservicesMgr.class);
        ObjectMapper json = new ObjectMapper();
        String login = json.writeValueAsString(mgr.loginWebUserAndRetrieveData("1", "GWLA", ABSCripto.encryptPassword("webpw"), 7));
        assertTrue(login.contains("\"errorCode\":\"OK\",\"webUserID\":1270100,\"customers\":[{\"id\":1270101,\"number\":1270101,\"name\":\"LA customer 1\"},{\"id\":1270102,"), login);
        assertEquals(7L, count("select PHONEID from WEBUSER where WEBUSER_ID = 1270100"));
        assertEquals("WU005", mgr.loginWebUserAndRetrieveDataGA("1", "GWLA", ABSCripto.encryptPassword("wrong"), 7).getErrorCode());
        assertEquals(2, mgr.refreshCustomerDataGA(1270100).getCustomers().size());

        assertEquals("NOTAVAILABLE", mgr.downloadCustomerProductDataLA("1", 1270100, 1270102).getErrorCode());
        assertEquals("WU004", mgr.downloadCustomerProductDataLA("1", 1270100, 1270103).getErrorCode());
        assertEquals("WU004", mgr.downloadLockerDataGA("1", 1270100, 1270111).getErrorCode());
        assertEquals("NOTAVAILABLE", mgr.uploadCountTransactions("{}", "1;2", "GWLA", false).getErrorCode());
        assertEquals("NOTAVAILABLE", mgr.synchronizeDataItemDispense(new obvatia.dto.id.ItemDispenseSyncronizeRequestDTO()).getErrorCode());
    }
}
