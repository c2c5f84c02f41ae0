/*
 * Exercises ScanMgr's lookup of a scanned item for return to stock or rag and its validation, the
 * return of a batch of items, the loading of a rag reason, the scan and count instruction, and the
 * residual value reports. Most tests open a nested scan session with ScanTestSession.start and end
 * it in a finally block. Settings changed through ScanTestSession.setting are applied inside that
 * session. Results are read back both from the returned objects and by querying the rows the calls
 * wrote.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.scan.DTOUniqueItemInfoForScansAndCounts;
import obvatia.util.ABSDateUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The item that a client scans to return it to stock or rag it (or to scan and count it), as ScanMgr looks it up; the residual values of the reports on such items. */
class ReturnToStockOrRagProcessTest extends AbsServerTestBase {

    @Test
    void scannedItemIsFoundWithItsDetailsAndAnUnknownCodeIsRefused() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // POOLITEM 1 is what makes the lookup return a UniqueItemPool, as the instanceof
                // check expects.
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (800060, 'RS-800060', 800000, 1)");
                // NUMBEROFISSUES 3 comes back through getUniqueItemFixedInfo, so the lookup also
                // loads the fixed info row.
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES) values (800060, 3)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                UniqueItem item = (UniqueItem) scanMgr.getUniqueItemForReturnToStock("RS-800060");
                assertEquals(800060, item.getID());
                assertTrue(item instanceof UniqueItemPool);
                assertEquals(3, item.getUniqueItemFixedInfo().getNumberOfIssues());
                // An unknown code ends in a ScanException rather than a null result.
                assertThrows(ScanException.class, () -> scanMgr.getUniqueItemForReturnToStock("RS-UNKNOWN"));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** With RETURNTOSTOCKINACTIVEONLY 2 (only inactive and route returns), a pool item, which has no wearer, passes the validation. */
    @Test
    void poolItemPassesTheValidationWhenOnlyInactiveItemsReturnToStock() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            ScanTestSession.setting("RETURNTOSTOCKINACTIVEONLY", "I", "2");
            try {
                var st = con.createStatement();
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (4965010, 'RS-4965010', 800000, 1)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (4965010)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                UniqueItem item = (UniqueItem) scanMgr.getUniqueItemForReturnToStock("RS-4965010");
                // The test passes as long as this call throws nothing, because the pool item has
                // no wearer for the rule to check.
                scanMgr.validateUIForReturnToStockOrRag(item, -1, true);
            } finally {
                ScanTestSession.setting("RETURNTOSTOCKINACTIVEONLY", "I", "0");
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void itemOnAPackingNoteInProgressIsRefused() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // The test names this packing note status in progress. The item is refused while
                // it sits on a note with this status.
                long inProgress = ScanTestSession.status(con, "PN", "10");
                var st = con.createStatement();
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (800061, 'RS-800061', 800000, 1)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (800061)");
                st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID) values (800061, 861, " + inProgress + ")");
                // The delivery scan ties packing note 800061 to the item through
                // UNIQUEITEM_LINK_ID, and that link is what blocks the lookup.
                st.execute("insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, UNIQUEITEM_LINK_ID) values (800061, 800061, 800061)");
                ScanException refused = assertThrows(ScanException.class, () -> context.getBean(ScanMgr.class).getUniqueItemForReturnToStock("RS-800061"));
                // The message must contain note number 861, so the refusal names the packing note
                // that holds the item.
                assertTrue(refused.getMessage().contains("861"), refused.getMessage());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void poolItemReturnedInABatchNeedsNoActionAndGoesToItsProductsStandardLocation() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long inCirculation = ScanTestSession.status(con, "UI", "20");
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (870060, 'RS870')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (870060, 'RS-M')");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID)"
                        + " values (870060, 'RS-870060', 800000, 1, 870060, 870060, " + inCirculation + ")");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (870060)");
                st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (870060, 'SR870', 'Return room')");
                // The stockroom has two locations. The product's standard location below points at
                // the second one, 870061, so the first location is not what the lookup picks.
                st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (870060, 870060, 'R1'), (870061, 870060, 'R2')");
                st.execute("insert into STANDARDLOCATIONPERPRODUCT (STANDARDLOCATIONPERPRODUCT_ID, STOCKROOMLOCATION_ID, PRODUCT_ID) values (870060, 870061, 870060)");
                // The DTO is built without changing anything. It carries the item, the action to
                // take, and the location taken from STANDARDLOCATIONPERPRODUCT.
                var dto = context.getBean(ScanMgr.class).getUniqueItemForReturnToStockInBatch(870060, "RS-870060", -1, true);
                assertEquals(870060, dto.getUniqueItem().getID());
                // A pool item in circulation needs no extra action on return.
                assertEquals(ReturnToStockOrRagProcess.ACTION_NO_ACTION, dto.getReturnAction());
                assertEquals(870061, dto.getStandardLocation().getID());
                // returned in the batch: in stock again, at that location
                long inStock = ScanTestSession.status(con, "UI", "10");
                // The same DTO is handed back in a list, so the return uses the location the
                // lookup chose.
                context.getBean(ScanMgr.class).returnToStockUniqueItemInBatch(List.of(dto));
                // After the return, the item has the UI 10 status and its fixed info points at
                // location 870061 (R2).
                var rs = st.executeQuery("select U.STATUS_ID, F.STOCKROOMLOCATION_ID from UNIQUEITEM U join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID"
                        + " where U.UNIQUEITEM_ID = 870060");
                rs.next();
                assertEquals(inStock, rs.getLong(1));
                assertEquals(870061, rs.getLong(2));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void aRagReasonIsLoadedWithItsBusinessUnits() throws Exception {
        // The rag reason is created outside the transaction and filled in by loadDetails, so its
        // business units can be checked after the transaction ends.
        RagReason ragReason = new RagReason(800061);
        inTransaction(con -> {
            con.createStatement().execute("insert into RAGREASON (RAGREASON_ID, CODE, ACTIVE) values (800061, 'WORN', 'Y')");
            // The business units are inserted as 800001 and then 800000.
            con.createStatement().execute("insert into BUSINESSUNITPERRAGREASON (RAGREASON_ID, BUSINESSUNIT_ID) values (800061, 800001), (800061, 800000)");
            ScanTestSession.start(con);
            try {
                context.getBean(obvatia.dal.scan.PDRagReason.class).loadDetails(ragReason);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
        // The expected list is in ascending order, the reverse of the insert order, so the loaded
        // business units come back sorted by id.
        assertEquals(List.of(800000L, 800001L), ragReason.getBusinessUnits().stream().map(BusinessUnitPerRagReason::getID).toList());
    }

    /** The scan and count instruction comes when the item's route date lies further ahead than the setting's days, not when it is nearer. */
    @Test
    void scanAndCountInstructionComesForARouteDateFarEnoughAhead() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4894000, 4894000, 'R53B customer')");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, CUSTOMER_ID) values (4894000, 'SC-4894000', 800000, 1, 4894000)");
                // The planned out date lies 10 days ahead.
                st.execute("insert into UNIQUEITEMROUTE (UNIQUEITEM_ID, PLANNEDOUTDATE) values (4894000, CURRENT_DATE + 10)");
                // The instruction is active from yesterday until 100 days ahead, so today falls
                // inside its window.
                st.execute("insert into GENERALUSERINSTRUCTION (GENERALUSERINSTRUCTION_ID, CODE, DATEACTIVE, DATEINACTIVE) values (4894000, 'SC489', CURRENT_DATE - 1, CURRENT_DATE + 100)");
                st.execute("insert into GENERALUSERINSTRUCTION_DESC (GENERALUSERINSTRUCTION_ID, LANGUAGE_ID, DESCRIPTION, INSTRUCTION) values (4894000, 1, 'Scan and count', 'Count the items')");
                // With 5 days set, 10 days ahead is far enough, so the instruction shows.
                ScanTestSession.setting("NODAYSUSERINSTRSCANDCOUNT", "I", "5");
                // The setting names instruction code SC489, and the message shown is its
                // INSTRUCTION text, not its DESCRIPTION.
                ScanTestSession.setting("SCANANDCOUNTUSERINSTR", "S", "SC489");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                // The lookup's result is cast to DTOUniqueItemInfoForScansAndCounts to read the
                // message.
                assertEquals("Count the items", ((DTOUniqueItemInfoForScansAndCounts) scanMgr.getUniqueItemInforForScansAndCounts("SC-4894000", 800000, -1)).getMessage());
                // Moving the date to 3 days ahead makes it nearer than 5 days, so no instruction
                // is due.
                st.execute("update UNIQUEITEMROUTE set PLANNEDOUTDATE = CURRENT_DATE + 3 where UNIQUEITEM_ID = 4894000");
                // Without an instruction, the message is an empty string rather than null.
                assertEquals("", ((DTOUniqueItemInfoForScansAndCounts) scanMgr.getUniqueItemInforForScansAndCounts("SC-4894000", 800000, -1)).getMessage());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * A wearer item last issued 4 weeks ago, on a scheme of weeks since last issue (0 to 10 weeks: 100 to 0 percent, price of first use 50), first issued
     * 10 of its 20 weeks of full rent ago: the not scanned products report and the lease buy-out give it 60 percent (amount 30), the residual value per
     * wearer report with linear depreciation 50 percent.
     */
    @Test
    void residualValueReportsReadTheWearerItemsWeeks() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long inCirculation = ScanTestSession.status(con, "UI", "20");
                var st = con.createStatement();
                // The data chain runs customer, product, size and finishing to a product list
                // entry that carries residual value scheme 4894100. A wearer employment is tied to
                // the item through its non-pool row. The fixed info gives the dates and the
                // first-use price that the reports read.
                for (String sql : new String[] {
                        "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4894100, 4894100, 'R53B residual customer')",
                        "insert into PRODUCT (PRODUCT_ID, CODE) values (4894100, 'RV489')",
                        "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4894100, 'RV489')",
                        "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4894100, 'RV489')",
                        "insert into RESIDUALVALUESCHEME (RESIDUALVALUESCHEME_ID, CODE, CALCULATIONBASIS, CALCULATIONWEEKS, MAXRESIDUALVALUESCHEMERANGE, REPLACEMENTPRICETYPE)"
                                + " values (4894100, 'RV489', 3, 10, 10, 2)",
                        "insert into RESVALSCHEMEDEFINITION (RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, FROMVALUE, TOVALUE, FROMPERCENTAGE, TOPERCENTAGE)"
                                + " values (4894100, 4894100, 0, 10, 100, 0)",
                        "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE,"
                                + " RESIDUALVALUESCHEME_ID) values (4894100, 4894100, 4894100, 4894100, 4894100, DATE '2000-01-01', 4894100)",
                        "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (4894100, 4894100, 4894100)",
                        "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (4894100, 4894100)",
                        "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STATUS_ID)"
                                + " values (4894100, 'RV-4894100', 800000, 2, 4894100, 4894100, 4894100, 4894100, " + inCirculation + ")",
                        "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID) values (4894100, 4894100)",
                        "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, LASTISSUEDATE, FIRSTISSUEDATE, ENDDATEFULLRENT, HISTREPLACEMENTPRICEFIRSTUSE)"
                                + " values (4894100, CURRENT_DATE - 28, CURRENT_DATE - 70, CURRENT_DATE + 70, 50)" }) {
                    st.execute(sql);
                }
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                // Today is converted to the long date form that the report methods take as their
                // reference date.
                long today = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(java.time.LocalDate.now()));
                // Each report method stores its parameters and returns the id of its report run,
                // which the query below uses.
                long notScanned = scanMgr.getReportParamsForNotScannedProductsReport(null, true, 0, 0, false, 4894100, 4894100, true, 0, 0, true, 0, 0, true, null, null,
                        true, null, null, true, null, null, true, null, null, true, null, null, true, null, null, today, true, null, null, today, 800000, null);
                long buyOut = scanMgr.getReportParamsForLeaseBuyOutReport(4894100, true, 0, 0, true, 0, 0, true, 0, 0, true, null, null, true, null, null, true, null,
                        null, true, null, null);
                // Every all-flag is set to 1 so that no filter narrows the selection, and
                // useLinearDepreciation switches the per-wearer report to linear depreciation.
                var linear = new obvatia.util.PropertiesChecked(null);
                for (String all : new String[] { "allDepartments", "allWearers", "allEmployments", "allFunctions", "allProducts", "allFinishing", "allFlags", "useLinearDepreciation" }) {
                    linear.setProperty(all, "1");
                }
                long perWearer = scanMgr.getReportParamsForResValuePerWearerReport(null, null, null, 0, 0, 4894100, 4894100, 0, 0, 0, 0, 0, 0, null, null, null, null,
                        null, null, null, null, today, 0, linear);
                // The query reads the REPORTPARAM row with id 4894100 from each of the three runs.
                // The case expression orders them as not scanned, then buy-out, then per wearer.
                var rs = st.executeQuery("select REPORTRUN_ID, NUMBER5VALUE, NUMBER3VALUE from REPORTPARAM where REPORTPARAM_ID = 4894100 and REPORTRUN_ID in ("
                        + notScanned + ", " + buyOut + ", " + perWearer + ") order by case REPORTRUN_ID when " + notScanned + " then 1 when " + buyOut + " then 2 else 3 end");
                StringBuilder values = new StringBuilder();
                while (rs.next()) {
                    // Each row adds its NUMBER5VALUE. Only the buy-out row also adds its
                    // NUMBER3VALUE, the amount, which makes four numbers from three rows.
                    values.append(rs.getDouble(2)).append(rs.getLong(1) == buyOut ? " " + rs.getDouble(3) : "").append(' ');
                }
                // Last issue 28 days ago is 4 weeks on the 0 to 10 week range from 100 to 0
                // percent, so 100 − 4 × 10 = 60. 60 percent of the price of 50 gives 30. First
                // issue 70 days ago with full rent ending 70 days ahead is 10 of 20 weeks, so
                // linear depreciation gives 50.
                assertEquals("60.0 60.0 30.0 50.0 ", values.toString());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
