package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The checks that ScanMgr's issue and receive-in-stock jobs hand on to ScanService. */
class ScanServiceTest extends AbsServerTestBase {

    @Test
    void wearerGarmentBudgetMustCoverTheIssue() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, USEWEARERGARMENTSBUDGET) values (800170, 800170, 'Budget', 'Y')");
            st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, WEARERGARMENTSBUDGETVALUE) values (800170, 800170, 3)");
            st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID) values (800170)");
            st.execute("insert into WEARERBUDGETTRANSACTION (WEAREREMPLOYMENT_ID, TRANSACTIONDATE, AMOUNT) values (800170, TIMESTAMP '2020-01-01 00:00:00', 10)");
            ScanService scanService = context.getBean(ScanService.class);
            // 10 points cover three garments of 3, not four
            assertEquals(3, scanService.validateWearerGarmentBudget(800170, 800170, 800170, 3));
            assertThrows(ServerArchipelException.class, () -> scanService.validateWearerGarmentBudget(800170, 800170, 800170, 4));
            // a customer without garment budgets is not checked
            st.execute("update CUSTOMER set USEWEARERGARMENTSBUDGET = 'N' where CUSTOMER_ID = 800170");
            assertEquals(3, scanService.validateWearerGarmentBudget(800170, 800170, 800170, 4));
            return null;
        });
    }

    @Test
    void idCodeOfTheBusinessUnitCannotBeReceivedInStockAgain() throws Exception {
        ScanService scanService = context.getBean(ScanService.class);
        UniqueItem ofOtherUnit = new UniqueItemPool(800171);
        ofOtherUnit.setBusinessUnit(new BusinessUnit(1));
        MultiReadDirectIssuePoolBatchContents contents = new MultiReadDirectIssuePoolBatchContents();
        contents.setValidatedOK(true);
        inTransaction(con -> {
            scanService.validateIDCodeForReceiveItemsInStock(800170, 800000, "RI-1", contents, List.of(ofOtherUnit));
            assertTrue(contents.isValidatedOK());
            UniqueItem ofThisUnit = new UniqueItemPool(800172);
            ofThisUnit.setBusinessUnit(new BusinessUnit(800000));
            scanService.validateIDCodeForReceiveItemsInStock(800170, 800000, "RI-1", contents, List.of(ofOtherUnit, ofThisUnit));
            assertFalse(contents.isValidatedOK());
            assertEquals("msgIDCodeAlreadyExists", contents.getErrorMessage());
            return null;
        });
    }
}
