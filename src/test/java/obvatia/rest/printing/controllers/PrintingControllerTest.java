/*
 * Calls the printing REST endpoints with MockMvc and checks both the JSON responses and the rows
 * the server writes. One test seeds a local print server with a workstation and a form
 * configuration, then reads them back by the server's code, where an unknown code must give a
 * client error. The other seeds languages, a plant and a customer, asks for an ECA packing note
 * PDF, and checks the language code that was stored as a report parameter, even though the report
 * run itself fails.
 */
package obvatia.rest.printing.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class PrintingControllerTest extends ClientRestTestBase {

    /** The forms and printers of the workstations of a local print server, with its plant; an unknown server is refused. */
    @Test
    void formPrintConfiguration() throws Exception {
        // One workstation of plant 1 belongs to server RSLPS and has one form, PN, sent to Printer
        // 1.
        sql("insert into LOCALPRINTSERVER (LOCALPRINTSERVER_ID, CODE, PLANT_ID) values (1100130, 'RSLPS', 1)",
            "insert into WORKSTATION (WORKSTATION_ID, CODE, PLANT_ID, BUSINESSUNIT_ID, LOCALPRINTSERVER_ID) values (1100130, 'RSWS130', 1, 1, 1100130)",
            "insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, FORMCODE, PRINTERNAME) values (1100130, 1100130, 'PN', 'Printer 1')");
        rest().perform(put("/printing/Test")).andExpect(status().isOk());
        // The response names the server's plant by its code and lists the configurations of the
        // server's workstations.
        rest().perform(put("/printing/GetListFormPrintConfiguration").param("LocalPrintServerCode", "RSLPS")).andExpect(status().isOk())
                .andExpect(jsonPath("$.plant").value("P1")).andExpect(jsonPath("$.formPrintConfigurations[0].workstationCode").value("RSWS130"))
                .andExpect(jsonPath("$.formPrintConfigurations[0].printerName").value("Printer 1"));
        // A server code with no row is refused with a 4xx status, not an empty list.
        rest().perform(put("/printing/GetListFormPrintConfiguration").param("LocalPrintServerCode", "RS-NONE")).andExpect(status().is4xxClientError());
    }

    /** An ECA packing note is printed in its customer's language when that language translates descriptions (its code goes to the report's parameter row). */
    @Test
    void ecaPackingNoteInTheCustomersLanguage() throws Exception {
        // The plant's language X1EN does not translate descriptions and the customer's X1FR does,
        // so the customer's language must be the one chosen.
        sql("insert into LANGUAGES (LANGUAGE_ID, CODE, TRANSLATEDESCRIPTION) values (3850000, 'X1EN', 'N')",
            "insert into LANGUAGES (LANGUAGE_ID, CODE, TRANSLATEDESCRIPTION) values (3850001, 'X1FR', 'Y')",
            "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (3850000, 'X1P', 'Plant', 3850000, 0)",
            "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE, DESCRIPTION) values (3850000, 3850000, 'X1BU', 'Unit')",
            "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, LANGUAGE_ID) values (3850000, 3850000, 'Customer', 3850000, 3850001)",
            "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (3850000, 3850000, 1, 'Dept')",
            "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (3850000, 3850000, 1, 'DP')",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID) values (3850000, 3850000, 3850000)");
        // the report engine is not available here; the parameters of the report run are stored before
        rest().perform(post("/printing/getECAPackingNotePDF").contentType(MediaType.APPLICATION_JSON)
                .content("{\"noteNr\": \"3850000\", \"wsCode\": \"X1WS\", \"buCode\": \"X1BU\"}"))
                .andExpect(jsonPath("$.errorCode").value("OTHERERROR")).andExpect(jsonPath("$.detailMessage").value("FAILEDREPORTSRV"));
        // Shows that the customer's language code reached the report's parameter row before the
        // report run failed.
        assertEquals("X1FR", value("select STRINGVALUE from REPORTPARAM where REPORTPARAM_ID = 3850000"));
    }
}
