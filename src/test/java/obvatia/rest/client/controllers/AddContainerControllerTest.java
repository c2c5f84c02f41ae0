/*
 * Exercises the add-container endpoints. It lists container types for a customer, with a fallback
 * to all types when the customer has none, and it creates a container that must come out with one
 * scan of transaction type 550.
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

class AddContainerControllerTest extends ClientRestTestBase {

    /** The customer's container types (all types when it has none, with their flag for the truck capacity as PDContainerType stores it); a new container is created inscanned, with its scan. */
    @Test
    void addContainer() throws Exception {
        customer();
        // RCT1 is linked to the customer and has a default tare of 12.5. RCT2 is not linked and
        // has EXCLUDEFROMTRUCKCAPACALC set.
        sql("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE, DEFAULTTARAWEIGHT) values (1000111, 'RCT1', 'Y', 12.5)",
            "insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE, EXCLUDEFROMTRUCKCAPACALC) values (1000112, 'RCT2', 'Y', 'Y')",
            "insert into CUSTOMERCONTAINERTYPE (CUSTOMERCONTAINERTYPE_ID, CUSTOMER_ID, CONTAINERTYPE_ID) values (1000111, 1000000, 1000111)");
        // With one linked type, only that type comes back, so the array has length 1 and carries
        // RCT1's default tare weight.
        rest().perform(get("/client/addContainer/containerTypes").param("customerID", "1000000")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].defaultTareWeight").value(12.5));
        // Customer 0 has no types of its own, so every type is listed, including the unlinked
        // RCT2.
        rest().perform(get("/client/addContainer/containerTypes").param("customerID", "0")).andExpect(jsonPath("$[?(@.id == 1000112)]").isNotEmpty());
        // Creates a container for type RCT1 with tare 12.5; the response must be 201 and echo the
        // primary ID.
        rest().perform(post("/client/addContainer").contentType(MediaType.APPLICATION_JSON)
                .content("{\"primaryID\":\"RADD1\",\"secondaryID\":\"\",\"businessUnitID\":1,\"containerType\":{\"id\":1000111},\"tareWeight\":12.5}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.primaryID").value("RADD1"));
        // Exactly one scan of the new container must have transaction type 550.
        assertEquals(1L, ((Number) value("select count(*) from CONTAINERSCAN S join CONTAINER C on C.CONTAINER_ID = S.CONTAINER_ID where C.PRIMARYID = 'RADD1' and S.TRANSACTIONTYPE_ID = 550")).longValue());
    }
}
