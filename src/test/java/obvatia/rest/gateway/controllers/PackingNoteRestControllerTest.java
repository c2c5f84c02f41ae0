package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;

/** A packing note read by its number through the gateway (PackingNoteRestController, PackingNoteService, PDPackingNoteRest). */
class PackingNoteRestControllerTest extends AbsServerTestBase {

    @Test
    void gatewayPackingNoteIsServedByNumber() throws Exception {
        inTransaction(con -> {
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (1200080, 1200080, 'GW PN customer', 1)",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (1200080, 1200080, 3)",
                    "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (1200080, 1200080, 'GWPNDP')",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DELIVERYPOINT_ID) values (1200080, 1200080, 4, 1200080)",
                    "insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE) values (1200080, 'GWTA')",
                    "insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE) values (1200080, 1, 'GWPD')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) values (1200080, '10', 'GWPN')",
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PROCESSBUSINESSUNIT_ID, TRANSPORTARTICLE_ID, "
                            + "PLANTDEPARTMENT_ID, STATUS_ID, ORIGIN, DELIVERYDATE, REFERENCENUMBER) values (1200080, 1200080, 1200080, 1200080, 1, 1200080, 1200080, 1200080, 1, DATE '2091-01-01', 'GWREF')",
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PROCESSBUSINESSUNIT_ID, TRANSPORTARTICLE_ID, "
                            + "PLANTDEPARTMENT_ID, STATUS_ID, ORIGIN, DELIVERYDATE) values (1200081, 1200081, 1200080, 1200080, 1, 1200080, 1200080, 1200080, 2, DATE '2091-01-01')" }) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        var note = rest().perform(get("/gateway/packingNotes?noteNumber=1200080")).andReturn().getResponse();
        assertEquals(200, note.getStatus(), note.getContentAsString());
        assertTrue(note.getContentAsString().contains("GWREF") && note.getContentAsString().contains("1200080"), note.getContentAsString());
        // a note of another origin, an unknown and an invalid number
        assertTrue(rest().perform(get("/gateway/packingNotes?noteNumber=1200081")).andReturn().getResponse().getContentAsString().contains("PNT014"));
        assertTrue(rest().perform(get("/gateway/packingNotes?noteNumber=1299999")).andReturn().getResponse().getContentAsString().contains("PNT005"));
        assertEquals(400, rest().perform(get("/gateway/packingNotes?noteNumber=0")).andReturn().getResponse().getStatus());
    }
}
