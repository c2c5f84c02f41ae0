/*
 * Provides the shared setup for the mobile assistant controller tests: it seeds system users once,
 * sends JSON posts with a session header, and opens a device session without going through the
 * REST login. The @BeforeAll seeding must run before any subclass test logs in as GWM or ABSADM.
 * deviceLoggedIn is for tests whose login the licence check would refuse; they call it after their
 * own data is inserted and before they call the assistant's endpoints.
 */
package obvatia.rest.mobile.controllers;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionManagementService;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.util.ABSEncryptionFactory;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The mobile assistants' tests: system user GWM (password "secret", IDs 1200001) at workstation
 * WS1, as the apps send them in the Abs-Mobile-Session header.
 */
abstract class MobileAssistantTestBase extends AbsServerTestBase {

    /**
     * The plain-text session that the login checks against the GWM row seeded below.
     */
    static final String SESSION = "{\"systemUser\":\"GWM\",\"password\":\"secret\",\"stationNumber\":\"WS1\"}";
    /** The session of system user ABSADM (password "admpw"), which the licensed user count leaves out. */
    static final String ADM_SESSION = "{\"systemUser\":\"ABSADM\",\"password\":\"admpw\",\"stationNumber\":\"WS1\"}";
    /**
     * Same user and workstation as SESSION, but with a password that does not match the stored
     * hash.
     */
    static final String WRONG_PASSWORD = "{\"systemUser\":\"GWM\",\"password\":\"wrong\",\"stationNumber\":\"WS1\"}";
    /** The login of a web user, as the apps send it. */
    static final String WEB_LOGIN = "{\"appVersion\":\"1\",\"webUserLoginName\":\"GWWEB\",\"webUserPassword\":\"x\",\"deviceID\":7}";

    @BeforeAll
    static synchronized void mobileUser() throws Exception {
        registerAppServer(); // the logins count its users
        inTransaction(con -> {
            // The group and both users are inserted in one transaction, so finding user 1200001
            // means the rest is there too.
            if (con.createStatement().executeQuery("select 1 from SYSTEMUSER where SYSTEMUSER_ID = 1200001").next()) {
                return null;
            }
            con.createStatement().execute("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION) values (1200001, 'GWGRP', 'Mobile')");
            var st = con.prepareStatement("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, PASSWORD, PASSWORDENCRYPTION, FULLNAME, LANGUAGE_ID, USERGROUP_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) "
                    + "values (1200001, 'GWM', ?, 'PBKDF2SHA256B64', 'Mobile user', 1, 1200001, 'Y', DATE '2000-01-01', DATE '2999-12-31')");
            // The stored hash is built with the user's own ID as second argument, so it only
            // matches a login of the row with ID 1200001.
            st.setString(1, new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("secret", 1200001L));
            st.executeUpdate();
            st = con.prepareStatement("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, PASSWORD, PASSWORDENCRYPTION, LANGUAGE_ID, USERGROUP_ID, ACTIVE, DATEACTIVE,"
                    + " DATEINACTIVE) values (1200002, 'ABSADM', ?, 'PBKDF2SHA256B64', 1, 1200001, 'Y', DATE '2000-01-01', DATE '2999-12-31')");
            st.setString(1, new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("admpw", 1200002L));
            return st.executeUpdate();
        });
    }

    /**
     * The response status is not checked; callers read the outcome from the returned body, usually
     * its errorCode field.
     */
    static String post(String path, String session, String body) throws Exception {
        return rest().perform(MockMvcRequestBuilders.post(path).header("Abs-Mobile-Session", session).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString();
    }

    /**
     * GWM's session of the app in the plant (and its business unit of the same ID) as the app's login
     * makes it: behind the licence check no licence counts the users, so a new BPA or TLA login fails
     * there and the calls work in the session that the device has.
     */
    static void deviceLoggedIn(String appCode, long plantID, String plantCode) throws Exception {
        // Device ID -1 and a freshly generated session ID give a session that no real device login
        // produced.
        Session session = context.getBean(SessionManagementService.class).createMobileSession(new DTOMobileDeviceInfo(appCode, "1", "GWM", null, plantCode, null, null, -1),
                context.getBean(ApplicationAccessMgr.class).getSysUserProfile("GWM"), null, context.getBean(ServerSessionMgr.class).generateSessionID());
        Plant plant = new Plant(plantID);
        plant.setCode(plantCode);
        BusinessUnit bu = new BusinessUnit(plantID);
        bu.setPlant(plant);
        // The business unit takes the plant's ID and carries the plant with its code, so the
        // session's plant resolves to plantCode.
        session.updateBusinessUnit(bu);
        // Without this step the session exists only here and no later request can find it.
        context.getBean(ServerSessionMgr.class).getAllSessions().add(session);
    }
}
