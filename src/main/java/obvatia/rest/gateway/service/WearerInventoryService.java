/*
 * Serves the gateway's wearer inventory operations: listing, creating, raising or lowering the
 * maximum, changing end dates, reactivating, changing modifications, and moving an inventory to
 * another product, size or finishing method. Each public operation first resolves the customer,
 * wearer, employment, product and size from the request through the validate* or
 * fillWearerInventory helpers. The first rule that fails throws a RestPreconditionFailedException
 * or RestBadRequestException carrying a message code. Otherwise the operation writes through the
 * PD* data-access fields and answers with errorCode "OK". Product/size changes and exchanges leave
 * the inventory's product as it is: prepareReplacement builds a ReplacementRenewal selection and
 * ReplacementRenewalProcedure turns it into a replacement work order. Plant settings
 * CHANGESWEEKRELATEDTOMAX and DEFAULTFLAGRETURNITEMS decide how changes per week are derived and
 * whether garments are flagged for return.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDReplacementRenewal;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.rest.PDWearerInventoryRest;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.dto.ra.WearerInventoryModDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DecreaseWearerInventoryRequestDTO;
import obvatia.rest.gateway.dtos.EndDateChangeDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.IncreaseWearerInventoryRequestDTO;
import obvatia.rest.gateway.dtos.IncreaseWearerInventoryResponseDTO;
import obvatia.rest.gateway.dtos.ModificationChangeDTO;
import obvatia.rest.gateway.dtos.ModificationDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductSizeChangeRequestDTO;
import obvatia.rest.gateway.dtos.ReactivateWearerInventoryDTO;
import obvatia.rest.gateway.dtos.SizeStyleExchangeRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryDTO;
import obvatia.rest.gateway.dtos.WearerInventoryEndDateRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryInfoRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryModificationRequestDTO;
import obvatia.rest.gateway.dtos.WorkOrderRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestConflictException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.rest.logging.RestLogInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The fields hold only data-access collaborators and the settings manager, and no method reassigns
 * them. All per-request state therefore lives in the WearerInventory and DTO objects built inside
 * each call.
 */
@Service
public class WearerInventoryService extends GenericService {


    /**
     * Matched case-insensitively in validateProductSizeFM. When the request sends this code and
     * the product list entry has a template, that entry's emblem template is used and no template
     * is looked up by this code.
     */
    public static final String EMBLEM_TEMPLATE_DEFAULT = "DEFAULT";

    public static final String REPLACEMENT_RENEWAL_FROM_RESTSERVICE = "ReplacementRenewalFromRestService";
    private PDWearerInventory pdWearerInventory;

    private PDCustomer pdCustomer;

    private PDWearer pdWearer;

    private PDProduct pdProduct;

    private PDWearerEmployment pdWearerEmployment;

    private PDModification pdModification;

    private PDSizeDefinition pdSizeDefinition;

    private PDFlag pdFlag;

    private PDUniqueItem pdUniqueItem;

    private PDWorkOrderLine pdWorkOrderLine;

    private PDUniqueItemFlag pdUniqueItemFlag;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDProductSize pdProductSize;

    private PDProductFinishingMethod pdProductFinishingMethod;

    private PDEmblemTemplate pdEmblemTemplate;

    private PDWearerInventoryRest pdWearerInventoryRest;

    private PDScan pdScan;

    private PDOrderPriority pdOrderPriority;

    private PDSeason pdSeason;

    private PDReplacementRenewal pdReplacementRenewal;

    private PDAutomaticFlag pdAutomaticFlag;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Paging, filtering and mapping to DTOs all happen in the REST data-access layer; this method
     * adds no validation of its own.
     */
    public PaginableList<WearerInventoryDTO> getWearerInventories(PaginationRequestParamDTO paginationRequestParam, WearerInventoryInfoRequestDTO request) throws ServerArchipelException {
        return pdWearerInventoryRest.getWearerInventoryList(paginationRequestParam, request);
    }


    // ******************************************************************************************** //
    // *** Create new wearer inventory and modification information for the selected wearer ***
    //     - dateActive defaults to the current date, dateInactive to the max date
    //     - "DEFAULT" as emblem template takes the one from the product list per customer
    //     - response errorCode is 'OK' on success
    // ******************************************************************************************** //
    public GatewayResponseDTO addWearerInventory(@RequestBody WearerInventoryDTO request) throws RestWebServicesException, ServerArchipelException {

        // fillWearerInventory throws at the first customer, wearer, employment, product or size
        // that cannot be resolved, so the code below can read their IDs without further checks;
        // the object is built in memory and not loaded from storage.
        WearerInventory wi = fillWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());

        // Activation Validations
        wi.setDateActive(getDateFromRequest(request.getDateActive(), Date.valueOf(LocalDate.now())));
        wi.setDateInActive(getDateFromRequest(request.getDateInactive(), ABSDateUtils.getABSMaxDate()));
        // Checks the dates against the wearer reloaded from storage: the wearer must not start
        // after the requested start, and the requested end must not lie before the requested
        // start.
        validateWearerActive(wi, wi.getDateActive(), wi.getDateInActive());

        FinishingMethod fm = new FinishingMethod();
        // retrieveObjectByCode fills the passed object. An unknown code is not rejected here;
        // validateProductSizeFM rejects any finishing method that has no product/finishing method
        // pairing (PRD003).
        pdWearerInventoryRest.retrieveObjectByCode(fm, request.getFinishingMethodCode(), false, false);
        wi.setFinishingMethod(fm);

        // Validation runs against the product list valid on the requested start date. As a side
        // effect it may set the emblem template on wi, so it must run before the create.
        validateProductSizeFM(wi.getProduct(), wi.getSizeDefinition().getID(), fm.getID(), wi.getWearerEmployment().getWearer().getCustomer().getID(), wi.getDateActive(), request.getEmblemTemplate(), wi);

        // Must follow the finishing method and product/size setup, because the season lookup uses
        // wi's customer, product, size and finishing method IDs.
        validateSeasonAndGrade(request.getSpecialGrade(), request.getSeasonCode(), wi);

        // Max inventory is set before validateMaxInventory because that method reads it from wi,
        // both for the range check and to derive changes per week.
        wi.setMaxInventory(request.getMaxInventory());
        wi.setRemark(request.getRemark());

        validateMaxInventory(wi, request.getDispenseCredit(), request.getChangesPerWeek());

        // Modification groups and codes are checked against the product before anything is stored,
        // so an invalid modification aborts the whole creation.
        addWearerInventoryModification(wi, request.getModifications());

        // Example: a regular wearer gives true, a pool dummy without a garment dispenser gives
        // true, and only a pool dummy with a dispenser gives false.
        wi.setPersonalizedGarment(!wi.getWearerEmployment().getWearer().isDummyForPool()  || wi.getWearerEmployment().getGarmentDispenser() == null);

        // A unique-constraint violation on insert is turned into an HTTP conflict with code WRR026
        // instead of propagating as a server error.
        try {
            pdWearerInventory.create(wi);
        } catch (UniqueConstrainedException e) {
            throw new RestConflictException("WRR026");
        }

        GatewayResponseDTO wearerInventoryResponseDTO = new GatewayResponseDTO();
        wearerInventoryResponseDTO.setErrorCode("OK");

