/*
 * Sends JSON requests to the /printing endpoints through MockMvc and checks fields of the JSON
 * answers; the rows they need are committed with inTransaction first. The label test follows one
 * print queue entry from the generated file back to the entry's flags. The notes test sends one
 * request per document kind against rows numbered 596100, with 596101 standing for a number that
 * has no row.
 */
package obvatia.bl.webservices.rest;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.bl.delivery.DeliveryTestData;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The print jobs that the local print server asks for (/printing, PrintingApiProcessing): a label job of the print queue, marked once
 * printed; the documents of notes found in the business unit's language reach the report engine, which is not available here (a
 * packing note's stops earlier, at the plant's licensed modules, behind the licence check).
 */
class PrintingApiProcessingTest extends DeliveryTestData {

    /**
     * The path is appended to /printing/, and the body is sent as JSON.
     */
    private static ResultActions post(String path, String body) throws Exception {
        return rest().perform(MockMvcRequestBuilders.post("/printing/" + path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Requires both errorCode and detailMessage to equal the given texts exactly.
     */
    private static void expect(String path, String body, String errorCode, String detail) throws Exception {
        post(path, body).andExpect(jsonPath("$.errorCode").value(errorCode)).andExpect(jsonPath("$.detailMessage").value(detail));
    }

    @Test
    void labelJobOfThePrintQueueIsServedAndMarkedPrinted() throws Exception {
        createPlantAndCustomer(596000);
        inTransaction(con -> {
            // The label printer writes to directory lbl596. The queue entry has quantity 2,
            // station ST596 and sequence 3, and starts unprocessed (N) with status 0.
            con.createStatement().executeUpdate("insert into LABELPRINTER (LABELPRINTER_ID, CODE, PLANT_ID, PRINTDIRECTORY, ACTIVE) values (596000, 'LP596', 596000, 'lbl596', 'Y')");
            return con.createStatement().executeUpdate("insert into PRINTQUEUE (PRINTQUEUE_ID, LABELPRINTER_ID, LABELTYPE, QUANTITY, STATIONNUMBER, BUSINESSUNIT_ID, "
                    + "CUSTOMER_ID, PRODUCT_ID, GARMENTSEQUENCENUMBER, PROCESSED, STATUS) values (596000, 596000, 1, 2, 'ST596', 596000, 596000, 596000, 3, 'N', 0)");
        });
        // The printer path gets the platform's file separator appended. Only the start of the file
        // name is fixed, so only that prefix is checked. The file content lists fields of the
        // entry and the base's customer and product, each followed by a semicolon.
        post("getlabelPrintJob", "{\"printQueueID\": 596000}").andExpect(jsonPath("$.errorCode").value("OK"))
                .andExpect(jsonPath("$.labelPrinterPath").value("lbl596" + File.separator)).andExpect(jsonPath("$.fileName").value(startsWith("LBL_ST596_1_1_")))
                .andExpect(jsonPath("$.fileContentString").value("596000;1;2;ST596;596000;Customer;PR596000;3;"));
        // Reporting the entry printed sets PROCESSED to Y and STATUS to 1; the query joins the two
        // columns into one string for a single check.
        post("isPrintedOK", "{\"id\": 596000, \"active\": true}").andExpect(jsonPath("$.errorCode").value("OK"));
        assertEquals("Y1", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select PROCESSED || STATUS from PRINTQUEUE where PRINTQUEUE_ID = 596000");
            rs.next();
            return rs.getString(1);
        }));
        // a print queue entry that does not exist
        post("getlabelPrintJob", "{\"printQueueID\": 596999}").andExpect(jsonPath("$.errorCode").value("FAILEDTOGETLABELFILE"));
    }

    @Test
    void documentsOfNotesReachTheReportEngine() throws Exception {
        createPlantAndCustomer(596100);
        inTransaction(con -> {
            // The note rows all use 596100 as both id and number, so only requests for note number
            // 596100 find a row.
            con.createStatement().executeUpdate("update CUSTOMER set LANGUAGE_ID = 596100 where CUSTOMER_ID = 596100");
            con.createStatement().executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID) values (596100, 596100, 596100)");
            con.createStatement().executeUpdate("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER) values (596100, 596100)");
            con.createStatement().executeUpdate("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER) values (596100, 596100)");
            return con.createStatement().executeUpdate("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, CUSTOMER_ID) values (596100, 596100, 596100)");
        });
        // ws closes each request's JSON with the workstation and business unit codes. engine is
        // the detail expected whenever a request gets as far as rendering.
        String ws = "\"wsCode\": \"W596100\", \"buCode\": \"B596100\"}";
        String engine = "FAILEDREPORTSRV";
        // No packing note has number 596101, so the lookup's message names the table, the column
        // and the value.
        expect("getPackingNotePDF", "{\"noteNr\": \"596101\", " + ws, "NOTENRNOTFOUND", "No row of PACKINGNOTE where NOTENUMBER = [596101]");
        expect("getContainerStickerPDF", "{\"noteNr\": \"596100\", \"sequenceNr\": 1, \"numberOfContainersOnNote\": 2, " + ws, "OTHERERROR", engine);
        // The unknown business unit code B-NONE fails with INVALIDBUCODE before any rendering,
        // while the same note with B596100 reaches the engine on the next line.
        expect("getECAPackingNotePDF", "{\"noteNr\": \"596100\", \"wsCode\": \"W596100\", \"buCode\": \"B-NONE\"}", "OTHERERROR", "INVALIDBUCODE");
        expect("getECAPackingNotePDF", "{\"noteNr\": \"596100\", " + ws, "OTHERERROR", engine);
        expect("getConsignmentNotePDF", "{\"noteNr\": \"596100\", " + ws, "OTHERERROR", engine);
        expect("getWorkOrderPDF", "{\"noteNr\": \"596100\", " + ws, "OTHERERROR", engine);
        expect("getCdnPDF", "{\"noteNr\": \"596100\", " + ws, "OTHERERROR", engine);
        // No client delivery note has number 596101, so the request fails with INVALICDNNR instead
        // of reaching the engine.
        expect("getCdnPDF", "{\"noteNr\": \"596101\", " + ws, "OTHERERROR", "INVALICDNNR");
        // The material shipment list request also needs sysUser; TEST is passed.
        expect("getMatShipmentListPDF", "{\"noteNr\": \"596100\", \"sysUser\": \"TEST\", " + ws, "OTHERERROR", engine);
    }
}
