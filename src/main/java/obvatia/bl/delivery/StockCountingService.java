/*
 * Turns stock counts, internet orders and web orders into rental quantity adjustments, on-site
 * inventory adjustments and delivery variations, and serves the queries that list such orders.
 * processCustomerInventoryCountTrans walks the selected count lines and writes the
 * circulating-inventory side, the real-inventory side, or both, then rewrites each line's action
 * code and moves the customer's next stock-take date. processInternetOrdersWithTrans reloads each
 * open order and locks it. It works out one delivery date per order, marks older matching
 * variations processed, then creates or updates one variation per order line before setting the
 * order to status 3. processWebOrders turns open web order lines into delivery variations and can
 * write a per-order log. The list queries strip STATUS conditions from the selection criteria
 * before querying and apply them to the returned rows in memory.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.SurveyScore;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerInventoryCount;
import obvatia.dal.customer.PDCustomerSurveyType;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDSurveyScore;
import obvatia.dal.customer.PDSurveyTypeQuestion;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDOrderDeadLine;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWebOrder;
import obvatia.dal.product.PDWebOrderLine;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class StockCountingService extends GenericService{

	/**
	 * Used only by skipOrders, which calls processInternetOrdersWithTrans through this field
	 * instead of through this.
	 */
	private StockCountingService stockCountingService;
	private ProductService 						productService;
	private PDProductListPerDistributionPoint 	pdProductListPerDistributionPoint;
	private PDInternetOrder 					pdInternetOrder;
	private PDDeliveryVariations 				pdDeliveryVariations;
	private PDWEBUser 							pdWEBUser;
	private PDCustomer 							pdCustomer;
	private PDCustomerInventoryCount 			pdCustomerInventoryCount;
	private PDOnSiteInventoryAdjustment 		pdOnSiteInventoryAdjustment;
	private PDQualityGrade 						pdQualityGrade;
	private PDRentalQuantityAdjustment 			pdRentalQuantityAdjustment;
	private PDCustomerSurveyType 				pdCustomerSurveyType;
	private PDSurveyTypeQuestion 				pdSurveyTypeQuestion;
	private PDSurveyScore						pdSurveyScore;
	private PDReasonCode 						pdReasonCode;
	private PDStockCountScheduleDist 			pdStockCountScheduleDist;
	private PDWebOrder 							pdWebOrder;
	private PDWebOrderLine 						pdWebOrderLine;
	private PDOrderDeadLine 					pdOrderDeadLine;
	private PDDistributionPoint 				pdDistributionPoint;
	private PDProduct 							pdProduct;
	private PDSizeDefinition 					pdSizeDefinition;
	private PDFinishingMethod 					pdFinishingMethod;
	private PDStockCountSchedule 				pdStockCountSchedule;
	private PDStandardDelivery 					pdStandardDelivery;
	private PDTemporaryDeliveryStop 			pdTemporaryDeliveryStop;
	private PDCustomerDeliveryScheme 			pdCustomerDeliveryScheme;
	private PDProductListPerCustomer			pdProductListPerCustomer;
	/**
	 * Source of the plant and global settings read below, such as REPLENISHDELCANBETODAY,
	 * SPREADLARGESTOCKCOUNTDV, ALWAYSCONSIDERDELSTOPCPL, RECORDONSITEINVENTORY and
	 * ORDERAPPGRACETIME.
	 */
	private SystemSettingsAndModulesMgr			systemSettingsAndModulesMgr;
	private PDDepartment 						pdDepartment;
	
	/**
	 * isAction2 enables the circulating-inventory work for lines with action 2, 4 or 9, and
	 * isAction3 enables the real-inventory work for lines with action 3, 4 or 8. Lines that match
	 * neither are left untouched but still advance the progress bar. Only ServerArchipelException
	 * is caught and passed to the handler; the progress listener is ended in finally on every
	 * path.
	 */
	public void processCustomerInventoryCountTrans(CallbackObject pl, long customerId, ArrayList lines, boolean isAction2, boolean isAction3, ReasonCode circRC, ReasonCode realRC, String reference, String dialogCode) throws ServerArchipelException {

		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		// The list is raw, and every element is cast to CustomerInventoryCount, so an element of
		// any other type ends the run with a ClassCastException.
		List cicToProcess = lines;

		// Holds the count date of the first processed line and feeds the survey update after the
		// loop; if no line qualifies it is still null there.
		Date countDate = null;
		// Amount of the delivery variation made by the circulating branch for the current line.
		// The real branch subtracts it, so that the two variations together come to
		// getAdjustmentDV().
		int dvAmountAlreadyIn=0;

		try {
			if (pl != null) {
				// The listener is built only when a callback is given, and every later progress
				// call checks proxyPL for null.
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ProcessCustomerInventory", getSession(), true);
			}

			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(cicToProcess.size());
			}

			Iterator it = cicToProcess.iterator();
			while (it.hasNext()) {
				CustomerInventoryCount cic = (CustomerInventoryCount) it.next();
				// Reset for each line, so a variation made for an earlier line is never subtracted
				// from a later one.
				dvAmountAlreadyIn= 0;
				//ignore changes for non selected object
				if ((((cic.getAction()==2) || (cic.getAction()==4) || (cic.getAction()==9)) && isAction2) 
						|| (((cic.getAction()==3) || (cic.getAction()==4) || (cic.getAction()==8)) && isAction3)) {
					if (isAction2 && ((cic.getAction()==2) || (cic.getAction()==4) || (cic.getAction()==9))) {
						// get future adjustments of Circ Inventory
						long nominalQty = 0;
						// Fills in the distribution point, product, size and finishing method that
						// key the two quantity queries below.
						pdProductListPerDistributionPoint.loadInfo(cic.getProductListPerDistributionPoint());
						// nominalQty becomes the sum of the quantities of the rental quantity
						// adjustments this query returns for the key at the count date.
						List rqaNominal = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(cic.getProductListPerDistributionPoint().getDistributionPoint().getID(), 
								cic.getProductListPerDistributionPoint().getProduct().getID(), 
								cic.getProductListPerDistributionPoint().getSizeDefinition().getID(), 
								cic.getProductListPerDistributionPoint().getFinishingMethod().getID(),
								cic.getCountDate(),
								1);
						Iterator itCirc = rqaNominal.iterator(); 
						while (itCirc.hasNext()){
							nominalQty += (((RentalQuantityAdjustment) itCirc.next()).getQuantity());
						}
						// deliveryVarQty becomes the sum of the amounts of the future delivery
						// variations for the same key.
						List<DeliveryVariations> deliveryVars = pdDeliveryVariations.getFutureAdjustments(cic.getProductListPerDistributionPoint().getDistributionPoint().getID(), 
								cic.getProductListPerDistributionPoint().getProduct().getID(), 
								cic.getProductListPerDistributionPoint().getSizeDefinition().getID(), 
								cic.getProductListPerDistributionPoint().getFinishingMethod().getID(),
								1);
						int deliveryVarQty = 0;

						Iterator<DeliveryVariations> itDV = deliveryVars.iterator();
						while (itDV.hasNext()){
							deliveryVarQty += (itDV.next()).getAmount();
						}

						// When nominal, future variations and the counted adjustment stay at or
						// above zero, the whole adjustment goes into one rental quantity
						// adjustment. For example, nominal 10, variations -2 and adjustment -5
						// give 3, so an adjustment of -5 is written. With adjustment -12 the sum
						// is -4, and the else branch runs.
						if ((nominalQty + deliveryVarQty + cic.getAdjustmentCPL()) >= 0) {
							// if we have to adjust the rentalinventory => create rental adjustment
							RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(-1);

							rqa.setProductListPerDistributionPoint(cic.getProductListPerDistributionPoint());
							rqa.setAdjustmentDate(cic.getCountDate());
							// Integer.parseInt of the long's text throws NumberFormatException
							// when the value lies outside the int range, which aborts the whole
							// run.
							rqa.setQuantity(Integer.parseInt(String.valueOf(cic.getAdjustmentCPL())));
							rqa.setReasonCode(circRC);
							rqa.setRemark(reference);
							rqa.setSampleItem(true);
							rqa.setOrigin(0);
							rqa.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true,false));

							// A negative ID means there is no matching row yet. Otherwise the
							// stored row is loaded and the adjustment is added to its quantity, so
							// repeated counts for the same key and date build up in one row.
							long rqaId = pdRentalQuantityAdjustment.getUnique(rqa);
							if (rqaId < 0) {
								pdRentalQuantityAdjustment.create(rqa);
							} else {
								rqa.setID(rqaId);
								pdRentalQuantityAdjustment.load(rqa);
								rqa.setQuantity(rqa.getQuantity() + Integer.parseInt(String.valueOf(cic.getAdjustmentCPL())));
								rqa.setRemark(reference);
								pdRentalQuantityAdjustment.store(rqa);
							}
							// Runs after every rental adjustment write, keyed by the product list
							// per distribution point ID.
							productService.updateAutosoilForPLPC(rqa.getProductListPerDistributionPoint().getID());
						} else {
							//if we have to adjust the rentalinventory => create rental adjustment
							RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(-1);

							rqa.setProductListPerDistributionPoint(cic.getProductListPerDistributionPoint());
							rqa.setAdjustmentDate(cic.getCountDate());
							// The quantity cancels nominal plus future variations and brings the
							// rental side to zero. With nominal 10 and variations -2 it is -8.
							rqa.setQuantity( 0 - Integer.parseInt(""+(nominalQty + deliveryVarQty)));
							rqa.setReasonCode(circRC);
							rqa.setRemark(reference);
							rqa.setSampleItem(true);
							rqa.setOrigin(0);
							rqa.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true,false));

							long rqaId = pdRentalQuantityAdjustment.getUnique(rqa);
							if (rqaId >= 0 || nominalQty != 0) {
								// A matching row is updated; without one a new row is created
								// unless the nominal is zero.
								if (rqaId < 0) {
									pdRentalQuantityAdjustment.create(rqa);	
								} else {
									rqa.setID(rqaId);
									pdRentalQuantityAdjustment.load(rqa);
									rqa.setQuantity(rqa.getQuantity() - Integer.parseInt(""+(nominalQty + deliveryVarQty)));
									rqa.setRemark(reference);
									pdRentalQuantityAdjustment.store(rqa);
								}
								productService.updateAutosoilForPLPC(rqa.getProductListPerDistributionPoint().getID());
							}

							// and create a delivery variation for the remaining difference
							SelectionCriteria sc = new SelectionCriteria();
							// Picks the first reason code with inventoryTrigger 11 and
							// excludeExcessCharge true; when there is none, rcSoilCont stays null
							// and the variation below gets no reason code and updateRentQty false.
							sc.addCondition("inventoryTrigger", 1, Integer.valueOf(11), 9);
							sc.addCondition("excludeExcessCharge", 1, Boolean.TRUE, 9);
							ReasonCode rcSoilCont = null;
							List<ReasonCode> rcList = pdReasonCode.getCollection(sc);
							if (rcList != null && !rcList.isEmpty()) {
								rcSoilCont = rcList.get(0);
							} 

							DeliveryVariations dv = new DeliveryVariations(-1);
							dv.setDistributionPoint(cic.getDistributionPoint());
							dv.setProduct(cic.getProduct());
							dv.setSizeDefinition(cic.getSizeDefinition());
							dv.setFinishingMethod(cic.getFinishingMethod());
							// The amount is the negated shortfall: nominal 10, variations -2 and
							// adjustment -12 give -(-4) = 4.
							dv.setAmount(Integer.parseInt(""+(-(nominalQty + deliveryVarQty + cic.getAdjustmentCPL()))));
							dv.setDeliveryDate(ABSDateUtils.getABSMaxDate());
							dv.setOrigin(3);
							dv.setProcessed(false);
							dv.setReference(reference);
							dv.setReasonCode(rcSoilCont);
							dv.setAdjustmentReason(realRC);
							dv.setUpdateRentQty(rcSoilCont != null && (rcSoilCont.getInventoryTrigger() == 1||rcSoilCont.getInventoryTrigger() == 2||rcSoilCont.getInventoryTrigger() == 3));

							pdDeliveryVariations.create(dv);
							// Remembered so the real-inventory block below subtracts it from
							// getAdjustmentDV().
							dvAmountAlreadyIn = dv.getAmount();
						}
						// if we have to have Onsite Inventory => create an OnsiteAdjustment
						OnSiteInventoryAdjustment osia = null;

						// An on-site adjustment is created only when none exists for this product
						// list line on the count date. An existing one keeps its quantity, so
						// running the same count again adds no second row.
						osia = pdOnSiteInventoryAdjustment.getOnSiteInventoryLinePerPLPDP(cic.getProductListPerDistributionPoint().getID(), 
								cic.getCountDate());
						if (osia == null) {
							osia = new OnSiteInventoryAdjustment(-1);
							osia.setProductListPerDistribPoint(cic.getProductListPerDistributionPoint());
							osia.setOrigin(7);
							osia.setInventoryDate(cic.getCountDate());
							osia.setReference(reference);
							osia.setQuantity(Integer.parseInt(String.valueOf(cic.getDifference())));
							pdOnSiteInventoryAdjustment.create(osia);
						}
					}

					// With adjustmentDV 6 and 4 already placed by the circulating branch, this
					// variation gets 2. If the result is 0 its delivery date is the maximum date
					// rather than the count date.
					if (isAction3 && ((cic.getAction()==3) || (cic.getAction()==4) || (cic.getAction()==8))) {
						// if we have to adjust the realInventory => create Delivery Variation to be executed on delivery date
						DeliveryVariations dv = new DeliveryVariations(-1);
						dv.setDistributionPoint(cic.getDistributionPoint());
						dv.setProduct(cic.getProduct());
						dv.setSizeDefinition(cic.getSizeDefinition());
						dv.setFinishingMethod(cic.getFinishingMethod());
						dv.setAmount(Integer.parseInt(""+(cic.getAdjustmentDV() - dvAmountAlreadyIn)));
						dv.setDeliveryDate(dv.getAmount() == 0? ABSDateUtils.getABSMaxDate():cic.getCountDate());
						dv.setOrigin(2);
						dv.setProcessed(false);
						dv.setReference(reference);
						dv.setReasonCode(realRC);
						dv.setAdjustmentReason(null);
						// updateRentQty is true only for a non-null realRC whose inventory trigger
						// is 1, 2 or 3.
						dv.setUpdateRentQty(realRC != null && (realRC.getInventoryTrigger() == 1||realRC.getInventoryTrigger() == 2||realRC.getInventoryTrigger() == 3));							

						pdDeliveryVariations.create(dv);
					}

					// Only the first processed line sets the date used for the survey update.
					if (countDate == null) {
						countDate = cic.getCountDate();
					}
					cic.setProcessed(true);
					if ((cic.getAction()==4)) {
						if (isAction2) {
							if (!isAction3) {
								cic.setAction(8);                                    // only Adjust Circ Inventory has been processed
							} else {
								cic.setAction(7);                                    // both inventories have been processed
							}
						} else {
							cic.setAction(9);                                        // only Adjust Real Inventory has been processed
						}
					} 
					// These checks run in sequence; a 4 turned into 8 or 9 above keeps that value,
					// as the last check promotes to 7 only when the remaining side ran.
					if ((cic.getAction()==2)) {
						cic.setAction(5);                                        // done with Action = Adjust Circ Inventory
					}
					if ((cic.getAction()==3)) {
						cic.setAction(6);                                        // done with Action = Adjust Real Inventory
					}
					// For example, a line stored earlier as 8 and now run with only isAction3
					// reaches 7 here, as does a line stored as 9 run with isAction2.
					if (((cic.getAction()==9) && isAction2) || ((cic.getAction()==8) && isAction3)) {
						cic.setAction(7);                                        // done with Action = Adjust Both Inventories
					}
					// Persists the processed flag and the rewritten action code for this line.
					pdCustomerInventoryCount.store(cic);

					// The action text is chosen from getActionInCombo(), not from the action code
					// rewritten just above.
					String message = "Department: " + cic.getDistributionPoint().getDepartment().getNumber() +
							", Consumption_Point: " + cic.getDistributionPoint().getDistributionPointNumber() +
							", Product: " + cic.getProduct().getCode() +
							", Size: " + cic.getSizeDefinition().getCode() + 
							", Count Date: " + ABSDateUtils.getDefaultDateFormat().format(cic.getCountDate()) + 
							", Action: " + 
							((cic.getActionInCombo() == 2 || (cic.getActionInCombo() == 4 && !isAction3)) ? 
									"Adjusted Circulating Inventory":
										((cic.getActionInCombo() == 3 || (cic.getActionInCombo() == 4 && !isAction2)) ?
												"Adjusted Real Inventory":
													"Adjusted Both inventories"
								));
					if (proxyPL != null) {
						proxyPL.setMessage(message);
					}
				}

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}		    

			}

			// update next stocktake date and create surveyrecord
			CustomerSurveyType csvt = pdCustomerSurveyType.getCustomerSurveyTypeForSurveyType(customerId, null, null, true, true);
			if (csvt != null) {
				csvt.setLastSurveyDate(countDate);
				csvt.setNextSurveyDate(ABSDateUtils.getDatePlusDays(countDate, 7 * csvt.getSurveyInterval()));
				pdCustomerSurveyType.store(csvt);

				// When a stock-take question exists for the survey type, a score of 1 is recorded,
				// with the session user's full name as contact person and the reference as remark.
				SurveyTypeQuestion svtq = pdSurveyTypeQuestion.getSurveyTypeQuestionForStockTake(csvt.getSurveyType().getID(), 1);
				if (svtq != null) {
					SurveyScore svs = new SurveyScore(-1);
					svs.setSurveyDate(countDate);
					svs.setCustomer(new Customer(customerId));
					svs.setSurveyTypeQuestion(svtq);
					svs.setScore(1);
					svs.setRandomSurveyContactPerson(getSession().getSysUserProfile().getFullName());
					svs.setRemark(reference);
					pdSurveyScore.create(svs);
				}
			}
		} catch (ServerArchipelException ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex, "", "", (proxyPL == null), true);                
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}


	/**
	 * Imports stock counts from EasyMobiDik.
	 * @param  plantprocess    plant process
	 */
	public void importStockCountsFromEasyMobiDik(PlantProcess plantprocess) throws Exception {
		// Looks up the import bean and hands the whole import to it.
		EasyMobiDikImportExport easyMobiDik = Main.getBean(EasyMobiDikImportExport.class);
		easyMobiDik.importStockCountsFromEasyMobiDik(plantprocess);
	}

	/**
	 * Generates all InternetOrders
	 * @param Date date
	 * @param long customerID
	 * @param long stockCountScheduleID
	 * @param long languageID1
	 * @param long languageID2
	 * @param long webUserID
	 * @throws ServerArchipelException 
	 */
	public void generateInternetOrders(Date date, long customerID, long stockCountScheduleID, long languageID1, long languageID2, long webUserID) throws ServerArchipelException {
		// Wraps the single date in a list and passes -1 for both department bounds; the next
		// overload adds report run -1.
		ArrayList<Date> dates = new ArrayList<>();
		dates.add(date);
		this.generateInternetOrders(dates, customerID, stockCountScheduleID, languageID1, languageID2, webUserID, -1, -1);
	}

	public void generateInternetOrders(ArrayList<Date> dates, long customerID, long stockCountScheduleID,
			long languageID1, long languageID2, long webUserID, long fromDepartmentNo, long toDepartmentNo) throws ServerArchipelException {
		this.generateInternetOrders(dates, customerID, stockCountScheduleID, languageID1, languageID2, webUserID, fromDepartmentNo, toDepartmentNo, -1);

	}
	
	public void generateInternetOrders(ArrayList<Date> dates, long customerID, long stockCountScheduleID,
			long languageID1, long languageID2, long webUserID, long fromDepartmentNo, long toDepartmentNo, long reportRunID) throws ServerArchipelException {
		// Every generateInternetOrders overload ends here and hands all arguments to the data
		// layer.
		pdInternetOrder.generateInternetOrders(dates, customerID, stockCountScheduleID, languageID1, languageID2, webUserID, fromDepartmentNo, toDepartmentNo, reportRunID);
	}

	
	/**
	 * Generates an InternetOrder and returns its ID
	 * @param long custNumber
	 * @param long depNumber
	 * @param long dpNumber
	 * @param Date date
	 */
	public long generateInternetOrder(long custNumber, long depNumber, long dpNumber, Date date) throws ServerArchipelException {
		return pdInternetOrder.generateInternetOrder(custNumber, depNumber, dpNumber, date);
	}

	/**
	 * Method to load all Internet Orders for specific filters.
	 * @param ldate date to load
	 * @param customerID selected customer ID
	 * @param stockCountScheduleID selected stock count schedule ID
	 * @param languageID1 web version1  language ID
	 * @param languageID2 web version2 language ID
	 * @param webUserID web user ID
	 * @return
	 * @throws ServerArchipelException 
	 */
	public List<InternetOrder> getAllInternetOrders(long ldate, 
			long customerID, 
			long stockCountScheduleID, 
			long languageID1, 
			long languageID2,
			long webUserID) throws ServerArchipelException {

		// stockCountScheduleID -1 selects orders by customer; any other value selects by schedule
		// and ignores customerID. webUserID is passed in both cases.
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		try {
			List<InternetOrder> internetOrders=null;
			if (stockCountScheduleID == -1) {
				internetOrders = pdInternetOrder.getCollection(date, customerID, webUserID);
			} else {
				internetOrders = pdInternetOrder.getCollectionForSCS(date, stockCountScheduleID, webUserID);
			}

			return internetOrders;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		// Reached only when the handler returns instead of rethrowing.
		return null;
	}

	public List<InternetOrder> processInternetOrdersWithTrans(CallbackObject pl, 
			long customerID, 
			String reference,
			long webUserID,
			boolean deleteFirst,
			String dialogCode, List<InternetOrder> notProcessedOrders) throws ServerArchipelException {
		// Passes a null date, which in turn becomes androidLA false in the next overload.
		return this.processInternetOrdersWithTrans(pl, customerID, reference, webUserID, deleteFirst, dialogCode, notProcessedOrders, null);
	}

	/*
	 * Method set the Delivery variations attributes based on Internet Order Line attributes
	 * 
	 */
	public void setDelVarFromInternetOrderLine (DeliveryVariations delVar, InternetOrder iorder, InternetOrderLine ioLine, boolean loadDelVar) throws ServerArchipelException {
		try {
			if (loadDelVar) {
				pdDeliveryVariations.load(delVar);
			}
			// Read after the optional load, so an update builds on the stored amount, while a new
			// variation starts from whatever its constructor set.
			int amountOld = delVar.getAmount();
			if (ioLine.getType() == 1) {
				ioLine.setMinStock(pdProductListPerDistributionPoint.getNormStockAmount(
						iorder.getDistributionPoint().getID(), 
						ioLine.getProduct().getID(), 
						ioLine.getSizeDefinition().getID(), 
						ioLine.getFinishingMethod().getID(), 
						ABSDateUtils.getABSDayOfWeek(iorder.getDate())));

				if (ioLine.getStatus() == -1) {
					delVar.setAmount(0);
				} else {
					delVar.setAmount(amountOld + ioLine.getMinStock() - ioLine.getQuantity());
				}
			} else {
				if (ioLine.getStatus() == -1) {
					delVar.setAmount(0);
				} else if (ioLine.isFixedAmount()) {
					delVar.setAmount(ioLine.getQuantity());
				} else {
					delVar.setAmount(amountOld + ioLine.getQuantity());
				}
				// Non-count lines carry no norm stock, so minStock is cleared.
				ioLine.setMinStock(0);
			}
			delVar.setFixedAmount(ioLine.isFixedAmount());

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public List<InternetOrder> processInternetOrdersWithTrans(CallbackObject pl, 
			long customerID, 
			String reference,
			long webUserID,
			boolean deleteFirst,
			String dialogCode, List<InternetOrder> notProcessedOrders, Date date) throws ServerArchipelException {

		return this.processInternetOrdersWithTrans(pl, customerID, reference, webUserID, deleteFirst, dialogCode, notProcessedOrders, date, false);
	}
	
	private void loadAdditionalInfo(ArrayList<InternetOrder> internetOrders, boolean isShowCountDeadlinesToCust) throws ServerArchipelException {
		// One batch query fetches the lines of all orders, keyed by order ID, instead of one query
		// per order.
		List<Long> ioIDs = internetOrders.stream().map(InternetOrder::getID).collect(Collectors.toList());
		Map<Long, List<InternetOrderLine>> internetOrdersLinesMap = pdInternetOrder.getIOLsForMultipleIOs(ioIDs);
		internetOrders.forEach(io -> {
			loadInfoForInternetOrder(isShowCountDeadlinesToCust, internetOrdersLinesMap, io);
		});
	}

	private void loadInfoForInternetOrder(boolean isShowCountDeadlinesToCust, Map<Long, List<InternetOrderLine>> internetOrdersLinesMap,
			InternetOrder io) {
		// Set distribution point lines to IO
		io.setInternetOrderLines(internetOrdersLinesMap.get(io.getID()));

		// Get orderingDeadline time
		try {
			// Swaps the department's customer for a minimal record. A failure here or in the
			// deadline lookup is only logged, and the order keeps whatever was set before it.
			long customerId = io.getDistributionPoint().getDepartment().getCustomer().getID();
			Customer customer = pdCustomer.getCustomerMinimalInfo(customerId);
			io.getDistributionPoint().getDepartment().setCustomer(customer);
			if(isShowCountDeadlinesToCust) {
				Time orderingDeadlineTimeForInternetOrder = pdInternetOrder.getOrderingDeadlineTimeForInternetOrder(customerId, ABSDateUtils.getABSDayOfWeek(io.getDate()), io.getDistributionPoint().getID());
				io.setOrderingDeadlineTime(orderingDeadlineTimeForInternetOrder);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
	}
	
	/**
	 * Method to load the not processed Internet Orders of a customer for the web.
	 * @return
	 * @throws ServerArchipelException 
	 */
	public ArrayList<InternetOrder> getNotProcessedForCustomerFromWeb(long customerID, long webUserID) throws ServerArchipelException {
		// A web user ID above -1 takes that user's plant, otherwise the session's business unit
		// plant. A web user with no departments for this customer is then treated as -1.
		Plant plant = (webUserID > -1)? pdWEBUser.getWEBUserPlant(webUserID): getSession().getCurrentBusinessUnit().getPlant();
		if (webUserID != -1) {
			if (!pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)) {
				webUserID=-1;
			}
		}
		
		return this.getNotProcessedIOForCustomer(webUserID, plant, customerID, true, null);
	}
	
	private ArrayList<InternetOrder> getNotProcessedIOForCustomer(long webUserID, Plant plant,long customerID, boolean newWeb, Date date) throws ServerArchipelException {
		// newWeb is true on this web listing path and false when orders are loaded for processing.
		ArrayList<InternetOrder> notProcessedOrders  = pdInternetOrder.getNotProcessedForCustomer(customerID, webUserID, newWeb, date);
		
		// Load additional info for IO`s
		if(!notProcessedOrders.isEmpty()) {
			// The deadline setting is read only when there are orders to fill in.
			boolean isShowCountDeadlinesToCust = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SHOWCOUNTDEADLINESTOCUST");
			loadAdditionalInfo(notProcessedOrders, isShowCountDeadlinesToCust);
		}
				
		return notProcessedOrders;
	}
	
	/**
	 * Reloads and locks each order, skipping those already at status 3. It then fixes one delivery
	 * date per order, marks matching older variations processed, and creates or updates one
	 * variation per usable line before setting the order to status 3. With androidLA true, an
	 * empty order list and most per-line write failures no longer raise an error.
	 */
	public List<InternetOrder> processInternetOrdersWithTrans(CallbackObject pl, 
			long customerID, 
			String reference,
			long webUserID,
			boolean deleteFirst,
			String dialogCode, List<InternetOrder> notProcessedOrders, Date date, boolean androidLA) throws ServerArchipelException {

		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		Plant plant = (webUserID > -1)? pdWEBUser.getWEBUserPlant(webUserID): getSession().getCurrentBusinessUnit().getPlant();
		boolean ssReplenishDelCanBeToday = true;
		try {
			ssReplenishDelCanBeToday = systemSettingsAndModulesMgr.getBooleanSettingValue("REPLENISHDELCANBETODAY");
		} catch (Exception e) {
			// The catch leaves the default of true, so the delivery date may fall on the order
			// date.
			ssReplenishDelCanBeToday = true; // default when the setting can't be read
			ExceptionHandlerServer.addToLog("Error when retrieving system setting REPLENISHDELCANBETODAY");
		}

		List<InternetOrder> ordersToProcess = null;
		try {
			// Only when the caller passes no orders are the web user check, the optional cleanup
			// and the load performed. A caller-supplied list is used as given.
			if (notProcessedOrders == null) {
				if (webUserID != -1) {
					if (!pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)) {
						webUserID=-1;
					}
				}
				if (deleteFirst) {
					pdInternetOrder.deleteObsoleteData(customerID);
				}

				ordersToProcess = this.getNotProcessedIOForCustomer(webUserID, plant, customerID, false, date);
				
				// An empty result throws NoDataFoundException, unless androidLA is set, in which
				// case the empty list is returned.
				if(ordersToProcess.isEmpty() && !androidLA) {
					throw new NoDataFoundException(getResourceBundle().getString("msgNo_internet_orders"), 
							getResourceBundle().getString("msgNo_internet_orders"));
				}
			} else {
				ordersToProcess = notProcessedOrders;
			}

			if (pl != null) 
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ProcessInternetOrders", getSession(), true);

			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(ordersToProcess.size());
			}

			Iterator<InternetOrder> it = ordersToProcess.iterator();
			while (it.hasNext()) {
				InternetOrder iorder = it.next();
				// Reloads each order, so a status set elsewhere since the list was built is seen
				// here.
				pdInternetOrder.load(iorder);
				// already processed
				if (iorder.getStatus() == 3) {
					// Orders at status 3 are skipped without advancing the progress bar, so
					// running the method again does not reprocess them.
					continue;
				}


				// The lock is taken before any variation is written for this order.
				pdInternetOrder.lockAndGetUpdateInfo(iorder);

				// get EDC
				int deliveryDayDetermination = pdStockCountScheduleDist.getDeliveryDayDetermination(customerID, ABSDateUtils.getABSDayOfWeek(iorder.getDate()), iorder.getDistributionPoint().getID());
				// get DDV
				Date deliveryDateVar;
				// With the setting off and an order dated today, delivery moves a week ahead;
				// otherwise the schedule decides the date.
				if (!ssReplenishDelCanBeToday && (ABSDateUtils.compareSQLDates(iorder.getDate(), ABSDateUtils.getTruncSysdate()) == 0)) {
					deliveryDateVar = ABSDateUtils.getDatePlusDays(iorder.getDate(), 7);
				} else {
					deliveryDateVar = calculateDeliveryDate(customerID, iorder, deliveryDayDetermination, iorder.getDate());
				}
				int noOfDelVars = 0;
				// Reads the customer's allocation method from the CUSTOMER row, which
				// getDVToSetToProcess uses to also exclude origin 2.
				int customerAllocationMethod = HelperService.getObjectByCode("CUSTOMER", "allocationmethod", 1, 
						new String[]{"CUSTOMER_ID"}, 
						new Object[]{Long.valueOf(customerID)}, Integer.class).intValue();
				List<DeliveryVariations> delVars = getDVToSetToProcess(iorder, customerAllocationMethod);
				if (delVars != null && !delVars.isEmpty()) {
					Iterator<DeliveryVariations> itdelVars = delVars.iterator();
					while (itdelVars.hasNext()) {
						DeliveryVariations delVar = itdelVars.next();
						delVar.setProcessed(true);
						// Each earlier variation found for the order's count lines is flagged
						// processed before the new ones are written.
						pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(delVar, true);
					}
				}

				if (iorder.getInternetOrderLines() != null && !iorder.getInternetOrderLines().isEmpty() ) {
					Iterator<InternetOrderLine> itOrderLines = iorder.getInternetOrderLines().iterator();
					InternetOrderLine ioLine = null;
					int spreadLargeStockcountDV = 0;
					try {
						// Falls back to 0, which turns splitting off. The ALWAYSCONSIDERDELSTOPCPL
						// read below has no fallback, so a failure there goes to the outer catch.
						spreadLargeStockcountDV=systemSettingsAndModulesMgr.getIntSettingValue(plant, "SPREADLARGESTOCKCOUNTDV");
					} catch (Exception e) {
						spreadLargeStockcountDV = 0;
						ExceptionHandlerServer.addToLog("Error when retrieving system setting SPREADLARGESTOCKCOUNTDV");
					}
					int ssAlwaysConsiderDelStopCPL = systemSettingsAndModulesMgr.getIntSettingValue(plant,"ALWAYSCONSIDERDELSTOPCPL");

					while (itOrderLines.hasNext()) {
						ioLine = itOrderLines.next();
						// Null lines are skipped. So are lines of orders with a web user ID above
						// 0 that are type 2, status -1 and quantity 0, which then do not count as
						// variations.
						if ((ioLine == null) || ((iorder.getWebUser() != null) && (iorder.getWebUser().getID() > 0) && (ioLine.getType() == 2) && (ioLine.getStatus() == -1) && (ioLine.getQuantity() == 0))) {
							continue;
						}

						//create OnSite Adjustment
						createOnSiteInventoryAdjustmentForIO(reference, iorder, ioLine, plant);

						DeliveryVariations delVar = null;

						//set origin
						int originLine;
						// Count lines (type 1) use origin 2 and all others 6; the same value is
						// both the lookup key and the new variation's origin.
						if (ioLine.getType() == 1) {
							originLine = 2;
						} else {
							originLine = 6;
						}

						// get DeliveryVariation for date and location and product and size and finmethod and origin of the line
						ArrayList arrayDelVar = null;
						try {
							// Returns the IDs of existing variations for the key, delivery date
							// and origin. If the lookup fails and the handler returns, arrayDelVar
							// stays null and a new variation is attempted.
							arrayDelVar = pdDeliveryVariations.getDeliveryVariationsQtyForCompleteSettlement(
									iorder.getDistributionPoint().getID(), 
									ioLine.getProduct().getID(), 
									ioLine.getSizeDefinition().getID(), 
									ioLine.getFinishingMethod().getID(), 
									deliveryDateVar,
									originLine,
									false );
						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex, "", "", (proxyPL == null), true);
						}

						if ((arrayDelVar == null) || (arrayDelVar.isEmpty())) {
							try {
								delVar = new DeliveryVariations();
								delVar.setDistributionPoint(iorder.getDistributionPoint());
								delVar.setProduct(ioLine.getProduct());
								delVar.setSizeDefinition(ioLine.getSizeDefinition());
								delVar.setFinishingMethod(ioLine.getFinishingMethod());
								delVar.setOrigin(originLine );
								delVar.setDeliveryDate(deliveryDateVar);
								// loadDelVar is false, so the amount is computed from the new
								// object's starting amount.
								setDelVarFromInternetOrderLine(delVar, iorder, ioLine, false );
								delVar.setAdjustmentReason(null);
								delVar.setCauseNote(null);
								delVar.setPackingNote(null);
								delVar.setProcessed(false);
								delVar.setReference(reference);
								delVar.setUpdateRentQty(false);
								if (ioLine.getType() == 1) {
									delVar.setStockCountQty(ioLine.getQuantity());
									delVar.setNormStockLevel(ioLine.getNormStockAmount() != null ? ioLine.getNormStockAmount() : 0);
									delVar.setStockCountDate(iorder.getDate());
								} else {
									delVar.setStockCountQty(0);
									delVar.setNormStockLevel(0);
									delVar.setStockCountDate(null);
								}

								// Splitting applies only to count lines, with the setting above 0
								// and a customer with more than one delivery day. With setting 150
								// and standard amount 10 the limit is 150 * 10 / 100 = 15 in
								// integer arithmetic. An amount of 21 then becomes 11 on this date
								// and 10 on the next delivery date, and an odd unit stays on the
								// first variation.
								if (spreadLargeStockcountDV > 0 && ioLine.getType() == 1) {
									List<Day> delDays = pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID);
									if (delDays.size() > 1) {
										// get standard delivery amount
										int standardAmount = pdStandardDelivery.getStandardDeliveryAmountForIOL(iorder.getDistributionPoint().getID(), ABSDateUtils.getABSDayOfWeek(deliveryDateVar), ioLine);
										// get adjusted Amount(DV)
										int delVarAmountToBeSplit = delVar.getAmount();
										// if adjusted amount of DV > standard amount
										// => secDVAmount = adjusted amount /2 - only integer part
										if (delVar.getAmount() > spreadLargeStockcountDV * standardAmount/100) {
											int splittedAmount = delVar.getAmount()/2; 
											delVar.setAmount(delVarAmountToBeSplit - splittedAmount);
											// create secondary DV
											DeliveryVariations delVar1 = (DeliveryVariations)delVar.makeCopy();
											delVar1.setAmount(splittedAmount);
											DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
											Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(
													ABSDateUtils.getDatePlusDays(deliveryDateVar,1), 
													customerID, 
													iorder.getDistributionPoint().getDepartment().getID(),
													ioLine.getProduct().getTypeOfMerchandise(), 
													false, false);
											delVar1.setDeliveryDate(nextDeliveryDate);
											delVar1.setProcessed(isProcessedAccordingToTempStop(ssAlwaysConsiderDelStopCPL, delVar1));
											pdDeliveryVariations.create(delVar1);
											ioLine.setSecondaryDeliveryVar(delVar1);
										}
									}
								}

								// Set just before the write, so it reflects the final delivery
								// date.
								delVar.setProcessed(isProcessedAccordingToTempStop(ssAlwaysConsiderDelStopCPL, delVar));
								pdDeliveryVariations.create(delVar);

							} catch (UniqueConstrainedException uex) {
								// refresh the settlementquantity for this date and delivery variation
								ArrayList al = pdDeliveryVariations.getDeliveryVariationsQtyForCompleteSettlement(
										delVar.getDistributionPoint().getID(), 
										delVar.getProduct().getID(), 
										delVar.getSizeDefinition().getID(), 
										delVar.getFinishingMethod().getID(), 
										delVar.getDeliveryDate(),
										delVar.getOrigin(),
										delVar.isUpdateRentQty());

								if ((al != null) && (!al.isEmpty())) {
									delVar = new DeliveryVariations(((Long)al.get(0)).longValue());
									setDelVarFromInternetOrderLine(delVar, iorder, ioLine, true );
									delVar.setReference(reference);
									delVar.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
									delVar.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
									delVar.setAdjustmentReason(null);
									delVar.setCauseNote(null);
									delVar.setPackingNote(null);
									delVar.setProcessed(false);
									delVar.setReference(reference);
									delVar.setUpdateRentQty(false);
									if (ioLine.getType() == 1) {
										delVar.setStockCountQty(ioLine.getQuantity());
										delVar.setNormStockLevel(ioLine.getNormStockAmount() != null ? ioLine.getNormStockAmount() : 0);
										delVar.setStockCountDate(iorder.getDate());
									} else {
										delVar.setStockCountQty(0);
										delVar.setNormStockLevel(0);
										delVar.setStockCountDate(null);
									}
									delVar.setProcessed(isProcessedAccordingToTempStop(ssAlwaysConsiderDelStopCPL, delVar));

									pdDeliveryVariations.storeInfo(delVar);
								}
							} catch (Exception e) {
								// Error code 60 is retried up to 5 times, one second apart. An
								// interrupt during the wait sets the thread's interrupt flag
								// again, and the retries go on. If every attempt fails, or for any
								// other error, the exception is rethrown unless androidLA is set,
								// in which case the line is passed over.
								if (e instanceof SQLException && ((SQLException) e).getErrorCode() == 60) { //deadlock
									boolean createOK = false;
									int times = 0;
									while (times < 5 && !createOK) {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException ie) 
										{
											Thread.currentThread().interrupt();
										}
										times++;
										try {
											pdDeliveryVariations.create(delVar);
											createOK = true;
										} catch (Exception e1) {}
									}
									if (!createOK && !androidLA) {
										throw e;
									}
								} else {
									if (!androidLA) {
										throw e;
									}
								}
							}
						} else {
							//update that deliveryvariations
							long delVarID = ((Long)arrayDelVar.get(0)).longValue();
							delVar = new DeliveryVariations(delVarID);
							setDelVarFromInternetOrderLine(delVar, iorder, ioLine, true );
							delVar.setReference(reference);
							if (ioLine.getType() == 1) {
								delVar.setStockCountQty(ioLine.getQuantity());
								delVar.setNormStockLevel(ioLine.getNormStockAmount() != null ? ioLine.getNormStockAmount() : 0);
								delVar.setStockCountDate(iorder.getDate());
							} else {
								delVar.setStockCountQty(0);
								delVar.setNormStockLevel(0);
								delVar.setStockCountDate(null);
							}

							delVar.setProcessed(isProcessedAccordingToTempStop(ssAlwaysConsiderDelStopCPL, delVar));
							try {
								pdDeliveryVariations.store(delVar);
							} catch (Exception ex) {
								if (!androidLA) {
									// With androidLA the failure is only logged, and the line
									// still counts as a variation below.
									throw ex;
								} else {
									ExceptionHandlerServer.addToLog(ex.getMessage());	
								}
							}					
						}
						// noOfDelVars counts order lines handled, not rows, so a split secondary
						// variation adds nothing to it.
						ioLine.setDeliveryVariationID(delVar.getID());
						noOfDelVars++;
					}
				} 
				// Status 3 is what makes later runs skip this order at the check above.
				iorder.setStatus(3);
				iorder.setConfirmationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				if (webUserID > -1) {
					iorder.setWebUser(new WEBUser(webUserID));
				}
				// Error code 60 on storing the order is retried up to 5 times. Other failures, and
				// retries that all fail, are rethrown unless androidLA is set.
				try {
					pdInternetOrder.store(iorder);
				} catch (Exception exx) {
					if (exx instanceof SQLException && ((SQLException) exx).getErrorCode() == 60) { //deadlock
						boolean storeOK = false;
						int times = 0;
						while (times < 5 && !storeOK) {
							try {
							 	Thread.sleep(1);
							} catch (InterruptedException ie) 
							{
								Thread.currentThread().interrupt();
							}
							times++;
							try {
								pdInternetOrder.store(iorder);
								storeOK = true;
							} catch (Exception e) {}
						}
						if (!storeOK && !androidLA) {
							throw exx;
						}
					} else {
						if (!androidLA) {
							throw exx;
						}
					}
				}

				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("Department") + " " + iorder.getDistributionPoint().getDepartment().getNumber() + ", " +
							getResourceBundle().getString("Consumption_Point") + " " + iorder.getDistributionPoint().getDistributionPointNumber() + ", " +
							getResourceBundle().getString("Date") + " " + ABSDateUtils.getDefaultDateFormat().format(iorder.getDate()) + ", " +
							noOfDelVars + " " + getResourceBundle().getString("Delivery_Variations"));
				}

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}                
			}
			// Returns the list that was processed, whether passed in or loaded; after a caught
			// exception null is returned, once the handler has returned.
			return ordersToProcess;
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex, "", "", (proxyPL == null), true);  
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}

		return null;
	}

	/**
	 * True only when the setting is exactly 2 and the variation's key has a temporary delivery
	 * stop on its delivery date; with any other setting there is no stop lookup.
	 */
	private boolean isProcessedAccordingToTempStop(int ssAlwaysConsiderDelStopCPL, DeliveryVariations delVar)
			throws ServerArchipelException {
		return ssAlwaysConsiderDelStopCPL == 2 && pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(
				delVar.getProduct().getID(), delVar.getSizeDefinition().getID(), 
				delVar.getFinishingMethod().getID(), 
				delVar.getDistributionPoint().getID(),
				delVar.getDeliveryDate());
	}

	private void createOnSiteInventoryAdjustmentForIO(String reference, InternetOrder iorder,
			InternetOrderLine ioLine, Plant plant) throws ServerArchipelException {
		// Both settings are read again for every order line.
		boolean ssRecordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "RECORDONSITEINVENTORY");
		boolean ssAutoCreateOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "AUTOCREATEONSITEINV");
		if (ssRecordOnSiteInventory && ssAutoCreateOnSiteInventory) {
			// Only non-count lines (type 2) of orders with a distribution point, whose customer
			// product list entry has on-site counting on, get an adjustment.
			if (ioLine.getType() == 2 && iorder.getDistributionPoint() != null) {
				Long customerID =  pdDistributionPoint.getCustomerOfDistributionPoint(iorder.getDistributionPoint().getID());
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
						iorder.getDate(), 
						customerID.longValue(),
						ioLine.getProduct().getID(),
						ioLine.getSizeDefinition().getID(),
						ioLine.getFinishingMethod().getID());

				if (plpc.isOnSiteInventoryCount()) {
					//add Onsite_Adjustment
					ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint.getPLPD(iorder.getDistributionPoint().getID(), 
							ioLine.getProduct().getID(), 
							ioLine.getSizeDefinition().getID(), 
							ioLine.getFinishingMethod().getID());
					
					OnSiteInventoryAdjustment osia = new OnSiteInventoryAdjustment(-1);
					osia.setProductListPerDistribPoint(plpd);
					osia.setOrigin(14);
					osia.setInventoryDate(iorder.getDate());
					osia.setReference(reference);
					osia.setInternetOrder(iorder);
					// Ordered quantity is recorded as an on-site decrease: 5 ordered gives -5,
					// with origin 14 and a link to the order.
					osia.setQuantity(-1*ioLine.getQuantity());
					this.genericCreate(osia);
				}
			}
		}
	}

	private Date calculateDeliveryDate(long customerID, InternetOrder iorder, int deliveryDayDetermination, Date orderDate) throws ServerArchipelException {
		Date deliveryDateVar;
		// Determination 0 asks the schedule for the date automatically and falls back to the
		// manual rule if that throws; any other value uses the manual rule directly.
		if (deliveryDayDetermination == 0) {
			// calculate next delivery date for calculated EDV
			try {
				deliveryDateVar = pdStockCountScheduleDist.getDeliveryVarAutomaticalDetermination(
						customerID, 
						1,
						orderDate,
						iorder.getDistributionPoint().getDepartment().getID(), 
						iorder.getDistributionPoint().getID());
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination( iorder.getDistributionPoint(), orderDate);
			}
		} else {
			//for manual calculated edvs
			deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination( iorder.getDistributionPoint(), orderDate);
		}
		return deliveryDateVar;
	}

	public void importCountsFromHHt(PlantProcess plantprocess) throws Exception {
		// Looks up the import bean and hands the whole import to it.
		HHTImportExport hhtImportExport = Main.getBean(HHTImportExport.class);
		hhtImportExport.importCountsFromHHt(plantprocess);
	}


	/**
	 * Processes web orders and creates their delivery variations.
	 * @param  customerID      customer's ID
	 * @param  webUserID       web user's ID
	 * @param  ordersToProcess list of web orders to process
	 */
	public void processWebOrders(long customerID, long webUserID, ArrayList<WebOrder> ordersToProcess) throws ServerArchipelException {
		// Defaults to creating delivery variations and writing no log.
		processWebOrders(customerID, webUserID, ordersToProcess, true, null, null);
	}

	/**
	 * Processes web orders.
	 * @param  customerID               customer's ID
	 * @param  webUserID                web user's ID
	 * @param  ordersToProcess          list of web orders to process
	 * @param  createDeliveryVariations whether delivery variations are created
	 * @param  logpw                    writer for the order log, may be null
	 * @param  language                 language of the order log
	 */
	public void processWebOrders(long customerID, long webUserID, List<WebOrder> ordersToProcess, boolean createDeliveryVariations, PrintWriter logpw, Language language) throws ServerArchipelException {
		ABSResourceBundle res = null;
		if(language != null){
			// The language code gives the locale by position: the first two letters in lower case
			// as language, and everything from index 3 in upper case as country, so "en_GB"
			// becomes en and GB.
			Locale locale = new Locale(language.getCode().substring(0, 2).toLowerCase(), language.getCode().substring(3).toUpperCase());
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
		}

		boolean ssAddORSToExistingPN = systemSettingsAndModulesMgr.getBooleanSettingValue("ADDORSTOEXISTINGPN");
		// The plant depends on the origin of the first order only, and is then used for every
		// order in the list.
		Plant plant = ordersToProcess.get(0).getOrigin() == 0 ? pdWEBUser.getWEBUserPlant(webUserID) : getSession().getCurrentBusinessUnit().getPlant();
		
		Customer customer = new Customer(customerID);
		pdCustomer.loadCustomerNumberAndName(customer);
		
		int orderAppGraceTimeSetting = 0; 
		try {
			orderAppGraceTimeSetting = systemSettingsAndModulesMgr.getIntSettingValue(plant, "ORDERAPPGRACETIME");
		} catch (Exception e) {
			// The fallback grace time of 0 is passed to every deadline check below.
			orderAppGraceTimeSetting = 0; 
			ExceptionHandlerServer.addToLog("Error when retrieving system setting ORDERAPPGRACETIME");
		}

		Iterator<WebOrder> it = ordersToProcess.iterator();
		while (it.hasNext()) {
			boolean insertHeaderForLog= true;
			WebOrder webOrder = it.next();
			// Keeps the caller's customer reference across the reload below and puts it back when
			// it is not null; it becomes each variation's reference.
			String customerReference = webOrder.getCustomerReference();
			pdWebOrder.load(webOrder);

			if (customerReference != null)
				webOrder.setCustomerReference(customerReference); //set initial web order customer reference

			// Lines are fetched by WEBORDER_ID only when the order has none attached.
			if (webOrder.getWebOrderLines() == null || webOrder.getWebOrderLines().isEmpty()) {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("WEBORDER_ID", 1, Long.valueOf(webOrder.getID()), 9);
				webOrder.setWebOrderLines(pdWebOrderLine.getCollection(sc));
			}
			Date today = Date.valueOf(LocalDate.now());
			// Orders that fail the deadline check against today are left as they are, with no
			// variations, no log entry and no status change.
			boolean cheackDeadLine = pdOrderDeadLine.checkDeadLine(webOrder.getDeliveryDate(), today, pdWEBUser.getWEBUserPlantID(webUserID), orderAppGraceTimeSetting);
			if (cheackDeadLine) {
				
				int noOfDelVars = 0;
				if (webOrder.getWebOrderLines() != null && !webOrder.getWebOrderLines().isEmpty()) {
					Iterator webOrderLines = webOrder.getWebOrderLines().iterator();
					while (webOrderLines.hasNext()) {
						WebOrderLine webOrderLine = (WebOrderLine)webOrderLines.next();
						// Status -1 lines produce neither a variation nor a log row.
						if (webOrderLine.getStatus() == -1) {
							continue;
						}

						DeliveryVariations delVar = null;
						// Each line becomes an origin 6 variation. It has a fixed amount when
						// getOverruleDelStd() is "Y" in any case. A failure is handled per line,
						// and that line is not counted.
						if (createDeliveryVariations) {
							try {
								delVar = new DeliveryVariations();
								delVar.setProduct(webOrderLine.getProduct());
								delVar.setPackingNote(null);
								delVar.setCauseNote(null);
								delVar.setDeliveryDate(webOrder.getDeliveryDate());
								delVar.setOrigin(6);
								delVar.setAmount(webOrderLine.getQuantityOrdered());
								delVar
								.setFinishingMethod(webOrderLine.getFinishingMethod());
								delVar.setFixedAmount("Y".equalsIgnoreCase(webOrder.getOverruleDelStd()));
								delVar.setDistributionPoint(webOrderLine.getDistributionPoint());
								delVar.setSizeDefinition(webOrderLine.getSizeDefinition());
								delVar.setReference(webOrder.getCustomerReference());
								delVar.setSystemUserID(getSession()
										.getSysUserProfile().getID());
								delVar.setProcessed(false);
								delVar.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
								delVar.setUpdateRentQty(false);
								delVar.setAdjustmentReason(null);
								delVar.setEndDate(null);
								delVar.setSoilCountSubType(0);
								delVar.setDeliveryScheme(null);
								delVar.setWebOrderLine(webOrderLine);
								
								if (ssAddORSToExistingPN) {
									delVar.setAddToExistingPN(true);
								}
								pdDeliveryVariations.createOrStoreDV(delVar, true);
								noOfDelVars++;
							} catch (Exception e) {
								ExceptionHandlerServer.handle(e);
							}
						}

						// Replaces the line's distribution point with one loaded with department
						// information, which the log rows below read.
						DistributionPoint distributionPoint = new DistributionPoint(webOrderLine.getDistributionPoint().getID());
						pdDistributionPoint.loadDepartmentInfo(distributionPoint);
						webOrderLine.setDistributionPoint(distributionPoint);
						
						if(logpw != null && res != null){
							// The header is written once per order, before its first logged line.
							// Each pad width is a column width minus the label's length, for
							// example 35 - 10 = 25 for a ten-character label.
							if(insertHeaderForLog){
								insertHeaderForLog= false;
								logpw.println(res.getString("orscanning.mail.customer") + ABSStringUtils.LeftPad(String.valueOf(customer.getNumber()), 35-res.getString("orscanning.mail.customer").length(), ' ') + "   " + customer.getName());
								logpw.println(res.getString("orscanning.mail.department") + ABSStringUtils.LeftPad(String.valueOf(webOrderLine.getDistributionPoint().getDepartment().getNumber()),  35-res.getString("orscanning.mail.department").length(),' ') + "   " + webOrderLine.getDistributionPoint().getDepartment().getDescription());
								logpw.println(res.getString("orscanning.mail.consumptionpoint") + ABSStringUtils.LeftPad(String.valueOf(webOrderLine.getDistributionPoint().getDistributionPointNumber()), 35-res.getString("orscanning.mail.consumptionpoint").length(),' ') + "   "   + webOrderLine.getDistributionPoint().getDescription());
								logpw.println(res.getString("orscanning.mail.ordernumber") + ABSStringUtils.LeftPad(String.valueOf(webOrder.getWebOrderNumber()), 35-res.getString("orscanning.mail.ordernumber").length(), ' ') + "   " + res.getString("orscanning.mail.deliverydate")+ " " + String.valueOf(webOrder.getDeliveryDate()));
								logpw.println();
								logpw.println(ABSStringUtils.RightPad(res.getString("orscanning.mail.product"),60 - res.getString("orscanning.mail.product").length(), ' ' ) 
										+ ABSStringUtils.RightPad(res.getString("orscanning.mail.size"), 25 - res.getString("orscanning.mail.size").length(), ' ' ) 
										+ ABSStringUtils.RightPad(res.getString("orscanning.mail.finmethod"), 25 - res.getString("orscanning.mail.finmethod").length(), ' ' ) 
										+ ABSStringUtils.RightPad(res.getString("orscanning.mail.dip"),60 - res.getString("orscanning.mail.dip").length(), ' ' ) 
										+ res.getString("column.orscanning.quantity"));
								logpw.println(ABSStringUtils.LeftPad("", 152, '-'));
							}
							pdProduct.loadInfo(webOrderLine.getProduct());
							pdSizeDefinition.loadInfo(webOrderLine.getSizeDefinition());
							pdFinishingMethod.loadInfo(webOrderLine.getFinishingMethod());
							String prodCode = webOrderLine.getProduct().getCode();
							// Uses the description in the log language, then the product code when
							// there is none, and an empty string when both are null.
							String prodDesc = webOrderLine.getProduct().getDescription(language) != null? webOrderLine.getProduct().getDescription(language).getDescription(): webOrderLine.getProduct().getCode();
							if(prodDesc == null){
								prodDesc="";
							}
							String product = prodCode + "  " + prodDesc;
							String sizeDesc = webOrderLine.getSizeDefinition().getCode();
							String fmDesc = webOrderLine.getFinishingMethod().getCode();
							String dipDesc = webOrderLine.getDistributionPoint().getDescription();

							// Row widths are based on the header label lengths, not on the values,
							// so each row keeps the same columns as the header.
							logpw.println(ABSStringUtils.RightPad(product, 60-res.getString("orscanning.mail.product").length() , ' ' )
									+ ABSStringUtils.RightPad(sizeDesc, 25 - res.getString("orscanning.mail.size").length(),' ' )
									+ ABSStringUtils.RightPad(fmDesc, 25 - res.getString("orscanning.mail.finmethod").length(), ' ' )
									+ ABSStringUtils.RightPad(dipDesc, 60 - res.getString("orscanning.mail.dip").length(), ' ' )
									+ String.valueOf(webOrderLine.getQuantityOrdered()));
						}
					}
				}

				// The order moves to status 1 only when it has lines and at least one variation
				// was created, or when no variations were requested.
				if (webOrder.getWebOrderLines() != null && (noOfDelVars != 0 || !createDeliveryVariations)) {
					webOrder.setStatus(1);
					webOrder.setWebUser(new WEBUser(webUserID));
					webOrder.setSystemUserID(getSession().getSysUserProfile().getID());
					pdWebOrder.storeInfo(webOrder);
				}
			}
		}
	}

	public void emailFutureDeliveryQty(List<InternetOrder> internetOrders) throws ServerArchipelException {
		try {
			// One email request per order's distribution point; the first failure stops the loop
			// and goes to the handler.
			for (InternetOrder io:internetOrders) {
				pdInternetOrder.emailFutureDeliveryQty(io.getDistributionPoint().getID());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public void updateOrdersPendingRequest(long plantID, String mobileDeviceCode, Date orderDate) throws ServerArchipelException {
		// The insert step runs before the update step for the same plant, device code and date.
		pdStockCountSchedule.updateOrdersPendingRequestInsertInternetOrders(plantID, mobileDeviceCode, orderDate);
		pdStockCountSchedule.updateOrdersPendingRequestUpdateInternetOrders(plantID, mobileDeviceCode, orderDate);
	}

	public void skipOrders(List<Long> internetOrderIDs, long webUserId) throws ServerArchipelException {
		// After the skip is recorded, the remaining positive IDs are reloaded and grouped by
		// customer. Each group is processed with no progress listener, a null reference and
		// deleteFirst false. A reload failure is only logged.
		pdInternetOrder.skipOrders(internetOrderIDs);
		//process left orders
		Map<Long, List<InternetOrder>> ios = internetOrderIDs.stream().filter(p -> p > 0).map(p -> {
			try {
				return (InternetOrder)this.genericLoad(p, InternetOrder.class);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			return null;
		}).collect(Collectors.groupingBy(p -> {return p.getDistributionPoint().getDepartment().getCustomer().getID();}));
		
		for(Map.Entry<Long, List<InternetOrder>> io1:ios.entrySet()) {
			List<InternetOrder> val = io1.getValue();
			stockCountingService.processInternetOrdersWithTrans(null, io1.getKey(), null, webUserId, false, null, val);
		}
	}

	public void resetWebOrder(long webOrderID) throws ServerArchipelException {
		//web order lines
		pdWebOrderLine.resetWebOrderLinesQuantity(webOrderID);
		//delete delivery variations				
		pdDeliveryVariations.deleteDeliveryVariationsLinkedToWebOrder(webOrderID);
		//web order
		pdWebOrder.resetWebOrderStatus(webOrderID);
	}

	/**
	 * STATUS conditions are taken out of sc first and applied in memory at the end. Checkbox keys
	 * 1 to 7 each add one kind of order. The expected and soiled queries get fresh copies, because
	 * shouldReturnEmptyList may remove a TIME condition from the criteria it is given.
	 */
	public List<StockCountOrder> getStockCountOrders(SelectionCriteria sc, Date date, Map<Integer, Boolean> checkboxesState) throws ServerArchipelException {
		
		boolean hasPDAPERLInterfaceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.PDAPERLINTERFACE);
		List<StockCountOrder> data = new ArrayList<StockCountOrder>();
		List<SelectionCriteria.ConditionObject> statusFilters = this.getStatusFilters(sc, "STATUS");
				
		SelectionCriteria scCopy = null;
		if (hasPDAPERLInterfaceModule){
			if (checkboxesState.get(1)) {
				data.addAll(pdStockCountSchedule.getPDAPERLStockCountOrders(sc, date));
			}
		}		
				
		// Expected
		scCopy = sc!=null?(SelectionCriteria) sc.makeCopy() : null;
		if (checkboxesState.get(1) && !(shouldReturnEmptyList(scCopy))){
			data.addAll(pdStockCountSchedule.getExpectedStockCountOrders(scCopy, date));
		}

		// Received
		if (checkboxesState.get(2) && !checkboxesState.get(3)) {
			// Runs only when key 3 is off, because key 3 calls the same query with false.
			data.addAll(pdStockCountSchedule.getReceivedAndNotExpectedStockCountOrders(sc, date, true));			
		}

		// Not expected
		if (checkboxesState.get(3)) {
			data.addAll(pdStockCountSchedule.getReceivedAndNotExpectedStockCountOrders(sc, date, false));			
		}

		// Received wrong day
		if (checkboxesState.get(4)){
			data.addAll(pdStockCountSchedule.getReceivedWrongDay(sc,date));
		}
		
		// Soiled counts
		scCopy = sc!=null?(SelectionCriteria) sc.makeCopy() : null;
		if (checkboxesState.get(5) && !(shouldReturnEmptyList(scCopy))){
			data.addAll(pdStockCountSchedule.getSoiledCounts(scCopy, date));
		}
		
		// Hide skipped
		if (checkboxesState.get(6)){
			// Hiding skipped orders filters only the rows collected so far; the processed orders
			// added next are not filtered.
			data = data.stream().filter(sco -> sco.getSkippedOrder() == 0).collect(Collectors.toCollection(ArrayList::new));
		}
		
		// Already processed
		if (checkboxesState.get(7)){
			data.addAll(pdStockCountSchedule.getAllProcessedInternetOrders(scCopy, date));
		}
		
		if (!data.isEmpty() && !statusFilters.isEmpty()) {
			data = data.stream().filter(sco -> matchesStatusGridFilters(sco.getStatus(), statusFilters)).collect(Collectors.toList());
		}

		return data;
	}

	/**
	 * Method to check if empty array list should be returned for StockcountOrders
	 * that are not by default a stockorder; a single TIME filter with operator 13 is removed. 
	 * @param sc selection criteria
	 * @return true if empty array list should be returned
	 */
	private boolean shouldReturnEmptyList(SelectionCriteria sc) {
		// Returns true when there is more than one TIME condition, or when the single one has an
		// operator other than 13. A single operator 13 condition is removed from sc, and false is
		// returned. Null or empty criteria also return false.
		if(sc == null || sc.getNoConditions() <= 0){
			return false;
		}
		List<SelectionCriteria.ConditionObject> timeFilters = sc.getConditionsForField("TIME");
		if (timeFilters.isEmpty()) {
			return false;
		}
		if (timeFilters.size() == 1 && timeFilters.get(0).getRelOperator() == 13) {
			sc.removeCondition(timeFilters.get(0));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Method to take the Status filters out of the selection criteria.
	 * @param sc selection criteria
	 * @param statusColumnProperty status column property
	 */
	private List<SelectionCriteria.ConditionObject> getStatusFilters(SelectionCriteria sc, String statusColumnProperty) {
		// The STATUS conditions are returned and removed from sc, so the data layer query never
		// receives them.
		List<SelectionCriteria.ConditionObject> statusFilters = new ArrayList<>();
		if(sc != null && sc.getNoConditions() > 0){
			statusFilters = sc.getConditionsForField(statusColumnProperty);
			if (!statusFilters.isEmpty()) {
				statusFilters.forEach(co -> sc.removeCondition(co));
			}
		}
		return statusFilters;
	}

	/**
	 * Method to check if Status from the grid matches Status filter.
	 * @param status
	 * @param statusFilters Status filter.
	 */
	private boolean matchesStatusGridFilters(int status, List<SelectionCriteria.ConditionObject> statusFilters) {
		// Every filter must match; an empty filter list matches any status.
		for(SelectionCriteria.ConditionObject co: statusFilters){
			if(!statusMatchesFilter(co, status)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Method to check if status value from the grid matches the the applied filter.
	 * @param co ConditionObject filter
	 * @param status status value from the grid
	 * @return true if status value from the grid matches the the applied filter.
	 */
	private boolean statusMatchesFilter(SelectionCriteria.ConditionObject co, int status) {
		// Operators 1, 4, 5, 7, 8, 11, 12, 15 and 16 test equality with the filter value parsed as
		// an integer, and 2 tests inequality. 3, 6 and 14 always match, 13 never does, and any
		// unlisted operator leaves false. For example, operator 2 with value "3" matches status 1.
		boolean match = false;
		switch (co.getRelOperator()) {
		case 1, 4, 5, 7, 8, 11, 12, 15, 16:
			match = status == Integer.parseInt((String)co.getValue());
			break;
		case 2:
			match = status != Integer.parseInt((String)co.getValue());
			break;
		case 3, 6:
			match = true;
			break;
		case 13:
			match = false;
			break;
		case 14:
			match = true;
			break;
		}
		return match;
	}

	public List<WebOrderLinesPerDistribPoint> getWebOrderLinesPerDistribPointForReferenceDate(SelectionCriteria sc, boolean isDeliveryDateSelected, Date referenceDate, boolean isOrderEntryInProgress, boolean isOrderReceived, boolean isOrderProcessed) throws ServerArchipelException {
		// The same split as in getStockCountOrders: status conditions are removed before the query
		// and applied to each row's web order status.
		List<SelectionCriteria.ConditionObject> statusFilters = this.getStatusFilters(sc, "STATUS");
		List<WebOrderLinesPerDistribPoint> data = pdWebOrderLine.getWebOrderLinesPerDistribPointForReferenceDate(sc, isDeliveryDateSelected, referenceDate, isOrderEntryInProgress, isOrderReceived, isOrderProcessed);
		
		if (!data.isEmpty() && !statusFilters.isEmpty()) {
			data = data.stream().filter(wolDp -> matchesStatusGridFilters(wolDp.getWebOrder().getStatus(), statusFilters)).collect(Collectors.toList());
		}
		
		return data;
	}

	/**
	 * The base criteria take the order's distribution point and exclude origins 1, 3, 6 and 7,
	 * plus 2 when the allocation method is 2, using operator 2, which statusMatchesFilter treats
	 * as not-equal. Each count line adds its product, size and finishing method. A failed query is
	 * only logged, and that line adds nothing.
	 */
	private ArrayList<DeliveryVariations> getDVToSetToProcess(InternetOrder iorder, int customerAllocationMethod) throws ServerArchipelException {
		String ORIGIN = "origin";
		ArrayList<DeliveryVariations> delVars = new ArrayList<>();
		if (iorder.getInternetOrderLines() != null && !iorder.getInternetOrderLines().isEmpty() ) {
			SelectionCriteria scInit = new SelectionCriteria();
			scInit.addCondition("distributionpoint_id", 1, Long.valueOf(iorder.getDistributionPoint().getID()), 9);
			scInit.addCondition(ORIGIN, 2, Integer.valueOf(1), 9);
			scInit.addCondition(ORIGIN, 2, Integer.valueOf(3), 9);
			scInit.addCondition(ORIGIN, 2, Integer.valueOf(6), 9);
			scInit.addCondition(ORIGIN, 2, Integer.valueOf(7), 9);
			if (customerAllocationMethod == 2) {
				scInit.addCondition(ORIGIN, 2, Integer.valueOf(2), 9);
			}
			for (InternetOrderLine iol: iorder.getInternetOrderLines()) {
				if (iol.getType() == 2) {
					continue;
				}
				SelectionCriteria sc = new SelectionCriteria();
				sc = sc.concatWithSC(scInit);
				sc.addCondition("product", 1, Long.valueOf(iol.getProduct().getID()), 9);
				sc.addCondition("sizeDefinition", 1, Long.valueOf(iol.getSizeDefinition().getID()), 9);
				sc.addCondition("finishingMethod", 1, Long.valueOf(iol.getFinishingMethod().getID()), 9);
				try {
					delVars.addAll(pdDeliveryVariations.getCollection(sc));
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}}
		return delVars;
	}

	public ArrayList<WebOrder> getAllWebOrders(long customerID, WebLanguagesDTO webLanguagesDTO, long webPlantID) throws ServerArchipelException {
		ArrayList<WebOrder> webOrderList = pdWebOrder.getAllWebOrders(customerID, webLanguagesDTO);
		// Loads each order's lines by WEBORDER_ID; only orders at status 0 are checked against
		// their deadline.
		for(WebOrder webOrder : webOrderList) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("WEBORDER_ID", 1, Long.valueOf(webOrder.getID()), 9);
			webOrder.setWebOrderLines(this.genericGetAll(sc, WebOrderLine.class));
			if(webOrder.getStatus() == 0) {
				setDeadLineStatus(webPlantID, webOrder);
			}
		}
		return webOrderList;
	}
	
	/**
	 * Set the status of the order to deadline passed (5) if the orderDeadLine of that particular web order is past 
	 * @param webPlantID webPlantID
	 * @param webOrder
	 */
	private void setDeadLineStatus(long webPlantID, WebOrder webOrder) throws ServerArchipelException {
		Timestamp deadline = pdOrderDeadLine.getOrderDeadLine(webPlantID, webOrder.getDeliveryDate());
		// Status 5 is set only when a deadline exists and the current time is after it; without a
		// deadline the status is unchanged.
		if(deadline != null && ABSDateUtils.compareTimestamps(Timestamp.valueOf(LocalDateTime.now()), deadline, false) > 0) {
		    webOrder.setStatus(5);
		}
	}

	public InternetOrder getInternetOrderForDistributionPoint(Date date, long customerID, long distributionID, String tom, int deliveryDayDetermination, WebLanguagesDTO webLanguagesDTO, long webUserId) throws ServerArchipelException {
		// Returns null when there is no order for the date and distribution point. Otherwise the
		// customer, the department's delivery days and the lines are filled in before it is
		// returned.
		InternetOrder internetOrder = pdInternetOrder.getInternetOrderForDistributionPoint(date, distributionID);
		if(internetOrder != null) {
			Customer cust = this.genericLoadInfo(customerID, Customer.class);
			internetOrder.getDistributionPoint().getDepartment().setCustomer(cust);
			List<Day> days = pdDepartment.loadDeliveryDays(internetOrder.getDistributionPoint().getDepartment().getID());
			internetOrder.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
			internetOrder.setInternetOrderLines(pdInternetOrder.getInternetOrderLines(internetOrder, tom, deliveryDayDetermination, webLanguagesDTO, webUserId, customerID));
		}
		return internetOrder;
	}

}