        return wearerInventoryResponseDTO;
    }

    /**
     * The special grade is optional and applied only when it resolves. The season, when a code is
     * given, must be one of the seasons valid for the inventory's customer, product, size and
     * finishing method, otherwise CPL020 is thrown.
     */
    private void validateSeasonAndGrade(String specialGrade,
                                        String seasonCode, WearerInventory wi) throws ServerArchipelException, RestWebServicesException {


        QualityGrade qg = new QualityGrade();
        pdWearerInventoryRest.retrieveObjectByCode(qg, specialGrade, false, false);

        // Only a grade resolved to an ID above -1 is stored; otherwise the inventory keeps
        // whatever special grade it already had.
        if (qg.getID() > -1) {
            wi.setSpecialGrade(qg);
        }

        // Season validation
        Season season = new Season();
        // The valid seasons are loaded even when no season code is given. In that case the freshly
        // constructed Season reaches the check below unchanged, and no error is raised for it.
        List<Season> seasonList = pdSeason.getSeasonsForProductSizeFM(wi.getWearerEmployment().getWearer().getCustomer().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID());
        if (seasonCode != null) {
            // Exact, case-sensitive code match; an unknown code yields null and therefore falls to
            // the CPL020 branch.
            season = seasonList.stream().filter(e -> seasonCode.equals(e.getCode())).findFirst().orElse(null);
        }

        if (season != null && season.getID() > -1) {
            season.setDbFlag('I');
            wi.setSeason(season);
        } else if (seasonCode != null) {
            throw new RestPreconditionFailedException("CPL020");
        }
    }

    // ******************************************************************************************** //
    // *** UPDATE wearer inventory for product size change ***
    //     - creates a replacement work order from the old product/size to the new product/size
    //     - response errorCode is 'OK' on success
    // ******************************************************************************************** //
    public GatewayResponseDTO productSizeChange(@RequestBody ProductSizeChangeRequestDTO request) throws RestWebServicesException, ServerArchipelException {
        // Unlike addWearerInventory, this loads the stored inventory, so product, size, finishing
        // method, dates and maximum come from storage and not from the request.
        WearerInventory wi = getSourceWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());

        // An open work order for the same employment, product, size and finishing method blocks
        // the change with WRR087.
        checkNotCompletedWorkOrders(wi);

        // -999 marks a value that was not given: it passes, while e.g. a maximum of 0 gives WRR031
        // and changes per week of -1 give WRR052.
        validateMaxInventoryAndChgsPerWkForProductSizeChange(request.getChangesPerWeek(), request.getMaxInventory());

        // Updates only the source inventory's dispense credit; prepareReplacement later copies it
        // to the destination.
        setDispenseCredit(wi, request.getDispenseCredit());

        // Validates the current (source) combination against today's product list; with an emblem
        // template code it may also replace the source's emblem template, which is then passed on
        // to the work order.
        validateProductSizeFM(wi.getProduct(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), wi.getWearerEmployment().getWearer().getCustomer().getID(), Date.valueOf(LocalDate.now()), request.getEmblemTemplate(), wi);

        // Destination validation runs before the same-product-and-size check below, so destination
        // errors take precedence over WRR033.
        WearerInventory wiNew = fillNewProductSizeFM(wi, request.getNewProductCode(), request.getNewSizeCode(), request.getFinishingMethodCode());

        // Only product and size are compared: a request that changes only the finishing method
        // with the same product and size is rejected with WRR033.
        if (request.getProductCode().equals(request.getNewProductCode()) && request.getSizeCode().equals(request.getNewSizeCode())) {
            throw new RestPreconditionFailedException("WRR033");
        }

        // Grade and season are validated against the source product, size and finishing method and
        // stored on the source inventory; prepareReplacement copies them to the destination.
        validateSeasonAndGrade(request.getSpecialGrade(), request.getSeasonCode(), wi);

        wi.setExternalTimestamp(new Timestamp(System.currentTimeMillis()));

        // The source inventory with its new dispense credit, grade, season and emblem template is
        // persisted before the replacement work order is requested.
        pdWearerInventory.storeInfo(wi);

        // The destination keeps the source finishing method and emblem template. The requested
        // finishing method code is only used by fillNewProductSizeFM to check that the destination
        // combination is on the product list.
        createWOReplacement(wi, wiNew.getNewProduct(), wiNew.getNewSizeDefinition(), wi.getFinishingMethod(), wi.getEmblemTemplate(), request);

        GatewayResponseDTO productSizeChangeResponseDTO = new GatewayResponseDTO();
        productSizeChangeResponseDTO.setErrorCode("OK");

        return productSizeChangeResponseDTO;

    }


    // ******************************************************************************************** //
    // *** sizeStyleExchange ***
    //     - creates a replacement work order to the new product/size/finishing method
    //     - emblem template defaults to the current one
    //     - response errorCode is 'OK' on success
    // ******************************************************************************************** //
    public GatewayResponseDTO sizeStyleExchange(@RequestBody SizeStyleExchangeRequestDTO request) throws RestWebServicesException, ServerArchipelException {

        // Loads the stored source inventory the same way productSizeChange does. Unlike
        // productSizeChange, it applies no max inventory, season or grade changes to it.
        WearerInventory wi = getSourceWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());

        // Requires a non-zero circulating inventory and no open work order before any destination
        // validation happens.
        checkSourceWearerInventory(wi);

        // destination
        WearerInventory wiNew = fillNewProductSizeFM(wi, request.getNewProductCode(), request.getNewSizeCode(), request.getNewFinishingMethodCode());

        // process
        createWOReplacementForExchange(wi, wiNew.getNewProduct(), wiNew.getNewSizeDefinition(), wiNew.getNewFinishingMethod(), fillEmblemTemplate(wi, request), request);

        // Work order creation has already succeeded at this point, because
        // createWOReplacementForExchange throws WRRW050 when none is returned.
        GatewayResponseDTO responseDTO = new GatewayResponseDTO();
        responseDTO.setErrorCode("OK");
        return responseDTO;
    }

    /**
     * fillWearerInventory is used only to resolve IDs; the stored inventory for employment,
     * product and size is then loaded and returned in its place.
     */
    private WearerInventory getSourceWearerInventory(long customerNumber, long wearerNumber, long sequenceNumber, String productCode, String sizeCode) throws RestWebServicesException, ServerArchipelException {

        WearerInventory wi = fillWearerInventory(customerNumber, wearerNumber, sequenceNumber, productCode, sizeCode);
        // The validated wearer, which has its customer attached, is kept before wi is replaced.
        // The loaded employment gets it back below, so later code can read the customer through
        // wi.getWearerEmployment().getWearer().getCustomer().
        Wearer wearer = wi.getWearerEmployment().getWearer();
        wi = pdWearerInventory.getWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID());
        // No stored inventory for this employment, product and size gives WRR028.
        if (wi == null) {
            throw new RestPreconditionFailedException("WRR028");
        }
        wi.getWearerEmployment().setWearer(wearer);
        return wi;
    }

    /**
     * The circulation check runs first, so an inventory with nothing in circulation fails with
     * WRR089 before the work order query is made.
     */
    private void checkSourceWearerInventory(WearerInventory wi) throws RestWebServicesException, ServerArchipelException {

        checkCirculatingInventory(wi);
        checkNotCompletedWorkOrders(wi);

    }

    /**
     * The wearer is reloaded when it has an ID, so the comparisons use its stored start and end
     * dates rather than the partially filled object from the caller.
     */
    private void validateWearerActive(WearerInventory wearerInventory, Date dateActiveRequest, Date dateInactiveRequest) throws RestWebServicesException, ServerArchipelException {

        Wearer wearer = wearerInventory.getWearerEmployment().getWearer();
        if (wearer.getID() > -1) {
            wearer = genericLoadInfo(wearer.getID(), wearer.getClass());
        }

        Date currentDate = Date.valueOf(LocalDate.now());
        // 	- Wearer.DateActive <= DateActive ELSE ERROR;

        if (dateActiveRequest != null && ABSDateUtils.compareSQLDates(wearer.getDateActive(), dateActiveRequest) > 0) {
            throw new RestPreconditionFailedException("WRR013");
        }

        if (dateActiveRequest == null) {
            // Without a requested start, the later of the wearer's start date and today is used.
            wearerInventory.setDateActive(ABSDateUtils.getMaxDateAcceptNull(wearer.getDateActive(), currentDate));
        }
        // 	- DateInactive >= DateActive ELSE ERROR;
        if (dateInactiveRequest != null && ABSDateUtils.compareSQLDates(dateInactiveRequest, dateActiveRequest) < 0) {
            throw new RestPreconditionFailedException("WRR002");
        }

        if (dateInactiveRequest == null) {
            wearerInventory.setDateActive(wearer.getDateInactive());
        }
    }

    /**
     * The checks run from coarse to fine: product type and active state, product on the customer's
     * list at the given date, product/size pairing, size on the list, product/finishing method
     * pairing, finishing method on the list, and finally the emblem template. Each level throws
     * its own code, so the caller can tell which level failed.
     */
    private void validateProductSizeFM(Product product, long sizeID, long fmID, long customerID, Date dateActiveRequest,
                                       String emblemTemplateCodeRequest, WearerInventory wearerInventory) throws RestWebServicesException, ServerArchipelException {
        // 	- Product must exists in the product list of the customer for the wearer (take wearer dateAactive into account) ELSE ERROR;
        // 	- Product must be type 2 (Garment) ELSE ERROR;
        // 	- Product must be active ELSE ERROR;

        if (product.getTypeOfMerchandise() != 2 || !product.isActive()) {
            throw new RestPreconditionFailedException("PRD001");
        }
        else {

            // Product-level entry of the customer's product list valid on the given date; null
            // means the product is not listed, and the message carries the product code.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dateActiveRequest, customerID, product.getID());
            if (plpc == null) {
                throw new RestPreconditionFailedException("PLC001", product.getCode());
            }

            // 	- ProductSize must exist ELSE ERROR;
            // 	- Size must be on the productlist of the customer for the wearer (take wearer dateActive into account) ELSE ERROR;
            ProductListPerCustomer plpcSize = null;
            if (!pdProductSize.existsProductSize(product.getID(), sizeID)) {
                throw new RestPreconditionFailedException("PRD002");
            }
            else {
                // Second lookup narrowed to the size; a missing entry means the size exists for
                // the product but is not on this customer's list.
                plpcSize = pdProductListPerCustomer.getProductListPerCustomer(dateActiveRequest, customerID, product.getID(), sizeID, -1, -1, true, true);
                if (plpcSize == null) {
                    throw new RestPreconditionFailedException("PLC002");
                }
            }

            // 	- ProductFinishingMEthod must exist ELSE ERROR;
            // 	- Finishing method must be on the productlist of the customer for the wearer (take wearer dateActive into account) ELSE ERROR;
            if (!pdProductFinishingMethod.existsFinMethodSize(product.getID(), fmID)) {
                throw new RestPreconditionFailedException("PRD003");
            }
            else {
                // plpcSize is replaced by the size-and-finishing-method entry, so the default
                // emblem template below comes from the most specific list entry.
                plpcSize = pdProductListPerCustomer.getProductListPerCustomer(dateActiveRequest, customerID, product.getID(), sizeID, fmID, -1, true, true);
                if (plpcSize == null) {
                    throw new RestPreconditionFailedException("PLC003");
                }
            }

            // With no emblem template code the inventory's template is left untouched; an
            // unresolved code that is not DEFAULT is also ignored without error.
            if (emblemTemplateCodeRequest != null) {
                // The customer lookup runs even for DEFAULT. If the list entry has no template, a
                // template literally coded DEFAULT for this customer can still be picked up
                // through the else branch.
                long etID = pdEmblemTemplate.getEmblemTemplateForCustomer(customerID, emblemTemplateCodeRequest);
                if (EMBLEM_TEMPLATE_DEFAULT.equalsIgnoreCase(emblemTemplateCodeRequest) && plpcSize.getEmblemTemplate() != null) {
                    wearerInventory.setEmblemTemplate(plpcSize.getEmblemTemplate());
                } else if (etID > -1) {
                    wearerInventory.setEmblemTemplate(new EmblemTemplate(etID));
                }
            }

        }
    }

    /**
     * The range check uses the maximum already set on the inventory. The derived changes per week
     * are then range-checked only when they are not the -999 marker.
     */
    private void validateMaxInventory(WearerInventory wearerInventory, Integer dispenseCredit, Integer requestChangesPerWeek) throws RestWebServicesException, ServerArchipelException {
        //   - 1 <= MaxInventory <= 999 ELSE ERROR;
        if (!checkLimitsAllowed(wearerInventory.getMaxInventory(), 1, 999)) {
            throw new RestPreconditionFailedException("WRR031");
        }

        setChangesPerWeekAndDispenseCredit(wearerInventory, dispenseCredit, requestChangesPerWeek);

        // Example: with setting 1 and maximum 7 the derived value is 3, which passes; a value
        // stored from a request outside 0..999 gives WRR052.
        if (wearerInventory.getChangesPerWeek() != -999 && !checkLimitsAllowed(wearerInventory.getChangesPerWeek(), 0, 999)) {
            throw new RestPreconditionFailedException("WRR052");
        }
    }

    /**
     * Must run while the inventory still holds the old maximum. A non-zero new and old maximum
     * takes the flag-for-return path. A zero on either side takes the end-the-inventory path: it
     * checks for open work orders, sets the end date and marks the whole maximum as to be
     * returned.
     */
    private void validateMaxInventoryForDecrease(WearerInventory wearerInventory,
                                                 @RequestBody DecreaseWearerInventoryRequestDTO request) throws RestWebServicesException, ServerArchipelException {
        if (request.getMaxInventory() != 0 && wearerInventory.getMaxInventory() != 0) {
            // Example: stored maximum 10 and requested 6 record 4 garments to return before any
            // flagging is considered.
            wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory() - request.getMaxInventory());
            // A setting value of 0 or below disables flagging. A value of 1 only records the
            // quantities on the inventory. Any other positive value flags items at once and resets
            // the recorded quantities to 0.
            wearerInventory
                    .setSelectFlagReturn(systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTFLAGRETURNITEMS"));

            // flagging of items to return is not enabled
            if (wearerInventory.getSelectFlagReturn() <= 0) {
                return;
            }

            // The surplus compares garments actually in circulation with the new maximum. Example:
            // 9 in circulation and a new maximum of 6 gives 3. The free-of-charge surplus compares
            // the free quantity with its own maximum.
            int difference = wearerInventory.getCircInventory() - request.getMaxInventory();
            int differenceFree = wearerInventory.getFreeOfChargeQty() - wearerInventory.getMaxFreeOfCharge();
            // Counts of items that already carry a decrease flag, a replacement flag, or are
            // customer owned. The second call of each pair passes true and feeds the
            // free-of-charge figures.
            int items = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wearerInventory.getID(), false);
            long itemsWithFlagReplacement = pdScan.getNoOfUniqueItemsWithReplacementFlag(wearerInventory.getID(), false, false);
            int itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(), false);

            int itemsFree = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wearerInventory.getID(), true);
            long itemsWithFlagReplacementFree = pdScan.getNoOfUniqueItemsWithReplacementFlag(wearerInventory.getID(), false, true);
            int itemsCustomerOwnedFree = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(), true);

            //flag items
            if (difference > 0 && difference > (items + itemsWithFlagReplacement + itemsCustomerOwned)) {
                wearerInventory.setQtyToBeReturnedDecreaseMax(difference - items);

                // With setting 1 the quantity stays on the inventory and is persisted later by
                // storeInfo. Otherwise unique items are flagged first, the non-unique decrease
                // flag is set for the recorded quantity, and the quantity is cleared.
                if (wearerInventory.getSelectFlagReturn() != 1) {
                    pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, false, null, false);
                    pdWearerInventory.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(),
                            wearerInventory.getQtyToBeReturnedDecreaseMax());
                    wearerInventory.setQtyToBeReturnedDecreaseMax(0);
                }
            }
            // Same rule as above for free-of-charge garments, using their own surplus and counts.
            if (differenceFree > 0 && differenceFree > (itemsFree + itemsWithFlagReplacementFree + itemsCustomerOwnedFree)) {
                wearerInventory.setQtyToBeReturnedDecreaseFree(differenceFree - itemsFree);

                if (wearerInventory.getSelectFlagReturn() != 1) {
                    pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, true, null, false);
                    pdWearerInventory.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(),
                            wearerInventory.getQtyToBeReturnedDecreaseFree());
                    wearerInventory.setQtyToBeReturnedDecreaseFree(0);
                }
            }
            // When the surplus equals the items already flagged nothing more is owed. Example:
            // surplus 2 and 2 flagged items set the quantity to 0.
            if (difference == items) {
                wearerInventory.setQtyToBeReturnedDecreaseMax(0);
            }
            if (differenceFree == itemsFree) {
                wearerInventory.setQtyToBeReturnedDecreaseFree(0);
            }

            // When circulation no longer exceeds the new maximum but items are still flagged,
            // attachOrRemoveFlagUniqueItem runs with its first flag argument true, as in the
            // removal path of removeGarmentFlagsDueToMaxInvIncrease. The flagged count is passed
            // through the quantity field and cleared afterwards.
            if (difference <= 0 && items > 0) {
                wearerInventory.setQtyToBeReturnedDecreaseMax(items);
                pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null, false);
                wearerInventory.setQtyToBeReturnedDecreaseMax(0);
            }
            if (differenceFree <= 0 && itemsFree > 0) {
                wearerInventory.setQtyToBeReturnedDecreaseFree(itemsFree);
                pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null, false);
                wearerInventory.setQtyToBeReturnedDecreaseFree(0);
            }

        }

        else {
            // check not work orders in progress
            if (pdReplacementRenewal.existsWorkOrdersInProgress(wearerInventory.getWearerEmployment().getID(),
                    wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), -1)) {
                // Reached when either the requested or the stored maximum is 0. An open work order
                // for this employment, product and size then stops the decrease with WRR040.
                throw new RestPreconditionFailedException("WRR040");
            }
            // Ending the inventory defaults to today when the request gives no end date.
            wearerInventory.setDateInActive(getDateFromRequest(request.getDateInactive(), Date.valueOf(LocalDate.now())));
            // All garments count as to be returned. Example: a stored maximum of 5 records 5.
            wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory());
        }

    }

    /**
     * Takes the stored and requested maxima and removes decrease flags for the added capacity.
     * Example: max 6 raised to 8 with 3 recorded for return: with setting 1, 3 covers the increase
     * of 2 and the record drops to 1. With 1 recorded, 1 item is deflagged: non-unique items
     * first, then unique items for the remainder.
     */
    private void removeGarmentFlagsDueToMaxInvIncrease(WearerInventory wi, @RequestBody IncreaseWearerInventoryRequestDTO request) throws RestWebServicesException, ServerArchipelException {
        wi.setSelectFlagReturn(systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTFLAGRETURNITEMS"));

        // Without flagging only the new maximum is set.
        if (wi.getSelectFlagReturn() <= 0) {
            wi.setMaxInventory(request.getMaxInventory());
            return;
        }

        // Both values are computed before the new maximum is stored on the next lines, because the
        // increase depends on the old maximum.
        int increase = request.getMaxInventory() - wi.getMaxInventory();
        int itemsToBeDeflaged = increase - wi.getQtyToBeReturnedDecreaseMax();
        wi.setMaxInventory(request.getMaxInventory());

        if (wi.getSelectFlagReturn() == 1 && wi.getQtyToBeReturnedDecreaseMax() >= increase) {
            wi.setQtyToBeReturnedDecreaseMax(wi.getQtyToBeReturnedDecreaseMax() - increase);
        } else {

            // Returns how many non-unique items lost their decrease flag; only the rest is taken
            // from unique items.
            int nonUniqueRemoved = pdWearerInventoryRest.updateNonUniqueItemDecreaseFlag(wi.getID(), itemsToBeDeflaged);

            itemsToBeDeflaged = itemsToBeDeflaged - nonUniqueRemoved;
            wi.setQtyToBeReturnedDecreaseMax(itemsToBeDeflaged);

            // The remaining count reaches attachOrRemoveFlagUniqueItem through the quantity field,
            // which is cleared afterwards so that storeInfo does not keep it.
            pdWearerInventory.attachOrRemoveFlagUniqueItem(wi, true, false, null, false);
            wi.setQtyToBeReturnedDecreaseMax(0);
        }
    }


    /**
     * The group is matched by exact code among the product's groups. The returned modification
     * holds the modification ID as its ID and the product group's sequence number, which is the
     * slot it fills on the inventory.
     */
    private WearerInventoryModification checkModification(String modificationGroupCode, String code, List<ProductModificationGroup> mgList) throws RestWebServicesException, ServerArchipelException{
        ProductModificationGroup pmg = mgList.stream().filter(mg -> mg.getCode().equals(modificationGroupCode)).findAny().orElse(null);

        if(pmg == null){
            throw new RestPreconditionFailedException("PRD107", modificationGroupCode);
        }

        Modification m = new Modification();
        pdWearerInventoryRest.retrieveObjectByCode(m, code, false, false);
        // An unknown modification code and a code that does not belong to the group both report
        // PRD108 with the code.
        if (m.getID() == -1) {
            throw new RestPreconditionFailedException("PRD108", code);
        }
        if (!pdModification.existsModificationCodeInModificationGroup(pmg.getID(), m.getID())) {
            throw new RestPreconditionFailedException("PRD108", code);
        }
        WearerInventoryModification wiModification = new WearerInventoryModification();
        wiModification.setID(m.getID());
        wiModification.setSequenceNumber(pmg.getSequenceNumber());

        return wiModification;
    }


    /**
     * A null or empty list leaves the inventory's modifications as they are. Otherwise each entry
     * is validated in order, and the first invalid one throws before anything is stored.
     */
    private void addWearerInventoryModification(WearerInventory wearerInventory, List<ModificationDTO> modifications) throws RestWebServicesException, ServerArchipelException {

        if (modifications == null || modifications.isEmpty()) {
            return;
        }

        // List of all modification groups
        List<ProductModificationGroup> mgList = pdProduct.loadAllModificationGroups(wearerInventory.getProduct().getID(), false);

        // Any modifications already on the in-memory inventory are replaced by the validated
        // request entries.
        wearerInventory.setAllModifications(new ArrayList<>());
        for (ModificationDTO wiModicationDTO : modifications) {
            WearerInventoryModification wim = checkModification(wiModicationDTO.getModificationGroupCode(), wiModicationDTO.getModificationCode(), mgList);
            wearerInventory.getAllModifications().add(wim);
        }
    }

    /**
     * Both bounds are inclusive. Example: with 1..999, 0 and 1000 fail while 1 and 999 pass.
     * Integer arguments are unboxed into the long parameter.
     */
    private static boolean checkLimitsAllowed(long inventoryToCheck, int min, int max) {
        return (inventoryToCheck >= min && inventoryToCheck <= max);
    }


    /**
     * Unlike the decrease path, which passes -1 as finishing method, this check includes the
     * inventory's finishing method ID.
     */
    private void checkNotCompletedWorkOrders(WearerInventory wi) throws RestPreconditionFailedException, ServerArchipelException {
        if (pdReplacementRenewal.existsWorkOrdersInProgress(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID())) {
            throw new RestPreconditionFailedException("WRR087");
        }
    }

    /**
     * Only exactly zero is rejected; the stored value is not otherwise range-checked here.
     */
    private static void checkCirculatingInventory(WearerInventory wi) throws RestWebServicesException {
        if (wi.getCircInventory() == 0) {
            throw new RestPreconditionFailedException("WRR089");
        }
    }

    /**
     * Either returns true or throws WRR027; it has no false outcome.
     */
    private boolean checkItemsInCirculation(WearerInventory wi) throws RestPreconditionFailedException, ServerArchipelException {
        // No item may be in circulation for the current wearer inventory ELSE ERROR
        if (pdWearerInventory.existsItemsInCirculationForWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID())) {
            throw new RestPreconditionFailedException("WRR027");
        }

        return true;
    }

    // destination
    private WearerInventory fillNewProductSizeFM(WearerInventory wi, String newProductCode, String newSizeCode, String newFMCode) throws RestWebServicesException, ServerArchipelException {

        Product newProduct = new Product();
        pdWearerInventoryRest.retrieveObjectByCode(newProduct, newProductCode, false, true);
        if (newProduct.getID() == -1) {
            throw new RestPreconditionFailedException("PRD032");
        }
        if (newProduct.getTypeOfMerchandise() != 2) {
            throw new RestPreconditionFailedException("PRD001");
        }

        if (!newProduct.isActive()) {
            throw new RestPreconditionFailedException("PRD084");
        }

        // The wildcard size code "*" is rejected before any size lookup is made.
        if ("*".equals(newSizeCode)) {
            throw new RestPreconditionFailedException("PRD111");
        }
        SizeDefinition newSize = new SizeDefinition();
        pdWearerInventoryRest.retrieveObjectByCode(newSize, newSizeCode, false, true);
        if (newSize.getID() == -1) {
            throw new RestPreconditionFailedException("PRD104");
        }
        if (newSize.isUnfinishedLength()) {
            throw new RestPreconditionFailedException("WRR090");
        }
        ProductSize productSize = pdProductSize.getProductSize(newProduct.getID(), newSize.getID());
        if (productSize == null) {
            throw new RestPreconditionFailedException("PRD110");
        }

        if (!productSize.isActive()) {
            throw new RestPreconditionFailedException("WRR091");
        }

        FinishingMethod newFM = new FinishingMethod();
        pdWearerInventoryRest.retrieveObjectByCode(newFM, newFMCode, false, false);

        if (newFM.getID() == -1) {
            throw new RestPreconditionFailedException("PRD105");
        }

        Date currentDate = Date.valueOf(LocalDate.now());
        // The destination is checked against today's product list, not the requested start date.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, wi.getWearerEmployment().getWearer().getCustomer().getID(), newProduct.getID(), newSize.getID(), newFM.getID(), -1, false, true);

        if (plpc == null) {
            throw new RestPreconditionFailedException("PRD106");
        }

        // A still active destination wearer inventory with circulating or max inventory is not allowed
        // ELSE ERROR

        if (newProduct.getID() != wi.getProduct().getID() || newSize.getID() != wi.getSizeDefinition().getID()) {
            WearerInventory destWi = pdWearerInventory.getWearerInventory(wi.getWearerEmployment().getID(), newProduct.getID(), newSize.getID());

            // A destination that has ended, or that holds neither circulating nor maximum
            // inventory, is accepted. Only one still running past today with either value non-zero
            // gives WRR084.
            if (destWi != null && destWi.getDateInActive().compareTo(currentDate) > 0 && (destWi.getCircInventory() != 0 || destWi.getMaxInventory() != 0)) {
                throw new RestPreconditionFailedException("WRR084");
            }
        }
        WearerInventory wiNew = new WearerInventory();
        wiNew.setNewProduct(newProduct);
        wiNew.setNewSizeDefinition(newSize);
        wiNew.setNewFinishingMethod(newFM);
        wiNew.setWearerEmployment(wi.getWearerEmployment());

        return wiNew;


    }

    // source
    private WearerInventory fillWearerInventory(long customerNumber, long wearerNumber, long sequenceNumber, String productCode, String sizeCode) throws RestWebServicesException, ServerArchipelException {
        Customer c = validateCustomerNumber(customerNumber);

        Wearer w = validateWearerNumber(c, wearerNumber);

        // -1 means the wearer has no employment with this sequence number; all three request
        // numbers go into the WRR053 message.
        long weID = pdWearerEmployment.getWearerEmploymentForWearerAndSequence(w.getID(), sequenceNumber);
        if (weID == -1) {
            throw new RestPreconditionFailedException("WRR053", String.valueOf(customerNumber), String.valueOf(wearerNumber), String.valueOf(sequenceNumber));
        }

        WearerInventory wi = new WearerInventory();
        wi.setWearerEmployment(new WearerEmployment(weID));
        wi.getWearerEmployment().setWearer(w);
        // The wearer object is already referenced by the employment, so attaching the customer
        // here still reaches wi.getWearerEmployment().getWearer().getCustomer().
        w.setCustomer(c);

        Product product = new Product();
        pdWearerInventoryRest.retrieveObjectByCode(product, productCode, false, true);
        if (product.getID() == -1) {
            throw new RestPreconditionFailedException("PRD032");
        } else {
            wi.setProduct(product);
        }

        SizeDefinition size = new SizeDefinition();
        pdWearerInventoryRest.retrieveObjectByCode(size, sizeCode, false, false);


        wi.setSizeDefinition(size);

        // The size is set on wi before this check, but the throw discards wi, so nothing
        // downstream sees an unresolved size.
        if (size.getID() == -1) {
            throw new RestPreconditionFailedException("PLC054");
        }

        wi.setExternalTimestamp(new Timestamp(System.currentTimeMillis()));

        return wi;
    }


    // ******************************************************************************************** //
    // *** Increase wearer inventory maxInventory and modify the chgsPerWeek accordingly ***
    // *** Business Rules ***
    //     - 1 <= maxInventory <= 999
    //     - currentWearerInventory.maxInventory <= newWearerInventory.maxInventory
    //     - 0 <= changesPerWeek <= 999 when given
    //     - Decrease flags of items marked to be returned are removed
    //     - response errorCode is 'OK' on success
    // ******************************************************************************************** //
    public IncreaseWearerInventoryResponseDTO increaseWearerInventory(@RequestBody IncreaseWearerInventoryRequestDTO request) throws RestWebServicesException, ServerArchipelException {
        WearerInventory wi = fillWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());

        // Replaces the request-built object with the stored inventory; its employment comes from
        // storage, without the validated wearer attached.
        wi = pdWearerInventory.getWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID());
        if (wi == null) {
            throw new RestPreconditionFailedException("WRR028");
        }
        // Only an inventory whose end date is before today counts as ended; one ending today can
        // still be increased.
        if (ABSDateUtils.compareSQLDates(wi.getDateInActive(), Date.valueOf(LocalDate.now())) < 0) {
            throw new RestPreconditionFailedException("WRR032");
        }

        // 	- currentWearerInventory.MaxInventory <= MaxInventoryIncrease <= 999 ELSE ERROR - Message: maxInventory cannot be decreased or lower then current max inventory
        if (request.getMaxInventory() == null) {
            throw new RestPreconditionFailedException("WRR067");
        }

        // Example: stored 5 and requested 4 gives WRR031; requested 1000 gives WRR031; requested 5
        // passes, because an equal maximum is allowed.
        if (wi.getMaxInventory() > request.getMaxInventory() || !checkLimitsAllowed(request.getMaxInventory(), 1, 999)) {
            throw new RestPreconditionFailedException("WRR031");
        }

        // if changes per week entered must be between 0 and 999
        if (request.getChangesPerWeek() != null && !checkLimitsAllowed(request.getChangesPerWeek(), 0, 999)) {
            throw new RestPreconditionFailedException("WRR052");
        }

        // -999 leaves the dispense credit unchanged
        wi.getWearerEmployment().setDispenseCredit(-999);

        // Must come before setChangesPerWeekAndDispenseCredit: it computes the increase from the
        // old maximum and then stores the new one, from which changes per week are derived.
        removeGarmentFlagsDueToMaxInvIncrease(wi, request);
        // With no requested credit and the employment marked -999, the dispense credit part of the
        // helper is skipped and only changes per week are set.
        setChangesPerWeekAndDispenseCredit(wi, null, request.getChangesPerWeek());
        wi.setExternalTimestamp(new Timestamp(System.currentTimeMillis()));
        // Update wearer inventory
        pdWearerInventory.storeInfo(wi);

        IncreaseWearerInventoryResponseDTO wearerInventoryResponseDTO = new IncreaseWearerInventoryResponseDTO();
        wearerInventoryResponseDTO.setErrorCode("OK");

        return wearerInventoryResponseDTO;
    }

    /**
     * The setting counts as fixed when it is not used as default for the session's plant. The
     * requested value is used only when the setting is not fixed. Otherwise setting 2 copies the
     * maximum, setting 1 takes half the maximum rounded down (minimum 1 for a maximum of 1, e.g. 7
     * gives 3), and a stored -999 becomes 0.
     */
    private void setChangesPerWeekAndDispenseCredit(WearerInventory wearerInventory, Integer dispenseCredit,
                                                    Integer requestChangesPerWeek) throws ServerArchipelException {

        int settingCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");

        String chgsWeekFixedFactor = "CHANGESWEEKRELATEDTOMAX";
        boolean isSettingChangesWeekRelatedToMaxFixed = !systemSettingsAndModulesMgr.isSettingUsedAsDefault(
                getSession().getCurrentBusinessUnit().getPlant(), chgsWeekFixedFactor);

        if (!isSettingChangesWeekRelatedToMaxFixed && requestChangesPerWeek != null) {
            wearerInventory.setChangesPerWeek(requestChangesPerWeek);
        }
        else if (settingCHANGESWEEKRELATEDTOMAX == 2) {
            wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());

        } else if (settingCHANGESWEEKRELATEDTOMAX == 1) {
            int chWeek = (wearerInventory.getMaxInventory() == 1) ? 1 : wearerInventory.getMaxInventory() / 2;

            wearerInventory.setChangesPerWeek(chWeek);

        } else if (wearerInventory.getChangesPerWeek() == -999) {
            wearerInventory.setChangesPerWeek(0);
        }

        // Dispense credit is skipped when the employment is marked -999. Without a garment
        // dispenser it is 0. An employment credit of 0 takes the wearer function's default, or 1
        // without a function. Otherwise the requested credit applies when one is given.
        if (wearerInventory.getWearerEmployment().getDispenseCredit() != -999) {
            if (wearerInventory.getWearerEmployment().getGarmentDispenser() == null) {
                wearerInventory.setDispenseCredit(0);
            } else if (wearerInventory.getWearerEmployment().getDispenseCredit() == 0) {
                if (wearerInventory.getWearerEmployment().getWearerFunction() != null) {
                    // The wearer function is reloaded so that its default dispense credit comes
                    // from storage rather than from the partially filled object.
                    wearerInventory.getWearerEmployment().setWearerFunction(genericLoadInfo(
                            wearerInventory.getWearerEmployment().getWearerFunction().getID(), wearerInventory.getWearerEmployment().getWearerFunction().getClass()));
                    wearerInventory.setDispenseCredit(
                            wearerInventory.getWearerEmployment().getWearerFunction().getDefaultDispenseCredit());
                } else {
                    wearerInventory.setDispenseCredit(1);
                }
            } else if (dispenseCredit != null) {
                wearerInventory.setDispenseCredit(dispenseCredit);
            }
        }
    }

    public GatewayResponseDTO decreaseWearerInventory(@RequestBody DecreaseWearerInventoryRequestDTO request)
            throws RestWebServicesException, ServerArchipelException {
        // Resolves the codes and then, on the next lines, swaps in the stored inventory, the same
        // way increaseWearerInventory does.
        WearerInventory wi = fillWearerInventory(request.getCustomerNumber(), request.getWearerNumber(), request.getSequenceNumber(), request.getProductCode(), request.getSizeCode());

        wi = pdWearerInventory.getWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID());
        if (wi == null) {
            throw new RestPreconditionFailedException("WRR028");
        }

        // An inventory that ended before today cannot be decreased; one ending today still can.
        if (ABSDateUtils.compareSQLDates(wi.getDateInActive(), Date.valueOf(LocalDate.now())) < 0) {
            throw new RestPreconditionFailedException("WRR032");
        }

        // 	- currentWearerInventory.MaxInventory >= MaxInventoryIncrease ELSE ERROR - Message: maxInventory cannot be increased in this service
        if (request.getMaxInventory() == null) {
            throw new RestPreconditionFailedException("WRR067");
        }
        // Example: stored 5 and requested 6 gives WRR031; an equal value passes, but then none of
        // the new-maximum handling below runs.
        if (wi.getMaxInventory() < request.getMaxInventory()) {
            throw new RestPreconditionFailedException("WRR031");
        }

        // This runs while the inventory still holds the old maximum (the quantity to return is old
        // minus new); the circulation difference uses the new value.
        validateMaxInventoryForDecrease(wi, request);

        // Only a real decrease stores the new maximum; otherwise the maximum and changes per week
        // stay as loaded.
        if (wi.getMaxInventory() > request.getMaxInventory()) {
            wi.setMaxInventory(request.getMaxInventory());
            // A maximum of zero ends the inventory and is not subject to the 1..999 range.
            if (request.getMaxInventory() != 0) {
                // Runs before the employment's dispense credit is set to -999 below, so the
                // dispense-credit rules in setChangesPerWeekAndDispenseCredit still apply here,
                // with no requested credit.
                validateMaxInventory(wi, null, request.getChangesPerWeek());
            }
        }

        // -999 leaves the dispense credit unchanged
        wi.getWearerEmployment().setDispenseCredit(-999);

        wi.setExternalTimestamp(new Timestamp(System.currentTimeMillis()));
        // storeInfo persists the new maximum together with the return quantities and the end date
        // set by validateMaxInventoryForDecrease.
        pdWearerInventory.storeInfo(wi);

        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");

        return response;

    }

    // ******************************************************************************************** //
    // *** Change the end date for an existing wearer assignment ***
    // *** Business Rules ***
    // EndDateChange[].productCode, sizeCode
    // 		The SizeDefinition and Product must exist ELSE error
    // 		The WearerInventory should be existing and not ended ELSE error

    // EndDateChange[].DateInactive
    // 		If DateInactive <> 0 then DateInactive must be >= WearerInventory.DateActive ELSE error
    // 		If DateInactive = 0 the max date is used

    // UPDATE WearerInventory.DateInactive = EndDateChange[].DateInactive
    // Response errorCode is 'OK' on success
    // ******************************************************************************************** //

    public GatewayResponseDTO wearerInventoryEndDateChange(WearerInventoryEndDateRequestDTO request) throws RestWebServicesException, ServerArchipelException {
        WearerInventoryEndDateRequestDTO we = request;

        // A missing list is a malformed request (WRR070), while an empty list is a failed
        // precondition (WRR071).
        if (we.getEndDateChange() == null) {
            throw new RestBadRequestException("WRR070");
        } else if (we.getEndDateChange().isEmpty()) {
            throw new RestPreconditionFailedException("WRR071");
        }

        Customer customer = validateCustomerNumber(we.getCustomerNumber());
        Wearer wearer = validateWearerNumber(customer, we.getWearerNumber());
        // Customer, wearer and employment are validated once for the request; every list entry
        // refers to this employment.
        WearerEmployment wearerEmployment = validateSequenceNumber(we.getSequenceNumber(), wearer);

        // All entries updated in this call share one external timestamp.
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());

        List<EndDateChangeDTO> endDateChangeList = we.getEndDateChange();
        // Entries are processed in order and each is stored as soon as it passes. An exception on
        // a later entry stops the loop there, after the earlier entries have been handled.
        for (EndDateChangeDTO endDate : endDateChangeList) {

            WearerInventory wearerInventory = validateEndDateChange(endDate, wearerEmployment);
            // 0 maps to the ABS max date, so sending 0 reopens the inventory without an end.
            Date wDateInactive = getDateFromRequest(endDate.getDateInactive(), ABSDateUtils.getABSMaxDate());

            // The inventory is stored only when the date actually changes; an inventory with no
            // stored end date is left untouched.
            if (wearerInventory.getDateInActive() != null && ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), wDateInactive) != 0) {

                wearerInventory.setDateInActive(wDateInactive);
                wearerInventory.setExternalTimestamp(currentTimestamp);
                pdWearerInventory.store(wearerInventory);
            }

        }

        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");

        return response;

    }


    // *** REACTIVATE A INACTIVE WEARER INVENTORY ***
    // 		The end date of the wearer inventory is set to the end date of the wearer.
    // 		Response errorCode is 'OK' on success
    // ******************************************************************************************** //
    public GatewayResponseDTO reactivateWearerInventory(ReactivateWearerInventoryDTO request) throws ServerArchipelException, RestWebServicesException {
        // Parameters
        long customerNumber = request.getCustomerNumber();
        // Only the finishing method lookup below uses the request's finishing method code, and its
        // result is not kept; the inventory is found by product, size and employment.
        long wearerNumber = request.getWearerNumber();
        long sequenceNumber = request.getSequenceNumber();
        HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", request.getFinishingMethodCode());
        String productCode = request.getProductCode();
        String sizeCode = request.getSizeCode();

        // Validate Customer
        Customer customer = validateCustomerNumber(customerNumber);
        // Validate Wearer
        Wearer wearer = validateWearerNumber(customer, wearerNumber);
        // Validate Wearer Employment
        WearerEmployment wearerEmployment = validateSequenceNumber(sequenceNumber, wearer);
        // Validate Size
        SizeDefinition size = validateSize(sizeCode);
        // Validate Product
        Product product = validateProduct(productCode);

        // Any failure while finding or loading the inventory, whatever exception it is, is
        // reported as WRR028.
        WearerInventory wearerInventory = null;
        try {
            long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{product.getID(), size.getID(), wearerEmployment.getID()});
            wearerInventory = new WearerInventory(wearerInventoryID);
            pdWearerInventory.loadInfo(wearerInventory);
        } catch (Exception e) {
            throw new RestPreconditionFailedException("WRR028");
        }

        // DateInActive of the selected wearerInventory <= SysDate ELSE error: only an ended wearer inventory can be reactivated
        if(ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), wearerInventory.getDateInActive()) < 0){
            throw new RestPreconditionFailedException("WRR083");
        }

        // Set End of History of the selected wearerinventory = end of history of the specified wearer
        pdWearerInventory.updateColumn("WEARERINVENTORY", "DATEINACTIVE", wearerInventory.getID(), wearer.getDateInactive());

        // Remove the present unique item flags cancel reason from the WearerInventory
        long flagId = pdAutomaticFlag.getFlagIDForEventType(24);

        // If the wearer has no end (max date), the automatic flags of that type on this
        // inventory's items are removed; otherwise their start date is moved to the wearer's end
        // date.
        if(ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0){
            pdUniqueItemFlag.removeUniqueItemFlagsForWearerInv(wearerInventory.getID(), flagId);
        }
        else{
            pdUniqueItemFlag.updateStartDate(wearer.getDateInactive(), wearerInventory.getID(), flagId);
        }

        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");

        return response;

    }

    // *** Change the modifications of wearer inventories ***
    // 		"modificationChange" - list with product code, size code and modifications
    // 		                       (modificationGroupCode, modificationCode; no modificationCode removes the modification)
    // 		"flagCode" - The code of the flag that will be attached to all outstanding garments. Optional
    // 		"flagAction" - U(Update), otherwise Add - Optional
    // 		"freeText" - The free text of the flag that will be attached to all outstanding garments. Optional
    // 		Response errorCode is 'OK' on success
    // ******************************************************************************************** //

    public GatewayResponseDTO wearerInventoryModificationChange(WearerInventoryModificationRequestDTO request) throws RestWebServicesException, ServerArchipelException {
        WearerInventoryModificationRequestDTO change = request;

        long customerNumber = change.getCustomerNumber();
        long wearerNumber = change.getWearerNumber();
        long sequenceNumber = change.getSequenceNumber();

        Customer customer = validateCustomerNumber(customerNumber);

        Wearer wearer = validateWearerNumber(customer, wearerNumber);

        WearerEmployment wearerEmployment = validateSequenceNumber(sequenceNumber, wearer);

        String flagFreeText = change.getFreeText();

        // Without a flag code the action is "A". With a flag code the request's action is used,
        // and flagOneItem treats anything other than "U", including null, as add.
        String flagAction = change.getFlagCode() != null ? change.getFlagAction() : "A";

        // -1 when no flag code was sent, so every later flag step, guarded by flagID > 0, is
        // skipped.
        long flagID = validateFlagCode(change);

        Date currentDate = Date.valueOf(LocalDate.now());

        List<ModificationChangeDTO> modificationChanges = change.getModificationChange();
        // A request without a change list still succeeds and changes nothing.
        if (modificationChanges != null) {

            for (ModificationChangeDTO modificationChange : modificationChanges) {
                SizeDefinition size = validateSize(modificationChange.getSizeCode());

                Product product = validateProduct(modificationChange.getProductCode());

                // wearer inventory
                WearerInventory wearerInventory = null;
                // ExhaustedResultSetException from the lookup or load gives WRR028. Other
                // exceptions are only logged; if they happen before the object is created, the
                // null check below turns them into WRR028.
                try {
                    long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{product.getID(), size.getID(), wearerEmployment.getID()});
                    wearerInventory = new WearerInventory(wearerInventoryID);
                    pdWearerInventory.loadInfo(wearerInventory);
                } catch (ExhaustedResultSetException sae) {
                    throw new RestPreconditionFailedException("WRR028");
                } catch (final Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                if (wearerInventory == null) {
                    throw new RestPreconditionFailedException("WRR028");
                }

                // Ended inventories, with an end date before today, cannot have their
                // modifications changed.
                if (ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0) {
                    throw new RestPreconditionFailedException("WRR032");
                }

                // The validated objects replace the loaded references because
                // processWearerInventoryModification reads employment, product and size IDs from
                // them.
                wearerInventory.setWearerEmployment(wearerEmployment);
                wearerInventory.setProduct(product);
                wearerInventory.setSizeDefinition(size);

                // Only entries that carry a modification code count. A change made only of
                // removals does not flag the garments.
                boolean atLeastOneModificationNotNull = false;
                List<ModificationDTO> modifications = modificationChange.getModifications();
                if (modifications != null) {

                    for (ModificationDTO modification : modifications) {
                        // modification group
                        long modificationGroupID = -1;
                        // The group's sequence number on this product becomes the slot key. The
                        // default of 1 only survives if the lookup returns without assigning,
                        // since failures are handled below.
                        short seqNumber = 1;
                        try {
                            modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", modification.getModificationGroupCode());
                            // ExhaustedResultSetException from either lookup is reported as PRD107
                            // with the group code; other exceptions propagate unchanged.
                            seqNumber = (short) HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP", "SEQUENCENUMBER", 2, new String[]{"PRODUCT_ID", "MODIFICATIONGROUP_ID"}, new Object[]{product.getID(), modificationGroupID});
                        } catch (ExhaustedResultSetException sae) {
                            throw new RestPreconditionFailedException("PRD107", modification.getModificationGroupCode());
                        }
                        if (modificationGroupID <= 0) {
                            throw new RestPreconditionFailedException("PRD107", modification.getModificationGroupCode());
                        }

                        Modification absModification = null;
                        // A null modification code leaves absModification null, which tells
                        // processWearerInventoryModification to delete the slot.
                        if (modification.getModificationCode() != null) {
                            long modificationID = -1;

                            // Any exception from the code lookup, and any non-positive ID after
                            // it, is reported as PRD005.
                            try {
                                modificationID = HelperService.getIDByCode("MODIFICATION", "CODE", "MODIFICATION_ID", modification.getModificationCode());
                            } catch (Exception e) {
                                throw new RestPreconditionFailedException("PRD005");
                            }
                            if (modificationID <= 0) {
                                throw new RestPreconditionFailedException("PRD005");
                            }

                            // modification
                            if (!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID)) {
                                throw new RestPreconditionFailedException("PRD108", modification.getModificationCode());
                            }

                            absModification = new Modification(modificationID);
                            pdModification.loadInfo(absModification);
                            // A modification ending today or earlier is rejected with WRR050.
                            // Example: an end date of today compares to 0 and fails.
                            if (ABSDateUtils.compareSQLDates(absModification.getDateInactive(), currentDate) <= 0) {
                                throw new RestPreconditionFailedException("WRR050");
                            }
                            atLeastOneModificationNotNull = true;
                        }

                        // Each entry is written immediately, so a later invalid entry throws after
                        // earlier slots have already been changed.
                        processWearerInventoryModification(wearerInventory, seqNumber, absModification, flagID);
                    }
                }
                // flag the garments
                if (flagID > 0 && atLeastOneModificationNotNull) {
                    ArrayList<Long> uniqueItemIds = pdUniqueItem.getAllUniqueItemIDsPerWearerInventory(wearerInventory.getID());
                    if (uniqueItemIds != null) {
                        Date sysDate = Date.valueOf(LocalDate.now());
                        for (long l : uniqueItemIds) {
                            long uniqueItemId = l;
                            flagOneItem(uniqueItemId, flagID, flagAction, sysDate, flagFreeText);
                        }
                    }
                }
            }

        }

        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");

        return response;
    }

    /**
     * The customer number must be positive (WRR064). Any lookup or load failure becomes CUS001.
     * The customer must be active today and be a garment customer.
     */
    public Customer validateCustomerNumber(long customerNumber) throws RestWebServicesException, ServerArchipelException {
        if (customerNumber < 1) {
            throw new RestBadRequestException("WRR064");
        }

        long custID = -1;
        Customer customer = null;
        // customer
        try {
            custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber);
            customer = pdCustomer.getCustomerInfoForActive(custID);
        } catch (Exception e) {
            throw new RestPreconditionFailedException("CUS001", customerNumber);
        }

        Date currentDate = Date.valueOf(LocalDate.now());
        // Example: a start tomorrow or an end yesterday gives CUS002; an end date of today still
        // passes.
        if (ABSDateUtils.compareSQLDates(customer.getDateActive(), currentDate) > 0 || ABSDateUtils.compareSQLDates(customer.getDateInactive(), currentDate) < 0) {
            throw new RestPreconditionFailedException("CUS002", customerNumber);
        }


        if (!pdCustomer.isGarmentCust(custID)) {
            throw new RestPreconditionFailedException("CUS041");
        }
        return customer;
    }

    /**
     * The wearer number must be positive, and any lookup or load failure becomes WRR018. The
     * wearer's end date must lie strictly after today: one ending today fails with WRR019, which
     * is stricter than the customer check.
     */
    public Wearer validateWearerNumber(Customer customer, long wearerNumber) throws RestWebServicesException, ServerArchipelException {
        if (wearerNumber < 1) {
            throw new RestBadRequestException("WRR063");
        }
        // wearer
        Wearer wearer = null;
        try {
            long wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, new String[]{"CUSTOMER_ID", "WEARERNUMBER"}, new Object[]{customer.getID(), wearerNumber});
            wearer = new Wearer(wearerID);
            pdWearer.loadInfo(wearer);
        } catch (Exception e) {
            throw new RestPreconditionFailedException("WRR018");
        }

        Date currentDate = Date.valueOf(LocalDate.now());
        // The customer is attached before returning so that callers can reach it through the
        // wearer.
        wearer.setCustomer(customer);
        if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), currentDate) <= 0) {
            throw new RestPreconditionFailedException("WRR019");
        }


        return wearer;
    }

    /**
     * A missing code (ExhaustedResultSetException) is reported as WRR028. Other exceptions are
     * logged, and the null check turns a failure before the object was created into WRR028.
     */
    public SizeDefinition validateSize(String sizeCode) throws RestWebServicesException, ServerArchipelException {
        // size
        SizeDefinition size = null;
        try {
            long sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
            size = new SizeDefinition(sizeID);
            pdSizeDefinition.loadInfo(size);
        } catch (ExhaustedResultSetException sae) {
            throw new RestPreconditionFailedException("WRR028");
        } catch (final Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        if (size == null) {
            throw new RestPreconditionFailedException("WRR028");
        }
        return size;
    }

    /**
     * Same pattern as validateSize: ExhaustedResultSetException and a never-created product both
     * end in WRR028.
     */
    public Product validateProduct(String productCode) throws RestWebServicesException, ServerArchipelException {
        // product
        Product product = null;
        try {
            long productID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
            product = new Product(productID);
            pdProduct.loadInfo(product);
        } catch (ExhaustedResultSetException sae) {
            throw new RestPreconditionFailedException("WRR028");
        } catch (final Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        if (product == null) {
            throw new RestPreconditionFailedException("WRR028");
        }

        return product;
    }

    /**
     * Example: sequence 0 is a bad request (WRR062), while 6 passes that check but fails the upper
     * limit of 5 with WRR065.
     */
    public WearerEmployment validateSequenceNumber(long sequenceNumber, Wearer wearer) throws RestWebServicesException, ServerArchipelException {
        if (sequenceNumber < 1) {
            throw new RestBadRequestException("WRR062");
        }
        if (sequenceNumber > 5) {
            throw new RestPreconditionFailedException("WRR065");
        }

        // sequence number - wearerEmployment
        WearerEmployment wearerEmployment = null;
        try {
            long wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2, new String[]{"WEARER_ID", "SEQUENCENUMBER"}, new Object[]{wearer.getID(), sequenceNumber});
            wearerEmployment = new WearerEmployment(wearerEmploymentID);
            // loadJustInfo fills only the employment itself; the validated wearer is attached
            // separately below.
            pdWearerEmployment.loadJustInfo(wearerEmployment);
        } catch (ExhaustedResultSetException sae) {
            throw new RestPreconditionFailedException("WRR024");
        } catch (final Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        if (wearerEmployment == null) {
            throw new RestPreconditionFailedException("WRR024");
        }

        wearerEmployment.setWearer(wearer);
        return wearerEmployment;
    }


    /**
     * Returns -1 when no flag code was sent. A code that getFlagForFlagGarments does not resolve
     * to a positive ID gives WRR037.
     */
    public long validateFlagCode(WearerInventoryModificationRequestDTO change) throws RestPreconditionFailedException, ServerArchipelException {
        long flagID = -1;
        if (change.getFlagCode() != null) {
            flagID = pdFlag.getFlagForFlagGarments(change.getFlagCode());
            if (flagID <= 0) {
                throw new RestPreconditionFailedException("WRR037");
            }
        }
        return flagID;
    }

    /**
     * Two stages: first the product, and some inventory for product and employment, must exist.
     * Then the size, and the exact inventory for product, size and employment, must exist. Both
     * stages report WRR028. The loaded inventory must not have ended, and the requested end must
     * not precede its start.
     */
    public WearerInventory validateEndDateChange(EndDateChangeDTO endDate, WearerEmployment wearerEmployment) throws RestWebServicesException, ServerArchipelException {
        // The SizeDefinition and Product must exist ELSE error
        // product
        long prodID = 0;
        long sizeID;
        long wearerInventoryID;
        try {
            prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", endDate.getProductCode());
            // a wearer inventory must exist for the product and employment
            HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2, new String[]{"PRODUCT_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{prodID, wearerEmployment.getID()});
            sizeID = 0;
            wearerInventoryID = 0;
        } catch (Exception ex) {
            throw new RestPreconditionFailedException("WRR028");
        }
        // The WearerInventory should be existing ELSE error
        try {
            // size
            sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", endDate.getSizeCode());

            wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{prodID, sizeID, wearerEmployment.getID()});
        } catch (Exception ex) {
            throw new RestPreconditionFailedException("WRR028");
        }

        // The wearer inventory must not be ended ELSE error
        WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
        // A full load, so both dates needed for the checks below are present.
        pdWearerInventory.load(wearerInventory);

        if (ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), Date.valueOf(LocalDate.now())) < 0) {
            throw new RestPreconditionFailedException("WRR032");
        }

        // If DateInactive <> 0 then DateInactive must be >= WearerInventory.DateActive ELSE error
        if (endDate.getDateInactive() != 0 && ABSDateUtils.compareSQLDates(Date.valueOf(ABSDateUtils.fromLongToLocalDate(endDate.getDateInactive())), wearerInventory.getDateActive()) < 0) {
            throw new RestPreconditionFailedException("WRR002");
        }

        wearerInventory.setWearerEmployment(wearerEmployment);
        return wearerInventory;
    }

    /**
     * The inventory ID plus sequence number identifies one modification slot. A null modification
     * deletes the slot if present; otherwise the slot is updated or created. With a flag, the open
     * work order lines of the same employment, product and size get the same slot change.
     */
    private void processWearerInventoryModification(WearerInventory wearerInventory, short sequenceNumber, Modification absModification, long flagID) throws ServerArchipelException {
        WearerInventoryModification dbWearerInventoryModification = pdWearerInventory.getUniqueWearerInventoryModification(wearerInventory.getID(), sequenceNumber);

        if (absModification == null) {
            if (dbWearerInventoryModification != null) {
                pdWearerInventory.deleteWearerInventoryModification(wearerInventory.getID(), sequenceNumber);
            }
            return;
        }

        if (dbWearerInventoryModification != null) {
            pdWearerInventory.updateWearerInventoryModification(wearerInventory.getID(), sequenceNumber, absModification.getID());
        } else {
            pdWearerInventory.createWearerInventoryModification(wearerInventory.getID(), sequenceNumber, absModification.getID());
        }

        // Work order lines are touched only when a garment flag was requested, and only when a
        // modification was set, because the removal path returns earlier.
        if (flagID > 0) {
            ArrayList<Long> workOrderLineIDs = pdWorkOrderLine.getOtstandingWorkOrderLineIDs(wearerInventory.getWearerEmployment().getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID());
            if (workOrderLineIDs != null) {
                for (long l : workOrderLineIDs) {
                    long workOrderLineID = l;
                    WorkOrderLineModification dbWorkOrderLineModification = pdWorkOrderLine.getUniqueWorkOrderLineModification(workOrderLineID, sequenceNumber);
                    if (dbWorkOrderLineModification != null) {
                        pdWorkOrderLine.updateWorkOrderLineModification(workOrderLineID, sequenceNumber, absModification.getID());
                    } else {
                        pdWorkOrderLine.createWorkOrderLineModification(workOrderLineID, sequenceNumber, absModification.getID());
                    }
                }
            }
        }
    }

    /**
     * With action "U" the flag is created when the item has none, and otherwise its existing
     * entries are updated. Any other action creates the flag and fails with WRR039 if the item
     * already has it. A null start date means today.
     */
    public void flagOneItem(long uniqueItemId, long flagID, String flagAction, Date startDate, String freeText) throws ServerArchipelException, RestWebServicesException {

        UniqueItemFlag uiFlagForUpdate = null;
        long uniqueItemFlagID = -1;

        Date date = (startDate == null) ? Date.valueOf(LocalDate.now()) : startDate;

        try {
            // A failing lookup is only logged and leaves the ID at -1, so the item is then treated
            // as not having the flag.
            uniqueItemFlagID = HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", 2, new String[]{"UNIQUEITEM_ID", "FLAG_ID"}, new Object[]{uniqueItemId, flagID});
        } catch (final Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        Flag flag = new Flag(flagID);
        if ("U".equals(flagAction)) {
            if (uniqueItemFlagID <= 0) {
                uiFlagForUpdate = new UniqueItemFlag(flag, date, freeText);
                uiFlagForUpdate.setUniqueItemID(uniqueItemId);
                pdUniqueItemFlag.create(uiFlagForUpdate);
            } else {
                List<UniqueItemFlag> uiFlagForUpdates = pdUniqueItemFlag.loadAll(uniqueItemId, false);
                Iterator<UniqueItemFlag> itUif = uiFlagForUpdates.iterator();

                while (itUif.hasNext()) {
                    uiFlagForUpdate = itUif.next();

                    // Only entries whose ID equals flagID get the new start date and free text.
                    if (uiFlagForUpdate.getID() == flagID) {
                        uiFlagForUpdate.setStartDate(date);
                        uiFlagForUpdate.setFreeText(freeText);
                        uiFlagForUpdate.setUniqueItemID(uniqueItemId);
                        pdUniqueItemFlag.updateUniqueItemFlagForWS(uiFlagForUpdate);
                    }
                }
            }

        } else {
            if (uniqueItemFlagID > 0) {
                throw new RestPreconditionFailedException("WRR039");
            }

            uiFlagForUpdate = new UniqueItemFlag(flag, date, freeText);
            uiFlagForUpdate.setUniqueItemID(uniqueItemId);
            pdUniqueItemFlag.create(uiFlagForUpdate);
        }

    }

    /**
     * 0 means the value was omitted and returns the default. Any other value is converted through
     * ABSDateUtils.fromLongToLocalDate.
     */
    private static Date getDateFromRequest(long dateAsLong, Date defaultDate) {

        if(dateAsLong == 0L){
            return defaultDate;
        }

        return Date.valueOf(ABSDateUtils.fromLongToLocalDate(dateAsLong));

    }

    /**
     * Marks the selection as coming from the product size change and runs it without a callback. A
     * null or empty result is reported as WRRW050.
     */
    private void createWOReplacement(WearerInventory wearerInventory, Product newProd, SizeDefinition newSize, FinishingMethod newFM, EmblemTemplate emblemTemplate, ProductSizeChangeRequestDTO request) throws RestWebServicesException, ServerArchipelException {

        DTOWoReplacement dto = prepareReplacement(wearerInventory, newProd, newSize, newFM, emblemTemplate, request);
        dto.setFromProductSizeChangeWS(true);

        List<WorkOrder> workOrders = Main.getBean(ReplacementRenewalProcedure.class).replaceSelectionsOnTrans(null,
                wearerInventory.getWearerEmployment().getWearer().getID(), getSession().getSysUserProfile().getName(),
                1, -1, false,
                dto, null);

        if (workOrders == null || workOrders.isEmpty()) {
            throw new RestPreconditionFailedException("WRRW050");
        }
    }

    /**
     * Unlike createWOReplacement, this attaches the current REST log ID and a callback keyed by
     * this instance's hash code, and records the created work order on the log.
     */
    private void createWOReplacementForExchange(WearerInventory wearerInventory, Product newProd, SizeDefinition newSize, FinishingMethod newFM, EmblemTemplate emblemTemplate, SizeStyleExchangeRequestDTO request) throws RestWebServicesException, ServerArchipelException {

        DTOWoReplacement dto = prepareReplacement(wearerInventory, newProd, newSize, newFM, emblemTemplate, request);
        dto.setWebServiceLogID(Main.getBean(RestLogInfo.class).getWebServiceLogId());
        CallbackObject callbackObj = new CallbackObject("" + this.hashCode());

        List<WorkOrder> workOrders = Main.getBean(ReplacementRenewalProcedure.class).replaceSelectionsOnTrans(callbackObj,
                wearerInventory.getWearerEmployment().getWearer().getID(), getSession().getSysUserProfile().getName(),
                1, -1, false, dto, null);

        if (workOrders != null && !workOrders.isEmpty()) {
            setWorkOrderOnWebServiceLog(workOrders);
        } else {
            throw new RestPreconditionFailedException("WRRW050");
        }
    }

    /**
     * Source product and size come from the inventory, and the destination values from the
     * arguments. Grade, dispense credit and season are copied from the source. Start date, maximum
     * and changes per week depend on the request type, and matching source modifications are
     * carried over before the work order data is added.
     */
    private DTOWoReplacement prepareReplacement(WearerInventory wearerInventory, Product newProd, SizeDefinition newSize, FinishingMethod newFM,
                                                EmblemTemplate emblemTemplate, WorkOrderRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        ReplacementRenewal replace = new ReplacementRenewal();
        replace.setWearerEmployment(wearerInventory.getWearerEmployment());
        replace.setEmploymentNr(wearerInventory.getWearerEmployment().getSequenceNumber());
        replace.setProduct(wearerInventory.getProduct());
        replace.setSize(wearerInventory.getSizeDefinition());
        replace.setDestProduct(newProd);
        replace.setDestSize(newSize);
        replace.setDestFinishingMethod(newFM);
        replace.setDestEmblemTemplate(emblemTemplate);

        replace.setDestSpecialGrade(wearerInventory.getSpecialGrade());
        replace.setDestDispenseCredit(wearerInventory.getDispenseCredit());
        replace.setDestSeason(wearerInventory.getSeason());

        if (request instanceof ProductSizeChangeRequestDTO productSizeChangeRequest) {
            // Product size change: the requested start, or the source start when 0; the maximum
            // only when it is not -999; changes per week through setDestChangesPerWeek.
            replace.setDestStartDate(getDateFromRequest(productSizeChangeRequest.getDateActive(), wearerInventory.getDateActive()));
            replace.setRemark(productSizeChangeRequest.getRemark());
            if (productSizeChangeRequest.getMaxInventory() != -999) {
                replace.setDestMaxInventory(productSizeChangeRequest.getMaxInventory());
            }
            setDestChangesPerWeek(replace, productSizeChangeRequest, wearerInventory.getMaxInventory());
        } else if (request instanceof SizeStyleExchangeRequestDTO) {
            // An exchange keeps the source start date, maximum and changes per week unchanged.
            replace.setDestStartDate(wearerInventory.getDateActive());
            replace.setDestMaxInventory(wearerInventory.getMaxInventory());
            replace.setDestChangesPerWeek(wearerInventory.getChangesPerWeek());
        }

        // modifications - from source to destination
        productSizeChangeWearerInvModification(wearerInventory, replace);

        List<ReplacementRenewal> selections = new ArrayList<>();
        selections.add(replace);

        // Reason code and deliver-from are validated here, so an invalid work order request fails
        // before the DTO is built.
        WorkOrder wo = fillWorkOrderForReplacement(request);

        // When no default priority exists, -1 is passed as the priority ID.
        OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);

        // Uses today and the day after today as the two dates; the expected date is set to the ABS
        // max date further down.
        DTOWoReplacement dto = new DTOWoReplacement(wo.getReferenceNumber(), Date.valueOf(LocalDate.now()),
                ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), 1),
                wo.getReasonCode());
        dto.setCustomerID(wearerInventory.getWearerEmployment().getWearer().getCustomer().getID());
        dto.setSelections(selections);
        dto.setDeliverFrom((int) wo.getDeliverFrom());
        dto.setCustomerOwned(wo.isCustomerOwned());
        dto.setActivateFlag(2);
        dto.setExpectedDate(ABSDateUtils.getABSMaxDate());
        dto.setRemark(wo.getRemark());
        dto.setPriorityID(orderPriority != null ? orderPriority.getID() : -1);
        // Decided by the customer's phased delivery setting together with the work order's own
        // value.
        dto.setAllowPhasedDelivery(calculatePhasedDelivery(wearerInventory.getWearerEmployment().getWearer(), wo));
        dto.setExternalTimestamp(new Timestamp(System.currentTimeMillis()));
        return dto;
    }

    /**
     * An empty code keeps the source inventory's template. A code must resolve to a positive ID
     * for the inventory's customer, otherwise WRR088 is thrown.
     */
    private EmblemTemplate fillEmblemTemplate(WearerInventory wearerInventory, SizeStyleExchangeRequestDTO request) throws ServerArchipelException, RestPreconditionFailedException {
        if (!ABSStringUtils.isEmpty(request.getEmblemTemplateCode())) {

            long emblemTemplateId = pdEmblemTemplate.getEmblemTemplateForCustomer(wearerInventory
                            .getWearerEmployment().getWearer().getCustomer().getID(),
                    request.getEmblemTemplateCode());
            if (emblemTemplateId > 0) {
                return new EmblemTemplate(emblemTemplateId);
            } else {
                throw new RestPreconditionFailedException("WRR088");
            }

        } else {
            return wearerInventory.getEmblemTemplate();
        }
    }

    /**
     * Only the first work order's number is written as the log message ID, even when several were
     * created.
     */
    private void setWorkOrderOnWebServiceLog(List<WorkOrder> workOrders) throws ServerArchipelException {
        Main.getBean(RestLogInfo.class).setMessageID(String.valueOf(workOrders.get(0).getWorkOrderNumber()));
    }

    /**
     * Collects the work order fields from the request; fillReasonCode and fillDeliverFrom may
     * throw before the object is complete.
     */
    private WorkOrder fillWorkOrderForReplacement(WorkOrderRequestDTO request) throws RestPreconditionFailedException,
            ServerArchipelException {


        WorkOrder wo = new WorkOrder();
        wo.setReferenceNumber(request.getWoReferenceNumber());

        ReasonCode rc = fillReasonCode(request);

        wo.setReasonCode(rc);
        wo.setDeliverFrom(fillDeliverFrom(request));
        wo.setCustomerOwned(request.isWoCustomerOwned());
        wo.setRemark(request.getWoRemark());

        return wo;
    }


    /**
     * Negative values and 3 are rejected with WRR086. Example: 0, 1, 2 and 4 are accepted and
     * returned unchanged.
     */
    private static int fillDeliverFrom(WorkOrderRequestDTO request) throws RestPreconditionFailedException {
        if (request.getWoDeliverFrom() < 0 || request.getWoDeliverFrom() == 3) {
            throw new RestPreconditionFailedException("WRR086");
        }
        return request.getWoDeliverFrom();
    }

    /**
     * The reason code must be given, must exist, must be a garment reason and internet selectable,
     * and must have inventory trigger 6; any failure gives CPL016.
     */
    private ReasonCode fillReasonCode(WorkOrderRequestDTO request) throws ServerArchipelException, RestPreconditionFailedException {
        if (request.getWoReasonCode() == null) {
            throw new RestPreconditionFailedException("CPL016");
        }

        ReasonCode rc = new ReasonCode();
        pdWearerInventoryRest.retrieveObjectByCode(rc, request.getWoReasonCode(), false, true);
        if (rc.getID() == -1 || !rc.isGarmentReason() || !rc.isInternetSelectable()
                || rc.getInventoryTrigger() != 6) {
            throw new RestPreconditionFailedException("CPL016");
        }
        return rc;
    }


    /**
     * With the customer setting at 0 and no phased delivery value on the work order, the result is
     * false. At 1 under the same condition it is true. At 2 it is false. In every other case,
     * including a missing wearer or customer, the work order's own flag decides. The arrow cases
     * do not fall through.
     */
    private static boolean calculatePhasedDelivery(Wearer wearer, WorkOrder wo) {
        if ((wearer != null) && (wearer.getCustomer() != null)) {
            switch (wearer.getCustomer().getPhasedDeliveryWO()) {
                case 0 -> { // Allow only when select
                    if (!wo.isPhasedDeliveryNotNull()) {
                        return false;
                    }
                }
                case 1 -> { // Allow the entire service selection when not specified
                    if (!wo.isPhasedDeliveryNotNull()) {
                        return true;
                    }
                }
                case 2 -> {
                    return false;
                }
                default -> {
                }
            }
        }
        return wo.isAllowPhasedDelivery();
    }

    /**
     * Copies source modifications whose group also exists on the destination product and numbers
     * them from 1 in list order. Example: source groups A, B, C with a destination having A and C
     * put A's modification in slot 1 and C's in slot 2.
     */
    private void productSizeChangeWearerInvModification(WearerInventory wi, ReplacementRenewal replace) throws ServerArchipelException {

        List<WearerInventoryModDTO> modificationGroupListSourceWi = pdWearerInventory.getAllModificationsPerWearerInvForRA(wi.getID());
        if (modificationGroupListSourceWi == null || modificationGroupListSourceWi.isEmpty()) {
            return;
        }

        Set<Long> destGroupIds = pdProduct.loadAllModificationGroups(replace.getDestProduct().getID(), false)
                .stream()
                .map(PersistentObject::getID)
                .collect(Collectors.toSet());

        // A destination product without modification groups takes no modifications from the
        // source.
        if (destGroupIds.isEmpty()) {
            return;
        }

        List<Long> modificationIdsToAdd = modificationGroupListSourceWi.stream()
                .filter(mod -> destGroupIds.contains(mod.getModificationGroupID()))
                .map(WearerInventoryModDTO::getModificationID)
                .toList();

        int i = 0;
        for (Long modificationId : modificationIdsToAdd) {
            Modification wiModification = new Modification(modificationId);
            pdModification.load(wiModification);
            i++;
            replace.setDestModification(i, wiModification);
        }

    }

    /**
     * -999 marks an omitted value and is exempt from the range checks.
     */
    private void validateMaxInventoryAndChgsPerWkForProductSizeChange(Integer requestChangesPerWeek, Integer requestMaxInventory) throws RestWebServicesException, ServerArchipelException {
        // specified but not between 1 and 999 -> error
        if (requestMaxInventory != -999 && !checkLimitsAllowed(requestMaxInventory, 1, 999)) {
            throw new RestPreconditionFailedException("WRR031");
        }

        // specified but not between 0 and 999 -> error
        if (requestChangesPerWeek != -999 && !checkLimitsAllowed(requestChangesPerWeek, 0, 999)) {
            throw new RestPreconditionFailedException("WRR052");
        }
    }

    /**
     * Applies the same dispense credit rules as setChangesPerWeekAndDispenseCredit, for the
     * product size change where changes per week are handled separately on the destination.
     */
    private void setDispenseCredit(WearerInventory wearerInventory, Integer dispenseCredit) throws ServerArchipelException {
        if (wearerInventory.getWearerEmployment().getDispenseCredit() != -999) {

            if (wearerInventory.getWearerEmployment().getGarmentDispenser() == null) {
                wearerInventory.setDispenseCredit(0);
            } else if (wearerInventory.getWearerEmployment().getDispenseCredit() == 0) {
                if (wearerInventory.getWearerEmployment().getWearerFunction() != null) {
                    wearerInventory.getWearerEmployment().setWearerFunction(genericLoadInfo(
                            wearerInventory.getWearerEmployment().getWearerFunction().getID(), wearerInventory.getWearerEmployment().getWearerFunction().getClass()));
                    wearerInventory.setDispenseCredit(
                            wearerInventory.getWearerEmployment().getWearerFunction().getDefaultDispenseCredit());
                } else {
                    wearerInventory.setDispenseCredit(1);
                }
            } else if (dispenseCredit != null) {
                wearerInventory.setDispenseCredit(dispenseCredit);
            }
        }
    }

    /**
     * The same setting rules as setChangesPerWeekAndDispenseCredit, applied to the destination.
     * Example: requested maximum -999, source maximum 7 and setting 1 give 3. Setting 3 with a
     * fixed setting keeps a given value. When no branch matches, no destination value is set.
     */
    private void setDestChangesPerWeek(ReplacementRenewal replace, ProductSizeChangeRequestDTO productSizeChangeRequest, int sourceMaxInventory) throws ServerArchipelException {

        int settingCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
        String chgsWeekFixedFactor = "CHANGESWEEKRELATEDTOMAX";
        boolean isSettingChangesWeekRelatedToMaxFixed = !systemSettingsAndModulesMgr.isSettingUsedAsDefault(
                getSession().getCurrentBusinessUnit().getPlant(), chgsWeekFixedFactor);
        // A -999 maximum (not given) keeps the source maximum, which the replacement takes as its destination maximum.
        int maxInventory = productSizeChangeRequest.getMaxInventory() != -999 ? productSizeChangeRequest.getMaxInventory() : sourceMaxInventory;

        // Destination changes per week follow the same setting rules as the inventory. Setting 3
        // additionally keeps the requested value when the setting is fixed; -999 (not given) is no requested value.
        if (!isSettingChangesWeekRelatedToMaxFixed && productSizeChangeRequest.getChangesPerWeek() != null && productSizeChangeRequest.getChangesPerWeek() != -999) {
            replace.setDestChangesPerWeek(productSizeChangeRequest.getChangesPerWeek());
        }
        else if (settingCHANGESWEEKRELATEDTOMAX == 2) {
            replace.setDestChangesPerWeek(maxInventory);
        } else if (settingCHANGESWEEKRELATEDTOMAX == 1) {
            int chWeek = (maxInventory == 1) ? 1 : maxInventory / 2;
            replace.setDestChangesPerWeek(chWeek);
        } else if (productSizeChangeRequest.getChangesPerWeek() == -999) {
            // An omitted value with setting neither 1 nor 2 gives 0 changes per week on the
            // destination.
            replace.setDestChangesPerWeek(0);
        } else if (isSettingChangesWeekRelatedToMaxFixed && productSizeChangeRequest.getChangesPerWeek() != -999
                && settingCHANGESWEEKRELATEDTOMAX == 3) {
            replace.setDestChangesPerWeek(productSizeChangeRequest.getChangesPerWeek());
        }

    }
}
