package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDEmblemTemplateLine;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDModificationGroup;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddSalesNoteRequestDTO;
import obvatia.rest.gateway.dtos.AddSalesNoteResponseDTO;
import obvatia.rest.gateway.dtos.EmblemDTO;
import obvatia.rest.gateway.dtos.ModificationDTO;
import obvatia.rest.gateway.dtos.SalesNoteDTO;
import obvatia.rest.gateway.dtos.SalesNoteLineDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * REST service to create sales notes.
 */
@Service
public class SalesNoteRestService extends GenericService {

	/** stock room persistence definitions. */
	private PDStockRoom						pdStockRoom;
	/** order priority persistence definitions. */
	private PDOrderPriority					pdOrderPriority;
	/** plant department persistence definitions. */
	private PDPlantDepartment				pdPlantDepartment;
	/** product group persistence definitions. */
	private PDProductGroup					pdProductGroup;
	/** customer activities persistence definitions. */
	private PDCustomerActivities			pdCustomerActivities;
	/** product finishing method persistence definitions. */
	private PDProductFinishingMethod		pdProductFinishingMethod;
	/** quality grade persistence definitions. */
	private PDQualityGrade					pdQualityGrade;
	/** emblem template line persistence definitions. */
	private PDEmblemTemplateLine			pdEmblemTemplateLine;
	/** modification definition persistence definitions. */
	private PDModification					pdModification;
	/** businessunit persistence definitions. */
	private PDBusinessUnit					pdBusinessUnit;
	/** modification group persistence definitions. */
	private PDModificationGroup				pdModificationGroup;
	/** Work order persistence definitions. */
	private PDWorkOrder						pdWorkOrder;

	/** System settings */
	private SystemSettingsAndModulesMgr		systemSettingsAndModulesMgr;

	/** Common methods */
	private RestServicesCommonMethods		servicesUtils;

	/** AppServerCache for status */
	private AppServerCache					appServerCache;

	/**
	 * Creates a sales note after several validations.
	 * 
	 * @param request
	 *            entry of the request to create the workorder with its
	 *            workorderlines
	 * @return response with the work order ID and the sales note number
	 * @throws ServerArchipelException
	 * @throws RestWebServicesException
	 */
	public AddSalesNoteResponseDTO addSalesNote(AddSalesNoteRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {

		// Mandatory fields for work order
		validateMandatoryFieldsForSalesNoteHeader(request);
		validateValuesSalesNoteHeader(request);

		// Validate Stockroom
		StockRoom stockRoom = servicesUtils.retrieveStockRoomFromRequest(request.getStockroomCode());

		// Validate BU
		BusinessUnit businessUnit = servicesUtils
				.retrieveBusinessUnitFromRequest(request.getCreationBusinessUnitCode(), true);

		// CHECK stockroom for the businessunit
		if (!pdStockRoom.isBUServicingStockroom(stockRoom.getID(), businessUnit.getID())) {
			throw new RestPreconditionFailedException("SAL023");
		}

		// Validate Customer
		Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());

		// CHECK businessunit for the customer
		if (!pdBusinessUnit.isBusinessUnitForCustomer(businessUnit.getID(), customer.getID())) {
			throw new RestPreconditionFailedException("CUS010");
		}

		// Validate department and consumptionPoint
		Department department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber().longValue(),
				customer.getID());
		DistributionPoint distributionPoint = servicesUtils.retrieveDistributionPointFromRequest(
				request.getConsumptionPointNumber().longValue(), department.getID());

		// Validate Reason Code
		ReasonCode reasonCode = servicesUtils.retrieveReasonCodeFromRequest(request.getReasonCode(), 9);

		// Validate Sales Employee
		Employee employee = null;
		// The header sales employee is optional and, when given, must belong to the business
		// unit's plant.
		if (request.getSalesEmployeeNumber() != null) {
			employee = servicesUtils.validateEmployee(request.getSalesEmployeeNumber(),
					businessUnit.getPlant().getID(), true);
		}

		// Validate order date
		Date currentDate = Date.valueOf(LocalDate.now());
		Date orderDate = servicesUtils.validateDate(request.getOrderDate());

		// An order date equal to today is accepted; only future dates raise WOR012.
		if (ABSDateUtils.compareSQLDates(orderDate, currentDate) > 0) {
			// WOR012: The order date cannot be greater than the current date.
			throw new RestPreconditionFailedException("WOR012");
		}

		// The delivery date is resolved before the route because the route check needs its day of
		// the week.
		Date requestedDeliveryDate = getRequestedDeliveryDate(request, customer, currentDate);

		Route route = null;
		// The route is optional; when given, it must serve the business unit's plant on the
		// delivery day.
		if (request.getRouteNumber() != null) {
			// CHECK route for the plant associated to the BU
			route = servicesUtils.retrieveRouteFromRequest(request.getRouteNumber().intValue(), true,
					businessUnit.getPlant().getID(),
					ABSDateUtils.getABSDayOfWeek(requestedDeliveryDate));
		}

		OrderPriority orderPriority = calculateOrderPriority(request);

		// The request may only send 0, 1 or 2; null falls back to the SALESNOTERESERVATION
		// setting.
		if (request.getDeliverFrom() != null
				&& (request.getDeliverFrom().intValue() < 0 || request.getDeliverFrom().intValue() > 2)) {
			// WOR001: The value of the parameter delivery from is not valid.
			throw new RestPreconditionFailedException("WOR001");
		}

		// calculate deliverFrom
		int ssSALESNOTERESERVATION = systemSettingsAndModulesMgr
				.getIntSettingValue("SALESNOTERESERVATION");
		// A value in the request always overrides the setting.
		int deliverFrom = request.getDeliverFrom() != null ? request.getDeliverFrom().intValue()
				: -1;

