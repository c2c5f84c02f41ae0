/*
 * Passes the reads of a MultireadSoilScan dialog to
 * MultireadScanProcessing.validateAndProcessBatch for batch 800120. The test then checks the
 * returned result, the stored contents and the scan dates. It covers four cases: a mixed set of
 * known and unknown codes, a set with only unknown codes, a process-only call without reads, and
 * an unrecognised dialog code. Everything runs inside one nested scan session, which is ended in a
 * finally block.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.AbsServerTestBase;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.rest.client.dtos.MultireadProcessValidateParamsDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The reads of a multi-read dialog (soil scan) put into the batch and processed, as MultiReadScanBatchController hands them on. */
class MultireadScanProcessingTest extends AbsServerTestBase {

    /**
     * Builds the parameters with the dialog code fixed to MultireadSoilScan. Each id code becomes
     * a UniqueItemDTO with only its code set, and no codes give an empty list of scan events.
     */
    private static MultireadProcessValidateParamsDTO reads(int subBatch, int operation, String... idCodes) {
        MultireadProcessValidateParamsDTO params = new MultireadProcessValidateParamsDTO();
        params.setDialogCode("MultireadSoilScan");
        params.setSubBatchNumber(subBatch);
        params.setOperationType(operation);
        params.setScanEvents(java.util.Arrays.stream(idCodes).map(code -> {
            UniqueItemDTO item = new UniqueItemDTO();
            item.setIdCode(code);
            return item;
        }).toList());
        return params;
    }

    @Test
    void readItemsAreStoredAndProcessedAndUnknownOnesAreLeftOut() throws Exception {
        inTransaction(con -> {
            // The nested session opened here is ended in the finally block, even when an assertion
            // fails part way through.
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (800120, 800000)");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (800120, 'MS-1', 800000), (800121, 'MS-2', 800000)");
                MultireadScanProcessing processing = context.getBean(MultireadScanProcessing.class);
                // The operation is passed as the enum's int type, not as the enum itself.
                int validateAndProcess = MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_AND_PROCESS.type;

                // Three reads, of which the third is unknown, still give procedure result 0.
                assertEquals(0, processing.validateAndProcessBatch(800120, reads(1, validateAndProcess, "MS-1", "MS-2", "MS-UNKNOWN"))
                        .getMultireadProcedureResult());
                // Only two contents rows exist for the batch, so MS-UNKNOWN was not stored.
                var rs = st.executeQuery("select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = 800120");
                rs.next();
                assertEquals(2, rs.getInt(1));
                // Both known items now have a LASTSCANDATE, which shows the batch was processed as
                // well as stored.
                rs = st.executeQuery("select count(LASTSCANDATE) from UNIQUEITEM where UNIQUEITEM_ID in (800120, 800121)");
                rs.next();
                assertEquals(2, rs.getInt(1));
                // nothing known read: nothing to do, unless the batch is only to be processed
                assertNull(processing.validateAndProcessBatch(800120, reads(2, validateAndProcess, "MS-UNKNOWN")));
                // With PROCESS_ONLY and no reads at all, the call still returns a result, 0,
                // instead of the null given for validate-and-process with nothing known.
                assertEquals(0, processing.validateAndProcessBatch(800120,
                        reads(1, MultiReadScanBatch.MultiReadOperationTypeEnum.PROCESS_ONLY.type)).getMultireadProcedureResult());
                // a dialog that the procedure has no screen type for
                MultireadProcessValidateParamsDTO otherDialog = reads(1, MultiReadScanBatch.MultiReadOperationTypeEnum.PROCESS_ONLY.type);
                // Only the dialog code differs from the call that succeeded before, so the
                // IllegalArgumentException comes from that code alone.
                otherDialog.setDialogCode("SomeOtherDialog");
                assertThrows(IllegalArgumentException.class, () -> processing.validateAndProcessBatch(800120, otherDialog));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
