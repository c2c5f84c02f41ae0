package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDProduct;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * {@link ConsignmentNote}-related methods.
 */

@Service
@Scope("prototype")
public class ConsignmentNoteProcessing implements MethodObject {

	/**
	 * The session is captured once at construction, which is why the bean is prototype-scoped:
	 * each instance serves the session that was current when it was created.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	
	/*
	 * Persistent delegates.
	 */
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDConsignmentNote pdConsignmentNote;
	private PDStandardDelivery pdStandardDelivery;
	private PDPlantDepartment pdPlantDepartment;
	private PDTransportArticle pdTransportArticle;
	private PDPlantProductSettings pdPlantProductSett;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDProduct pdProduct;
	private PDStop pdStop;
	/*
	 * Cache delegates.
	 */
	private AppServerCache appServerCache;
	/*
	 * Dependencies.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Creates a {@link ConsignmentNote} and loads its data base info into it 
	 * Loads the created {@link ConsignmentNote} in order to respond with its info
	 * 
	 * @param consNote
	 * @return {@link ConsignmentNote}
	 * @throws ServerArchipelException
	 */
	public ConsignmentNote createAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException {
		// Load runs right after create so the returned note carries the values filled in by the
		// persistence layer, not only those the caller sent.
		pdConsignmentNote.create(consNote);
		pdConsignmentNote.load(consNote);
		return consNote;
	}
	
	/**
	 * Stores the {@link ConsignmentNote} info 
	 * Loads the stored {@link ConsignmentNote} in order to respond with its info
	 * 
	 * @param consNote
	 * @return {@link ConsignmentNote}
	 * @throws ServerArchipelException
	 */
	public ConsignmentNote storeAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException {
		// Same store-then-load order as creation, so the caller gets back the persisted state.
		pdConsignmentNote.store(consNote);
		pdConsignmentNote.load(consNote);
		return consNote;
	}
	
	/**
	 * Method that creates a new {@link PackingNote} for the given {@link ConsignmentNote}
	 * 
	 * @param consignmentNote
	 * @param container
	 * @param distributionPoint
	 * @param deliveryPointID
	 * @param products
	 * @throws ServerArchipelException
	 */
	public void addPackingNoteForConsignmentNote(ConsignmentNote consignmentNote, Container container, 
			DistributionPoint distributionPoint, long deliveryPointID, List<DTOProductForConsNote> products) throws ServerArchipelException {
		// Both business units start as the session's current unit and keep it when there are no
		// products.
		BusinessUnit invBU = session.getCurrentBusinessUnit();
		BusinessUnit internalBU = session.getCurrentBusinessUnit();
		if(!products.isEmpty()) {
			// Only the first product decides the invoice and internal processing units for the
			// whole packing note; later products are not consulted.
			invBU = pdProduct.getInvoiceBusinessUnit(consignmentNote.getCustomer().getID(), products.get(0).getID());
			if(invBU == null) { 			invBU = session.getCurrentBusinessUnit(); }

			// A null from either lookup falls back to the session's current unit, so the packing
			// note never gets a null unit here.
			internalBU = pdProduct.getInternalProcessingBusinessUnitForProduct(session.getCurrentBusinessUnit().getID(), 
					consignmentNote.getCustomer().getID(), products.get(0).getID());
			if(internalBU == null) { internalBU = session.getCurrentBusinessUnit(); }
		}
		//Create the packing note
		PackingNote packingNote = createPackingNote(consignmentNote, distributionPoint, deliveryPointID, invBU, internalBU);
		//Add packing note lines to the packing note
		for(DTOProductForConsNote dtoProd : products) 	createPackingNoteLine(packingNote, dtoProd);
		//Add container (if any) to packing note
		createPackingNoteContainer(packingNote.getID(), container);
		
		// Adding a packing note moves a consignment note from status "10" to "20"; notes in any
		// other status are left unchanged and not re-stored.
		if("10".equals(consignmentNote.getStatus().getCode())) {
			consignmentNote.setStatus(new Status(appServerCache.getStatusID("CN", "20", session.getLocale())));
			pdConsignmentNote.storeInfo(consignmentNote);
		}
	}

