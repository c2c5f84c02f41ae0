/*
 * Checks a dialog's flag endpoints against DIALOGS, FLAG and FLAGOPTIONS rows inserted per test.
 * It covers the flags offered for an item, how a flag the item already carries drops out, and the
 * required item parameter. It also covers a flag set from the dialog, which comes back with its
 * options and is stored with its instruction.
 */
package obvatia.rest.client.controllers.garments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class FlagControllerTest extends ClientRestTestBase {

    /** The garment flags that the dialog may set on an item: selectable ones that the item does not carry yet; one set from the dialog. */
    @Test
    void flagsForDialog() throws Exception {
        // Both flags are options of the dialog, with RSF1 selectable and RSF2 not, and only RSF1
        // has a description in language 1.
        sql("insert into DIALOGS (DIALOG_ID, CODE, ACTIVE) values (1100000, 'RSFLAGDLG', 'Y')",
            "insert into FLAG (FLAG_ID, CODE, FLAGTYPE, PRIORITY) values (1100000, 'RSF1', 1, 1)",
            "insert into FLAG (FLAG_ID, CODE, FLAGTYPE, PRIORITY) values (1100001, 'RSF2', 1, 1)",
            "insert into FLAG_DESC (FLAG_ID, LANGUAGE_ID, DESCRIPTION) values (1100000, 1, 'Torn')",
            "insert into FLAGOPTIONS (DIALOG_ID, FLAG_ID, SELECTABLE) values (1100000, 1100000, 'Y')",
            "insert into FLAGOPTIONS (DIALOG_ID, FLAG_ID, SELECTABLE) values (1100000, 1100001, 'N')");
        // Only the selectable RSF1 is listed, with its language 1 description.
        rest().perform(get("/client/flags").param("dialogCode", "RSFLAGDLG").param("uniqueItemID", "1100000"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].code").value("RSF1")).andExpect(jsonPath("$[0].description").value("Torn"));
        // Once item 1100000 carries RSF1 there is nothing left to offer, so the same read now
        // answers an empty array.
        sql("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID) values (1100000, 1100000)");
        rest().perform(get("/client/flags").param("dialogCode", "RSFLAGDLG").param("uniqueItemID", "1100000")).andExpect(jsonPath("$.length()").value(0));
        // Without uniqueItemID the listing answers 400.
        rest().perform(get("/client/flags").param("dialogCode", "RSFLAGDLG")).andExpect(status().isBadRequest());
        // the flag set on another item from the dialog, with the instruction, and answered with the dialog's options
        rest().perform(post("/client/flags").param("flagInstruction", "Check seam").param("uniqueItemID", "1100001").param("dialogCode", "RSFLAGDLG")
                .contentType(MediaType.APPLICATION_JSON).content("{\"id\":1100000,\"code\":\"RSF1\"}"))
                .andExpect(jsonPath("$.flag.code").value("RSF1")).andExpect(jsonPath("$.freeText").value("Check seam")).andExpect(jsonPath("$.flag.allFlagOptions.length()").value(1));
        // The instruction is stored in FREETEXTITEM of the new UNIQUEITEMFLAG row for item
        // 1100001.
        assertEquals("Check seam", value("select FREETEXTITEM from UNIQUEITEMFLAG where UNIQUEITEM_ID = 1100001 and FLAG_ID = 1100000"));
    }

    /** Options that another plant keeps for the flag leave this plant with the flag's default options. */
    @Test
    void aFlagSetFromTheDialogGetsTheDefaultOptionsWhenOnlyAnotherPlantHasItsOwn() throws Exception {
        // The dialog's own option is selectable 'Y', while PLANTFLAGOPTIONS marks it 'N' for plant
        // 4983999. The answer shows true, the default value, so the plant row is not applied.
        sql("insert into DIALOGS (DIALOG_ID, CODE, ACTIVE) values (4983000, 'G5FLAGDLG', 'Y')",
            "insert into FLAG (FLAG_ID, CODE, FLAGTYPE, PRIORITY) values (4983000, 'G5F1', 1, 1)",
            "insert into FLAGOPTIONS (DIALOG_ID, FLAG_ID, SELECTABLE) values (4983000, 4983000, 'Y')",
            "insert into PLANTFLAGOPTIONS (DIALOG_ID, FLAG_ID, PLANT_ID, SELECTABLE) values (4983000, 4983000, 4983999, 'N')");
        rest().perform(post("/client/flags").param("flagInstruction", "Check").param("uniqueItemID", "4983000").param("dialogCode", "G5FLAGDLG")
                .contentType(MediaType.APPLICATION_JSON).content("{\"id\":4983000,\"code\":\"G5F1\"}"))
                .andExpect(jsonPath("$.flag.allFlagOptions[0].selectable").value(true));
    }
}
