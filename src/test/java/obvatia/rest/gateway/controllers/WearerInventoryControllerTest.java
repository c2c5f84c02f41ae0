/*
 * Tests the gateway's wearer inventory endpoints: adding and listing lines, raising and lowering a
 * line's maximum, ending and reactivating lines, changing modifications, and product or size
 * changes and exchanges that create work orders. A once-per-class fixture inserts one customer
 * with two products, two sizes, a finishing method, a product list, an emblem template, a reason
 * code and modification groups. Each test makes its own wearer through wearer(n), usually with the
 * two standard lines from addLines, so tests share the catalogue but never each other's lines.
 * Plant settings changed through plantSetting are set back to 0, the value the other tests expect.
 * Results are checked by HTTP status with error codes, the listed JSON text and SQL counts.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The gateway's wearer inventory jobs (WearerInventoryController, WearerInventoryService): a garment
 * customer with two products and sizes on its product list; each test adds the lines of its own wearer.
 */
class WearerInventoryControllerTest extends AbsServerTestBase {

    /**
     * Every operation is under this path: lines are added by POST, listed by GET, and the other
     * operations are PATCHes on suffixes such as /increase and /decrease.
     */
    private static final String PATH = "/gateway/wearerInventories";

    /**
     * Runs once for the class, and the rows it inserts stay for every test, so the tests must not
     * change them.
     */
    @BeforeAll
    static void garmentCustomer() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) values (4370000, 4370000, 'A37 customer', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31')");
            // The insert-select from DUAL with not exists adds a gender M only when no gender with
            // code M is already there.
            st.executeUpdate("insert into GENDER (GENDER_ID, CODE) select 4370000, 'M' from DUAL where not exists (select 1 from GENDER where CODE = 'M')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, ACTIVE) values (4370001, 'A37P1', 2, 'Y'), (4370002, 'A37P2', 2, 'Y')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (4370001, 'A37S1', 'Y'), (4370002, 'A37S2', 'Y')");
            st.executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4370001, 'A37F')");
            // The cross join of the two A37 products and the two A37 sizes gives 2 × 2 = 4
            // product-size rows.
            st.executeUpdate("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, ACTIVE) select P.PRODUCT_ID, S.SIZEDEFINITION_ID, 'Y' from PRODUCT P, SIZEDEFINITION S where P.CODE like 'A37%' and S.CODE like 'A37%'");
            st.executeUpdate("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (4370001, 4370001), (4370002, 4370001)");
            // The same cross join puts all four product and size pairs on the customer's product
            // list, with ids 4370001 to 4370004 from rownum, finishing method A37F, and valid from
            // 2000-01-01 to 2999-12-31.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE)"
                    + " select 4370000 + rownum, 4370000, P.PRODUCT_ID, S.SIZEDEFINITION_ID, 4370001, DATE '2000-01-01', DATE '2999-12-31' from PRODUCT P, SIZEDEFINITION S where P.CODE like 'A37%' and S.CODE like 'A37%'");
            // The emblem template A37E is what the add test sends and what the exchange requests
            // name.
            st.executeUpdate("insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CODE, CUSTOMER_ID) values (4370000, 'A37E', 4370000)");
            // The reason code A37R is what the change and exchange requests send; the work orders
            // are later matched on its id 4370000.
            st.executeUpdate("insert into REASONCODE (REASONCODE_ID, CODE, GARMENTREASON, INTERNETSELECTABLE, INVENTORYTRIGGER) values (4370000, 'A37R', 'Y', 'Y', 6)");
            st.executeUpdate("insert into MODIFICATIONGROUP (MODIFICATIONGROUP_ID, CODE) values (4370001, 'A37G1'), (4370002, 'A37G2')");
            // Only the modification rows carry an end date here: 2999-12-31.
            st.executeUpdate("insert into MODIFICATION (MODIFICATION_ID, CODE, DATEINACTIVE) values (4370001, 'A37M1', DATE '2999-12-31'), (4370002, 'A37M2', DATE '2999-12-31'), (4370003, 'A37M3', DATE '2999-12-31')");
            // A37P1 has group A37G1 in slot 1 and A37G2 in slot 2, while A37P2 has only A37G1 in
            // slot 1; the PRD107 case in modificationsAreChanged depends on this.
            st.executeUpdate("insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER) values (4370001, 4370001, 1), (4370001, 4370002, 2), (4370002, 4370001, 1)");
            // A37G1 allows A37M1 and A37M3, and A37G2 allows only A37M2.
            return st.executeUpdate("insert into MODIFICATIONSPERGROUP (MODIFICATIONGROUP_ID, MODIFICATION_ID) values (4370001, 4370001), (4370001, 4370003), (4370002, 4370002)");
        });
        // the plant takes the default of CHANGESWEEKRELATEDTOMAX (0): a requested changes per week is kept
        plantSetting("CHANGESWEEKRELATEDTOMAX", "0");
    }

    @Test
    void linesAreAddedWithTheirModificationsAndListed() throws Exception {
        // n = 1 gives wearer and employment 4370001, the id the SQL checks below use.
        String wearer = wearer(1);
        // R37Q is the quality grade that the first line names as its special grade.
        inTransaction(con -> con.createStatement().executeUpdate("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (4405001, 'R37Q')"));
        // The list call filters on this timestamp. Taking it one second early makes sure the lines
        // added just below fall after it.
        LocalDateTime since = LocalDateTime.now().minusSeconds(1);
        // The modifications are given by group code and modification code, one per group of A37P1.
        var first = call(post(PATH), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"finishingMethodCode\":\"A37F\",\"emblemTemplate\":\"A37E\",\"specialGrade\":\"R37Q\",\"maxInventory\":5,\"changesPerWeek\":2,"
                + "\"modifications\":[{\"modificationGroupCode\":\"A37G1\",\"modificationCode\":\"A37M1\"},{\"modificationGroupCode\":\"A37G2\",\"modificationCode\":\"A37M2\"}]}");
        assertEquals(201, first.getStatus(), first.getContentAsString());
        // This line sends no changesPerWeek; the list below expects 0 for it, since the fixture
        // left CHANGESWEEKRELATEDTOMAX at 0.
        var second = call(post(PATH), "{" + wearer + ",\"productCode\":\"A37P2\",\"sizeCode\":\"A37S1\",\"finishingMethodCode\":\"A37F\",\"maxInventory\":3,\"remark\":\"A37 two\"}");
        assertEquals(201, second.getStatus(), second.getContentAsString());
        // the product and size again: the wearer has the line already
        var again = call(post(PATH), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"finishingMethodCode\":\"A37F\",\"maxInventory\":2}");
        // The same product and size for the same wearer gives 409 with WRR026 in the body.
        assertTrue(again.getStatus() == 409 && again.getContentAsString().contains("WRR026"), again.getContentAsString());
        // The rejected add left the wearer with a single A37P1 line.
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4370001 and PRODUCT_ID = 4370001"));
        // sinceTimestamp is the LocalDateTime's ISO string, sent as a query parameter.
        String list = gateway().perform(get(PATH).param("sinceTimestamp", since.toString())).andReturn().getResponse().getContentAsString();
        // The first line lists remark null and changes per week 2, and the second lists its remark
        // and changes per week 0.
        assertTrue(list.contains("\"wearerNumber\":4370001,\"sequenceNumber\":1,\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\"")
                && list.contains("\"remark\":\"A37 two\",\"dispenseCredit\":0,\"changesPerWeek\":0") && list.contains("\"maxInventory\":5,\"remark\":null,\"dispenseCredit\":0,\"changesPerWeek\":2"), list);
        // the line comes back with its emblem template, special grade and modifications as the add took them
        assertTrue(list.contains("\"emblemTemplate\":\"A37E\",\"specialGrade\":\"R37Q\"") && list.contains("\"modifications\":[{\"modificationGroupCode\":\"A37G1\",\"modificationCode\":\"A37M1\"},"
                + "{\"modificationGroupCode\":\"A37G2\",\"modificationCode\":\"A37M2\"}]"), list);
        // Each stored modification sits at its group's slot number: A37M1 at 1 for A37G1 and A37M2
        // at 2 for A37G2, matched as (slot, modification) pairs.
        assertEquals(2, count("select count(*) from WEARERINVENTORYMODIFICATION M join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = M.WEARERINVENTORY_ID"
                + " where WI.WEAREREMPLOYMENT_ID = 4370001 and WI.PRODUCT_ID = 4370001 and (M.SEQUENCENUMBER, M.MODIFICATION_ID) in ((1, 4370001), (2, 4370002))"));
        // a customer number that names no customer
        var unknown = call(post(PATH), "{\"customerNumber\":4374999,\"wearerNumber\":4370001,\"sequenceNumber\":1,\"productCode\":\"A37P1\",\"sizeCode\":\"A37S2\",\"finishingMethodCode\":\"A37F\",\"maxInventory\":1}");
        // Customer number 4374999 has no customer, so the add gives 412 with CUS001 in the body.
        assertTrue(unknown.getStatus() == 412 && unknown.getContentAsString().contains("CUS001"), unknown.getContentAsString());
        // a line without its maximum
        var noMaximum = call(post(PATH), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S2\",\"finishingMethodCode\":\"A37F\"}");
        // Without maxInventory the add gives 412 with WRR031, the same code as an increase below
        // the current maximum.
        assertTrue(noMaximum.getStatus() == 412 && noMaximum.getContentAsString().contains("WRR031"), noMaximum.getContentAsString());
    }

    @Test
    void maximumIsIncreasedAndDecreased() throws Exception {
        // Wearer 4370002, whose two lines from addLines start at maximum 5 and changes per week 2.
        String wearer = wearer(2);
        addLines(wearer);
        for (String product : new String[] {"A37P1", "A37P2"}) {
            // Both lines are raised from 5 to 7; increase takes no finishing method, only the
            // product and size.
            var increased = call(patch(PATH + "/increase"), "{" + wearer + ",\"productCode\":\"" + product + "\",\"sizeCode\":\"A37S1\",\"maxInventory\":7}");
            assertEquals(200, increased.getStatus(), increased.getContentAsString());
        }
        // The increase left changes per week at 2 on both lines.
        assertEquals(2, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4370002 and MAXINVENTORY = 7 and CHANGESPERWEEK = 2"));
        // Lowering A37P1 from 7 to 4 leaves 7 − 4 = 3 to return, and changes per week stays 2
        // because none is sent.
        var decreased = call(patch(PATH + "/decrease"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"maxInventory\":4}");
        assertEquals(200, decreased.getStatus(), decreased.getContentAsString());
        // Lowering A37P2 from 7 to 6 leaves 1 to return, and the sent changes per week of 1
        // replaces the line's 2.
        var decreasedWithChanges = call(patch(PATH + "/decrease"), "{" + wearer + ",\"productCode\":\"A37P2\",\"sizeCode\":\"A37S1\",\"maxInventory\":6,\"changesPerWeek\":1}");
        assertEquals(200, decreasedWithChanges.getStatus(), decreasedWithChanges.getContentAsString());
        // a decrease without changes per week keeps the line's; the old maximum less the new is to be returned
        assertEquals(2, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4370002 and (PRODUCT_ID, MAXINVENTORY, CHANGESPERWEEK, QTYTOBERETURNEDDECREASEMAX) in ((4370001, 4, 2, 3), (4370002, 6, 1, 1))"));
        // an increase below the current maximum
        var lower = call(patch(PATH + "/increase"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"maxInventory\":3}");
        // An increase to 3 is below the current maximum of 4, so it gives 412 with WRR031 in the
        // body.
        assertTrue(lower.getStatus() == 412 && lower.getContentAsString().contains("WRR031"), lower.getContentAsString());
    }

    @Test
    void decreaseFlagsItemsToReturnAndIncreaseTakesOffAsManyFlags() throws Exception {
        // 4600006 is 10 or more, so wearer() uses it as the id unchanged.
        String wearer = wearer(4600006);
        addLines(wearer);
        inTransaction(con -> {
            var st = con.createStatement();
            // The flags counted below are those whose FLAG_ID belongs to an event-7 automatic
            // flag, which this row provides.
            st.executeUpdate("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, EVENT) values (4600000, 4600000, 7)");
            // Items 4600001 to 4600003 go to the A37P1 line as unique items.
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID) values (4600001), (4600002), (4600003)");
            st.executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID) select U.UNIQUEITEM_ID, WI.WEARERINVENTORY_ID from UNIQUEITEM U, WEARERINVENTORY WI"
                    + " where U.UNIQUEITEM_ID between 4600001 and 4600003 and WI.WEAREREMPLOYMENT_ID = 4600006 and WI.PRODUCT_ID = 4370001");
            // The three unique items only serve as a row source here, giving the A37P2 line three
            // non-unique items with ids 4600001 to 4600003 from rownum.
            st.executeUpdate("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID) select 4600000 + rownum, WEARERINVENTORY_ID from WEARERINVENTORY WI, UNIQUEITEM"
                    + " where WEAREREMPLOYMENT_ID = 4600006 and WI.PRODUCT_ID = 4370002 and UNIQUEITEM_ID between 4600001 and 4600003");
            // Both lines get 3 in circulation. FREEOFCHARGEQTY is 2 × (PRODUCT_ID − 4370001), so
            // it is 0 for A37P1 and 2 for A37P2.
            return st.executeUpdate("update WEARERINVENTORY set CIRCINVENTORY = 3, FREEOFCHARGEQTY = 2 * (PRODUCT_ID - 4370001) where WEAREREMPLOYMENT_ID = 4600006");
        });
        // the plant flags the items to return at once
        plantSetting("DEFAULTFLAGRETURNITEMS", "2");
        String flags = "select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID between 4600001 and 4600003 and FLAG_ID in (select FLAG_ID from AUTOMATICFLAG where EVENT = 7)";
        // A37P1 goes from 5 to 1 with 3 items in circulation; two of its three unique items are
        // expected to be flagged.
        var decreased = call(patch(PATH + "/decrease"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"maxInventory\":1}");
        assertEquals(200, decreased.getStatus(), decreased.getContentAsString());
        assertEquals(2, count(flags));
        // the free of charge garments are flagged as many as are due
        var decreasedFree = call(patch(PATH + "/decrease"), "{" + wearer + ",\"productCode\":\"A37P2\",\"sizeCode\":\"A37S1\",\"maxInventory\":4}");
        assertEquals(200, decreasedFree.getStatus(), decreasedFree.getContentAsString());
        // The count covers the non-unique items of both of the wearer's lines; only A37P2's line
        // has any.
        assertEquals(2, count("select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID in (select WEARERINVENTORY_ID from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4600006) and FLAG_ID is not null"));
        // one more allowed: one item less to return
        var increased = call(patch(PATH + "/increase"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"maxInventory\":2}");
        assertEquals(200, increased.getStatus(), increased.getContentAsString());
        assertEquals(1, count(flags));
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4600006 and PRODUCT_ID = 4370001 and MAXINVENTORY = 2 and QTYTOBERETURNEDDECREASEMAX = 0"));
        // Set back to 0, the value the other tests run with.
        plantSetting("DEFAULTFLAGRETURNITEMS", "0");
    }

    @Test
    void decreaseFlagsAsManyAsToReturnAndWithinCirculationTakesOffAllFlags() throws Exception {
        // Wearer 4650001 gets the two standard lines at maximum 5.
        String wearer = wearer(4650001);
        addLines(wearer);
        inTransaction(con -> {
            var st = con.createStatement();
            // The flag is inserted only if no event-7 automatic flag exists yet; otherwise the
            // existing one is used, and the flag query below joins on event 7 rather than on a
            // fixed id.
            st.executeUpdate("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, EVENT) select 4650000, 4650000, 7 from DUAL where not exists (select 1 from AUTOMATICFLAG where EVENT = 7)");
            // SYSTEM_RANGE(1, 7) yields one row per X from 1 to 7, giving items 4650001 to
            // 4650007.
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID) select 4650000 + X from SYSTEM_RANGE(1, 7)");
            // A37P1: 3 garments and 2 free extra garments; A37P2: 2 garments and 3 loose items
            st.executeUpdate("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, FREEEXTRAGARMENT) select U.UNIQUEITEM_ID, WI.WEARERINVENTORY_ID,"
                    + " case when U.UNIQUEITEM_ID in (4650004, 4650005) then 'Y' else 'N' end from UNIQUEITEM U, WEARERINVENTORY WI"
                    + " where U.UNIQUEITEM_ID between 4650001 and 4650005 and WI.WEAREREMPLOYMENT_ID = 4650001 and WI.PRODUCT_ID = 4370001"
                    + " or U.UNIQUEITEM_ID between 4650006 and 4650007 and WI.WEAREREMPLOYMENT_ID = 4650001 and WI.PRODUCT_ID = 4370002");
            // The same range from 1 to 3 gives the A37P2 line three non-unique items, ids 4650001
            // to 4650003.
            st.executeUpdate("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID) select 4650000 + X, WEARERINVENTORY_ID from WEARERINVENTORY, SYSTEM_RANGE(1, 3)"
                    + " where WEAREREMPLOYMENT_ID = 4650001 and PRODUCT_ID = 4370002");
            // Both lines get 5 in circulation; only A37P1 gets 2 free of charge.
            return st.executeUpdate("update WEARERINVENTORY set CIRCINVENTORY = 5, FREEOFCHARGEQTY = case when PRODUCT_ID = 4370001 then 2 else 0 end where WEAREREMPLOYMENT_ID = 4650001");
        });
        // The prefix ends after "between"; each use adds a "low and high" range of item ids.
        String flags = "select count(*) from UNIQUEITEMFLAG F join AUTOMATICFLAG A on A.FLAG_ID = F.FLAG_ID and A.EVENT = 7 where F.UNIQUEITEM_ID between ";
        plantSetting("DEFAULTFLAGRETURNITEMS", "2");
        // The finally block puts the setting back even when an assertion fails.
        try {
            // 3 of 5 to return: the 2 garments and 1 loose item
            var decreased = call(patch(PATH + "/decrease"), "{" + wearer + ",\"productCode\":\"A37P2\",\"sizeCode\":\"A37S1\",\"maxInventory\":2}");
            assertEquals(200, decreased.getStatus(), decreased.getContentAsString());
            // Both unique items of A37P2, 4650006 and 4650007, are flagged.
            assertEquals(2, count(flags + "4650006 and 4650007"));
            // Of A37P2's three non-unique items, only one is flagged.
            assertEquals(1, count("select count(*) from NONUNIQUEITEM where NONUNIQUEITEM_ID between 4650001 and 4650003 and FLAG_ID is not null"));
            // 5 to 3: 2 garments and the 2 free extra garments flagged
            var first = call(patch(PATH + "/decrease"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"maxInventory\":3}");
            // A37P1 goes from 5 to 3.
            assertEquals(200, first.getStatus(), first.getContentAsString());
            // Four of the five A37P1 items are flagged, including the two free extra garments
            // 4650004 and 4650005.
            assertEquals(4, count(flags + "4650001 and 4650005"));
            // they came back: within the new maximum, no flag stays on and nothing remains to return
            inTransaction(con -> con.createStatement().executeUpdate("update WEARERINVENTORY set CIRCINVENTORY = 2, FREEOFCHARGEQTY = 0 where WEAREREMPLOYMENT_ID = 4650001 and PRODUCT_ID = 4370001"));
            // With 2 in circulation, no free-of-charge items, and a new maximum of 2, every flag
            // on the line is removed and both to-return quantities become 0.
            var second = call(patch(PATH + "/decrease"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"maxInventory\":2}");
            assertEquals(200, second.getStatus(), second.getContentAsString());
            assertEquals(0, count(flags + "4650001 and 4650005"));
            assertEquals(1, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4650001 and PRODUCT_ID = 4370001 and MAXINVENTORY = 2"
                    + " and QTYTOBERETURNEDDECREASEMAX = 0 and QTYTOBERETURNEDDECREASEFREE = 0"));
        } finally {
            // This leaves the plant on the 0 default the other tests expect.
            plantSetting("DEFAULTFLAGRETURNITEMS", "0");
        }
    }

    @Test
    void linesAreEndedAndReactivated() throws Exception {
        // Wearer 4370003 with the two standard lines.
        String wearer = wearer(3);
        addLines(wearer);
        // Today as a yyyyMMdd number, the date form the gateway uses in its JSON.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // One request ends both lines: A37P1 on a future date and A37P2 today.
        var ended = call(patch(PATH + "/endDate"), "{" + wearer + ",\"endDateChange\":[{\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"dateInactive\":20301231},"
                + "{\"productCode\":\"A37P2\",\"sizeCode\":\"A37S1\",\"dateInactive\":" + today + "}]}");
        assertEquals(200, ended.getStatus(), ended.getContentAsString());
        // A37P1 got the exact end date sent.
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4370003 and PRODUCT_ID = 4370001 and DATEINACTIVE = DATE '2030-12-31'"));
        // A37P2 ended today, so it can be reactivated; the request also names the finishing
        // method.
        var reactivated = call(patch(PATH + "/reactivate"), "{" + wearer + ",\"productCode\":\"A37P2\",\"sizeCode\":\"A37S1\",\"finishingMethodCode\":\"A37F\"}");
        assertEquals(200, reactivated.getStatus(), reactivated.getContentAsString());
        // until the wearer's end
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4370003 and PRODUCT_ID = 4370002 and DATEINACTIVE = DATE '2999-12-31'"));
        // a line that has not ended
        var running = call(patch(PATH + "/reactivate"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"finishingMethodCode\":\"A37F\"}");
        // A37P1 ends in 2030, so it has not ended yet, and reactivating it gives 412 with WRR083
        // in the body.
        assertTrue(running.getStatus() == 412 && running.getContentAsString().contains("WRR083"), running.getContentAsString());
    }

    @Test
    void modificationsAreChanged() throws Exception {
        // Wearer 4370004; its single digit matters, because modifications(4) builds the employment
        // id from it.
        String wearer = wearer(4);
        addLines(wearer);
        // A37P1 gets A37M3 in A37G1 and an entry for A37G2 with no modification code; A37P2 gets
        // A37M1 in A37G1.
        var changed = call(patch(PATH + "/modifications"), "{" + wearer + ",\"modificationChange\":["
                + "{\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"modifications\":[{\"modificationGroupCode\":\"A37G1\",\"modificationCode\":\"A37M3\"},{\"modificationGroupCode\":\"A37G2\"}]},"
                + "{\"productCode\":\"A37P2\",\"sizeCode\":\"A37S1\",\"modifications\":[{\"modificationGroupCode\":\"A37G1\",\"modificationCode\":\"A37M1\"}]}]}");
        assertEquals(200, changed.getStatus(), changed.getContentAsString());
        // Traced: A37P1 holds only slot 1 = A37M3, because the A37G2 entry without a code removed
        // the A37M2 from addLines; A37P2 holds slot 1 = A37M1.
        assertEquals("4370001:1:4370003 4370002:1:4370001 ", modifications(4));
        // a group that the product does not have
        var unknownGroup = call(patch(PATH + "/modifications"), "{" + wearer + ",\"modificationChange\":[{\"productCode\":\"A37P2\",\"sizeCode\":\"A37S1\","
                + "\"modifications\":[{\"modificationGroupCode\":\"A37G2\",\"modificationCode\":\"A37M2\"}]}]}");
        // A37P2 has no group A37G2, so the change gives 412 with PRD107 in the body.
        assertTrue(unknownGroup.getStatus() == 412 && unknownGroup.getContentAsString().contains("PRD107"), unknownGroup.getContentAsString());
    }

    @Test
    void productSizeIsChangedAndExchangedByWorkOrders() throws Exception {
        // A work-order status with code 10 is inserted only when none exists, because the work
        // orders checked below must have that status.
        inTransaction(con -> con.createStatement().executeUpdate("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4460010, '10', 'WO' from DUAL"
                + " where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '10')"));
        // The status was inserted by SQL, so the server's caches are refreshed before the requests
        // that need it.
        refreshServerCaches();
        // Wearer 4370005 takes the product and size changes, and wearer 4460005 takes the
        // exchanges.
        String wearer = wearer(5), exchanging = wearer(4460005);
        addLines(wearer);
        addLines(exchanging);
        LocalDateTime since = LocalDateTime.now().minusSeconds(1);
        // The first %s and %1$s both use argument one, so the product stays the same while the
        // size moves from A37S1 to A37S2. The second plain %s takes argument two, the fragment of
        // extra fields.
        String change = "{" + wearer + ",\"productCode\":\"%s\",\"sizeCode\":\"A37S1\",\"newProductCode\":\"%1$s\",\"newSizeCode\":\"A37S2\",\"finishingMethodCode\":\"A37F\",%s,\"woReasonCode\":\"A37R\"}";
        // The A37P1 change sets maximum 6, changes per week 3 and a future start. The A37P2 change
        // sends −999 for both, and the check below expects it to order 5, the old line's maximum,
        // with changes per week 0.
        for (String line : new String[] {change.formatted("A37P1", "\"maxInventory\":6,\"changesPerWeek\":3,\"dateActive\":20300101"), change.formatted("A37P2", "\"maxInventory\":-999,\"changesPerWeek\":-999")}) {
            var changed = call(patch(PATH + "/productSizeChange"), line);
            assertEquals(200, changed.getStatus(), changed.getContentAsString());
        }
        // The exchanging wearer's lines get 2 in circulation before the exchanges.
        inTransaction(con -> con.createStatement().executeUpdate("update WEARERINVENTORY set CIRCINVENTORY = 2 where WEAREREMPLOYMENT_ID = 4460005"));
        // The three %s are the old product, the new product and extra fields such as the reason
        // code.
        String exchange = "{" + exchanging + ",\"productCode\":\"%s\",\"sizeCode\":\"A37S1\",\"newProductCode\":\"%s\",\"newSizeCode\":\"A37S2\",\"newFinishingMethodCode\":\"A37F\",\"emblemTemplateCode\":\"A37E\",\"woDeliverFrom\":1%s}";
        // an exchange without a reason
        var noReason = call(patch(PATH + "/sizeStyleExchange"), exchange.formatted("A37P1", "A37P2", ""));
        // An exchange without woReasonCode gives 412 with CPL016 in the body.
        assertTrue(noReason.getStatus() == 412 && noReason.getContentAsString().contains("CPL016"), noReason.getContentAsString());
        // The two exchanges swap the products, each from size A37S1 to A37S2.
        for (String[] line : new String[][] {{"A37P1", "A37P2"}, {"A37P2", "A37P1"}}) {
            var exchanged = call(patch(PATH + "/sizeStyleExchange"), exchange.formatted(line[0], line[1], ",\"woReasonCode\":\"A37R\""));
            assertEquals(200, exchanged.getStatus(), exchanged.getContentAsString());
        }
        // the new lines with their maximum, changes per week and start, or the old line's
        String list = gateway().perform(get(PATH).param("sinceTimestamp", since.toString())).andReturn().getResponse().getContentAsString();
        // The changed A37P1 line must start on 2030-01-01, the date it sent; the exchanged line
        // that became A37P1 must start today.
        for (String line : new String[] {"4370005,\"sequenceNumber\":1,\"productCode\":\"A37P1\",\"sizeCode\":\"A37S2\",\"dateActive\":20300101,",
                "4460005,\"sequenceNumber\":1,\"productCode\":\"A37P1\",\"sizeCode\":\"A37S2\",\"dateActive\":" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}) {
            assertTrue(list.contains("\"wearerNumber\":" + line), list);
        }
        // Only the A37P1 change sent maximum 6 and changes per week 3, so only its new line lists
        // them.
        assertTrue(list.contains("\"maxInventory\":6,\"remark\":null,\"dispenseCredit\":0,\"changesPerWeek\":3"), list);
        // a work order line per change naming the old line and ordering the new maximum, its work order new with the activate flag
        assertEquals(4, count("select count(*) from WORKORDER W join STATUS S on S.STATUS_ID = W.STATUS_ID and S.CODE = '10' join WORKORDERLINE L on L.WORKORDER_ID = W.WORKORDER_ID"
                + " join WEARERINVENTORY O on O.WEARERINVENTORY_ID = L.OLDWEARERINVENTORY_ID and O.WEAREREMPLOYMENT_ID = W.WEAREREMPLOYMENT_LINK_ID"
                + " join WEARERINVENTORY N on N.WEAREREMPLOYMENT_ID = O.WEAREREMPLOYMENT_ID and N.PRODUCT_ID = L.PRODUCT_LINK_ID and N.SIZEDEFINITION_ID = L.SIZEDEFINITION_LINK_ID"
                + " where W.REASONCODE_ID = 4370000 and W.ACTIVATEREPLACEMENTFLAG = 2 and L.REPLACEOPTION = 1 and N.MAXINVENTORY = L.QUANTITYORDERED and N.SIZEDEFINITION_ID = 4370002"
                + " and N.DATEACTIVE = case when L.QUANTITYORDERED = 6 then DATE '2030-01-01' else O.DATEACTIVE end and O.WEAREREMPLOYMENT_ID || O.PRODUCT_ID || N.PRODUCT_ID"
                + " || L.QUANTITYORDERED || N.CHANGESPERWEEK in ('43700054370001437000163', '43700054370002437000250', '44600054370001437000252', '44600054370002437000152')"
                + " and (W.WEAREREMPLOYMENT_LINK_ID = 4370005 or L.EMBLEMTEMPLATE_ID = 4370000)"));
        // the exchange's work order is delivered from where it says
        assertEquals(2, count("select count(*) from WORKORDER where WEAREREMPLOYMENT_LINK_ID = 4460005 and DELIVERFROM = 1"));
        // the changed line's modification goes with it
        assertEquals(1, count("select count(*) from WORKORDERLINEMODIFICATION M join WORKORDERLINE L on L.WORKORDERLINE_ID = M.WORKORDERLINE_ID join WORKORDER W on W.WORKORDER_ID = L.WORKORDER_ID"
                + " where W.WEAREREMPLOYMENT_LINK_ID = 4370005 and L.PRODUCT_LINK_ID = 4370001 and M.MODIFICATION_ID = 4370002"));
        // a second change of a line in progress
        var again = call(patch(PATH + "/productSizeChange"), change.formatted("A37P1", "\"maxInventory\":6,\"changesPerWeek\":3"));
        // The same exchange is sent again while its first work order is still open.
        var exchangedAgain = call(patch(PATH + "/sizeStyleExchange"), exchange.formatted("A37P1", "A37P2", ",\"woReasonCode\":\"A37R\""));
        // Both the repeated change and the repeated exchange give WRR087, so a line with a change
        // in progress cannot be changed again.
        assertTrue(again.getContentAsString().contains("WRR087") && exchangedAgain.getContentAsString().contains("WRR087"), again.getContentAsString() + exchangedAgain.getContentAsString());
        // The rejected requests added no work orders, so the count stays at 4.
        assertEquals(4, count("select count(*) from WORKORDER where WEAREREMPLOYMENT_LINK_ID in (4370005, 4460005)"));
    }

    /** The plant's integer setting, as its default (DEFAULTFLAGRETURNITEMS: 2 flags the items to return at once, 0 none). */
    private static void plantSetting(String name, String value) throws Exception {
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(1));
        ss.setName(name);
        ss.setDataType("I");
        ss.setValue(value);
        // Unlike the setting in the system-user test, this one is flagged as used as default.
        ss.setUsedAsDefault(true);
        // Stored through the same manager bean the server uses, so the change affects the
        // following gateway calls.
        context.getBean(SystemSettingsAndModulesMgr.class).updateSystemSettingsList(ss);
    }

    @Test
    void productSizeChangeIntoTheWearersEndedLineSetsThatLine() throws Exception {
        // The same guard as in productSizeChangeIsChangedAndExchangedByWorkOrders, under its own
        // status id, in case that test has not run first.
        inTransaction(con -> con.createStatement().executeUpdate("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4660010, '10', 'WO' from DUAL"
                + " where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '10')"));
        refreshServerCaches();
        // Wearer 4660005 gets the two standard lines in A37S1.
        String wearer = wearer(4660005);
        addLines(wearer);
        // An extra A37P1 line in A37S2 with maximum 2 and changes per week 1, which the SQL below
        // then ends yesterday.
        var had = call(post(PATH), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S2\",\"finishingMethodCode\":\"A37F\",\"maxInventory\":2,\"changesPerWeek\":1}");
        assertEquals(201, had.getStatus(), had.getContentAsString());
        // the wearer's line of the new size ended yesterday
        inTransaction(con -> con.createStatement().executeUpdate("update WEARERINVENTORY set DATEACTIVE = DATE '2020-01-01', DATEINACTIVE = current_date - 1"
                + " where WEAREREMPLOYMENT_ID = 4660005 and SIZEDEFINITION_ID = 4370002"));
        // Taken after that SQL update, so the list shows only what the change itself wrote.
        LocalDateTime since = LocalDateTime.now().minusSeconds(1);
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // The change goes from A37S1 into the size of the ended line, with maximum 7, changes per
        // week 3 and a start of today.
        var changed = call(patch(PATH + "/productSizeChange"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"newProductCode\":\"A37P1\",\"newSizeCode\":\"A37S2\","
                + "\"finishingMethodCode\":\"A37F\",\"maxInventory\":7,\"changesPerWeek\":3,\"dateActive\":" + today + ",\"woReasonCode\":\"A37R\"}");
        assertEquals(200, changed.getStatus(), changed.getContentAsString());
        String list = gateway().perform(get(PATH).param("sinceTimestamp", since.toString())).andReturn().getResponse().getContentAsString();
        // The ended line is listed again with the request's values (start today, end 99991231,
        // maximum 7, changes per week 3), not its earlier 2 and 1.
        assertTrue(list.contains("\"wearerNumber\":4660005,\"sequenceNumber\":1,\"productCode\":\"A37P1\",\"sizeCode\":\"A37S2\",\"dateActive\":" + today + ",\"dateInactive\":99991231,\"finishingMethodCode\":\"A37F\","
                + "\"emblemTemplate\":null,\"specialGrade\":null,\"seasonCode\":null,\"maxInventory\":7,\"remark\":null,\"dispenseCredit\":0,\"changesPerWeek\":3"), list);
        // still the one line, with the request's values, and the work order line ordering its maximum
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4660005 and SIZEDEFINITION_ID = 4370002"));
        // There is still only one A37S2 row, so the ended line was reused and no new line was
        // added; its work order line orders 7, the new maximum.
        assertEquals(1, count("select count(*) from WEARERINVENTORY N join WORKORDERLINE L on L.PRODUCT_LINK_ID = N.PRODUCT_ID and L.SIZEDEFINITION_LINK_ID = N.SIZEDEFINITION_ID"
                + " join WORKORDER W on W.WORKORDER_ID = L.WORKORDER_ID and W.WEAREREMPLOYMENT_LINK_ID = N.WEAREREMPLOYMENT_ID where N.WEAREREMPLOYMENT_ID = 4660005"
                + " and N.SIZEDEFINITION_ID = 4370002 and N.MAXINVENTORY = 7 and N.CHANGESPERWEEK = 3 and N.DATEACTIVE = current_date and N.DATEINACTIVE = DATE '9999-12-31'"
                + " and L.QUANTITYORDERED = 7"));
    }

    /** A decrease to a maximum of 0 ends the line today and expects all its garments back. */
    @Test
    void decreaseToZeroEndsTheLine() throws Exception {
        // Wearer 4998020 with both lines at maximum 5.
        String wearer = wearer(4998020);
        addLines(wearer);
        // A maximum of 0 is accepted by the decrease endpoint.
        var ended = call(patch(PATH + "/decrease"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"maxInventory\":0}");
        assertEquals(200, ended.getStatus(), ended.getContentAsString());
        // Going from 5 to 0 leaves 5 to return and ends the line today.
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4998020 and PRODUCT_ID = 4370001 and MAXINVENTORY = 0"
                + " and DATEINACTIVE = current_date and QTYTOBERETURNEDDECREASEMAX = 5"));
    }

    /** With CHANGESWEEKRELATEDTOMAX 2 (changes per week = maximum), a change without a maximum gives the new line the old maximum as changes per week. */
    @Test
    void productSizeChangeWithoutMaximumTakesChangesPerWeekFromTheOldMaximum() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4998030, '10', 'WO' from DUAL"
                + " where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '10')"));
        refreshServerCaches();
        // The lines are added before the setting changes, so they are created under the 0 default
        // with maximum 5 and changes per week 2.
        String wearer = wearer(4998021);
        addLines(wearer);
        plantSetting("CHANGESWEEKRELATEDTOMAX", "2");
        try {
            // −999 for both values: the request gives neither a maximum nor changes per week of
            // its own.
            var changed = call(patch(PATH + "/productSizeChange"), "{" + wearer + ",\"productCode\":\"A37P1\",\"sizeCode\":\"A37S1\",\"newProductCode\":\"A37P1\",\"newSizeCode\":\"A37S2\","
                    + "\"finishingMethodCode\":\"A37F\",\"maxInventory\":-999,\"changesPerWeek\":-999,\"woReasonCode\":\"A37R\"}");
            assertEquals(200, changed.getStatus(), changed.getContentAsString());
        } finally {
            // Set back in finally, so a failed request cannot leave the value 2 for later tests.
            plantSetting("CHANGESWEEKRELATEDTOMAX", "0");
        }
        // The new A37S2 line has maximum 5, the old line's, and with setting 2 it also gets 5 as
        // changes per week.
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4998021 and SIZEDEFINITION_ID = 4370002 and MAXINVENTORY = 5 and CHANGESPERWEEK = 5"));
    }

    /** The wearer 437000n (n < 10, else n) of the customer with its employment 1: the request's fields that name it. */
    private static String wearer(int n) throws Exception {
        // n below 10 is added to 4370000, so 3 becomes 4370003; a larger n is the id itself, as in
        // 4600006. Each test uses its own n so that its lines stay apart from every other test's.
        long id = n < 10 ? 4370000 + n : n;
        inTransaction(con -> {
            // The same id serves as wearer id, wearer number and employment id, and the wearer
            // runs from 2000-01-01 to 2999-12-31 for customer 4370000.
            con.createStatement().executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, DATEACTIVE, DATEINACTIVE) values (" + id + ", 4370000, " + id
                    + ", 'M', DATE '2000-01-01', DATE '2999-12-31')");
            return con.createStatement().executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (" + id + ", " + id + ", 1)");
        });
        // Returns fields without braces, so a caller puts it right after the opening "{" of a
        // body.
        return "\"customerNumber\":4370000,\"wearerNumber\":" + id + ",\"sequenceNumber\":1";
    }

    /** The wearer's lines of both products in size A37S1, the first with modification A37M1, as the gateway adds them. */
    private static void addLines(String wearer) throws Exception {
        // The A37P1 line gets modification A37M2 in group A37G2, and the A37P2 line gets none.
        for (String line : new String[] {"\"productCode\":\"A37P1\",\"modifications\":[{\"modificationGroupCode\":\"A37G2\",\"modificationCode\":\"A37M2\"}]", "\"productCode\":\"A37P2\""}) {
            // Both lines use size A37S1, finishing method A37F, maximum 5 and changes per week 2.
            var added = call(post(PATH), "{" + wearer + "," + line + ",\"sizeCode\":\"A37S1\",\"finishingMethodCode\":\"A37F\",\"maxInventory\":5,\"changesPerWeek\":2}");
            assertEquals(201, added.getStatus(), added.getContentAsString());
        }
    }

    /** The modifications of the wearer's lines: product:slot:modification, in that order. */
    private static String modifications(int n) throws Exception {
        return inTransaction(con -> {
            // The employment id is built as the text "437000" + n, so this helper only matches
            // wearers whose n is a single digit.
            var rs = con.createStatement().executeQuery("select WI.PRODUCT_ID, M.SEQUENCENUMBER, M.MODIFICATION_ID from WEARERINVENTORYMODIFICATION M join WEARERINVENTORY WI"
                    + " on WI.WEARERINVENTORY_ID = M.WEARERINVENTORY_ID where WI.WEAREREMPLOYMENT_ID = 437000" + n + " order by 1, 2");
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                // Each row becomes product:slot:modification plus a trailing space, in the order
                // the query sorts them, so the expected string also ends in a space.
                sb.append(rs.getLong(1)).append(':').append(rs.getLong(2)).append(':').append(rs.getLong(3)).append(' ');
            }
            return sb.toString();
        });
    }

    /**
     * Adds the JSON content type and body to the request, then returns the raw response.
     */
    private static MockHttpServletResponse call(MockHttpServletRequestBuilder request, String body) throws Exception {
        return gateway().perform(request.contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse();
    }
}
