/*
 * Covers the linen assistant together with the WebservicesMgr calls it shares with the garment and
 * item dispense assistants. The first test walks the session checks in order over REST. The others
 * seed web users, customers and their link rows in one inTransaction block. They then call
 * WebservicesMgr directly, because REST calls stop at the session behind the licence, or post
 * under ADM_SESSION, serialise the replies with Jackson and confirm stored rows through count
 * queries. Every access case is paired with a customer the web user is not linked to, which
 * answers WU004.
 */
package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.webservices.WebservicesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryptionFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The linen assistant's login (LinenAssistantController, LaService): the system user and workstation
 * of the session header log in first; behind the licence check the server has no licensed user
 * count, so a valid login ends there.
 */
class LinenAssistantControllerTest extends MobileAssistantTestBase {

    @Test
    void systemUserOfTheSessionIsCheckedBeforeTheWebUser() throws Exception {
        String path = "/mobile/la/v1/loginWebUserAndRetrieveData";
        // The checks come in order: a valid session gets past the system user and workstation and
        // stops at the licence (GENERICERROR).
        assertTrue(post(path, SESSION, WEB_LOGIN).startsWith("{\"errorCode\":\"GENERICERROR\""));
        // An unknown workstation is reported as 1001 before the licence is reached.
        assertTrue(post(path, SESSION.replace("WS1", "NOWS"), WEB_LOGIN).startsWith("{\"errorCode\":\"1001\""));
        // A wrong session password is reported as 1002, separately from the workstation error.
        assertTrue(post(path, WRONG_PASSWORD, WEB_LOGIN).startsWith("{\"errorCode\":\"1002\""));
    }

    /**
     * Behind the licence the REST calls end at the session, so the web user's calls run as LaService and GaService pass
     * them on: web user 1270100 of customers 1270101 and 1270102 (links 1270111, 1270112) logs in, a customer not
     * its own is refused, the app's data the code doesn't show is not available.
     */
    @Test
    void webUserLogsInWithItsCustomers() throws Exception {
        inTransaction(con -> {
            var st = con.prepareStatement("insert into WEBUSER (WEBUSER_ID, LOGINNAME, ENCRYPTEDPASSWORD, PASSWORDENCRYPTION, ACTIVE) values (1270100, 'GWLA', ?, 'PBKDF2SHA256B64', 'Y')");
            // The hash is salted with the web user id as a long, matching WEBUSER_ID 1270100.
            st.setString(1, new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("webpw", 1270100L));
            st.executeUpdate();
            for (int i = 1; i <= 3; i++) {
                // The ids are built by string concatenation, so i = 1..3 gives customers 1270101
                // to 1270103.
                con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (127010" + i + ", 127010" + i + ", 'LA customer " + i + "')");
            }
            // Link ids are CUSTOMER_ID + 10, which gives 1270111 and 1270112; customer 1270103 is
            // left unlinked.
            return con.createStatement().executeUpdate("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) select CUSTOMER_ID + 10, 1270100, CUSTOMER_ID from CUSTOMER"
                    + " where CUSTOMER_ID in (1270101, 1270102)");
        });
        WebservicesMgr mgr = context.getBean(WebservicesMgr.class);
        ObjectMapper json = new ObjectMapper();
        // The last argument, 7, is the device id; the DTO is serialised to JSON so that field
        // order and nesting can be checked as text.
        String login = json.writeValueAsString(mgr.loginWebUserAndRetrieveData("1", "GWLA", ABSCripto.encryptPassword("webpw"), 7));
        // Customers come back in id order, each as id, number and name.
        assertTrue(login.contains("\"errorCode\":\"OK\",\"webUserID\":1270100,\"customers\":[{\"id\":1270101,\"number\":1270101,\"name\":\"LA customer 1\"},{\"id\":1270102,"), login);
        // count reads the single PHONEID value, which shows that the login stored device 7 on the
        // web user.
        assertEquals(7L, count("select PHONEID from WEBUSER where WEBUSER_ID = 1270100"));
        // The garment assistant variant of the login refuses a wrong password with WU005.
        assertEquals("WU005", mgr.loginWebUserAndRetrieveDataGA("1", "GWLA", ABSCripto.encryptPassword("wrong"), 7).getErrorCode());
        // The refresh returns only the two linked customers and leaves out 1270103.
        assertEquals(2, mgr.refreshCustomerDataGA(1270100).getCustomers().size());

        // Linked customer 1270102 passes the access check and only then answers NOTAVAILABLE.
        assertEquals("NOTAVAILABLE", mgr.downloadUIDataLA("1", 1270100, 1270102, false).getErrorCode());
        // Unlinked customer 1270103 is refused before any data is looked at.
        assertEquals("WU004", mgr.downloadUIDataLA("1", 1270100, 1270103, false).getErrorCode());
        // 1270111 is a link row id, not a customer of this web user, so the locker download
        // refuses it as WU004.
        assertEquals("WU004", mgr.downloadLockerDataGA("1", 1270100, 1270111).getErrorCode());
        // An empty scan upload from device "7" on workstation WS1 answers NOTAVAILABLE.
        assertEquals("NOTAVAILABLE", mgr.uploadScanTransactions("7", "[]", "WS1").getErrorCode());
    }

