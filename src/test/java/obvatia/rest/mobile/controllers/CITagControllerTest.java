/*
 * Drives the client item tag endpoints through the post helper with a session header and compares
 * the JSON replies verbatim. The first test shows that a valid session login stops at the
 * licensed-user error before any item is looked up, and that a wrong password gets the same code.
 * The second seeds one customer with an active and an inactive web user in a single inTransaction
 * block. It then logs both in through the administrator session and reads back which of them had a
 * device stored.
 */
package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryptionFactory;

import org.junit.jupiter.api.Test;

/**
 * The client item tag app (CITagController, CITagService): each call logs in the session header's
 * system user first, which behind the licence check ends at the licensed user count (-999).
 */
class CITagControllerTest extends MobileAssistantTestBase {

    @Test
    void clientItemCallLogsInTheSystemUserFirst() throws Exception {
        // Neither this web user nor this id code is seeded, so the -999 reply can only come from
        // the session login step and not from an item lookup.
        String item = post("/mobile/ci/v1/retrieveClientItem", SESSION, "{\"idCode\":\"GWID1\",\"webUserID\":1200100}");
        assertEquals("{\"errorCode\":\"-999\",\"uniqueResidentialItems\":null}", item);
        // a failed login answers its error code
        assertEquals("{\"errorCode\":\"-999\",\"webUserID\":0,\"nrOfCustomers\":0,\"absInterfaceVersion\":null}", post("/mobile/ci/v1/loginWebUser", WRONG_PASSWORD, WEB_LOGIN));
    }

    /**
     * Web users 3900500 (X2CIA, active) and 3900501 (X2CII, inactive) of customer 3900500, password "wpw", logging in through
     * the session of system user ABSADM (which the licensed user count leaves out): the inactive one is told so (WU002).
     */
    @Test
    void activeWebUserLogsInAndAnInactiveOneIsToldSo() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (3900500, 3900500, 'X2 CI customer')");
            for (long id = 3900500; id <= 3900501; id++) {
                // Both users share PBKDF2SHA256B64, the password "wpw", read-write access and
                // language and plant 1; only the login name and ACTIVE differ between them.
                var st = con.prepareStatement("insert into WEBUSER (WEBUSER_ID, LOGINNAME, ENCRYPTEDPASSWORD, PASSWORDENCRYPTION, ACTIVE, READONLY, LANGUAGE_ID, PLANT_ID)"
                        + " values (?, ?, ?, 'PBKDF2SHA256B64', ?, 'N', 1, 1)");
                st.setLong(1, id);
                st.setString(2, id == 3900500 ? "X2CIA" : "X2CII");
                // The hash uses the same scheme named in PASSWORDENCRYPTION and takes the web user
                // id as its second argument, so each row holds a different hash of "wpw".
                st.setString(3, new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("wpw", id));
                st.setString(4, id == 3900500 ? "Y" : "N");
                st.executeUpdate();
                // Each link row reuses the web user id as its own id, which ties both users to
                // customer 3900500.
                con.createStatement().executeUpdate("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (" + id + ", " + id + ", 3900500)");
            }
            return null;
        });
        // The password goes over the wire as ABSCripto.encryptPassword output, %s takes the login
        // name, and deviceID 39 is the value expected later in PHONEID.
        String login = "{\"appVersion\":\"1\",\"webUserLoginName\":\"%s\",\"webUserPassword\":\"" + ABSCripto.encryptPassword("wpw") + "\",\"deviceID\":39}";
        assertEquals("{\"errorCode\":\"OK\",\"webUserID\":3900500,\"nrOfCustomers\":1,\"absInterfaceVersion\":\"1\"}", post("/mobile/ci/v1/loginWebUser", ADM_SESSION, login.formatted("X2CIA")));
        assertEquals("{\"errorCode\":\"WU002\",\"webUserID\":0,\"nrOfCustomers\":0,\"absInterfaceVersion\":null}", post("/mobile/ci/v1/loginWebUser", ADM_SESSION, login.formatted("X2CII")));
        // Only the active user's login writes device 39: a count of 1 over both ids shows that the
        // refused inactive user's row was left as it was.
        assertEquals(1L, count("select count(*) from WEBUSER where PHONEID = '39' and WEBUSER_ID between 3900500 and 3900501"));
    }
}