		// calculate directInvoice and allowPhasedDelivery (taken from the
		// request, falling back to the system setting and the Customer)
		boolean settingSalesNoteDirectInvoice = systemSettingsAndModulesMgr
				.getBooleanSettingValue("SALESNOTEDIRECTINVOICE");
		// A request value wins over the SALESNOTEDIRECTINVOICE setting.
		boolean directInvoice = request.getDirectInvoice() != null ? request.getDirectInvoice().booleanValue()
				: settingSalesNoteDirectInvoice;
		// Without a request value, phased delivery is allowed only when the customer flag equals
		// exactly 1.
		boolean allowPhasedDelivery = request.getAllowPhasedDelivery() != null
				? request.getAllowPhasedDelivery().booleanValue()
				: customer.getPhasedDeliverySalesNotes() == 1;

		WorkOrder workOrder = new WorkOrder();

		// Status and deliverFrom are set before the other header fields; nothing below overwrites
		// them.
		setWOStatusAndDeliverFrom(ssSALESNOTERESERVATION, deliverFrom, workOrder);

		workOrder.setReferenceNumber(request.getReferenceNumber());

		workOrder.setBusinessUnit(businessUnit);
		// The number set here is not taken from the request; the response reads it back from the
		// work order after create.
		workOrder.setWorkOrderNumber(-999L);
		workOrder.setProcessingStockRoom(stockRoom);
		workOrder.setCustomer(customer);
		workOrder.setReasonCode(reasonCode);
		workOrder.setDistributionPoint(distributionPoint);
		workOrder.setNeededDate(requestedDeliveryDate);
		workOrder.setRequestDate(orderDate);
		workOrder.setEntryDate(currentDate);
		workOrder.setRoute(route);
		workOrder.setOrigin(6);

		// Customer, then department, then the session plant's default; the result may still be
		// null if no default exists.
		PlantDepartment plantDepartment = calculatePlantDepartment(customer, department);
		workOrder.setPlantDepartment(plantDepartment);
		workOrder.setSalesEmployee1(employee);
		// The system user and creation user are both taken from the session profile.
		workOrder.setSystemUserID(getSession().getSysUserProfile().getID());
		workOrder.setCreationUserID(getSession().getSysUserProfile().getID());
		workOrder.setDirectInvoice(directInvoice);
		workOrder.setAllowPhasedDelivery(allowPhasedDelivery);
		workOrder.setRemark(request.getRemark());
		workOrder.setOrderPriority(orderPriority);

		workOrder.setAllWorkOrderLines(new ArrayList<WorkOrderLine>());
		// Each line is validated and built in request order. Any failure throws before
		// pdWorkOrder.create, so a rejected request persists nothing from this method.
		for (SalesNoteLineDTO workOrderLineDTO : request.getWorkOrderLines()) {
			workOrder.getAllWorkOrderLines().add(processAndValidateSalesNoteLine(workOrder, workOrderLineDTO));
		}

		// Store Work Order in the database
		pdWorkOrder.create(workOrder);

		AddSalesNoteResponseDTO response = new AddSalesNoteResponseDTO();
		response.setErrorCode("OK");
		response.setWorkOrderID(workOrder.getID());
		// The number is read after create, so the response reports whatever create left on the
		// work order, not necessarily the value set earlier.
		response.setSalesNoteNumber(workOrder.getWorkOrderNumber());