    /**
     * The data the code shows, for web user 1201000 (language 2, plant 1) of customers 1201010 and 1201011: item dispense's
     * garment flags (type 1) in the user's language, the lockers, departments and distribution point product lists of
     * customer 1201010 and its internet orders entered on the web and not processed; each with a checked error.
     */
    @Test
    void webUserDownloadsItsCustomersData() throws Exception {
        inTransaction(con -> {
            // Language 2 decides which flag descriptions the synchronisation returns, and plant 1
            // matches the plant used by the other seeded data.
            var st = con.prepareStatement("insert into WEBUSER (WEBUSER_ID, LOGINNAME, ENCRYPTEDPASSWORD, PASSWORDENCRYPTION, ACTIVE, LANGUAGE_ID, PLANT_ID)"
                    + " values (1201000, 'GWID', ?, 'PBKDF2SHA256B64', 'Y', 2, 1)");
            st.setString(1, new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("idpw", 1201000L));
            st.executeUpdate();
            // Flag TORN has a description only in language 2, STAIN only in language 1, and LOST
            // is type 5. Customer 1201010 gets two lockers, and 1201011 gets one. Orders 1201060
            // and 1201061 are by this user with status 0 and 1, while 1201062 has status 3 and
            // 1201063 has no web user.
            String[] sql = {"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (1201010, 81, 'ID customer 1'), (1201011, 82, 'ID customer 2')",
                "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (1201012, 1201000, 1201010), (1201013, 1201000, 1201011)",
                "insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (1201001, 'TORN', 1), (1201002, 'STAIN', 1), (1201003, 'LOST', 5)",
                "insert into FLAG_DESC (FLAG_ID, LANGUAGE_ID, DESCRIPTION) values (1201001, 2, 'Torn'), (1201002, 1, 'Stained')",
                "insert into LOCKER (LOCKER_ID, CUSTOMER_ID, BANK, LOCKER, LOCKERSTATUS) values (1201020, 1201010, 'A', '1', 1), (1201021, 1201010, 'A', '2', 2),"
                        + " (1201022, 1201011, 'B', '1', 1)",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (1201030, 1201010, 1, 'Ward A'), (1201031, 1201010, 2, 'Ward B')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (1201040, 1201030, 1), (1201041, 1201031, 1)",
                "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                        + " COUNTSEQUENCE) values (1201050, 1201040, 1201090, 1201091, 1201092, 1), (1201051, 1201041, 1201093, 1201091, 1201092, 2)",
                "insert into INTERNETORDER (INTERNETORDER_ID, DISTRIBUTIONPOINT_ID, ORDERDATE, STATUS, WEBUSER_ID) values (1201060, 1201040, DATE '2026-01-05', 0, 1201000),"
                        + " (1201061, 1201041, DATE '2026-01-06', 1, 1201000), (1201062, 1201040, DATE '2026-01-04', 3, 1201000), (1201063, 1201041, DATE '2026-01-04', 0, null)",
                "insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TYPE, STATUS, QUANTITY)"
                        + " values (1201070, 1201060, 1201090, 1201091, 1201092, 1, 0, 12), (1201071, 1201060, 1201093, 1201091, 1201092, 2, 0, 3)"};
            for (String s : sql) {
                con.createStatement().executeUpdate(s);
            }
            return null;
        });
        WebservicesMgr mgr = context.getBean(WebservicesMgr.class);
        ObjectMapper json = new ObjectMapper();
        var sync = new obvatia.dto.id.ItemDispenseSyncronizeRequestDTO();
        sync.setWebUserLoginName("GWID");
        sync.setWebUserPassword(ABSCripto.encryptPassword("idpw"));
        sync.setDeviceID(9);
        // Login and flag download happen in one call, so the reply also carries the web user id.
        String flags = json.writeValueAsString(mgr.synchronizeDataItemDispense(sync));
        // TORN takes its language-2 description, STAIN falls back to its code because it has none
        // in language 2, and type-5 flag 1201003 is left out.
        assertTrue(flags.startsWith("{\"errorCode\":\"OK\",\"webUserID\":1201000,") && flags.contains("{\"id\":1201001,\"description\":\"Torn\"}")
                && flags.contains("{\"id\":1201002,\"description\":\"STAIN\"}") && !flags.contains("1201003"), flags);
        // The synchronisation stored device 9 as the user's PHONEID.
        assertEquals(9L, count("select PHONEID from WEBUSER where WEBUSER_ID = 1201000"));
        sync.setWebUserPassword(ABSCripto.encryptPassword("wrong"));
        // A wrong password empties the whole reply: id 0 and null customers and flags.
        assertEquals("{\"errorCode\":\"WU005\",\"webUserID\":0,\"customers\":null,\"flags\":null}", json.writeValueAsString(mgr.synchronizeDataItemDispense(sync)));

