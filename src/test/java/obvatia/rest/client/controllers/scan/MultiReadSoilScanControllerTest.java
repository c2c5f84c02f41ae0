/*
 * Checks the recent-customers list for a workstation code: each customer appears once, ordered by
 * their latest scan there, and an unknown workstation gives an empty list.
 */
package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class MultiReadSoilScanControllerTest extends ClientRestTestBase {

    /** The customers last scanned at the workstation, the latest first; none for an unknown workstation. */
    @Test
    void recentCustomers() throws Exception {
        // Customer 1100100 has two scans, one older than the other customer's scan and one newer,
        // so a customer must count once and be placed by their latest scan.
        sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (1100100, 1100100, 'RS older')",
            "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (1100101, 1100101, 'RS newer')",
            "insert into SCAN (SCAN_ID, CUSTOMER_LINK_ID, SCANSTATION, SCANTIMESTAMP) values (1100100, 1100100, 'RSWS', TIMESTAMP '2026-01-01 10:00:00')",
            "insert into SCAN (SCAN_ID, CUSTOMER_LINK_ID, SCANSTATION, SCANTIMESTAMP) values (1100101, 1100101, 'RSWS', TIMESTAMP '2026-01-02 10:00:00')",
            "insert into SCAN (SCAN_ID, CUSTOMER_LINK_ID, SCANSTATION, SCANTIMESTAMP) values (1100102, 1100100, 'RSWS', TIMESTAMP '2025-01-01 10:00:00')");
        // Two entries, not three, so duplicate scans collapse into one entry; "RS newer" comes
        // first because its scan is the latest.
        rest().perform(get("/client/multiReadSoilScan").param("workstationCode", "RSWS")).andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].customerName").value("RS newer")).andExpect(jsonPath("$[1].customerNumber").value(1100100));
        // An unknown workstation code gives an empty list rather than an error.
        rest().perform(get("/client/multiReadSoilScan").param("workstationCode", "RS-NONE")).andExpect(jsonPath("$.length()").value(0));
    }
}
