/*
 * Determines the route, route stop and dates that a scanned unique item is linked to, and stores
 * them in the item's UniqueItemRoute. calculateOutgoingRoute sets the outgoing route from the
 * customer's delivery scheme or from a clean-scan determination, depending on the
 * DELIVERYDETERMINATION setting. determineDeliveryDateInscan fills last-in and planned-out data
 * from a soil determination. determineAndFillRoute finds the customer's most recent route visit by
 * walking back through delivery days and schemes, then lets ScanProceduresHelper fill the
 * planned-out route. The data-layer objects held in fields load routes and stops, and the void
 * public methods change the item passed in rather than return a result.
 */
package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.scan.DTORouteVisitDate;
import obvatia.bl.scan.ScanProceduresHelper;
import obvatia.bl.scan.ScanningService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class RouteAndDateDeterminationService implements MethodObject, IABSInjectable {

    private PDUniqueItemRoute pdUniqueItemRoute;
    private PDBusinessUnit pdBusinessUnit;
    private PDRoute pdRoute;
    private PDDeliverySchemesPerStop pdDeliverySchemePerStop;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDCustomer pdCustomer;
    private PDRouteStop pdRouteStop;

    /**
     * The item's route is always replaced with a fresh one for its ID first, so nothing from a
     * previous determination survives; any setting value other than 0 or 1 leaves it empty.
     */
    public void calculateOutgoingRoute(UniqueItem uniqueItem) throws ServerArchipelException {
        uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
        int deliveryDetermination = getIntSettingValue("DELIVERYDETERMINATION");
        DTORouteVisitDate nextRouteVisitDate;
        UniqueItemRoute uniqueItemRoute;
        if (deliveryDetermination == 0) { // According to delivery scheme.
            nextRouteVisitDate = getNextRouteVisitDate(uniqueItem);
            // If no visit was found, the route is null and the out date falls back to today.
            uniqueItem.getUniqueItemRoute().setLastOutRoute(nextRouteVisitDate != null ? nextRouteVisitDate.getRoute() : null);
            uniqueItem.getUniqueItemRoute().setLastOutDate(nextRouteVisitDate != null ? nextRouteVisitDate.getVisitDate() : Date.valueOf(LocalDate.now()));
        } else if (deliveryDetermination == 1) { // According to unique items last outgoing route and date.
            // Pool items keep the fresh empty route under this setting.
            if (uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool) {
                uniqueItemRoute = determineUniqueItemRouteInfoForCleanScan(uniqueItem, uniqueItemNonPool);
                // Stored route data is loaded first so that the three last-out fields set next
                // override it, while its other fields are kept.
                if (pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getID())){
                    pdUniqueItemRoute.loadInfo(uniqueItem.getUniqueItemRoute());
                }
                uniqueItem.getUniqueItemRoute().setLastOutDate(uniqueItemRoute.getLastOutDate());
                uniqueItem.getUniqueItemRoute().setLastOutRoute(uniqueItemRoute.getLastOutRoute());
                uniqueItem.getUniqueItemRoute().setLastOutStop(uniqueItemRoute.getLastOutStop());
                if (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
                    // Loads the full route details into the route object the item now references.
                    pdRoute.load(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                }
            }
        }
    }

    /**
     * Every chain used here (business unit, plant, customer, department, product, plpc) must be
     * non-null; the determination always starts from today.
     */
    private UniqueItemRoute determineUniqueItemRouteInfoForCleanScan(UniqueItem uniqueItem, UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        long plantID;
        long customerID;
        long plpcID;
        long delPointID;
        long departmentID;
        int typeOfMerch;
        long distributionPointID;
        plantID = uniqueItem.getBusinessUnit().getPlant().getID();
        customerID = uniqueItem.getCustomer().getID();
        delPointID = ScanningService.getDeliveryPointIDForUniqueItemNonPool(uniqueItemNonPool);
        departmentID = uniqueItem.getDepartment().getID();
        typeOfMerch = uniqueItem.getProduct().getTypeOfMerchandise();
        plpcID = uniqueItem.getPlpc().getID();
        distributionPointID = uniqueItem.getDistributionPointID();
        return pdUniqueItemRoute.determineDeliveryDateRouteClean(plantID, customerID, delPointID,
                departmentID, typeOfMerch, Date.valueOf(LocalDate.now()), plpcID, distributionPointID, "N", true);
    }

    /**
     * The cast means only non-pool items can reach the lookup. Any exception, including a failed
     * cast, goes to ExceptionHandlerServer and, if that returns, yields null, which
     * calculateOutgoingRoute treats as no visit found.
     */
    private static DTORouteVisitDate getNextRouteVisitDate(UniqueItem uniqueItem) throws ServerArchipelException {
        DTORouteVisitDate result;
        try {
            result = Main.getBean(DeliverySchemeProcedures.class).getFirstVisitDateForCustomer(ScanningService.getCustomerId(uniqueItem), uniqueItem.getBusinessUnit().getPlant().getID(),
                    ScanningService.getDeliveryPointIDForUniqueItemNonPool((UniqueItemNonPool) uniqueItem), -1, 2, false);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        return result;
    }

    public void determineDeliveryDateInscan(UniqueItem uniqueItem,
                                            Date scanDate) throws ServerArchipelException {
        DeliveryInfo deliveryInfo = getDeliveryInfo(uniqueItem);
        // A customer ID of -1 comes from getDeliveryInfo when the item type or its distribution
        // point is unknown; the item's route is then left untouched.
        if (deliveryInfo.customerID() < 0) {
            return;
        }
        UniqueItemRoute determinedUniqueItemRoute = determineUniqueItemRouteForSoil(uniqueItem, deliveryInfo.customerID(), ScanningService.getDeliveryPointID(uniqueItem),
                deliveryInfo.departmentID(), scanDate, deliveryInfo.distributionPointID());
        fillUniqueItemRouteWithDeterminedUniqueItemRoute(uniqueItem, determinedUniqueItemRoute);
    }

    private void fillUniqueItemRouteWithDeterminedUniqueItemRoute(UniqueItem uniqueItem,
                                                                  UniqueItemRoute determinedUniqueItemRoute) throws ServerArchipelException {
        // Unlike the other entry points, an existing route is kept and only updated here.
        if (uniqueItem.getUniqueItemRoute() == null) {
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
        }

        // Each group is copied only when its route was determined, so an empty determination keeps
        // the item's earlier last-in or planned-out values.
        if (determinedUniqueItemRoute.getLastInRoute() != null) {
            uniqueItem.getUniqueItemRoute().setLastInDate(determinedUniqueItemRoute.getLastInDate());
            uniqueItem.getUniqueItemRoute().setLastInStop(determinedUniqueItemRoute.getLastInStop());
            uniqueItem.getUniqueItemRoute().setLastInRoute(determinedUniqueItemRoute.getLastInRoute());
        }
        if (determinedUniqueItemRoute.getPlannedOutRoute() != null) {
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(determinedUniqueItemRoute.getPlannedOutDate());
            uniqueItem.getUniqueItemRoute().setPlannedOutStop(determinedUniqueItemRoute.getPlannedOutStop());
            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(determinedUniqueItemRoute.getPlannedOutRoute());
        }
        loadPlannedOutRoute(uniqueItem);
    }

    private void loadPlannedOutRoute(UniqueItem uniqueItem) throws ServerArchipelException {
        // Loads details only for a real route; an ID of zero or less is skipped.
        if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() > 0) {
            pdRoute.load(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
        }
    }

    private static DeliveryInfo getDeliveryInfo(UniqueItem uniqueItem) {
        if (uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool) {
            return getUniqueItemNonPoolDeliveryInfo(uniqueItemNonPool);
        }
        if (uniqueItem instanceof UniqueItemPool uniqueItemPool) {
            return getUniqueItemPoolDeliveryInfo(uniqueItemPool);
        }
        return new DeliveryInfo(-1, -1, -1);
    }

    private static DeliveryInfo getUniqueItemPoolDeliveryInfo(UniqueItemPool uniqueItemPool) {
        long departmentID = -1;
        long customerID = -1;
        long distributionPointID = -1;
        // The current distribution point wins over the last known one; with neither, all three IDs
        // stay -1, which makes determineDeliveryDateInscan return early.
        if (uniqueItemPool.getDistributionPoint() != null) {
            departmentID = uniqueItemPool.getDistributionPoint().getDepartment().getID();
            customerID = uniqueItemPool.getDistributionPoint().getDepartment().getCustomer().getID();
            distributionPointID = uniqueItemPool.getDistributionPoint().getID();
        } else if (uniqueItemPool.getLastDistributionPointInfo() != null) {
            departmentID = uniqueItemPool.getLastDistributionPointInfo().getDepartment().getID();
            customerID = uniqueItemPool.getLastDistributionPointInfo().getDepartment().getCustomer().getID();
            distributionPointID = uniqueItemPool.getLastDistributionPointInfo().getID();
        }
        return new DeliveryInfo(customerID, departmentID, distributionPointID);
    }

    private static DeliveryInfo getUniqueItemNonPoolDeliveryInfo(UniqueItemNonPool uniqueItemNonPool) {
        // There are no null checks, so the wearer employment, wearer, customer, distribution point
        // and department must all be set.
        return new DeliveryInfo(uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer().getID(),
                uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getDepartment().getID(),
                uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID());
    }

    /**
     * Holds -1 for any ID that could not be found.
     */
    private record DeliveryInfo(long customerID, long departmentID, long distributionPointID) {
    }

    private UniqueItemRoute determineUniqueItemRouteForSoil(UniqueItem uniqueItem, long customerId,
                                                            long deliveryPointID, long departmentId,
                                                            Date currentDate, long distributionPointID) throws ServerArchipelException {
        // Pool items without a delayed even exchange keep this empty route, whose null routes make
        // fillUniqueItemRouteWithDeterminedUniqueItemRoute copy nothing.
        UniqueItemRoute uniqueItemRoute = new UniqueItemRoute();
        int typeOfMerch;
        typeOfMerch = uniqueItem.getProduct().getTypeOfMerchandise();
        if (uniqueItem instanceof UniqueItemNonPool) {
            uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(-1, customerId,
                    deliveryPointID, departmentId, typeOfMerch,
                    currentDate, uniqueItem.getPlpc().getID(), distributionPointID, "N");
        } else if (uniqueItem instanceof UniqueItemPool && uniqueItem.getPlpc().getDelayedEvenExchange() > 0) {
            // Pool items use the variant with the extra true flag; non-pool items do not.
            uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(-1, customerId,
                    deliveryPointID, departmentId, typeOfMerch,
                    currentDate, uniqueItem.getPlpc().getID(), distributionPointID, "N", true);
            if (ABSDateUtils.compareSQLDates(uniqueItemRoute.getPlannedOutDate(), currentDate) < 0) { // determined delivery date lies before the current date
                // The determination is repeated once, starting from the earlier planned out date,
                // and this second result is returned as is.
                uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(-1, customerId,
                        deliveryPointID, departmentId,
                        typeOfMerch, uniqueItemRoute.getPlannedOutDate(), uniqueItem.getPlpc().getID(), distributionPointID, "N", true);
            }
        }
        return uniqueItemRoute;
    }

    public void determineAndFillRoute(UniqueItem uniqueItem, Date date) throws ServerArchipelException {
        // The route is reset, then a pool item without a current distribution point adopts its
        // last one; this changes the item itself, not just this calculation.
        uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
        if (uniqueItem instanceof UniqueItemPool uniqueItemPool) {
            if (uniqueItemPool.getDistributionPoint() == null && uniqueItemPool.getLastDistributionPointInfo() != null) {
                uniqueItemPool.setDistributionPoint(uniqueItemPool.getLastDistributionPointInfo());
            }
        }
        RouteStop rs = fillInRouteAndGetRouteStop(uniqueItem, date);
        // The route stop may be null when no customer or no stop was found; the last flag is true
        // only when the delayed even exchange is exactly 1.
        getBean(ScanProceduresHelper.class).fillPlannedOutRoute(uniqueItem, rs, ScanningService.getCustomer(uniqueItem), Date.valueOf(LocalDate.now()),
                uniqueItem.getPlpc(), uniqueItem.getPlpc() != null && uniqueItem.getPlpc().getDelayedEvenExchange() == 1);
    }

    private RouteStop fillInRouteAndGetRouteStop(UniqueItem uniqueItem, Date date) throws ServerArchipelException {
        long customerID;
        DateRouteAndRouteStopDTO dateRouteAndRouteStop;
        customerID = ScanningService.getCustomerId(uniqueItem);
        // Items without a customer get no last-in data and a null route stop.
        if (customerID <= 0) {
            return null;
        }
        // Route lookups use the plant of the item's business unit.
        long routePlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(uniqueItem.getBusinessUnit().getID());
        int typeOfMerch = uniqueItem.getProduct().getTypeOfMerchandise();
        // The returned route is null when no visit was found, so the last-in route can stay null
        // while the date is still set.
        dateRouteAndRouteStop = getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerch,
                ScanningService.getDeliveryPointID(uniqueItem), routePlantID);
        uniqueItem.getUniqueItemRoute().setLastInRoute(dateRouteAndRouteStop.getRoute());
        uniqueItem.getUniqueItemRoute().setLastInDate(dateRouteAndRouteStop.getDate());
        return dateRouteAndRouteStop.getRouteStop();
    }

    /**
     * Searches backwards from date for the most recent visit day. Such a day is one of the
     * customer's delivery days for the merchandise type, falls in a week in which at least one of
     * the customer's delivery schemes delivers, and has a route stop for that scheme and weekday.
     * With no stops, schemes or delivery days, only date is set and route and stop stay null.
     */
    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, int typeOfMerchandise, long deliveryPointID,
                                                                                long plantID) throws ServerArchipelException {
        DateRouteAndRouteStopDTO dateRouteAndRouteStop = new DateRouteAndRouteStopDTO();

        boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, plantID) != 0;
        if (!hasStops) {
            dateRouteAndRouteStop.setDate(date);
            return dateRouteAndRouteStop;
        }
        List<CustomerDeliveryScheme> deliverySchemes = pdCustomerDeliveryScheme.loadAll(customerID, false);
        if (ABSCollectionsUtils.isEmpty(deliverySchemes)) {
            dateRouteAndRouteStop.setDate(date);
            return dateRouteAndRouteStop;
        }
        List<DeliveryDay> deliveryDays = pdCustomer.getAllDeliveryDays(customerID, typeOfMerchandise);
        if (ABSCollectionsUtils.isEmpty(deliveryDays)) {
            dateRouteAndRouteStop.setDate(date);
            return dateRouteAndRouteStop;
        }
        // getDateActive is read on both exits from the loop, so this active customer record must
        // be found.
        Customer customer = pdCustomer.getCustomerInfoForActive(customerID);
        int startYear = ABSDateUtils.getYearNumber(date);
        int currentYear = -1;
        int currentWeek = -1;
        int year;
        int week;
        byte dayOfWeek;
        List<RouteStop> routeStop;
        Set<Long> currentDelSchemeIDs = new HashSet<>();
        Date startDate = date;
        java.util.Date customerDateActive;
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Set<Byte> allowedDays = deliveryDays.stream().map(Day::getDayNumber).collect(Collectors.toSet());
        while (true) {
            // Bounds the search: starting in year Y, the loop ends on the first date in year Y-3
            // and returns the later of the customer's active date and the start date, without a
            // route.
            if (ABSDateUtils.getYearNumber(date) < startYear - 2) {
                customerDateActive = customer.getDateActive();
                dateRouteAndRouteStop.setDate(customerDateActive.after(startDate) ? customer.getDateActive() : startDate);
                return dateRouteAndRouteStop;
            }
            dayOfWeek = (byte) ABSDateUtils.getABSDayOfWeek(date);
            // Days that are not delivery days are skipped one at a time.
            if (!allowedDays.contains(dayOfWeek)) {
                date = ABSDateUtils.getDatePlusDays(date, -1);
                continue;
            }
            year = ABSDateUtils.getYearNumberOfWeek(date);
            week = ABSDateUtils.getWeekNumber(date);
            // Scheme IDs are recomputed only when the walk crosses into another week, so each
            // week's schemes are checked once rather than once per day.
            if (year != currentYear || week != currentWeek) {
                currentYear = year;
                currentWeek = week;
                currentDelSchemeIDs.clear();
                for (DeliveryScheme ds : deliverySchemes) {
                    // Skips an ID already accepted for this week, so a scheme listed twice is
                    // evaluated once.
                    if (!currentDelSchemeIDs.contains(ds.getID())) {
                        if (deliverySchemeProcedures.isWeekDeliveryWeek(year, week,
                                ds.getFrequency(), ds.getOffsetWeek())) {
                            currentDelSchemeIDs.add(ds.getID());
                        }
                    }
                }
            }
            // No scheme delivers this week, so the remaining earlier days of the week are skipped
            // by jumping to the day before its first day.
            if (currentDelSchemeIDs.isEmpty()) {
                date = ABSDateUtils.getDateFirstDayOfWeek(date);
                date = ABSDateUtils.getDatePlusDays(date, -1);
                continue;
            }
            // HashSet iteration order is not defined, so when several schemes have stops on this
            // day the one used is not fixed; the first stop in its list is taken.
            for (Long l : currentDelSchemeIDs) {
                long currentDelSchemeID = l;
                routeStop = getRouteStops(customerID, date, deliveryPointID, currentDelSchemeID, dayOfWeek);
                if (ABSCollectionsUtils.isNotEmpty(routeStop)) {
                    RouteStop rs = routeStop.get(0);
                    customerDateActive = customer.getDateActive();
                    // If the customer became active after the found day, route and stop are
                    // cleared and the active date is reported instead.
                    dateRouteAndRouteStop.setRoute(customerDateActive.after(date) ? null : rs.getRoute());
                    dateRouteAndRouteStop.setDate(customerDateActive.after(date) ? customer.getDateActive() : date);
                    dateRouteAndRouteStop.setRouteStop(customerDateActive.after(date) ? null : rs);
                    return dateRouteAndRouteStop;
                }
            }
            // No scheme had a stop on this day, so the walk moves one day back.
            date = ABSDateUtils.getDatePlusDays(date, -1);
        }
    }

    /**
     * Tries stops for the given delivery point first; if both queries are empty, the empty second
     * result is returned and the caller moves on to the next scheme or day.
     */
    private List<RouteStop> getRouteStops(long customerID, Date date, long deliveryPointID,
                                          long currentDelSchemeID, byte dayOfWeek) throws ServerArchipelException {
        List<RouteStop> routeStop;
        routeStop = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID,
                currentDelSchemeID, dayOfWeek, deliveryPointID, date);
        if (ABSCollectionsUtils.isEmpty(routeStop)) {
            // no stops for the delivery point, fall back to the customer's general stops
            routeStop = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID,
                    currentDelSchemeID, dayOfWeek, -2, date);
        }
        return routeStop;
    }
}
