/*
 * Runs plant process 189 on one confirmed, rejected laundry bag delivery and checks the correction
 * note it creates and the status the delivery ends in. The test first creates the status rows the
 * process reads, and a product that the customer receives at a distribution point with stock on
 * site. It then adds a bag delivery with two reject counts whose reasons have action 0; nearly
 * every row uses ID 700130. The results are read back as single strings through value, with the
 * note's fields joined by '|' so one comparison checks them all.
 */
package obvatia.bl.bag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.delivery.DeliveryTestData;

import org.junit.jupiter.api.Test;

/**
 * Plant process 189: a confirmed rejected laundry bag whose items are not delivered (reject reason action 0) gets a
 * processed correction note that takes the rejected items back, and the bag's delivery becomes processed (RJ 40).
 */
class ProcessLaundryBagTest extends DeliveryTestData {

    private static final long PLANT = 700130;

    /**
     * Returns the first column of the first row as a string, or null when the query finds nothing.
     * Further rows are ignored, so the note check below sees only one line of the note.
     */
    private static String value(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        });
    }

    @Test
    void rejectedItemsNotDeliveredGetAProcessedCorrectionNote() throws Exception {
        createPlantAndCustomer(PLANT);
        // Only the ID of RJ 30 is kept, because it is the confirmed status the delivery starts in;
        // the other status rows are created without keeping their IDs.
        long confirmed = status("RJ", "30", 700131);
        status("RJ", "40", 700132);
        status("PN", "20", 700063);
        status("PN", "30", 700090);
        // The BN statuses get the ID 700080 plus their code: 12 becomes 700092, and 20 becomes
        // 700100.
        for (String code : new String[] { "12", "14", "16", "20" }) {
            status("BN", code, 700080 + Long.parseLong(code));
        }
        stays(4, 20, 700092, 2, 20, 700093, 2, 70, 700094);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE, DEFAULTPLANTDEPARTMENT) values (700130, 700130, 'PD', 'Y')");
            // Product 700130 goes into a product group of activity 700130, and the customer's
            // activity row ties that activity to invoice business unit 700130.
            st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (700130, 'PG', 700130)");
            st.executeUpdate("update PRODUCT set PRODUCTGROUP_ID = 700130 where PRODUCT_ID = 700130");
            st.executeUpdate("insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID) values (700130, 700130, 700130, 700130)");
            // The product list and the standard delivery make product 700130, with size 0 and
            // finishing method 0, a product of distribution point 700130. It is active from 30
            // days ago and delivered 10 at a time.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE)"
                    + " values (700130, 700130, 700130, 0, 0, current_date - 30)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                    + " PRODUCTLISTPERCUSTOMER_ID) values (700130, 700130, 700130, 0, 0, 700130)");
            st.executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (700130, 700130, 1)");
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, AMOUNT, DATEACTIVE, DATEINACTIVE)"
                    + " values (700130, 700130, 700130, 10, current_date - 30, current_date + 300)");
            // 10 pieces at the customer's, delivered before
            st.executeUpdate("insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, INVENTORYDATE)"
                    + " values (700130, 700130, 10, current_date - 30)");
            st.executeUpdate("insert into LAUNDRYBAGTYPE (LAUNDRYBAGTYPE_ID, CODE, LAUNDRYBAGCATEGORY_ID) values (700130, 'LB', 0)");
            st.executeUpdate("insert into LAUNDRYBAG (LAUNDRYBAG_ID, BUSINESSUNIT_ID, IDCODE, LAUNDRYBAGTYPE_ID) values (700130, 700130, 'BAG-700130', 700130)");
            // The delivery starts in the confirmed status, entered yesterday and confirmed a day
            // ago by system user 1.
            st.executeUpdate("insert into LAUNDRYBAGDELIVERY (LAUNDRYBAGDELIVERY_ID, LAUNDRYBAG_ID, DISTRIBUTIONPOINT_ID, WORKSTATION_ID, STATUS_ID, ENTRYDATE,"
                    + " CONFIRMTIMESTAMP, CONFIRMSYSTEMUSER_ID, TIMESTAMP) values (700130, 700130, 700130, 700130, " + confirmed
                    + ", current_date - 1, current_timestamp - 1, 1, current_timestamp)");
            st.executeUpdate("insert into LAUNDRYBAGDELIVERYCONTENTS (LAUNDRYBAGDELIVERYCONTENTS_ID, LAUNDRYBAGDELIVERY_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
                    + " values (700130, 700130, 700130, 0, 0)");
            // Both reasons have ACTION 0, the not-delivered action named in the class comment, so
            // both counts are taken back.
            st.executeUpdate("insert into REJECTREASON (REJECTREASON_ID, CODE, ACTION) values (700130, 'TORN', 0)");
            st.executeUpdate("insert into REJECTREASON (REJECTREASON_ID, CODE, ACTION) values (700131, 'STAIN', 0)");
            // Reject counts of 3 and 2 on the same contents row add up to the 5 items that the
            // note returns.
            st.executeUpdate("insert into LAUNDRYBAGDELCONTCONFIRMCOUNT (LAUNDRYBAGDELCONTCONFCOUNT_ID, LAUNDRYBAGDELIVERYCONTENTS_ID, REJECTREASON_ID, REJECTCOUNT, TIMESTAMP)"
                    + " values (700130, 700130, 700130, 3, current_timestamp)");
            st.executeUpdate("insert into LAUNDRYBAGDELCONTCONFIRMCOUNT (LAUNDRYBAGDELCONTCONFCOUNT_ID, LAUNDRYBAGDELIVERYCONTENTS_ID, REJECTREASON_ID, REJECTCOUNT, TIMESTAMP)"
                    + " values (700131, 700130, 700131, 2, current_timestamp)");
            return null;
        });

        runPlantProcess(700130, 189, PLANT);

        // The delivery has moved from RJ 30 to RJ 40.
        assertEquals("40", value("select S.CODE from LAUNDRYBAGDELIVERY LBD join STATUS S on S.STATUS_ID = LBD.STATUS_ID where LBD.LAUNDRYBAGDELIVERY_ID = 700130"));
        // one line of the note takes the 5 rejected items back; both counts point at it
        assertEquals("30|3|REJECT BAG|-5|2", value("select S.CODE || '|' || PN.ORIGIN || '|' || PN.REMARK || '|' || PNL.DELIVEREDAMOUNT || '|'"
                + " || (select count(*) from LAUNDRYBAGDELCONTCONFIRMCOUNT C where C.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID)"
                + " from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
                + " where PN.DISTRIBUTIONPOINT_ID = 700130"));
    }
}
