/*
 * Creates a manual delivery note through a POST to /client/packingNotes, as the client does, and
 * checks the note it stores. The setup gives distribution point 770000 a delivery point and one
 * product line with put-up type 2. One aggregated query then checks the note's status, origin,
 * date and delivery point, and counts the zero lines of the product.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Date;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A manual delivery note of a distribution point (DeliveryProcesses, as the client creates it): status 10, origin 1, a zero line per product of the point. */
class DeliveryProcessesTest extends DeliveryTestData {

    /**
     * Serves as the ID of the plant, customer, department, distribution point, delivery point and
     * product all at once.
     */
    private static final long ID = 770000;

    @Test
    void manualDeliveryNoteHasAZeroLinePerProductOfTheDistributionPoint() throws Exception {
        createPlantAndCustomer(ID);
        status("PN", "10", ID + 1);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (770000, 770000, 'DP', 'Y')");
            // The distribution point is linked to the delivery point, so the note is expected to
            // carry DELIVERYPOINT_ID 770000.
            st.executeUpdate("update DISTRIBUTIONPOINT set DELIVERYPOINT_ID = 770000 where DISTRIBUTIONPOINT_ID = 770000");
            // SPECIFICPUTUPTYPE 2 on the customer's line is what the note line is expected to take
            // as its PUTUPTYPE.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                    + " DATEACTIVE, SPECIFICPUTUPTYPE) values (770000, 770000, 770000, 0, 0, date '2020-01-01', 2)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID, COUNTSEQUENCE) values (770000, 770000, 770000, 0, 0, 770000, 1)");
            return null;
        });
        // The JSON body carries the date as the long that ABSDateUtilsJavaScript produces.
        long deliveryDate = ABSDateUtilsJavaScript.fromDateToLong(Date.valueOf("2026-03-02"));

        // The request must answer 201 Created; any other status fails the test before the query
        // runs.
        rest().perform(post("/client/packingNotes").contentType(MediaType.APPLICATION_JSON).content("{\"customerID\": 770000, \"departmentID\": 770000,"
                + " \"distributionPointID\": 770000, \"deliveryDate\": " + deliveryDate + "}")).andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.status().isCreated());

        // The expected string is status 10, origin 1, the date, delivery point 770000, and exactly
        // 1 line of the product with a zero delivered amount.
        assertEquals("10|1|2026-03-02|770000|1", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select S.CODE || '|' || PN.ORIGIN || '|' || to_char(PN.DELIVERYDATE, 'YYYY-MM-DD') || '|' || PN.DELIVERYPOINT_ID"
                    + " || '|' || (select count(*) from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.PRODUCT_ID = 770000 and nvl(PNL.DELIVEREDAMOUNT, 0) = 0 and PNL.PUTUPTYPE = 2)"
                    + " from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.DISTRIBUTIONPOINT_ID = 770000");
            rs.next();
            return rs.getString(1);
        }));
    }
}
