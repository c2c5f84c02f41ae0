package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.bl.scan.ScanTestSession;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

class CleanReturnBundleControllerTest extends ScanRestData {

    private static ResultActions scanBundle(String idCode) throws Exception {
        return rest().perform(get("/client/cleanReturnBundle/" + idCode).param("hasHistoryWidget", "true").param("hasContentsWidget", "false"));
    }

    /** A bundle returned clean, with its customer, not on a delivery note; an unknown code gives no bundle. */
    @Test
    void scanReturnedBundle() throws Exception {
        inTransaction(con -> ScanTestSession.status(con, "PN", "30") + ScanTestSession.status(con, "PN", "40"));
        sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (1100210, 1100210, 'RS return')");
        bundle(1100210, "RS-BUNDLE-210", 1100210);
        scanBundle("RS-BUNDLE-210").andExpect(jsonPath("$.uniqueBundle.id").value(1100210)).andExpect(jsonPath("$.bundleLinkedToDeliveryNote").value(false))
                .andExpect(jsonPath("$.duplicateIDCode").value(false));
        scanBundle("RS-NONE").andExpect(jsonPath("$.uniqueBundle").isEmpty());
    }
}
