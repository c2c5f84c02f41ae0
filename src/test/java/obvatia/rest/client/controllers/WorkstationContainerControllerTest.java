/*
 * Checks the workstation container endpoints on rows inserted per test. The first test lists a
 * workstation's queue, deletes an entry and checks that a non-numeric ID is refused. The second
 * checks that each entry carries its workstation's code and description. The third posts a
 * container scan, reads the queue row that the scan creates and posts a bundle scan against that
 * row.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.bl.scan.ScanTestSession;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class WorkstationContainerControllerTest extends ClientRestTestBase {

    /** The containers in progress at a workstation; one removed from its queue; an ID that is no number is refused. */
    @Test
    void workstationContainers() throws Exception {
        customer();
        // The container, workstation and queue row all use 1000291, so the delete path below and
        // the count after it refer to the same number; keep the three rows equal if one changes.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID) values (1000291, 'RC1000291', 1, " + stay + ")",
            "insert into WORKSTATION (WORKSTATION_ID, CODE, PLANT_ID, BUSINESSUNIT_ID) values (1000291, 'RWS291', 1, 1)",
            "insert into WORKSTATIONCONTAINER (WORKSTATIONCONTAINER_ID, CONTAINER_ID, WORKSTATION_ID, CREATIONTIMESTAMP) values (1000291, 1000291, 1000291, current_timestamp)");
        // The workstation is named by the workstationId: prefix inside the path segment, not by a
        // query parameter.
        rest().perform(get("/client/workstationContainers/workstationId:1000291")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].container.id").value(1000291))
                .andExpect(jsonPath("$[0].container.primaryID").value("RC1000291"));
        rest().perform(delete("/client/workstationContainers/1000291")).andExpect(status().isOk());
        assertEquals(0L, ((Number) value("select count(*) from WORKSTATIONCONTAINER where WORKSTATION_ID = 1000291")).longValue());
        // A path value that is not a number answers 400 instead of deleting nothing.
        rest().perform(delete("/client/workstationContainers/x")).andExpect(status().isBadRequest());
    }

    /** A container in progress comes with its workstation's code and description. */
    @Test
    void workstationOfContainer() throws Exception {
        // This test calls neither customer() nor sets STAY_ID; it needs only the container, the
        // workstation and the queue row.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID) values (3650002, 'W2C2', 1)",
            "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (3650002, 'W2WS2', 'W2 packing', 1, 1)",
            "insert into WORKSTATIONCONTAINER (WORKSTATIONCONTAINER_ID, CONTAINER_ID, WORKSTATION_ID, CREATIONTIMESTAMP) values (3650002, 3650002, 3650002, current_timestamp)");
        rest().perform(get("/client/workstationContainers/workstationId:3650002")).andExpect(jsonPath("$[0].workstation.code").value("W2WS2"))
                .andExpect(jsonPath("$[0].workstation.description").value("W2 packing"));
    }

    /** A scanned container joins the workstation's queue and comes loaded; a bundle scanned into it comes with its product and quantity. */
    @Test
    void scannedContainerAndBundle() throws Exception {
        customer();
        // All four status calls run, left to right, but the last three are multiplied by 0, so bn
        // is the ID returned for code 10. If that call returned 7, bn would be 7 + 0 + 0 + 0 = 7.
        long bn = inTransaction(con -> ScanTestSession.status(con, "BN", "10") + 0 * ScanTestSession.status(con, "BN", "12")
                + 0 * ScanTestSession.status(con, "BN", "14") + 0 * ScanTestSession.status(con, "BN", "16"));
        // The bundle gets status bn, product and size 1000000 and quantity 4; the bundle scan
        // below sends these back and the answer echoes them.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID) values (3650003, 'W2C3', 1, " + stay + ")",
            "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITY, BUSINESSUNIT_ID, STATUS_ID, STAY_ID)"
                + " values (3650003, 'W2B3', 1000000, 1000000, 4, 1, " + bn + ", " + stay + ")");
        // This post creates the queue row, whose ID is only known once it is read back from
        // WORKSTATIONCONTAINER.
        rest().perform(post("/client/workstationContainers/processScannedContainer").contentType(MediaType.APPLICATION_JSON).content("{\"containerID\":3650003}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.container.primaryID").value("W2C3"));
        Object id = value("select WORKSTATIONCONTAINER_ID from WORKSTATIONCONTAINER where CONTAINER_ID = 3650003");
        // The answer holds the container with its bundles, and RESTPR is the product code expected
        // for product 1000000.
        rest().perform(post("/client/workstationContainers/processScannedBundle").contentType(MediaType.APPLICATION_JSON).content("{\"workstationContainerID\":" + id
                + ",\"container\":{\"id\":3650003},\"uniqueBundle\":{\"id\":3650003,\"product\":{\"id\":1000000},\"quantity\":4}}"))
                .andExpect(jsonPath("$.container.containerContentBundles[0].uniqueBundle.quantity").value(4))
                .andExpect(jsonPath("$.container.containerContentBundles[0].uniqueBundle.product.code").value("RESTPR"));
    }
}
