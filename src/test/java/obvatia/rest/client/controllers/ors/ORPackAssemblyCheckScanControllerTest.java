/*
 * Checks the OR pack assembly check scan endpoints by scanned code: cart info with its packs, OR
 * pack info with its garment's data, and the hand-back that creates a pack's non-unique contents.
 * Status and stay IDs come from ScanTestSession inside inTransaction and are then spliced into the
 * seeding SQL. The last test feeds the orPackInfo response back, unchanged, into
 * createNonUniqueORPackContents, so the two endpoints must agree on the JSON shape.
 */
package obvatia.rest.client.controllers.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.bl.scan.ScanTestSession;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ORPackAssemblyCheckScanControllerTest extends ClientRestTestBase {

    /** A cart of the plant by its scanned code, with its packs; unknown cart and pack codes give no answer. */
    @Test
    void cartInfo() throws Exception {
        // The cart needs a CA 20 status ID, so the ID is fetched first and then concatenated into
        // the insert.
        long status = inTransaction(con -> ScanTestSession.status(con, "CA", "20"));
        // The cart is found by the primary ID in CARTUNIQUEID ('RS-CART-250') for plant 1, not by
        // its CARTNUMBER.
        sql("insert into CART (CART_ID, CARTNUMBER, PLANT_ID, STATUS_ID) values (1100250, 1100250, 1, " + status + ")",
            "insert into CARTUNIQUEID (CART_ID, PLANT_ID, PRIMARYID) values (1100250, 1, 'RS-CART-250')");
        // No OR packs are seeded for this cart, so uniqueORPacks is empty.
        rest().perform(get("/client/orPackAssemblyCheckScan/RS-CART-250/cartInfo")).andExpect(jsonPath("$.cartUniqueID.cart.id").value(1100250))
                .andExpect(jsonPath("$.uniqueORPacks.length()").value(0));
        // An unknown code answers with an empty body rather than an error status; the same holds
        // for the pack lookup below.
        rest().perform(get("/client/orPackAssemblyCheckScan/RS-NONE/cartInfo")).andExpect(content().string(""));
        rest().perform(get("/client/orPackAssemblyCheckScan/RS-NONE/orPackInfo")).andExpect(content().string(""));
    }

    /** A scanned OR pack comes with the data of its garment: its ID code and status. */
    @Test
    void orPackInfo() throws Exception {
        // Gets the ID of UI status 25; the response must report this code back as the pack's
        // status.
        long status = inTransaction(con -> ScanTestSession.status(con, "UI", "25"));
        // The UNIQUEORPACK row shares its key with the UNIQUEITEM row, and its primary ID R960050
        // is the scanned code.
        sql("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, STATUS_ID) values (960050, 'R960050', 1, " + status + ")",
            "insert into UNIQUEORPACK (UNIQUEITEM_ID) values (960050)");
        rest().perform(get("/client/orPackAssemblyCheckScan/R960050/orPackInfo")).andExpect(jsonPath("$.uniqueORPack.primaryID").value("R960050"))
                .andExpect(jsonPath("$.uniqueORPack.status.code").value("25"));
    }

    /** A non-sterile OR pack read with its treatment type and its pack product and contents; handed back, it gets its non-unique contents and the status OR 20 in stay 3/30. */
    @Test
    void nonUniqueORPackContents() throws Exception {
        // The UI 25 status is the garment's starting status; the hand-back must replace it with OR
        // 20.
        long status = inTransaction(con -> ScanTestSession.status(con, "UI", "25"));
        long stay = inTransaction(con -> ScanTestSession.stay(con, 3, 30) + 0 * ScanTestSession.status(con, "OR", "20"));
        // The pack product W3PACK has STERILE 0 and one content line, four W3GAUZE with size W3S
        // and finishing W3F; the garment carries W3PACK and treatment type W3TT.
        sql("insert into PRODUCT (PRODUCT_ID, CODE, PACK) values (3700010, 'W3PACK', 'Y')",
            "insert into PRODUCT (PRODUCT_ID, CODE) values (3700011, 'W3GAUZE')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (3700010, 'W3S')",
            "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (3700010, 'W3F')",
            "insert into PRODUCTORPACK (PRODUCT_ID, STERILE) values (3700010, 0)",
            "insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE) values (3700010, 'W3TT')",
            "insert into TREATMENTTYPE_DESC (TREATMENTTYPE_ID, LANGUAGE_ID, DESCRIPTION) values (3700010, 1, 'W3 steam')",
            "insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PACKSEQUENCE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT) values (3700010, 3700010, 1, 3700011, 3700010, 3700010, 4)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, STATUS_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (3700010, 'W3-OR10', 1, " + status + ", 3700010, 3700010)",
            "insert into UNIQUEORPACK (UNIQUEITEM_ID, TREATMENTTYPE_ID) values (3700010, 3700010)");
        // Keeps the whole response text so it can be posted back unchanged below.
        String info = rest().perform(get("/client/orPackAssemblyCheckScan/W3-OR10/orPackInfo")).andExpect(jsonPath("$.uniqueORPack.productORPack.product.code").value("W3PACK"))
                .andExpect(jsonPath("$.uniqueORPack.treatmentType.code").value("W3TT")).andExpect(jsonPath("$.uniqueORPack.treatmentType.description").value("W3 steam"))
                .andReturn().getResponse().getContentAsString();
        // The request body is the complete orPackInfo response, so this endpoint accepts that
        // shape.
        rest().perform(post("/client/orPackAssemblyCheckScan/createNonUniqueORPackContents").contentType(MediaType.APPLICATION_JSON).content(info)).andExpect(status().isOk());
        // Concatenates product ID and quantity: the content line's product 3700011 and AMOUNT 4
        // give "3700011-4"; the cast to int drops any decimal part of QTYNONUNIQUE.
        assertEquals("3700011-4", value("select PRODUCT_ID || '-' || cast(QTYNONUNIQUE as int) from UNIQUEORPACKCONTENTS where UNIQUEITEM_ID = 3700010"));
        assertEquals("20-" + stay, value("select S.CODE || '-' || UI.STAY_ID from UNIQUEITEM UI, STATUS S where S.STATUS_ID = UI.STATUS_ID and UI.UNIQUEITEM_ID = 3700010"));
    }
}
