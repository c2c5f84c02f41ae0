/*
 * Each public method resolves request numbers and codes step by step: customer, then department,
 * then distribution point, then the product list per distribution point, then the line. Missing
 * mandatory values throw RestBadRequestException, and missing, inactive or duplicate records throw
 * RestPreconditionFailedException with an error code. Add mode builds a new object that must not
 * exist yet. Modify mode loads the stored one and overwrites only the values the request gives.
 * The standard delivery line methods all pass through findLine. The day amount methods then read
 * the stored amounts into the line with amountOfDay before checking or changing them.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.CPLStandardDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.GetStandardDeliveryLineInstructionRequestDTO;
import obvatia.rest.gateway.dtos.GetStandardDeliveryLineRequestDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInfoDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionTypeAllDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineTypeDTO;
import obvatia.rest.gateway.dtos.UniqueProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Builds the consumption point logistics objects of the gateway's requests (standard deliveries,
 * product lists per distribution point, standard delivery lines and their amounts per day, the
 * "instructions"), found by the request's customer, department and distribution point numbers and
 * product, size, finishing method and delivery scheme codes, and checked as DistributionPointRestService
 * checks them. The caller stores what is returned.
 */
@Service
public class ConsumptionPointLogisticsRestService extends GenericService {

    /**
     * Loads and checks products per distribution point, customer product combinations and seasons.
     */
    private DistributionPointRestService distributionPointRestService;
    /**
     * Resolves customers, departments, distribution points, dates and transport articles from
     * request values.
     */
    private RestServicesCommonMethods servicesUtils;
    private PDStandardDelivery pdStandardDelivery;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDStockCountScheduleDist pdStockCountScheduleDist;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    /** The standard delivery of the distribution point with the sequence number (1 when none is given), with the request's plant department and transport article. */
    public StandardDelivery getStandardDeliveryFromRequest(CPLStandardDeliveryTypeDTO request) throws ServerArchipelException, RestWebServicesException {
        // Each lookup is scoped by the one before it: the department by the customer's ID, the
        // distribution point by the department's ID.
        Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
        // A missing department or distribution point number is passed on as 0 by number().
        Department department = servicesUtils.retrieveDepartmentFromRequest(number(request.getDepartmentNumber()), customer.getID());
        DistributionPoint distributionPoint = servicesUtils.retrieveDistributionPointFromRequest(number(request.getDistributionPointNumber()), department.getID());
        // A null sequence number means 1, so a request without one gets the distribution point's
        // first standard delivery.
        byte sequenceNumber = request.getSequenceNumber() == null ? 1 : request.getSequenceNumber().byteValue();
        StandardDelivery standardDelivery = pdStandardDelivery.getDeliveryStandard(distributionPoint.getID(), sequenceNumber);
        // CUS117 when the distribution point has no standard delivery with that sequence number.
        if (standardDelivery == null) {
            throw new RestPreconditionFailedException("CUS117");
        }
        // A null or empty plant department code leaves the stored plant department as it is.
        if (request.getPlantDepartmentCode() != null && !request.getPlantDepartmentCode().isEmpty()) {
            // a plant department of the plant of the customer's default business unit
            long plantDepartmentID = DbUtils.queryLong(-1, "select PD.PLANTDEPARTMENT_ID from PLANTDEPARTMENT PD join BUSINESSUNIT BU on BU.PLANT_ID = PD.PLANT_ID"
                    + " join CUSTOMER C on C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID where PD.CODE = ? and C.CUSTOMER_ID = ?", request.getPlantDepartmentCode(),
                    customer.getID());
            // A result below zero, such as the -1 passed to queryLong as its first argument, is
            // reported as CUS091.
            if (plantDepartmentID < 0) {
                throw new RestPreconditionFailedException("CUS091");
            }
            // Only the ID is set; the plant department object is not loaded here.
            standardDelivery.setPlantDepartment(new PlantDepartment(plantDepartmentID));
        }
        long transportArticleID = servicesUtils.validateTransportArticle(request.getTransportArticleCode());
        // Only a positive ID replaces the transport article; zero or less leaves the stored one.
        if (transportArticleID > 0) {
            standardDelivery.setTransportArticle(new TransportArticle(transportArticleID));
        }
        return standardDelivery;
    }

