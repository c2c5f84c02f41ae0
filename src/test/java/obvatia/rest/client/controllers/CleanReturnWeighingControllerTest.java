/*
 * Exercises the clean return weighing read, which takes a container's ID code in the path as
 * containerIDCode:<code> and answers a JSON object. Each test seeds rows with plain SQL through
 * the base class helpers, performs the GET through MockMvc and checks fields of the answer. The
 * last test also counts the seeded links in the database. Apart from the rows with ID 1000000 that
 * customer() is relied on for, each test keeps to its own ID range.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import obvatia.rest.client.ClientRestTestBase;
import obvatia.util.ABSDateUtilsJavaScript;
import org.junit.jupiter.api.Test;

class CleanReturnWeighingControllerTest extends ClientRestTestBase {

    /** An unknown container code gives nothing. */
    @Test
    void unknownContainer() throws Exception {
        // Only the status is checked, because an unknown code still answers 200 rather than 404; a
        // caller must look at the body to see that no container was found.
        rest().perform(get("/client/cleanReturnWeighing/containerIDCode:RNONE")).andExpect(status().isOk());
    }

    /** A container last at a customer's distribution point: its first delivery date is the next run of the route that stops there. */
    @Test
    void knownContainer() throws Exception {
        customer();
        // The expected date depends on every link of this chain: the container's last distribution
        // point, that point's delivery point 790100, a stop of route 790100 at that delivery
        // point, and one run of the route two days ahead.
        sql("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (790100, 1000000, 'R790100', 'Y')",
            "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (790100, 1000000, 790100, 790100, 'Y')",
            "insert into ROUTE (ROUTE_ID, PLANT_ID) values (790100, 1)",
            "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, DELIVERYPOINT_ID, STOPNUMBER) values (790100, 790100, 790100, 1)",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (790100, 790100, current_date + 2)",
            "insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, LASTDISTRIBUTIONPOINT_ID) values (790100, 'R790100', 1, 790100)");
        // The expected value is today plus two days, converted through java.sql.Date to the long
        // form that ABSDateUtilsJavaScript produces, so it matches the ROUTECONTROL DRIVINGDATE of
        // current_date + 2.
        rest().perform(get("/client/cleanReturnWeighing/containerIDCode:R790100")).andExpect(status().isOk())
                .andExpect(jsonPath("$.firstDeliveryDate").value(ABSDateUtilsJavaScript.fromDateToLong(java.sql.Date.valueOf(LocalDate.now().plusDays(2)))));
    }

    /** Containers on dated notes of their distribution point: one on a processed note whose product has its weight and category, one on an open note only. */
    @Test
    void containersOnDatedNotes() throws Exception {
        customer();
        // Each call runs in its own transaction and yields the ID that is spliced into the
        // PACKINGNOTE insert as STATUS_ID: code 30 for the processed note, code 10 on the next
        // line for the open one.
        long processed = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "PN", "30"));
        long open = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "PN", "10"));
        // Both containers are at point 1000000 and each is on its own dated note there. Only note
        // 3250021 carries the processed status. The lines of both notes use product R32P20, which
        // has both a theoretical weight and a weighing category.
        sql("insert into PRODUCT (PRODUCT_ID, CODE, THEORETICALWEIGHT, WEIGHINGCATEGORY_ID) values (3250020, 'R32P20', 0.4, 3250020)",
            "insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID) values (3250021, 'R32C21', 1, 1000000), (3250022, 'R32C22', 1, 1000000)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, STATUS_ID) values"
                + " (3250021, 3250021, 1000000, 1000000, DATE '2036-07-14', " + processed + "), (3250022, 3250022, 1000000, 1000000, DATE '2036-07-15', " + open + ")",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (3250021, 3250021, 3250020, 1000000), (3250022, 3250022, 3250020, 1000000)",
            "insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID) values (3250021, 3250021, 3250021), (3250022, 3250022, 3250022)");
        // For R32C21 all three flags are true, since its note is processed and its only product
        // has both a weight and a category.
        rest().perform(get("/client/cleanReturnWeighing/containerIDCode:R32C21")).andExpect(status().isOk()).andExpect(jsonPath("$.container.id").value(3250021))
                .andExpect(jsonPath("$.containerLinkedToAProcessedPackingNote").value(true)).andExpect(jsonPath("$.theoreticalWeightDefinedForAllProducts").value(true))
                .andExpect(jsonPath("$.weighingCategoryDefinedForAllProducts").value(true));
        // For R32C22 the weight flag is false although the same product has a theoretical weight,
        // so the flag is not judged from the product alone.
        rest().perform(get("/client/cleanReturnWeighing/containerIDCode:R32C22")).andExpect(status().isOk()).andExpect(jsonPath("$.container.id").value(3250022))
                .andExpect(jsonPath("$.containerLinkedToAProcessedPackingNote").value(false)).andExpect(jsonPath("$.theoreticalWeightDefinedForAllProducts").value(false));
        // Both links still exist with their notes dated, so the reads neither dropped a link nor
        // cleared a delivery date.
        assertEquals(2L, count("select count(*) from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and PN.DELIVERYDATE is not null"
                + " and PNC.CONTAINER_ID in (3250021, 3250022)"));
    }
}
