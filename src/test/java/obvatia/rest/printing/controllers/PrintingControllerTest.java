package obvatia.rest.printing.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class PrintingControllerTest extends ClientRestTestBase {

    /** The forms and printers of the workstations of a local print server, with its plant; an unknown server is refused. */
    @Test
    void formPrintConfiguration() throws Exception {
        sql("insert into LOCALPRINTSERVER (LOCALPRINTSERVER_ID, CODE, PLANT_ID) values (1100130, 'RSLPS', 1)",
            "insert into WORKSTATION (WORKSTATION_ID, CODE, PLANT_ID, BUSINESSUNIT_ID, LOCALPRINTSERVER_ID) values (1100130, 'RSWS130', 1, 1, 1100130)",
            "insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, FORMCODE, PRINTERNAME) values (1100130, 1100130, 'PN', 'Printer 1')");
        rest().perform(put("/printing/Test")).andExpect(status().isOk());
        rest().perform(put("/printing/GetListFormPrintConfiguration").param("LocalPrintServerCode", "RSLPS")).andExpect(status().isOk())
                .andExpect(jsonPath("$.plant").value("P1")).andExpect(jsonPath("$.formPrintConfigurations[0].workstationCode").value("RSWS130"))
                .andExpect(jsonPath("$.formPrintConfigurations[0].printerName").value("Printer 1"));
        rest().perform(put("/printing/GetListFormPrintConfiguration").param("LocalPrintServerCode", "RS-NONE")).andExpect(status().is4xxClientError());
    }
}
