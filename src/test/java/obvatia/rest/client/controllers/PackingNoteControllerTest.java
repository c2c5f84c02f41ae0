/*
 * Tests reading packing notes by number and locking them to a workstation. The lock test seeds a
 * printed PN/20 note and a note already held by another workstation. It then locks, checks the
 * stored workstation, unlocks and tries the held note. The links test checks the nested objects of
 * the read note.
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

class PackingNoteControllerTest extends ClientRestTestBase {

    /** A packing note by number, locked to the caller's workstation and unlocked again; one in process at another workstation may not be locked; an unknown number gives nothing. */
    @Test
    void packingNoteLock() throws Exception {
        customer();
        // printed (status 20): it is to be processed
        sql("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 1000201, '20', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '20')",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE, STATUS_ID) select 1000201, 1000201, 1000000, current_date, STATUS_ID"
                    + " from STATUS where STATUSTYPE = 'PN' and CODE = '20'",
            "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (1000202, 'RWS202', 'Packing 2', 1, 1)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, INPROCESSATWORKSTATION_ID) values (1000202, 1000202, 1000202)");
        // The STATUS insert only adds PN/20 when no such row exists, and the note takes its
        // STATUS_ID by type and code. So the note gets that status whether the row was just made
        // or was already there.
        rest().perform(get("/client/packingNotes/number:1000201")).andExpect(status().isOk()).andExpect(jsonPath("$.id").value(1000201))
                .andExpect(jsonPath("$.status.code").value("20")).andExpect(jsonPath("$.allowedToBeProcessedOrPrinted").value(true)).andExpect(jsonPath("$.action").value(2));
        // The lock answers the caller's workstation, code WS1, and stores its ID 1 on the note,
        // which the next line reads back.
        rest().perform(post("/client/packingNotes/1000201/lock")).andExpect(status().isOk()).andExpect(jsonPath("$.code").value("WS1"));
        assertEquals(1L, ((Number) value("select INPROCESSATWORKSTATION_ID from PACKINGNOTE where PACKINGNOTE_ID = 1000201")).longValue());
        rest().perform(post("/client/packingNotes/1000201/unlock")).andExpect(status().isOk());
        // After unlock the column is null again, not the caller's ID.
        assertEquals(null, value("select INPROCESSATWORKSTATION_ID from PACKINGNOTE where PACKINGNOTE_ID = 1000201"));
        // Note 1000202 is held by workstation 1000202, not by the caller's. So the lock fails with
        // 500 and a message naming that workstation's code and description.
        rest().perform(post("/client/packingNotes/1000202/lock")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value("Packing note 1000202 is being processed at workstation RWS202 Packing 2. Processing is not allowed."));
        // An unknown number answers 200 with no JSON body, rather than 404.
        rest().perform(get("/client/packingNotes/number:1099999")).andExpect(status().isOk()).andExpect(jsonPath("$").doesNotExist());
    }

    /** A packing note by number answers its delivery point, distribution point (with department), plant department and workstation as stored, not their IDs only. */
    @Test
    void packingNoteLinks() throws Exception {
        customer();
        // Fixture rows 1000000 supply delivery point RDP, distribution point 'Rest DP' and its
        // department 'Rest dept'. The plant department and workstation 3600101 are made here, so
        // every link of the note points at a stored row.
        sql("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE, DESCRIPTION) values (3600101, 1, 'W1PD101', 'W1 packing')",
            "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (3600101, 'W1WS101', 'W1 station', 1, 1)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, INPROCESSATWORKSTATION_ID, DELIVERYDATE)"
                    + " values (3600101, 3600101, 1000000, 1000000, 3600101, 3600101, current_date)");
        rest().perform(get("/client/packingNotes/number:3600101")).andExpect(status().isOk()).andExpect(jsonPath("$.deliveryPoint.code").value("RDP"))
                .andExpect(jsonPath("$.distributionPoint.distributionPointDesc").value("Rest DP"))
                .andExpect(jsonPath("$.distributionPoint.department.departmentDescription").value("Rest dept"))
                .andExpect(jsonPath("$.plantDepartment.code").value("W1PD101")).andExpect(jsonPath("$.inProcessAtWorkstation.code").value("W1WS101"));
    }
}
