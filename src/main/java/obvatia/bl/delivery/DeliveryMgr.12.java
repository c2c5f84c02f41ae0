package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.enhancedcleanroom.EnhancedCleanroomService;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.price.PDCustomerWashPrice;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDConsignmentNote pdConsignmentNote;

	private PDPackingNote pdPackingNote;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDDeliveryHistory pdDeliveryHistory;

	private PDStandardDeliveryLine pdStandardDeliveryLine;

	private PDWeighingTicket pdWeighingTicket;

	private PDRouteStop pdRouteStop;

	private PDStop pdStop;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDContainer pdContainer;

	private PDSortBatch pdSortBatch;

	private PDSortBatchContents pdSortBatchContents;

	private PDCustomerWashPrice pdCustomerWashPrice;

	private PDProductGroupBM6 pdProductGroupBM6;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private EnhancedCleanroomService enhancedCleanroomService;

	@Override
	public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID, productID, sizeDefinitionID,
				finishingMethodID);
	}

	@Override
	public boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		return pdCustomerWashPrice.isWashPriceType(plpcID, priceType, productID, sizeID, finishingMethodID);
	}

	@Override
	public void exportDeliveryNotesToCSV(CallbackObject co, List<Long> notes) throws ServerArchipelException {
		ExportDeliveryNoteToCSV exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
		exporter.initialize(notes, co);
		exporter.startExport();
	}

	@AbsTransactional(doCommit = true)
	public void exportLCTTransactions(long packingNoteID) throws ServerArchipelException {
		ExportLCTTransactions exporter = Main.getBean(ExportLCTTransactions.class);
		exporter.setPackingNoteIDToExport(packingNoteID);
		exporter.export();
	}

	@Override
	public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID)
			throws ServerArchipelException {
		return pdStandardDeliveryLine.existsActiveSDLForDepartmentDistributionPoint(departmentID, distributionPointID);
	}

	/**
	 * Closes each given sort batch with status 2, splitting its contents into numbered sub-batches
	 * of at most MAXMANUALSORTBATCHSIZE wearers and one customer each. The progress output is
	 * optional when progress is null.
	 */
	@AbsTransactional(doCommit = true)
	public void closeSortBatch(CallbackObject progress, List sortbatches) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;
		long noOfWearers = 0, noOfGarments = 0;
		long prevCustomerID = -1;
		int batchseq = 1;
		long nextAvailableBatchNumber = -1;
		int maxWearers = systemSettingsAndModulesMgr.getIntSettingValue("MAXMANUALSORTBATCHSIZE");

		try {
			if (progress != null) {
				proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "SortBatchControl", "CloseSortBatch",
						getSession(), true);
				proxyPL.startProcess();
			}

			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(sortbatches.size());

				proxyPL.setMessage(getResourceBundle().getString("msgCloseSortBatch"));
			}

			Iterator it = sortbatches.iterator();
			while (it.hasNext()) {
				SortBatch sortbatch = (SortBatch) it.next();
				noOfWearers = 0;
				noOfGarments = 0;
				// Counters are reset per batch so splitting decisions never carry over from the
				// previous sort batch in the list.
				prevCustomerID = -1;
				batchseq = 1;

				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("BatchNo") + sortbatch.getBatchNumber());
					proxyPL.setMessage(getResourceBundle().getString("BatchDate") + sortbatch.getBatchDate());
					proxyPL.setMessage(getResourceBundle().getString("ClosedBy") + getSession().getSysUserProfile().getName());
					proxyPL.setMessage("");
					proxyPL.setMessage(getResourceBundle().getString("BatchNo") + "\t" + getResourceBundle().getString("Position")
							+ "\t" + getResourceBundle().getString("Customer") + "\t" + getResourceBundle().getString("Bank")
							+ "\t" + getResourceBundle().getString("Locker") + "\t" + getResourceBundle().getString("Wearer"));

					proxyPL.setMessage(
							"-------------------------------------------------------------------------------");
				}

				long originalBatchNo = sortbatch.getBatchNumber();
				// Each closed batch is renumbered as original number times 100 plus a sequence
				// starting at 1, so batch 57 becomes 5701, then 5702, 5703 for each split. A
				// sequence above 99 would run into the next original number's range.
				nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
				sortbatch.setBatchNumber(nextAvailableBatchNumber);
				sortbatch.setStatus(2);
				sortbatch.setExportTime(Timestamp.valueOf(LocalDateTime.now()));
				pdSortBatch.store(sortbatch);

				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("sortBatch", 1, sortbatch.getID(), 9);
				sc.addCondition("changeOrderByCustomerWearer", 1, sortbatch.getID(), 9);
				List<SortBatchContents> contents = pdSortBatchContents.getCollection(sc);

				Iterator ite = contents.iterator();
				boolean firstIteration = true;
				List wearersList = new ArrayList<>();
				while (ite.hasNext()) {
					SortBatchContents sbc = (SortBatchContents) ite.next();

					// Position counts distinct wearers, not garments: every garment of an already
					// seen wearer reuses the current position and only adds to the garment count.
					if (!wearersList.contains(sbc.getWearer().getID())) {
						wearersList.add(sbc.getWearer().getID());
						noOfWearers++;

						// Start a new sort batch when the wearer limit is exceeded or the customer changes
						if (!firstIteration && (noOfWearers > maxWearers || sbc.getCustomer().getID() != prevCustomerID)) {
							// The finished part keeps the current row and gets its garment total
							// before the same object is reused for the next part.
							sortbatch.setNumberOfGarmentsInscan(noOfGarments);
							pdSortBatch.storeInfo(sortbatch);

							batchseq++;
							nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
							sortbatch.setBatchNumber(nextAvailableBatchNumber);
							sortbatch.setStatus(2);
							sortbatch.setExportTime(Timestamp.valueOf(LocalDateTime.now()));
							// The same sortbatch object is turned into a new row by replacing its
							// ID with the one returned from create. Contents assigned from here on
							// point to the new row, while earlier contents stay on the stored one.
							sortbatch.setID(pdSortBatch.create(sortbatch));
							// The wearer that triggered the split becomes position 1 of the new
							// batch, and the garment count restarts for it.
							noOfWearers = 1;
							noOfGarments = 0;
						}
					}

					// Cleared after the first row so that the first wearer never splits off an
					// empty batch.
					firstIteration = false;
					sbc.setSortBatch(sortbatch);
					sbc.setPosition(noOfWearers);
					pdSortBatchContents.storeInfo(sbc);
					noOfGarments++;

					if (proxyPL != null) {
						proxyPL.setMessage("\t" + sortbatch.getBatchNumber() + "\t" + sbc.getPosition() + "\t"
								+ sbc.getCustomer().getNumber() + "\t"
								+ (sbc.getWearer().getSearchName() != null ? sbc.getWearer().getSearchName() : "")
								+ "\t"
								+ (sbc.getWearer().getEmblemName() != null ? sbc.getWearer().getEmblemName() : "")
								+ "\t" + sbc.getWearer().getWearerNumber());
					}

					prevCustomerID = sbc.getCustomer().getID();
				}
				// Stores the garment total of the last part, which is not written inside the loop.
				sortbatch.setNumberOfGarmentsInscan(noOfGarments);
				pdSortBatch.storeInfo(sortbatch);

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} catch (ProcessCancelledException pce) {
			// Cancellation only comes through the progress listener, so proxyPL is set whenever
			// this branch runs.
			proxyPL.setCancelledMessage(getResourceBundle().getString("proxyPL_CancelledMessage"));

			return;
		} catch (Exception e) {
			// Errors are logged rather than rethrown, so the caller gets no failure signal;
			// batches processed before the error have already been stored.
			ExceptionHandlerServer.handle(e);

			return;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}

	@Override
	public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
		return pdConsignmentNote.getConsignmentStateFroNoteNumber(noteNumber);
	}

	/**
	 * Returns -1 when the enhanced cleanroom module is active and the packing note already has
	 * both a cleanroom batch and an invoice; otherwise cancels the note and returns 0.
	 */
	@AbsTransactional(doCommit = true)
	public int cancelConsignmentNote(long id) throws ServerArchipelException {
		// Add extra checks if there was a reference to an enhanced cleanroom
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ENHANCEDCLEANROOM)) {
			// Get the cleanroom batch id and invoice id for the packing note for that
			// consignment note
			long[] cleanroomBatchIdAndInvoice = pdConsignmentNote.hasCleanrommBatchPNAndInvoice(id);

			// If delivery was done and already invoiced, cancel of the consignment note
			// should be prevented
			if (cleanroomBatchIdAndInvoice[0] > -1 && cleanroomBatchIdAndInvoice[1] > -1) {
				return -1;
			}

			// If delivery was done, but not already invoiced, update the cleanroom batch status.
			// Also, set route control id and route id to null
			if (cleanroomBatchIdAndInvoice[0] > 0 && cleanroomBatchIdAndInvoice[1] == -1) {
				enhancedCleanroomService.shippingUpdateCleanroomBatchStatus(cleanroomBatchIdAndInvoice[0],
						6);
				HashMap<String, Object> updateColumns = new HashMap<>();
				updateColumns.put("ROUTE_ID", null);
				updateColumns.put("ROUTECONTROL_ID", null);
				updateColumns.put("SYSTEMUSER_ID", ServerSessionMgr.getCurrentSysUserID());
				updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
				// Detaches all packing notes of this consignment note from their route so they can
				// be shipped again.
				helperService.updateColumns("PACKINGNOTE", "CONSIGNMENTNOTE_ID", id,
						updateColumns);

			}
		}
		// The consignment note status is set to the cache entry "CN"/"40" after the cancel call.
		pdConsignmentNote.cancelConsignmentNote(id);
		pdConsignmentNote.updateColumn("CONSIGNMENTNOTE", "STATUS_ID", id,
				appServerCache.getStatusID("CN", "40",
						getSession().getLocale()),
				2);

		return 0;
	}

	@Override
	public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException {
		return pdPackingNoteLine.loadAdditionalInfoPackingNoteLine(pnlID);
	}

	@Override
	public List<DTONumber> getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {
		return pdSortBatch.getWearerCountPerSortBatch(sortBatchID);
	}

	@Override
	public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate)
			throws ServerArchipelException {
		return pdPackingNote.existsNewPackingNoteforDistribPoint(distributionID,
				ABSDateUtils.fromLongToDate(deliveryDate));

	}

	@Override
	public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID,
			int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID,
			long stockRoomID, int addNrDays) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(deliveryService.getNeededDateForWOrkOrderGeneration(lfutureDate, customerID,
				departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, addNrDays));
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void sendDeliveryNotesByMail(CallbackObject pl, List deliveryNotes) throws ServerArchipelException {

		try {
			SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);

			sendReportsByEmail.sendReportsByEmail(null, getSession().getCurrentBusinessUnit().getPlant(), null,
					deliveryNotes, null, true, true);

		} catch (obvatia.util.ProcessCancelledException ex) {
			ExceptionHandlerServer.addToLog("Process SendDeliveryNotesByMail cancelled by user!");
			// Cancellation is rethrown to the caller, while other errors only go to the progress
			// object and the log.
			throw ex;
		} catch (Exception e) {
			pl.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// The progress object is ended on every path, so pl must not be null.
			pl.endProcess();
		}
	}

	@AbsTransactional(doCommit = true)
	public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException {
		PackingNote pn = null;

		// Writes the column first and then reloads the note, so the caller gets the stored state.
		pdPackingNote.updateColumn("PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", id, invBuID);
		pn = new PackingNote(id);
		pdPackingNote.load(pn);
		return pn;
	}

	/**
	 * Returns the one-off delivery price for the customer product list entry valid today, or 0
	 * when there is none.
	 */
	@Override
	public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID,
			boolean shouldUseBM6OrderPrice) throws ServerArchipelException {
		double price = 0;

		Date today = Date.valueOf(LocalDate.now());

		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),
				customerID, productID, sizeID, finishingMethodID);
		if (plpc != null) {

			// Billing method 6 prices use price type 2, scaled by the one-off multiplier only when
			// the order price is requested.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)
					&& plpc.getBillingMethod() == 6) {

				if (shouldUseBM6OrderPrice) {

					FactorsBM6 factorsBM6 = null;
					if (plpc.getPlpcBM6() != null) {
						factorsBM6 = pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());

					} else {
						// Without customer-specific BM6 data, the factors fall back to the
						// product's group level.
						factorsBM6 = pdProductGroupBM6.getFactorsBM6Levels(FactorsBM6.BM6Levels.PLPCBM6, -1L,
								plpc.getProduct().getID(), -1L);
					}

					// A missing multiplier counts as 1, so the plain type 2 price is used.
					double oneOffMultiplier = factorsBM6.getLevelBM6().getOneOffPriceMultiplier() != null
							? factorsBM6.getLevelBM6().getOneOffPriceMultiplier()
							: 1;

					price = oneOffMultiplier * (plpc.getCurrentPrice(2) != null
							? plpc.getCurrentPrice(2).getPrice()
							: 0);

				} else {

					price = plpc.getCurrentPrice(2) != null
							? plpc.getCurrentPrice(2).getPrice()
							: 0;

				}

			} else {
				List<Double> prices = pdProductListPerCustomer.getPrices(plpc.getID(), productID, sizeID,
						finishingMethodID, today);

				int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(plpc.getID());

				// prices holds two values where -1 means not set; if both are missing, the price
				// is 0.
				if (prices.get(0) == -1
						&& prices.get(1) == -1) {
					price = 0;
				} else {
					// Any other mode value leaves the price at 0.
					if (chargeWashes == 1) {
						if (prices.get(0) != -1
								&& prices.get(1) != -1) {
							// With mode 1 and both prices set, -1 is returned so the caller can
							// tell the choice is ambiguous.
							price = -1;
						} else if (prices.get(0) != -1) {
							price = prices.get(0);
						} else {
							price = prices.get(1);
						}
					} else if (chargeWashes == 3) {
						price = prices.get(0);
					} else if (chargeWashes == 2) {
						price = prices.get(1);
					} else if (chargeWashes == 0) {
						price = prices.get(1);
					} else if (chargeWashes == 4) {
						price = prices.get(1);
					}
				}
			}
		}

		return price;
	}

	@Override
	public List<Double> getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date)
			throws ServerArchipelException {

		return pdProductListPerCustomer.getPrices(plpcID, productID, sizeID, finishingMethodID,
				ABSDateUtils.fromLongToDate(date));
	}

	@Override
	public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
		return pdRouteStop.getRouteStopForReturnRoute(routeStop);
	}

	/**
	 * The copy is created before the old stop is made inactive, so the route always has an active
	 * stop.
	 */
	@AbsTransactional(doCommit = true)
	public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException {
		pdRouteStop.create(rs);
		pdRouteStop.inactivateRouteStop(routeStopID);
	}

	@Override
	public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {
		return pdPackingNote.loadPackingNoteForContainerShipping(packingNoteNumber);
	}

	@Override
	public List<String> existsWeighingCategoryForPackingNoteLines(List<Long> packingNotes)
			throws ServerArchipelException {
		return pdPackingNoteLine.existsWeighingCategoryForPackingNoteLines(packingNotes);
	}

	@AbsTransactional(doCommit = true)
	public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl)
			throws ServerArchipelException {
		Container container = wtl.getContainer();
		// Reloads the container to refresh its data before the weighing ticket line is looked up
		// or created.
		pdContainer.load(container);
		return pdWeighingTicket.existOrCreateWeighingTicketAndLine(wtl);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, List stockRoomLocations,
			PackingNoteLine pnl) throws ServerArchipelException {
		IssueNonUniqueSalesItemsJob issueNonUniqueSalesItemsJob = Main.getBean(IssueNonUniqueSalesItemsJob.class);
		issueNonUniqueSalesItemsJob.initialize(co, srpg, stockRoomLocations, pnl);
		issueNonUniqueSalesItemsJob.issueItems();
	}

	@Override
	public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(dateL);
		return deliveryService.existsTemporaryDeliveryStop(date, customerID, distributionPointId, productID,
				sizeDefinitionID, finishingMethodID, true);
	}

	@Override
	public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(pdPackingNote.getOldestCutoffDate(packingNoteID));
	}
	
	@Override
	public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return pdDeliveryHistory.findLastDelivery(customerID, departmentID, dipID, productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {
		pdPackingNote.setPackingNotesForRouteToSigned(routeControlID, signed);
	}

	@Override
	public List<RouteControl> getRouteControlForSelectedDeliveryDate(long deliveryDate, List<Long> customers) throws ServerArchipelException {
		return pdPackingNote.getRouteControlForSelectedDeliveryDate( ABSDateUtils.fromLongToDate(deliveryDate), customers);
	}

	@Override
	public Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException {
		return pdStop.getStopForCustomerForRoute(  customerID,  routeID, ABSDateUtils.fromLongToDate(drivingDate));

	}	
	
	@Override
	public List<PackingNote> getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getCollectionForSalesOrders( sc);
	}
	
	
}
