/*
 * Confirms a received laundry-bag weight over PATCH, then reads the delivery row back to check its
 * status and weight, and checks that leaving out the weight is refused.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.bl.scan.ScanTestSession;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ReceiveRejectBagsControllerTest extends ClientRestTestBase {

    /** A received bag's weight is confirmed: the delivery gets status RJ/30 and the weight; the weight is required. */
    @Test
    void confirmReceivedWeight() throws Exception {
        // The second status lookup is multiplied by zero and so adds nothing to the sum; confirmed
        // holds the RJ/30 status ID that the delivery must end with.
        long confirmed = inTransaction(con -> ScanTestSession.status(con, "RJ", "30") + 0 * ScanTestSession.status(con, "RJ", "10"));
        sql("insert into LAUNDRYBAGDELIVERY (LAUNDRYBAGDELIVERY_ID, LAUNDRYBAG_ID, WORKSTATION_ID) values (1000331, 1000331, 1)");
        rest().perform(patch("/client/receiveRejectBags/confirmReceivedWeight").param("laundryBagDeliveryID", "1000331").param("receivedWeight", "7.5"))
                .andExpect(status().isOk());
        // STATUS_ID and RECEIVEWEIGHT are read straight from the table, so the check proves the
        // update was stored and not merely answered.
        assertEquals(confirmed, ((Number) value("select STATUS_ID from LAUNDRYBAGDELIVERY where LAUNDRYBAGDELIVERY_ID = 1000331")).longValue());
        assertEquals(7.5, ((Number) value("select RECEIVEWEIGHT from LAUNDRYBAGDELIVERY where LAUNDRYBAGDELIVERY_ID = 1000331")).doubleValue());
        rest().perform(patch("/client/receiveRejectBags/confirmReceivedWeight").param("laundryBagDeliveryID", "1000331")).andExpect(status().isBadRequest());
    }
}
