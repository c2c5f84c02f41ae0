/*
 * Posts JSON requests to the /printing endpoints and checks the errorCode and detailMessage of
 * each answer. Invalid IDs or note numbers are refused with their own codes and messages. Unknown
 * records or a business unit without a language give OTHERERROR with a code. Valid requests get as
 * far as the report engine and fail there with the engine's message.
 */
package obvatia.bl.printing.delivery;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.bl.delivery.DeliveryTestData;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * The label and document printing of deliveries as the local print server asks for them (/printing): a request without a valid ID
 * or business unit is refused; a valid one finds the business unit's language and reaches the report engine, which is not available.
 */
class DeliveryPrintingTest extends DeliveryTestData {

    /**
     * The path is appended to /printing/, and the body is sent as JSON. Both JSON fields of the
     * answer must match.
     */
    private static void expect(String path, String body, String errorCode, String detail) throws Exception {
        rest().perform(post("/printing/" + path).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.errorCode").value(errorCode)).andExpect(jsonPath("$.detailMessage").value(detail));
    }

    @Test
    void labelsAndDocumentsReachTheReportEngine() throws Exception {
        // The same number keys the plant and customer, the bundle and the packing note, so the
        // valid requests below find their rows.
        createPlantAndCustomer(760400);
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, BUSINESSUNIT_ID, PRIMARYID) values (760400, 760400, 'UB760400')"));
        inTransaction(con -> con.createStatement().executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER) values (760400, 760400)"));
        // This tail closes the JSON object. Each body opens with its own ID field and ends with
        // the workstation and business unit codes.
        String ws = "\"wsCode\": \"W760400\", \"buCode\": \"B760400\"}";
        // Every request that passes validation and finds its data ends with this detail message.
        String engine = "FAILEDREPORTSRV";
        // A container ID of 0 is refused before any lookup, with the value repeated in the
        // message.
        expect("getContainerLabelPDF", "{\"containerID\": 0, " + ws, "INVALID_CONTAINER_ID", "Container ID should be greater than 0. Actual value: 0");
        expect("getContainerLabelPDF", "{\"containerID\": 760400, " + ws, "OTHERERROR", engine);
        expect("getBufferContainerContentPDF", "{\"containerID\": 760400, " + ws, "OTHERERROR", engine);
        expect("getBillOfLadingPDF", "{\"routeControlID\": 760400, " + ws, "OTHERERROR", engine);
        // The business unit B-NONE has no language, so the request fails with NOLANGUAGE before
        // the engine is reached.
        expect("getBillOfLadingPDF", "{\"routeControlID\": 760400, \"wsCode\": \"W760400\", \"buCode\": \"B-NONE\"}", "OTHERERROR", "NOLANGUAGE");
        // A note number that is not numeric is refused with the text it could not convert.
        expect("getCorrectionNotePDF", "{\"noteNr\": \"x\", " + ws, "INVALIDNOTENR", "Note number could not be converted to a long value: x");
        expect("getCorrectionNotePDF", "{\"noteNr\": \"760400\", " + ws, "OTHERERROR", engine);
        // No packing note has number 760401, so the request is rejected before printing.
        expect("getCorrectionNotePDF", "{\"noteNr\": \"760401\", " + ws, "OTHERERROR", "INVALIPNNR");
        expect("getSoilReceptionTicketPDF", "{\"weighingTransactionID\": 760400, " + ws, "OTHERERROR", engine);
        expect("getCleanReturnTicketPDF", "{\"weighingTransactionID\": 760400, " + ws, "OTHERERROR", engine);
        expect("getBundleStickerPDF", "{\"uniqueBundleID\": 760400, " + ws, "OTHERERROR", engine);
        // No unique bundle has ID 760401, while 760400 exists and reaches the engine.
        expect("getBundleStickerPDF", "{\"uniqueBundleID\": 760401, " + ws, "OTHERERROR", "INVALIDUNIQUEBUNDLEID");
        expect("getInfinityBundleStickerPDF", "{\"uniqueBundleID\": 760400, \"errorCode\": \"E1\", " + ws, "OTHERERROR", engine);
        expect("getInfinityBundleStickerPDF", "{\"uniqueBundleID\": 760401, " + ws, "OTHERERROR", "INVALIDUNIQUEBUNDLEID");
        // Unlike the other bundle sticker requests, the customer sticker checks its ID for a value
        // greater than 0 first.
        expect("getInfinityCustomerBundleStickerPDF", "{\"uniqueBundleID\": 0, " + ws, "INVALID_BUNDLE_STICKER_ID",
                "Unique Bundle ID for customer bundle sticker should be greater than 0. Actual value: 0");
        expect("getInfinityCustomerBundleStickerPDF", "{\"uniqueBundleID\": 760400, " + ws, "OTHERERROR", engine);
    }
}
