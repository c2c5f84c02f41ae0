/*
 * Counts distinct customers and distinct product sizes among unique items that match a
 * SelectionCriteria on productID, using four items this class inserts itself, and reads each count
 * from ScanMgr inside a transaction.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.util.SelectionCriteria;

import org.junit.jupiter.api.Test;

/** ScanMgr's counts of the customers and of the product sizes of the unique items that meet criteria. */
class ScanMgrItemCountsTest extends AbsServerTestBase {

    @Test
    void customersAndProductSizesOfTheItemsOfAProduct() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID)"
                + " values (4993000, 0, 4993000, 4993000, 4993000), (4993001, 0, 4993000, 4993001, 4993001), (4993002, 0, 4993000, 4993001, 4993001), (4993003, 0, 4993001, 4993000, 4993002)"));
        SelectionCriteria sc = new SelectionCriteria();
        // Items of product 4993000 have customers 4993000, 4993001 and 4993001, and sizes 4993000,
        // 4993001 and 4993001, so each count is 2. If the 4993001 item were counted too, there
        // would be 3 customers.
        sc.addCondition("productID", 1, 4993000L, 9);
        ScanMgr scanMgr = context.getBean(ScanMgr.class);
        assertEquals(2L, (long) inTransaction(con -> scanMgr.noOfCustomersInUniqueItems(sc)));
        assertEquals(2L, (long) inTransaction(con -> scanMgr.noOfProductSizesInUniqueItems(sc)));
    }
}
