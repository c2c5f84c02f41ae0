package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStatusQuoHeader;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.rest.PDDistributionPointRest;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddModifyDistributionPointRequestDTO;
import obvatia.rest.gateway.dtos.CPLStandardDeliveryRequestDTO;
import obvatia.rest.gateway.dtos.CPLStandardDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.ConsumptionPointDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.DeliveryStopTypeDTO;
import obvatia.rest.gateway.dtos.DistributionInfoRequestDTO;
import obvatia.rest.gateway.dtos.DistributionInfoResponseDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GetStandardDeliveryLineInstructionRequestDTO;
import obvatia.rest.gateway.dtos.GetStandardDeliveryLineRequestDTO;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentDTO;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentRequestDTO;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointRequestDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentRequestDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentResponseDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineDeliveryStopRequestDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineDeliveryStopResponseDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInfoDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionRequestDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionTypeAllDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineRequestDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineTypeDTO;
import obvatia.rest.gateway.dtos.UniqueProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Service class handling the distribution point related REST operations
 */

@Service
public class DistributionPointRestService extends GenericService {

    // Largest int value
    private static final int MAX_INT = 2147483647;

    // PD layer fields
    private PDDistributionPointRest pdDistributionPointRest;
    private PDDistributionPoint pdDistributionPoint;
    private PDPlantDepartment pdPlantDepartment;
    private PDTransportArticle pdTransportArticle;
    private PDStandardDelivery pdStandardDelivery;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private RestServicesCommonMethods servicesUtils;
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDFinishingMethod pdFinishingMethod;
    private PDProductSize pdProductSize;
    private PDSizeDefinition pdSizeDefinition;
    private PDProduct pdProduct;
    private PDDepartment pdDepartment;
    private PDCustomer pdCustomer;
    private PDStockCountScheduleDist pdStockCountScheduleDist;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDStatusQuoHeader pdStatusQuoHeader;
    private PDReasonCode pdReasonCode;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    private ConsumptionPointLogisticsRestService consumptionPointLogisticsRestService;

    /**
     * Retrieve distribution point query method. Gets the distribution points of the customer given in the request, handling the pagination and the optional request parameters. If no distribution point is found, a list with a
     * single response holding the "OK" error code is returned.
     * 
     * @param paginationRequestParam
     *            pagination parameter object, containing pagination specific information for the query
     * @param request
     *            distribution point request holding the optional parameters for the query
     * @return distribution points in DistributionInfoResponseDTO format
     * @throws ServerArchipelException
     *             thrown by the data handling layer if there is a problem with database interfacing
     * @throws RestWebServicesException
     *             thrown if the customer cannot be retrieved from the request
     */
    public PaginableList<DistributionInfoResponseDTO> getListOfDistrPointsForCustomer(PaginationRequestParamDTO paginationRequestParam,
            DistributionInfoRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        List<DistributionInfoResponseDTO> distributionPointDTOList = new ArrayList<>();
        PaginableList<DistributionInfoResponseDTO> paginableList = null;
        DistributionInfoResponseDTO errorCodeResponse = new DistributionInfoResponseDTO();
        // check for customer
        Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
        request.setVerifiedCustomer(customer);
        paginableList = pdDistributionPointRest.getDistributionPointList(paginationRequestParam, request);
        // A missing list, a null resource list and an empty resource list are all treated the same
        // way.
        if (paginableList == null || paginableList.getResourceList() == null || paginableList.getResourceList().isEmpty()) {
            errorCodeResponse.setErrorCode("OK");
            distributionPointDTOList.add(errorCodeResponse);
        }
        // When nothing is found, the client gets a single entry carrying only the "OK" code, with
        // a total of 0 and no further pagination data, instead of an empty page.
        return distributionPointDTOList.isEmpty() ? paginableList : new PaginableList<>(distributionPointDTOList, 0L, null);
    }

    /**
     * AddDistributionPoint processing method. Creates a new distribution point and adds it to the database. The request is validated against the incoming data, after which if validation passes a new distribution point object is created by
     * the data handling layer. The format of the response is generated after the entry has been added, handled by the resource layer.
     * 
     * @param request
     *            incoming add distribution point request
     * @return indicates whether the operation has been carried over successfully or not in GatewayResponseDTO format
     * @throws RestWebServicesException
     *             thrown by the data handling layer if there is an exception thrown regarding the components that could be retrieved from the request
     * @throws ServerArchipelException
     *             thrown as well by the data handling layer if there is a problem with database interfacing
     */
    public GatewayResponseDTO addDistributionPoint(AddModifyDistributionPointRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        // A number that is null, zero or negative is rejected before any lookup.
        if (request.getDistributionPointNumber() == null || request.getDistributionPointNumber() <= 0) {
            throw new RestPreconditionFailedException("ABS010", " <Distribution Point Number> !");
        }
        // check for customer
        Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
        // check for department
        Department department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber(), customer.getID());
        // check for distribution point
        DistributionPoint distributionPoint =
                servicesUtils.retrieveDistributionPointFromRequest(request.getDistributionPointNumber(), department.getID(), true);
        // Any other ID means the number is already used in this department.
        if (distributionPoint.getID() != -1) {
            throw new RestPreconditionFailedException("CUS093");
        }
        // An empty description is rejected the same way as a missing one. On update, by contrast,
        // a missing description leaves the stored one unchanged.
        if (request.getDescription() == null || request.getDescription().isEmpty()) {
            throw new RestPreconditionFailedException("ABS010", " <Description> !");
        }
        distributionPoint.setDepartment(department);
        distributionPoint.setDescription(request.getDescription());
        distributionPoint.setDistributionPointNumber(request.getDistributionPointNumber());
        distributionPoint.setLegacyDistributionPointNumber(request.getLegacyDistributionPointNumber());
        if (request.getCostCenterCode() == null || request.getCostCenterCode().isEmpty()) {
            throw new RestPreconditionFailedException("ABS010", " <CostCenterCode> !");
        }
        CostCenter costCenter = servicesUtils.retrieveCostCenter(request.getCostCenterCode(), customer.getID());
        // An ID of -1 means the cost center code did not match for this customer.
        if (costCenter.getID() == (-1)) {
            throw new RestPreconditionFailedException("CUS101");
        }
        distributionPoint.setCostCenter(costCenter);
        distributionPoint.setDeliveryPoint(servicesUtils.retrieveDeliveryPointFromRequest(request.getDeliveryPointCode(), customer.getID()));
        // A missing active flag is taken as true.
        distributionPoint.setActive(request.getActive() == null || (boolean) request.getActive());
        setRemarkValuesFromRequest(request, distributionPoint);

        // RA fields
        if (hasRouteAssistant()) {
            // The default barcode joins the customer, department and distribution point numbers as
            // text with no separator. Example: 12, 3 and 45 give "12345".
            String defaultProofOfVisitBarcode = String.valueOf(customer.getNumber()) + department.getNumber() + distributionPoint.getDistributionPointNumber();
            DistributionPointRestUtils.setProofOfVisitBarcode(request.getProofOfVisitBarcode(), distributionPoint, defaultProofOfVisitBarcode);
            if (request.getDriverInstructions() != null) {
                distributionPoint.setDriverInstruction(request.getDriverInstructions());
            }
        }

