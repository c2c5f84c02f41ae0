/*
 * Drives the separate steps of a multi-read batch on seeded MULTIREADSCANBATCHCONTENTS rows. The
 * first test runs ScanMgr's stack check and then MultiReadScanBatchProcessing's up phase on one
 * batch. It then counts LASTSCANDATE to see which items were scanned. The second test reads the
 * contents of a batch grouped by size and checks which read becomes the size's line.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;

/** The steps of a multi-read batch that ScanMgr runs each in its own committed transaction (database package PACK_MULTIREAD). */
class MultiReadScanBatchProcessingTest extends AbsServerTestBase {

    @Test
    void stackCheckAndUpPhaseWorkOnTheBatchContents() throws Exception {
        // Batch 800050 holds three reads. MR-1 is in sub-batch 1. MR-2 and MR-X are in sub-batch
        // 2, and MR-X has no UNIQUEITEM_ID, so it stands for an unknown read.
        inTransaction(con -> {
            var st = con.createStatement();
            st.execute("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (800050, 1)");
            st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID) values (800050, 'MR-1'), (800051, 'MR-2')");
            st.execute("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID)"
                    + " values (800050, 800050, 1, 'MR-1', 800050), (800051, 800050, 2, 'MR-2', 800051), (800052, 800050, 2, 'MR-X', null)");
            return null;
        });
        ScanMgr scanMgr = context.getBean(ScanMgr.class);
        // two items read: a stack of two is complete, a stack of three gives the caller's result back
        assertEquals(0, scanMgr.doStackCheckProcessing(800050, 2, 7));
        // The third argument comes back unchanged as 7 when the stack size of 3 exceeds the two
        // known reads. A complete stack returns 0 instead.
        assertEquals(7, scanMgr.doStackCheckProcessing(800050, 3, 7));
        // the up phase scans the items of every sub-batch; the unknown read is not processed
        assertEquals(1, context.getBean(MultiReadScanBatchProcessing.class).doUpPhaseProcessing(800050));
        // A count of 2 non-null LASTSCANDATE values shows that the known items of both sub-batches
        // were scanned.
        inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select count(LASTSCANDATE) from UNIQUEITEM where UNIQUEITEM_ID in (800050, 800051)");
            rs.next();
            assertEquals(2, rs.getInt(1));
            return null;
        });
    }

    /** An inscan grouped by size (ScanMgr.getAllContentsForBatch) gives a size a line even when its first read was rejected. */
    @Test
    void inscanGroupedBySizeKeepsASizeWhoseFirstReadWasRejected() throws Exception {
        // All three reads share one product and size. Read 4992010 carries exception reason 1, so
        // it was rejected. The other two reads have no reason.
        var lines = inTransaction(con -> {
            con.createStatement().execute("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " UNIQUEITEM_ID, MULTIREADEXCEPTIONREASON_ID) values (4992010, 4992010, 4992010, 4992010, 4992010, 1), (4992011, 4992010, 4992010, 4992010, 4992011, null),"
                    + " (4992012, 4992010, 4992010, 4992010, 4992012, null)");
            // The second argument, true, asks for the contents grouped by size.
            return context.getBean(ScanMgr.class).getAllContentsForBatch(4992010, true);
        });
        // The three reads collapse into a single line for their one size.
        assertEquals(1, lines.size());
        // The line takes its id from 4992011, the first read that was not rejected, so the
        // rejected first read does not drop the size.
        assertEquals(4992011, lines.get(0).getID());
    }
}
