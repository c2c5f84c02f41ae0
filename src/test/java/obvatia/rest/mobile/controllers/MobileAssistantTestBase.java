package obvatia.rest.mobile.controllers;

import obvatia.AbsServerTestBase;
import obvatia.util.ABSEncryptionFactory;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The mobile assistants' tests: system user GWM (password "secret", IDs 1200001) at workstation
 * WS1, as the apps send them in the Abs-Mobile-Session header.
 */
abstract class MobileAssistantTestBase extends AbsServerTestBase {

    static final String SESSION = "{\"systemUser\":\"GWM\",\"password\":\"secret\",\"stationNumber\":\"WS1\"}";
    static final String WRONG_PASSWORD = "{\"systemUser\":\"GWM\",\"password\":\"wrong\",\"stationNumber\":\"WS1\"}";
    /** The login of a web user, as the apps send it. */
    static final String WEB_LOGIN = "{\"appVersion\":\"1\",\"webUserLoginName\":\"GWWEB\",\"webUserPassword\":\"x\",\"deviceID\":7}";

    @BeforeAll
    static synchronized void mobileUser() throws Exception {
        registerAppServer(); // the logins count its users
        inTransaction(con -> {
            if (con.createStatement().executeQuery("select 1 from SYSTEMUSER where SYSTEMUSER_ID = 1200001").next()) {
                return null;
            }
            con.createStatement().execute("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION) values (1200001, 'GWGRP', 'Mobile')");
            var st = con.prepareStatement("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, PASSWORD, PASSWORDENCRYPTION, FULLNAME, LANGUAGE_ID, USERGROUP_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) "
                    + "values (1200001, 'GWM', ?, 'PBKDF2SHA256B64', 'Mobile user', 1, 1200001, 'Y', DATE '2000-01-01', DATE '2999-12-31')");
            st.setString(1, new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("secret", 1200001L));
            return st.executeUpdate();
        });
    }

    static String post(String path, String session, String body) throws Exception {
        return rest().perform(MockMvcRequestBuilders.post(path).header("Abs-Mobile-Session", session).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString();
    }
}
