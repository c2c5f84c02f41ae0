/*
 * Creates mounting and dismounting work orders for one customer from that customer's pending
 * rental quantity adjustments, and reports each step both to a progress listener and to a log
 * file. generateMountingOrder reads the plant settings, resolves the status to use for each order
 * type, writes a header, picks a stock room, and then runs two phases: mounting, then dismounting.
 * In each phase, consecutive adjustments that share a distribution point and desired date become
 * the lines of one work order. Each order gets a route stop when one exists, and every adjustment
 * is linked back to its order. postConstruct must run first, because it sets the resource bundle
 * and the sales-employee module flag that later steps read.
 */
package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the per-run fields below
 * are not shared between runs.
 */
@Service
@Scope("prototype")
public class GenerateMountingOrder implements MethodObject
{
	/**
	 * Subfolder name for the log file. createLogFile places it under the configured log folder, or
	 * uses it as a relative folder when none is configured.
	 */
	private final static String LOG_DIRECTORY = "MOUNTINGORDERS";
	/**
	 * Base of the log file name. createLogFile appends the name segments and a timestamp to it.
	 */
	private final static String PROCESSING_FILE_NAME = "MountingOrders";
	/**
	 * Localised message bundle, set in postConstruct. Every user-visible and logged text comes
	 * from it.
	 */
	private ABSResourceBundle res;
	/**
	 * Read once when the instance is built, so the bundle locale, the business unit, the plant and
	 * endProcess all use the session that was current at that moment.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();

	/**
	 * Data-access objects used by generateMountingOrder and createWol. Every database read and
	 * write in a run goes through these fields.
	 */
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDReasonCode pdReasonCode;
	private PDProduct pdProduct;
	private PDCustomer pdCustomer;
	private PDStockRoom pdStockRoom;
	private PDStockRoomServicingBU pdStockRoomServicingBU;
	private PDProductListPerCustomer pdPlpc;
	private PDOrderPriority pdOrderPriority;

	/**
	 * Gives the status IDs for the mounting-order status codes, looked up by module "MO", code and
	 * locale.
	 */
	private AppServerCache appServerCache;

	// system settings manager
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * True when the ZIPSALESEMPLOYEE module is active. When it is, createWol also looks up the two
	 * sales employees for each line.
	 */
	private boolean isZipSalesEmployee;