        // The distribution point is stored first; addStandardDelivery links to it.
        pdDistributionPoint.create(distributionPoint);
        // creates a standard delivery
        addStandardDelivery(distributionPoint, customer);
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Sets the necessary fields to a <code>DistributionPoint</code> object based on a incoming request DTO.
     * 
     * @param request
     *            request data holding the remark fields (remark on packing note and remark on delivery note) with their end dates
     * @param distributionPoint
     *            modified distribution point
     * @throws RestPreconditionFailedException
     *             thrown if the extended remark system setting is 0 and a remark exceeds the 80 character limit
     */
    private void setRemarkValuesFromRequest(AddModifyDistributionPointRequestDTO request, DistributionPoint distributionPoint) throws RestPreconditionFailedException {
        if (request.getRemarkOnPackingNote() != null) {
            // Only a setting of exactly 0 limits remarks to 80 characters. The value -1, returned
            // when the setting cannot be read, does not limit them.
            if (getExtendedRemarkSS() == 0) {
                if (request.getRemarkOnPackingNote().length() > 80) {
                    throw new RestPreconditionFailedException("CUS107", "Remark On Packing note");
                }
                distributionPoint.setRemarkOnPackingNote(request.getRemarkOnPackingNote());
            } else {
                distributionPoint.setRemarkOnPackingNote(request.getRemarkOnPackingNote());
            }
        }
        if (request.getRemarkOnDeliveryNote() != null) {
            if (getExtendedRemarkSS() == 0) {
                if (request.getRemarkOnDeliveryNote().length() > 80) {
                    throw new RestPreconditionFailedException("CUS107", "Remark On Delivery note");
                }
                distributionPoint.setRemarkOnDeliveryNote(request.getRemarkOnDeliveryNote());
            } else {
                distributionPoint.setRemarkOnDeliveryNote(request.getRemarkOnDeliveryNote());
            }
        }
        // A missing end date is replaced by the maximum system date. On update this overwrites any
        // stored end date as well.
        if (request.getPackRemarkEndDate() != null) {
            distributionPoint.setPackRemarkEndDate(Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getPackRemarkEndDate())));
        } else {
            distributionPoint.setPackRemarkEndDate(ABSDateUtils.getABSMaxDate());
        }
        if (request.getDeliverRemarkEndDate() != null) {
            distributionPoint.setDeliverRemarkEndDate(Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDeliverRemarkEndDate())));
        } else {
            distributionPoint.setDeliverRemarkEndDate((ABSDateUtils.getABSMaxDate()));
        }
    }

    /**
     * AddStandardDelivery processing method. Creates a standard delivery and adds it into the database. The method gets the necessary information from the group of parameters and fields and creates a standard delivery.
     * The method accepts a limited set of information for the standard delivery; the other fields are filled out with default values.
     * 
     * @param dp
     *            <code>DistributionPoint</code> required by the standard delivery creation
     * @param cust
     *            <code>Customer</code> required by the standard delivery creation
     * @throws ServerArchipelException
     *             thrown if there is a problem retrieving or storing the information at the data handling or database level
     */
    private void addStandardDelivery(DistributionPoint dp, Customer cust) throws ServerArchipelException {
        StandardDelivery standardDelivery = new StandardDelivery();
        standardDelivery.setDistributionPoint(dp);
        // The plant department is the default one for the plant of the current session's business
        // unit, so this depends on a current session being present.
        standardDelivery.setPlantDepartment(pdPlantDepartment.getDefaultPlantDepartment(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID()));
        standardDelivery.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
        // The sequence number and the number of transport articles both start at 1.
        standardDelivery.setSequenceNumber(Byte.parseByte("1"));
        standardDelivery.setDeliverSterile(false);
        standardDelivery.setCleanReturn(false);
        standardDelivery.setGeneratingZeroLines(false);
        standardDelivery.setNumberOfTransportArticles(Byte.parseByte("1"));
        standardDelivery.setLastPackingDate(null);
        // The shortage and over-delivery correction flags are copied from the customer.
        standardDelivery.setCorrectShortages(cust.isCorrectShortages());
        standardDelivery.setCorrectOverDeliveries(cust.isCorrectOverDeliveries());
        standardDelivery.setTruckLoadPosition(null);
        standardDelivery.setWeighingCategory(null);

        pdStandardDelivery.create(standardDelivery);
    }

    /**
     * UpdateDistributionPoint processing method. Updates an existing distribution point. The request is validated against the incoming data, after which if validation passes the corresponding distribution point in the current session
     * database is modified by the data handling layer. Response data is generated after the entry has been updated, handled by the resource layer.
     * 
     * @param request
     *            request holding the data for the update
     * @return indicates whether the operation has been carried over successfully or not in GatewayResponseDTO format
     * @throws RestWebServicesException
     *             is thrown if the distribution point cannot be found by the given data in the request
     * @throws ServerArchipelException
     *             is thrown at the data handling or database level
     */
    public GatewayResponseDTO updateDistributionPoint(AddModifyDistributionPointRequestDTO request) throws RestWebServicesException, ServerArchipelException {
        if (request.getDistributionPointNumber() == null || request.getDistributionPointNumber() <= 0) {
            throw new RestPreconditionFailedException("ABS010", " <Distribution Point Number> !");
        }
        // check for customer
        Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
        // check for department
        Department department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber(), customer.getID());
        // check for distribution point
        DistributionPoint distributionPoint =
                servicesUtils.retrieveDistributionPointFromRequest(request.getDistributionPointNumber(), department.getID());
        // set incoming fields
        distributionPoint.setDepartment(department);
        // This check is always true at this point, because null was rejected above.
        if (request.getDistributionPointNumber() != null) {
            distributionPoint.setDistributionPointNumber(request.getDistributionPointNumber());
        }
        if (request.getDescription() != null) {
            distributionPoint.setDescription(request.getDescription());
        }
        if (request.getLegacyDistributionPointNumber() != null) {
            distributionPoint.setLegacyDistributionPointNumber(request.getLegacyDistributionPointNumber());
        }

        // An unmatched cost center code is not rejected here, unlike in addDistributionPoint.
        if (request.getCostCenterCode() != null) {
            distributionPoint.setCostCenter(servicesUtils.retrieveCostCenter(request.getCostCenterCode(), customer.getID()));
        }

        if (request.getDeliveryPointCode() != null) {
            distributionPoint.setDeliveryPoint(servicesUtils.retrieveDeliveryPointFromRequest(request.getDeliveryPointCode(), customer.getID()));
        }

        // Leaving out the active flag on update sets the distribution point to active, even if it
        // was inactive before.
        distributionPoint.setActive(request.getActive() == null || (boolean) request.getActive());
        // modify remark fields
        setRemarkValuesFromRequest(request, distributionPoint);

        // RA fields
        if (hasRouteAssistant()) {
            // With null as the default, no barcode is generated on update.
            DistributionPointRestUtils.setProofOfVisitBarcode(request.getProofOfVisitBarcode(), distributionPoint, null);
            if (request.getDriverInstructions() != null) {
                distributionPoint.setDriverInstruction(request.getDriverInstructions());
            }
        }

        pdDistributionPoint.store(distributionPoint);
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Returns the EXTENDEDREMARK system setting value, or -1 if it cannot be read
     */
    private int getExtendedRemarkSS() {
        int extendedRemarkSS = 0;
        try {
            // A read failure is mapped to -1 instead of being thrown.
            extendedRemarkSS = systemSettingsAndModulesMgr.getIntSettingValue("EXTENDEDREMARK");
        } catch (ServerArchipelException e) {
            extendedRemarkSS = -1;
        }
        return extendedRemarkSS;
    }

    /**
     * Check in the <code>SystemSettingsAndModulesMgr</code> if any of Route Assistant modules are present
     *
     */
    private boolean hasRouteAssistant() {
        return systemSettingsAndModulesMgr.hasOneOfModules(ABSModules.ROUTEASSISTANT, ABSModules.ROUTEASSISTANTANDROID, ABSModules.ROUTEASSISTANTEU);
    }

    /**
     * Retrieve standard delivery by customer number method. Gets the standard deliveries by the incoming customer number. The method handles pagination by the page number and results per page in the
     * incoming <code>PaginationRequestParamDTO</code> object
     * 
     * @param customerNumber
     *            the identifier of the Customer whose standard deliveries we are retrieving
     * @param paginationRequestParam
     *            incoming object holding two paremeters: page number and results per page
     * @return list of all consumption point standard deliveries under the incoming <code>Customer</code> in <code>CPLStandardDeliveryTypeDTO</code> format; Note that here pagination is applied
     * @throws ServerArchipelException
     *             thrown if there is any error at the data handling level
     */
    public PaginableList<CPLStandardDeliveryTypeDTO> getStandardDeliveryByCustomerNumber(long customerNumber, PaginationRequestParamDTO paginationRequestParam) throws ServerArchipelException {
        return pdDistributionPointRest.getStandardDeliveryByCustomerNumber(customerNumber, paginationRequestParam);
    }

    /**
     * Update Standard delivery processing method. Modifies the existing <code>StandardDelivery</code> in the database by the information in the incoming <code>CPLStandardDeliveryRequestDTO</code> object
     *
     * @param request
     *            object incoming in <code>CPLStandardDeliveryRequestDTO</code> format holding a list of <code>CPLStandardDeliveryTypeDTO</code> data
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there was a problem operating with the database
     */
    public GatewayResponseDTO modifyStandardDelivery(CPLStandardDeliveryRequestDTO request) throws Exception {
        List<CPLStandardDeliveryTypeDTO> standardDeliveryTypeList = request.getStandardDelivery();
        // Each entry is stored as soon as it is built. If a later entry fails, the earlier ones
        // stay stored, because no rollback is done here.
        for (CPLStandardDeliveryTypeDTO standardDeliveryType : standardDeliveryTypeList) {
            StandardDelivery standardDelivery = consumptionPointLogisticsRestService.getStandardDeliveryFromRequest(standardDeliveryType);
            pdStandardDelivery.store(standardDelivery);
        }
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Get product list per distribution point query method. Handles the query for getting the product list per distribution point for the incoming <code>ConsumptionPointDeliveryTypeDTO</code>, using the
     * given pagination parameters
     * 
     * @param consumptionPointDelivery
     *            <code>ConsumptionPointDeliveryTypeDTO</code> holding the distribution point and the customer for the query
     * @param paginationRequestParam
     *            object holding data for applying pagination on the resulting list
     * @return product list per distribution point objects in <code>ProductListPerDistributionPointTypeDTO</code> format
     * @throws ServerArchipelException
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public PaginableList<ProductListPerDistributionPointTypeDTO> getProductListPerDistributionPoint(ConsumptionPointDeliveryTypeDTO consumptionPointDelivery,
            PaginationRequestParamDTO paginationRequestParam) throws ServerArchipelException {
        return pdDistributionPointRest.getProductListPerDistributionPoint(consumptionPointDelivery, paginationRequestParam);
    }

    /**
     * Add product list per distribution point processing method. Calls the process method in "add mode" to create product list per distribution point objects based on the incoming <code>ProductListPerDistributionPointRequestDTO</code>
     * object
     * 
     * @param request
     *            request object holding data for the new product list per distribution point objects to be created in <code>ProductListPerDistributionPointRequestDTO</code> format
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO addProductListPerDistributionPoint(ProductListPerDistributionPointRequestDTO request) throws Exception {
        return processProductListPerDistributionPoint(request, true);
    }

    /**
     * Modify product list per distribution point processing method. Calls the process method in "modify mode" to modify the product list per distribution point objects corresponding to the incoming
     * <code>ProductListPerDistributionPointRequestDTO</code> object
     * 
     * @param request
     *            request object holding data for the modified product list per distribution point objects in <code>ProductListPerDistributionPointRequestDTO</code> format
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO modifyProductListPerDistributionPoint(ProductListPerDistributionPointRequestDTO request) throws Exception {
        return processProductListPerDistributionPoint(request, false);
    }

    /**
     * Conditionally handles add mode and modify mode object manipulating methods. The processing of the objects in the request is the same, the difference lies in whether the object should be added in the database or modified
     * 
     * @param request
     *            incoming request containing the list of product list per distribution point objects in <code>ProductListPerDistributionPointRequestDTO</code> format
     * @param isAddMode
     *            flag specifying whether this is add mode or modify mode
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO processProductListPerDistributionPoint(ProductListPerDistributionPointRequestDTO request, boolean isAddMode) throws Exception {
        List<ProductListPerDistributionPointTypeDTO> productListPerDistributionPointTypeList = request.getProductListPerDistributionPoint();
        for (ProductListPerDistributionPointTypeDTO productListPerDistributionPointType : productListPerDistributionPointTypeList) {
            ProductListPerDistributionPoint productListPerDistributionPoint =
                    consumptionPointLogisticsRestService.getProductListPerDistributionPointFromRequest(productListPerDistributionPointType, isAddMode);
            // The conversion also receives the mode, so any differences between add and modify are
            // handled there.
            if (isAddMode) {
                pdProductListPerDistributionPoint.create(productListPerDistributionPoint);
            } else {
                pdProductListPerDistributionPoint.store(productListPerDistributionPoint);
            }
        }
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Standard delivery line query method. Retrieves a standard delivery line for the incoming request from the database
     * 
     * @param request
     *            incoming GetStandardDeliveryLineRequestDTO object holding identifying data for the standard delivery line
     * @return list with a single <code>StandardDeliveryLineTypeDTO</code> standard delivery line the invoker requested
     * @throws Exception
     *             thrown at the data handling layer if there was a problem operating with the database
     */
    public PaginableList<StandardDeliveryLineTypeDTO> getStandardDeliveryLine(GetStandardDeliveryLineRequestDTO request) throws Exception {
        List<StandardDeliveryLineTypeDTO> resultList = new ArrayList<>();
        StandardDeliveryLine standardDeliveryLine = consumptionPointLogisticsRestService.getStandardDeliveryLineFromRequest(request);
        // The result list always holds exactly one entry, with a total of 0.
        resultList.add(pdDistributionPointRest.getStandardDeliveryLine(standardDeliveryLine));
        return new PaginableList<>(resultList, 0L, null);
    }

    /**
     * Add standard delivery line processing method. Calls the process method in "add mode" to create standard delivery line objects based on the incoming <code>StandardDeliveryLineRequestDTO</code> object
     * 
     * @param request
     *            request object holding data for the new standard delivery line data in <code>StandardDeliveryLineRequestDTO</code> format
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO addStandardDeliveryLine(StandardDeliveryLineRequestDTO request) throws Exception {
        return processStandardDeliveryLine(request, true);
    }

    /**
     * Modify standard delivery line processing method. Calls the process method in "modify mode" to modify a standard delivery line based on the incoming <code>StandardDeliveryLineRequestDTO</code> object
     * 
     * @param request
     *            request object holding data for the modified standard delivery line object in <code>StandardDeliveryLineRequestDTO</code> format
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO modifyStandardDeliveryLine(StandardDeliveryLineRequestDTO request) throws Exception {
        return processStandardDeliveryLine(request, false);
    }

    /**
     * Conditionally handles add mode and modify mode object manipulating methods. The processing of the object in the request is the same, the difference lies in whether the object should be added in the database or modified
     * 
     * @param request
     *            incoming request containing the standard delivery line objects in <code>StandardDeliveryLineRequestDTO</code> format
     * @param isAddMode
     *            flag specifying whether this is add mode or modify mode
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO processStandardDeliveryLine(StandardDeliveryLineRequestDTO request, boolean isAddMode) throws Exception {
        List<StandardDeliveryLineTypeDTO> standardDeliveryLineTypeList = request.getStandardDeliveryLine();
        for (StandardDeliveryLineTypeDTO standardDeliveryLineType : standardDeliveryLineTypeList) {
            StandardDeliveryLine standardDeliveryLine = consumptionPointLogisticsRestService.getStandardDeliveryLineFromRequest(standardDeliveryLineType, isAddMode);
            if (isAddMode) {
                pdStandardDeliveryLine.create(standardDeliveryLine);
            } else {
                pdStandardDeliveryLine.store(standardDeliveryLine);
            }
        }
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Get standard delivery line instruction query method. Retrieves the standard delivery line instruction based on the incoming request contents
     * 
     * @param request
     *            request holding data on the standard delivery line to be examined
     * @return list with a single <code>StandardDeliveryLineInstructionTypeAllDTO</code> object containing the standard delivery line instruction information in DTO format
     * @throws Exception
     *             thrown at the database handling layer if there is a problem handling the database
     */
    public PaginableList<StandardDeliveryLineInstructionTypeAllDTO> getStandardDeliveryLineInstruction(GetStandardDeliveryLineInstructionRequestDTO request)
            throws Exception {
        List<StandardDeliveryLineInstructionTypeAllDTO> resultList = new ArrayList<>();
        StandardDeliveryLine standardDeliveryLineInstruction = consumptionPointLogisticsRestService.getStandardDeliveryLineInstructionFromRequest(request);
        resultList
                .add(pdDistributionPointRest.getStandardDeliveryLineInstruction(standardDeliveryLineInstruction, request.getDayNumber()));
        return new PaginableList<>(resultList, 0L, null);
    }

    /**
     * Add standard delivery line instruction processing method. Calls the process method in "add mode" based on the incoming
     * <code>StandardDeliveryLineInstructionRequestDTO</code> object
     * 
     * @param request
     *            request object holding data for the additional standard delivery line instruction objects in <code>StandardDeliveryLineInstructionRequestDTO</code> format
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO addStandardDeliveryLineInstruction(StandardDeliveryLineInstructionRequestDTO request) throws Exception {
        return processStandardDeliveryLineInstruction(request, true);
    }

    /**
     * Modify standard delivery line instruction processing method. Calls the process method in "modify mode" based on the incoming
     * <code>StandardDeliveryLineInstructionRequestDTO</code> object
     * 
     * @param request
     *            request object holding data for the modified standard delivery line instruction object in <code>StandardDeliveryLineInstructionRequestDTO</code> format
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO modifyStandardDeliveryLineInstruction(StandardDeliveryLineInstructionRequestDTO request) throws Exception {
        return processStandardDeliveryLineInstruction(request, false);
    }

    /**
     * Handles add mode and modify mode for standard delivery line instructions. In both modes the standard delivery line built from the request is stored in the database
     * 
     * @param request
     *            incoming request containing the standard delivery line instruction objects in <code>StandardDeliveryLineInstructionRequestDTO</code> format
     * @param isAddMode
     *            flag specifying whether this is add mode or modify mode
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             thrown at the data handling layer if there is a problem operating with the database
     */
    public GatewayResponseDTO processStandardDeliveryLineInstruction(StandardDeliveryLineInstructionRequestDTO request, boolean isAddMode) throws Exception {
        List<StandardDeliveryLineInstructionTypeAllDTO> standardDeliveryLineInstructionTypeList = request.getStandardDeliveryLineInstruction();
        for (StandardDeliveryLineInstructionTypeAllDTO standardDeliveryLineInstructionType : standardDeliveryLineInstructionTypeList) {
            StandardDeliveryLine standardDeliveryLineInstruction =
                    consumptionPointLogisticsRestService.getStandardDeliveryLineInstructionFromRequest(standardDeliveryLineInstructionType, isAddMode);
            // Both modes use store, never create, because an instruction is stored as part of an
            // existing standard delivery line.
            pdStandardDeliveryLine.store(standardDeliveryLineInstruction);
        }
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Process OnSiteInventory adjustment general method. Processes incoming data from the request by storing it into the database. It processes each OSIA using its component processing method and returns a response result
     * signalling that the operation was a general success, or throws the appropriate exception if there was a problem in carrying over the operation
     * 
     * @param request
     *            this holds a <code>List</code> of OnSiteAdjustment's data of which we are carrying over the operation for the method
     * @param addMode
     *            flag specifying whether this is an add mode operation or not. Basically a switch between ADD and UPDATE
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             is thrown if there was a problem carrying over the operation, like specified customer or department cannot be loaded and so on
     */
    public GatewayResponseDTO processOnSiteInventoryAdjustment(OnSiteInventoryAdjustmentRequestDTO request, boolean addMode) throws Exception {
        // Entries are processed one at a time, and each is written before the next one is
        // validated. An error part-way through leaves the earlier entries written.
        for (OnSiteInventoryAdjustmentDTO osiaType : request.getOnSiteInventoryAdjustment()) {
            UniqueProductListPerDistributionPointTypeDTO uniquePlpdp = osiaType.getUniqueProductListPerDistributionPoint();
            processOneOSIA(uniquePlpdp, osiaType, addMode);
        }
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Process OnSiteInventory adjustment component method. Processes incoming data from the request by storing it into the database
     * 
     * @param plpdType
     *            <code>UniqueProductListPerDistributionPointTypeDTO</code> object in DTO format needed to identify the product list per distribution point to which the OSIA belongs
     * @param osiaType
     *            actual object of the OSIA we are processing this round
     * @param addMode
     *            flag specifying whether this is an add mode operation or not. Basically a switch between ADD and UPDATE
     * @throws Exception
     *             is thrown if there was a problem carrying over the operation, like specified customer or department cannot be loaded and so on
     */
    private void processOneOSIA(UniqueProductListPerDistributionPointTypeDTO plpdType, OnSiteInventoryAdjustmentDTO osiaType, boolean addMode) throws Exception {
        // check that customer number, department number, dip number, prodCode, sizeCode, fmCode are not null
        DistributionPointRestUtils.validateMandatoryFieldsForUniquePLPDPType(plpdType);

        // Validation of OSIA fields
        if (osiaType.getQuantity() == null) {
            throw new RestPreconditionFailedException("CPL063");
        }
        // A null reference is allowed; only references longer than 20 characters are rejected.
        if (osiaType.getReference() != null && osiaType.getReference().length() > 20) {
            throw new RestPreconditionFailedException("CPL065");
        }
        Date inventoryDate = servicesUtils.validateDate(osiaType.getInventoryDate());

        // The lookup runs with the active check on: customer, department and distribution point
        // must all be active. In add mode the product list per distribution point may still be
        // missing and comes back with a negative ID.
        ProductListPerDistributionPoint prodListPerDistribPoint = validateAndLoadPLPDP(plpdType, true, !addMode);
        // The product list per customer must exist for today's date, not for the inventory date.
        // This runs before createPLPD so that a request failing this check never leaves a new
        // product list per distribution point behind.
        validateCustProdSizeFinMethodCombination(prodListPerDistribPoint.getDistributionPoint().getDepartment().getCustomer().getID(),
                prodListPerDistribPoint.getProduct().getID(), prodListPerDistribPoint.getSizeDefinition().getID(),
                prodListPerDistribPoint.getFinishingMethod().getID(), Date.valueOf(LocalDate.now()));
        // A negative ID means no stored product list per distribution point matched. It is created
        // here so that loadOSIA and validateQty below work with a real ID.
        if (prodListPerDistribPoint.getID() < 0) {
            // we automatically add a new PLPDP
            createPLPD(prodListPerDistribPoint);
        }

        OnSiteInventoryAdjustment osia = loadOSIA(prodListPerDistribPoint, inventoryDate, osiaType.getReference(), addMode);
        osia.setQuantity(osiaType.getQuantity());
        // Validation runs after the quantity is set, because validateQty reads it from the object.
        // On update, the stored row is skipped inside the check and the new quantity stands in for
        // it.
        validateQty(osia, osia.getProductListPerDistribPoint().getID());

        // adjustments made through this service always have origin 1
        osia.setOrigin(1);

        if (!addMode) {
            pdOnSiteInventoryAdjustment.store(osia);
        } else {
            pdOnSiteInventoryAdjustment.create(osia);
        }
    }

    /**
     * Load current or construct new <code>OnSiteInventoryAdjustment</code> from database
     * 
     * @param plpdp
     *            <code>ProdListPerDistributionPoint</code> object which is part of the OSIA's composite key
     * @param inventoryDate
     *            the inventory date for the OSIA
     * @param reference
     *            the reference number for the OSIA we are examining
     * @param addMode
     *            flag specifying whether this is an add mode operation or not. Basically a switch between ADD and UPDATE
     * @return correspondent <code>OnSiteInventoryAdjustment</code> whether already existing in the database or brand-new
     * @throws RestWebServicesException
     *             is thrown if in ADD mode the OSIA already exists or if in UPDATE mode the OSIA does not exist
     * @throws ServerArchipelException
     *             is thrown if there was a problem carrying over the database operation
     */
    protected OnSiteInventoryAdjustment loadOSIA(ProductListPerDistributionPoint plpdp, Date inventoryDate, String reference, boolean addMode)
            throws RestWebServicesException, ServerArchipelException {
        // The lookup key includes ORIGIN fixed at 1, which matches the origin processOneOSIA
        // always sets, so only adjustments made through this service can be found or overridden
        // here.
        String[] fieldNames = new String[]{"PRODUCTLISTPERDISTRIBPOINT_ID", "ORIGIN", "INVENTORYDATE", "REFERENCE"};
        Object[] values = new Object[]{plpdp.getID(), 1, inventoryDate, reference};
        long osiaID = -1;
        try {
            // If no row matches, the exception is thrown. In add mode it is swallowed and osiaID
            // stays -1, which yields a new, unsaved object.
            osiaID = HelperService.getIDByCode("ONSITEINVENTORYADJUSTMENT", "ONSITEINVENTORYADJUSTMENT_ID", 4, fieldNames, values);
        } catch (ExhaustedResultSetException erse) {
            if (!addMode) {
                throw new RestPreconditionFailedException("ABS002");
            }
        }
        // A match in add mode means the same date, origin and reference already exist; the client
        // must use update instead.
        if (addMode && osiaID > 0) {
            throw new RestPreconditionFailedException("ABS001");
        }
        // create new
        OnSiteInventoryAdjustment osia = new OnSiteInventoryAdjustment(osiaID);
        osia.setProductListPerDistribPoint(plpdp);
        osia.setInventoryDate(inventoryDate);
        osia.setReference(reference);
        if (!addMode) {
            // In update mode the stored fields are loaded over the object. The product list per
            // distribution point is then set again so that the instance built during validation,
            // with its customer, department and product, is the one the caller keeps using.
            pdOnSiteInventoryAdjustment.loadInfo(osia);
            osia.setProductListPerDistribPoint(plpdp);
        }
        return osia;
    }

    /**
     * Validate the quantity of an <code>OnSiteInventoryAdjustment</code>: it must be within range and the total OSIA adjustments must not make the net total qty negative. An existing OSIA with the same inventory date, origin and
     * reference is left out, since it is overridden
     * 
     * @param onSiteAdj
     *            The quantity of this OnSiteAdjustment object is validated
     * @param plpdpID
     *            The plpdpID
     * @throws Exception
     *             thrown if underlying procedures fail
     */
    private void validateQty(OnSiteInventoryAdjustment onSiteAdj, long plpdpID) throws Exception {
        // The range here is -9999 to 9999, while rental adjustments allow -99999 to 99999; the
        // shared error code CPL033 covers both.
        if (onSiteAdj.getQuantity() < -9999 || onSiteAdj.getQuantity() > 9999) {
            throw new RestPreconditionFailedException("CPL033");
        }
        SelectionCriteria sc = new SelectionCriteria();
        // Every adjustment of this product list per distribution point is read, including the one
        // being updated, which the loop below skips.
        sc.addCondition("productListPerDistribPoint", 1, plpdpID, 9);
        sc.addCondition("addOrderByQtyDesc", 1, "", 9);
        List<OnSiteInventoryAdjustment> all = pdOnSiteInventoryAdjustment.getCollection(sc);
        int partialSum = 0;
        int minimum = Integer.MAX_VALUE;
        // The running sum follows the order the collection is returned in. Example in date order:
        // +5 on day 1 and -3 on day 3, with a new entry on day 2. After day 1, partialSum is 5.
        // Day 3 is after day 2, so minimum starts at 5, partialSum drops to 2 and minimum becomes
        // 2. The new quantity must then be at least -2, so -3 is rejected with CPL019.
        for (OnSiteInventoryAdjustment osia : all) {
            // if this will override then continue
            if (ABSDateUtils.compareSQLDates(osia.getInventoryDate(), onSiteAdj.getInventoryDate()) == 0 && osia.getOrigin() == onSiteAdj.getOrigin()
                    && Objects.equals(osia.getReference(), onSiteAdj.getReference())) {
                continue;
            }

            // compute both total qty and net
            boolean reachedPointOfInsert = ABSDateUtils.compareSQLDates(onSiteAdj.getInventoryDate(), osia.getInventoryDate()) < 0;
            // On the first later entry, minimum is seeded with the sum of everything before the
            // insertion point, so the balance right at the new date is also checked.
            if (reachedPointOfInsert && minimum == Integer.MAX_VALUE) {
                minimum = partialSum;
            }

            partialSum += osia.getQuantity();

            // Tracks the lowest running balance from the insertion date on, because the new
            // quantity is added to every one of those balances.
            if (reachedPointOfInsert && minimum > partialSum) {
                minimum = partialSum;
            }
        }

        // If no entry lies after the new date, minimum stays at Integer.MAX_VALUE and only the
        // overall total must stay non-negative. Example: entries +4 and -1 give a total of 3, so
        // -3 passes and -4 fails.
        if (minimum != Integer.MAX_VALUE && onSiteAdj.getQuantity() < -minimum
                || (minimum == Integer.MAX_VALUE && onSiteAdj.getQuantity() < -partialSum)) {
            throw new RestPreconditionFailedException("CPL019");
        }
    }

    /**
     * Validate the incoming data for a <code>PLPDP</code> and build it from the database
     * 
     * @param plpdType
     *            holds the <code>ProdListPerDistrPoint</code> that we are working with
     * @param isAnyFormOfCreateOrUpdate
     *            if true, the customer, department and distribution point must be active and the <code>ProdListPerDistrPoint</code> must exist
     * @return a <code>ProdListPerDistrPoint</code> object, loaded from the database if it exists there
     * @throws Exception
     *             is thrown if data supplied for the object is not valid
     */
    protected ProductListPerDistributionPoint validateAndLoadPLPDP(UniqueProductListPerDistributionPointTypeDTO plpdType, boolean isAnyFormOfCreateOrUpdate)
            throws Exception {
        return validateAndLoadPLPDP(plpdType, isAnyFormOfCreateOrUpdate, isAnyFormOfCreateOrUpdate);
    }

    /**
     * Same as {@link #validateAndLoadPLPDP(UniqueProductListPerDistributionPointTypeDTO, boolean)}, with a separate flag telling whether the <code>ProdListPerDistrPoint</code> must exist
     */
    private ProductListPerDistributionPoint validateAndLoadPLPDP(UniqueProductListPerDistributionPointTypeDTO plpdType, boolean isAnyFormOfCreateOrUpdate,
            boolean shouldExist) throws Exception {
        // The order matters: each lookup needs the ID found by the previous one. Customer leads to
        // department, then distribution point, then product, then size, then finishing method.
        Customer customer = validateCustomer(plpdType.getCustomerNumber(), isAnyFormOfCreateOrUpdate);
        Department department = validateDepartment(plpdType.getDepartmentNumber(), customer.getID(), isAnyFormOfCreateOrUpdate);
        DistributionPoint distribPoint = validateDistribPoint(plpdType.getDistributionPointNumber(), department.getID(), isAnyFormOfCreateOrUpdate);

        // The product must be active and appear in the customer's product list, because a positive
        // customer ID is passed.
        Product product = validateProduct(plpdType.getProductCode(), customer.getID());
        SizeDefinition sizeDefinition = validateSizeDefinition(plpdType.getSizeDefinitionCode(), product.getID());
        validateCustProdSizeCombination(customer.getID(), product.getID(), sizeDefinition.getID());
        FinishingMethod finMethod = validateFinishingMethod(plpdType.getFinishingMethodCode(), product.getID());

        ProductListPerDistributionPoint prodListPerDistribPoint =
                loadProdListPerDistribPoint(distribPoint.getID(), product.getID(), sizeDefinition.getID(), finMethod.getID(), shouldExist);

        // set up the prodListPerDistribPoint with all the objects
        prodListPerDistribPoint.setDistributionPoint(distribPoint);
        // The parent links are set by hand so that
        // getDistributionPoint().getDepartment().getCustomer() works for callers without further
        // loading.
        distribPoint.setDepartment(department);
        department.setCustomer(customer);
        prodListPerDistribPoint.setProduct(product);
        prodListPerDistribPoint.setSizeDefinition(sizeDefinition);
        prodListPerDistribPoint.setFinishingMethod(finMethod);
        return prodListPerDistribPoint;
    }

    /**
     * Validate an incoming <code>Customer</code> on the number with which it is identified: check for existence and not expired
     * 
     * @param customerNumber
     *            customer number from the request
     * @param shouldBeActive
     *            flag specifying whether this customer should be in active state or not
     * @return a valid, corresponding <code>Customer</code> if one exists for the current number
     * @throws Exception
     *             thrown if for any reason the underlying validations fail: if no customer was found by the number, or if the <code>Customer</code> is inactive when it shouldn't be; also on database errors
     */
    protected Customer validateCustomer(long customerNumber, boolean shouldBeActive) throws Exception {
        long customerID = -1;
        try {
            customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber);
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("CUS001", customerNumber);
        }
        // validate customer
        Customer cust = new Customer(customerID);
        pdCustomer.loadInfo(cust);
        // A customer whose inactive date is today or earlier counts as inactive.
        if (shouldBeActive && ABSDateUtils.compareSQLDates(cust.getDateInactive(), Date.valueOf(LocalDate.now())) <= 0) {
            throw new RestPreconditionFailedException("CUS002", customerNumber);
        }
        return cust;
    }

    /**
     * Validate an incoming <code>Department</code> on the identifying fields, existence and active state (when applicable)
     * 
     * @param depNumber
     *            department number from the current request
     * @param custID
     *            customer which this <code>Department</code> belongs to
     * @param shouldBeActive
     *            flag specifying whether the department should be in an active state or not
     * @return a valid, corresponding <code>Department</code> if one exists for the current number
     * @throws RestWebServicesException
     *             thrown if for any reason the underlying validations fail: if the <code>Department</code> was not found, or if the <code>Department</code> is inactive when it shouldn't be
     * @throws ServerArchipelException
     *             thrown if there is any error involving database handling
     */
    protected Department validateDepartment(Long depNumber, long custID, boolean shouldBeActive) throws RestWebServicesException, ServerArchipelException {
        String[] fieldNames = new String[]{"CUSTOMER_ID", "DEPARTMENTNUMBER"};
        Object[] values = new Object[]{custID, depNumber};
        long deptID = -1;
        try {
            deptID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2, fieldNames, values);
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("CUS114");
        }
        // validate Department
        Department dept = new Department(deptID);
        pdDepartment.loadInfo(dept);
        if (shouldBeActive && !dept.isActive()) {
            throw new RestPreconditionFailedException("CUS006");
        }
        return dept;
    }

    /**
     * Validate an incoming <code>DistributionPoint</code> on the identifying fields, existence and active state (when applicable)
     * 
     * @param dipNumber
     *            the distribution point number
     * @param deptID
     *            the ABS database ID for <code>Department</code> which the <code>DistributionPoint</code> should belong
     * @param shouldBeActive
     *            flag specifying whether the distribution point should be in an active state or not
     * @return a valid, corresponding <code>DistributionPoint</code> if one exists for the current number
     * @throws RestWebServicesException
     *             thrown if for any reason the underlying validations fail: if the <code>DistributionPoint</code> was not found, or if the <code>DistributionPoint</code> is inactive when it
     *             shouldn't be
     * @throws ServerArchipelException
     *             thrown if there is any error involving database handling
     */
    protected DistributionPoint validateDistribPoint(long dipNumber, long deptID, boolean shouldBeActive) throws RestWebServicesException, ServerArchipelException {
        String[] fieldNames = new String[]{"DEPARTMENT_ID", "DISTRIBUTIONPOINTNUMBER"};
        Object[] values = new Object[]{deptID, dipNumber};
        long dipID = -1;
        try {
            dipID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2, fieldNames, values);
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("CUS115");
        }
        // validate distributionPoint
        DistributionPoint dip = new DistributionPoint(dipID);
        pdDistributionPoint.load(dip);
        if (shouldBeActive && !dip.isActive()) {
            throw new RestPreconditionFailedException("CUS007");
        }
        return dip;
    }

    /**
     * Validate an incoming <code>Product</code> on the identifying fields, existence, active state and, when a customer is given, a ProductListPerCustomer for this product.
     * 
     * @param productCode
     *            incoming Product code from the current request
     * @param custID
     *            customer to which the product should be part
     * @return a valid, corresponding <code>Product</code> if one exists for the current code
     * @throws RestWebServicesException
     *             thrown if for any reason the underlying validations fail: if the <code>Product</code> was not found by the code, if the <code>Product</code> is inactive or if the related Product List Per
     *             Customer is not existing
     * @throws ServerArchipelException
     *             thrown if there is any error involving database handling
     */
    protected Product validateProduct(String productCode, long custID) throws RestWebServicesException, ServerArchipelException {
        long prodID = -1;
        try {
            prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("PRD001");
        }
        // validate Product
        Product product = new Product(prodID);
        pdProduct.loadInfo(product);
        if (!product.isActive()) {
            throw new RestPreconditionFailedException("PRD084");
        }

        // A customer ID of 0 or below skips the product list check.
        if (custID > 0) {
            // validate that the product is in the customer's product list
            ProductListPerCustomer anyPlpc = pdProductListPerCustomer.getProductListPerCustomer(null, custID, prodID);
            if (anyPlpc == null) {
                throw new RestPreconditionFailedException("PLC001", productCode);
            }
        }
        return product;
    }

    /**
     * Validate an incoming <code>SizeDefinition</code> on the identifying fields, existence and linked ProductSize for this product
     * 
     * @param sizeCode
     *            sizeCode from the current request
     * @param productID
     *            product to which the product size should be part
     * @return a valid, corresponding <code>SizeDefinition</code> if one exists for the current code
     * @throws RestWebServicesException
     *             thrown if for any reason the underlying validations fail: if the <code>SizeDefinition</code> was not found by the code or if the related ProductSize is not existing
     * @throws ServerArchipelException
     *             thrown if there is any error involving database handling
     */
    protected SizeDefinition validateSizeDefinition(String sizeCode, long productID) throws RestWebServicesException, ServerArchipelException {
        long sizeID = -1;
        try {
            sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode);
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("PRD002");
        }
        // The size must be defined for this product, not merely exist.
        if (!pdProductSize.existsProductSize(productID, sizeID)) {
            throw new RestPreconditionFailedException("PLC002");
        }

        // validate SizeDefinition
        SizeDefinition size = new SizeDefinition(sizeID);
        pdSizeDefinition.loadInfo(size);
        return size;
    }

    /**
     * Validates the triplet combination: customer, product and size. If the size specified is the STAR size an error is also thrown.
     * 
     * @param custID
     *            customer which we are using for the match
     * @param productID
     *            product which we are using for the match
     * @param sizeID
     *            size which we are using for the match
     * @throws RestWebServicesException
     *             thrown if the corresponding PLPC entry does not exist or if the STAR size is passed
     * @throws ServerArchipelException
     *             thrown if there is any error involving database handling
     */
    protected void validateCustProdSizeCombination(long custID, long productID, long sizeID) throws RestWebServicesException, ServerArchipelException {
        // Prevent usage of the star size.
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        // The star size is rejected with the same code as an unknown size.
        if (sizeID == sizeStarID) {
            throw new RestPreconditionFailedException("PRD002");
        }
        // validate that a PLPC exists for the customer, product and size
        ProductListPerCustomer anyPlpc = pdProductListPerCustomer.getProductListPerCustomer(null, custID, productID, sizeID, -1L, -1, false, true);
        if (anyPlpc == null) {
            throw new RestPreconditionFailedException("PLC002");
        }
    }

    /**
     * Validate an incoming <code>FinishingMethod</code> on the identifying fields, existence and product finishing method combination
     * 
     * @param finishingMethodCode
     *            finishing method code from the current request
     * @param productID
     *            product which the finishing method should belong to
     * @return a valid, corresponding <code>FinishingMethod</code> if one exists for the current code
     * @throws RestWebServicesException
     *             thrown if for any reason the underlying validations fail: if the <code>FinishingMethod</code> was not found by the code or if the product finishing method does not exist
     * @throws ServerArchipelException
     *             thrown if there is any error involving database handling
     */
    protected FinishingMethod validateFinishingMethod(String finishingMethodCode, long productID) throws RestWebServicesException, ServerArchipelException {
        long fmID = -1;
        try {
            fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", finishingMethodCode);
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("PRD003");
        }
        // A product ID of 0 or below skips the check that the finishing method belongs to the
        // product.
        if (productID > 0 && !pdProductFinishingMethod.existsFinMethodSize(productID, fmID)) {
            throw new RestPreconditionFailedException("PLC003");
        }
        // validate FinishingMethod
        FinishingMethod fm = new FinishingMethod(fmID);
        pdFinishingMethod.loadInfo(fm);

        return fm;
    }

    /**
     * Validate the existence of a Product List per Customer for the (customer, productID, sizeID, fmID) combination at the given date
     * @param custID The <code>customer</code> ID
     * @param productID The <code>product</code> ID
     * @param sizeID The <code>size</code> ID
     * @param finMetID The <code>finishing method</code> ID
     * @param dateActive Pass here the date that is specified as the date active in the incoming shape
     */
    protected ProductListPerCustomer validateCustProdSizeFinMethodCombination(long custID, long productID, long sizeID, long finMetID,
            Date dateActive) throws RestWebServicesException, ServerArchipelException {
        // Prevent usage of the star size.
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        if (sizeID == sizeStarID) {
            throw new RestPreconditionFailedException("PRD002");
        }

        // The first lookup checks that the combination exists at all (PLC003). The second checks
        // that it is valid on the given date (CPL004), so the client can tell the two cases apart.
        ProductListPerCustomer anyPlpc = pdProductListPerCustomer.getProductListPerCustomer(null, custID, productID, sizeID, finMetID, -1, false, true);
        if (anyPlpc == null) {
            throw new RestPreconditionFailedException("PLC003");
        }

        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dateActive, custID, productID, sizeID, finMetID, -1, false, true, false, true);
        if (plpc == null) {
            throw new RestPreconditionFailedException("CPL004");
        }
        return plpc;
    }

    /**
     * Create a new <code>ProdListPerDistrPoint</code> into the database, with the next count sequence of its distribution point.
     * 
     * @param prodListPerDistribPoint
     *            the <code>ProdListPerDistributionPoint</code> that we want to add
     * @throws Exception
     *             aggregates any problems in trying to add the PLPDP
     */
    protected void createPLPD(ProductListPerDistributionPoint prodListPerDistribPoint) throws Exception {
        // The count sequence is one past the highest existing one for this distribution point.
        // Example: a maximum of 7 gives 8. The value is cast to short.
        long dipID = prodListPerDistribPoint.getDistributionPoint().getID();
        int maxSeq = pdProductListPerDistributionPoint.getMaxCountSequence(dipID);
        prodListPerDistribPoint.setCountSequence((short) (maxSeq + 1));

        // ordering method 1 when the distribution point is counted, otherwise 2
        prodListPerDistribPoint.setOrderingMethod((byte) ((pdStockCountScheduleDist.isDistribuionPointCounted(dipID))
                ? 1
                : 2));
        // A new product list per distribution point gets a holiday usage factor of 100.
        prodListPerDistribPoint.setHolydayUsageFactor(100);
        // create returns the new ID. It is written back so that callers holding this object, such
        // as processOneOSIA and processOneRQA, use the stored row from here on.
        prodListPerDistribPoint.setID(pdProductListPerDistributionPoint.create(prodListPerDistribPoint));
    }

    /**
     * AddOnSiteInventoryAdjustments processing method. Creates a brand new OSIA and adds it into the database. The request is validated against the incoming data, after which if validation passes a new onsiteinventoryadjustment object
     * is created by the data handling layer. The operation is using the {@link #processOnSiteInventoryAdjustment} passing the flag indicating this is in "addMode".
     * 
     * @param request
     *            incoming add new OSIA request
     * @return indicates whether the operation has been carried over successfully or not in GatewayResponseDTO format
     * @throws Exception
     *             thrown if the request is not valid or if there is a problem with database interfacing
     */
    public GatewayResponseDTO addOnSiteInventoryAdjustment(OnSiteInventoryAdjustmentRequestDTO request) throws Exception {
        return processOnSiteInventoryAdjustment(request, true);
    }

    /**
     * UpdateOnSiteInventoryAdjustment processing method. Updates an existing OnSiteInventoryAdjustment. The request is validated against the incoming data, after which if validation passes the corresponding
     * OnSiteInventoryAdjustment in the database is modified by the data handling layer.
     * 
     * @param request
     *            request holding the data for the OnSiteInventoryAdjustment update
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             is thrown if the OnSiteInventoryAdjustment cannot be found by the given data in the request, or at the data handling or database level
     */
    public GatewayResponseDTO updateOnSiteInventoryAdjustment(OnSiteInventoryAdjustmentRequestDTO request) throws Exception {
        return processOnSiteInventoryAdjustment(request, false);
    }

    /**
     * GetOnSiteInventoryAdjustment processing method. Validates the product list per distribution point of the first entry of the request and gets the matching OnSiteInventoryAdjustment objects from the data handling layer.
     * 
     * @param paginationRequestParam
     *            pagination parameter object, containing pagination specific information for the query
     * @param request
     *            holding the data for the OnSiteInventoryAdjustment(s) we want to get
     * @return the OnSiteInventoryAdjustment objects in <code>OnSiteInventoryAdjustmentResponseDTO</code> format
     * @throws Exception
     *             is thrown if the request data is not valid, or at the data handling or database level
     */
    public PaginableList<OnSiteInventoryAdjustmentResponseDTO> getOnSiteInventoryAdjustment(PaginationRequestParamDTO paginationRequestParam,
            OnSiteInventoryAdjustmentRequestDTO request) throws Exception {
        // Only the first entry of the request is validated, and the active check is off. An empty
        // list leads to an IndexOutOfBoundsException.
        DistributionPointRestUtils.validateMandatoryFieldsForUniquePLPDPType(request.getOnSiteInventoryAdjustment().get(0).getUniqueProductListPerDistributionPoint());
        this.validateAndLoadPLPDP(request.getOnSiteInventoryAdjustment().get(0).getUniqueProductListPerDistributionPoint(), false);
        return pdDistributionPointRest.getOnSiteInventoryAdjustment(paginationRequestParam, request);
    }

    /**
     * Process adjustments for the rentals. Processes incoming data from the <code>request</code> parameter by storing it into the database. It processes each <code>RentalQuantityAdjustment</code> using its component processing
     * method and returns a response indicating if the operation completed.
     * 
     * @param request
     *            Contains a list with rental adjustments
     * @param addMode
     *            flag specifying whether this is an add mode operation or not. Basically a switch between ADD and UPDATE
     * @return <code>GatewayResponseDTO</code> on a response object
     * @throws Exception
     *             is thrown if there was a problem carrying over the operation
     */
    public GatewayResponseDTO processRentalQtyAdjustment(RentalQtyAdjustmentRequestDTO request, boolean addMode) throws Exception {
        for (RentalQtyAdjustmentDTO rqaType : request.getRentalQtyAdjustment()) {
            UniqueProductListPerDistributionPointTypeDTO uniquePlpdp = rqaType.getUniqueProductListPerDistributionPoint();
            processOneRQA(uniquePlpdp, rqaType, addMode);
        }
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Processes a single adjustment for the rental quantities of a product list per distribution point. The method can handle addition or modification depending on the mode in which it is invoked. The quantity should be between
     * -99999 and 99999. An adjustment can not be made if a delivery status quo exists from the adjustment date on. If the sum of the current adjustment and other rentals for the ProductListPerDistributionPoint with adjustment dates
     * after the supplied adjustment date is negative the <code>RentalQuantityAdjustment</code> can not be made.
     * 
     * @param plpdType
     *            Contains the details to identify the correct ProductListPerDistributionPoint object
     * @param rqaType
     *            The details for the rental quantity adjustment
     * @param addMode
     *            flag specifying whether this is an add mode operation or not. Basically a switch between ADD and UPDATE
     * @return The <code>RentalQuantityAdjustment</code> which is identified by (ProductListPerDistributionPoint, adjustment date, reason code)
     * @throws Exception
     *             aggregate exception if any of the underlying procedures fail
     */
    private RentalQuantityAdjustment processOneRQA(UniqueProductListPerDistributionPointTypeDTO plpdType, RentalQtyAdjustmentDTO rqaType, boolean addMode) throws Exception {

        // check that customer number, department number, dip number, prodCode, sizeCode, fmCode are not null
        DistributionPointRestUtils.validateMandatoryFieldsForUniquePLPDPType(plpdType);

        // Validation of required fields
        if (rqaType.getReasonCode() == null || rqaType.getReasonCode().isEmpty()) {
            // An empty reason code is rejected the same way as a missing one.
            throw new RestPreconditionFailedException("CPL064");
        }
        if (rqaType.getQuantity() == null) {
            throw new RestPreconditionFailedException("CPL063");
        }
        // A null remark is allowed; only remarks longer than 60 characters are rejected.
        if (rqaType.getRemark() != null && rqaType.getRemark().length() > 60) {
            throw new RestPreconditionFailedException("CPL062");
        }
        Date adjustmentDate = servicesUtils.validateDate(rqaType.getAdjustmentDate());

        ProductListPerDistributionPoint prodListPerDistribPoint = validateAndLoadPLPDP(plpdType, true, !addMode);
        validateCustProdSizeFinMethodCombination(prodListPerDistribPoint.getDistributionPoint().getDepartment().getCustomer().getID(),
                prodListPerDistribPoint.getProduct().getID(), prodListPerDistribPoint.getSizeDefinition().getID(),
                prodListPerDistribPoint.getFinishingMethod().getID(), Date.valueOf(LocalDate.now()));
        // This is the same automatic creation as for on-site adjustments. It happens before the
        // status quo check, so a request rejected with CPL017 still leaves the new product list
        // per distribution point in place.
        if (prodListPerDistribPoint.getID() < 0) {
            // we automatically add a new PLPDP
            createPLPD(prodListPerDistribPoint);
        }

        // status quo type 7
        if (pdStatusQuoHeader.getLastSQForSQType(7, -1L, adjustmentDate, ABSDateUtils.getABSMaxDate(), null) != null) {
            throw new RestPreconditionFailedException("CPL017");
        }

        ReasonCode rc = validateReasonCode(rqaType.getReasonCode());
        // The existing-or-new decision is keyed on product list per distribution point, reason
        // code and adjustment date.
        RentalQuantityAdjustment rqa = loadRQA(prodListPerDistribPoint, rc.getID(), adjustmentDate, addMode);
        if (rqaType.getRemark() != null) {
            rqa.setRemark(rqaType.getRemark());
        }

        rqa.setQuantity(rqaType.getQuantity());

        // Validate quantity means negative sum must not happen
        validateQty(rqa, prodListPerDistribPoint.getID());

        if (!addMode) {
            pdRentalQuantityAdjustment.store(rqa);
        } else {
            pdRentalQuantityAdjustment.create(rqa);
        }
        return rqa;
    }

    /**
     * Load an existing RentalQuantityAdjustment, identified by all three parameters. If one does not exist yet, return it empty
     * 
     * @param plpdp
     *            The ProductListPerDistributionPoint object crucial for establishing uniqueness together with rcID and adjustmentDate
     * @param rcID
     *            The reason code ID
     * @param adjustmentDate
     *            The adjustment date
     * @param addMode
     *            flag specifying whether this is an add mode operation or not. Basically a switch between ADD and UPDATE
     * @return <code>RentalQuantityAdjustment</code> existing or empty, depending on context
     * @throws RestWebServicesException
     *             is thrown in add mode if an adjustment already exists for the same plpdp, reason code and adjustment date, or in update mode if none exists
     * @throws ServerArchipelException
     *             is thrown if there is a problem at the data handling or database level
     */
    private RentalQuantityAdjustment loadRQA(ProductListPerDistributionPoint plpdp, long rcID, Date adjustmentDate, boolean addMode)
            throws RestWebServicesException, ServerArchipelException {
        RentalQuantityAdjustment rqa = null;
        // Get RentalQuantityAdjustment id.
        long rqaID = -1;
        String[] fieldNames = new String[]{"PRODUCTLISTPERDISTRIBPOINT_ID", "REASONCODE_ID", "ADJUSTMENTDATE"};
        Object[] values = new Object[]{plpdp.getID(), rcID, adjustmentDate};
        try {
            // A missing row is normal here. Whether it is an error depends on the mode and is
            // decided below.
            rqaID = HelperService.getIDByCode("RENTALQTYADJUSTMENT", "RENTALQTYADJUSTMENT_ID", 3, fieldNames, values);
        } catch (ExhaustedResultSetException erse) {
            // rqa does not exists
            rqaID = -1;
        }
        // Create RentalQuantityAdjustment object.
        rqa = new RentalQuantityAdjustment(rqaID);
        rqa.setProductListPerDistributionPoint(plpdp);
        rqa.setReasonCode(new ReasonCode(rcID));
        rqa.setAdjustmentDate(adjustmentDate);
        // In add mode an existing row is a conflict (ABS001). In update mode a missing row is an
        // error (ABS002).
        if (rqaID > 0) {

            if (addMode) {
                // trying to add an already existing rental quantity adjustment
                throw new RestPreconditionFailedException("ABS001");
            } else {
                // fill the rest of the fields from the DB
                pdRentalQuantityAdjustment.loadInfo(rqa);
                // The product list per distribution point is set again after loadInfo so the
                // validated instance is kept.
                rqa.setProductListPerDistributionPoint(plpdp);
            }

        } else if (!addMode) {
            // trying to modify an entry that does not exist in DB
            throw new RestPreconditionFailedException("ABS002");
        }
        return rqa;
    }

    /**
     * Loads a reason code object based on its unique code; also tests that the object obtained is a linen reason code
     * 
     * @param rCode
     *            <code>ReasonCode</code> code passed by the REST API
     * @return object if neccessary validations (existence and type) succeed
     * @throws RestWebServicesException
     *             is thrown if the underlying validation procedures fail: the reason code does not exist or is not a linen reason
     * @throws ServerArchipelException
     *             is thrown at the data handling layer if there is a problem with the database
     */
    private ReasonCode validateReasonCode(String rCode) throws RestWebServicesException, ServerArchipelException {
        long rcID = -1;
        try {
            rcID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", rCode);
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("CPL015");
        }
        ReasonCode rc = new ReasonCode(rcID);
        pdReasonCode.loadInfo(rc);
        if (!rc.isLinenReason()) {
            throw new RestPreconditionFailedException("CPL016");
        }
        return rc;
    }

    /**
     * Validate the quantity of a RentalQuantityAdjustment. The quantity should be between -99999 and 99999. If the sum of the current RentalQuantityAdjustment and other adjustments for the ProductListPerDistributionPoint
     * with a date after the supplied date is negative the RentalQuantityAdjustment can not be made. An existing adjustment with the same date and reason code is left out, since it is overridden
     * 
     * @param rentalQtyAdj
     *            This rentalQtyAdjustment is validated
     * @param plpdpID
     *            The primary key refering to a ProductListPerDistributionPoint
     * @throws ServerArchipelException
     * @throws RestPreconditionFailedException
     */
    private void validateQty(RentalQuantityAdjustment rentalQtyAdj, long plpdpID) throws ServerArchipelException, RestPreconditionFailedException {
        // The range here is -99999 to 99999, ten times wider than for on-site inventory
        // adjustments.
        if (rentalQtyAdj.getQuantity() < -99999 || rentalQtyAdj.getQuantity() > 99999) {
            throw new RestPreconditionFailedException("CPL033");
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("productListPerDistributionPoint", 1, plpdpID, 9);
        sc.addCondition("addOrderByQtyDesc", 1, "", 9);
        List<RentalQuantityAdjustment> all = pdRentalQuantityAdjustment.getCollection(sc);
        int partialSum = 0;
        int minimum = Integer.MAX_VALUE;
        // This is the same running-balance check as the on-site inventory version, except that an
        // overridden entry is matched on adjustment date and reason code instead of date, origin
        // and reference.
        for (RentalQuantityAdjustment rqa : all) {
            // if this will override then continue
            if (ABSDateUtils.compareSQLDates(rqa.getAdjustmentDate(), rentalQtyAdj.getAdjustmentDate()) == 0 && rqa.getReasonCode().getID() == rentalQtyAdj.getReasonCode().getID()) {
                continue;
            }

            // compute both total qty and net
            boolean reachedPointOfInsert = ABSDateUtils.compareSQLDates(rentalQtyAdj.getAdjustmentDate(), rqa.getAdjustmentDate()) < 0;
            if (reachedPointOfInsert && minimum == Integer.MAX_VALUE) {
                minimum = partialSum;
            }

            partialSum += rqa.getQuantity();
            if (reachedPointOfInsert && minimum > partialSum) {
                minimum = partialSum;
            }
        }

        // Example: an existing +10 dated after the new adjustment seeds minimum with the balance
        // before it (0), and after adding it the balance is 10, so minimum stays 0. Any negative
        // quantity then fails with CPL018, and 0 or more passes.
        if (minimum != Integer.MAX_VALUE && rentalQtyAdj.getQuantity() < -minimum
                || (minimum == Integer.MAX_VALUE && rentalQtyAdj.getQuantity() < -partialSum)) {
            throw new RestPreconditionFailedException("CPL018");
        }

    }

    /**
     * Creation of a <code>RentalQtyAdjustment</code> operation REST processing method which runs the general method in add mode
     * 
     * @param request
     *            The request argument holds the incoming data for the operation
     * @return <code>GatewayResponseDTO</code> indicating whether the operation has completed or not
     * @throws Exception
     *             is thrown if the procedure fails for some reason
     */
    public GatewayResponseDTO addRentalQtyAdjustment(RentalQtyAdjustmentRequestDTO request) throws Exception {
        return processRentalQtyAdjustment(request, true);
    }

    /**
     * Modification of a <code>RentalQtyAdjustment</code> operation REST processing method which runs the general method in update mode
     * 
     * @param request
     *            The request argument holds the incoming data for the operation
     * @return <code>GatewayResponseDTO</code> indicating whether the operation has completed or not
     * @throws Exception
     *             is thrown if the procedure fails for some reason
     */
    public GatewayResponseDTO updateRentalQtyAdjustment(RentalQtyAdjustmentRequestDTO request) throws Exception {
        return processRentalQtyAdjustment(request, false);
    }

    /**
     * Command to query for underlying <code>RentalQuantityAdjustment</code> objects
     * 
     * @param paginationRequestParam
     *            The argument holding all parameters needed for pagination operations (page number and results per page)
     * @param request
     *            the object supporting the various filtering operations for the <code>getRentalQtyAdjustment</code> command
     * @return <code>PaginableList</code> of <code>RentalQtyAdjustmentResponseDTO</code> with all the entries found by the command
     * @throws ServerArchipelException
     *             is thrown at the database handling layer if there is a problem with the database
     */
    public PaginableList<RentalQtyAdjustmentResponseDTO> getRentalQtyAdjustment(PaginationRequestParamDTO paginationRequestParam, RentalQtyAdjustmentRequestDTO request)
            throws ServerArchipelException {
        return pdDistributionPointRest.getRentalQtyAdjustment(paginationRequestParam, request);
    }

    /**
     * Adds, updates or deletes the standard delivery line delivery stops of the request, depending on the mode flags.
     * 
     * @param sdldsRequest
     *            The object holding information about the delivery stops
     * @param addMode
     *            specifies whether one wants to add a new delivery stop
     * @param updateMode
     *            specifies whether one wants to update an existing delivery stop
     * @param deleteMode
     *            specifies whether one wants to delete an existing delivery stop
     * @return Indication of the success or not of the operation
     * @throws Exception
     *             is thrown if there was a problem in carrying over the operation
     */
    public GatewayResponseDTO processStandardDeliveryLineDeliveryStop(StandardDeliveryLineDeliveryStopRequestDTO sdldsRequest,
            boolean addMode, boolean updateMode, boolean deleteMode) throws Exception {

        List<DeliveryStopTypeDTO> all = sdldsRequest.getDeliveryStop();

        for (DeliveryStopTypeDTO dsType : all) {
            // Validation always receives the add flag, so in update and delete mode the season
            // lookup runs with isAddMode false.
            TemporaryDeliveryStop tds = validateTDS(dsType, addMode);
            processTDS(tds, updateMode, addMode, deleteMode);
        }
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Validate and create a <code>TemporaryDeliveryStop</code> object based on incoming request
     * 
     * @param dsType
     *            The incoming object holding <code>TemporaryDeliveryStop</code> information
     * @param addMode
     *            indicate whether this is an add mode operation
     * @return the <code>TemporaryDeliveryStop</code> built from the request
     * @throws Exception
     *             is thrown if the procedure fails for some reason
     */
    private TemporaryDeliveryStop validateTDS(DeliveryStopTypeDTO dsType, boolean addMode) throws Exception {
        // the standard delivery line info is assumed to be present

        StandardDeliveryLineInfoDTO sdlType = dsType.getStandardDeliveryLine();
        // check that customer number, department number, dip number, prodCode, sizeCode, fmCode are not null
        DistributionPointRestUtils.validateMandatoryFieldsForUniquePLPDPType(sdlType.getUniqueProductListPerDistributionPoint());

        // Validation of standard delivery line info DTO fields
        if (sdlType.getDeliverySchemeCode() == null || sdlType.getDeliverySchemeCode().isEmpty()) {
            throw new RestBadRequestException("CPL057");
        }
        // Checked before validateDate so that a missing date gives CPL038, a bad request, instead
        // of a date-format error.
        if (sdlType.getDateActive() == null) {
            throw new RestBadRequestException("CPL038");
        }
        Date dateActive = servicesUtils.validateDate(sdlType.getDateActive());

        // do the validations for the TDSTypes
        TemporaryDeliveryStop tds = new TemporaryDeliveryStop();
        // The three stop types (date, year-week and yearly) are each filled in only if their own
        // fields are present.
        validateAndSetTDSForTypeDate(dsType, tds);

        DistributionPointRestUtils.validateAndSetTDSForTypeYearWeek(dsType, tds);

        DistributionPointRestUtils.validateAndSetTDSForTypeYearly(dsType, tds);

        // check if plpdp exists
        ProductListPerDistributionPoint plpdp = validateAndLoadPLPDP(sdlType.getUniqueProductListPerDistributionPoint(), true);
        long custID = plpdp.getDistributionPoint().getDepartment().getCustomer().getID();

        ProductListPerCustomer plpc = validateCustProdSizeFinMethodCombination(custID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(),
                plpdp.getFinishingMethod().getID(), dateActive);

        DeliveryScheme delScheme = validateDeliveryScheme(sdlType.getDeliverySchemeCode(), custID);
        long standardDeliveryLineID = DistributionPointRestUtils.getStandardDeliveryLineID(plpdp, delScheme, dateActive);
        // An ID below 1 means no standard delivery line matches this product list, delivery scheme
        // and active date.
        if (standardDeliveryLineID < 1) {
            throw new RestPreconditionFailedException("CPL024");
        }
        StandardDeliveryLine sdl = loadAndCheckSDL(standardDeliveryLineID, sdlType, plpdp, plpc);
        // sort out the Season for the SDL
        Season season = validateSeason(sdlType.getSeasonCode(), plpc.getID(), addMode);
        // A null season leaves whatever season loadAndCheckSDL read from the stored line.
        if (season != null) {
            sdl.setSeason(season);
        }

        tds.setStandardDeliveryLine(sdl);
        return tds;
    }

    /**
     * Manipulates a <code>TemporaryDeliveryStop</code> object based on the values of the processing variables calling the method (deciding to either delete, update or add a delivery stop);
     * 
     * @param tds
     *            <code>TemporaryDeliveryStop</code> object that we work with
     * @param updateMode
     *            if call is in update mode
     * @param addMode
     *            if call is in add mode
     * @param deleteMode
     *            if call is in delete mode
     * @throws RestWebServicesException
     *             is thrown if the delivery stop does not exist when deleting or updating, or already exists when adding
     * @throws ServerArchipelException
     *             thrown at the data layer when there is a problem handling the database
     */
    private void processTDS(TemporaryDeliveryStop tds, boolean updateMode, boolean addMode, boolean deleteMode)
            throws ServerArchipelException, RestWebServicesException {
        TemporaryDeliveryStop dbTds = pdTemporaryDeliveryStop.getTemporaryDeliveryStopForWS(tds);
        // Delete is checked before update and add, but the callers only ever set one flag.
        if (deleteMode) {
            if (dbTds == null) {
                throw new RestPreconditionFailedException("ABS002");
            }
            pdTemporaryDeliveryStop.removeWS(tds);
            return;
        }
        if (updateMode) {
            if (dbTds == null) {
                throw new RestPreconditionFailedException("ABS002");
            }
            // at this point everything should be OK and we should update
            pdTemporaryDeliveryStop.storeWS(tds);
            // The stored ID is copied back after storeWS, so the write itself uses the object
            // built from the request.
            tds.setID(dbTds.getID());
            return;
        }
        if (addMode) {
            if (dbTds != null) {
                throw new RestPreconditionFailedException("ABS001");
            }
            // the entry is new and we must introduce it
            tds.setID(pdTemporaryDeliveryStop.create(tds));
        }
    }

    /**
     * Loads a standard delivery line by its ID and checks it against the incoming object for correctness.
     * 
     * @param standardDeliveryLineID
     *            the ID for the database Standard Delivery Line to be loaded
     * @param sdlType
     *            incoming object holding validation data for the loaded SDL: delivery scheme code, date active, season code
     * @param plpdp
     *            product list per distribution point which the loaded SDL should use in its members
     * @param plpc
     *            product list per customer which the loaded SDL should use in its members
     * @return correct, valid SDL for the current data
     * @throws RestWebServicesException
     *             thrown is there was a problem with the incoming values passed by the REST API
     * @throws ServerArchipelException
     *             thrown at the data handling layer when there is a problem handling the database
     */
    private StandardDeliveryLine loadAndCheckSDL(long standardDeliveryLineID, StandardDeliveryLineInfoDTO sdlType,
            ProductListPerDistributionPoint plpdp, ProductListPerCustomer plpc) throws RestWebServicesException, ServerArchipelException {
        StandardDeliveryLine sdl = null;
        sdl = new StandardDeliveryLine(standardDeliveryLineID);
        pdStandardDeliveryLine.loadInfo(sdl);

        // check that the information in the Info object is the same as in the SDL
        // delivery scheme
        if (sdlType.getDeliverySchemeCode() != null && !sdl.getDeliveryScheme().getCode().equals(sdlType.getDeliverySchemeCode())) {
            throw new RestPreconditionFailedException("CPL023");
        }

        // season
        if (sdlType.getSeasonCode() != null && sdl.getSeason() != null && !sdl.getSeason().getCode().equals(sdlType.getSeasonCode())) {
            throw new RestPreconditionFailedException("CPL023");
        }
        // date active of SDL
        if (sdlType.getDateActive() != null
                && ABSDateUtils.compareSQLDates(sdl.getDateActive(), Date.valueOf(ABSDateUtils.fromLongToLocalDate(sdlType.getDateActive()))) != 0) {
            throw new RestPreconditionFailedException("CPL023");
        }

        // set the plpc and plpdp to the SDL
        sdl.setProductListPerCustomer(plpc);
        sdl.setProductListPerDistrPoint(plpdp);
        return sdl;
    }

    /**
     * Validate & load a <code>DeliveryScheme</code> from the database based on incoming code and customer ID
     * 
     * @param deliverySchemeCode
     *            The code of the delivery scheme which we want to load
     * @param customerID
     *            the primary key of the customer for which the delivery scheme is defined; this is also cross checked to see if it is defined against the CustomerDeliveryScheme
     * @return <code>DeliveryScheme</code> object representing the underlying object from the database
     * @throws RestWebServicesException
     *             is thrown if the DeliveryScheme is not found by the code or if a CustomerDeliveryScheme is not defined for it and the customer
     * @throws ServerArchipelException
     *             thrown at the data layer when there is a problem handling the database
     */
    private DeliveryScheme validateDeliveryScheme(String deliverySchemeCode, long customerID) throws RestWebServicesException, ServerArchipelException {
        long deliverySchemeID = -1;
        try {
            deliverySchemeID = HelperService.getIDByCode("DELIVERYSCHEME", "CODE", "DELIVERYSCHEME_ID", deliverySchemeCode);
        } catch (ExhaustedResultSetException erse) {
            throw new RestPreconditionFailedException("CUS043");
        }
        // check if we have a CustomerDeliveryScheme
        if (!pdCustomerDeliveryScheme.isCustomerDeliverySchemeDefined(customerID, deliverySchemeID)) {
            throw new RestPreconditionFailedException("CPL008");
        }
        return new DeliveryScheme(deliverySchemeID);
    }

    /**
     * Retrieve an existing Season from the database. Returns null if no season type applies.
     * 
     * @param seasonCode
     *            The string identifying a season
     * @param productListPerCustomerID
     *            The {@link ProductListPerCustomer} crucial to establish a seasontype
     * @param isAddMode
     *            If the method is run in add or update mode
     * @return the existing or null <code>Season</code>
     * @throws RestWebServicesException
     *             is thrown if the season corresponding to the seasontype cannot be found
     * @throws ServerArchipelException
     *             thrown at the data layer when there is a problem handling the database
     */
    public Season validateSeason(String seasonCode, long productListPerCustomerID, boolean isAddMode)
            throws RestWebServicesException, ServerArchipelException {
        long seasonTypeID = servicesUtils.retrieveSeasonTypeID(seasonCode, isAddMode, productListPerCustomerID);

        // A season type of 0 or below means no season applies, and null is returned.
        if (seasonTypeID <= 0) {
            return null;
        } else {
            // try to find the season in the DB
            Season season = null;
            try {
                long seasonID = HelperService.getIDByCode("SEASON", "SEASON_ID", 2, new String[]{"CODE", "SEASONTYPE_ID"},
                        new Object[]{seasonCode, seasonTypeID});
                season = new Season(seasonID);
            } catch (ServerArchipelException exp) {
                throw new RestPreconditionFailedException("CPL020");
            }
            return season;
        }
    }

    /**
     * Loads a <code>ProductListPerDistributionPoint</code> from the database based on its identifying fields. If the flag says it should exist and it does not, an exception is thrown; otherwise a possibly uninitialized
     * object is returned, so we can use it for save purposes
     * 
     * @param dipID
     *            distribution point identifier in the database
     * @param prodID
     *            product identifier in the database
     * @param sizeID
     *            size identifier in the database
     * @param fmID
     *            finishing method identifier in the database
     * @param shouldExist
     *            flag that indicates if the object should exist in the database
     * @return the <code>ProductListPerDistributionPoint</code> which was searched
     * @throws ServerArchipelException
     *             is thrown at the data layer if there was a problem handling the database
     * @throws RestWebServicesException
     *             is thrown if the object should exist and it does not
     */
    private ProductListPerDistributionPoint loadProdListPerDistribPoint(long dipID, long prodID, long sizeID, long fmID, boolean shouldExist)
            throws RestWebServicesException, ServerArchipelException {
        ProductListPerDistributionPoint pldp = null;
        String[] fieldNames = new String[]{"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID"};
        Object[] values = new Object[]{dipID, prodID, sizeID, fmID};
        long pldpID = -1;
        try {
            pldpID = HelperService.getIDByCode("PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 4, fieldNames, values);
        } catch (ExhaustedResultSetException erse) {
            pldpID = -1;
        }
        pldp = new ProductListPerDistributionPoint(pldpID);
        // A missing row only fails when it should exist. Otherwise an object with ID -1 is
        // returned for the caller to create.
        if (pldpID <= 0 && shouldExist) {
            throw new RestPreconditionFailedException("CPL050");
        } else if (pldpID > 0)
            pdProductListPerDistributionPoint.loadInfo(pldp);
        return pldp;
    }

    /**
     * Validates the start date, the end date and the stop rent flag and sets them on the given <code>TemporaryDeliveryStop</code>.
     * 
     * @param dsType
     *            The incoming data
     * @param tds
     *            The TemporaryDeliveryStop that is filled
     * @throws RestBadRequestException
     *             thrown if a date is not valid
     * @throws RestPreconditionFailedException
     *             thrown if the start date is set and the end date is not, or if the start date is after the end date
     */
    private void validateAndSetTDSForTypeDate(DeliveryStopTypeDTO dsType, TemporaryDeliveryStop tds) throws RestBadRequestException, RestPreconditionFailedException {
        // Without a start date, the end date and the stop-rent flag are ignored altogether.
        if (dsType.getStartDate() == null) {
            // this means that there is no request for date delivery stop type
            return;
        }
        if (dsType.getEndDate() == null) {
            throw new RestPreconditionFailedException("ABS010", "<EndDate> !");
        }
        Date startDate = servicesUtils.validateDate(dsType.getStartDate());
        Date endDate = servicesUtils.validateDate(dsType.getEndDate());
        // A start date equal to the end date is allowed, giving a one-day stop.
        if (ABSDateUtils.compareSQLDates(startDate, endDate) > 0) {
            throw new RestPreconditionFailedException("ABS004");
        }
        tds.setStartDate(startDate);
        tds.setEndDate(endDate);
        tds.setTempStopRentForDate(dsType.isStopRentForDate());
    }

    /**
     * AddStandardDeliveryLineDeliveryStop processing method. Creates new delivery stops for standard delivery lines. The operation is using the {@link #processStandardDeliveryLineDeliveryStop} passing the flag indicating this is
     * in "addMode".
     * 
     * @param request
     *            incoming add delivery stop request
     * @return indicates whether the operation has been carried over successfully or not in GatewayResponseDTO format
     * @throws Exception
     *             aggregates possible exceptions if the operation cannot be carried over
     */
    public GatewayResponseDTO addStandardDeliveryLineDeliveryStop(StandardDeliveryLineDeliveryStopRequestDTO request) throws Exception {
        return processStandardDeliveryLineDeliveryStop(request, true, false, false);
    }

    /**
     * UpdateStandardDeliveryLineDeliveryStop processing method. Updates existing delivery stops of standard delivery lines. The operation is using the {@link #processStandardDeliveryLineDeliveryStop} passing the flag indicating
     * this is in "updateMode".
     * 
     * @param request
     *            request holding the data for the update
     * @return indicates whether the operation has been carried over successfully or not in GatewayResponseDTO format
     * @throws Exception
     *             is thrown if the delivery stop cannot be found by the given data in the request, or at the data handling or database level
     */
    public GatewayResponseDTO updateStandardDeliveryLineDeliveryStop(StandardDeliveryLineDeliveryStopRequestDTO request) throws Exception {
        return processStandardDeliveryLineDeliveryStop(request, false, true, false);
    }

    /**
     * GetStandardDeliveryLineDeliveryStop method. Retrieves the standard delivery line delivery stops for the given product list per distribution point.
     * 
     * @param paginationRequestParam
     *            pagination parameter object, containing pagination specific information for the query
     * @param uniquePLPDP
     *            identifying data of the product list per distribution point
     * @return the delivery stops in <code>StandardDeliveryLineDeliveryStopResponseDTO</code> format
     * @throws ServerArchipelException
     *             is thrown at the data handling or database level
     */
    public PaginableList<StandardDeliveryLineDeliveryStopResponseDTO> getStandardDeliveryLineDeliveryStop(PaginationRequestParamDTO paginationRequestParam,
                                                                                                          UniqueProductListPerDistributionPointTypeDTO uniquePLPDP) throws ServerArchipelException {
        return pdDistributionPointRest.getStandardDeliveryLineDeliveryStop(paginationRequestParam, uniquePLPDP);
    }

    /**
     * Invoke the process method in delete mode. Simply transfers the request, stating the incoming data is for deletion purposes.
     * 
     * @param request
     *            The object holding the <code>DeliveryStopTypeDTO</code> objects to delete.
     * @return indicates whether the operation has been carried over successfully or not in <code>GatewayResponseDTO</code> format
     * @throws Exception
     *             is thrown if the delivery stop cannot be found by the given data in the request, or at the data handling or database level
     */
    public GatewayResponseDTO deleteStandardDeliveryLineDeliveryStop(StandardDeliveryLineDeliveryStopRequestDTO request) throws Exception {
        return processStandardDeliveryLineDeliveryStop(request, false, false, true);
    }
}
