/*
 * Builds the rows the scan controller tests need, by two routes. ScanTestSession helpers, run
 * inside inTransaction, make stays and statuses exist and return their IDs. Raw SQL inserts then
 * use those IDs. The builders layer on each other: atPoint calls customer and item, soiled calls
 * atPoint and then the soil scan endpoint, and wearerItem calls item and customer and then turns
 * the pool item into a wearer's item. The given ID is reused as the key in several tables, so each
 * builder call needs an ID that no earlier call used.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanTestSession;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.rest.client.ClientRestTestBase;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** A pool item of the session's business unit, out at a customer and in circulation, for the scan controllers' tests. */
public abstract class ScanRestData extends ClientRestTestBase {

    /** The stays and statuses that the scans move items through, and the item (product and size of the same ID). */
    protected static void item(long id, String primaryID) throws Exception {
        // Each stay number that scans move items through is made to exist. Only the ID returned
        // for stay 20 is kept, as the item's starting stay.
        long outscan = inTransaction(con -> {
            for (int nr : new int[] { 15, 30, 31, 32, 33, 35 }) {
                ScanTestSession.stay(con, 1, nr);
            }
            ScanTestSession.stay(con, 3, 50);
            for (String status : new String[] { "UI10", "UI30", "UI70", "BN20", "BN24", "GD10", "OR40", "OR50", "OR60", "OR70" }) {
                // Each string is a two-letter status type followed by its code, split at position
                // 2; for example, UI10 becomes type UI with code 10.
                ScanTestSession.status(con, status.substring(0, 2), status.substring(2));
            }
            return ScanTestSession.stay(con, 1, 20);
        });
        // Status UI 20 is looked up on its own because its ID goes into the item row.
        long inCirculation = inTransaction(con -> ScanTestSession.status(con, "UI", "20"));
        // The setting goes into the settings cache on every call; no row is written for it here.
        setting("COUNTWASHESAT", "S", "I");
        // One ID keys the washing process, product, size and item. Product and size codes are RSP
        // and RSS followed by the ID, so 1100190 gives RSP1100190.
        sql("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (" + id + ", 'RSW" + id + "')",
            "insert into PRODUCT (PRODUCT_ID, CODE, WASHINGPROCESS_ID) values (" + id + ", 'RSP" + id + "', " + id + ")",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (" + id + ", 'RSS" + id + "')",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, CUSTOMEROWNED, PRODUCT_ID, SIZEDEFINITION_ID, STAY_ID, WASHESTOTAL, STATUS_ID) values ("
                    + id + ", '" + primaryID + "', 1, 1, 'N', " + id + ", " + id + ", " + outscan + ", 0, " + inCirculation + ")",
            "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE) values (" + id + ", DATE '2026-01-01')");
    }

    /** The item issued to a wearer (POOLITEM 2) of customer 1000000 (finishing method 1000000, the customer's currency 1125000): the wearer, the employment and the inventory of the same ID. */
    protected static void wearerItem(long id, String primaryID) throws Exception {
        // Builds the pool item first and then rewrites it in place, so all of item's rows exist
        // before the wearer rows refer to them.
        item(id, primaryID);
        customer();
        // The currency insert is guarded with not exists, so repeated calls reuse 1125000. The
        // wearer, employment and inventory rows take the item's ID and need a fresh one on every
        // call.
        sql("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) select 1125000, 'RSE', 2 from DUAL where not exists (select 1 from CURRENCY where CURRENCY_ID = 1125000)",
            "update CUSTOMER set CURRENCY_ID = 1125000 where CUSTOMER_ID = 1000000",
            "update UNIQUEITEM set POOLITEM = 2, CUSTOMER_ID = 1000000, FINISHINGMETHOD_ID = 1000000 where UNIQUEITEM_ID = " + id,
            "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (" + id + ", 1000000, " + id + ")",
            "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID) values (" + id + ", " + id + ", 1000000, 1000000)",
            "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (" + id + ", " + id + ", " + id + ", " + id + ")",
            "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, WASHESTHISISSUE, DEPOSITSTOCKLOCATION) values (" + id + ", " + id + ", " + id + ", 0, 'D1')");
    }

    /** A pool item of the same ID (finishing method 1000000) at distribution point 1000000 of customer 1000000. */
    protected static void atPoint(long id, String primaryID) throws Exception {
        customer();
        item(id, primaryID);
        // The point and finishing method are set by an update, because item inserts the row
        // without them.
        sql("update UNIQUEITEM set DISTRIBUTIONPOINT_ID = 1000000, FINISHINGMETHOD_ID = 1000000 where UNIQUEITEM_ID = " + id);
    }

    /** The pool item at distribution point 1000000, scanned in soiled through the soil scan. */
    protected static void soiled(long id, String primaryID) throws Exception {
        atPoint(id, primaryID);
        // The soil scan runs through the real endpoint, so the item's stay and point become what
        // the server sets, and the scan must succeed with no validationError.
        scan("/client/soilScan/scan", primaryID).andExpect(jsonPath("$.validationError").doesNotExist());
    }

    /** A bundle of the session's business unit (status BN 20, product, group and size of the same ID) for a customer. */
    protected static void bundle(long id, String primaryID, long customerID) throws Exception {
        // Bundle statuses 10 to 26 are made to exist, but only the ID of BN 20 is kept for the
        // bundle.
        long status = inTransaction(con -> {
            for (String code : new String[] { "10", "12", "14", "16", "22", "24", "26" }) {
                ScanTestSession.status(con, "BN", code);
            }
            return ScanTestSession.status(con, "BN", "20");
        });
        // The bundle starts in stay 20, the same stay item uses as its start.
        long stay = inTransaction(con -> ScanTestSession.stay(con, 1, 20));
        // The bundle has quantity 10 and contents type Q, and its product and size codes follow
        // item's RSP and RSS pattern, so one ID cannot serve as both an item and a bundle.
        sql("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (" + id + ", 'RSG" + id + "')",
            "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (" + id + ", 'RSP" + id + "', " + id + ")",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (" + id + ", 'RSS" + id + "')",
            "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRIMARYID, BUSINESSUNIT_ID, QUANTITY, CONTENTSTYPE, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMER_LINK_ID, STATUS_ID, STAY_ID)"
                    + " values (" + id + ", '" + primaryID + "', 1, 10, 'Q', " + id + ", " + id + ", " + customerID + ", " + status + ", " + stay + ")");
    }

    /** A setting of plant 1 (data type S, I ...) in the settings cache, as the settings dialog stores it. */
    protected static void setting(String name, String dataType, String value) {
        // The setting belongs to plant 1. It is handed to the SystemSettingsAndModulesMgr bean of
        // the application context, and no SQL is run.
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(1));
        ss.setName(name);
        ss.setDataType(dataType);
        ss.setValue(value);
        context.getBean(SystemSettingsAndModulesMgr.class).updateSystemSettingsList(ss);
    }

    /** The stay number of the item. */
    protected static Object stayNr(long id) throws Exception {
        // Returns value()'s result unconverted; callers turn it into a long.
        return value("select S.STAYNR from UNIQUEITEM UI, STAY S where S.STAY_ID = UI.STAY_ID and UI.UNIQUEITEM_ID = " + id);
    }

    /**
     * The code is placed into the JSON body without escaping, so it must not contain a double
     * quote or a backslash.
     */
    protected static ResultActions scan(String path, String idCode) throws Exception {
        return rest().perform(post(path).contentType(MediaType.APPLICATION_JSON).content("{\"idCode\":\"" + idCode + "\"}"));
    }
}