	/**
	 * Creates a {@link PackingNoteContainer} for the {@link PackingNote}
	 * only if a {@link Container} is linked to the {@link PackingNote}
	 * 
	 * @param packingNoteID
	 * @param container
	 * @throws ServerArchipelException
	 */
	private void createPackingNoteContainer(long packingNoteID, Container container) throws ServerArchipelException {
		// A null container is allowed and simply means no container row is written.
		if(container != null) {
			PackingNoteContainer packingNoteContainer = new PackingNoteContainer();
			packingNoteContainer.setPackingNoteID(packingNoteID);
			packingNoteContainer.setContainerType(container.getContainerType());
			packingNoteContainer.setContainer(container);
			packingNoteContainer.setTareWeight(container.getTareWeight());
			int decimals = systemSettingsAndModulesMgr.getIntSettingValue("WEIGHTDECIMALSMANUALINPUT");
			// The int setting is narrowed to short through its string form, so a value outside the
			// short range throws NumberFormatException.
			packingNoteContainer.setWeightDecimals(Short.valueOf(String.valueOf(decimals)));
			packingNoteContainer.setCreateContainerScanAfterStore(true);
			//Save container
			pdPackingNoteContainer.create(packingNoteContainer);
		}
	}

	/**
	 * Creates a packing note line for the packing note.
	 * 
	 * @param packingNote
	 * @param dtoProd
	 * @throws ServerArchipelException
	 */
	private void createPackingNoteLine(PackingNote packingNote, DTOProductForConsNote dtoProd) throws ServerArchipelException {
		// Each product becomes exactly one line; an empty product list yields a packing note with
		// no lines.
		PackingNoteLine pnl = new PackingNoteLine();
		pnl.setPackingNote(packingNote);
		pnl.setProduct(new Product(dtoProd.getID()));
		pnl.setSizeDefinition(dtoProd.getSizeDefinition());
		pnl.setFinishingMethod(dtoProd.getFinishingMethod());
		pnl.setVariationAmount(0);
		// Delivered and to-be-delivered amounts both include the cog quantity, e.g. 10 delivered
		// plus 2 cog gives 12, while the cog quantity is also kept on its own.
		pnl.setDeliveredAmount(dtoProd.getDeliveredQty() + dtoProd.getDeliveredCogQty());
		pnl.setToBeDeliveredAmount(dtoProd.getDeliveredQty() + dtoProd.getDeliveredCogQty());
		pnl.setDeliveredCogQty(dtoProd.getDeliveredCogQty());
		pnl.setOrigin(1);
		pnl.setPackingSequence(dtoProd.getProductPackingSeq());
		pnl.setPutUpType(getPutUpType(dtoProd));
		pnl.setCustomCode(dtoProd.getPlpcCustomCode());
		pnl.setCustomDesc(dtoProd.getPlpcCustomDesc());
		
		pdPackingNoteLine.create(pnl);
	}

	/**
	 * Creates and stores the {@link PackingNote} for the given ConsignmentNote
	 * 
	 * @param consignmentNote
	 * @param distributionPoint
	 * @param deliveryPointID
	 * @param invoiceBU
	 * @param internalBU
	 * @return {@link PackingNote}
	 * @throws ServerArchipelException
	 */
	protected PackingNote createPackingNote(ConsignmentNote consignmentNote, DistributionPoint distributionPoint, long deliveryPointID, BusinessUnit invoiceBU, BusinessUnit internalBU) throws ServerArchipelException {
		// The delivery date is copied into the delivery, original and end-of-use dates, so all
		// three start equal.
		PackingNote packingNote = new PackingNote();
		packingNote.setEmployee(consignmentNote.getEmployee());
		packingNote.setRemark(consignmentNote.getRemark());
		packingNote.setDeliveryDate(consignmentNote.getDeliveryDate());
		packingNote.setOriginalDate(consignmentNote.getDeliveryDate());
		packingNote.setEndDateForUse(consignmentNote.getDeliveryDate());
		packingNote.setRoute(consignmentNote.getRoute());
		packingNote.setStopNumber(consignmentNote.getStopNumber());
		// The production date is today's server date, not the consignment note's delivery date.
		packingNote.setProductionDate(java.sql.Date.valueOf(LocalDate.now()));
		packingNote.setStatus(new Status(appServerCache.getStatusID("PN", "20", session.getLocale())));
		packingNote.setPnRemark(distributionPoint.getRemarkOnPackingNote());
		packingNote.setDistributionPoint(distributionPoint);
		packingNote.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		// Standard delivery may be null when the distribution point has none; both the plant
		// department and the transport article then fall back to defaults.
		StandardDelivery stdDelivery = getStandardDelivery(distributionPoint.getID());
		PlantDepartment plantDep = getPlantDepartment(stdDelivery);
		packingNote.setPlantDepartment(plantDep);
		if(stdDelivery != null) { packingNote.setTransportArticle(stdDelivery.getTransportArticle()); }
		else  {	packingNote.setTransportArticle(pdTransportArticle.getDefaultTransportArticle()); }
		packingNote.setProcessBU(session.getCurrentBusinessUnit());
		packingNote.setInvoiceBU(invoiceBU);
		packingNote.setInternalProcessingBU(internalBU);
		packingNote.setCleanReturn(false);
		packingNote.setSequenceNumber((byte) 1);
		packingNote.setOrigin(1);
		// The invoice-appendix flag is set only when the customer suppresses delivery note batch
		// printing and the company short name matches BDE, case-insensitively.
		packingNote.setShowOnInvoiceAppendix(consignmentNote.getCustomer().isSuppressPrintDelNoteBatch() 
				&& CustomerCode.BDE.getCode().equalsIgnoreCase(getCompanyShortName()));
		packingNote.setConsignmentNoteID(consignmentNote.getID());

		if(consignmentNote.getRoute() != null) {
			// With a route, the stop lookup's result is used without a null check, so a missing
			// stop fails here.
			Stop stop = pdStop.getStopForCustomerForRoute(consignmentNote.getCustomer().getID(), consignmentNote.getRoute().getID(), consignmentNote.getDeliveryDate(), deliveryPointID);

			packingNote.setRouteControl(stop.getRouteControl());
			packingNote.setStop(stop);
		}
			
		// The generated ID is written back so later container and line records can reference this
		// packing note.
		packingNote.setID(pdPackingNote.create(packingNote));
		
		return packingNote;
	}

