package obvatia.bl.scan;

import obvatia.bl.contract.ContractService;
import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFlag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.price.GenericPrice;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResValSchemePerPLPCReasonCode;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ReturnToStockService extends GenericService {
	private ContractService contractService;
	private ScanService scanService;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
    private PDReasonCode pdReasonCode;
    private PDReceiveInStockHistory pdReceiveInStockHistory;
    private PDWearerEmployment pdWearerEmployment;
    private PDDistributionPoint pdDistributionPoint;
    private PDUniqueItem pdUniqueItem;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Fills DTOUniqueItemReturnToStock with residual value percentage, replacement value and age in weeks for given unique item.
     *
     * @param dtoUi DTOUniqueItemReturnToStock.
     * @return DTOUniqueItemReturnToStock with residual value percentage, replacement value and age in weeks for given unique item.
     * @throws ServerArchipelException
     */
    public DTOUniqueItemReturnToStock fillDeterminedValues(DTOUniqueItemReturnToStock dtoUi) throws ServerArchipelException {
        //SETUP BUSINESS OBJECTS
        UniqueItem ui = dtoUi.getUniqueItem();
        // Age is set before the PLPC lookup so the DTO carries it even when no PLPC is found and
        // the method returns early with zero prices.
        dtoUi.setAgeInWeeks(determineAgeInWeeks(ui, null, true));
        //DETERMINE PLPC
        ProductListPerCustomer plpc = determinePLPCForResidual(ui, determineCustomerID(ui));
        // No customer id above zero, or a failed lookup, gives a null PLPC; replacement price and
        // residual percentage are then both forced to 0.
        if (plpc == null) {
            dtoUi.setReplacementPrice(0);
            dtoUi.setResidualValuePercentage(0);
            return dtoUi;
        }
        //SETUP RVS AND REPLACEMENT PRICE
        ReasonCode rc = null;
        // Reason-code-specific schemes apply only when the company short name matches the BNL
        // customer code, compared ignoring case; otherwise rc stays null and the PLPC's own scheme
        // is used.
        if (CustomerCode.BNL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
            rc = getDefaultReasonCodeFromFlags(ui);
        }
        ResidualValueScheme rvs = determineResidualValueScheme(rc, plpc);
        // The chosen scheme is stored on the PLPC because determineResidualValuePercentage reads
        // it back from dtoUi.getResidualPlpc().
        plpc.setResidualValueScheme(rvs);
        //DTO TO HOLD RVS AND REPLACEMENT PRICE FOR UI
        dtoUi.setResidualPlpc(plpc);
        //AT THIS POINT WE HAVE DETERMINED:
        //1. UI AGE IN WEEKS
        //2. SCHEME
        //3. PLPC

        //DETERMINE REPLACEMENT PRICE
        dtoUi.setReplacementPrice(determineReplacementPrice(ui, plpc, rvs, null));

        //DETERMINE RESIDUAL VALUE
        dtoUi.setResidualValuePercentage(determineResidualValuePercentage( dtoUi, null));
        return dtoUi;
    }

    /**
     * Finds reason code as assigned default reason code to one of flags that are connected to given unique item.
     *
     * @param ui UniqueItem.
     * @return ReasonCode or null if none found.
     */
	public ReasonCode getDefaultReasonCodeFromFlags(UniqueItem ui) {
        // Entries may be UniqueItemFlag or WearerFlag; both are treated as Flag and only their
        // start dates differ in source.
        List allFlags = ui.getAllUniqueItemFlags();
        ReasonCode rc = null;
        if (allFlags != null && !allFlags.isEmpty()) {
            // Lower priority numbers win, so 999 acts as a ceiling; a flag with priority 999 or
            // higher can only win on a later start date.
            short highestFlagPriority = 999;
            Date mostRecentFlagStartDate = ABSDateUtils.getABSMinDate();
            Flag f = null;
            // flagStartDate is not reset per flag, so a flag of neither subtype reuses the date of
            // the previous flag in the loop.
            Date flagStartDate = null;
            boolean thisIsTheOne = false;
            for (Iterator it = allFlags.iterator(); it.hasNext(); ) {
                f = (Flag) it.next();
                if (f.getDefaultReasonCode() != null) {
                    if (f instanceof UniqueItemFlag) {
                        flagStartDate = ((UniqueItemFlag) f).getStartDate();
                    }
                    if (f instanceof WearerFlag) {
                        flagStartDate = ((WearerFlag) f).getStartDate();
                    }
                    // A flag wins on a strictly lower priority, or on equal priority with a
                    // strictly later start date; for example priorities 2 and 2 with start dates
                    // in March and May pick the May flag.
                    thisIsTheOne = (f.getPriority() < highestFlagPriority) || ((f.getPriority() == highestFlagPriority) && (ABSDateUtils.compareSQLDates(flagStartDate, mostRecentFlagStartDate) > 0));
                    if (thisIsTheOne) {
                        rc = f.getDefaultReasonCode();
                        highestFlagPriority = f.getPriority();
                        mostRecentFlagStartDate = flagStartDate;

                        if (rc != null) {
                            try {
                                // Load failures are only logged, so the returned reason code may
                                // lack its details.
                                pdReasonCode.loadDetails(rc);
                            } catch (Exception e) {
                            	ExceptionHandlerServer.handleWithLogOnly( e, e.getMessage());
                            }
                        }

                    }
                }
            }
        }
        return rc;
    }

    /**
     * Determines residual value percentage based on selection in dto and reference date.
     * If no reference date is given and the unique item already has a residual value (without residual value history module), that value is returned.
     * The value is determined based on the age of given UniqueItem. The age is determined based on the residual value scheme and according PLPC.
     * If the PLPC or scheme is not present or an error occurs then a 0 is returned.
     *
     * @param dtoUi        DTOUniqueItemReturnToStock.
     * @param referenceDate Date.
     * @return double, the residual value percentage.
     * @throws ServerArchipelException If business error occurs on retrieving properties.
     */
    public double determineResidualValuePercentage(DTOUniqueItemReturnToStock dtoUi, Date referenceDate) throws ServerArchipelException {
        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

        UniqueItem ui = dtoUi.getUniqueItem();
        // Without the residual value history module and without a reference date, a stored
        // positive residual value on the item takes precedence over any scheme calculation.
        if (referenceDate == null && ui.getResidualValue() > 0 && !hasResidualValueHistory) {
            return ui.getResidualValue();
        }
        ProductListPerCustomer plpc = dtoUi.getResidualPlpc();
        // The PLPC's customer is used only when both its id and customer id are non-negative;
        // otherwise the customer is derived from the item itself.
        long customerId = (plpc.getID() >= 0 && plpc.getCustomerID() >= 0) ? plpc.getCustomerID() : determineCustomerID(ui);

        int age = 0;
        try {
            if (customerId < 0) {
                // With no customer at all the result can be 100, 0 or -1, as described on
                // getResidualValueForMissingUICust.
                return getResidualValueForMissingUICust(ui);
            } else {
                ResidualValueScheme rvs = plpc.getResidualValueScheme();
                // A missing or unsaved scheme (id below zero) triggers a fresh PLPC lookup; if
                // that also yields no scheme the percentage is 0.
                if (rvs == null || rvs.getID() < 0) {
                    plpc = determinePLPCForResidual(ui, customerId);
                    if (plpc != null && plpc.getResidualValueScheme() != null) {
                        rvs = plpc.getResidualValueScheme();
                    } else {
                        return 0.0;
                    }
                }
                double replacementPrice = dtoUi.getReplacementPrice();
                // Calculation basis 3 delegates to the scan procedures; a negative replacement
                // price on the DTO means it still has to be determined here.
                if (rvs.getCalculationBasis() == 3) {
                    if (replacementPrice < 0) {
                        if (plpc.getCustomer() == null || plpc.getCustomer().getID() <= 0) {
                            plpc.setCustomer(new Customer(customerId));
                        }
                        replacementPrice = determineReplacementPrice(ui, plpc, rvs, referenceDate);
                    }
                    List<Double> values;
                    if (referenceDate == null) {
                        values = scanService.getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, null, hasResidualValueHistory);
                    } else {
                        values = scanService.getScanProcedures().calculateResidualValueForDate(rvs, ui, replacementPrice, hasResidualValueHistory, referenceDate);
                    }

                    // Index 1 of the returned list holds the percentage; the list must have at
                    // least two entries.
                    return values.get(1).doubleValue();
                } else {
                    age = getItemAgeAtDate(rvs, ui, referenceDate);
                    // A zero age (new item, zero washes or no fixed info) always yields 100%.
                    if (age == 0) {
                        return 100.0;
                    }

                    // No scheme definition covering this age yields 0%.
                    ResValSchemeDefinition def = rvs.getProperDefinition(age);
                    if(def==null){
                        return 0.0;
                    }
                    return def.getCalculatedValue(age);
                }
            }
        } catch (Exception e) {
        	// Any failure is handled here and falls through to a 0% result.
        	ExceptionHandler.handle(e);
        }
        return 0.0;
    }

    /**
     * Returns the residual value percentage for a unique item without customer:
     * 100% for a pool item without related and last customer, 0% for other items without related customer info,
     * otherwise -1.
     *
     * @param ui UniqueItem.
     * @return double.
     */
    public double getResidualValueForMissingUICust(UniqueItem ui) {
        double value = -1;
        if (ui.getCustomer() == null) {
            // Only a pool item with no related customer and no last customer counts as a
            // full-value item; a pool item with a last customer keeps -1.
            if (ui.getPoolItem() == 1 && ui.getRelatedCustomer() == null) {
                if (ui.getLastCustomer() == null) {
                    value = 100.0;
                }
            } else {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Returns customer id for given unique item.
     *
     * @param ui UniqueItem
     * @return long, customer id.
     * @throws ServerArchipelException
     */
    public long determineCustomerID(UniqueItem ui) throws ServerArchipelException {
        long customerId = -1;

        // For pool items without a related customer, the last customer takes priority over the
        // current customer.
        if (ui.getPoolItem() == 1 && ui.getRelatedCustomer() == null && ui.getLastCustomer() != null) {
            customerId = ui.getLastCustomer().getID();
        }
        if (customerId == -1 && ui.getCustomer() != null) {
            customerId = ui.getCustomer().getID();
        }

        // Status code "10" is the same code determineAgeInWeeks treats as in stock; only then is
        // the customer taken from the last wearer employment, or else from the last distribution
        // point.
        if (customerId == -1 && ui.getStatus().getCode().equals("10")) {
            if (ui.getLastWearerEmpLink() != null && ui.getLastWearerEmpLink().getWearerEmployment() != null) {
                WearerEmployment we = ui.getLastWearerEmpLink().getWearerEmployment();
                pdWearerEmployment.loadRelatedInfo(we);
                if (we.getWearer() != null) {
                    // Assumes a loaded wearer always has a customer.
                    customerId = we.getWearer().getCustomer().getID();
                }
            } else if (ui.getLastDistributionPoint() != null) {
                customerId = pdDistributionPoint.getCustomerOfDistributionPoint(ui.getLastDistributionPoint().getID());
            }
        }
        return customerId;
    }

    /**
     * Returns PLPC according to current date, unique item and customer id.
     *
     * @param ui UniqueItem.
     * @param customerID long.
     * @return ProductListPerCusomter, with residual value scheme loaded.
     */
    public ProductListPerCustomer determinePLPCForResidual(UniqueItem ui, long customerID) {
        // Customer ids of zero or below are treated as unknown and give no PLPC.
        if (customerID <= 0) {
            return null;
        } else {
            return determinePLPCForResidual(ui, customerID, null);
        }
    }

    public ProductListPerCustomer determinePLPCForResidual(UniqueItem ui, long customerID, ProductListPerCustomer plpcForUnqOrPackProd) {
        ProductListPerCustomer plpc = null;
        try {
            long productId = -1;
            long sizeId = -1;
            long fmId = -1;

            WearerInventory uiWi = null;
            if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null) {
                uiWi = ((UniqueItemNonPool) ui).getWearerInventory();
            }
            // A substitute product is used only when both product and size are present; the
            // finishing method then still comes from the item itself.
            if (ui.getSubstituteProduct() != null && ui.getSubstituteSizeDefinition() != null) {
                productId = ui.getSubstituteProduct().getID();
                sizeId = ui.getSubstituteSizeDefinition().getID();
            } else {
                // Wearer inventory values override the item's own product, size and finishing
                // method when set.
                productId = uiWi != null && uiWi.getProduct() != null ? uiWi.getProduct().getID() : ui.getProduct().getID();
                sizeId = uiWi != null && uiWi.getSizeDefinition() != null ? uiWi.getSizeDefinition().getID() : ui.getSizeDefinition().getID();
                fmId = uiWi != null && uiWi.getFinishingMethod() != null ? uiWi.getFinishingMethod().getID() : -1;
            }
            if (fmId == -1) {
                fmId = ui.getFinishingMethod() != null ? ui.getFinishingMethod().getID() : -1;
            }
            // The PLPC is always looked up for today, independent of any reference date.
            plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(Date.valueOf(LocalDate.now()), customerID, productId, sizeId, fmId, plpcForUnqOrPackProd);
        } catch (Exception e) {
        	ExceptionHandler.handle(e);
        }

        return plpc;
    }

    /**
     * Determines age of given UniqueItem. Age is determined on the basis of unique item fixed info and if no fixed info then the age will be 0.
     *
     * @param ui                            UniqueItem
     * @param referenceDate                 Reference date to check age of item instead current.
     * @param computeDaysInCirculationTotal Boolean - should days in circulation before the last issue be included.
     * @return int - age.
     */
    public int determineAgeInWeeks(UniqueItem ui, Date referenceDate, boolean computeDaysInCirculationTotal) {
        int ageInWeeks = 0;
        UniqueItemFixedInfo uifi = ui.getUniqueItemFixedInfo();
        if (uifi != null) {
            // Days in circulation before the last issue are added only when requested.
            double ageInDays = computeDaysInCirculationTotal ? uifi.getDaysInCircPrevIssue() : 0;
            boolean inStock = Optional.ofNullable(ui.getStatus()).map(Status::getCode).map(code -> code.equals("10")).orElse(false);
            // Items in stock do not age; only time since the last issue counts while the item is
            // out.
            if (!inStock) {
                ageInDays += ABSDateUtils.getDaysBetween(uifi.getLastIssueDate(), referenceDate == null ? Date.valueOf(LocalDate.now()) : referenceDate);
            }
            // Partial weeks round up: 8 days gives 2 weeks, 0 days gives 0.
            ageInWeeks = (int) Math.ceil(ageInDays / 7.0);
        }
        return ageInWeeks;
    }

    /**
     * Returns item age, regarding scheme calculation basis and reference date. In case scheme is calculated by wash count- reference date not used.
     * If reference date is not set- method uses current date.
     *
     * @param rvs           ResidualValueScheme.
     * @param ui            UniqueItem.
     * @param referenceDate A Date.
     * @return the number of weeks or washes that RVS will be calculated on.
     */
    public int getItemAgeAtDate(ResidualValueScheme rvs, UniqueItem ui, Date referenceDate) {
        int age = 0;
        if (referenceDate == null) {
            referenceDate = java.sql.Date.valueOf(LocalDate.now());
        }
        // 1 is weeks including earlier circulation, 2 is total washes, 3 is weeks since last issue
        // only; any other basis gives age 0.
        switch (rvs.getCalculationBasis()) {
            case 1:
                age = determineAgeInWeeks(ui, referenceDate, true);
                break;
            case 2:
                age = ui.getWashesTotal();
                break;
            case 3:
                age = ui.getUniqueItemFixedInfo() == null ? 0
                        : (int) (Math.ceil(ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), referenceDate) / 7.0));
                break;
        }
        return age;
    }

    /**
     * Determines Replacement price.
     * If reference date is not set- method uses current date.
     *
     * @param ui            UniqueItem.
     * @param plpc          ProductListPerCustomer.
     * @param rvs           RVS.
     * @param referenceDate A Date.
     * @return the replacement price.
     */
    public double determineReplacementPrice(UniqueItem ui, ProductListPerCustomer plpc, ResidualValueScheme rvs, Date referenceDate) {
        double replacementPrice = 0;
        try {
            if (plpc == null) {
                return 0.0;
            }

            // Type 1, or no scheme, uses the contract price on the given date; types 2 and 3 use
            // the historical price at first or last use; other types yield 0.
            if (rvs == null || rvs.getReplacementPriceType() == 1) {
                GenericPrice price = null;
                Date priceDate = referenceDate == null ? Date.valueOf(LocalDate.now()) : referenceDate;
                price = contractService.findReplacementPriceForResidualValueDisplay(plpc, priceDate);
                if (price != null) {
                    replacementPrice = price.getPrice();
                }
            } else if (rvs.getReplacementPriceType() == 2) {
                UniqueItemFixedInfo uif = ui.getUniqueItemFixedInfo();
                if (uif != null) {
                    replacementPrice = uif.getHistReplacementPriceFirstUse();
                }
            } else if (rvs.getReplacementPriceType() == 3) {
                UniqueItemFixedInfo uif = ui.getUniqueItemFixedInfo();
                if (uif != null) {
                    replacementPrice = uif.getHistReplacementPriceLastUse();
                }
            }
        } catch (Exception e) {
        	ExceptionHandler.handle(e);
        }
        return replacementPrice;
    }

    /**
     * Calculates residual value of given UniqueItem using the given ReasonCode and residual value percentage.
     *
     * @param ui                   UniqueItem.
     * @param plpc                 ProductListPerCustomer.
     * @param rc                   ReasonCode.
     * @param residualValuePerc    Percentage used to determine value.
     * @return double, the calculated residual value of given UniqueItem.
     */
    public double determineResidualValue(UniqueItem ui, ProductListPerCustomer plpc, ReasonCode rc, double residualValuePerc) throws ServerArchipelException {
        ResidualValueScheme rvs = determineResidualValueScheme(rc, plpc);
        double replacementPrice = determineReplacementPrice(ui, plpc, rvs, null);

        // The percentage is on a 0 to 100 scale: a price of 40 at 25% gives 10.
        return (replacementPrice * residualValuePerc / 100.0);
    }

    /**
     * Determines the residual value scheme by given plpc and reason code.
     *
     * @param reasonCode       ReasonCode.
     * @param plpc             ProductListPerCustomer
     * @return ResidualValueScheme, use by reason code
     * @throws ServerArchipelException
     */
    public ResidualValueScheme determineResidualValueScheme(ReasonCode reasonCode, ProductListPerCustomer plpc) throws ServerArchipelException {
        ResidualValueScheme rvs = null;

        if (plpc == null) {
            return null;
        }
        if (CustomerCode.BNL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
            if (reasonCode != null) {
                rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpc.getID(), reasonCode.getID());
            }
        }
        // A reason-code scheme overrides the PLPC's scheme; only when none exists does the PLPC's
        // own scheme apply.
        if (rvs == null) { //if RVS could not be determined - take the scheme from PLPC
            rvs = plpc.getResidualValueScheme();
        }
        if (rvs != null) {
            // The scheme is reloaded by id so its definitions are present for the calculation.
            rvs = contractService.genericLoad(rvs.getID(), ResidualValueScheme.class);
        }

        return rvs;
    }

    /**
     * Determines residual value price list per customer for the last known customer of the unique item.
     * Returns null if no customer could be determined.
     *
     * @param uniqueitem    UniqueItem
     * @param plpc          ProductListPerCustomer passed on to the lookup
     *
     */
    public ProductListPerCustomer determinePLPCForResidual(UniqueItem uniqueitem, ProductListPerCustomer plpc) throws ServerArchipelException {
        long customerId = determineCustomerID(uniqueitem);
        // Customer ids of zero or below give null without a PLPC lookup.
        return customerId > 0 ? determinePLPCForResidual(uniqueitem, customerId, plpc) : null;
    }

    /**
     * Returns indicator if exists unique item which statuses are ASSIGNED or/and WO NOT COMPLETE
     *
     * @param uniqueItemID unique item id
     * @return true if exists unique item which statuses are ASSIGNED or/and WO NOT COMPLETE otherwise false
     */
    public boolean existsUniqueItemHasStatusAssignedAndWONotComplete(long uniqueItemID) throws ServerArchipelException {
        return pdUniqueItem.existsUniqueItemHasStatusAssignedAndWONotComplete(uniqueItemID);
    }
}
