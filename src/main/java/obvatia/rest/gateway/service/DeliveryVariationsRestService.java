/*
 * Validates a delivery-variation request against the customer, department, distribution point,
 * product, size, finishing method and reason code, then builds a DeliveryVariations object and
 * creates, updates or removes it. Each public operation passes its transaction type to
 * populateDeliveryVariation, which runs the validators in a fixed chain. Each lookup feeds the
 * next: the customer ID goes to the department, the department ID to the distribution point, and
 * the product and size IDs to the finishing-method check. Validation failures propagate as coded
 * REST exceptions before any write. Only a failure of the final persistence call is caught and
 * reported as "ERROR".
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.rest.PDDeliveryVariationsRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DeliveryVariationsRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;

import org.springframework.stereotype.Service;

@Service
public class DeliveryVariationsRestService extends GenericService {
	/**
	 * Transaction types for populateDeliveryVariation: NEW makes an existing matching record an
	 * error, while UPDATE and REMOVE require one, and UPDATE also reloads the stored record.
	 */
	public static final String TRANSACTIONTYPE_NEW = "New";
	public static final String TRANSACTIONTYPE_UPDATE = "Update";
	public static final String TRANSACTIONTYPE_REMOVE = "Remove";
	private PDDeliveryVariationsRest pdDeliveryVariationsRest;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDProduct pdProduct;
	private PDProductSize pdProductSize;
	private PDSizeDefinition pdSizeDefinition;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDFinishingMethod pdFinishingMethod;
	private PDReasonCode pdReasonCode;

	/**
	 * Any validation exception from populateDeliveryVariation reaches the caller unchanged; only
	 * an exception from create is turned into an "ERROR" response.
	 */
	public GatewayResponseDTO addDeliveryVariations(DeliveryVariationsRequestDTO request)
		throws ServerArchipelException, RestWebServicesException {

		GatewayResponseDTO response = new GatewayResponseDTO();

		DeliveryVariations dv = populateDeliveryVariation(request, TRANSACTIONTYPE_NEW);

		try {
			pdDeliveryVariations.create(dv);
			response.setErrorCode("OK");
		} catch (Exception e) {
			response.setErrorCode("ERROR");
		}

		return response;
	}

	/**
	 * storeInfo writes the object as populateDeliveryVariation left it, meaning reloaded from
	 * storage and then overlaid with the request's quantity and fixed-delivery flag.
	 */
	public GatewayResponseDTO updateDeliveryVariations(DeliveryVariationsRequestDTO request)
		throws ServerArchipelException, RestWebServicesException {

		GatewayResponseDTO response = new GatewayResponseDTO();

		DeliveryVariations dv = populateDeliveryVariation(request, TRANSACTIONTYPE_UPDATE);

		try {
			pdDeliveryVariations.storeInfo(dv);
			response.setErrorCode("OK");
		} catch (Exception e) {
			response.setErrorCode("ERROR");
		}

		return response;
	}

	/**
	 * The whole request is still validated, but only the ID found by the duplicate lookup is used
	 * for the removal.
	 */
	public GatewayResponseDTO deleteDeliveryVariations(DeliveryVariationsRequestDTO request)
		throws ServerArchipelException, RestWebServicesException {

		GatewayResponseDTO response = new GatewayResponseDTO();

		DeliveryVariations dv = populateDeliveryVariation(request, TRANSACTIONTYPE_REMOVE);

		try {
			pdDeliveryVariations.remove(dv.getID());
			response.setErrorCode("OK");
		} catch (Exception e) {
			response.setErrorCode("ERROR");
		}

		return response;
	}

	/**
	 * Resolves the customer number to an ID and loads the customer. Any lookup or load failure
	 * becomes CUS001, including a null customer that fails on setNumber. An inactive customer
	 * gives CUS002, and a delivery date outside the activity window gives CUS009.
	 */
	private Customer validateCustomer(long customerNumber, Date deliveryDate) throws RestPreconditionFailedException {
		long custID = 0;
		Customer customer = null;
		try {
			custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(customerNumber));
			customer = pdCustomer.getCustomerInfoForActive(custID);
			customer.setNumber(customerNumber);

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			throw new RestPreconditionFailedException("CUS001", customerNumber);
		}
		if (!customer.isActive()) {
			throw new RestPreconditionFailedException("CUS002", customerNumber);
		}

		// The window is half-open: a delivery on the activation date passes, while one on the
		// inactivation date fails because that comparison must be strictly greater than zero.
		if (ABSDateUtils.compareSQLDates(customer.getDateInactive(), deliveryDate) > 0 &&
			ABSDateUtils.compareSQLDates(customer.getDateActive(), deliveryDate) <= 0) {

			return customer;
		} else {
			throw new RestPreconditionFailedException("CUS009", customerNumber);
		}

	}

	/**
	 * Department numbers are matched together with the customer ID, so the same number under
	 * another customer is not found. Any lookup or load failure gives CUS003, and an inactive
	 * department gives CUS006.
	 */
	private Department validateDepartment(long departmentNumber, Customer cust) throws RestPreconditionFailedException {
		long deptID = 0;
		Department dept = null;
		try {
			deptID =
				HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2, new String[] { "CUSTOMER_ID",
					"DEPARTMENTNUMBER" }, new Object[] { Long.valueOf(cust.getID()),
				Long.valueOf(departmentNumber) });
			dept = new Department(deptID);
			dept.setCustomer(cust);
			pdDepartment.loadInfo(dept);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			throw new RestPreconditionFailedException("CUS003");
		}
		if (!dept.isActive()) {
			throw new RestPreconditionFailedException("CUS006");
		}
		return dept;
	}

	/**
	 * The distribution point is matched by department ID plus number. A ServerArchipelException
	 * from the lookup or load becomes CUS004 with the requested number, and an inactive point
	 * gives CUS007.
	 */
	private DistributionPoint validateDistributionPoint(long consumptionPointNumber, Department dept) throws RestPreconditionFailedException {
		long distribPointID = 0;
		DistributionPoint dp = null;
		try {
			distribPointID =
				HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2, new String[] { "DEPARTMENT_ID",
					"DISTRIBUTIONPOINTNUMBER" }, new Object[] { Long.valueOf(dept.getID()),
				Long.valueOf(consumptionPointNumber) });
			dp = new DistributionPoint(distribPointID);
			pdDistributionPoint.loadInfo(dp);

			if (!dp.isActive()) {
				throw new RestPreconditionFailedException("CUS007");
			}
		} catch (ServerArchipelException sae) {
			ExceptionHandlerServer.handleWithLogOnly(sae, sae.getMessage());
			throw new RestPreconditionFailedException("CUS004", consumptionPointNumber);
		}
		return dp;
	}

	/**
	 * Resolves the product code; any failure gives PRD001. The product must also appear in the
	 * customer's product list on the delivery date, or PLC001 is thrown with the product code.
	 */
	private Product validateProduct(DeliveryVariationsRequestDTO request, Customer cust) throws RestPreconditionFailedException,
		ServerArchipelException {

		// This placeholder is replaced on success, and the catch always throws, so it is never
		// returned.
		Product prod = new Product();
		try {
			long prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", request.getProductCode());
			prod = pdProduct.getInfoProduct(prodID);
		} catch (Exception ex) {
			throw new RestPreconditionFailedException("PRD001");
		}
		
		// only merchandise types 1, 2 and 3 are accepted
		if ((prod.getTypeOfMerchandise() != 1) &&
			(prod.getTypeOfMerchandise() != 2) &&
			(prod.getTypeOfMerchandise() != 3)
		   )
		{
			throw new RestPreconditionFailedException("PRD001");
		}

		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(request.getDeliveryDate(), cust.getID(), prod.getID());

		if (plpc == null) {
			throw new RestPreconditionFailedException("PLC001", prod.getCode());
		}

		return prod;
	}

	/**
	 * Only an unknown size code is mapped to PRD002; other ServerArchipelExceptions from the
	 * lookup propagate as they are. A size not defined for the product, or absent from the
	 * customer's list for that product and size on the delivery date, gives PLC002.
	 */
	private SizeDefinition validateSizeDefinition(DeliveryVariationsRequestDTO request, long customerID, long productID)
		throws RestWebServicesException, ServerArchipelException {

		long sizeID = -1;
		try {
			sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", request.getSizeCode());
		} catch (ExhaustedResultSetException erse) {
			throw new RestPreconditionFailedException("PRD002");
		}

		if (!pdProductSize.existsProductSize(productID, sizeID)) {
			throw new RestPreconditionFailedException("PLC002");
		}

		// The -1L occupies the slot that validateFinishingMethod fills with the finishing-method
		// ID.
		ProductListPerCustomer plpcSize = pdProductListPerCustomer.getProductListPerCustomer(request.getDeliveryDate(), customerID, productID, sizeID, -1L, -1, true, true);

		if (plpcSize == null) {
			throw new RestPreconditionFailedException("PLC002");
		}

		// The full size definition is loaded only after both checks pass.
		SizeDefinition size = new SizeDefinition(sizeID);

		pdSizeDefinition.loadInfo(size);

		return size;
	}

	/**
	 * An unknown finishing-method code and a method not linked to the product both give PRD003.
	 * The customer's list must also hold the product, size and finishing-method combination on the
	 * delivery date, or PLC003 is thrown.
	 */
	private FinishingMethod validateFinishingMethod(DeliveryVariationsRequestDTO request, long customerID, long productID, long sizeID)
		throws RestWebServicesException, ServerArchipelException {
		long fmID = -1;
		try {
			fmID =
				HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", request.getFinishingMethodCode());
		} catch (ExhaustedResultSetException erse) {
			throw new RestPreconditionFailedException("PRD003");
		}

		if (!pdProductFinishingMethod.existsFinMethodSize(productID, fmID)) {
			throw new RestPreconditionFailedException("PRD003");
		}

		ProductListPerCustomer plpcSize =
			pdProductListPerCustomer.getProductListPerCustomer(request.getDeliveryDate(), customerID, productID, sizeID, fmID, -1, true, true);

		if (plpcSize == null) {
			throw new RestPreconditionFailedException("PLC003");
		}

		FinishingMethod fm = new FinishingMethod(fmID);

		pdFinishingMethod.loadInfo(fm);

		return fm;
	}

	/**
	 * Only the code's existence is checked (CPL015 if unknown); the loaded reason code later
	 * supplies the inventory trigger and the linen and garment flags.
	 */
	private ReasonCode validateReasonCode(String rcCode)throws RestWebServicesException, ServerArchipelException {

		long rcID = -1;

		try {
			rcID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", rcCode);
		} catch (ExhaustedResultSetException erse) {
			throw new RestPreconditionFailedException("CPL015");
		} 

		ReasonCode rc = new ReasonCode(rcID);

		pdReasonCode.loadInfo(rc);

		return rc;
	}

	/**
	 * validateRequest runs first so empty fields are rejected before any lookup. The validators
	 * must keep this order because each later one takes IDs from the objects returned by the
	 * earlier ones.
	 */
	private DeliveryVariations populateDeliveryVariation(DeliveryVariationsRequestDTO request, String transactionType) throws ServerArchipelException, RestWebServicesException {

		validateRequest(request);

		Customer customer = validateCustomer(request.getCustomerNumber(), request.getDeliveryDate());
		Department department = validateDepartment(request.getDepartmentNumber(), customer);
		DistributionPoint distributionPoint = validateDistributionPoint(request.getConsumptionPointNumber(), department);
		Product product = validateProduct(request, customer);
		SizeDefinition size = validateSizeDefinition(request, customer.getID(), product.getID());
		FinishingMethod finishingMethod = validateFinishingMethod(request, customer.getID(), product.getID(), size.getID());
		ReasonCode reasonCode = validateReasonCode(request.getReasonCode());

		// rent quantities are updated for merchandise type other than 3 when the inventory trigger is 1, 2 or 3
		boolean updateRentQty = product.getTypeOfMerchandise() != 3 &&
				(reasonCode.getInventoryTrigger() == 3 ||
				 reasonCode.getInventoryTrigger() == 1 ||
				 reasonCode.getInventoryTrigger() == 2); 

		// These stay null when rent quantities are not updated. For example, merchandise type 3
		// gives false whatever the trigger, whereas type 1 with trigger 3 needs a linen reason and
		// an end date.
		ReasonCode adjReasonCode = null;
		Date endDate = null;
		if(updateRentQty){
			adjReasonCode = validateAdjReasonCode(product, reasonCode);
			endDate = validateEndDate(request, reasonCode);
		}

		DeliveryVariations dv = new DeliveryVariations();
		dv.setProduct(product);
		dv.setSizeDefinition(size);
		dv.setFinishingMethod(finishingMethod);
		dv.setDeliveryDate(request.getDeliveryDate());
		dv.setDistributionPoint(distributionPoint);
		dv.setReasonCode(reasonCode);
		dv.setOrigin(6);
		dv.setReference(request.getReference());
		dv.setProcessed(false);
		dv.setUpdateRentQty(updateRentQty);
		dv.setAdjustmentReason(adjReasonCode);
		dv.setEndDate(endDate);
		// Business units are set before the ID lookup, so the object passed to
		// getDeliveryVariationID already carries them.
		pdDeliveryVariations.setBusinessUnitsOnDV(dv);

		dv.setID(getDeliveryVariationID(dv, transactionType));

		// The reload happens after the ID is assigned, and the quantity and fixed flag are applied
		// after it, so request values present here are what storeInfo receives.
		if(TRANSACTIONTYPE_UPDATE.equals(transactionType)){
			pdDeliveryVariations.loadInfo(dv);
		}
		// A null quantity leaves the amount unchanged: unset for new records, or as reloaded for
		// updates.
		if (request.getQuantity() != null) {
			dv.setAmount(request.getQuantity());
		}

		if (request.isFixedDelivery() != null) {
			dv.setFixedAmount(request.isFixedDelivery());
		}

		return dv;
	}

	/**
	 * Type 1 requires a linen reason and type 2 a garment reason; otherwise DVL001 is thrown. Type
	 * 3 never reaches this method because updateRentQty is then false. The reason code itself is
	 * returned as the adjustment reason.
	 */
	private static ReasonCode validateAdjReasonCode(Product product, ReasonCode reasonCode) throws RestPreconditionFailedException {

		if( ( product.getTypeOfMerchandise() == 1 && !reasonCode.isLinenReason() ) ||
			( product.getTypeOfMerchandise() == 2 && !reasonCode.isGarmentReason() ) )
		{
			throw new RestPreconditionFailedException("DVL001");
		}

		return reasonCode;
	}

	/**
	 * Triggers 1 and 2 need no end date and get null. Trigger 3 requires an end date (DVL013) that
	 * is strictly later than the delivery date, so an equal date gives DVL002.
	 */
	private static Date validateEndDate(DeliveryVariationsRequestDTO request, ReasonCode reasonCode) throws RestPreconditionFailedException{

		if(reasonCode.getInventoryTrigger() != 3)
			return null;

		if(request.getEndDate() == null){
			throw new RestPreconditionFailedException("DVL013");
		}

		if(ABSDateUtils.compareSQLDates(request.getEndDate(), request.getDeliveryDate()) <= 0){
			throw new RestPreconditionFailedException("DVL002");
		}

		return request.getEndDate();
	}

	/**
	 * Looks up an existing record matching the populated object. For NEW, any positive ID is a
	 * duplicate (ABS001). For UPDATE and REMOVE, only -1 counts as not found (DVL003). A result of
	 * 0 passes both checks and is returned as is.
	 */
	private long getDeliveryVariationID(DeliveryVariations delVar, String transactionType) throws RestPreconditionFailedException, ServerArchipelException{

		long dvID = pdDeliveryVariationsRest.getDeliveryVariationID(delVar);

		if(dvID > 0 && transactionType.equals(TRANSACTIONTYPE_NEW)){
			throw new RestPreconditionFailedException("ABS001");
		}
		if(dvID == -1 && !transactionType.equals(TRANSACTIONTYPE_NEW)){
			throw new RestPreconditionFailedException("DVL003");
		}
		return dvID;
	}

	/**
	 * Numeric fields count as missing when zero, and text fields when null or blank after
	 * trimming. The first missing field in this order determines the reported code. The end date,
	 * quantity and fixed flag are not checked here.
	 */
	private static void validateRequest(DeliveryVariationsRequestDTO request) throws RestBadRequestException {

		if (request.getCustomerNumber() == 0l) {
			throw new RestBadRequestException("DVL005");
		}
		if (request.getDepartmentNumber() == 0l) {
			throw new RestBadRequestException("DVL006");
		}
		if (request.getConsumptionPointNumber() == 0l) {
			throw new RestBadRequestException("DVL007");
		}
		if (request.getProductCode() == null || request.getProductCode().trim().isEmpty()) {
			throw new RestBadRequestException("DVL008");
		}
		if (request.getSizeCode() == null || request.getSizeCode().trim().isEmpty()) {
			throw new RestBadRequestException("DVL009");
		}
		if (request.getFinishingMethodCode() == null || request.getFinishingMethodCode().trim().isEmpty()) {
			throw new RestBadRequestException("DVL010");
		}
		if (request.getDeliveryDate() == null) {
			throw new RestBadRequestException("DVL011");
		}
		if (request.getReasonCode() == null || request.getReasonCode().trim().isEmpty()) {
			throw new RestBadRequestException("DVL012");
		}
	}
}