	/**
	 * Return the {@link PlantDepartment}
	 * 
	 * @param stdDelivery
	 * @return {@link PlantDepartment}
	 * @throws ServerArchipelException
	 */
	protected PlantDepartment getPlantDepartment(StandardDelivery stdDelivery) throws ServerArchipelException {
		// Priority order is workstation department, then the standard delivery's department, then
		// the plant's default.
		PlantDepartment plantDep = session.getWorkstation().getPlantDepartment();
		if(plantDep == null && stdDelivery != null) plantDep = stdDelivery.getPlantDepartment();
		if(plantDep == null) plantDep = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit().getPlant().getID());
		return plantDep;
	}
	
	/**
	 * Return the {@link StandardDelivery} for the given DistributionPointID
	 * 
	 * @param distributionPointID
	 * @return {@link StandardDelivery}
	 * @throws ServerArchipelException
	 */
	protected StandardDelivery getStandardDelivery(long distributionPointID) throws ServerArchipelException {
		// A returned ID of 0 or less means no standard delivery, and null is returned.
		StandardDelivery stdDelivery = null;
		long standardDeliveryID = 0;
		standardDeliveryID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(distributionPointID);
		if(standardDeliveryID > 0) {
			stdDelivery = new StandardDelivery(standardDeliveryID);
			pdStandardDelivery.loadInfo(stdDelivery);
		}
		return stdDelivery;
	}
	
	/**
	 * Return the putUpType for the product
	 * 
	 * @param dtoProd
	 * @return the putUpType
	 * @throws ServerArchipelException
	 */
	protected int getPutUpType(DTOProductForConsNote dtoProd) throws ServerArchipelException {
		//0. Check if the product had specific configuration:
		int putUpType = dtoProd.getPlpcSpecificPutUpType();
		
		// A put-up type of 0 or less counts as unset, falling back first to plant product
		// settings, then to the product's own value.
		if(putUpType <= 0) {
			//1. Alternative
			PlantProductSettings pps = pdPlantProductSett.getUnique(session.getCurrentBusinessUnit().getPlant().getID(), dtoProd.getID());
			// Plant settings are used only when they exist and hold a positive put-up type.
			if(pps != null && pps.getPutUpType() > 0) {
				putUpType = pps.getPutUpType();
			}
			else {
				//2. Last resort
				putUpType = dtoProd.getProductPutUpType();
			}
		}

		return putUpType;
	}
	
	/**
	 * Method that returns all the {@link PackingNote}s that are linked to the giver {@link ConsignmentNote}
	 * 
	 * @param consNoteId
	 * @return a {@link List} of {@link PackingNote}s
	 * @throws ServerArchipelException
	 */
	public List<PackingNote> getPackingNotesLinkedToConsignmentNote(long consNoteId) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
			     // Packing notes are selected by consignment note ID and limited to status codes
			     // "10" and "20".
			     sc.addCondition("CONSIGNMENTNOTEID", 1, consNoteId, 9);
			     List<String> statusList = new ArrayList<>();
			     statusList.add("10");
			     statusList.add("20");
			     sc.addCondition("statuscode", 17, statusList, 9);
		return pdPackingNote.getCollection(sc);
	}
	
}