        // Only customer 1201010's two lockers come back, in id order, with their status; the
        // locker of 1201011 is absent.
        assertEquals("[{\"id\":1201020,\"bank\":\"A\",\"locker\":\"1\",\"lockerStatus\":1},{\"id\":1201021,\"bank\":\"A\",\"locker\":\"2\",\"lockerStatus\":2}]",
                json.writeValueAsString(mgr.downloadLockerDataGA("1", 1201000, 1201010).getLockers()));
        // 1200101 is not linked to this web user, so its lockers are refused.
        assertEquals("WU004", mgr.downloadLockerDataGA("1", 1201000, 1200101).getErrorCode());

        // Department numbers are returned as strings, in department id order.
        assertEquals("[{\"id\":1201030,\"number\":\"1\",\"description\":\"Ward A\"},{\"id\":1201031,\"number\":\"2\",\"description\":\"Ward B\"}]",
                json.writeValueAsString(mgr.downloadCustomerDepartmentDataLA(1201010).getDepartments()));
        // Customer id 0 fails with the generic error rather than an empty list.
        assertEquals("GENERICERROR", mgr.downloadCustomerDepartmentDataLA(0).getErrorCode());
        // The product list lines of both departments' distribution points come back with their own
        // count sequences.
        assertEquals("[{\"id\":1201050,\"distributionPointID\":1201040,\"productID\":1201090,\"sizeDefinitionID\":1201091,\"finishingMethodID\":1201092,"
                + "\"countSequence\":1},{\"id\":1201051,\"distributionPointID\":1201041,\"productID\":1201093,\"sizeDefinitionID\":1201091,\"finishingMethodID\":1201092,"
                + "\"countSequence\":2}]", json.writeValueAsString(mgr.downloadCustomerPLPDDataLA(1201010).getPlpds()));
        // As with departments, customer id 0 fails with the generic error.
        assertEquals("GENERICERROR", mgr.downloadCustomerPLPDDataLA(0).getErrorCode());

