/*
 * Closes a manual sort batch through DeliveryMgr and checks how its contents are split. The batch
 * holds three garments from two customers, scanned in turns, with a size limit of 5 set for the
 * plant. After the batch is loaded from the database and closed in a plant session, each content
 * row should sit in a batch for its own customer, and each batch reports how many garments it
 * holds.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.delivery.PDSortBatch;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Closing a sort batch (DeliveryMgr, as the sort batch control does): its contents by customer and wearer, a batch of its own per customer. */
class SortBatchCloseTest extends DeliveryTestData {

    @Test
    void contentsAreSplitPerCustomer() throws Exception {
        createPlantAndCustomer(930500);
        // The limit of 5 is above the three garments, so the split comes from the customers alone
        // and not from size.
        setting(930500, "MAXMANUALSORTBATCHSIZE", "I", "5");
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into SORTBATCH (SORTBATCH_ID, BATCHNUMBER, BATCHDATE, STATUS, PLANT_ID) values (930500, 57, current_date, 1, 930500)");
            // garments of customer 1 and 2, scanned in turns: id, customer, wearer
            long[][] garments = { { 930501, 930510, 930501 }, { 930502, 930520, 930502 }, { 930503, 930510, 930501 } };
            for (long[] g : garments) {
                st.executeUpdate("insert into SORTBATCHCONTENTS (SORTBATCHCONTENTS_ID, SORTBATCH_ID, CUSTOMER_ID, WEARER_ID) values (" + g[0] + ", 930500, " + g[1] + ", " + g[2] + ")");
            }
            return null;
        });

        inTransaction(con -> {
            startSession(930500);
            try {
                SortBatch batch = new SortBatch(930500);
                // The batch is loaded from the database before closing, so the manager works with
                // its stored state.
                context.getBean(PDSortBatch.class).load(batch);
                context.getBean(DeliveryMgr.class).closeSortBatch(null, List.of(batch));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });

        // The expectations show new batch numbers built from 57 plus 01 and 02 in order of first
        // scan: 5701 holds 930510's 2 garments and 5702 holds 930520's 1.
        assertEquals("930501:5701/2 930502:5702/1 930503:5701/2", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select listagg(C.SORTBATCHCONTENTS_ID || ':' || B.BATCHNUMBER || '/' || B.NUMBEROFGARMENTSINSCAN, ' ')"
                    + " within group (order by C.SORTBATCHCONTENTS_ID) from SORTBATCHCONTENTS C join SORTBATCH B on B.SORTBATCH_ID = C.SORTBATCH_ID"
                    + " where C.SORTBATCHCONTENTS_ID between 930501 and 930503");
            rs.next();
            return rs.getString(1);
        }));
    }
}