    /**
     * The product list per distribution point of the request. Add mode: it must not exist yet and the customer's product list must hold
     * the product, size and finishing method today; count sequence, ordering method and holiday usage factor default as for the
     * automatically added ones. Modify mode: the stored one (active customer, department and distribution point), with the given values.
     */
    public ProductListPerDistributionPoint getProductListPerDistributionPointFromRequest(ProductListPerDistributionPointTypeDTO request, boolean isAddMode)
            throws Exception {
        UniqueProductListPerDistributionPointTypeDTO unique = unique(request.getUniqueProductListPerDistributionPoint());
        // The second argument is true only in modify mode, so only modify mode requires an active
        // customer, department and distribution point.
        ProductListPerDistributionPoint plpdp = distributionPointRestService.validateAndLoadPLPDP(unique, !isAddMode);
        if (isAddMode) {
            // An ID above 0 means the combination is already stored, which add mode refuses with
            // ABS001.
            if (plpdp.getID() > 0) {
                throw new RestPreconditionFailedException("ABS001");
            }
            // Checked against today's date, not a date from the request.
            distributionPointRestService.validateCustProdSizeFinMethodCombination(plpdp.getDistributionPoint().getDepartment().getCustomer().getID(),
                    plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID(), Date.valueOf(LocalDate.now()));
            long distributionPointID = plpdp.getDistributionPoint().getID();
            // The default count sequence is one past the distribution point's highest, e.g. a
            // highest of 4 gives 5; the result is cast to short.
            plpdp.setCountSequence((short) (request.getCountSequence() != null ? request.getCountSequence()
                    : pdProductListPerDistributionPoint.getMaxCountSequence(distributionPointID) + 1));
            // The default ordering method is 1 when isDistribuionPointCounted is true for the
            // distribution point, otherwise 2.
            plpdp.setOrderingMethod((byte) (request.getOrderingMethod() != null ? request.getOrderingMethod()
                    : pdStockCountScheduleDist.isDistribuionPointCounted(distributionPointID) ? 1 : 2));
            // The default holiday usage factor is 100.
            plpdp.setHolydayUsageFactor(request.getHolidayUsageFactor() != null ? request.getHolidayUsageFactor() : 100);
            return plpdp;
        }
        // Modify mode changes only the values the request gives; null ones keep the stored values.
        if (request.getCountSequence() != null) {
            plpdp.setCountSequence(request.getCountSequence().shortValue());
        }
        if (request.getOrderingMethod() != null) {
            plpdp.setOrderingMethod(request.getOrderingMethod().byteValue());
        }
        if (request.getHolidayUsageFactor() != null) {
            plpdp.setHolydayUsageFactor(request.getHolidayUsageFactor());
        }
        return plpdp;
    }

    /** The stored standard delivery line that the request names. */
    public StandardDeliveryLine getStandardDeliveryLineFromRequest(GetStandardDeliveryLineRequestDTO request) throws Exception {
        // Read lookup: findLine runs with neither the active check nor add mode.
        return findLine(request.getStandardDeliveryLine(), false, false);
    }

    /**
     * The standard delivery line of the request, with its inactive date (the maximum date when a new line has none) and fixed rent
     * quantity. Add mode: a new line of the distribution point's standard delivery; modify mode: the stored one.
     */
    public StandardDeliveryLine getStandardDeliveryLineFromRequest(StandardDeliveryLineTypeDTO request, boolean isAddMode) throws Exception {
        // Write lookup, so inactive customers, departments and distribution points are refused.
        StandardDeliveryLine line = findLine(request.getStandardDeliveryLine(), true, isAddMode);
        if (request.getDateInactive() != null) {
            Date dateInactive = servicesUtils.validateDate(request.getDateInactive());
            // A compare result above 0 means the active date is later than the inactive date,
            // which fails with ABS004; equal dates pass.
            if (ABSDateUtils.compareSQLDates(line.getDateActive(), dateInactive) > 0) {
                throw new RestPreconditionFailedException("ABS004");
            }
            line.setDateInactive(dateInactive);
        } else if (isAddMode) {
            line.setDateInactive(ABSDateUtils.getABSMaxDate());
        }
        // Null keeps the quantity the line already has, whether it was loaded or newly created.
        if (request.getFixedRentQuantity() != null) {
            line.setFixedRentQuantity(request.getFixedRentQuantity());
        }
        return line;
    }

