/*
 * Checks and applies REST requests that add or update one line on an existing packing note. Adding
 * checks field presence and length and a quantity of 1 to 9999. It then loads the note, which must
 * have status "10" or "20" and origin 1, and rejects a line that already exists for the same
 * product, size and finishing method codes. It then checks the product, the business unit against
 * customer activities, and the customer product list three times, each time with more detail,
 * before creating the line. Updating runs the same field checks with an optional quantity,
 * requires the line to exist, and copies only non-null request fields before storing. Both return
 * a response with error code "OK"; each failure is thrown as an exception that carries an error
 * code.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.rest.PDPackingNoteLineRest;
import obvatia.dal.rest.PDPackingNoteRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PackingNoteLineRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The fields are data-access objects and helpers used by both the add and update flows; the
 * instance holds no state for a single request.
 */
@Service
public class PackingNoteLineService extends GenericService {

	private PDPackingNoteRest pdPackingNoteRest;

	private PDPackingNoteLineRest pdPackingNoteLineRest;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDCustomerActivities pdCustomerActivities;

	private PDProductFinishingMethod pdProductFinishingMethod;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private RestServicesCommonMethods servicesUtils;

	/**
	 * Quantity is mandatory when adding, so a null quantity gets the same PNT004 as one out of
	 * range: 0 and 10000 are rejected, while 1 and 9999 pass. All these checks run before any
	 * lookup.
	 */
	public GatewayResponseDTO addPackingNoteLine(PackingNoteLineRequestDTO request, long noteNumber)
			throws ServerArchipelException, RestWebServicesException {

		validateMandatoryFieldsAndMaxSize(request, noteNumber);

		// quantity not in range?
		if (request.getQuantity() == null || request.getQuantity() > 9999 || request.getQuantity() < 1) {
			throw new RestBadRequestException("PNT004");
		}

		processAddPackingNoteLine(request, noteNumber);

		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Each check uses IDs found by the step before it (product, then size, then finishing method),
	 * so the order cannot be changed; the first failing check decides the error code returned.
	 */
	public void processAddPackingNoteLine(PackingNoteLineRequestDTO request, long noteNumber)
			throws ServerArchipelException, RestWebServicesException {
		// get and verify packing note
		PackingNote packingNote = validateNoteNumberAndRetrievePN(noteNumber);

		// verify Packing Note Line existence
		PackingNoteLine existingPNL = pdPackingNoteLineRest.getExistingPackingNoteLine(request.getProductCode(),
				request.getSizeCode(), request.getFinishingMethodCode(), noteNumber);

		// The duplicate check uses the raw request codes rather than resolved IDs, so it can run
		// before the product is looked up.
		if (existingPNL != null) { // Packing Note Line already exists --> error
			throw new RestPreconditionFailedException("PNT017");
		}
		// verify product exists
		Product product = servicesUtils.retrieveProductFromRequest(request.getProductCode(), true, -1, false, true);

		// Verify Packing Note business unit against customer activities
		validateBUAgainstCustomerActivities(packingNote, product);
		// verify customer product validity date
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(packingNote.getDeliveryDate(),
				packingNote.getCustomer().getID(), product.getID());
		// This first customer product list check uses only the customer, product and delivery
		// date; size and finishing method are added in the later checks.
		if (plpc == null) { // product is not valid on delivery date for customer
			throw new RestPreconditionFailedException("PLC001", product.getCode());
		}

		// verify size
		SizeDefinition size = servicesUtils.validateSizeDefinition(request.getSizeCode(), product.getID(), false, false);

		// verify customer producttlist
		plpc = pdProductListPerCustomer.getProductListPerCustomer(packingNote.getDeliveryDate(),
				packingNote.getCustomer().getID(), product.getID(), size.getID(), -1, -1, false, true);
		if (plpc == null) { // product/size not valid on delivery date for customer
			throw new RestPreconditionFailedException("PLC002");
		}

		// verify Finishing Method
		FinishingMethod finishingMethod = servicesUtils.retrieveFinishingMethodFromRequest(request.getFinishingMethodCode(),
				true, false);
		// The finishing method must be linked to the product itself, apart from any customer
		// product list entry.
		if (!pdProductFinishingMethod.existsFinMethodSize(product.getID(), finishingMethod.getID())) {
			throw new RestPreconditionFailedException("PRD003");
		}
		// verify customer producttlist
		plpc = pdProductListPerCustomer.getProductListPerCustomer(packingNote.getDeliveryDate(),
				packingNote.getCustomer().getID(), product.getID(), size.getID(), finishingMethod.getID(), -1, false, true);
		// Same lookup as the size check, now narrowed by the finishing method ID; only a match on
		// all three keys lets the line be created.
		if (plpc == null) { // product/size/finishing method not valid on delivery date for customer
			throw new RestPreconditionFailedException("PLC003");
		}

		// create packing note line
		createPackingNoteLine(product.getID(), size.getID(), finishingMethod.getID(), packingNote, request);
	}

	private PackingNote validateNoteNumberAndRetrievePN(long noteNumber)
			throws RestPreconditionFailedException, ServerArchipelException {
		// A null result means no packing note uses this number.
		PackingNote packingNote = pdPackingNoteRest.getMinimalInfo(noteNumber);

		// Packing note number not in use?
		if (packingNote == null) {
			throw new RestPreconditionFailedException("PNT005");
		}

		String statusCode = packingNote.getStatus().getCode();

		// Packing note status is not one of the accepted codes "10" or "20"
		if (!("10".equals(statusCode)
				|| "20".equals(statusCode))) {
			throw new RestPreconditionFailedException("PNT015");
		}

		// Packing Note has an origin other than 1?
		if (packingNote.getOrigin() != 1) {
			throw new RestPreconditionFailedException("PNT014");
		}

		return packingNote;
	}

	private void validateBUAgainstCustomerActivities(PackingNote packingNote, Product product)
			throws ServerArchipelException, RestPreconditionFailedException {
		// Products without a product group skip the business unit check entirely and are accepted.
		if (product.getProductGroup() == null)
			return;
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer_id", 1, packingNote.getCustomer().getID(), 9);
		sc.addCondition("activity_id", 1,
				product.getProductGroup().getActivity().getID(), 9);
		sc.addCondition("processbusinessunit", 1,
				packingNote.getProcessBU().getID(), 9);

		// No matching activity gives PNT002; a match whose invoice business unit differs from the
		// note's gives PNT003.
		List<CustomerActivities> customerActivities = this.pdCustomerActivities.getCollection(sc);
		if (customerActivities == null || customerActivities.isEmpty()) {
			throw new RestPreconditionFailedException("PNT002", product.getCode());
		} else if (packingNote.getInvoiceBU()
				.getID() != customerActivities.get(0).getInvoiceBusinessUnit().getID()) {
			throw new RestPreconditionFailedException("PNT003");
		}
	}

	/**
	 * Blank codes count as missing and give a bad request, while codes that are too long give
	 * CUS107 with the field's label. Lengths are measured on the untrimmed value, so surrounding
	 * spaces count. The limits are 12 for product and size, 6 for finishing method and location,
	 * and 80 for instructions; location and instructions may be null.
	 */
	private static void validateMandatoryFieldsAndMaxSize(PackingNoteLineRequestDTO request, long noteNumber)
			throws RestBadRequestException, RestPreconditionFailedException {
		if (noteNumber <= 0) {
			throw new RestBadRequestException("PNT013");
		}
		if (request.getProductCode() == null || request.getProductCode().trim().isEmpty()) {
			throw new RestBadRequestException("PRD114");
		} else if (request.getProductCode().length() > 12) {
			throw new RestPreconditionFailedException("CUS107", "Product Code");
		}

		if (request.getSizeCode() == null || request.getSizeCode().trim().isEmpty()) {
			throw new RestBadRequestException("PRD131");
		} else if (request.getSizeCode().length() > 12) {
			throw new RestPreconditionFailedException("CUS107", "Size Code");
		}

		if (request.getFinishingMethodCode() == null || request.getFinishingMethodCode().trim().isEmpty()) {
			throw new RestBadRequestException("PRD116");
		} else if (request.getFinishingMethodCode().length() > 6) {
			throw new RestPreconditionFailedException("CUS107", "Finishing Method Code");
		}

		if (request.getLocation() != null && request.getLocation().length() > 6) {
			throw new RestPreconditionFailedException("CUS107", "Location");
		}

		if (request.getPackInstructions() != null && request.getPackInstructions().length() > 80) {
			throw new RestPreconditionFailedException("CUS107", "Packing Instructions");
		}
	}

	private void createPackingNoteLine(long prodID, long sizeID, long fmID, PackingNote packingNote,
			PackingNoteLineRequestDTO request) throws ServerArchipelException {
		try {
			PackingNoteLine pnl = new PackingNoteLine();
			pnl.setProduct(new Product(prodID));
			pnl.setSizeDefinition(new SizeDefinition(sizeID));
			pnl.setFinishingMethod(new FinishingMethod(fmID));
			// The one request quantity is written to all three amount fields of the new line.
			pnl.setVariationAmount(request.getQuantity());
			pnl.setDeliveredAmount(request.getQuantity());
			pnl.setToBeDeliveredAmount(request.getQuantity());
			// Without a pack sequence the flag is set and the sequence stored as 0; with one the
			// flag is cleared and the given value stored.
			pnl.setDetPlantProductSettings(request.getPackSequence() == null);
			pnl.setPackingSequence(request.getPackSequence() != null ? request.getPackSequence() : 0);
			pnl.setPackingNote(packingNote);
			pnl.setRemarkForPackingInstructions(request.getPackInstructions());
			pnl.setLocation(request.getLocation());
			pnl.setPutUpType(1);
			pnl.setAuxiliaryStatus(-999);

			pdPackingNoteLine.create(pnl);
		} catch (Exception ex) {
			// Any exception from building or creating the line, not only ServerArchipelException,
			// is passed to the handler with its message.
			ExceptionHandlerServer.handle(ex, ex.getMessage());
		}
	}

	public GatewayResponseDTO updatePackingNoteLine(long noteNumber, PackingNoteLineRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {

		validateMandatoryFieldsAndMaxSize(request, noteNumber);

		// quantity not in range?
		if (request.getQuantity() != null && (request.getQuantity() > 9999 || request.getQuantity() < 1)) {
			throw new RestBadRequestException("PNT004");
		}

		processUpdatePackingNoteLine(noteNumber, request);

		GatewayResponseDTO response = new GatewayResponseDTO();
		response.setErrorCode("OK");
		return response;
	}

	private void processUpdatePackingNoteLine(long noteNumber, PackingNoteLineRequestDTO request)
			throws ServerArchipelException, RestWebServicesException {
		// get and verify packing note
		validateNoteNumberAndRetrievePN(noteNumber);

		// verify Packing Note Line existence
		PackingNoteLine existingPNL = pdPackingNoteLineRest.getExistingPackingNoteLine(request.getProductCode(),
				request.getSizeCode(), request.getFinishingMethodCode(), noteNumber);

		if (existingPNL == null) { // Packing Note Line doesn't exists --> error
			throw new RestPreconditionFailedException("PNT018");
		}

		// The line is loaded before the setters below, so the request values are applied on top of
		// the loaded data.
		pdPackingNoteLine.loadInfo(existingPNL);
		// Quantity given AND system setting allows the ordered quantity to be
		// updated
		if (request.getQuantity() != null
				&& systemSettingsAndModulesMgr.getBooleanSettingValue("ORDEREDQTYEDITABLE")) {
			existingPNL.setToBeDeliveredAmount(request.getQuantity());
		}

		if (request.getPackSequence() != null) {
			existingPNL.setPackingSequence(request.getPackSequence());
		}

		// Null fields keep their stored values, but an empty string is not null and overwrites the
		// stored location; the same holds for the instructions below.
		if (request.getLocation() != null) {
			existingPNL.setLocation(request.getLocation());
		}

		if (request.getPackInstructions() != null) {
			existingPNL.setRemarkForPackingInstructions(request.getPackInstructions());
		}

		// All changed fields are saved in this single store call.
		pdPackingNoteLine.store(existingPNL);
	}
}
