/*
 * Exercises the system user endpoints of the gateway end to end, checking HTTP status, error codes
 * in the body and the rows left in SYSTEMUSER. The first test seeds a plant password-expiration
 * setting and an employee, then adds, re-adds, reads, modifies and inactivates users through JSON
 * requests. Each step relies on the data the earlier steps left, so their order matters. The
 * second test seeds users whose passwords were stored under different schemes and checks that any
 * new password is stored as a PBKDF2 hash salted with the user's id. The seeded rows use their own
 * ids and name prefixes, so they can be told apart from other data in the shared test database.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** System users through the gateway (SystemUserController, SystemUserRestService). */
class SystemUserControllerTest extends AbsServerTestBase {

    @Test
    void usersAreAddedModifiedInactivatedAndRead() throws Exception {
        // plant 1's default password expiration, which a new user without one gets
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(1));
        ss.setName("DEFPASSWORDEXPIRATION");
        ss.setDataType("I");
        ss.setValue("90");
        context.getBean(SystemSettingsAndModulesMgr.class).updateSystemSettingsList(ss);
        // an employee of plant 1, where the group TEST has a business unit
        inTransaction(con -> con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4500000, 1, 'I43U');"
                + "insert into BUSINESSUNITSPERUSERGROUP (USERGROUP_ID, BUSINESSUNIT_ID) values (1, 4500000);"
                + "insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, ACTIVE) values (4500000, 'I43F', 'Y');"
                + "insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, DATEACTIVE, EMPLOYEEFUNCTION_ID) values (4500000, 1, 4500000, 'I43 Bob', DATE '2020-01-01', 4500000)"));

        // The first %s is the user name and the second is appended before the closing brace, so
        // each extra field starts with a comma; for example user.formatted("A38ANNA", "") yields a
        // minimal object with only name, password, group and language.
        String user = "{\"userName\":\"%s\",\"password\":\"Secret1!\",\"userGroupName\":\"TEST\",\"languageCode\":\"EN\"%s}";
        // A38ANNA carries explicit yyyyMMdd dates and a flag, while A38BOB carries only an
        // employee reference given by employee number and plant code.
        for (String added : new String[] {user.formatted("A38ANNA", ",\"fullName\":\"A38 Anna\",\"dateActive\":20200101,\"dateInactive\":20991231,\"mayUndoStockReception\":true"),
                user.formatted("A38BOB", ",\"employee\":{\"employeeNumber\":4500000,\"plantCode\":\"P1\"}")}) {
            // The response body is passed as the assertion message, so a failed add shows the
            // server's error text.
            var created = gateway().perform(post("/gateway/systemUsers").contentType(MediaType.APPLICATION_JSON).content(added)).andReturn().getResponse();
            assertEquals(201, created.getStatus(), created.getContentAsString());
        }
        // Posting a user name that already exists must give 409 with SYS024 in the body.
        var twice = gateway().perform(post("/gateway/systemUsers").contentType(MediaType.APPLICATION_JSON).content(user.formatted("A38ANNA", ""))).andReturn().getResponse();
        assertTrue(twice.getStatus() == 409 && twice.getContentAsString().contains("SYS024"), twice.getContentAsString());
        // the user as the gateway hands it out (dates as yyyyMMdd), sent back with changes
        String read = gateway().perform(get("/gateway/systemUsers/userName:A38ANNA")).andReturn().getResponse().getContentAsString();
        var modified = gateway().perform(patch("/gateway/systemUsers").contentType(MediaType.APPLICATION_JSON)
                .content(read.replace("\"A38 Anna\"", "\"A38 Anna B\"").replace("\"passwordExpires\":90", "\"passwordExpires\":30"))).andReturn().getResponse();
        assertEquals(200, modified.getStatus(), modified.getContentAsString());
        // Inactivation takes the user name from the path and needs no body.
        assertEquals(200, gateway().perform(patch("/gateway/systemUsers/inactivateSystemUser/A38BOB")).andReturn().getResponse().getStatus());
        // An unknown user name must give 412 with SYS001.
        var unknown = gateway().perform(patch("/gateway/systemUsers/inactivateSystemUser/A38NOBODY")).andReturn().getResponse();
        assertTrue(unknown.getStatus() == 412 && unknown.getContentAsString().contains("SYS001"), unknown.getContentAsString());

        String anna = gateway().perform(get("/gateway/systemUsers/userName:A38ANNA")).andReturn().getResponse().getContentAsString();
        // The patch changed the name and the expiration while the dates and the flag stayed as
        // first posted.
        assertTrue(anna.contains("\"fullName\":\"A38 Anna B\"") && anna.contains("\"dateActive\":20200101,\"dateInactive\":20991231") && anna.contains("\"passwordExpires\":30")
                && anna.contains("\"mayUndoStockReception\":true"), anna);
        // a user added without dates is active from today on, with the plant's password expiration and its employee
        String bob = gateway().perform(get("/gateway/systemUsers/userName:A38BOB")).andReturn().getResponse().getContentAsString();
        // The employee is handed back in the same number-and-plant-code form in which it was
        // posted.
        assertTrue(bob.contains("\"employee\":{\"employeeNumber\":4500000,\"plantCode\":\"P1\"}"), bob);
        String list = gateway().perform(get("/gateway/systemUsers")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("\"userName\":\"A38BOB\",\"fullName\":\"A38BOB\",\"active\":false,\"dateActive\":"
                + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + ",\"dateInactive\":99991231") && list.contains("\"employee\":{\"employeeNumber\":4500000,\"plantCode\":\"P1\"}"), list);
        // The row confirms inactivation, the plant default of 90 for password expiration, and the
        // link to employee 4500000.
        assertEquals(1, count("select count(*) from SYSTEMUSER where USERNAME = 'A38BOB' and ACTIVE = 'N' and PASSWORDEXPIRES = 90 and EMPLOYEE_ID = 4500000"));
        // the user read with its employee is sent back changed; another user may not take that employee
        var bobModified = gateway().perform(patch("/gateway/systemUsers").contentType(MediaType.APPLICATION_JSON).content(bob.replace("\"fullName\":\"A38BOB\"", "\"fullName\":\"A38 Bob\"")))
                .andReturn().getResponse();
        // Sending back A38BOB with its own employee must not be refused as if that employee were
        // taken.
        assertEquals(200, bobModified.getStatus(), bobModified.getContentAsString());
        // A38ANNA claiming the employee already linked to A38BOB must give 412 with EMP002.
        var taken = gateway().perform(patch("/gateway/systemUsers").contentType(MediaType.APPLICATION_JSON)
                .content("{\"userName\":\"A38ANNA\",\"employee\":{\"employeeNumber\":4500000,\"plantCode\":\"P1\"}}")).andReturn().getResponse();
        assertTrue(taken.getStatus() == 412 && taken.getContentAsString().contains("EMP002"), taken.getContentAsString());
        // The refused request left A38BOB's employee link and new full name in place.
        assertEquals(1, count("select count(*) from SYSTEMUSER where EMPLOYEE_ID = 4500000 and USERNAME = 'A38BOB' and FULLNAME = 'A38 Bob'"));
    }

    @Test
    void aNewPasswordIsStoredWhateverSchemeTheUserHad() throws Exception {
        // The expected stored values are computed here with the same scheme. The user id is passed
        // with the password, so the same password hashes differently for each user.
        ABSEncryption pbkdf2 = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
        // a user with the older reversible scheme and two stored without a scheme
        inTransaction(con -> {
            // User 5005000 has the PBEMD5DES scheme with an ABSCripto value, and users 5005001 and
            // 5005002 have no scheme but PBKDF2 values.
            var st = con.prepareStatement("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, PASSWORD, PASSWORDENCRYPTION, LANGUAGE_ID, USERGROUP_ID, ACTIVE, DATEACTIVE, DATEINACTIVE)"
                    + " values (5005000, 'PWD5005000', ?, 'PBEMD5DES', 1, 1, 'Y', DATE '2000-01-01', DATE '2999-12-31'),"
                    + " (5005001, 'PWD5005001', ?, null, 1, 1, 'Y', DATE '2000-01-01', DATE '2999-12-31'),"
                    + " (5005002, 'PWD5005002', ?, null, 1, 1, 'Y', DATE '2000-01-01', DATE '2999-12-31')");
            st.setString(1, ABSCripto.encryptPassword("Old1!"));
            st.setString(2, pbkdf2.encrypt("Old1!", 5005001L));
            st.setString(3, pbkdf2.encrypt("Old1!", 5005002L));
            return st.executeUpdate();
        });
        // Covers the reversible scheme and a missing scheme; user 5005002 is kept for the change
        // without a password.
        for (long id : new long[] {5005000, 5005001}) {
            var modified = gateway().perform(patch("/gateway/systemUsers").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"userName\":\"PWD" + id + "\",\"password\":\"New2!\"}")).andReturn().getResponse();
            assertEquals(200, modified.getStatus(), modified.getContentAsString());
            String hash = pbkdf2.encrypt("New2!", id);
            // The user name is "PWD" plus the id, for example PWD5005001. The row must hold the
            // new hash and name PBKDF2SHA256B64 as its scheme.
            assertEquals(1, count("select count(*) from SYSTEMUSER where SYSTEMUSER_ID = " + id + " and PASSWORD = '" + hash + "' and PASSWORDENCRYPTION = 'PBKDF2SHA256B64'"));
        }
        // an empty password is kept as the marker that the login hashes for an empty password
        assertEquals(200, gateway().perform(patch("/gateway/systemUsers").contentType(MediaType.APPLICATION_JSON)
                .content("{\"userName\":\"PWD5005000\",\"password\":\"\"}")).andReturn().getResponse().getStatus());
        // Only the password column is checked here, not the scheme.
        assertEquals(1, count("select count(*) from SYSTEMUSER where SYSTEMUSER_ID = 5005000 and PASSWORD = '"
                + pbkdf2.encrypt("EMPTY", 5005000L) + "'"));
        // a user without a scheme changed without a new password
        var renamed = gateway().perform(patch("/gateway/systemUsers").contentType(MediaType.APPLICATION_JSON)
                .content("{\"userName\":\"PWD5005002\",\"fullName\":\"Renamed user\"}")).andReturn().getResponse();
        // A user with no stored scheme can still be modified when no password is sent.
        assertEquals(200, renamed.getStatus(), renamed.getContentAsString());
        assertEquals(1, count("select count(*) from SYSTEMUSER where SYSTEMUSER_ID = 5005002 and FULLNAME = 'Renamed user'"));
    }
}