    /** The stored standard delivery line that the request names, which must have an amount on the request's day. */
    public StandardDeliveryLine getStandardDeliveryLineInstructionFromRequest(GetStandardDeliveryLineInstructionRequestDTO request) throws Exception {
        StandardDeliveryLine line = findLine(request.getStandardDeliveryLine(), false, false);
        // day() rejects numbers outside 1 to 7 before any lookup; a line with no amount on that
        // day gives ABS002.
        if (amountOfDay(line, day(request.getDayNumber())) == null) {
            throw new RestPreconditionFailedException("ABS002");
        }
        return line;
    }

    /**
     * The stored standard delivery line of the request with the request's amount on its day (ABS day number 1 Monday ... 7 Sunday).
     * Add mode: the line must have no amount on that day yet; modify mode: it must have one.
     */
    public StandardDeliveryLine getStandardDeliveryLineInstructionFromRequest(StandardDeliveryLineInstructionTypeAllDTO request, boolean isAddMode)
            throws Exception {
        // Add mode here adds a day amount to a stored line, not a new line, so findLine always
        // runs in modify mode.
        StandardDeliveryLine line = findLine(request.getStandardDeliveryLine(), true, false);
        // A missing day number becomes 0, which day() rejects with DAY001.
        int dayNumber = day(request.getDayNumber() == null ? 0 : request.getDayNumber());
        // The amount is required in both modes.
        if (request.getAmount() == null) {
            throw new RestPreconditionFailedException("CPL063");
        }
        // amountOfDay also fills the line's amounts from the store, which the add below then
        // extends.
        AmountPerDay amount = amountOfDay(line, dayNumber);
        if (isAddMode && amount != null) {
            throw new RestPreconditionFailedException("ABS001");
        }
        if (!isAddMode && amount == null) {
            throw new RestPreconditionFailedException("ABS002");
        }
        // Add mode appends a new amount for the day to the loaded list; modify mode changes the
        // loaded amount in place, and the line carries both to the caller.
        if (amount == null) {
            line.getAllAmounts().add(new AmountPerDay(dayNumber, request.getAmount()));
        } else {
            amount.setAmount(request.getAmount());
        }
        return line;
    }

