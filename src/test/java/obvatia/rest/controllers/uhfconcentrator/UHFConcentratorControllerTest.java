/*
 * Plays a UHF concentrator against its endpoints: opening a multi-read scan batch, registering
 * read codes into it, deleting it, and fetching the concentrator's reader configuration. The batch
 * test threads the batch ID from the create answer through the later calls. The configuration test
 * checks that only the asking concentrator's readers come back and that the host and port it sent
 * are stored. Unknown concentrators are refused through an errorCode in the answer.
 */
package obvatia.rest.controllers.uhfconcentrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;
import obvatia.rest.client.ClientRestTestBase;
import java.util.List;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class UHFConcentratorControllerTest extends ClientRestTestBase {

    /**
     * Posts a JSON body to the named concentrator endpoint through the client rest() caller.
     */
    private static ResultActions call(String endpoint, String body) throws Exception {
        return rest().perform(post("/uhfconcentrator/" + endpoint).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /** A concentrator opens a batch, registers what its readers read and removes the batch; an unknown concentrator gets an error code. */
    @Test
    void batchOfConcentrator() throws Exception {
        // A bare item row with a code, so the registered read can be matched to UNIQUEITEM
        // 1100140.
        sql("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (1100140, 'RS-UHF-140', 1)");
        // The batch ID comes from the create answer and is used by the register, delete and check
        // steps.
        Number id = JsonPath.read(call("createMultiReadScanBatch", "{\"businessUnitID\":1,\"workstationID\":1}").andReturn().getResponse().getContentAsString(), "$.multiReadScanBatchID");
        // One sub-batch with one read code; no errorCode means it was accepted.
        call("registerScannedItems", "{\"batchID\":" + id + ",\"subBatchNr\":1,\"itemsScanned\":[{\"idCode\":\"RS-UHF-140\"}]}").andExpect(jsonPath("$.errorCode").doesNotExist());
        // The batch's content row points at the item whose code was read.
        assertEquals(1100140L, ((Number) value("select UNIQUEITEM_ID from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = " + id)).longValue());
        call("deleteMultiReadScanBatch", "{\"id\":" + id + "}").andExpect(jsonPath("$.errorCode").doesNotExist());
        assertEquals(0L, ((Number) value("select count(*) from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = " + id)).longValue());
        // For an unknown code only a non-null errorCode is required; the HTTP status is not
        // checked.
        call("getUhfConcentratorConfiguration", "{\"code\":\"RS-NONE\"}").andExpect(jsonPath("$.errorCode", Matchers.notNullValue()));
    }

    /** A concentrator asks for its configuration: its reader configurations, and its host and port are stored. */
    @Test
    void configurationOfConcentrator() throws Exception {
        // Two concentrators, so the reader filter is tested: two readers belong to UC26 and one to
        // UC26B.
        sql("insert into UHFCONCENTRATOR (UHFCONCENTRATOR_ID, CODE) values (260001, 'UC26'), (260002, 'UC26B')");
        sql("insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, DESCRIPTION, UHFCONCENTRATOR_ID) values (260001, 'Tunnel in', 260001), "
                + "(260002, 'Tunnel out', 260001), (260003, 'Other', 260002)");
        // Sent through gateway() instead of rest(), with the host and port the concentrator
        // reports about itself.
        String body = gateway().perform(post("/uhfconcentrator/getUhfConcentratorConfiguration").contentType(MediaType.APPLICATION_JSON)
                .content("{\"code\":\"UC26\",\"hostName\":\"uc26.local\",\"port\":4026}")).andReturn().getResponse().getContentAsString();
        // Only UC26's two readers, in ID order. The body is passed as the failure message.
        assertEquals(List.of(260001, 260002), JsonPath.read(body, "$.uhfReaderConfigurations[*].uhfReaderConfigurationID"), body);
        assertEquals(List.of("Tunnel in", "Tunnel out"), JsonPath.read(body, "$.uhfReaderConfigurations[*].description"), body);
        // The port is found only on a UC26 row that also carries the sent host name.
        assertEquals(4026L, ((Number) value("select PORT from UHFCONCENTRATOR where CODE = 'UC26' and HOSTNAME = 'uc26.local'")).longValue());
        // A code no concentrator has answers with UNKNOWN_CONCENTRATOR.
        gateway().perform(post("/uhfconcentrator/getUhfConcentratorConfiguration").contentType(MediaType.APPLICATION_JSON).content("{\"code\":\"UC26X\"}"))
                .andExpect(jsonPath("$.errorCode").value("UNKNOWN_CONCENTRATOR"));
    }
}
