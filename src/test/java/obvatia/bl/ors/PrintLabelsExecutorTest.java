package obvatia.bl.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Reprinting labels of OR pack items (OrsMgr): a print queue record on the printer of the item's last layout at the workstation. */
class PrintLabelsExecutorTest extends DeliveryTestData {

    private static final long PLANT = 700140;

    private static int reprint(long workstation) throws Exception {
        return inTransaction(con -> {
            startSession(workstation);
            try {
                return context.getBean(OrsMgr.class).reprintLabels(null, List.of(700141L)).size();
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
    }

    private static long queued() throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select count(*) from PRINTQUEUE where UNIQUEITEM_ID = 700141 and LABELPRINTER_ID = 700140 and LABELTYPE = 6");
            rs.next();
            return rs.getLong(1);
        });
    }

    /**
     * Plant, customer and workstation of the ID (OR status 10 and stay 1/10 with the row IDs given) in a country of its own, whose printer of the layout of the ID
     * prints into a new folder; size, finishing method and the unique ID codes of the business unit from the first given, and the rows of the statements (# the ID).
     */
    private static void labelWorkstation(long id, long statusID, long stayID, long firstIDCode, String... statements) throws Exception {
        String labels = java.nio.file.Files.createTempDirectory("labels").toString();
        createPlantAndCustomer(id);
        status("OR", "10", statusID);
        stays(1, 10, stayID);
        List<String> sqls = new java.util.ArrayList<>(List.of("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (#, 'E#', 2)",
                "insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (#, 'C#', #)", "update PLANT set COUNTRY_ID = # where PLANT_ID = #",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (#, 'F#')",
                "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE, GENERATEIDCODES)"
                        + " values (#, #, 6, 8, '" + firstIDCode + "', '" + (firstIDCode + 999) + "', 'Y')",
                "insert into LABELPRINTER (LABELPRINTER_ID, CODE, PLANT_ID, ACTIVE, PRINTDIRECTORY) values (#, 'LP', #, 'Y', '" + labels + "')",
                "insert into LABELPRINTERCONFIG (LABELPRINTER_ID, LABELLAYOUT_ID, WORKSTATION_ID) values (#, #, #)"));
        sqls.addAll(List.of(statements));
        inTransaction(con -> {
            for (String sql : sqls) {
                con.createStatement().executeUpdate(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
    }

    /** The labels requested at the workstation of the ID (OrsMgr.printLabels, as the client asks) and the queue records answered. */
    private static List<?> printLabels(long id) throws Exception {
        return inTransaction(con -> {
            startSession(id);
            try {
                return context.getBean(OrsMgr.class).printLabels(null, id, id, 1);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
    }

    @Test
    void itemLabelIsQueuedAgainOnlyWhereAPrinterIsConfigured() throws Exception {
        createPlantAndCustomer(PLANT);
        createPlantAndCustomer(700150); // a workstation without a printer for the layout
        long assembled = status("OR", "20", 700142);
        status("OR", "40", 700143);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, PRODUCT_ID, BUSINESSUNIT_ID, CUSTOMER_ID, STATUS_ID, TIMESTAMP)"
                    + " values (700141, 'OR-700141', 1, 700140, 700140, 700140, " + assembled + ", current_timestamp)");
            st.executeUpdate("insert into LABELPRINTER (LABELPRINTER_ID, CODE, PLANT_ID, ACTIVE) values (700140, 'LP', 700140, 'Y')");
            st.executeUpdate("insert into LABELPRINTERCONFIG (LABELPRINTER_ID, LABELLAYOUT_ID, WORKSTATION_ID) values (700140, 700140, 700140)");
            st.executeUpdate("insert into PRINTQUEUE (PRINTQUEUE_ID, UNIQUEITEM_ID, LABELLAYOUT_ID, LABELPRINTER_ID, PRINTQUEUETYPE) values (700141, 700141, 700140, 700140, 1)");
            return null;
        });

        assertEquals(1, reprint(PLANT));
        assertEquals(1, queued());
        assertThrows(ServerArchipelException.class, () -> reprint(700150));
        assertEquals(1, queued());
    }

    /** The labels requested at the workstation (OrsMgr.printLabels, as the client asks): one new OR pack item of the product, size and finishing method per label. */
    @Test
    void requestedLabelsBecomeNewItems() throws Exception {
        long id = 980400;
        labelWorkstation(id, 980401, 980402, 98040000, "insert into PRODUCTORPACK (PRODUCT_ID, ASSEMBLYLABELLAYOUT_ID) values (#, #)",
                "insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, PRODUCT_ID, SIZE_ID, FINISHINGMETHOD_ID, QUANTITY, WORKSTATION_ID) values (#, #, #, #, 2, #)");
        printLabels(id);
        assertEquals(2, count("select count(*) from UNIQUEITEM where PRODUCT_ID = 980400 and SIZEDEFINITION_ID = 980400 and FINISHINGMETHOD_ID = 980400"));
    }

    /** Labels requested through the delegate (PDOrLabelsPerWorkstation.create in the workstation's session): printed as new items and then removed from the workstation's labels. */
    @Test
    void labelsCreatedAtTheWorkstationArePrintedAndRemoved() throws Exception {
        long id = 5017100;
        labelWorkstation(id, 5017101, 5017102, 50171000, "insert into PRODUCTORPACK (PRODUCT_ID, ASSEMBLYLABELLAYOUT_ID) values (#, #)");
        inTransaction(con -> {
            startSession(id);
            try {
                OrLabelsPerWorkstation labels = new OrLabelsPerWorkstation();
                labels.setProduct(new obvatia.bl.product.Product(id));
                labels.setSize(new obvatia.bl.product.SizeDefinition(id));
                labels.setFinishingMethod(new obvatia.bl.product.FinishingMethod(id));
                labels.setQuantity(2);
                return context.getBean(obvatia.dal.ors.PDOrLabelsPerWorkstation.class).create(labels);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        printLabels(id);
        assertEquals(2, count("select count(*) from UNIQUEITEM where PRODUCT_ID = 5017100 and SIZEDEFINITION_ID = 5017100 and FINISHINGMETHOD_ID = 5017100"));
        assertEquals(0, count("select count(*) from ORLABELSPERWORKSTATION where PRODUCT_ID = 5017100"));
    }

    /** Labels of two products where only the first product's layout has a printer at the workstation: nothing is made, and no queue record is answered. */
    @Test
    void withoutAPrinterForALaterProductNoLabelIsAnswered() throws Exception {
        long id = 4969000;
        labelWorkstation(id, 4969010, 4969011, 49690000, "insert into PRODUCT (PRODUCT_ID, CODE) values (# + 1, 'PR#')",
                "insert into PRODUCTORPACK (PRODUCT_ID, ASSEMBLYLABELLAYOUT_ID) values (#, #), (# + 1, # + 1)",
                "insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, PRODUCT_ID, SIZE_ID, FINISHINGMETHOD_ID, QUANTITY, WORKSTATION_ID)"
                        + " values (#, #, #, #, 2, #), (# + 1, # + 1, #, #, 1, #)");
        List<?> answered = printLabels(id);
        assertEquals(List.of(), answered);
        assertEquals(0, count("select count(*) from UNIQUEITEM where PRODUCT_ID in (4969000, 4969001)"));
    }

    /** A cleanroom charge approved (OrsMgr, as the client does): the run approved (status 4) by the employee, its packs sterile (OR 30, stay 3/40) and produced by the unit. */
    @Test
    void approvedCleanroomChargeIsInStatus4() throws Exception {
        createPlantAndCustomer(930400);
        long assembled = status("OR", "20", 700142);
        long sterile = status("OR", "30", 930430);
        long stay = stays(3, 40, 930440);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into STERILIZATIONRUN (STERILIZATIONRUN_ID, STATUS, CHARGENUMBER) values (930400, 3, 'C930400')");
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, PRODUCT_ID, BUSINESSUNIT_ID, STATUS_ID, TIMESTAMP)"
                    + " values (930410, 'OR-930410', 1, 930400, 930400, " + assembled + ", current_timestamp)");
            st.executeUpdate("insert into UNIQUEORPACK (UNIQUEITEM_ID) values (930410)");
            st.executeUpdate("insert into UNIQUEORPACKSTERILE (UNIQUEITEM_ID, STERILIZATIONRUN_ID) values (930410, 930400)");
            return null;
        });

        inTransaction(con -> {
            startSession(930400);
            try {
                return context.getBean(OrsMgr.class).approveCharge(930400, "C930400", 0, true, 930401);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });

        assertEquals(4930401L, count("select STATUS * 1000000 + APPROVALEMPLOYEE_ID from STERILIZATIONRUN where STERILIZATIONRUN_ID = 930400"));
        assertEquals(sterile + "|" + stay + "|930400", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select UI.STATUS_ID || '|' || UI.STAY_ID || '|' || P.PRODUCEDBYBU_ID from UNIQUEITEM UI"
                    + " join UNIQUEORPACK P on P.UNIQUEITEM_ID = UI.UNIQUEITEM_ID where UI.UNIQUEITEM_ID = 930410");
            rs.next();
            return rs.getString(1);
        }));
    }
}