	/**
	 * Runs after injection and before any call to generateMountingOrder. It loads the bundle for
	 * the session locale and caches the module check, so the check is not repeated for every line.
	 */
	@PostConstruct
	public void postConstruct()
	{
		this.res = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
		isZipSalesEmployee = systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);
	}

	public GenerateMountingOrder()
	{

	}

	/**
	 * Takes the progress listener, a list whose elements must be StandardDelivery (each one is
	 * cast), and the customer. The log file opens before the try block, so a failure to create it
	 * throws before the listener is started. ProcessCancelledException is rethrown. Any other
	 * exception goes to ExceptionHandlerServer.handle and is not rethrown here.
	 */
	public void generateMountingOrder(ProxyCallbackProgressListener proxyPL, ArrayList consumptionPoints, Customer cust)
			throws ServerArchipelException, IOException
	{
		String logname = "";
		FileWriter logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME, logname, ""));
		// OK - create new log file
		int mountingOrderReservation = 0;
		String reasoncodeMount = "", reasoncodeDisMount = "";
		boolean recordMExists = false, recordDExists = false;
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

		try
		{
			proxyPL.startProcess();
			// we need settings
			try
			{
				// The three settings are read for the plant of the current business unit. A
				// failure is only logged, so the run continues with the defaults set just above.
				mountingOrderReservation = systemSettingsAndModulesMgr.getIntSettingValue(
						session.getCurrentBusinessUnit().getPlant(), "MOUNTINGORDERRESERVATION");
				reasoncodeMount = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit()
						.getPlant(), "REASONCODEFORMOUNTING");
				reasoncodeDisMount = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit()
						.getPlant(), "REASONCODEFORDISMOUNTING");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			// add this specific customer's properties
			pdCustomer.loadInfo(cust);

			// Suffix M holds the values for mounting orders and suffix D those for dismounting
			// orders. The ID is stored on the order, and the code is copied onto its in-memory
			// status for display.
			long statusIDM = 0, statusIDD = 0;
			String statusCodeM = "", statusCodeD = "";

			// Dismounting orders always use status code "10". Mounting orders use "10" only when
			// mountingOrderReservation is 1 and "05" otherwise. For example, a setting of 0 gives
			// mounting "05" and dismounting "10".
			statusIDD = appServerCache.getStatusID("MO", "10", session.getLocale());
			statusCodeD = "10";
			if (mountingOrderReservation == 1)
			{
				statusIDM = statusIDD;
				statusCodeM = statusCodeD;
			}
			else
			{
				statusIDM = appServerCache.getStatusID("MO", "05", session.getLocale());
				statusCodeM = "05";
			}


			String msg = res.getString("msgGenerateMountingOrder");
			showMessage(proxyPL, logProcessing, msg, false);
			addNewLineToLog(logProcessing);
			msg = res.getString("msgSPDateTime") + "\t: "
					+ DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(LocalDateTime.now());
			showMessage(proxyPL, logProcessing, msg, false);
			msg = res.getString(" proxyPL_Message1") + "\t: " + session.getSysUserProfile().getFullName();
			showMessage(proxyPL, logProcessing, msg, false);
			addNewLineToLog(logProcessing);
			msg = res.getString("msgCustomer") + "\t: " + cust.getNumber() + "\t " + cust.getName();
			showMessage(proxyPL, logProcessing, msg, false);

			// The customer's own ordering stock room wins. Otherwise the first entry servicing the
			// customer's default business unit is taken, which the assignment allows because that
			// entry is itself a StockRoom.
			StockRoom stockR = cust.getOrderingStockRoom();
			if (stockR == null)
			{
				// determine the first available one
				List<StockRoomServicingBU> allSRServicingBU = pdStockRoomServicingBU.loadAll(cust.getDefaultBU().getID(),
						true);
				if (allSRServicingBU != null && !allSRServicingBU.isEmpty())
				{
					stockR = allSRServicingBU.get(0);
				}
			}
			pdStockRoom.loadInfo(stockR);
			msg = res.getString("msgStockroom") + "\t: " + stockR.getCode() + "\t " + stockR.getName() + "\t ";
			showMessage(proxyPL, logProcessing, msg, false);
			addNewLineToLog(logProcessing);
			msg = res.getString("msgConsPoints");
			showMessage(proxyPL, logProcessing, msg, false);
			msg = "";
			// Builds a comma-joined list of distribution point numbers, and the substring below
			// removes the trailing comma. For example, points 12 and 15 give "12,15," and then
			// "12,15".
			for (int i = 0; i < consumptionPoints.size(); i++)
			{
				msg += ((StandardDelivery) consumptionPoints.get(i)).getDistributionPoint().getDistributionPointNumber()
						+ ",";
			}

			msg = msg.substring(0, msg.length() - 1);
			showMessage(proxyPL, logProcessing, msg, false);
			addNewLineToLog(logProcessing);
			// Shared by both phases. Once an order header fails, the records that follow in the
			// same group are skipped until the distribution point or date changes and a new header
			// is tried.
			boolean succesCreate = true;
			// Line counter shown in the log. It is post-incremented, so the first line of an order
			// prints 1, and it goes back to 1 whenever a new order starts.
			int nwol = 1;
			ReasonCode rcMounting = null;
			ReasonCode rcDisMounting = null;

			// prevDate and prevDp form the grouping key of the current order. wo is the order that
			// new lines are attached to.
			Date prevDate = null;
			DistributionPoint prevDp = null;
			WorkOrder wo = null;
			WorkOrderLine wol = null;
			// If the mounting reason code cannot be found, the whole mounting phase is skipped
			// with an error message, but the dismounting phase still runs.
			rcMounting = pdReasonCode.getReasonCodeForCode(reasoncodeMount);
			// One default work-order priority is looked up once and applied to every order created
			// in this run, mounting or dismounting.
			OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
			if (rcMounting == null)
			{
				// leave error message
				msg = res.getString("msgNoReasoncodeMount");
				showMessage(proxyPL, logProcessing, msg, true);
			}
			else
			{
				msg = res.getString("msgCreateMountingOrders");
				showMessage(proxyPL, logProcessing, msg, false);
				addNewLineToLog(logProcessing);
				// The true flag selects the mounting adjustments. A new order starts whenever two
				// consecutive records differ in point or date, so the list must arrive ordered by
				// those keys to get one order per pair.
				ArrayList rqaL = pdRentalQuantityAdjustment.getRQAForMountDismountOrder(consumptionPoints, true);
				Iterator it = rqaL.iterator();
				if (!rqaL.isEmpty())
				{
					// One bar unit per record. Each record increments it once, and the finally
					// block adds one more step.
					proxyPL.setNoOfUnitsBar(rqaL.size());
				}
				// create a ReserveProductSizeGradeOnStock
				ReserveProductSizeGradeOnStock reserveProduct = Main.getBean(ReserveProductSizeGradeOnStock.class);
				// The reservation helper is bound to the current plant once and reused for every
				// mounting line. Dismounting lines never reserve stock.
				reserveProduct.initialize(session.getCurrentBusinessUnit().getPlant());

				// get first mounting order
				// cycle through records. If dp changes or date changes, start new mounting order
				if (it.hasNext())
				{
					// increment Bar
					proxyPL.incrementBar();
					// Marks that at least one mounting record existed. Together with
					// recordDExists, it decides whether the no-records message is shown.
					recordMExists = true;

					RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) it.next();
					prevDate = rqa.getDesiredMountingDate();
					prevDp = rqa.getProductListPerDistributionPoint().getDistributionPoint();
					wo = createWorkOrder(rqa, cust, rcMounting, statusIDM, stockR, true, orderPriority.getID());
					try
					{
						// loadInfo runs right after create, before the order's number is written
						// to the log. If either call throws, this group gets no lines and its
						// adjustments stay unlinked.
						pdWorkOrder.create(wo);
						pdWorkOrder.loadInfo(wo);
						succesCreate = true;
					}
					catch (Exception e)
					{
						msg = res.getString("msgErrorWo") + "\t: " + prevDp.getDistributionPointNumber() + "\t: "
								+ e.getMessage();
						showMessage(proxyPL, logProcessing, msg, true);
						succesCreate = false;
					}
					if (succesCreate)
					{
						// The status was built from its ID only. Setting the code keeps the
						// in-memory order consistent with the chosen status.
						wo.getStatus().setCode(statusCodeM);
						writeMessageForCustomerMountingOrDismounting(proxyPL, cust, logProcessing, prevDp, wo, true);
						// Looks up a route stop for the expected mounting date, the customer and
						// the distribution point's delivery point. When one is found, the order is
						// stored again with that route and stop.
						RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(
								wo.getExpectedMountingDate(), cust.getID(), rqa.getProductListPerDistributionPoint()
										.getDistributionPoint().getDeliveryPoint().getID());
						if (rst != null)
						{
							wo.setRouteStop(rst);
							wo.setRoute(rst.getRoute());
							pdWorkOrder.store(wo);
							msg = res.getString("msgMountingOrderRoute") + "\t: " + rst.getRoute().getRouteNumber()
									+ "\t ," + res.getString("Stop") + "\t " + rst.getStopNumber() + "\t ";
							showMessage(proxyPL, logProcessing, msg, false);
							addNewLineToLog(logProcessing);
						}
						else
						{
							msg = res.getString("msgMountingOrderNoRoute") + "\t ";
							showMessage(proxyPL, logProcessing, msg, false);
							addNewLineToLog(logProcessing);
						}
						addNewLineToLog(logProcessing);
						// Column headers padded to 15, 15, 6, 8 and 20 characters, so the line
						// rows written below align under them.
						msg = ABSStringUtils.rightPad(res.getString("msgSPProduct"), 15, ' ') + " "
								+ ABSStringUtils.rightPad(res.getString("Size1"), 15, ' ') + " "
								+ ABSStringUtils.rightPad(res.getString("msgGrade"), 6, ' ') + " "
								+ ABSStringUtils.rightPad(res.getString("msgCustomer"), 8, ' ') + " "
								+ ABSStringUtils.rightPad(res.getString("msgResult"), 20, ' ');
						showMessage(proxyPL, logProcessing, msg, false);
						msg = "   \t" + ABSStringUtils.LeftPad(res.getString("msgOwned"), 36, ' ');
						showMessage(proxyPL, logProcessing, msg, false);
						addNewLineToLog(logProcessing);

						// The product is loaded before the line is created, so its reservation
						// flags and its code are available for the check and the log row.
						wol = createWol(cust.getID(), wo, rqa);
						Product prod = rqa.getProductListPerDistributionPoint().getProduct();
						pdProduct.load(prod);
						try
						{
							pdWorkOrderLine.create(wol);
							// A reservation is tried only when all three hold: the setting is 1,
							// the product records passive stock, and its RSCMO deliver-from value
							// is 1.
							if ((mountingOrderReservation == 1) && prod.isRecordPassiveStock()
									&& (prod.getDeliverFromOnPickListRSCMO() == 1))
							{
								// try to create a reservation
								reserveProduct.makeWorkOrderLineReservation(wol, wo);
							}
							// The fixed "N" in the customer column matches the customer-owned
							// flag, which createWorkOrder sets to false.
							msg = ABSStringUtils.rightPad(prod.getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getProductListPerDistributionPoint()
											.getSizeDefinition().getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getQualityGrade().getCode(), 6, ' ') + " "
									+ ABSStringUtils.rightPad("N", 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult1") + " " + (nwol++), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
						}
						catch (Exception e)
						{
							// A failed line still uses up a number, so the next line's number
							// continues after it.
							msg = ABSStringUtils.rightPad(prod.getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getProductListPerDistributionPoint()
											.getSizeDefinition().getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getQualityGrade().getCode(), 6, ' ') + " "
									+ ABSStringUtils.rightPad("N", 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult2") + " " + (nwol++) + " "
											+ e.getMessage(), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
						}
						// The adjustment is linked to the order ID even when its line could not be
						// created, as long as the order header itself exists.
						pdRentalQuantityAdjustment.updateMountingOrder(rqa.getID(), wo.getID());
					}
				}

				while (it.hasNext())
				{
					// increment Bar
					proxyPL.incrementBar();
					RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) it.next();
					// Starts a new order when the distribution point ID or the desired date
					// changes. For example, the records (point 7, day A), (point 7, day A), (point
					// 7, day B) give two orders, the first with two lines.
					if ((prevDp.getID() != rqa.getProductListPerDistributionPoint().getDistributionPoint().getID())
							|| (ABSDateUtils.compareSQLDates(prevDate, rqa.getDesiredMountingDate()) != 0))
					{
						// new Mounting Order
						prevDate = rqa.getDesiredMountingDate();
						prevDp = rqa.getProductListPerDistributionPoint().getDistributionPoint();
						wo = createWorkOrder(rqa, cust, rcMounting, statusIDM, stockR, true, orderPriority.getID());
						nwol = 1;
						try
						{
							pdWorkOrder.create(wo);
							pdWorkOrder.loadInfo(wo);
							succesCreate = true;
						}
						catch (Exception e)
						{
							msg = res.getString("msgErrorWo") + "\t: " + prevDp.getDistributionPointNumber() + "\t "
									+ e.getMessage();
							showMessage(proxyPL, logProcessing, msg, true);
							// If this header fails, the check below skips every following record
							// of this group, and those adjustments are left unlinked.
							succesCreate = false;
						}
						if (succesCreate)
						{
							wo.getStatus().setCode(statusCodeM);
							addNewLineToLog(logProcessing);
							writeMessageForCustomerMountingOrDismounting(proxyPL, cust, logProcessing, prevDp, wo,
									true);
							RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(wo
									.getExpectedMountingDate(), cust.getID(), rqa.getProductListPerDistributionPoint()
									.getDistributionPoint().getDeliveryPoint().getID());
							if (rst != null)
							{
								wo.setRouteStop(rst);
								wo.setRoute(rst.getRoute());
								pdWorkOrder.store(wo);
								msg = res.getString("msgMountingOrderRoute") + "\t: " + rst.getRoute().getRouteNumber()
										+ "\t ," + res.getString("Stop") + "\t: " + rst.getStopNumber() + "\t ";
								showMessage(proxyPL, logProcessing, msg, false);
								addNewLineToLog(logProcessing);
							}
							else
							{
								msg = res.getString("msgMountingOrderNoRoute") + "\t ";
								showMessage(proxyPL, logProcessing, msg, false);
								addNewLineToLog(logProcessing);
							}
							addNewLineToLog(logProcessing);
							msg = ABSStringUtils.rightPad(res.getString("msgSPProduct"), 15, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("Size1"), 15, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgGrade"), 6, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgCustomer"), 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult"), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
							msg = "   \t" + ABSStringUtils.LeftPad(res.getString("msgOwned"), 36, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
							addNewLineToLog(logProcessing);

						}
					}
					// This check covers both a record that continues the current group and the
					// first record of a new group.
					if (succesCreate)
					{
						wol = createWol(cust.getID(), wo, rqa);
						Product prod = rqa.getProductListPerDistributionPoint().getProduct();
						pdProduct.load(prod);

						try
						{
							pdWorkOrderLine.create(wol);
							if ((mountingOrderReservation == 1) && prod.isRecordPassiveStock()
									&& (prod.getDeliverFromOnPickListRSCMO() == 1))
							{
								// try to create a reservation
								reserveProduct.makeWorkOrderLineReservation(wol, wo);
							}
							msg = ABSStringUtils.rightPad(prod.getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getProductListPerDistributionPoint()
											.getSizeDefinition().getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getQualityGrade().getCode(), 6, ' ') + " "
									+ ABSStringUtils.rightPad("N", 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult1") + " " + (nwol++), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
						}
						catch (Exception e)
						{
							msg = ABSStringUtils.rightPad(prod.getCode(), 20, ' ') + "\t"
									+ ABSStringUtils.rightPad(rqa.getProductListPerDistributionPoint()
											.getSizeDefinition().getCode(), 20, ' ') + "\t"
									+ ABSStringUtils.rightPad(rqa.getQualityGrade().getCode(), 20, ' ') + "\t"
									+ ABSStringUtils.rightPad("N", 20, ' ') + "\t"
									+ ABSStringUtils.rightPad(res.getString("msgResult2") + " " + (nwol++) + " "
											+ e.getMessage(), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
						}
						pdRentalQuantityAdjustment.updateMountingOrder(rqa.getID(), wo.getID());
					}

				}

			}
			// The dismounting phase runs whatever happened in the mounting phase. It needs its own
			// reason code to be found.
			rcDisMounting = pdReasonCode.getReasonCodeForCode(reasoncodeDisMount);
			if (rcDisMounting == null)
			{
				// leave error message
				msg = res.getString("msgNoReasoncodeDismount");
				showMessage(proxyPL, logProcessing, msg, true);
			}
			else
			{
				addNewLineToLog(logProcessing);
				msg = res.getString("msgCreateDismountingOrders");
				showMessage(proxyPL, logProcessing, msg, false);
				addNewLineToLog(logProcessing);

				// The false flag selects the dismounting adjustments. They are grouped by the same
				// point-and-date rule as the mounting records.
				ArrayList rqaLd = pdRentalQuantityAdjustment.getRQAForMountDismountOrder(consumptionPoints, false);
				Iterator itd = rqaLd.iterator();
				// Reset because the mounting phase may have left the counter above 1.
				nwol = 1;
				if (!rqaLd.isEmpty())
				{
					proxyPL.setNoOfUnitsBar(rqaLd.size());
				}
				if (itd.hasNext())
				{
					// increment Bar
					proxyPL.incrementBar();
					recordDExists = true;

					RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itd.next();
					prevDate = rqa.getDesiredMountingDate();
					prevDp = rqa.getProductListPerDistributionPoint().getDistributionPoint();
					// The false flag makes the order origin 11. The order takes the dismounting
					// status and reason code.
					wo = createWorkOrder(rqa, cust, rcDisMounting, statusIDD, stockR, false, orderPriority.getID());
					try
					{
						pdWorkOrder.create(wo);
						pdWorkOrder.loadInfo(wo);
					}
					catch (Exception e)
					{
						msg = res.getString("msgErrorDisWo") + "\t: " + prevDp.getDistributionPointNumber() + "\t "
								+ e.getMessage();
						showMessage(proxyPL, logProcessing, msg, true);
					}
					// Here success is judged by the ID being assigned, and succesCreate is set to
					// match it so the rest of this group follows the same result.
					succesCreate = wo.getID() > 0;
					if (succesCreate)
					{
						wo.getStatus().setCode(statusCodeD);
						writeMessageForCustomerMountingOrDismounting(proxyPL, cust, logProcessing, prevDp, wo, false);
						RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(
								wo.getExpectedMountingDate(), cust.getID(), rqa.getProductListPerDistributionPoint()
										.getDistributionPoint().getDeliveryPoint().getID());
						if (rst != null)
						{
							wo.setRouteStop(rst);
							wo.setRoute(rst.getRoute());
							pdWorkOrder.store(wo);
							msg = res.getString("msgDismountingOrderRoute") + "\t: " + rst.getRoute().getRouteNumber()
									+ "\t ," + res.getString("Stop") + "\t:  " + rst.getStopNumber() + "\t ";
							showMessage(proxyPL, logProcessing, msg, false);
							addNewLineToLog(logProcessing);
						}
						else
						{
							msg = res.getString("msgDismountingOrderNoRoute") + "\t ";
							showMessage(proxyPL, logProcessing, msg, false);
							addNewLineToLog(logProcessing);
						}

						msg = ABSStringUtils.rightPad(res.getString("msgSPProduct"), 15, ' ') + " "
								+ ABSStringUtils.rightPad(res.getString("Size1"), 15, ' ') + " "
								+ ABSStringUtils.rightPad(res.getString("msgGrade"), 6, ' ') + " "
								+ ABSStringUtils.rightPad(res.getString("msgCustomer"), 8, ' ') + " "
								+ ABSStringUtils.rightPad(res.getString("msgResult"), 20, ' ');
						showMessage(proxyPL, logProcessing, msg, false);
						msg = "   \t" + ABSStringUtils.LeftPad(res.getString("msgOwned"), 36, ' ');
						showMessage(proxyPL, logProcessing, msg, false);
						addNewLineToLog(logProcessing);

						wol = createWol(cust.getID(), wo, rqa);
						Product prod = rqa.getProductListPerDistributionPoint().getProduct();
						pdProduct.load(prod);
						try
						{
							pdWorkOrderLine.create(wol);
							msg = ABSStringUtils.rightPad(prod.getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getProductListPerDistributionPoint()
											.getSizeDefinition().getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getQualityGrade().getCode(), 6, ' ') + " "
									+ ABSStringUtils.rightPad("N", 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult1") + " " + (nwol++), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
						}
						catch (Exception e)
						{
							msg = ABSStringUtils.rightPad(prod.getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getProductListPerDistributionPoint()
											.getSizeDefinition().getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getQualityGrade().getCode(), 6, ' ') + " "
									+ ABSStringUtils.rightPad("N", 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult2") + " " + (nwol++) + " "
											+ e.getMessage(), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
						}
						pdRentalQuantityAdjustment.updateMountingOrder(rqa.getID(), wo.getID());
					}
				}

				while (itd.hasNext())
				{
					// increment Bar
					proxyPL.incrementBar();
					RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itd.next();
					// Same grouping rule as the mounting loop: a change of distribution point or
					// desired date starts a new dismounting order.
					if ((prevDp.getID() != rqa.getProductListPerDistributionPoint().getDistributionPoint().getID())
							|| (prevDate.compareTo(rqa.getDesiredMountingDate()) != 0))
					{
						// new Dismounting Order
						prevDate = rqa.getDesiredMountingDate();
						prevDp = rqa.getProductListPerDistributionPoint().getDistributionPoint();
						wo = createWorkOrder(rqa, cust, rcDisMounting, statusIDD, stockR, false, orderPriority.getID());
						nwol = 1;
						try
						{
							pdWorkOrder.create(wo);
							pdWorkOrder.loadInfo(wo);
							succesCreate = true;
						}
						catch (Exception e)
						{
							msg = res.getString("msgErrorDisWo") + "\t: " + prevDp.getDistributionPointNumber() + "\t "
									+ e.getMessage();
							showMessage(proxyPL, logProcessing, msg, true);
							succesCreate = false;
						}
						if (succesCreate)
						{
							wo.getStatus().setCode(statusCodeD);
							addNewLineToLog(logProcessing);
							writeMessageForCustomerMountingOrDismounting(proxyPL, cust, logProcessing, prevDp, wo,
									false);

							RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(wo
									.getExpectedMountingDate(), cust.getID(), rqa.getProductListPerDistributionPoint()
									.getDistributionPoint().getDeliveryPoint().getID());
							if (rst != null)
							{
								wo.setRouteStop(rst);
								wo.setRoute(rst.getRoute());
								pdWorkOrder.store(wo);
								msg = res.getString("msgDismountingOrderRoute") + "\t: "
										+ rst.getRoute().getRouteNumber() + "\t ," + res.getString("Stop") + "\t: "
										+ rst.getStopNumber() + "\t ";
								showMessage(proxyPL, logProcessing, msg, false);
								addNewLineToLog(logProcessing);
							}
							else
							{
								msg = res.getString("msgDismountingOrderNoRoute") + "\t ";
								showMessage(proxyPL, logProcessing, msg, false);
								addNewLineToLog(logProcessing);
							}
							addNewLineToLog(logProcessing);
							msg = ABSStringUtils.rightPad(res.getString("msgSPProduct"), 15, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("Size1"), 15, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgGrade"), 6, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgCustomer"), 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult"), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
							msg = "   \t" + ABSStringUtils.LeftPad(res.getString("msgOwned"), 36, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
							addNewLineToLog(logProcessing);

						}
					}

					if (succesCreate)
					{
						wol = createWol(cust.getID(), wo, rqa);
						Product prod = rqa.getProductListPerDistributionPoint().getProduct();
						pdProduct.load(prod);

						try
						{
							pdWorkOrderLine.create(wol);
							msg = ABSStringUtils.rightPad(prod.getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getProductListPerDistributionPoint()
											.getSizeDefinition().getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getQualityGrade().getCode(), 6, ' ') + " "
									+ ABSStringUtils.rightPad("N", 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult1") + " " + (nwol++), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
						}
						catch (Exception e)
						{
							msg = ABSStringUtils.rightPad(prod.getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getProductListPerDistributionPoint()
											.getSizeDefinition().getCode(), 15, ' ') + " "
									+ ABSStringUtils.rightPad(rqa.getQualityGrade().getCode(), 6, ' ') + " "
									+ ABSStringUtils.rightPad("N", 8, ' ') + " "
									+ ABSStringUtils.rightPad(res.getString("msgResult2") + " " + (nwol++) + " "
											+ e.getMessage(), 20, ' ');
							showMessage(proxyPL, logProcessing, msg, false);
						}
						// update
						pdRentalQuantityAdjustment.updateMountingOrder(rqa.getID(), wo.getID());
					}

				}
				// The no-records message is written only in this branch, so it needs the
				// dismounting reason code to have been found, and only when neither phase saw a
				// record.
				if (!recordMExists && !recordDExists)
				{
					msg = res.getString("msgNoRec");
					showMessage(proxyPL, logProcessing, msg, false);
				}
			}
			// The finally block closes the writer again through closeLog, and a second close of a
			// Java Writer has no effect.
			logProcessing.close();
		}
		catch (ProcessCancelledException pce)
		{
			// The listener receives the cancel text before the exception is passed up to the
			// caller.
			if (proxyPL != null)
			{
				proxyPL.setCancelledMessage(pce.getMessage());
			}
			throw pce;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);

		}
		finally
		{
			// finalize log, webSession, dismiss processing dialog
			proxyPL.incrementBar();
			// Runs on every exit path, so the progress dialog is always ended and the log is
			// always closed.
			proxyPL.endProcess(session);
			closeLog(logProcessing);
			logProcessing = null;
		}
	}

	/**
	 * Writes five log lines for an order: customer, department, consumption point, order number
	 * and desired date. The mounting flag picks between the mounting and dismounting labels.
	 */
	private void writeMessageForCustomerMountingOrDismounting(ProxyCallbackProgressListener proxyPL, Customer cust,
			FileWriter logProcessing, DistributionPoint prevDp, WorkOrder wo, boolean mounting)
	{
		String msg;
		msg = res.getString("msgCustomer") + "\t: " + cust.getNumber() + "\t " + cust.getName() + "\t ";
		showMessage(proxyPL, logProcessing, msg, false);
		msg = res.getString("Department") + "\t: " + prevDp.getDepartment().getNumber() + "\t "
				+ prevDp.getDepartment().getDescription() + "\t ";
		showMessage(proxyPL, logProcessing, msg, false);
		msg = res.getString("Consumption_Point") + "\t: " + prevDp.getDistributionPointNumber() + "\t "
				+ prevDp.getDescription() + "\t ";
		showMessage(proxyPL, logProcessing, msg, false);
		msg = (mounting ? res.getString("msgMountingOrderNumber") : res.getString("msgDismountingOrderNumber"))
				+ "\t: " + wo.getWorkOrderNumber() + "\t ";
		showMessage(proxyPL, logProcessing, msg, false);
		msg = (mounting ? res.getString("msgDesiredMountingDate") : res.getString("msgDesiredDismountingDate"))
				+ "\t: " + wo.getExpectedMountingDate().toString() + "\t ";
		showMessage(proxyPL, logProcessing, msg, false);
	}


	/**
	 * Builds an unsaved order from the first adjustment of a group. That record's distribution
	 * point, plant department and desired date apply to the whole order.
	 */
	private WorkOrder createWorkOrder(RentalQuantityAdjustment rqa, Customer cust, ReasonCode rc, long statusID,
			StockRoom stockR, boolean mountigW, long priorityID)
	{
		WorkOrder wo = new WorkOrder();
		wo.setBusinessUnit(session.getCurrentBusinessUnit());
		wo.setWorkOrderNumber(-999);
		wo.setOrigin(mountigW ? 10 : 11); // 10 = mounting order, 11 = dismounting order

		// Deliver-from is 2 for a positive quantity and 0 otherwise. For example, quantity 3 gives
		// 2, while quantity 0 or -2 gives 0.
		wo.setDeliverFrom(rqa.getQuantity() > 0 ? 2 : 0);
		wo.setStatus(new Status(statusID));
		// The request and entry dates are today. The needed date and the expected mounting date
		// both come from the adjustment's desired mounting date.
		wo.setRequestDate(Date.valueOf(LocalDate.now()));
		wo.setEntryDate(Date.valueOf(LocalDate.now()));
		wo.setNeededDate(rqa.getDesiredMountingDate());
		// The expected completion, completion, confirmation and mounting dates are all set to
		// ABSDateUtils.getABSMaxDate().
		wo.setExpectedCompleteDate(ABSDateUtils.getABSMaxDate());
		wo.setCompletionDate(ABSDateUtils.getABSMaxDate());
		wo.setConfirmationDate(ABSDateUtils.getABSMaxDate());
		wo.setMountingDate(ABSDateUtils.getABSMaxDate());
		wo.setExpectedMountingDate(rqa.getDesiredMountingDate());
		wo.setCustomer(cust);
		wo.setCustomerOwned(false);
		wo.setDistributionPoint(rqa.getProductListPerDistributionPoint().getDistributionPoint());
		wo.setProcessingStockRoom(stockR);
		wo.setReasonCode(rc);
		wo.setPlantDepartment(rqa.getProductListPerDistributionPoint().getPlantDepartment());
		wo.setOrderPriority(new OrderPriority(priorityID));
		return wo;
	}

	/**
	 * Copies product, size, grade, reason code, quantities and flags from the adjustment onto a
	 * new line. It also keeps a link back to that adjustment.
	 */
	private WorkOrderLine createWol(long custID, WorkOrder wo, RentalQuantityAdjustment rqa)
	{
		WorkOrderLine wol = new WorkOrderLine();
		wol.setWorkOrder(wo);
		wol.setProduct(rqa.getProductListPerDistributionPoint().getProduct());
		wol.setSizeDefinition(rqa.getProductListPerDistributionPoint().getSizeDefinition());
		wol.setRequestedGrade(rqa.getQualityGrade());
		wol.setReasonCode(rqa.getReasonCode());
		wol.setQuantityOrdered(rqa.getQuantity());
		wol.setFinishingMethod(rqa.getProductListPerDistributionPoint().getFinishingMethod());
		wol.setCompletionDate(ABSDateUtils.getABSMaxDate());
		wol.setSalesItem(rqa.isSalesItem());
		wol.setSalesPrice(rqa.getSalesPrice());
		wol.setQtyFirstDelivery(rqa.getQuantityFirstDelivery());
		// Both the first-delivery quantity and the mounted quantity are taken from the
		// adjustment's first-delivery quantity.
		wol.setQtyMounted(rqa.getQuantityFirstDelivery());
		wol.setToBeMounted(rqa.isToBeMounted());
		wol.setStartService(rqa.isStartService());
		wol.setRentalQuantityAdjustment(rqa);
		try
		{
			// The code-uniquely lookup depends on the desired date, the customer, the product, the
			// size and the finishing method. Any failure turns the flag into false instead of
			// stopping the line.
			wol.setCodeUniquely(
					pdPlpc.isPLPCCodeUniquely(rqa.getDesiredMountingDate(), custID, wol.getProduct().getID(),
							wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID()));
		}
		catch (Exception ex)
		{
			wol.setCodeUniquely(false);
		}

		// Sales employee slots 1 and 2 are looked up separately. If one lookup fails, it is logged
		// and that slot stays as it was, while the other can still succeed.
		if (isZipSalesEmployee)
		{
			try
			{
				wol.setSalesEmployee1(pdWorkOrderLine.findSalesEmployee(rqa.getID(), wo.getCustomer().getID(), wol
						.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 1));
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_SalesEpl") + " 1");
			}
			try
			{
				wol.setSalesEmployee2(pdWorkOrderLine.findSalesEmployee(rqa.getID(), wo.getCustomer().getID(), wol
						.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), 2));
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_SalesEpl") + " 2");
			}
		}

		return wol;
	}

	/**
	 * Create log file
	 */
	private static File createLogFile(String fileName, String priceTypeName, String runTypeName)
	{
		// The file name is the parts joined by underscores and then a timestamp: an eight-digit
		// date, an underscore, the hour, the letter h and the minutes, ending in .log.
		fileName = fileName + '_' + priceTypeName + '_' + runTypeName + '_'
				+ DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()) + ".log";
		String folder = null;
		// A configured log folder of zero length counts as not set, and the relative
		// MOUNTINGORDERS folder is used instead.
		if (ABSFolders.getInstance().getLogFolder().length() > 0)
		{
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
		}
		else
		{
			folder = LOG_DIRECTORY;
		}
		// The folder is created before the File is returned, so the writer can open the file.
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * Sends the text to the listener, as an error or a plain message, and then appends it to the
	 * log. A log write failure is only logged, so the run goes on without that line in the file.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error)
	{
		try
		{
			if (error)
			{
				proxyPL.setErrorMessage(message);
			}
			else
			{
				proxyPL.setMessage(message);
			}
			addToLog(fw, message);
		}
		catch (IOException ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
		}
	}

	private static void addToLog(FileWriter fw, String message) throws IOException
	{
		// Each entry ends with CRLF whatever the platform's line separator is.
		fw.write(message + "\r\n");
	}

	private static void addNewLineToLog(FileWriter fw) throws IOException
	{
		// A blank line in the log is written as a single space followed by CRLF.
		addToLog(fw, " ");
	}

	/**
	 * Accepts null, and logs a close failure instead of throwing, because it runs inside the
	 * finally block.
	 */
	private void closeLog(FileWriter logProcessing)
	{
		try
		{
			if (logProcessing != null)
			{
				logProcessing.close();
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_close_log_file"));
		}
	}

}
