package obvatia.rest.client.controllers.ors;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.bl.scan.ScanTestSession;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ORPackAssemblyCheckScanControllerTest extends ClientRestTestBase {

    /** A cart of the plant by its scanned code, with its packs; unknown cart and pack codes give no answer. */
    @Test
    void cartInfo() throws Exception {
        long status = inTransaction(con -> ScanTestSession.status(con, "CA", "20"));
        sql("insert into CART (CART_ID, CARTNUMBER, PLANT_ID, STATUS_ID) values (1100250, 1100250, 1, " + status + ")",
            "insert into CARTUNIQUEID (CART_ID, PLANT_ID, PRIMARYID) values (1100250, 1, 'RS-CART-250')");
        rest().perform(get("/client/orPackAssemblyCheckScan/RS-CART-250/cartInfo")).andExpect(jsonPath("$.cartUniqueID.cart.id").value(1100250))
                .andExpect(jsonPath("$.uniqueORPacks.length()").value(0));
        rest().perform(get("/client/orPackAssemblyCheckScan/RS-NONE/cartInfo")).andExpect(content().string(""));
        rest().perform(get("/client/orPackAssemblyCheckScan/RS-NONE/orPackInfo")).andExpect(content().string(""));
    }

    /** A scanned OR pack comes with the data of its garment: its ID code and status. */
    @Test
    void orPackInfo() throws Exception {
        long status = inTransaction(con -> ScanTestSession.status(con, "UI", "25"));
        sql("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, STATUS_ID) values (960050, 'R960050', 1, " + status + ")",
            "insert into UNIQUEORPACK (UNIQUEITEM_ID) values (960050)");
        rest().perform(get("/client/orPackAssemblyCheckScan/R960050/orPackInfo")).andExpect(jsonPath("$.uniqueORPack.primaryID").value("R960050"))
                .andExpect(jsonPath("$.uniqueORPack.status.code").value("25"));
    }
}
