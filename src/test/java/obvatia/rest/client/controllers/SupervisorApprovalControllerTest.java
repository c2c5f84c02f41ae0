/*
 * Checks the client supervisor-approval endpoint against a user row written by SQL: the right
 * password returns that user's id, active flag and weight override, and a wrong one returns id -1.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import obvatia.util.ABSEncryptionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class SupervisorApprovalControllerTest extends ClientRestTestBase {

    /** A supervisor's user name and password give the user; a wrong password gives none. */
    @Test
    void supervisor() throws Exception {
        // The stored password is made with the named scheme from the encryption factory, passing
        // the same number as the SYSTEMUSER_ID inserted below.
        String hash = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("secret", 1000031);
        sql("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, FULLNAME, PASSWORD, LANGUAGE_ID, ACTIVE, WEIGHTOVERRIDE) values (1000031, 'RSUPER', 'Supervisor', '" + hash + "', 1, 'Y', 2)");
        // ACTIVE 'Y' is served as JSON true, and WEIGHTOVERRIDE 2 as weightOverride.
        rest().perform(post("/client/supervisorApproval").contentType(MediaType.APPLICATION_JSON).content("{\"username\":\"RSUPER\",\"password\":\"secret\"}")).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(1000031)).andExpect(jsonPath("$.active").value(true)).andExpect(jsonPath("$.weightOverride").value(2));
        // For the wrong password only the id is checked; the status code is not asserted.
        rest().perform(post("/client/supervisorApproval").contentType(MediaType.APPLICATION_JSON).content("{\"username\":\"RSUPER\",\"password\":\"wrong\"}")).andExpect(jsonPath("$.id").value(-1));
    }
}
