/*
 * Posts to the unique item label endpoint with a layout that has no printer. It expects an
 * ordinary 200 answer reporting no printer and a print queue ID of 0. It then posts an array to
 * check that a body that is not an object is refused with 400.
 */
package obvatia.rest.client.controllers.applicationaccess;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class PrintLabelControllerTest extends ClientRestTestBase {

    /** Without a label printer set up for the layout at the workstation nothing is printed; a body that is no item is refused. */
    @Test
    void noPrinterForLayout() throws Exception {
        // A missing printer is reported in the body, not as an error status.
        rest().perform(post("/client/printLabel/printUniqueItemLabel").contentType(MediaType.APPLICATION_JSON).content("{\"labelLayoutID\":1099999}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.labelPrinterDefined").value(false)).andExpect(jsonPath("$.printQueueID").value(0));
        rest().perform(post("/client/printLabel/printUniqueItemLabel").contentType(MediaType.APPLICATION_JSON).content("[]")).andExpect(status().isBadRequest());
    }
}