        var orders = new obvatia.dto.la.LAInternetOrderRequestDTO();
        orders.setWebUserID(1201000);
        orders.setCustomerID(1201010);
        // Only unprocessed orders entered by this user are returned, with the order date as a
        // yyyyMMdd integer. 1201062 (status 3) and 1201063 (no web user) are absent, and 1201061
        // has an empty line list.
        assertEquals("{\"errorCode\":\"OK\",\"internetOrders\":[{\"id\":1201060,\"distributionPointID\":1201040,\"date\":20260105,\"status\":0,\"lines\":["
                + "{\"id\":1201070,\"productID\":1201090,\"sizeDefinitionID\":1201091,\"finishingMethodID\":1201092,\"type\":1,\"status\":0,\"quantity\":12},"
                + "{\"id\":1201071,\"productID\":1201093,\"sizeDefinitionID\":1201091,\"finishingMethodID\":1201092,\"type\":2,\"status\":0,\"quantity\":3}]},"
                + "{\"id\":1201061,\"distributionPointID\":1201041,\"date\":20260106,\"status\":1,\"lines\":[]}]}", json.writeValueAsString(
                        mgr.customerRetrieveInternetOrderDataLA(orders)));
        // Reading the orders does not move them to status 3, so both stay below it.
        assertEquals(2L, count("select count(*) from INTERNETORDER where INTERNETORDER_ID in (1201060, 1201061) and STATUS < 3"));
        orders.setCustomerID(1200101);
        // The same request for a customer not linked to user 1201000 is refused.
        assertEquals("WU004", mgr.customerRetrieveInternetOrderDataLA(orders).getErrorCode());
    }

    /**
     * The products of web user 3300000's customer 3300010 for the linen and the garment assistant: those of its active product
     * list lines (product M33P2 in two sizes, M33P3's line ended); customer 3300011 is not the web user's. Through /mobile/la and
     * /mobile/ga in the session of system user ABSADM, which the licensed user count leaves out.
     */
    @Test
    void webUserDownloadsItsCustomersProducts() throws Exception {
        inTransaction(con -> {
            // The web user has no password, because these calls pass webUserID under ADM_SESSION
            // instead of logging in.
            String[] sql = {"insert into WEBUSER (WEBUSER_ID, LOGINNAME, ACTIVE, LANGUAGE_ID, PLANT_ID) values (3300000, 'M33WEB', 'Y', 1, 1)",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (3300010, 3300010, 'M33 1'), (3300011, 3300011, 'M33 2')",
                "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (3300012, 3300000, 3300010)",
                "insert into PRODUCT (PRODUCT_ID, CODE) values (3300090, 'M33P1'), (3300091, 'M33P2'), (3300092, 'M33P3')",
                "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (3300090, 1, 'M33 towel')",
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, DATEACTIVE, DATEINACTIVE) values"
                        + " (3300020, 3300010, 3300090, 1, DATE '2000-01-01', null), (3300021, 3300010, 3300091, 1, DATE '2000-01-01', null),"
                        + " (3300022, 3300010, 3300091, 2, DATE '2000-01-01', null), (3300023, 3300010, 3300092, 1, DATE '2000-01-01', DATE '2001-01-01'),"
                        + " (3300024, 3300011, 3300092, 1, DATE '2000-01-01', null)"};
            for (String s : sql) {
                con.createStatement().executeUpdate(s);
            }
            return null;
        });
        // M33P2 appears once despite its two size lines, its description is null because it has no
        // PRODUCT_DESC row, and the ended M33P3 line adds nothing.
        String products = "\"products\":[{\"id\":3300090,\"code\":\"M33P1\",\"description\":\"M33 towel\"},{\"id\":3300091,\"code\":\"M33P2\",\"description\":null}]}";
        // Both assistants' paths must give the same product list and the same refusal.
        for (String path : new String[] {"/mobile/la/v1/customerRetrieveProductsDataLA", "/mobile/ga/v1/customerRetrieveProductsDataGA"}) {
            String answer = post(path, ADM_SESSION, "{\"appVersion\":\"1\",\"webUserID\":3300000,\"customerID\":3300010}");
            // Only the reply's start and its product tail are pinned; whatever lies between is not
            // checked.
            assertTrue(answer.startsWith("{\"errorCode\":\"OK\"") && answer.endsWith(products), answer);
            // 3300011 has an open product line, but the web user is not linked to it, so the
            // request is refused.
            assertTrue(post(path, ADM_SESSION, "{\"appVersion\":\"1\",\"webUserID\":3300000,\"customerID\":3300011}").startsWith("{\"errorCode\":\"WU004\""));
        }
    }

    /**
     * The uploads of web user 1272000 (login GWUP, on device 44) of customer 1272010, stored where the code keeps them: occupancy
     * levels of its departments, a distribution point's count sequences swapped into the uploaded order, counts on its internet
     * order's lines (a stored line keeps its norm stock), confirmed into delivery variations; each with a checked error (a malformed
     * list, a line of customer 1272011).
     */
    @Test
    void webUserUploadsItsCustomersData() throws Exception {
        inTransaction(con -> {
            // PHONEID '44' matches the device id passed as the first argument of every upload
            // below.
            String[] sql = {"insert into WEBUSER (WEBUSER_ID, LOGINNAME, ACTIVE, PHONEID, PLANT_ID) values (1272000, 'GWUP', 'Y', '44', 1)",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ALLOCATIONMETHOD) values (1272010, 1272010, 'Up 1', 1), (1272011, 1272011, 'Up 2', 1)",
                "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (1272012, 1272000, 1272010)",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, OCCUPANCY) values (1272030, 1272010, 1, 100), (1272031, 1272010, 2, 100),"
                        + " (1272032, 1272011, 1, 100)",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (1272040, 1272030, 1), (1272041, 1272032, 1)",
                "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                        + " COUNTSEQUENCE) values (1272050, 1272040, 1272090, 1272091, 1272092, 1), (1272051, 1272040, 1272093, 1272091, 1272092, 2),"
                        + " (1272052, 1272041, 1272090, 1272091, 1272092, 1)",
                "insert into INTERNETORDER (INTERNETORDER_ID, DISTRIBUTIONPOINT_ID, ORDERDATE, STATUS, WEBUSER_ID, TIMESTAMP) values (1272060, 1272040, DATE '2026-01-05', 0, 1272000,"
                        + " current_timestamp)",
                "insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TYPE, STATUS, QUANTITY,"
                        + " NORMSTOCKAMOUNT) values (1272070, 1272060, 1272090, 1272091, 1272092, 1, -1, 0, 20)"};
            for (String s : sql) {
                con.createStatement().executeUpdate(s);
            }
            return null;
        });
        WebservicesMgr mgr = context.getBean(WebservicesMgr.class);
        // Both departments start at 100 occupancy and are set to 80 and 95.
        assertEquals("OK", mgr.uploadOccupationLevelsTransactions("44", "[{\"ID\":1272030,\"occupancy\":80},{\"ID\":1272031,\"occupancy\":95}]").getErrorCode());
        // 80 + 95 = 175, so both values were written.
        assertEquals(175L, count("select sum(OCCUPANCY) from DEPARTMENT where DEPARTMENT_ID in (1272030, 1272031)"));
        // A truncated JSON list is answered with the generic error.
        assertEquals("GENERICERROR", mgr.uploadOccupationLevelsTransactions("44", "[{\"ID\":1272030,").getErrorCode());

        // The upload swaps the two lines of point 1272040: 1272050 goes from 1 to 2, and 1272051
        // from 2 to 1.
        assertEquals("OK", mgr.uploadProductSeqChangesTransactions("44", "[{\"ID\":1272050,\"countSequence\":2},{\"ID\":1272051,\"countSequence\":1}]")
                .getErrorCode());
        assertEquals(1272051L, count("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = 1272040 and COUNTSEQUENCE = 1"));
        assertEquals(1272050L, count("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = 1272040 and COUNTSEQUENCE = 2"));
        assertEquals("WU004", mgr.uploadProductSeqChangesTransactions("44", "[{\"ID\":1272051,\"countSequence\":2},{\"ID\":1272052,\"countSequence\":1}]")
                .getErrorCode());
        // 1272051 would have moved to sequence 2, but it still holds 1, so the refused batch
        // changed nothing.
        assertEquals(1272051L, count("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = 1272040 and COUNTSEQUENCE = 1"));

        assertEquals("OK", mgr.uploadCountTransactions("44", "[{\"ID\":1272070,\"internetOrder\":{\"ID\":1272060},\"status\":0,\"quantity\":15},"
                + "{\"internetOrder\":{\"ID\":1272060},\"product\":{\"ID\":1272093},\"sizeDefinition\":{\"ID\":1272091},\"finishingMethod\":{\"ID\":1272092},"
                + "\"type\":1,\"status\":0,\"quantity\":4}]", "GWUP", false).getErrorCode());
        // Multiplying the three columns checks them in one value: product 1272090, quantity 15 and
        // the kept norm stock 20 give 1272090 * 15 * 20 = 381627000, and only if the status became
        // 0.
        assertEquals(1272090L * 15 * 20, count("select PRODUCT_ID * QUANTITY * NORMSTOCKAMOUNT from INTERNETORDERLINE where INTERNETORDERLINE_ID = 1272070 and STATUS = 0"));
        // The line without an ID was stored as a new line with quantity 4.
        assertEquals(4L, count("select QUANTITY from INTERNETORDERLINE where INTERNETORDER_ID = 1272060 and PRODUCT_ID = 1272093 and TYPE = 1"));
        // Text that is not a JSON list is answered with the generic error.
        assertEquals("GENERICERROR", mgr.uploadCountTransactions("44", "1;2", "GWUP", false).getErrorCode());
        assertEquals("OK", mgr.uploadCountTransactions("44", "[{\"ID\":1272070,\"internetOrder\":{\"ID\":1272060},\"status\":0,\"quantity\":16}]", "GWUP", true).getErrorCode());
        // Confirmation moves the order to status 3.
        assertEquals(3L, count("select STATUS from INTERNETORDER where INTERNETORDER_ID = 1272060"));
        // One delivery variation is made per order line, so the updated line and the added line
        // give 2.
        assertEquals(2L, count("select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 1272040"));
        // The variations carry the counted quantities, 16 + 4 = 20.
        assertEquals(20L, count("select sum(STOCKCOUNTQTY) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 1272040"));
    }
}
