/*
 * Covers the unique-item endpoints: lookup by ID code, sending to stock, and creating
 * customer-owned items for a wearer with processScan. Fixtures come from the ScanRestData helpers
 * plus two private helpers: wearerAtPoint lays down a customer's wearer and employment at point
 * 1000000, and customerOwnedItems posts the creation request. Checks read the JSON answer and then
 * query UNIQUEITEM, UNIQUEITEMNONPOOL, WEARERINVENTORY, UNIQUEITEMFIXEDINFO and SCAN to see what
 * the calls stored. An unknown code must give an empty body, while an unknown item or employment
 * on a write must give HTTP 500 with nothing stored.
 */
package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.StringJoiner;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class UniqueItemControllerTest extends ScanRestData {

    /** An item by its code, then sent to the stockroom (stay 10); an unknown code gives no item. */
    @Test
    void itemByCodeToStock() throws Exception {
        item(1100240, "RS-ITEM-240");
        // The answer carries the item's own ID as its product ID.
        rest().perform(get("/client/uniqueItems/idCode:RS-ITEM-240")).andExpect(jsonPath("$.uniqueItemID").value(1100240)).andExpect(jsonPath("$.productID").value(1100240));
        // A lookup of an unknown code answers with an empty body, not an error status.
        rest().perform(get("/client/uniqueItems/idCode:RS-NONE")).andExpect(content().string(""));
        // The same stay and status lookups as in sendToStock, where their IDs are the expected
        // values. Here they only run before the call, and their results are unused.
        inTransaction(con -> obvatia.bl.scan.ScanTestSession.stay(con, 1, 10));
        inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "UI", "10"));
        // The request body is the bare item ID as a JSON number.
        rest().perform(post("/client/uniqueItems/sendToStock").contentType(MediaType.APPLICATION_JSON).content("1100240")).andExpect(status().isOk());
        assertEquals(10L, ((Number) stayNr(1100240)).longValue());
    }

    /** Customer-owned items made for a wearer: two items of the wearer's new inventory line, in circulation and scanned in; an unknown wearer is refused. */
    @Test
    void customerOwnedItemsForWearer() throws Exception {
        item(1125021, "RS-ITEM-21"); // the stays and statuses of the scans
        wearerAtPoint(1125021, "RS");
        // The second entry of the answer keeps the second code sent, RS-COG-2.
        customerOwnedItems(1125021, "RS-COG-1", "RS-COG-2").andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[1].idCode").value("RS-COG-2"));
        // Both new items must be customer-owned wearer items (POOLITEM 2) of customer 1000000,
        // linked to the wearer's employment.
        assertEquals(2L, ((Number) value("select count(*) from UNIQUEITEM U, UNIQUEITEMNONPOOL N where N.UNIQUEITEM_ID = U.UNIQUEITEM_ID and U.PRIMARYID like 'RS-COG-%'"
                + " and U.POOLITEM = 2 and U.CUSTOMEROWNED = 'Y' and U.CUSTOMER_ID = 1000000 and N.WEAREREMPLOYMENT_ID = 1125021")).longValue());
        // The wearer's inventory line for product 1000000 counts both new items in circulation.
        assertEquals(2L, ((Number) value("select CIRCINVENTORY from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 1125021 and PRODUCT_ID = 1000000")).longValue());
        // No employment 1125029 exists, so creation fails with 500.
        customerOwnedItems(1125029, "RS-COG-3").andExpect(status().isInternalServerError());
        // No item row exists for the refused request.
        assertEquals(0L, ((Number) value("select count(*) from UNIQUEITEM where PRIMARYID = 'RS-COG-3'")).longValue());
    }

    /** A customer-owned item of a product whose supplier has its own currency takes that currency, not the plant's. */
    @Test
    void customerOwnedItemTakesTheCurrencyOfItsProductsSupplier() throws Exception {
        item(4965031, "G6-ITEM-31");
        wearerAtPoint(4965030, "G6");
        // A currency of its own, a supplier using it, and a product of that supplier; the new item
        // is made for this product.
        sql("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (4965030, 'G6C', 2)",
            "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, CURRENCY_ID) values (4965030, 4965030, 'G6 supplier', 4965030)",
            "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, SUPPLIER_ID) values (4965030, 'G6P', 'Y', 4965030)");
        rest().perform(post("/client/uniqueItems").param("processScan", "true").contentType(MediaType.APPLICATION_JSON).content("[{\"idCode\":\"G6-COG-1\","
                + "\"wearerEmploymentID\":4965030,\"customerID\":1000000,\"productID\":4965030,\"sizeDefinitionID\":1000000,\"finishingMethodID\":1000000}]"))
                .andExpect(status().isOk());
        // The currency on the item's fixed info must be the supplier's 4965030.
        assertEquals(4965030L, ((Number) value("select F.CURRENCY_ID from UNIQUEITEMFIXEDINFO F, UNIQUEITEM U where F.UNIQUEITEM_ID = U.UNIQUEITEM_ID"
                + " and U.PRIMARYID = 'G6-COG-1'")).longValue());
    }

    /**
     * Items sent to the stock room, a pool item and a wearer's item of a customer, are put back on stock: the stock stay and status
     * and a scan of it (transaction 13, from their last stay); an unknown item is refused as not found.
     */
    @Test
    void sendToStock() throws Exception {
        // The stock stay and in-stock status IDs are read first and used as the expected values
        // for both items.
        long stockStay = inTransaction(con -> obvatia.bl.scan.ScanTestSession.stay(con, 1, 10));
        long inStock = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "UI", "10"));
        item(3130010, "B31-ITEM-10");
        wearerItem(3130011, "B31-ITEM-11");
        for (long id : new long[] {3130010, 3130011}) {
            // The item's stay before the call becomes the expected PREVSTAY_ID of the new scan.
            Object lastStay = value("select STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = " + id);
            rest().perform(post("/client/uniqueItems/sendToStock").contentType(MediaType.APPLICATION_JSON).content(String.valueOf(id))).andExpect(status().isOk());
            // The query also filters on the stock stay, so a row comes back only when the item
            // moved there.
            assertEquals(inStock, ((Number) value("select STATUS_ID from UNIQUEITEM where STAY_ID = " + stockStay + " and UNIQUEITEM_ID = " + id)).longValue());
            // Exactly one scan with transaction type 13 into the stock stay and status, recording
            // the stay the item came from.
            assertEquals(1L, ((Number) value("select count(*) from SCAN where TRANSACTIONTYPE_ID = 13 and STAY_ID = " + stockStay + " and STATUS_ID = " + inStock
                    + " and PREVSTAY_ID = " + lastStay + " and UNIQUEITEM_LINK_ID = " + id)).longValue());
        }
        // An ID with no item row gives 500 with a not-found message.
        rest().perform(post("/client/uniqueItems/sendToStock").contentType(MediaType.APPLICATION_JSON).content("3130019"))
                .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.message").value("UNIQUEITEM 3130019 not found"));
        // No scan was written for the missing item.
        assertEquals(0L, ((Number) value("select count(*) from SCAN where UNIQUEITEM_LINK_ID = 3130019")).longValue());
    }

    /** A wearer's item and a pool item at its point by their codes, with their customer, point, department, wearer's employment and finishing method. */
    @Test
    void itemsByCodeWithTheirCustomerAndPoint() throws Exception {
        wearerItem(3100031, "P31-WEAR");
        item(3100032, "P31-POOL");
        // The wearer item gets a point and department. The pool item also gets a customer and
        // finishing method, so both lookups answer the same values.
        sql("update UNIQUEITEM set DISTRIBUTIONPOINT_ID = 1000000, DEPARTMENT_ID = 1000000 where UNIQUEITEM_ID = 3100031",
            "update UNIQUEITEM set CUSTOMER_ID = 1000000, DEPARTMENT_ID = 1000000, DISTRIBUTIONPOINT_ID = 1000000, FINISHINGMETHOD_ID = 1000000 where UNIQUEITEM_ID = 3100032");
        for (String code : new String[] {"P31-WEAR", "P31-POOL"}) {
            // A pool item has no wearer's employment and answers -1 for it.
            rest().perform(get("/client/uniqueItems/idCode:" + code)).andExpect(jsonPath("$.idCode").value(code)).andExpect(jsonPath("$.customerID").value(1000000))
                    .andExpect(jsonPath("$.distributionPointID").value(1000000)).andExpect(jsonPath("$.departmentID").value(1000000))
                    .andExpect(jsonPath("$.wearerEmploymentID").value(code.equals("P31-WEAR") ? 3100031 : -1)).andExpect(jsonPath("$.finishingMethodID").value(1000000));
        }
        rest().perform(get("/client/uniqueItems/idCode:P31-NONE")).andExpect(content().string(""));
    }

    /**
     * Pool items at their point, one scanned in soiled from it (its last point only), and customer-owned items made for a wearer at the
     * point, by their codes with the point's department and customer, as the scans answer them (no item row has a department).
     */
    @Test
    void itemsByCodeWithTheirPointsDepartmentAndCustomer() throws Exception {
        // One pool item left at its point, one scanned in soiled from it, then customer-owned
        // items made for a wearer at the same point.
        atPoint(4390001, "C39-POOL-4390001");
        soiled(4390002, "C39-POOL-4390002");
        wearerAtPoint(4390000, "C39");
        customerOwnedItems(4390000, "C39-COG-1", "C39-COG-2").andExpect(status().isOk());
        // Expected 1000000-null-1000000: the first item is still at the point, and the soiled one
        // has lost its point but kept it as its last.
        assertEquals("1000000-null-1000000", value("select (select DISTRIBUTIONPOINT_ID from UNIQUEITEM where UNIQUEITEM_ID = 4390001) || '-' || (select"
                + " nvl(to_char(DISTRIBUTIONPOINT_ID), 'null') || '-' || LASTDISTRIBUTIONPOINT_LINK_ID from UNIQUEITEM where UNIQUEITEM_ID = 4390002) from DUAL"));
        for (String code : new String[] {"C39-POOL-4390001", "C39-POOL-4390002", "C39-COG-1", "C39-COG-2"}) {
            rest().perform(get("/client/uniqueItems/idCode:" + code)).andExpect(jsonPath("$.idCode").value(code)).andExpect(jsonPath("$.customerID").value(1000000))
                    .andExpect(jsonPath("$.departmentID").value(1000000));
        }
        // No item row holds a department, so the departmentID in the answers above came from the
        // point.
        assertEquals(0L, ((Number) value("select count(*) from UNIQUEITEM where DEPARTMENT_ID is not null and (PRIMARYID like 'C39-POOL-%' or PRIMARYID like 'C39-COG-%')")).longValue());
        rest().perform(get("/client/uniqueItems/idCode:C39-NONE")).andExpect(content().string(""));
    }

    /** A wearer (number and employment of the same ID) of customer 1000000 at its point 1000000, with the gender and the default grade that new items take. */
    private static void wearerAtPoint(long id, String prefix) throws Exception {
        // customer() provides customer 1000000 and its point. The rows below use the same id for
        // gender, grade, wearer, wearer number and employment, and the prefix keeps the codes
        // apart.
        customer();
        // The grade is inserted as a new-garment grade and marked as the default.
        sql("insert into GENDER (GENDER_ID, CODE, ACTIVE) values (" + id + ", '" + prefix + "G', 'Y')",
            "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY, DEFAULTGRADE) values (" + id + ", '" + prefix + "NEW', 'Y', 0, 'Y')",
            "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEX) values (" + id + ", 1000000, " + id + ", 'Cog wearer', '" + prefix + "G')",
            "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, SEQUENCENUMBER) values (" + id + ", " + id + ", 1000000, 1000000, 1)");
    }

    /** Customer-owned items with the codes made through POST /client/uniqueItems for the wearer's employment (product, size and finishing method 1000000), scanned in. */
    private static ResultActions customerOwnedItems(long wearerEmploymentID, String... idCodes) throws Exception {
        // Builds a JSON array with one object per code, all with customer 1000000 and product,
        // size and finishing method 1000000.
        StringJoiner items = new StringJoiner(",", "[", "]");
        for (String idCode : idCodes) {
            items.add("{\"idCode\":\"" + idCode + "\",\"wearerEmploymentID\":" + wearerEmploymentID + ",\"customerID\":1000000,\"productID\":1000000,\"sizeDefinitionID\":1000000,\"finishingMethodID\":1000000}");
        }
        // processScan=true makes creation scan the items in too; the caller checks the answer.
        return rest().perform(post("/client/uniqueItems").param("processScan", "true").contentType(MediaType.APPLICATION_JSON).content(items.toString()));
    }
}
