package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.billing.BillingMgr;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.util.SelectionCriteria;
import obvatia.bl.session.ServerSessionMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Client jobs of the delivery part (DeliveryMgr, BillingMgr) in a workstation's session. */
class DeliveryScansAndRoutePlanningTest extends DeliveryTestData {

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
        inTransaction(con -> {
            startSession(id);
            try {
                return context.getBean(DeliveryMgr.class).addScansToDeliveryNote(id, -1, id, -1, -1, -1, -1, -1);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        assertEquals(2, count("select sum(DELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = 980200 and SIZEDEFINITION_ID = 980201 and FINISHINGMETHOD_ID = 980202"));
        assertEquals(2, count("select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = 980200"));
        // an item's scan on the note, as the cleanroom box scan looks it up to mark its container
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("UNIQUEITEM_LINK_ID", 980202L);
        sc.addEqualCondition("PACKINGNOTE_ID", 980200L);
        sc.addEqualCondition("PRODUCT_LINK_ID", 980200L);
        assertEquals(List.of(980202L), inTransaction(con -> context.getBean(PDDeliveryScan.class).getCollection(sc)).stream().map(DeliveryScan::getID).toList());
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
}
