package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class UniqueItemControllerTest extends ScanRestData {

    /** An item by its code, then sent to the stockroom (stay 10); an unknown code gives no item. */
    @Test
    void itemByCodeToStock() throws Exception {
        item(1100240, "RS-ITEM-240");
        rest().perform(get("/client/uniqueItems/idCode:RS-ITEM-240")).andExpect(jsonPath("$.uniqueItemID").value(1100240)).andExpect(jsonPath("$.productID").value(1100240));
        rest().perform(get("/client/uniqueItems/idCode:RS-NONE")).andExpect(content().string(""));
        inTransaction(con -> obvatia.bl.scan.ScanTestSession.stay(con, 1, 10));
        inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "UI", "10"));
        rest().perform(post("/client/uniqueItems/sendToStock").contentType(MediaType.APPLICATION_JSON).content("1100240")).andExpect(status().isOk());
        assertEquals(10L, ((Number) stayNr(1100240)).longValue());
    }
}
