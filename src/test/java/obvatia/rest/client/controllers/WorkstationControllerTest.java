/*
 * Checks the workstation endpoints: a listing per business unit, reads by code and by ID, and a
 * create whose settings are read back both from the tables and through the two reads. Lookups by
 * code use the code: prefix in the path, so the same path position serves both IDs and codes.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class WorkstationControllerTest extends ClientRestTestBase {

    /** The workstations of a business unit, one by code and by ID; the business unit is required. */
    @Test
    void workstations() throws Exception {
        // The row sets only the columns that the reads below check.
        sql("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (1000071, 'RWS71', 'Rest WS', 1, 1)");
        rest().perform(get("/client/workstations").param("businessUnitID", "1")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == 1000071)].code").value("RWS71"));
        rest().perform(get("/client/workstations/code:RWS71")).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(1000071)).andExpect(jsonPath("$.labelPrinterAttached").value(false));
        rest().perform(get("/client/workstations/1000071")).andExpect(jsonPath("$.description").value("Rest WS"));
        // Leaving out businessUnitID gives 400 rather than every workstation.
        rest().perform(get("/client/workstations")).andExpect(status().isBadRequest());
    }

    /** A workstation created with its settings keeps them (WORKSTATION, WORKSTATIONEXTRAINFO): its reads by ID and by code answer them. */
    @Test
    void workstationSettings() throws Exception {
        // The create's body is not checked, so the new ID is looked up by code afterwards.
        rest().perform(post("/client/workstations").contentType(MediaType.APPLICATION_JSON).content("{\"code\":\"W2WS3\",\"businessUnit\":{\"id\":1},"
                + "\"touchscreen\":true,\"weightSoil\":true,\"soilCountMethod\":2,\"tagValidationInterval\":500,\"timezone\":\"Europe/Brussels\",\"printCleanReturnTicket\":true}"))
                .andExpect(status().isOk());
        Object id = value("select WORKSTATION_ID from WORKSTATION where CODE = 'W2WS3'");
        // Boolean settings are stored as 'Y': weightSoil in WORKSTATION and printCleanReturnTicket
        // in WORKSTATIONEXTRAINFO.
        assertEquals("Y", value("select WEIGHTSOIL from WORKSTATION where WORKSTATION_ID = " + id));
        // WORKSTATIONEXTRAINFO is keyed by the workstation's own ID, so the same id finds both
        // rows.
        assertEquals("Y", value("select PRINTCLEANRETURNTICKET from WORKSTATIONEXTRAINFO where WORKSTATIONEXTRAINFO_ID = " + id));
        // The read by ID asks for details with loadWorkstationDetails, while the read by code
        // below returns them without that parameter.
        rest().perform(get("/client/workstations/" + id).param("loadWorkstationDetails", "true")).andExpect(jsonPath("$.touchscreen").value(true))
                .andExpect(jsonPath("$.soilCountMethod").value(2)).andExpect(jsonPath("$.printCleanReturnTicket").value(true));
        rest().perform(get("/client/workstations/code:W2WS3")).andExpect(jsonPath("$.tagValidationInterval").value(500))
                .andExpect(jsonPath("$.timezone").value("Europe/Brussels")).andExpect(jsonPath("$.printCleanReturnTicket").value(true));
    }
}