		return response;

	}

	/**
	 * Gets the requested delivery date, validating first if the date is valid
	 * and if it doesn't exceed the active and inactive dates of the customer.
	 * 
	 * @param request
	 *            the request with the delivery date.
	 * @param customer
	 *            the customer object (should contain the active and inactive
	 *            dates)
	 * @param currentDate
	 *            the current date
	 * @return Date object representing the requested delivery date.
	 * @throws RestBadRequestException
	 *             if the delivery date is not valid.
	 * @throws RestPreconditionFailedException
	 *             if the requested delivery date is older than the
	 *             {@code currentDate} or it exceeds the customer active and
	 *             inactive dates.
	 */
	private Date getRequestedDeliveryDate(AddSalesNoteRequestDTO request, Customer customer, Date currentDate)
			throws RestBadRequestException, RestPreconditionFailedException {
		Date requestedDeliveryDate = servicesUtils.validateDate(request.getRequestedDeliveryDate());

		// A delivery date equal to today is accepted; only earlier dates raise WOR013.
		if (ABSDateUtils.compareSQLDates(currentDate, requestedDeliveryDate) > 0) {
			// WOR013: The requested delivery date cannot be previous to
			// the present date.
			throw new RestPreconditionFailedException("WOR013");
		}

		// The delivery date must fall on or after the customer's active date and strictly before
		// the inactive date. For example, with active 2024-01-01 and inactive 2024-06-01,
		// 2024-06-01 is rejected and 2024-05-31 is accepted.
		if (ABSDateUtils.compareSQLDates(customer.getDateInactive(), requestedDeliveryDate) <= 0
				|| ABSDateUtils.compareSQLDates(customer.getDateActive(), requestedDeliveryDate) > 0) {
			// CUS009: The order cannot be placed for this delivery date.
			throw new RestPreconditionFailedException("CUS009", request.getCustomerNumber());
		}
		return requestedDeliveryDate;
	}

	/**
	 * Calculates the status and delivery values based on the delivery status
	 * (reservation delivery) given.
	 * 
	 * @param ssSALESNOTERESERVATION
	 *            the system setting SALESNOTERESERVATION
	 * @param deliveryStatusReservation
	 *            the delivery status received
	 * @param workOrder
	 *            the workorder object to be modified.
	 * @throws ServerArchipelException
	 *             if any kind of error occurs downgrading the exception.
	 */
	private void setWOStatusAndDeliverFrom(int ssSALESNOTERESERVATION, int deliveryStatusReservation,
			WorkOrder workOrder) throws ServerArchipelException {
		// Both statuses are looked up before branching, so a failing cache lookup aborts even when
		// only one of them is needed.
		Status statusNew = new Status(
				this.appServerCache.getStatusID("WO", "10", this.getSession().getLocale()));
		Status statusWaitingForApproval = new Status(
				this.appServerCache.getStatusID("WO", "05", this.getSession().getLocale()));

		// A negative value means the request gave no value, because request values were checked to
		// be 0 to 2. In that case the stored deliverFrom is forced to 0.
		if (deliveryStatusReservation < 0) {
			// default behavior when deliver from is not specified
			if (ssSALESNOTERESERVATION == 0) {
				// SALESNOTERESERVATION NOT ACTIVE
				workOrder.setStatus(statusNew);
			} else {
				// SALESNOTERESERVATION ACTIVE
				workOrder.setStatus(statusWaitingForApproval);
			}
			workOrder.setDeliverFrom(0L);
		} else {
			// Values 1 and 2 give the "10" status; 0 or any other non-negative value gives the
			// "05" status.
			switch (deliveryStatusReservation) {
			case 1:
			case 2:
				workOrder.setStatus(statusNew);
				break;
			default:
				workOrder.setStatus(statusWaitingForApproval);
				break;
			}
			// The given value is stored unchanged, unlike the negative branch, which stores 0.
			workOrder.setDeliverFrom(deliveryStatusReservation);
		}
	}

	/**
	 * Calculates and validates the priority for the sales note, using the
	 * priority code given. If not, the code defaults to the default priority
	 * code. If there's no default code, an exception is thrown.
	 * 
	 * @param request
	 *            the request for the sales note creation
	 * @return an OrderPriority object with the selected priority.
	 * @throws RestPreconditionFailedException
	 *             if the priority code wasn't specified and there's no default
	 *             priority code.
	 * @throws ServerArchipelException
	 *             if any error occurs validating the priority with the
	 *             priority code.
	 */
	private OrderPriority calculateOrderPriority(AddSalesNoteRequestDTO request)
			throws RestPreconditionFailedException, ServerArchipelException {
		OrderPriority orderPriority;
		if (!ABSStringUtils.isEmpty(request.getPriorityCode())) {
			orderPriority = servicesUtils.retrieveOrderPriorityFromRequest(request.getPriorityCode(),
					OrderPriority.OrderType.WORKORDER, true);
		} else {
			// With no priority code, the default work order priority is used; if there is none,
			// SAL006 is thrown.
			orderPriority = this.pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
		}

		if (orderPriority == null) {
			// SAL006: The sales note cannot be created without a priority.
			throw new RestPreconditionFailedException("SAL006");
		}
		return orderPriority;
	}

	/**
	 * Calculates the plant department using the customer and department
	 * objects. The calculation is hierarchically made:
	 * 
	 * <ul>
	 * <li>If the customer has plant department defined, it will use that one.</li>
	 * <li>If not, if the department has a plant department defined, it will use
	 * that one.</li>
	 * <li>If not, it will use the default plant department for the current
	 * plant of the session.</li>
	 * </ul>
	 * 
	 * @param customer
	 *            the customer.
	 * @param department
	 *            the department.
	 * @return the calculated plant department.
	 * @throws ServerArchipelException
	 */
	private PlantDepartment calculatePlantDepartment(Customer customer, Department department)
			throws ServerArchipelException {
		PlantDepartment plantDepartment = customer.getPlantDepartment();
		if (plantDepartment == null) {
			plantDepartment = department.getPlantDepartment();
		}
		if (plantDepartment == null) {
			plantDepartment = this.pdPlantDepartment.getDefaultPlantDepartment(getSession().getCurrentPlantID());
		}
		return plantDepartment;
	}

	/**
	 * Validates if the fields for the sales note header are present. This
	 * method doesn't validate if the objects or similar are valid, just if they
	 * have content and/or value.
	 * 
	 * 
	 * @param request
	 *            the request for the sales note creation
	 * @throws RestBadRequestException
	 *             if any of the fields are not informed.
	 */
	private static void validateMandatoryFieldsForSalesNoteHeader(AddSalesNoteRequestDTO request)
			throws RestBadRequestException {

		// The customer number must be positive; zero and negative values are rejected here.
		if (request.getCustomerNumber() <= 0L) {
			// WRR064: Customer number parameter cannot be zero or null.
			throw new RestBadRequestException("WRR064");
		}
		if (ABSStringUtils.isEmpty(request.getStockroomCode())) {
			// WOR002: The stock room code of the work order line is
			// empty.
			throw new RestBadRequestException("WOR002");
		}
		if (request.getDepartmentNumber() == null) {
			// WOR003: The department number in the work order is empty.
			throw new RestBadRequestException("WOR003");
		}
		if (request.getConsumptionPointNumber() == null) {
			// WOR004: The consumption point of the work order is empty.
			throw new RestBadRequestException("WOR004");
		}
		if (ABSStringUtils.isEmpty(request.getCreationBusinessUnitCode())) {
			// WOR005: The creation business unit of the work order line
			// is empty.
			throw new RestBadRequestException("WOR005");
		}
		if (ABSStringUtils.isEmpty(request.getReasonCode())) {
			// WOR006: The reason code of the work order is empty.
			throw new RestBadRequestException("WOR006");
		}
		if (request.getOrderDate() == null) {
			// WOR007: The order date of the work order is empty.
			throw new RestBadRequestException("WOR007");
		}
		if (request.getRequestedDeliveryDate() == null) {
			// WOR008: The requested delivery date of the work order is
			// empty.
			throw new RestBadRequestException("WOR008");
		}
		// A request must carry at least one line.
		if (request.getWorkOrderLines() == null || request.getWorkOrderLines().isEmpty()) {
			// PRD123: At least one work order line must be specified.
			throw new RestBadRequestException("PRD123");
		}
	}

	/**
	 * Reference is limited to 30 characters. The remark is limited to 80 or 1000 characters
	 * depending on EXTENDEDREMARKSALESNOTE; any other setting value leaves the remark length
	 * unchecked.
	 */
	private void validateValuesSalesNoteHeader(SalesNoteDTO request)
			throws RestBadRequestException, ServerArchipelException {
		if (!ABSStringUtils.isEmpty(request.getReferenceNumber())
				&& request.getReferenceNumber().length() > 30) {
			// WOR011: The length of the reference cannot be greater than 30
			// characters.
			throw new RestBadRequestException("WOR011");
		}

		if (request.getRemark() != null) {
			int extenderRemarkSalesNote = this.systemSettingsAndModulesMgr
					.getIntSettingValue("EXTENDEDREMARKSALESNOTE");

			if (extenderRemarkSalesNote == 0) {
				// EXTENDEDREMARKSALESNOTE deactivated
				if (request.getRemark().length() > 80) {
					// wor009: The length of the remark cannot be grater than 80
					// characters.
					throw new RestBadRequestException("WOR009");
				}
			} else if (extenderRemarkSalesNote == 1) {
				// EXTENDEDREMARKSALESNOTE activated
				if (request.getRemark().length() > 1000) {
					// WOR010: The length of the remark cannot be grater than
					// 1000 characters.
					throw new RestBadRequestException("WOR010");
				}
			}
		}

	}

	private WorkOrderLine processAndValidateSalesNoteLine(WorkOrder wo, SalesNoteLineDTO workOrderLineDTO)
			throws ServerArchipelException, RestPreconditionFailedException, RestBadRequestException {
		// Validate mandatory values
		validateMandatoryFieldsForSalesNoteLine(workOrderLineDTO);
		validateValuesSalesNoteLine(workOrderLineDTO);

		Product product = validateProduct(wo, workOrderLineDTO.getProductCode());
		SizeDefinition sizeDefinition = servicesUtils.retrieveSizeDefinitionFromRequest(workOrderLineDTO.getSizeCode(),
				true, true, product.getID());

		FinishingMethod finishingMethod = validateFinishingMethod(workOrderLineDTO, product);
		QualityGrade qualityGrade = validateQualityGrade(workOrderLineDTO, product);

		boolean codeUniquely = "Y".equalsIgnoreCase(workOrderLineDTO.getCodeUniquely());

		Double salesPrice = workOrderLineDTO.getSalesPrice();
		GenericPrice price = null;
		int salesPriceOrigin = 0;
		// Price lookup runs only when the request omits a price. An explicit 0 is kept as 0 and
		// not looked up.
		if (salesPrice == null) {
			ProductListPerCustomer plpc = new ProductListPerCustomer();

			plpc.setBillingMethod(1);
			plpc.setCustomer(wo.getCustomer());
			plpc.setProduct(product);
			plpc.setSizeDefinition(sizeDefinition);
			plpc.setFinishingMethod(finishingMethod);

			price = Main.getBean(PricesPDHelper.class).findPrice(4, plpc,
					Date.valueOf(LocalDate.now()), false);
			if (price != null) {
				// A found price with priority 1 gives origin 2; any other priority gives 1. Origin
				// stays 0 when the request supplied a price or when no price was found.
				salesPriceOrigin = price.getPriority() == 1 ? 2 : 1;
				salesPrice = price.getPrice();
			}

		}
		Employee salesEmployee = validateSalesEmployee(workOrderLineDTO);

		EmblemTemplate emblemTemplate = validateEmblemTemplate(wo, workOrderLineDTO, product);

		// Creating and returning object
		WorkOrderLine workOrderLine = new WorkOrderLine();
		workOrderLine.setWorkOrder(wo);
		workOrderLine.setDbFlag('I');
		workOrderLine.setReasonCode(wo.getReasonCode());
		workOrderLine.setProduct(product);
		workOrderLine.setSizeDefinition(sizeDefinition);
		workOrderLine.setFinishingMethod(finishingMethod);
		workOrderLine.setRequestedGrade(qualityGrade);
		workOrderLine.setCodeUniquely(codeUniquely);
		workOrderLine.setQuantityOrdered(workOrderLineDTO.getQuantity());
		// With no request price and no price found, the line is stored at 0.
		workOrderLine.setSalesPrice((salesPrice != null) ? salesPrice.doubleValue() : 0d);
		workOrderLine.setSalesPriceOrigin(salesPriceOrigin);
		workOrderLine.setManualPriceChange(0);
		workOrderLine
				.setDiscount((workOrderLineDTO.getDiscountPercentage() == null) ? 0d
						: workOrderLineDTO.getDiscountPercentage().doubleValue());
		workOrderLine.setInstructions(workOrderLineDTO.getInstructions());
		workOrderLine.setEmblemTemplate(emblemTemplate);
		workOrderLine.setSalesEmployee1(salesEmployee);
		workOrderLine.setSystemUserID(getSession().getSysUserProfile().getID());

		// Create woles from the emblem template
		workOrderLine.setAllEmblems(new ArrayList<WorkOrderLineEmblem>());
		// Template emblems are added first; request emblems are appended after them by
		// addWoleEmblems.
		if (emblemTemplate != null) {
			// adding all emblems of the template
			List<EmblemTemplateLine> emblemsForTemplate = pdEmblemTemplateLine.loadAll(emblemTemplate.getID());
			if (emblemsForTemplate != null) {
				for (EmblemTemplateLine etl : emblemsForTemplate) {
					WorkOrderLineEmblem wole = new WorkOrderLineEmblem();
					wole.setWorkOrderLine(workOrderLine);
					wole.setDbFlag('I');
					wole.setEmblemTemplateLine(etl);
					wole.setAttachmentBy(etl.getAttachmentBy());
					// The requested emblem quantity is per garment times the ordered quantity,
					// e.g. 2 per garment on 50 ordered gives 100. It relies on setQuantityOrdered
					// having run above.
					wole.setQtyRequested(etl.getQtyPerGarment() * workOrderLine.getQuantityOrdered());
					wole.setPlacement(etl.getPlacement());
					wole.setEmbroideryLettering(etl.isEmbroideryLettering());
					// Lettering lines are copied only for lettering emblems of type 1; other
					// template lines keep their lettering flag without text.
					if ((etl.isEmbroideryLettering()) && (etl.getEmblemType() == 1)) {
						wole.setEmbroideryLetteringLine1(etl.getEmbroideryLetteringLine1());
						wole.setEmbroideryLetteringLine2(etl.getEmbroideryLetteringLine2());
						wole.setEmbroideryLetteringLine3(etl.getEmbroideryLetteringLine3());
					}
					workOrderLine.getAllEmblems().add(wole);
				}
			}
		}

		// Modifications are added before emblems. Both rely on the line's product and quantity
		// already being set.
		addWoleModifications(workOrderLineDTO, workOrderLine);

		addWoleEmblems(workOrderLineDTO, workOrderLine);

		return workOrderLine;
	}

	/**
	 * The emblem list must already have been initialised by the caller, which happens in
	 * processAndValidateSalesNoteLine.
	 */
	private void addWoleEmblems(SalesNoteLineDTO workOrderLineDTO, WorkOrderLine workOrderLine)
			throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {
		// We now add all emblems found on the request.
		List<EmblemDTO> emblems = workOrderLineDTO.getEmblems();
		if (emblems != null) {
			for (EmblemDTO emblem : emblems) {
				WorkOrderLineEmblem workOrderLineEmblem = processAndValidateSalesNoteLineEmblem(workOrderLine, emblem);
				workOrderLine.getAllEmblems().add(workOrderLineEmblem);
			}
		}
	}

	private void addWoleModifications(SalesNoteLineDTO workOrderLineDTO, WorkOrderLine workOrderLine)
			throws ServerArchipelException, RestPreconditionFailedException {
		workOrderLine.setAllWorkOrderLineModification(new ArrayList<WorkOrderLineModification>());
		List<ModificationDTO> modifications = workOrderLineDTO.getModifications();
		if (modifications != null) {
			for (ModificationDTO modificationDTO : modifications) {
				WorkOrderLineModification wolm = processAndValidateSalesNoteLineModification(workOrderLine,
						modificationDTO);
				// Null results are skipped, although the shown validation always throws or returns
				// an object.
				if (wolm != null) {
					workOrderLine.getAllWorkOrderLineModification().add(wolm);
				}
			}
		}
	}

	private static void validateMandatoryFieldsForSalesNoteLine(SalesNoteLineDTO request)
			throws RestBadRequestException {
		if (ABSStringUtils.isEmpty(request.getProductCode())) {
			// PRD114: The product code of the work order line is empty.
			throw new RestBadRequestException("PRD114");
		}
		if (ABSStringUtils.isEmpty(request.getSizeCode())) {
			// PRD115: The size code of the work order line is empty.
			throw new RestBadRequestException("PRD115");
		}
		if (ABSStringUtils.isEmpty(request.getFinishingMethodCode())) {
			// PRD116: The finishing method code of the work order
			// line is empty.
			throw new RestBadRequestException("PRD116");
		}
		if (ABSStringUtils.isEmpty(request.getCodeUniquely())) {
			// PRD117: The code uniquely indicator of the work order
			// line is empty.
			throw new RestBadRequestException("PRD117");
		}
		if (request.getQuantity() == null) {
			// PRD119: The quantity ordered of the work order line is
			// empty.
			throw new RestBadRequestException("PRD119");
		}

	}

	private static void validateValuesSalesNoteLine(SalesNoteLineDTO request) throws RestBadRequestException {
		// The comparison ignores case, so "y" and "n" are accepted; line 496 treats only Y/y as
		// true.
		if (request.getCodeUniquely() != null && !"Y".equalsIgnoreCase(request.getCodeUniquely())
				&& !"N".equalsIgnoreCase(request.getCodeUniquely())) {
			// PRD118: The possible values for code uniquely are Y/N.
			throw new RestBadRequestException("PRD118");
		}
		// The quantity must be 1 to 999999 inclusive; intValue truncates any fraction before the
		// comparison.
		if (request.getQuantity().intValue() < 1
				|| request.getQuantity().intValue() > 999999) {

			// SAL011: The quantity of the sales note line must be
			// between 1 and 999.999.
			throw new RestBadRequestException("SAL011");
		}

		if (request.getSalesPrice() != null && request.getSalesPrice().doubleValue() < 0) {
			// SAL012: The sales price cannot be a negative value.
			throw new RestBadRequestException("SAL012");
		}

		// 0 and 100 are both allowed as discounts.
		if (request.getDiscountPercentage() != null && (request.getDiscountPercentage().doubleValue() < 0
				|| request.getDiscountPercentage().doubleValue() > 100)) {
			// SAL013: The percentage of discount cannot be
			// less than 0 or greater than 100.
			throw new RestBadRequestException("SAL013");
		}

		if (request.getInstructions() != null
				&& request.getInstructions().length() > 300) {
			// PRD120: The length of the instruction cannot be grater than 300
			// characters.
			throw new RestBadRequestException("PRD120");
		}

		// More than three modifications are rejected before any of them is looked up.
		if (request.getModifications() != null && request.getModifications().size() > 3) {
			// PRD124: It is not possible to add more than 3 modifications in
			// the
			// work order line.
			throw new RestBadRequestException("PRD124");
		}

	}

	private Product validateProduct(WorkOrder wo, String productCode) throws RestPreconditionFailedException,
			ServerArchipelException, RestBadRequestException {
		Product product = servicesUtils.retrieveProductFromRequest(productCode, true, -1L);

		// Products of merchandise type 5 cannot be ordered on a sales note.
		if (product.getTypeOfMerchandise() == 5) {
			throw new RestPreconditionFailedException("PRD109");
		}

		ProductGroup productGroup = new ProductGroup(product.getProductGroup().getID());
		pdProductGroup.loadInfo(productGroup);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer_id", 1, Long.valueOf(wo.getCustomer().getID()), 9);
		sc.addCondition("activity_id", 1, Long.valueOf(productGroup.getActivity().getID()), 9);
		sc.addCondition("processbusinessunit", 1, Long.valueOf(wo.getBusinessUnit().getID()), 9);
		List<CustomerActivities> listCa = pdCustomerActivities.getCollection(sc);
		if ((listCa == null) || (listCa.isEmpty())) {
			throw new RestPreconditionFailedException("PNT002", product.getCode());
		}

		// The invoice business unit comes from the first matching customer activity. The first
		// line stores it on the work order, and every later line must resolve to the same one or
		// PNT003 is thrown, so a sales note never mixes invoice business units.
		long invBUID = listCa.get(0).getInvoiceBusinessUnit().getID();
		// Lines are validated in request order, so which line fixes the invoice business unit
		// depends on that order.
		if (wo.getInvoiceBusinessUnit() == null) {
			wo.setInvoiceBusinessUnit(new BusinessUnit(invBUID));
		} else if (wo.getInvoiceBusinessUnit().getID() != invBUID) {
			throw new RestPreconditionFailedException("PNT003");
		}

		return product;

	}

	private FinishingMethod validateFinishingMethod(SalesNoteLineDTO workOrderLineDTO, Product product)
			throws RestPreconditionFailedException, ServerArchipelException, RestBadRequestException {
		FinishingMethod finishingMethod = servicesUtils.retrieveFinishingMethodFromRequest(
				workOrderLineDTO.getFinishingMethodCode(), true, true);

		// CHECKING finishing method for the product (not for emblems)
		if (product.getTypeOfMerchandise() != 4) {
			if (!pdProductFinishingMethod.existsFinMethodSize(product.getID(), finishingMethod.getID())) {
				throw new RestPreconditionFailedException("PRD113");
			}
		}

		return finishingMethod;
	}

	private QualityGrade validateQualityGrade(SalesNoteLineDTO workOrderLineDTO, Product product)
			throws RestPreconditionFailedException, ServerArchipelException {
		QualityGrade qualityGrade;
		if (!ABSStringUtils.isEmpty(workOrderLineDTO.getGradeCode())) {
			qualityGrade = servicesUtils.retrieveQualityGradeFromRequest(workOrderLineDTO.getGradeCode(), true);
		} else {
			// Without a grade code, the product's default sales grade is used, then the high
			// priority grade; the result may still be null.
			qualityGrade = product.getDefaultSalesGrade();
			if (qualityGrade == null) {
				qualityGrade = pdQualityGrade.getQualityGradeForHighPriority(true, false, true);
			}
		}

		return qualityGrade;
	}

	private Employee validateSalesEmployee(SalesNoteLineDTO workOrderLineDTO)
			throws RestPreconditionFailedException, ServerArchipelException {
		Employee salesEmployee = null;
		if (workOrderLineDTO.getSalesEmployee() != null) {
			// Line sales employees are checked against the session's current plant, whereas the
			// header employee is checked against the business unit's plant.
			salesEmployee = servicesUtils.validateEmployee(workOrderLineDTO.getSalesEmployee(),
					getSession().getCurrentPlantID(), true);
		}
		return salesEmployee;
	}

	private EmblemTemplate validateEmblemTemplate(WorkOrder wo, SalesNoteLineDTO workOrderLineDTO, Product product)
			throws RestPreconditionFailedException, ServerArchipelException {

		EmblemTemplate emblemTemplate = null;
		if (workOrderLineDTO.getEmblemTemplateCode() != null) {
			// An emblem template is rejected when the line product is itself an emblem.
			if (product.getTypeOfMerchandise() == 4) {
				throw new RestPreconditionFailedException("SAL014");
			}
			emblemTemplate = servicesUtils.retrieveEmplemTemplate(workOrderLineDTO.getEmblemTemplateCode(),
					wo.getCustomer().getID());
		}
		return emblemTemplate;
	}

	/**
	 * Validates and transforms a particular {@link Modification}, using the
	 * {@link ModificationDTO} from the request.
	 * 
	 * @param wol
	 *            the work order line the modification belongs to.
	 * @param modificationDTO
	 *            the modification DTO from the request with the modification
	 *            code and the modification group code.
	 * @return WorkOrderLineModification object with the validated modification
	 *         transformed.
	 * @throws ServerArchipelException
	 *             if any kind of error occurs validating the modification,
	 *             downgrading the exception.
	 * @throws RestPreconditionFailedException
	 *             if the modification is not valid, if the modification group
	 *             is not valid or if the modification group is not defined for
	 *             the product.
	 */
	private WorkOrderLineModification processAndValidateSalesNoteLineModification(WorkOrderLine wol,
			ModificationDTO modificationDTO) throws ServerArchipelException, RestPreconditionFailedException {
		// validate modification and modification group

		if (ABSStringUtils.isEmpty(modificationDTO.getModificationGroupCode())) {
			throw new RestPreconditionFailedException("PRD121");
		}
		if (ABSStringUtils.isEmpty(modificationDTO.getModificationCode())) {
			throw new RestPreconditionFailedException("PRD122");
		}

		ModificationGroup modificationGroup = servicesUtils
				.retrieveModificationGroup(modificationDTO.getModificationGroupCode());

		Modification modification = servicesUtils.retrieveModification(modificationDTO.getModificationCode(), true);

		// The modification must belong to the named group, and the group must be linked to the
		// line product. The link's sequence number orders the modification on the line.
		if (!pdModification.existsModificationCodeInModificationGroup(modificationGroup.getID(),
				modification.getID())) {
			throw new RestPreconditionFailedException("PRD006");
		}

		ProductModificationGroup productModificationGroup = pdModificationGroup
				.getProductModificationGroupForModificationGroupAndProduct(modificationGroup.getID(),
						wol.getProduct().getID());
		if (productModificationGroup == null) {
			throw new RestPreconditionFailedException("WOR016");
		}

		WorkOrderLineModification wolm = new WorkOrderLineModification(modification,
				productModificationGroup.getSequenceNumber());
		wolm.setDbFlag('I');
		wolm.setWorkOrderLine(wol);

		return wolm;
	}

	private WorkOrderLineEmblem processAndValidateSalesNoteLineEmblem(WorkOrderLine wol, EmblemDTO emblemDTO)
			throws RestBadRequestException, ServerArchipelException, RestPreconditionFailedException {

		// Validate mandatory values
		validateMandatoryFieldsForWorkOrderLineEmblem(emblemDTO);
		validateValuesWorkOrderLineEmblem(emblemDTO);

		Product product = servicesUtils.retrieveProductFromRequest(emblemDTO.getEmblemProductCode(), true, -1L);

		// Request emblems must be emblem products (type 4) and may only be attached to non-emblem
		// lines.
		if (product.getTypeOfMerchandise() != 4) {
			// SAL015: The emblem type of product must be Emblem.
			throw new RestPreconditionFailedException("SAL015");
		}

		if (wol.getProduct().getTypeOfMerchandise() == 4) {
			// SAL016: An emblem cannot be defined as emblem of another emblem.
			throw new RestPreconditionFailedException("SAL016");
		}

		SizeDefinition emblemSizeDefinition = null;
		if (emblemDTO.getEmblemSizeCode() != null) {
			emblemSizeDefinition = servicesUtils.retrieveSizeDefinitionFromRequest(emblemDTO.getEmblemSizeCode(), true,
					true, product.getID());
		}

		// Attachment defaults to 1 when the request omits it. Values outside 0 to 4 were already
		// rejected.
		int attachementBy = 1;
		if (emblemDTO.getAttachmentBy() != null) {
			attachementBy = emblemDTO.getAttachmentBy().intValue();
		}

		// Only Y or N can reach this point, because validateValuesWorkOrderLineEmblem rejects
		// anything else.
		boolean embroidoryLettering = "Y".equalsIgnoreCase(emblemDTO.getEmbroideryLettering());

		boolean hasModuleEMBROIDERYLETTERING = this.systemSettingsAndModulesMgr
				.hasModule(ABSModules.EMBROIDERYLETTERING);

		// Lettering requires the EMBROIDERYLETTERING module even when all lettering lines are
		// valid.
		if (embroidoryLettering && !hasModuleEMBROIDERYLETTERING) {
			// SAL019: Activate module EMBROIDERYLETTERING to allow embroidery.
			throw new RestPreconditionFailedException("SAL019");
		}

		String embroidoryLetteringLine1 = null;
		String embroidoryLetteringLine2 = null;
		String embroidoryLetteringLine3 = null;
		if (embroidoryLettering) {
			embroidoryLetteringLine1 = emblemDTO.getEmbroideryLetteringLine1();
			if (ABSStringUtils.isEmpty(embroidoryLetteringLine1)) {
				// SAL020: A first line of embroidery must be specified If the
				// emblem uses embroidery lettering.
				throw new RestPreconditionFailedException("SAL020");
			}
			// Line 1 is mandatory for lettering, with a maximum of 80 characters. Lines 2 and 3
			// are optional with the same limit.
			if (embroidoryLetteringLine1.length() > 80) {
				// WOR018: The length of the embroidery lettering line 1 cannot
				// be greater than 80 characters.
				throw new RestPreconditionFailedException("WOR018");
			}

			embroidoryLetteringLine2 = emblemDTO.getEmbroideryLetteringLine2();
			if (!ABSStringUtils.isEmpty(embroidoryLetteringLine2)
					&& embroidoryLetteringLine2.length() > 80) {
				// WOR019: The length of the embroidery lettering line 2 cannot
				// be greater than 80 characters.
				throw new RestPreconditionFailedException("WOR019");
			}

			embroidoryLetteringLine3 = emblemDTO.getEmbroideryLetteringLine3();
			if (!ABSStringUtils.isEmpty(embroidoryLetteringLine3)
					&& embroidoryLetteringLine3.length() > 80) {
				// WOR020: The length of the embroidery lettering line 3 cannot
				// be greater than 80 characters.
				throw new RestPreconditionFailedException("WOR020");
			}

		}

		double price = getEmblemPrice(wol, emblemDTO, product, emblemSizeDefinition);

		WorkOrderLineEmblem workOrderLineEmblem = new WorkOrderLineEmblem();
		workOrderLineEmblem.setDbFlag('I');
		workOrderLineEmblem.setWorkOrderLine(wol);
		// Request emblems have no template line, which distinguishes them from emblems copied from
		// a template.
		workOrderLineEmblem.setEmblemTemplateLine(null);
		workOrderLineEmblem.setProduct(product);
		workOrderLineEmblem.setSizeDefinition(emblemSizeDefinition);
		workOrderLineEmblem.setAttachmentBy(attachementBy);
		// Requested quantity is quantity per item times the ordered quantity, e.g. 3 per item on
		// 10 ordered gives 30. The per-item value is 1 to 99, and the ordered value is 1 to
		// 999999.
		workOrderLineEmblem.setQtyRequested(emblemDTO.getQtyPerItem().intValue() * wol.getQuantityOrdered());
		workOrderLineEmblem.setQtyIssued(0);
		workOrderLineEmblem.setPlacement(servicesUtils.retrievePlacement(emblemDTO.getPlacementCode()));
		workOrderLineEmblem.setEmbroideryLettering(embroidoryLettering);
		if (embroidoryLettering) {
			workOrderLineEmblem.setEmbroideryLetteringLine1(embroidoryLetteringLine1);
			workOrderLineEmblem.setEmbroideryLetteringLine2(embroidoryLetteringLine2);
			workOrderLineEmblem.setEmbroideryLetteringLine3(embroidoryLetteringLine3);
		}
		workOrderLineEmblem.setSalesPrice(price);

		return workOrderLineEmblem;
	}

	private double getEmblemPrice(WorkOrderLine wol, EmblemDTO emblemDTO, Product product,
			SizeDefinition emblemSizeDefinition) throws ServerArchipelException, RestPreconditionFailedException {
		double price = 0d;

		// Validating price vs EMBLEMSONSALESNOTE system setting
		int ssEMBLEMSONSALESNOTE = this.systemSettingsAndModulesMgr
				.getIntSettingValue("EMBLEMSONSALESNOTE");

		// An explicit price must not be negative, and it may only differ from 0 when
		// EMBLEMSONSALESNOTE is active.
		if (emblemDTO.getEmblemSalesPrice() != null) {
			price = (emblemDTO.getEmblemSalesPrice() == null) ? 0 : emblemDTO.getEmblemSalesPrice().doubleValue();

			if (price < 0) {
				throw new RestPreconditionFailedException("SAL012");
			}

			if (ssEMBLEMSONSALESNOTE == 0) {
				// EMBLEMSONSALESNOTE NOT ACTIVE
				// Before the creation of the sales note line, we verify that
				// if the price is different from 0, the setting is active.
				if (price != 0d) {
					// SAL022: To establish a sales price different from 0 for
					// the emblem, the EMBLEMSONSALESNOTE setting must be active.
					throw new RestPreconditionFailedException("SAL022");
				}
			}

		} else {
			// price is not set, then we evaluate what to do with this
			// if EMBLEMSONSALESNOTE is active, we search for the price of the
			// emblem
			// if EMBLEMSONSALESNOTE is not active, the price = 0;

			if (ssEMBLEMSONSALESNOTE == 1) {
				// EMBLEMSONSALESNOTE ACTIVE
				// preparing data
				EmblemTemplateLine dummyObject = new EmblemTemplateLine();
				// The lookup object carries only the customer, product and size, wrapped in a new
				// template that is never persisted.
				dummyObject.setEmblemTemplate(new EmblemTemplate());
				dummyObject.getEmblemTemplate().setCustomer(wol.getWorkOrder().getCustomer());
				dummyObject.setProduct(product);
				dummyObject.setSizeDefinition(emblemSizeDefinition);

				GenericPrice pricePo = Main.getBean(PricesPDHelper.class).findPrice(4,
						dummyObject, Date.valueOf(LocalDate.now()), false);
				if (pricePo != null) {
					price = pricePo.getPrice();
				}
			} else {
				price = 0d;
			}
		}
		return price;
	}

	private static void validateValuesWorkOrderLineEmblem(EmblemDTO emblemDTO) throws RestBadRequestException {
		if (emblemDTO.getAttachmentBy() != null && (emblemDTO.getAttachmentBy().intValue() < 0
				|| emblemDTO.getAttachmentBy().intValue() > 4)) {
			throw new RestBadRequestException("PRD129");
		}

		// The check runs after the mandatory check, so getQtyPerItem is known to be non-null here.
		if (emblemDTO.getQtyPerItem().intValue() < 1
				|| emblemDTO.getQtyPerItem().intValue() > 99) {
			// SAL017: The quantity per item of the work order line emblem must
			// be between 1 and 99.
			throw new RestBadRequestException("SAL017");
		}

		// Rejects anything but Y or N in either case. The emptiness check has already run.
		if (!"Y".equalsIgnoreCase(emblemDTO.getEmbroideryLettering())
				&& !"N".equalsIgnoreCase(emblemDTO.getEmbroideryLettering())) {
			// PRD130: When added emblem, possible value for embroidery lettering
			// is Y or N.
			throw new RestBadRequestException("PRD130");
		}
	}

	private static void validateMandatoryFieldsForWorkOrderLineEmblem(EmblemDTO emblemDTO)
			throws RestBadRequestException {

		if (ABSStringUtils.isEmpty(emblemDTO.getEmblemProductCode())) {
			// PRD125: The product code of the work order line emblem is empty.
			throw new RestBadRequestException("PRD125");
		}

		if (emblemDTO.getQtyPerItem() == null) {
			// PRD126: The quantity per item of the work order line emblem is
			// empty.
			throw new RestBadRequestException("PRD126");
		}

		// The placement code is only checked for presence here; retrievePlacement resolves it when
		// the emblem is built.
		if (ABSStringUtils.isEmpty(emblemDTO.getPlacementCode())) {
			// PRD127: The placement of the work order line emblem is empty.
			throw new RestBadRequestException("PRD127");
		}

		if (ABSStringUtils.isEmpty(emblemDTO.getEmbroideryLettering())) {
			// PRD128: The embroidery lettering of the work order line emblem is
			// empty.
			throw new RestBadRequestException("PRD128");
		}

	}

}
