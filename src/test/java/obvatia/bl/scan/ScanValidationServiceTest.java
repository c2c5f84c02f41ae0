/*
 * Runs the in-scan validation of ScanValidationService on three ID codes and checks the error code
 * each one returns. The rows are stored inside the test session of ScanTestSession, which is ended
 * in finally whatever the asserts do.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.rest.client.dtos.scan.SoilScanRequestDTO;

import org.junit.jupiter.api.Test;

/** The checks of an ID code scanned at the soil (in-)scan, as SoilScanController runs them before processing. */
class ScanValidationServiceTest extends AbsServerTestBase {

    /**
     * Builds a request that carries only the ID code and returns the code of its validation error,
     * so it expects every code passed in to fail validation.
     */
    private static String error(String idCode) throws Exception {
        SoilScanRequestDTO request = new SoilScanRequestDTO();
        request.setIdCode(idCode);
        return context.getBean(ScanValidationService.class).validateAndLoadUniqueItemForInScan(request).getValidationError().getErrorCode();
    }

    @Test
    void unknownRaggedAndOtherUnitsItemsAreRefused() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // The ragged item belongs to the session's business unit 800000. SV-OTHER is
                // stored under business unit 1, with its own product, size and stay. Together with
                // SV-NONE, which is not stored at all, the three codes each hit a different
                // refusal.
                st.execute("insert into RAGGEDITEM (RAGGEDITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (800150, 'SV-RAG', 800000)");
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (800150, 'SV150')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (800150, 'SV-M')");
                st.execute("insert into STAY (STAY_ID, STAYTYPE, STAYNR) values (800150, 1, 800150)");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, STAY_ID)"
                        + " values (800150, 'SV-OTHER', 1, 1, 800150, 800150, 800150)");
                assertEquals("ITEM_NOT_FOUND", error("SV-NONE"));
                assertEquals("ITEM_RAGGED", error("SV-RAG"));
                // an item of another business unit whose product this unit does not handle
                assertEquals("ITEM_ACTIVITY_HANDLED_BY_OTHER_BU", error("SV-OTHER"));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
