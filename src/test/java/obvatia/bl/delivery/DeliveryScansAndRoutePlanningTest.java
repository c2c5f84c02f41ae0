package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.billing.BillingMgr;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.util.SelectionCriteria;
import obvatia.bl.session.ServerSessionMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Client jobs of deliveries (DeliveryMgr, BillingMgr) in a workstation's session. */
class DeliveryScansAndRoutePlanningTest extends DeliveryTestData {

    /** A note of the distribution point and customer with the ID, with a line (the ID) of 4 of the product with the ID, its variation and delivered amounts. */
    private static void noteWithALine(long id, int variationAmount, int deliveredAmount) throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (" + id + ", " + id + ", " + id + ")");
            return st.executeUpdate("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, STANDARDAMOUNT, VARIATIONAMOUNT, DELIVEREDAMOUNT)"
                    + " values (" + id + ", " + id + ", " + id + ", 4, " + variationAmount + ", " + deliveredAmount + ")");
        });
    }

    /** Items (primary ID D and the item's ID) of the product with the ID, without size or finishing method, each with an open scan (the item's ID) at the distribution point with the ID. */
    private static void itemsWithOpenScans(long id, long... itemIDs) throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            for (long item : itemIDs) {
                st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (" + item + ", 'D" + item + "', " + id + ")");
                st.executeUpdate("insert into DELIVERYSCAN (DELIVERYSCAN_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, UNIQUEITEM_LINK_ID) values"
                        + " (" + item + ", " + id + ", " + id + ", " + item + ")");
            }
            return null;
        });
    }

    /** Adds the open delivery scans of the distribution point to the note (both the ID) in a workstation's session of the plant with the ID. */
    private static void addScansToDeliveryNote(long id) throws Exception {
        inTransaction(con -> {
            startSession(id);
            try {
                return context.getBean(DeliveryMgr.class).addScansToDeliveryNote(id, -1, id, -1, -1, -1, -1, -1);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
    }

    /** Processes the count lines (StockCountingService, for the circulating and/or the real inventory) of the customer with the ID in a workstation's session of the plant
     *  with the ID, each line as the client's count dialog holds it: loaded, with its point's department (the ID, number 1). */
    private static void processCountLines(long id, boolean circulating, boolean real, long... lineIDs) throws Exception {
        inTransaction(con -> {
            startSession(id);
            try {
                ArrayList<obvatia.bl.customer.CustomerInventoryCount> lines = new ArrayList<>();
                for (long lineID : lineIDs) {
                    obvatia.bl.customer.CustomerInventoryCount line = new obvatia.bl.customer.CustomerInventoryCount(lineID);
                    context.getBean(obvatia.dal.customer.PDCustomerInventoryCount.class).load(line);
                    obvatia.bl.customer.Department department = new obvatia.bl.customer.Department(id);
                    department.setNumber(1);
                    line.getDistributionPoint().setDepartment(department);
                    lines.add(line);
                }
                context.getBean(StockCountingService.class).processCustomerInventoryCountTrans(null, id, lines, circulating, real, null, null, "COUNT", "StockCount");
                return null;
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
    }

    /** The distribution point's open delivery scans go on the note, one line per product, size and finishing method of their items. */
    @Test
    void openDeliveryScansAreAddedToTheNoteBySizeOfTheirItems() throws Exception {
        long id = 980200;
        createPlantAndCustomer(id);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (980200, 980200, 980200)");
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values"
                    + " (980201, 'D980201', 980200, 980201, 980202), (980202, 'D980202', 980200, 980201, 980202)");
            return st.executeUpdate("insert into DELIVERYSCAN (DELIVERYSCAN_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, UNIQUEITEM_LINK_ID) values"
                    + " (980201, 980200, 980200, 980201), (980202, 980200, 980200, 980202)");
        });
        addScansToDeliveryNote(id);
        assertEquals(2, count("select sum(DELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = 980200 and SIZEDEFINITION_ID = 980201 and FINISHINGMETHOD_ID = 980202"));
        assertEquals(2, count("select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = 980200"));
        // an item's scan on the note, as the cleanroom box scan looks it up to mark its container
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("UNIQUEITEM_LINK_ID", 980202L);
        sc.addEqualCondition("PACKINGNOTE_ID", 980200L);
        sc.addEqualCondition("PRODUCT_LINK_ID", 980200L);
        assertEquals(List.of(980202L), inTransaction(con -> context.getBean(PDDeliveryScan.class).getCollection(sc)).stream().map(DeliveryScan::getID).toList());
    }

    /** A scan of an item without size and finishing method is added to the note's line of its product, not as a second line. */
    @Test
    void aScanOfAnItemWithoutSizeIsAddedToTheNotesLineOfItsProduct() throws Exception {
        long id = 4973000;
        createPlantAndCustomer(id);
        noteWithALine(id, 0, 1);
        itemsWithOpenScans(id, 4973001);
        addScansToDeliveryNote(id);
        assertEquals(1, count("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = 4973000"));
        assertEquals(2, count("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 4973000"));
    }

    /** Notes generated from the selected delivery scans take only those; the distribution point's other open scan stays off the note. */
    @Test
    void deliveryNotesGeneratedFromSelectedScansTakeOnlyThoseScans() throws Exception {
        long id = 4977000;
        createPlantAndCustomer(id);
        itemsWithOpenScans(id, 4977001, 4977002);
        List<?> result = inTransaction(con -> {
            startSession(id);
            try {
                return context.getBean(DeliveryMgr.class).generateDeliveryNotesFromDeliveryScans(null, -1L, new ArrayList<>(), List.of(new CustomerLink(id)),
                        new ArrayList<>(), new ArrayList<>(), obvatia.util.ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(java.time.LocalDate.now())), -1L,
                        List.of(new DeliveryScan(4977001)), null, "DeliveryNote", -1L, -1L, -1L,
                        null, 1, true, 0, -1L, null, 1, -1L);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        long pnID = ((PackingNote) result.get(0)).getID();
        assertEquals(1, result.size());
        assertEquals(1, count("select sum(DELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = " + pnID));
        assertEquals(1, count("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 4977001 and PACKINGNOTE_ID = " + pnID));
        assertEquals(1, count("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 4977002 and PACKINGNOTE_ID is null"));
    }

    /** A variation of a product without size and finishing method is added to the note's line of that product, not as a second line. */
    @Test
    void aVariationWithoutSizeIsAddedToTheNotesLineOfItsProduct() throws Exception {
        long id = 4961100;
        createPlantAndCustomer(id);
        noteWithALine(id, 2, 0);
        inTransaction(con -> con.createStatement().executeUpdate("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, AMOUNT, DELIVERYDATE)"
                + " values (4961101, 4961100, 4961100, 3, current_date)"));
        inTransaction(con -> {
            startSession(id);
            try {
                return context.getBean(DeliveryMgr.class).addToDeliveryNote(new PackingNote(id), List.of(4961101L));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        assertEquals(1, count("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = 4961100"));
        assertEquals(5, count("select VARIATIONAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 4961100"));
    }

    /** The route planning export names the customer of each stop of the plant's route controls in the weeks. */
    @Test
    void routePlanningExportNamesTheCustomerOfEachStop() throws Exception {
        long id = 980300;
        createPlantAndCustomer(id);
        Path dir = Files.createTempDirectory("routeplanning");
        setting(id, "ROUTEPLANNINGEXPORTPATH", "S", dir.toString());
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into ROUTE (ROUTE_ID, CODE) values (980300, 'R980300')");
            st.executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) values (980300, 980300, 980300, DATE '2026-03-02')");
            return st.executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, STOPNUMBER, CUSTOMER_LINK_ID) values (980300, 980300, 1, 980300)");
        });
        inTransaction(con -> {
            startSession(id);
            try {
                context.getBean(BillingMgr.class).exportRoutePlanningInfo(null, 2026, 10, 10);
                return null;
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        String csv = Files.readString(dir.resolve("routeplanning_2026_10-10.csv"));
        assertTrue(csv.trim().endsWith(";R980300;1;980300"), csv);
    }

    /** A pick-up at a stop whose product is expected back under two delivery schemes is booked once, not once per scheme. */
    @Test
    void aPickUpOnAStopWithTwoDeliverySchemesIsBookedOnce() throws Exception {
        long id = 4961300;
        createPlantAndCustomer(id);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, PLANT_ID, DRIVINGDATE) values (4961300, 4961300, current_date)");
            st.executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, STOPNUMBER, CUSTOMER_LINK_ID) values (4961300, 4961300, 1, 4961300)");
            return st.executeUpdate("insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELIVERYSCHEME_ID, STOP_ID,"
                    + " QUANTITY, OUTSTANDING) values (4961301, 4961300, 4961300, 4961300, 1, 4961300, 5, 'Y'), (4961302, 4961300, 4961300, 4961300, 2, 4961300, 5, 'Y')");
        });
        DeliveryOrPickUp pickUp = new DeliveryOrPickUp();
        pickUp.setStopID(id);
        pickUp.setDistributionPointID(id);
        pickUp.setProductID(id);
        pickUp.setQuantityPickedUp(4);
        obvatia.bl.billing.RouteControlsArray routeControls = new obvatia.bl.billing.RouteControlsArray();
        routeControls.setRouteControls(new java.util.ArrayList<>(List.of(new obvatia.bl.billing.RouteControl(id))));
        List<DeliveryOrPickUp> read = inTransaction(con -> {
            startSession(id);
            try {
                context.getBean(DeliveryMgr.class).processDeliveriesAndPickUps(routeControls, List.of(pickUp));
                return context.getBean(DeliveryMgr.class).getAllDeliveriesAndPickUps(routeControls, false, -1, -1);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        assertEquals(4, read.get(0).getQuantityPickedUp());
        assertEquals(4, count("select sum(QUANTITY) from STRAIGHTEVENRETURN where STOP_ID = 4961300"));
    }

    /** With US delivery days, deleting a customer's last billing scheme of a day is refused, naming a product line left without one by its code and description. */
    @Test
    void deletingTheLastBillingSchemeOfADayNamesTheProductLeftWithoutOne() throws Exception {
        long id = 924800;
        createPlantAndCustomer(id);
        setting(id, "DELIVERYDAYS_US", "B", "Y");
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (924800, 924800, 'Towel')");
            st.executeUpdate("insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID, TYPEOFMERCHADISE) values (924800, 924800, 924801, 3, 2)");
            return st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (924800, 924800, 924800)");
        });
        String refusal = inTransaction(con -> {
            startSession(id);
            try {
                return org.junit.jupiter.api.Assertions.assertThrows(obvatia.exceptions.ServerArchipelException.class,
                        () -> context.getBean(DeliveryMgr.class).canDeleteDeliveryDay(id, 924801, 3)).getMessage();
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        assertTrue(refusal.endsWith(" PR924800 Towel"), refusal);
    }

    /** A count line to adjust both inventories, processed for the real inventory only, waits for its circulating side (action 9), not done (7). */
    @Test
    void aCountLineForBothInventoriesProcessedForTheRealOneOnlyIsNotDone() throws Exception {
        long id = 4961500;
        createPlantAndCustomer(id);
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMERINVENTORYCOUNT (CUSTOMERINVENTORYCOUNT_ID, ACTION, ACTIONINCOMBO, ADJUSTMENTCPL,"
                + " ADJUSTMENTDV, COUNTDATE, DIFFERENCE, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PROCESSED, PRODUCT_ID, SIZEDEFINITION_ID, TIMESTAMP)"
                + " values (4961500, 4, 4, 0, 2, current_date, '2', 4961500, 0, 'N', 4961500, 0, current_timestamp)"));
        processCountLines(id, false, true, id);
        assertEquals(9, count("select ACTION from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = 4961500"));
        assertEquals(2, count("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 4961500 and ORIGIN = 2"));
    }

    /** Two count lines of one product line and date, processed for the circulating inventory, make one rental adjustment of their summed quantity. */
    @Test
    void twoCountLinesOfOneProductLineAndDateMakeOneRentalAdjustmentOfTheirSum() throws Exception {
        long id = 4978000;
        createPlantAndCustomer(id);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID)"
                    + " values (4978000, 4978000, 4978000, 0, 0)");
            return st.executeUpdate("insert into CUSTOMERINVENTORYCOUNT (CUSTOMERINVENTORYCOUNT_ID, ACTION, ACTIONINCOMBO, ADJUSTMENTCPL, ADJUSTMENTDV, COUNTDATE, DIFFERENCE,"
                    + " DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PROCESSED, PRODUCT_ID, PRODUCTLISTPERDISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, TIMESTAMP) values"
                    + " (4978001, 2, 2, 3, 0, current_date, '3', 4978000, 0, 'N', 4978000, 4978000, 0, current_timestamp),"
                    + " (4978002, 2, 2, 2, 0, current_date, '2', 4978000, 0, 'N', 4978000, 4978000, 0, current_timestamp)");
        });
        processCountLines(id, true, false, 4978001, 4978002);
        assertEquals(1, count("select count(*) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 4978000"));
        assertEquals(5, count("select QUANTITY from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 4978000"));
    }

    /** A note loaded with its lines and the cut-off date carries its customer's last cut-off date as the add flag start date of its distribution point's customer. */
    @Test
    void aNoteLoadedWithTheCutOffDateCarriesItsCustomersLastCutOffDate() throws Exception {
        long id = 925000;
        createPlantAndCustomer(id);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, CUTOFFDATE) values (925000, 925000, DATE '2026-01-31'), (925001, 925000, DATE '2026-02-28')");
            return st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, CUSTOMER_ID) values (925000, 925000, 925000, 925000)");
        });
        obvatia.bl.delivery.PackingNote pn = inTransaction(con -> context.getBean(DeliveryMgr.class).getPackingNote(id, true, true, false));
        assertEquals(java.sql.Date.valueOf("2026-02-28"), pn.getDistributionPoint().getDepartment().getCustomer().getAddFlagStartDate());
    }

    /** A customer's first stop on a route comes with its route's depot. */
    @Test
    void aCustomersFirstStopOnARouteComesWithTheRoutesDepot() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into DEPOT (DEPOT_ID, CODE) values (925200, 'DEP925200')");
            st.executeUpdate("insert into ROUTE (ROUTE_ID, CODE, DEPOT_ID) values (925200, 'R925200', 925200)");
            return st.executeUpdate("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER) values (925201, 925200, 925200, 2), (925202, 925200, 925200, 1)");
        });
        obvatia.bl.delivery.RouteStop stop = inTransaction(con -> context.getBean(BillingMgr.class).getFirstRouteStopForRouteAndCustomer(925200, 925200));
        assertEquals(List.of(925202L, "DEP925200"), List.of(stop.getID(), stop.getRoute().getDepot().getCode()));
    }

    /** An online route change copies the stop's two delivery schemes to the new stop, with IDs that the next delivery scheme of a stop does not get again. */
    @Test
    void theDeliverySchemesCopiedByAnOnlineRouteChangeKeepTheNextIDFree() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into DAY (DAY_ID, DAYNUMBER) values (4982010, 3)");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER) values (4982010, 4982010)");
            st.executeUpdate("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DRIVINGDAY_ID) values (4982010, 4982010, 4982010), (4982011, 4982011, 4982010)");
            st.executeUpdate("insert into ROUTESTOP (ROUTESTOP_ID, CUSTOMER_ID, ROUTE_ID, STOPNUMBER) values (4982010, 4982010, 4982010, 1)");
            return st.executeUpdate("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, DAY_ID) values"
                    + " (4982010, 4982010, 1, 4982010), (4982011, 4982010, 2, 4982010)");
        });
        obvatia.dal.delivery.PDRouteStop pdRouteStop = context.getBean(obvatia.dal.delivery.PDRouteStop.class);
        java.util.Map<Integer, Object> result = inTransaction(con -> pdRouteStop.callOnlineRouteChange(java.sql.Date.valueOf("2030-01-09"), null, 4982010, null, 3,
                4982010, null, 1, null, 0, 4982011, 0, null, 0));
        assertEquals(1, result.get(17));
        assertEquals(2, count("select count(*) from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID in (select ROUTESTOP_ID from ROUTESTOP where ROUTE_ID = 4982011)"));
        long nextID = inTransaction(con -> pdRouteStop.getTableNextID("DELIVERYSCHEMESPERSTOP"));
        assertEquals(0, count("select count(*) from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEMESPERSTOP_ID = " + nextID));
    }

    /** A note saved without a consignment note is on none, so it is not a consignment note to print. */
    @Test
    void aNoteSavedWithoutAConsignmentNoteIsNoneToPrint() throws Exception {
        PackingNote note = new PackingNote();
        note.setCustomer(new obvatia.bl.customer.Customer(4982020));
        note.setDeliveryDate(java.sql.Date.valueOf("2030-01-09"));
        inTransaction(con -> context.getBean(obvatia.dal.delivery.PDPackingNote.class).create(note));
        assertEquals(List.of(), inTransaction(con -> context.getBean(DeliveryMgr.class).checkConsignmentNotesForPrinting(List.of(note))));
        assertEquals(1, count("select count(*) from PACKINGNOTE where CUSTOMER_ID = 4982020 and CONSIGNMENTNOTE_ID is null"));
    }

    /** A processed stock count scores question 1 of the customer's survey type, a question stored as the program stores it (PDSurveyTypeQuestion),
     *  and stores the survey type's last survey date and the next one, its interval (in weeks) later. */
    @Test
    void aProcessedStockCountScoresTheStoredQuestionOfTheCustomersSurveyType() throws Exception {
        long id = 5015400;
        createPlantAndCustomer(id);
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMERSURVEYTYPE (CUSTOMERSURVEYTYPE_ID, CUSTOMER_ID, SURVEYTYPE_ID, SURVEYINTERVAL) values (5015400, 5015400, 5015400, 2)");
            con.createStatement().executeUpdate("insert into CUSTOMERINVENTORYCOUNT (CUSTOMERINVENTORYCOUNT_ID, ACTION, ACTIONINCOMBO, ADJUSTMENTCPL,"
                    + " ADJUSTMENTDV, COUNTDATE, DIFFERENCE, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PROCESSED, PRODUCT_ID, SIZEDEFINITION_ID, TIMESTAMP)"
                    + " values (5015400, 4, 4, 0, 2, current_date, '2', 5015400, 0, 'N', 5015400, 0, current_timestamp)");
            obvatia.bl.customer.SurveyTypeQuestion question = new obvatia.bl.customer.SurveyTypeQuestion();
            question.setSurveyType(new obvatia.bl.customer.SurveyType(id));
            question.setQuestionNumber(1);
            return context.getBean(obvatia.dal.customer.PDSurveyTypeQuestion.class).create(question);
        });
        processCountLines(id, false, true, id);
        assertEquals(1, count("select count(*) from SURVEYSCORE s, SURVEYTYPEQUESTION q where s.CUSTOMER_ID = 5015400 and s.SURVEYTYPEQUESTION_ID = q.SURVEYTYPEQUESTION_ID"
                + " and q.SURVEYTYPE_ID = 5015400"));
        assertEquals(1, count("select count(*) from CUSTOMERSURVEYTYPE where CUSTOMERSURVEYTYPE_ID = 5015400 and LASTSURVEYDATE = current_date"
                + " and NEXTSURVEYDATE = current_date + 14 and SURVEYINTERVAL = 2"));
    }

    /** The rent amount of a distribution point line is that of its standard delivery lines active today: an ended line and a later one do not count. */
    @Test
    void theRentAmountOfAProductLineIsThatOfItsStandardDeliveryLinesActiveToday() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (5026300, 5026300, 5026300)");
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, AMOUNT, DATEACTIVE, DATEINACTIVE)"
                    + " values (5026301, 5026300, 10, current_date - 30, current_date - 1)");
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, AMOUNT, DATEACTIVE, DATEINACTIVE)"
                    + " values (5026302, 5026300, 12, current_date - 1, null)");
            return st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, AMOUNT, DATEACTIVE, DATEINACTIVE)"
                    + " values (5026303, 5026300, 7, current_date + 5, null)");
        });
        assertEquals(12, (int) inTransaction(con -> context.getBean(DeliveryMgr.class).getRentAmountPerPLPDip(5026300)));
    }
}
