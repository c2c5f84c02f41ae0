/*
 * Drives one cart through its status endpoints and reads its status code back from the database
 * after each call. The cart starts at CA status 30, is set to loaded (20), and is then closed,
 * which sets it back to 30 and records the session's workstation on the cart.
 */
package obvatia.rest.client.controllers.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class CartControllerTest extends ClientRestTestBase {

    /**
     * Joins CART to STATUS so the test compares the status code ('20', '30') rather than the
     * generated STATUS_ID.
     */
    private static Object cartStatus() throws Exception {
        return value("select S.CODE from CART C, STATUS S where S.STATUS_ID = C.STATUS_ID and C.CART_ID = 1100050");
    }

    /** A cart ready for pack scanning (status 30) becomes loaded (20); closing sets it back to 30 at this workstation. */
    @Test
    void cartStatuses() throws Exception {
        // Seeds CA statuses 10, 20 and 30 and starts the cart at 1100052, which is code 30.
        sql("insert into STATUS (STATUS_ID, STATUSTYPE, CODE) values (1100050, 'CA', '10')",
            "insert into STATUS (STATUS_ID, STATUSTYPE, CODE) values (1100051, 'CA', '20')",
            "insert into STATUS (STATUS_ID, STATUSTYPE, CODE) values (1100052, 'CA', '30')",
            "insert into CART (CART_ID, CARTNUMBER, PLANT_ID, STATUS_ID) values (1100050, 1100050, 1, 1100052)");
        // Called after the inserts, so the statuses list it builds includes the CA statuses seeded
        // above.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
        rest().perform(patch("/client/carts/1100050/updateCartStatusToLoaded")).andExpect(status().isOk());
        assertEquals("20", cartStatus());
        rest().perform(patch("/client/carts/1100050/closeCart")).andExpect(status().isOk());
        assertEquals("30", cartStatus());
        // Workstation 1 is the workstation the test session runs at.
        assertEquals(1L, ((Number) value("select LASTWORKSTATION_ID from CART where CART_ID = 1100050")).longValue());
        // No cart 0 is seeded, yet closing it still answers 200.
        rest().perform(patch("/client/carts/0/closeCart")).andExpect(status().isOk());
    }
}
