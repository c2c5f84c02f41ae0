package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private PDProductGroupPerCustomer pdProductGroupPerCustomer; // product group per customer data access
	private PDStandardDelivery pdStandardDelivery; // standard delivery (consumption point) data access
	private PDStandardDeliveryLine pdStandardDeliveryLine; // standard delivery line data access
	private PDProductListPerCustomer pdProductListPerCustomer; // product list per customer data access
	private PDDeliveryScheme pdDeliveryScheme; // delivery scheme data access
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint; // product list per distribution point data access
	private PDDistributionPoint pdDistributionPoint; // distribution point data access
	private PDDepartment pdDepartment; // department data access
	private PDCustomer pdCustomer; // customer data access
	private PDInternetOrder pdInternetOrder; // internet order data access
	private PDStraightEvenReturn pdStraightEvenReturn; // straight/even return data access
	private PDWEBUser pdWEBUser; // web user data access
	private PDPLPCBM6 pdPlpcBM6;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	
	// PRODUCT GROUP PER CUSTOMER
	
	/**
	 * Delete a product group per customer from the system
	 * 
	 * @param customer_id id of the customer
	 * @param productgroup_id id of the product group
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
		long noOfPLPCRecords = this.pdProductGroupPerCustomer.checkForActiveLines ("PRODUCTLISTPERCUSTOMER", customer_id, productgroup_id);
		
		if (noOfPLPCRecords > 0) {
			String strWarningT = "\n" + noOfPLPCRecords + " " + getResourceBundle().getString("msgrecord_s_found_in");
			throw new WarningException(strWarningT, "");
		}
		 
		this.pdProductGroupPerCustomer.removeProductGroupPerCustomer(customer_id, productgroup_id);
	}
	
	/**
	 * Get all standard deliveries (consumption points) of a customer
	 * 
	 * @param customerID id of the customer
	 * @param onlyActive only return active records
	 * @return List of StandardDelivery objects
	 * @throws ServerArchipelException
	 */
	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
		return this.pdStandardDelivery.getCollection(customerID, onlyActive);
	}

	/**
	 * Get all consumptionpoints of the selected customer.
	 * If the web user has no departments for this customer, the web user restriction is not applied.
	 * 
	 * @param customerID id of the customer
	 * @param onlyActive only return active records
	 * @param activeDeps only return active departments
	 * @param webUserID id of the web user, -1 for none
	 * @param fromWeb web call indicator
	 * @return List of StandardDelivery records
	 * @throws ServerArchipelException
	*/
	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException {
		if (webUserID != -1 && !this.pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)) {
			webUserID = -1;
		}
		return this.pdStandardDelivery.getCollection(customerID, onlyActive, activeDeps, webUserID, fromWeb);
	}
	
	/**
	 * Get collection of consumption points with filled columns, used in the object filter table of the usersession form
	 * 
	 * @param customerID
	 * @param onlyActive
	 * @param sc
	 * @param visibleColumns
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("rawtypes")
	public List getDetailsAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, SelectionCriteria sc, String visibleColumns) throws ServerArchipelException {
		if (visibleColumns != null && !visibleColumns.isBlank()) {
			return this.pdStandardDelivery.dynamicGetCollection(customerID, onlyActive, false, -1, -1, sc, visibleColumns);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Get a loaded consumptionpoint from the database
	 * 
	 * @param id  id of the consumptionpoint
	 * @param customerID id of the customer
	 * @return PersistentObject (StandardDelivery)
	 * @throws ServerArchipelException
	 */
	public PersistentObject getStandardDeliveryForConsumptionPoint(long id, long customerID) throws ServerArchipelException {
		StandardDelivery standardDelivery = new StandardDelivery();
		standardDelivery.setID(id);
		
		this.pdStandardDelivery.loadDetailsForConsumptionPoint(standardDelivery, customerID);
		
		return standardDelivery;
	}
	
	/**
	 * Add a consumption point to the system
	 * 
	 * @param obj consumption point that will be added
	 * @return id of the new consumption point
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public long addStandardDelivery(StandardDelivery obj) throws ServerArchipelException {
		long id = this.pdStandardDelivery.create(obj);
		return id;
	}

	/**
	 * The consumption point is already stored in the system and this method will only update the consumptionpoint itself, its linked SDLines will not be updated here
	 * 
	 * @param obj consumption
	 * @param updatePLPDforPlannedData sets if the planned data in PLPD for this consumption point needs to be updated
	 * @param updateSDLforRecalcMinStockQty sets if RECALCULATEMINSTOCKQTY in SDL in this consumption point will be N (No)
	 * @param updateSDLforRecalcStdDelQty sets if RECALCULATESTDDELIVERYQTY in SDL in this consumption point will be N (No)
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void updateStandardDelivery(StandardDelivery obj, boolean updatePLPDforPlannedData, boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty) throws ServerArchipelException {
		this.pdStandardDelivery.store(obj);	
		if (updatePLPDforPlannedData) {	
			this.pdProductListPerDistributionPoint.updatePLPDForPlannedData(obj.getID());
		}
		if (updateSDLforRecalcMinStockQty) {
			this.pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", obj.getID(), "RECALCULATEMINSTOCKQTY", "N", Types.VARCHAR);
		}
		if (updateSDLforRecalcStdDelQty) {
			this.pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", obj.getID(), "RECALCULATESTDDELIVERYQTY", "N", Types.VARCHAR);
		}
	}


	/**
	 * Delete a consumption point from the system
	 * @param id id of standard delivery
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void deleteStandardDelivery(long id) throws ServerArchipelException {
		this.pdStandardDelivery.remove(id);
	}
	
	/**
	 * Get a list of sequences of consumptionpoints of a delivery point
	 * 
	 * @param distribution_point_id id of the delivery point
	 * @return List of Bytes, representing the sequences
	 * @throws ServerArchipelException
	 */
	public List<Byte> getAllSequencesStandardDelivery(long distribution_point_id) throws ServerArchipelException {
		return this.pdStandardDelivery.getAllSequences(distribution_point_id);
	}
	
	/**
	 * Get a consumptionpoint of a delivery point filtered by its ordering sequence
	 * 
	 * @param distributionpointID id of the delivery point
	 * @param sequence the ordering sequence
	 * @return StandardDelivery(consumptionpoint)
	 * @throws ServerArchipelException
	 */
	public StandardDelivery getStandardDelivery(long distributionpointID, byte sequence) throws ServerArchipelException {
		return this.pdStandardDelivery.getDeliveryStandard(distributionpointID, sequence);
	}
	
	/**
	 * Get a full loaded SDLine from the database
	 *  
	 * @param id id of the sdline
	 * @return PersistentObject (StandardDeliveryLine)
	 * @throws ServerArchipelException
	 */
	public PersistentObject getStandardDeliveryLine(long id) throws ServerArchipelException {
		StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
		standardDeliveryLine.setID(id);
		
		this.pdStandardDeliveryLine.load(standardDeliveryLine);
		this.pdStandardDelivery.loadInfo(standardDeliveryLine.getStandardDelivery());
		this.pdDistributionPoint.loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
		this.pdDepartment.loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint().getDepartment());
		if (standardDeliveryLine.getDeliveryScheme() != null) {
			this.pdDeliveryScheme.loadInfo(standardDeliveryLine.getDeliveryScheme());
		}
		standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
		
		return standardDeliveryLine;
	}
	
	/**
	 * Add the sdline to the system
	 * 
	 * @param obj SDLine that will be added
	 * @param routeAssistantTransactionID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void addStandardDeliveryLine(StandardDeliveryLine obj, long routeAssistantTransactionID) throws ServerArchipelException {
		this.contractService.addStandardDeliveryLine(obj, false, routeAssistantTransactionID);
	}
	
	/**
	 * Update the autosoil quantities
     * 
	 * @param plpcID main id of instance
	 * @param daySelectedList list of daynumbers
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void storeAutoSoilQuantities(long plpcID, List<Byte> daySelectedList) throws ServerArchipelException {
		this.contractService.storeAutoSoilQuantities(plpcID, -1, daySelectedList);
	}
	
	
	
	@AbsTransactional(doCommit=true)
	public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
		return this.contractService.addStandardDeliveryLineWithAutosoilCheck(sdl, routeAssistantTransactionID, plpcID);
	}
	
	
	
	
	
	/**
	 * Set Straight/Even Returns after modifying SDLine of an instance
	 * 
	 * @param sdl
	 * @param oldDeliverySchemeID
	 * @throws ServerArchipelException
	 */
	public void updateSDLStraightEvenReturun(StandardDeliveryLine sdl, long oldDeliverySchemeID) throws ServerArchipelException {
		
		Date pickUpDate = null;
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

		pickUpDate = deliverySchemesProcedures.getNextDeliveryDate(Date.valueOf(LocalDate.now()), sdl.getDeliveryScheme(), sdl, true, sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), false);
		
		this.pdStraightEvenReturn.updateOutstandingStraightEvenReturns(getSession().getCurrentBusinessUnit().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(), sdl.getDeliveryScheme().getID(), oldDeliverySchemeID, pickUpDate);
	}
	
	/**
	 * Collect all internetorders from a delivery point and update these orders based on modifications done in an SDLine
	 * 
	 * @param sdl SDLine to fetch clean information
	 * @throws ServerArchipelException
	 */
	public void updateSDLInternetOrder(StandardDeliveryLine sdl) throws ServerArchipelException {
		List<InternetOrder> internetOrders = this.pdInternetOrder.getNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID());

		if (internetOrders != null && !internetOrders.isEmpty()) {
			Iterator<InternetOrder> it = internetOrders.iterator();
			InternetOrder io;
			ProductListPerCustomer plpc;
			long languageID = -1;
			while (it.hasNext()) {
				io = it.next();
				if (sdl.isActive(io.getDate()) && sdl.getProductListPerDistrPoint().isCounted(io.getDate())) {
				
					plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID()); 
					this.pdProductListPerCustomer.loadInfo(plpc);
				
					if (languageID == -1) {
						this.pdCustomer.loadInfo(plpc.getCustomer());
						languageID = plpc.getCustomer().getLanguage().getID();
					}
	
					this.pdInternetOrder.load(io);
	
					Iterator<InternetOrderLine> itIOL = (io.getInternetOrderLines() != null ? io.getInternetOrderLines().iterator() : null);
					InternetOrderLine iol;
					Iterator<AmountPerDay> itAmt;
					AmountPerDay amount;
					if (itIOL != null) {
						while (itIOL.hasNext()) {
							iol = itIOL.next();
							// check if al fields are the same
							if (iol.getProduct().getID() == sdl.getProductListPerDistrPoint().getProduct().getID() && iol.getSizeDefinition().getID() == sdl.getProductListPerDistrPoint().getSizeDefinition().getID() && iol.getFinishingMethod().getID() == sdl.getProductListPerDistrPoint().getFinishingMethod().getID()
									&& iol.getType() == sdl.getProductListPerDistrPoint().getOrderingMethod()) {
	
								// Set the standard delivery amount to the SDLine amount of the order's day of week
								if (sdl.getAllAmounts() != null) {
									itAmt = sdl.getAllAmounts().iterator();
									while (itAmt.hasNext()) {
										amount = itAmt.next();
										if (amount.getDayNumber() == ABSDateUtils.getABSDayOfWeek(io.getDate())) {
											iol.setStandardDeliveryAmount(amount.getAmount());
										}
									}
								}
							}
	
							if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
								this.pdDistributionPoint.loadDepartmentInfo(sdl.getProductListPerDistrPoint().getDistributionPoint());
							}
	
							//scherp de stddeliveryamount zetten.
							int stdAmount = 0;
							if (iol.getStandardDeliveryAmount() != null && iol.getStandardDeliveryAmount().intValue() > 0) {
								stdAmount = this.pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
							}
	
							if (stdAmount == 0) {
								iol.setStandardDeliveryAmount(stdAmount);
							}
							try {
								this.pdInternetOrder.createOrStoreLine(io.getID(), iol, false);
							} catch (Exception e) {
								//nothing to do
							}
						}
					}
				}
			}

		}

	}

	public void updateBM6Qty(PLPCBM6 plpcBM6) throws ServerArchipelException {
		boolean hasBillingMethod6 = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		if (!hasBillingMethod6 || plpcBM6 == null) {
			return;
		}
		//Recalculate circulation inventory BM6 quantities
		this.pdProductListPerCustomer.callBM6RecalculateCircInv(plpcBM6);
		
		//Recalculate standard delivery quantity BM6 quantities
	    this.pdProductListPerCustomer.callBM6RecalculateStdDeliveryQty(plpcBM6);
	}
	
	/**
	 * Update this standard delivery line on the database. If requested it also updates pending StraightEven return records
	 * 
	 * @param obj dto that contains all necessary data on the SDLine
	 * @param updateStraightEvenReturnRecords whether the pending StraightEven return records need to be updated
	 * @param oldDeliverySchemeID id of the delivery scheme before the change, used when updating the pending straight/even return records
	 * @return null, unless the BM6 columns of the PLPCBM6 record were updated.
	 * In this case, the method returns the timestamp written to the database.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public Timestamp updateStandardDeliveryLine(StandardDeliveryLine obj, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID, PLPCBM6 plpcBM6, boolean recalcBM6Qty) throws ServerArchipelException {
		boolean hasFixedDeliveryAdjustCirc = this.systemSettingsAndModulesMgr.hasModule(ABSModules.FIXEDDELIVERYADJUSTCIRC);
		boolean hasBillingMethod6 = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		PLPCBM6 lplpcBM6;
		Timestamp tsBm6Record = null;
		
		if ((obj.getChangeFlags() & (long) 1) != 0 || hasFixedDeliveryAdjustCirc) {
			//Fixed deliveries need to update the PLPD circulation inventory
			this.pdProductListPerDistributionPoint.store(obj.getProductListPerDistrPoint());
		}

		this.pdStandardDeliveryLine.store(obj);

		if (updateStraightEvenReturnRecords) {
			this.updateSDLStraightEvenReturun(obj, oldDeliverySchemeID);
		}

		// If there is an (not yet processed) InternetOrder for this delivery point then this order contains orderlines for this SDLine. So the corresponding orderline needs to be udpated with the new values from this SDLine
		this.updateSDLInternetOrder(obj);
		 
		//Billing method 6
		if (hasBillingMethod6 && plpcBM6 != null) {
			lplpcBM6 = new PLPCBM6();
		    lplpcBM6.setID(plpcBM6.getID());
		    this.pdPlpcBM6.load(lplpcBM6);
		    
			//First update possibly changed data in the PLPCBM6 record
		    if (recalcBM6Qty || lplpcBM6.isVariableDeliveryQuantity() != plpcBM6.isVariableDeliveryQuantity()) {
		      // Only the columns that may be changed by the end-user are updated, not the whole PLPCBM6 record
		      boolean lVariableDeliveryQty = false;
		      if (!recalcBM6Qty)  {
		    	  lVariableDeliveryQty  = plpcBM6.isVariableDeliveryQuantity();
		      }
		      tsBm6Record = new Timestamp(System.currentTimeMillis() / 1000l * 1000l);
		      HashMap<String, Object> plpcBM6UpdatableFields = new HashMap<String, Object>();
		      plpcBM6UpdatableFields.put("VARIABLEDELIVERYQUANTITY", lVariableDeliveryQty);
		      plpcBM6UpdatableFields.put("TIMESTAMP", tsBm6Record);
		      this.helperService.updateColumns("PLPCBM6", "PRODUCTLISTPERCUSTOMER_ID", plpcBM6.getID(), plpcBM6UpdatableFields);
		    }
			
			//Now do all additionnal BM6 actions
		    if (recalcBM6Qty) {
		    	this.updateBM6Qty(lplpcBM6);
		    }
 
 
 
		}

		return tsBm6Record;
	}

	
	/**
	 * Remove the standard delivery line from the system, but first remove its linked autosoilquantities in PLPC (product list per customer) linked to PLPD in SDline
	 * 
	 * @param id id of the sdline to delete
	 * @param plpcID main id of PLPC instance linker to PLPD in SDLine
	 * @param daySelectedList (unused parameter)
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void deleteStandardDeliveryLine(long id,long plpcID, List<Byte> daySelectedList) throws ServerArchipelException {
		this.pdAutoSoilQuantity.removeAutoSoilQuantities(plpcID);
		this.deleteStandardDeliveryLine(id);
	}
	
	/**
	 * Delete the SDLine and, if the autosoil setting is active, update the linked autosoil quantities in PLPC
	 * 
	 * Also if it that is the only linked SDLine to a PLPD then also delete the PLPD 
	 *   
	 * @param id id of the sdline to delete
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void deleteStandardDeliveryLine(long id) throws ServerArchipelException {
		ProductListPerCustomer plpcForAutosoilUpdate = null;
		int autoSoilsystemSetting = 0;
		
		StandardDeliveryLine sdl = new StandardDeliveryLine(id);
		this.pdStandardDeliveryLine.load(sdl);
		
		//Get system setting
		autoSoilsystemSetting = this.systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL");
		
		if (autoSoilsystemSetting > 0) {
			plpcForAutosoilUpdate = this.pdStandardDeliveryLine.getPLPCForAutosoilUpdate(sdl.getProductListPerDistrPoint().getID());
		}
		
		//remove selected SDLine
		this.pdStandardDeliveryLine.remove(sdl.getID());

		//Update linked autosoil quantities (in PLPC)
		this.pdAutoSoilQuantity.updateAutosoil(plpcForAutosoilUpdate);
		
		// If this Product Library (PLPD) was only used for this SDLine then we can also delete the PLPD
		if (this.pdProductListPerDistributionPoint.getNoOfDependentSDL(sdl.getProductListPerDistrPoint().getID()) == 0) {
			this.pdProductListPerDistributionPoint.remove(sdl.getProductListPerDistrPoint().getID());
		}

		// If the line was not yet inactive before today, delete the not processed internet orders for it
		if (ABSDateUtils.compareSQLDates(sdl.getDateInactive(), Date.valueOf(LocalDate.now())) >= 0) {
			this.pdInternetOrder.deleteNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
		}
	}
	
	/**
	 * Get all SDLines linked to the PLPC (instance)
	 * 
	 * @param plpcID is the main id of the instance
	 * @return List of StandardDeliveryLine objects
	 * @throws ServerArchipelException
	 */
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(plpcID);
		sdlLoadDTO.setLine(true);
		sdlLoadDTO.setLoadAditional(true);
		return this.pdStandardDeliveryLine.loadAll(sdlLoadDTO);
	}

	/**
	 * Get all SDLines linked to the PLPC (instance), loaded for ending the PLPC
	 * 
	 * @param plpcID is the main id of the instance
	 * @param customerID id of the customer
	 * @return List of StandardDeliveryLine objects
	 * @throws ServerArchipelException
	 */
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(plpcID);
		sdlLoadDTO.setLine(true);
		sdlLoadDTO.setDate(null);
		sdlLoadDTO.setWebUserLanguageID(-1);
		sdlLoadDTO.setCustID(customerID);
		sdlLoadDTO.setLoadAditional(true);
		sdlLoadDTO.setEndPLPC(true);
		return this.pdStandardDeliveryLine.loadAll(sdlLoadDTO);
	}	
	
	/**
	 * Get all SDLines linked to the standard delivery (consumption point)
	 * 
	 * @param sdID is the id of the standard delivery
	 * @return List of StandardDeliveryLine objects
	 * @throws ServerArchipelException
	 */
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(sdID);
		sdlLoadDTO.setLoadAditional(true);
		return this.pdStandardDeliveryLine.loadAll(sdlLoadDTO);
	}	
	
	/**
	 * Store a list of SDLines linked to a PLPC (instance) and update autosoil quantities (if there are any)
	 * 
	 * @param lines List of SDLines
	 * @param plpcAutosoilQuantityID main id of the instance to fetch autosoilquantity
	 * @param daySelectedList daynumbers of the days to set the delivery
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void saveAllStandardDeliveryLines(List<StandardDeliveryLine> lines, long plpcAutosoilQuantityID, List<Byte> daySelectedList) throws ServerArchipelException {
		this.storeAutoSoilQuantities(plpcAutosoilQuantityID, daySelectedList);
		this.saveAllStandardDeliveryLines(lines);
	}
	
	/**
	 * Store a list of SDLines to the database, using the standard delivery of the first line
	 *
	 * @param lines list of sdlines
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void saveAllStandardDeliveryLines(List<StandardDeliveryLine> lines) throws ServerArchipelException {
		StandardDeliveryLine sdl;
		if (lines != null && !lines.isEmpty()) {
			sdl = lines.get(0);
			this.pdStandardDeliveryLine.storeAll(sdl.getStandardDelivery().getID(), lines);
		}
	}
	
	/**
	 * Load the BDE info of a SDLine
	 *   
	 * @param sdl the SDLine
	 * @return StandardDeliveryLine
	 * @throws ServerArchipelException
	 */
	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException {
		// perform the call to the procedure to fill the fields
		return this.pdStandardDelivery.loadInfoBDE(sdl);
	}

	/**
	 * Get all active products of a customer
	 * 
	 * @param customerID id of the customer
	 * @param languages languages for the descriptions
	 * @param budgetRelevant budget relevance filter
	 * @return list of products
	 * @throws ServerArchipelException
	 */
	public List<Product> getAllActiveProductsPerCustomer(long customerID, WebLanguagesDTO languages, boolean budgetRelevant) throws ServerArchipelException {
		return this.pdProductListPerCustomer.getAllProductsPerCustomer(customerID, languages, true, budgetRelevant);
	}

	public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
		return this.pdProductListPerCustomer.existsConvertedPlpc(plpcId);
	}

	/**
	 * Get all contract sizes of the product, as of today
	 * 
	 * @param customerID id of the customer to which the product has to be linked 
	 * @param productID id of the product
	 * @param takeSizesFromProductWhenSizeStar take the sizes of the product when the size is a star size
	 * @param distributionPointID delivery point id
	 * @param excludeConvertedPlpc exclude converted PLPC records
	 * @return list of sizes
	 * @throws ServerArchipelException
	 */
	public List<? extends SizeDefinition> getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
		return this.contractService.getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID, excludeConvertedPlpc, fmID, ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now())), productSizesMap);
	}
	
	/**
	 * Get all sizes of the product
	 */
	public List<SizeDefinition> getAllProductContractSizesFast(long customerID, long productID) throws ServerArchipelException {
		return this.contractService.getAllProductContractSizesFast(customerID, productID);
	}

}
