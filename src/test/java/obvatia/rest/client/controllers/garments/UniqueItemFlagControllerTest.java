/*
 * Checks the flag removal endpoint: it seeds two flags on one item, deletes one by item ID and
 * flag ID in the path, and then checks that the other flag remains and that a non-numeric flag ID
 * is refused.
 */
package obvatia.rest.client.controllers.garments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class UniqueItemFlagControllerTest extends ClientRestTestBase {

    /** Removes one flag of the item, committed; the item's other flags stay. */
    @Test
    void removeFlag() throws Exception {
        // Two flags on one item, so the check after the delete can tell whether only the one named
        // flag was removed.
        sql("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID) values (1100010, 1100010)",
            "insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID) values (1100010, 1100011)");
        rest().perform(delete("/client/uniqueItemFlags/1100010/1100010")).andExpect(status().isOk());
        // The query must find exactly one row, and it must be flag 1100011, the one that was not
        // deleted.
        assertEquals(1100011L, ((Number) value("select FLAG_ID from UNIQUEITEMFLAG where UNIQUEITEM_ID = 1100010")).longValue());
        // A flag ID that is not a number gets 400 rather than a server error.
        rest().perform(delete("/client/uniqueItemFlags/1100010/x")).andExpect(status().isBadRequest());
    }
}