    /**
     * The standard delivery line of the distribution point's standard delivery (sequence 1) for the product list per distribution point,
     * delivery scheme and active date of the request, checked as the delivery stops check it, with its product lists and delivery scheme
     * set; a given season code sets its season. forWrite: customer, department and distribution point must be active. isAddMode: a new
     * line, which must not exist yet; otherwise the stored one.
     */
    private StandardDeliveryLine findLine(StandardDeliveryLineInfoDTO info, boolean forWrite, boolean isAddMode) throws Exception {
        // A missing block is replaced by an empty one, so the checks below report the missing
        // fields instead of failing on null.
        if (info == null) {
            info = new StandardDeliveryLineInfoDTO();
        }
        // The product list key is checked for its mandatory fields first, then the scheme code
        // (CPL057), then the active date (CPL038).
        UniqueProductListPerDistributionPointTypeDTO unique = unique(info.getUniqueProductListPerDistributionPoint());
        if (info.getDeliverySchemeCode() == null || info.getDeliverySchemeCode().isEmpty()) {
            throw new RestBadRequestException("CPL057");
        }
        if (info.getDateActive() == null) {
            throw new RestBadRequestException("CPL038");
        }
        // The same validated date checks the customer's product list and then finds the line.
        Date dateActive = servicesUtils.validateDate(info.getDateActive());
        ProductListPerDistributionPoint plpdp = distributionPointRestService.validateAndLoadPLPDP(unique, forWrite);
        // The product list per distribution point must already be stored in both modes; only the
        // line itself may be new.
        if (plpdp.getID() <= 0) {
            throw new RestPreconditionFailedException("CPL050");
        }
        long customerID = plpdp.getDistributionPoint().getDepartment().getCustomer().getID();
        // The customer's product list must hold the combination on the line's active date, not
        // today.
        ProductListPerCustomer plpc = distributionPointRestService.validateCustProdSizeFinMethodCombination(customerID, plpdp.getProduct().getID(),
                plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID(), dateActive);
        long deliverySchemeID;
        // getIDByCode signals an unknown scheme code with ExhaustedResultSetException, which is
        // reported as CUS043.
        try {
            deliverySchemeID = HelperService.getIDByCode("DELIVERYSCHEME", "CODE", "DELIVERYSCHEME_ID", info.getDeliverySchemeCode());
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("CUS043");
        }
        // The scheme must also be set up for this customer, or CPL008.
        if (!pdCustomerDeliveryScheme.isCustomerDeliverySchemeDefined(customerID, deliverySchemeID)) {
            throw new RestPreconditionFailedException("CPL008");
        }
        // Lines always belong to standard delivery sequence 1, unlike
        // getStandardDeliveryFromRequest, which uses the request's sequence.
        StandardDelivery standardDelivery = pdStandardDelivery.getDeliveryStandard(plpdp.getDistributionPoint().getID(), (byte) 1);
        if (standardDelivery == null) {
            throw new RestPreconditionFailedException("CUS117");
        }
        // A line is identified by standard delivery, product list per distribution point, active
        // date and delivery scheme; the default -1 or any result of 0 or below means no such line.
        long lineID = DbUtils.queryLong(-1, "select STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE where STANDARDDELIVERY_ID = ? and PRODUCTLISTPERDISTRIBPOINT_ID = ?"
                + " and DATEACTIVE = ? and DELIVERYSCHEME_ID = ?", standardDelivery.getID(), plpdp.getID(), dateActive, deliverySchemeID);
        StandardDeliveryLine line;
        // Add mode refuses an existing key with ABS001 and starts a new line; modify mode reports
        // a missing line as CPL024 and loads the stored one.
        if (isAddMode) {
            if (lineID > 0) {
                throw new RestPreconditionFailedException("ABS001");
            }
            line = new StandardDeliveryLine();
            line.setStandardDelivery(standardDelivery);
            line.setDateActive(dateActive);
        } else {
            if (lineID <= 0) {
                throw new RestPreconditionFailedException("CPL024");
            }
            line = new StandardDeliveryLine(lineID);
            pdStandardDeliveryLine.loadInfo(line);
        }
        // Built from the ID and the request's code only, without loading the scheme.
        CustomerDeliveryScheme deliveryScheme = new CustomerDeliveryScheme(deliverySchemeID);
        deliveryScheme.setCode(info.getDeliverySchemeCode());
        line.setDeliveryScheme(deliveryScheme);
        // These links are set on new and loaded lines alike.
        line.setProductListPerDistrPoint(plpdp);
        line.setProductListPerCustomer(plpc);
        // validateSeason receives the add mode flag; a null result leaves the line's season as it
        // is, so a loaded line keeps its stored season.
        Season season = distributionPointRestService.validateSeason(info.getSeasonCode(), plpc.getID(), isAddMode);
        if (season != null) {
            line.setSeason(season);
        }
        return line;
    }

    /** The line's stored amount of the day, null when it has none; the stored amounts are read into the line. */
    private AmountPerDay amountOfDay(StandardDeliveryLine line, int dayNumber) throws ServerArchipelException {
        AmountPerDay ofDay = null;
        // The loop does not stop at a match, so if two amounts share a day, the last one is
        // returned.
        for (AmountPerDay amount : pdStandardDeliveryLine.loadAmounts(line)) {
            if (amount.getDayNumber() == dayNumber) {
                ofDay = amount;
            }
        }
        return ofDay;
    }

    /**
     * Accepts 1 to 7 and returns it as an int; 0 or 8, for example, throws DAY001 with the
     * rejected number as its argument.
     */
    private static int day(long dayNumber) throws RestPreconditionFailedException {
        if (dayNumber < 1 || dayNumber > 7) {
            throw new RestPreconditionFailedException("DAY001", dayNumber);
        }
        return (int) dayNumber;
    }

    /** The request's product list per distribution point, its mandatory fields checked. */
    private static UniqueProductListPerDistributionPointTypeDTO unique(UniqueProductListPerDistributionPointTypeDTO unique) throws RestBadRequestException {
        // A missing key is replaced by an empty one, so the mandatory field check reports it
        // instead of failing on null.
        if (unique == null) {
            unique = new UniqueProductListPerDistributionPointTypeDTO();
        }
        DistributionPointRestUtils.validateMandatoryFieldsForUniquePLPDPType(unique);
        return unique;
    }

    /**
     * Null becomes 0, which then goes to the lookup as the number.
     */
    private static long number(Long number) {
        return number == null ? 0 : number;
    }
}
