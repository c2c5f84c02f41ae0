/*
 * Imports changed rows from the OUT_ staging tables into the application's wearers, work orders,
 * contact persons and packing notes, and writes a fixed-width report of every row into a
 * scheduled-process log. importDW reads each staging table's latest timestamp from
 * out_transfer_control, skips a section whose data is not newer than the last run, and runs the
 * sections in a fixed order: wearers, work orders, contact persons, delivery notes. Each section
 * writes a header, loads the changed rows into domain objects, and resolves their IDs with
 * prepared statements. It then saves each item through an @AbsTransactional REQUIRES_NEW method
 * called via runThroughProxy(this), logs one line per outcome and ends with a footer of counts.
 * Each item's outcome is a numeric code stored on the domain object itself (noOfLockers,
 * minWearerEmploymentSeq or availability), which the getErrorMessage* helpers turn into a message.
 */
package obvatia.dal.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Gender;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteProcessor;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * With prototype scope the Spring container builds a new instance for each lookup, so the session
 * captured below belongs to the caller that requested the bean.
 */
@Service
@Scope("prototype")
public class ImportDWProcess implements MethodObject
{
	/**
	 * Data-access collaborators used by the import steps. None of them is assigned anywhere in
	 * this class, so each must already be set before importDW runs; every section dereferences
	 * them without a null check.
	 */
	private PDContactPerson pdContactPerson;
	/**
	 * Bundle that supplies every header, footer and outcome text, keyed msg_*. The constructor
	 * loads it in the session's locale.
	 */
	ABSResourceBundle res = null;
	/**
	 * Captured once, when the instance is created. Field initializers run before the constructor
	 * body, so the bundle lookup in the constructor can already read its locale. The same session
	 * supplies the locale for status lookups and the system user ID written on every update.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDTransportArticle pdTransportArticle;
	private PDPlantDepartment pdPlantDepartment;
	private PDSizeDefinition pdSizeDefinition;
	private PDPackingNote pdPackingNote;
	private PDLocker pdLocker;
	private PDWearer pdWearer;
	private PDWearerInventory pdWearerInventory;
	private PDWearerFunction pdWearerFunction;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private PDReasonCode pdReasonCode;
	private PDWearerEmployment pdWearerEmployment;
	private PDGarmentDispenser pdGarmentDispenser;
	private PDPlantProcess pdPlantProcess;
	private PDOrderPriority pdOrderPriority;
	
	/**
	 * Used only to find a fallback processing stock room for a work order whose customer has no
	 * ordering stock room.
	 */
	private PDStockRoom pdStockRoom;
	
	/**
	 * Maps a status type and code to a status ID. It is used for the packing-note status "10" and
	 * for every work-order status check.
	 */
	private AppServerCache appServerCache;
	/**
	 * ID of the wildcard size definition. It is loaded at the start of importDW and lets a
	 * product-list entry for the same product with this size count as a match when a work-order
	 * line's exact size is not listed.
	 */
	private long sizeStarID;
	
	private static final boolean debug = false;

	
	/**
	 * Needs session to be non-null already; its field initializer provides it before this body
	 * runs.
	 */
	public ImportDWProcess () throws ServerArchipelException
	{
		res = ABSResourceBundle.getBundle("ImportDWProcess_Res", session.getLocale()); //$NON-NLS-1$
	}
	
	/**
	 * Entry point of the scheduled process. It compares each staging table's latest timestamp with
	 * plantprocessLastRun to set a skip flag per section, then calls the four section imports one
	 * after another. All sections write to the same log, and the finally block ends that log even
	 * after a failure.
	 */
	public void importDW(PlantProcess plantprocess, Timestamp plantprocessLastRun) throws ServerArchipelException 
 	{
		ScheduledProcessLogFile logOk = null;
		boolean skip = false;
		Timestamp ts = null;
		Timestamp ts1 = null;
		Timestamp ts2 = null;
		int settingLogDestination = -1;
		try
		{
			// Loaded before any section runs, because importWorkOrdersInfo matches product-list
			// entries against it.
			sizeStarID = pdSizeDefinition.getSizeStarID();
			
			
			// The log destination is taken from the plant of the session's current business unit,
			// and the log file name from the process definition.
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocessLastRun), null, 3, pdPlantProcess.getAbsProcessLogForPlantProcess(plantprocess.getID()), settingLogDestination);
			
			// Keys are the transfer_table values of out_transfer_control, such as OUT_WEARERS or
			// OUT_IOHEAD. Values are the latest timestamps, with a null timestamp already replaced
			// by the current time.
			Hashtable transfer = getTransferControlData();

			ts = (Timestamp)transfer.get("OUT_WEARERS"); //$NON-NLS-1$
			// skip is true when compareTimestamps returns zero or less for the table's timestamp
			// against the last run. A skipped section still writes its header and the skip notice.
			skip = ABSDateUtils.compareTimestamps(ts, plantprocessLastRun, true) <= 0;
			importWearers(logOk, ts, skip, plantprocessLastRun);

			ts = (Timestamp)transfer.get("OUT_IOHEAD"); //$NON-NLS-1$
			ts1 = (Timestamp)transfer.get("OUT_IOLINES"); //$NON-NLS-1$
			ts2 = (Timestamp)transfer.get("OUT_IOSJABL"); //$NON-NLS-1$
			// Work orders are built from three joined tables, so the whole section is skipped as
			// soon as any one of OUT_IOHEAD, OUT_IOLINES or OUT_IOSJABL is not newer than the last
			// run.
			skip = ABSDateUtils.compareTimestamps(ts, plantprocessLastRun, true) <= 0 ||
				   ABSDateUtils.compareTimestamps(ts1, plantprocessLastRun, true) <= 0 ||
				   ABSDateUtils.compareTimestamps(ts2, plantprocessLastRun, true) <= 0;
			// Only the OUT_IOHEAD timestamp is passed on for the header; the other two count only
			// in the skip decision.
			importWorkOrders(logOk, ts, skip, plantprocess, plantprocessLastRun);
			
			ts = (Timestamp)transfer.get("OUT_RENAME"); //$NON-NLS-1$
			skip = ABSDateUtils.compareTimestamps(ts, plantprocessLastRun, true) <= 0;
			importContactPersons(logOk, ts, skip, plantprocessLastRun);
			
			ts = (Timestamp)transfer.get("OUT_INTDELIV"); //$NON-NLS-1$
			skip = ABSDateUtils.compareTimestamps(ts, plantprocessLastRun, true) <= 0;
			importDeliveryNotes(logOk, ts, skip, plantprocessLastRun);
		}
		catch (Exception ex)
		{
			// An exception that escapes one section ends the whole run here, so the sections after
			// it are not imported in this run.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
  			// logOk stays null when the log could not be built, for example when reading the log
  			// settings failed, so there is nothing to end.
  			if (logOk != null)
  			{
  				logOk.end();
  			}
		}
 	}
	
	/**
	 * Reads out_transfer_control into a Hashtable keyed by table name. It returns null when the
	 * table has no rows or when the query fails before the first row, because the map is only
	 * created when a row arrives.
	 */
	private Hashtable getTransferControlData() throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		Statement stmt = null;
		ResultSet rs = null;

		Hashtable result = null;

		try
		{
			stmt = con.createStatement();

			String strStmt = 
				"select transfer_table, latest_timestamp from out_transfer_control"; //$NON-NLS-1$
			
			rs = stmt.executeQuery(strStmt);
			
			while (rs.next())
			{
				if (result == null)
				{
					result = new Hashtable();
				}
				
				Timestamp ts = rs.getTimestamp(2);
				// wasNull must be checked right after getTimestamp, because it refers to the
				// column that was read last.
				if (rs.wasNull())
				{
					// A missing timestamp becomes the current time, which is later than any past
					// last run, so that table's section is never skipped on account of it.
					ts = Timestamp.valueOf(LocalDateTime.now());
				}
				
				result.put(rs.getString(1), ts);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	/**
	 * Updates contact persons listed in out_rename since the last run. Each row is resolved with
	 * correlated subqueries to its business unit code, customer ID and contact person ID. The row
	 * is updated only when both the customer and the contact person exist; otherwise it is counted
	 * as an error with code 1 (customer unknown) or 2 (contact person unknown).
	 */
	private void importContactPersons(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip, 
			Timestamp processLastRunDate) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		long cpID;
		String buCode;
		String customerNumber;
		String cpNumber;
		String cpName;
		String invoiceCP;
		String cpPhone;
		int noUpd = 0;
		int noErr = 0;
		
		try
		{
			writeContactPersonHeader(logOk, latestTimestamp, skip);
			if (skip)
			{
				return;
			}
			
			// The contact person is found by both customer number and contact number, so the same
			// contact number under another customer is not mixed in. The seventh column is 'Y'
			// only when contact_id equals 30, and that flag is passed on as invoiceCP.
			String sqlStatement = 
				"select (select b.code from businessunit b, customer c \n" + //$NON-NLS-1$
			    "          where b.businessunit_id = c.defaultbusinessunit_id and o.customer_number = c.customernumber) bu, \n" + //$NON-NLS-1$
			    "       (select c.customer_id from customer c where o.customer_number = c.customernumber) customer_id, \n" + //$NON-NLS-1$
			    "       (select cp.contactperson_id from contactperson cp, customer c \n" + //$NON-NLS-1$
			    "          where o.contact_id = cp.contactpersonnumber and o.customer_number = c.customernumber and cp.customer_id = c.customer_id) contactperson_id,\n" + //$NON-NLS-1$
			    "       o.customer_number, o.contact_id,\n" + //$NON-NLS-1$
			    "       o.contactperson_name, (case o.contact_id when 30 then 'Y' else 'N' end), o.phone \n" + //$NON-NLS-1$
			    " from out_rename o \n" + //$NON-NLS-1$
			    "  where o.TIMESTAMP > ? order by o.customer_number, o.contact_id"; //$NON-NLS-1$

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, processLastRunDate);
			rs = stmt.executeQuery();

			// Rows arrive ordered by customer number and then contact number, so the log lists
			// them in that order.
			while (rs.next())
			{
				int errNo = 0;
				
				buCode = rs.getString(1);
				// The value is thrown away; only wasNull matters, and it shows whether the
				// customer subquery found a customer.
				rs.getLong(2);
				if (rs.wasNull())
				{
					errNo = 1;
				}

				cpID = rs.getLong(3);
				if (rs.wasNull())
				{
					// Code 1 takes precedence, so a row whose customer is unknown never reports
					// code 2, even though its contact person subquery is then null too.
					errNo = errNo == 0 ? 2 : errNo;
				}
				
				customerNumber = rs.getString(4);
				cpNumber = rs.getString(5);
				cpName = rs.getString(6);
				invoiceCP = rs.getString(7);
				cpPhone = rs.getString(8);
				
				if (errNo == 0)
				{
					// Each update runs in its own committed transaction. If it throws, the
					// exception leaves the loop for the catch below, so the rows after it are not
					// processed and the footer is not written.
					runThroughProxy(this).innerUpdateContactPerson(cpID, cpName, invoiceCP, cpPhone);
					noUpd++;
				}
				else
				{
					noErr++;
				}
				
				// Every row gets a log line: code 0 prints the updated text, codes 1 and 2 print
				// an error message.
				writeContactPersonLine(logOk, buCode, customerNumber, cpNumber, errNo);
			}
			
			writeContactPersonFooter(logOk, noUpd, noErr);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Public and annotated REQUIRES_NEW with doCommit, and reached only through
	 * runThroughProxy(this), so every contact person is committed on its own. Note that the
	 * arguments reach updateContactPerson in the order ID, invoiceCP, phone, name.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerUpdateContactPerson(long cpID, String cpName, String invoiceCP, String cpPhone) throws ServerArchipelException
	{
		pdContactPerson.updateContactPerson(cpID, invoiceCP, cpPhone, cpName);
	}
	
	/**
	 * Writes the section title and the staging timestamp. Then, when skip is set, it writes only
	 * the skip notice; otherwise it writes two column-title rows and a rule of 130 dashes. The
	 * column widths 10, 10, 8 and 8 must match those used in writeContactPersonLine so the columns
	 * line up.
	 */
	private void writeContactPersonHeader (ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip)
		throws Exception
	{
		logOk.addMessageLinePlusNewLine(res.getString("msg_3"));
		logOk.addMessageLinePlusNewLine(res.getString("msg_4") + " " + latestTimestamp); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (skip)
		{
			logOk.addMessageLinePlusNewLine(res.getString("msg_5")); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
		}
		else
		{
			logOk.addMessageLinePlusNewLine("");  //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_6"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_7"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_8"), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_9"), 8, ' ')); //$NON-NLS-1$
			// The second title row leaves blank padding under the columns that have no second
			// caption.
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_10"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(" ", 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_11"), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(" ", 8, ' ')); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-')); //$NON-NLS-1$
		}		
	}

	/**
	 * Closes the table with the same 130-dash rule and prints the updated and error counts,
	 * followed by two blank lines that separate it from the next section.
	 */
	private void writeContactPersonFooter (ScheduledProcessLogFile logOk, int noUpd, int noErr)
		throws Exception
	{
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-')); //$NON-NLS-1$
		logOk.addMessageLinePlusNewLine(res.getString("msg_12") + " " + noUpd); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(res.getString("msg_13") + " " + noErr); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
		logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
	}

	/**
	 * Formats one contact-person row with the widths of writeContactPersonHeader. errNo 1 and 2
	 * select their messages, and any other nonzero value gets an empty message after the error
	 * label.
	 */
	private void writeContactPersonLine (ScheduledProcessLogFile logOk, String buCode, String customerNumber, 
										 String contactPersonNumber, int errNo) throws ServerArchipelException
	{
		String errMsg = ""; //$NON-NLS-1$
		
		if (errNo == 1)
		{
			errMsg = res.getString("msg_14"); //$NON-NLS-1$
		}
		
		if (errNo == 2)
		{
			errMsg = res.getString("msg_15"); //$NON-NLS-1$
		}
		
		// The business unit code is null when the customer is unknown, so a single blank keeps the
		// column padded.
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim((buCode == null) ? " " : buCode, 10, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(customerNumber, 10, ' ') + " " +	 //$NON-NLS-1$
										ABSStringUtils.rightPadAndTrim(contactPersonNumber, 8, ' ') + " " +  //$NON-NLS-1$
										(errNo == 0 ? res.getString("msg_Updated") : res.getString("msg_Error") + ": " + errMsg)); //$NON-NLS-1$ //$NON-NLS-2$
	} 

	/**
	 * Imports internal deliveries from OUT_INTDELIV as packing notes. Rows rejected while being
	 * read come back in errors (one PackingNote per rejected row) and in errorsNoteNumbers (each
	 * rejected note number once). The notes that remain are resolved and saved by
	 * importDeliveryNotesInfo. The error total adds the number of distinct rejected note numbers,
	 * while the log gets one line per rejected row.
	 */
	private void importDeliveryNotes(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip, 
			Timestamp processLastRunDate) throws ServerArchipelException 
	{
		@SuppressWarnings("unused")
		Connection con = Transaction.getConnection();
		@SuppressWarnings("unused")
		long userID = session.getSysUserProfile().getID();
		int noUpd = 0;
		int noErr = 0;
		
		Hashtable notes = null;
		
		ArrayList errors = new ArrayList();
		ArrayList errorsNoteNumbers = new ArrayList();
		
		try
		{
			writeDeliveryNoteHeader(logOk, latestTimestamp, skip);
			if (skip)
			{
				return;
			}

			notes = getDeliveryNotesFromOUTTable(errors, errorsNoteNumbers, processLastRunDate);
			
			// notes is null only when the query gave no row at all, so no row can have been
			// rejected and nothing but the footer is written.
			if (notes == null)
			{
				writeDeliveryNoteFooter(logOk, 0, errorsNoteNumbers.size());
				return;
			}
			
			// Index 0 holds the notes created and processed, index 1 the notes or lines that
			// failed during resolution.
			int[] result = importDeliveryNotesInfo(logOk, notes);
			noUpd = result[0];
			noErr = result[1];
			
			// Rows rejected while reading are logged after all resolved notes. Their counts are
			// still added to the resolution errors, so the footer shows both kinds together.
			if (errors != null && !errors.isEmpty())
			{
				noErr += errorsNoteNumbers.size();
				
				Iterator it = errors.iterator();
				
				while (it.hasNext())
				{
					// A null line leaves the product column blank; the error text comes from the
					// code the reading step stored in noOfLockers.
					writeDeliveryNoteLine(logOk, (PackingNote)it.next(), null);				
				}
			}			
			
			writeDeliveryNoteFooter(logOk, noUpd, noErr);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * Groups OUT_INTDELIV rows into PackingNotes keyed by shipment list number, each row adding
	 * one PackingNoteLine. The first null column on a row decides its code in noOfLockers: 1
	 * customer, 2 department, 3 product, 15 year, 16 week, 17 day, 18 amount. A rejected row drops
	 * the note collected so far under that number. A row whose number is already taken by another
	 * customer or department is rejected with code 4, and the note stays.
	 */
	@SuppressWarnings("boxing")
	private Hashtable getDeliveryNotesFromOUTTable(ArrayList errors, ArrayList errorsNoteNumbers, Timestamp processLastRunDate) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Hashtable notes = null;
		
		try
		{
			// The order by keeps all rows of one shipment list together, with customer, department
			// and product as the secondary keys.
			String sqlStatement = 
				"select O.SHIPMENTLIST_NUMBER,\r\n" + //$NON-NLS-1$
				"       O.CUSTOMER_NUMBER,\r\n" + //$NON-NLS-1$
				"       O.DEPARTMENT_NUMBER,\r\n" + //$NON-NLS-1$
				"       O.PRODUCT_NUMBER,\r\n" + //$NON-NLS-1$
				"       O.DELIVERY_YEAR,\r\n" + //$NON-NLS-1$
				"       O.DELIVERY_WEEK,\r\n" + //$NON-NLS-1$
				"       O.DELIVERY_DAY,\r\n" + //$NON-NLS-1$
				"       O.DELIVERED_AMOUNT\r\n" + //$NON-NLS-1$
				"  from OUT_INTDELIV O\r\n" + //$NON-NLS-1$
				" where O.TIMESTAMP > ?\r\n" +	 //$NON-NLS-1$
				" order by O.SHIPMENTLIST_NUMBER desc,\r\n" + //$NON-NLS-1$
				"          O.CUSTOMER_NUMBER,\r\n" + //$NON-NLS-1$
				"          O.DEPARTMENT_NUMBER,\r\n" + //$NON-NLS-1$
				"          O.PRODUCT_NUMBER"; //$NON-NLS-1$

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, processLastRunDate);
			rs = stmt.executeQuery();

			PackingNote pn;
			PackingNote pnNew;
			PackingNoteLine pnl;
			ArrayList lines;
			
			while (rs.next())
			{
				if (notes == null)
				{
					notes = new Hashtable();
				}
				
				int err = 0;
				
				// INPUT FROM TABLE
				String pnNumber = rs.getString(1);
				// A null customer or department number is stored as -999, so the row can still be
				// logged with a printable legacy number.
				long customerNumber = rs.getLong(2);
				if (rs.wasNull())
				{
					err = 1;
					customerNumber = -999;
				}
				long departmentNumber = rs.getLong(3);
				if (rs.wasNull())
				{
					// err == 0 ? x : err keeps the first code found, so a row missing both
					// customer and department reports 1, not 2.
					err = err == 0 ? 2 : err;
					departmentNumber = -999;
				}
				String productNumber = rs.getString(4);
				if (rs.wasNull())
				{
					err = err == 0 ? 3 : err;
				}
				int year = rs.getInt(5);
				if (rs.wasNull())
				{
					err = err == 0 ? 15 : err;
				}
				int week = rs.getInt(6);
				if (rs.wasNull())
				{
					err = err == 0 ? 16 : err;
				}
				int day = rs.getInt(7);
				if (rs.wasNull())
				{
					err = err == 0 ? 17 : err;
				}
				int deliveredAmount = rs.getInt(8);
				if (rs.wasNull())
				{
					err = err == 0 ? 18 : err;
					deliveredAmount = -999;
				}
				
				// A fresh note is built for every row. It becomes the note itself for a new
				// number, goes into errors for a rejected row, or is only a carrier for comparison
				// when its line is added to an existing note.
				pnNew = new PackingNote();
				pnNew.setReferenceNumber(pnNumber);
				// noOfLockers holds the row's outcome code from here on; importDeliveryNotesInfo
				// resets it to 0 before resolving.
				pnNew.setNoOfLockers(err);
				
				// Only legacy codes are filled in here. Customer and department IDs are looked up
				// later in importDeliveryNotesInfo.
				pnNew.setDistributionPoint(new DistributionPoint());
				pnNew.getDistributionPoint().setDepartment(new Department());
				pnNew.getDistributionPoint().getDepartment().setLegacyDepartmentCode(String.valueOf(departmentNumber));
				pnNew.getDistributionPoint().getDepartment().setCustomer(new Customer());
				pnNew.getDistributionPoint().getDepartment().getCustomer().setLegacyCustomerNumber(String.valueOf(customerNumber));
				
				if (err != 0)
				{
					// Any faulty row removes the whole note collected so far under its number,
					// including lines already gathered from earlier rows.
					if (notes.get(pnNumber) != null)
					{
						notes.remove(pnNumber);
					}
					// errorsNoteNumbers holds each rejected number once, so several bad rows of
					// one note count as one error in the footer.
					if (!errorsNoteNumbers.contains(pnNumber))
					{
						errorsNoteNumbers.add(pnNumber);
					}
					errors.add(pnNew);
					continue;					
				}
				
				// LOOKING FOR PACKING NOTE IN THE LIST
				pn = (PackingNote)notes.get(pnNumber);

				// PACKING NOTE IS NOT IN THE LIST - ADD NEW PACKING NOTE
				if (pn == null)
				{
					// Year, week and day come only from the first accepted row of a note; later
					// rows of the same number only add lines.
					pnNew.setYear(year);
					pnNew.setWeek(week);
					pnNew.setDayNumber(day);
					
					// The delivery date is derived from year, week and day. The day goes through
					// fromABSToJavaDayOfWeek to convert the staging day number into a Java day of
					// week. The same date also seeds the original and production dates, and the
					// production date is replaced with today during resolution.
					pnNew.setDeliveryDate(ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(day)));
					pnNew.setOriginalDate(pnNew.getDeliveryDate());
					pnNew.setProductionDate(pnNew.getDeliveryDate());
					
					pnl = new PackingNoteLine();
					pnl.setPackingNote(pnNew);
					// 'I' marks the line for insertion when the note is created.
					pnl.setDbFlag('I');
					
					pnl.setProduct(new Product());
					pnl.getProduct().setLegacyProductCode(productNumber);
					pnl.setDeliveredAmount(deliveredAmount);

					lines = new ArrayList();
					lines.add(pnl);
						
					pnNew.setAllPackingNoteLines(lines);
						
					notes.put(pnNumber, pnNew);
				}
				else
				{
					// PACKING NOTE IS NOT THE SAME
					if (!(pn.getDistributionPoint().getDepartment().getLegacyDepartmentCode().equals(pnNew.getDistributionPoint().getDepartment().getLegacyDepartmentCode()) &&
						pn.getDistributionPoint().getDepartment().getCustomer().getLegacyCustomerNumber().equals(pnNew.getDistributionPoint().getDepartment().getCustomer().getLegacyCustomerNumber())))
					{
						// Code 4: the row carries the same note number as an existing note but a
						// different customer or department. The row is reported and the note stays
						// intact.
						pnNew.setNoOfLockers(4);
						errors.add(pnNew);
						
						continue;
					}
						
					// THE SAME PACKING NOTE
					pnl = new PackingNoteLine();
					// The line belongs to the note already in the map, not to the temporary pnNew
					// built for this row.
					pnl.setPackingNote(pn);
					pnl.setDbFlag('I');
						
					pnl.setProduct(new Product());
					pnl.getProduct().setLegacyProductCode(productNumber);
					pnl.setDeliveredAmount(deliveredAmount);
						
					lines = pn.getAllPackingNoteLines();
					lines.add(pnl);
						
					pnNew.setAllPackingNoteLines(lines);
				}
			}
		}
		catch (Exception ex)
		{
			// An error ends the reading early, and the notes collected up to that point are still
			// returned.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return notes;
	}
	
	/**
	 * Resolves every collected note against the database, saves each valid note and logs one line
	 * per outcome. For each note it looks up the customer, department, first distribution point
	 * and route. It then checks the customer's product list and resolves each line's product,
	 * custom settings, bundle size and location before creating the note. It returns {notes
	 * created, errors}. A failed line counts as one error and is removed from its note, while the
	 * note still goes ahead with its remaining lines.
	 */
	@SuppressWarnings("boxing")
	private int[] importDeliveryNotesInfo(ScheduledProcessLogFile logOk, Hashtable notes) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtC = null;
		PreparedStatement stmtDep = null;
		PreparedStatement stmtDip = null;
		PreparedStatement stmtRoute = null;
		PreparedStatement stmtP = null;
		PreparedStatement stmtPS = null;
		PreparedStatement stmtPPSS = null;
		PreparedStatement stmtSDL = null;
		ResultSet rsC = null;
		ResultSet rsDep = null;
		ResultSet rsDip = null;
		ResultSet rsRoute = null;
		ResultSet rsP = null;
		ResultSet rsPS = null;
		ResultSet rsPPSS = null;
		ResultSet rsSDL = null;
		
		// Loaded once and used for every note whose standard delivery names no transport article.
		TransportArticle defTransportArticle = pdTransportArticle.getDefaultTransportArticle();
		
		int noUpd = 0;
		int noErr = 0;
		int count = 0;
		// These values are reused from one note to the next. -999 marks "no value" for plant
		// department, invoice unit and transport article.
		long customerID = -1;
		long depID = -1;
		long dipID = -1;
		long buID = -1;
		long plantDeptID = -1;
		long delPointID = -1;
		long transpArticleID = -1;
		long invoiceBUID = -1;
		long plantID = -1;
		long productID = -1;
		short occ = 0;
		String remark = null;
		String buCode = ""; //$NON-NLS-1$
		Iterator it;
		
		try
		{
			// The subquery returns the lowest invoice business unit among the customer's
			// activities, or null when the customer has none.
			stmtC = con.prepareStatement("select customer_id, defaultbusinessunit_id, plant_id, plantdepartment_id, \n" + //$NON-NLS-1$
										 "       (select min(ca.invoicebusinessunit_id) from customeractivities ca where customer.customer_id = ca.customer_id), \n" + //$NON-NLS-1$
										 "       businessunit.code \n" + //$NON-NLS-1$
										 "from customer, businessunit where legacycustomernumber = ? and defaultbusinessunit_id = businessunit_id"); //$NON-NLS-1$
			// Department is matched by customer ID and legacy code; more than one hit is reported
			// as an error rather than picked at random.
			stmtDep = con.prepareStatement("select department_id, plantdepartment_id, occupancy \n" + //$NON-NLS-1$
										   "from department d where customer_id = ? and legacydepartmentcode = ?"); //$NON-NLS-1$
			// The outer join keeps distribution points without a standard delivery of sequence 1.
			// Their plant department and transport article then come back null and fall back
			// further down.
			stmtDip = con.prepareStatement("select d.distributionpoint_id, d.remarkonpackingnote, d.deliverypoint_id, s.plantdepartment_id, s.transportarticle_id \n" + //$NON-NLS-1$
										   "from distributionpoint d left outer join standarddelivery s \n" + //$NON-NLS-1$
										   "                         on d.distributionpoint_id = s.distributionpoint_id and s.sequencenumber = 1\n" + //$NON-NLS-1$
										   "where department_id = ? \n" + //$NON-NLS-1$
										   "order by distributionpointnumber"); //$NON-NLS-1$
			// Matches the route on customer, delivery point and driving day; the note's day number
			// is used as the driving-day ID.
			stmtRoute = con.prepareStatement("select r.route_id, rs.stopnumber\n" + //$NON-NLS-1$
											 "from route r, routestop rs\n" + //$NON-NLS-1$
											 "where r.route_id = rs.route_id and rs.customer_id = ? and\n" + //$NON-NLS-1$
											 "      rs.deliverypoint_id = ? and r.drivingday_id = ?"); //$NON-NLS-1$
			// COALESCE returns the plant-specific packing sequence when a PLANTPRODUCTSETTINGS row
			// exists for this plant, and otherwise the product's own.
			stmtP = con.prepareStatement(
				"select P.PRODUCT_ID,\r\n" + //$NON-NLS-1$
				"       COALESCE(PPS.PACKINGSEQUENCE, P.PACKINGSEQUENCE),\r\n" + //$NON-NLS-1$
				"       P.PUTUPTYPE\r\n" + //$NON-NLS-1$
				"  from PRODUCT P\r\n" + //$NON-NLS-1$
				"  left outer join PLANTPRODUCTSETTINGS PPS\r\n" + //$NON-NLS-1$
				"    on P.PRODUCT_ID = PPS.PRODUCT_ID\r\n" + //$NON-NLS-1$
				"   and PPS.PLANT_ID = ?\r\n" + //$NON-NLS-1$
				" where P.LEGACYPRODUCTCODE = ?\r\n"); //$NON-NLS-1$
			// The per-product bundle size, last in the bundle-size fallback chain.
			stmtPS = con.prepareStatement("select ps.packingamount from productsize ps where ps.product_id = ? and ps.sizedefinition_id = ?"); //$NON-NLS-1$
			// The per-plant bundle size, checked before the per-product one.
			stmtPPSS = con.prepareStatement("select ppss.packingamount from plantproductsizesettings ppss \n" + //$NON-NLS-1$
											"where ppss.plant_id = ? and ppss.product_id = ? and ppss.sizedefinition_id = ?"); //$NON-NLS-1$
			// Finds the standard delivery line whose active range contains the delivery date, for
			// the same distribution point, product, size and finishing method.
			stmtSDL = con.prepareStatement("select SDL.STANDARDDELIVERYLINE_ID, SDL.LOCATION, SDL.REMARKFORPACKINGINSTRUCTIONS " + //$NON-NLS-1$
										   "from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP " + //$NON-NLS-1$
										   "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " + //$NON-NLS-1$
											 "AND PLPDP.DISTRIBUTIONPOINT_ID = ? " + //$NON-NLS-1$
											 "AND PLPDP.PRODUCT_ID = ? " + //$NON-NLS-1$
											 "AND PLPDP.SIZEDEFINITION_ID = ? " + //$NON-NLS-1$
											 "AND PLPDP.FINISHINGMETHOD_ID = ? " + //$NON-NLS-1$
											 "AND ? between SDL.DATEACTIVE AND SDL.DATEINACTIVE"); //$NON-NLS-1$
			
			PackingNote pn;
			ProductListPerCustomer plpc;
			
			// Hashtable key order is unspecified, so notes are processed and logged in no
			// particular order relative to the staging table.
			Enumeration e = notes.keys();
			
			while (e.hasMoreElements())
			{
				pn = (PackingNote)notes.get(e.nextElement());
				
				// Every note starts with packing-note status "10" and outcome code 0, whatever
				// code the reading step left on it.
				pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", session.getLocale())));  //$NON-NLS-1$//$NON-NLS-2$
				pn.setNoOfLockers(0);
				
				// CUSTOMER - CODE IS UNIQUE
				count = 0;
				stmtC.setString(1, pn.getDistributionPoint().getDepartment().getCustomer().getLegacyCustomerNumber());
				rsC = stmtC.executeQuery();
				
				// All rows are counted so that 0 or more than 1 can be rejected; when there are
				// several rows, the values of the last one remain in the variables but are not
				// used.
				while (rsC.next())
				{
					customerID = rsC.getLong(1);
					buID = rsC.getLong(2);
					plantID = rsC.getLong(3);

					plantDeptID = rsC.getLong(4);
					if (rsC.wasNull())
					{
						// -999 means the customer has no plant department, so none is set on the
						// customer below.
						plantDeptID = -999;
					}

					invoiceBUID = rsC.getLong(5);
					if (rsC.wasNull())
					{
						invoiceBUID = -999;
					}

		 			buCode = rsC.getString(6);
					
					count++;
				}
			
				// Code 5 when no customer has this legacy number, code 8 when more than one does.
				if (count == 0)
				{
					pn.setNoOfLockers(5);
					
					writeDeliveryNoteLine(logOk, pn, null);				
					noErr++;
					continue;
				}
				if (count > 1)
				{
					pn.setNoOfLockers(8);
					
					writeDeliveryNoteLine(logOk, pn, null);				
					noErr++;
					continue;
				}
				
				// The process business unit is set before the department lookup, so every later
				// error line can print its code.
				pn.setProcessBU(new BusinessUnit(buID));
				pn.getProcessBU().setPlant(new Plant(plantID));
				pn.getProcessBU().setCode(buCode);
				// The invoice unit is set to the default unit here and overwritten with the
				// minimum invoice unit further down when the customer has activities.
				pn.setInvoiceBU(new BusinessUnit(buID));
				pn.getDistributionPoint().getDepartment().getCustomer().setID(customerID);
				
				// Only a real plant department is attached to the customer; it is one of the
				// fallbacks for the note's plant department.
				if (plantDeptID != -999)
				{
					pn.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(new PlantDepartment(plantDeptID));					
				}
				
				// DEPARTMENT - CODE IS UNIQUE
				count = 0;
				// plantDeptID is overwritten here with the department's own value; the customer's
				// value is already kept on the customer object.
				stmtDep.setLong(1, customerID);
				stmtDep.setString(2, pn.getDistributionPoint().getDepartment().getLegacyDepartmentCode());
				rsDep = stmtDep.executeQuery();
				
				while (rsDep.next())
				{
					depID = rsDep.getLong(1);

					plantDeptID = rsDep.getLong(2);
					if (rsDep.wasNull())
					{
						plantDeptID = -999;
					}

					occ = rsDep.getShort(3);
					
					count++;
				}
			
				// Code 6 when the department is not found for this customer, code 9 when the
				// legacy code matches more than one department.
				if (count == 0)
				{
					pn.setNoOfLockers(6);
					
					writeDeliveryNoteLine(logOk, pn, null);				
					noErr++;
					continue;
				}
				
				if (count > 1)
				{
					pn.setNoOfLockers(9);
					
					writeDeliveryNoteLine(logOk, pn, null);				
					noErr++;
					continue;
				}
				
				pn.getDistributionPoint().getDepartment().setID(depID);
				if (plantDeptID != -999)
				{
					pn.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(plantDeptID));					
				}
				
				// DISTRIBUTIONPOINT - CHOICE FIRST BY SORTING DISTRIBPOINTNUMBER
				count = 0;
				stmtDip.setLong(1, depID);
				rsDip = stmtDip.executeQuery();
			
				// Only the first row is used, which is the distribution point with the lowest
				// distributionpointnumber under the query's order.
				if (rsDip.next())
				{
					dipID = rsDip.getLong(1);
					remark = rsDip.getString(2);
					delPointID = rsDip.getInt(3);
					
					plantDeptID = rsDip.getLong(4);
					if (rsDip.wasNull())
					{
						plantDeptID = -999;
					}

					transpArticleID = rsDip.getLong(5);
					if (rsDip.wasNull())
					{
						transpArticleID = -999;
					}
					
					count++;
				}
			
				// Code 7: the department has no distribution point at all.
				if (count == 0)
				{
					pn.setNoOfLockers(7);
					
					writeDeliveryNoteLine(logOk, pn, null);				
					noErr++;
					continue;
				}
				
				pn.getDistributionPoint().setID(dipID);
				// Production is set to today, replacing the delivery date copied in while the rows
				// were read.
				pn.setProductionDate(Date.valueOf(LocalDate.now()));
				pn.setRemark(remark);
				pn.setDeliveryPoint(new DeliveryPoint(delPointID));

				// Plant department precedence: standard delivery, then department, then customer,
				// then the plant's default. For example, with no standard-delivery value and no
				// department value but a customer value, the customer's plant department is used.
				if (plantDeptID != -999)
				{
					pn.setPlantDepartment(new PlantDepartment(plantDeptID));										
				}					
				else
				{
					if (pn.getDistributionPoint().getDepartment().getPlantDepartment() != null)
					{
						pn.setPlantDepartment(pn.getDistributionPoint().getDepartment().getPlantDepartment());					
					}
					else if (pn.getDistributionPoint().getDepartment().getCustomer().getPlantDepartment() != null)
					{
						pn.setPlantDepartment(pn.getDistributionPoint().getDepartment().getCustomer().getPlantDepartment());					
					}
					else
					{
						pn.setPlantDepartment(pdPlantDepartment.getDefaultPlantDepartment(plantID));					
					}
				}
				
				// A standard-delivery transport article wins; otherwise the default loaded before
				// the loop is used.
				if (transpArticleID != -999)
				{
					pn.setTransportArticle(new TransportArticle(transpArticleID));										
				}					
				else
				{
					pn.setTransportArticle(defTransportArticle);					
				}
				
				pn.setProcessBU(new BusinessUnit(buID));
				pn.getProcessBU().setPlant(new Plant(plantID));
				pn.getProcessBU().setCode(buCode);
				// Fixed values for every imported note: origin 9, not straight-even-return, no
				// consignment note, not clean return and no corrected note number.
				pn.setOrigin(9);
				pn.setStraightEvenReturn(false);
				pn.setOccupancy(occ);
				pn.setConsignmentNoteID(-1);
				pn.setCleanReturn(false);
				pn.setCorrectedNoteNumber(0);

				// ROUTE and StopNumber
				stmtRoute.setLong(1, customerID);
				// The delivery point is the one of the chosen distribution point.
				stmtRoute.setLong(2, delPointID);
				stmtRoute.setInt(3, pn.getDayNumber());
				rsRoute = stmtRoute.executeQuery();
			
				// Only the first matching route stop is taken; when none matches, the note keeps
				// no route and no stop number.
				if (rsRoute.next())
				{
					pn.setRoute(new Route(rsRoute.getLong(1)));
					pn.setStopNumber(rsRoute.getInt(2));
				}
				
				// Overrides the default business unit set earlier as invoice unit, but only when
				// the customer has activities.
				if (invoiceBUID != -999)
				{
					pn.setInvoiceBU(new BusinessUnit(invoiceBUID));
				}
				
				// The customer's product list valid on the delivery date. An empty list rejects
				// the whole note with code 10, before any line is looked at.
				List<ProductListPerCustomer> plpcs = pdProductListPerCustomer.getCollection(null, customerID, false, false, false, false, pn.getDeliveryDate());
				
				if ((plpcs == null) || plpcs.isEmpty())
				{
					pn.setNoOfLockers(10);
					
					writeDeliveryNoteLine(logOk, pn, null);				
					noErr++;
					continue;
				}
				
				//PACKING NOTE LINE
				PackingNoteLine pnl;
				
				it = pn.getAllPackingNoteLines().iterator();
				while (it.hasNext())
				{
					pnl = (PackingNoteLine)it.next();
					String productLegacyCode = pnl.getProduct().getLegacyProductCode();
					
					// PRODUCT
					count = 0;
					// The plant ID selects the plant-specific packing sequence in the outer join.
					stmtP.setLong(1, plantID);
					stmtP.setString(2, productLegacyCode);
					rsP = stmtP.executeQuery();
					
					while (rsP.next())
					{
						productID = rsP.getLong(1);
						// Packing sequence from PlantProductSettings first with fallback to the product's one
						pnl.setPackingSequence(rsP.getInt(2));
						pnl.setPutUpType(rsP.getInt(3));
						count++;
					}
				
					// Code 11 when no product has the legacy code, code 12 when several do. The
					// line is logged with its product code and removed from the note, while the
					// note goes on with its other lines.
					if (count != 1)
					{
						pn.setNoOfLockers(count == 0 ? 11 : 12);
						
						writeDeliveryNoteLine(logOk, pn, pnl);				
						noErr++;
						
						it.remove();
						continue;
					}
					
					// Replaces the product with one that carries the resolved ID and keeps the
					// legacy code for the log line.
					pnl.setProduct(new Product(productID));
					pnl.getProduct().setLegacyProductCode(productLegacyCode);
					
					// SIZE
					long sizeDefinitionID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// The size is always the definition with code "-"; when it is not found, the
					// line keeps no size definition.
					if (sizeDefinitionID > 0)
					{
						pnl.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
					}
					
					// FINISHINGMETHOD - always STD
					long finishingMethodID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", "STD"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					// The finishing method is always the definition with code "STD", looked up the
					// same way.
					if (finishingMethodID > 0)
					{
						pnl.setFinishingMethod(new FinishingMethod(finishingMethodID));
					}
					
					// There is no break, so when several product-list entries match on product,
					// size and finishing method, the last one decides the custom values.
					Iterator itp = plpcs.iterator();
					// to load info from custom list, which can contain custom code (artikelcode) and custom bundle size
					while (itp.hasNext())
					{
						plpc =  (ProductListPerCustomer)itp.next();
						if (plpc.getProduct().getID() == productID &&
							plpc.getSizeDefinition().getID() == sizeDefinitionID &&
							plpc.getFinishingMethod().getID() == finishingMethodID)
						{
							pnl.setCustomCode(plpc.getCustomCode());
							pnl.setCustomDesc(plpc.getCustomDescription());
							pnl.setBundleQty(plpc.getCustomBundleSize());
							// A specific put-up type of 0 means "none", so the product's put-up
							// type read above is kept.
							if ( plpc.getSpecificPutUpType() != 0 ) { 
								pnl.setPutUpType(plpc.getSpecificPutUpType());
							}
						}
					}
					
					// The whole delivered amount is taken as the amount to be delivered, and the
					// line gets origin 9 like its note.
					pnl.setToBeDeliveredAmount(pnl.getDeliveredAmount());
					pnl.setOrigin(9);

					// USUAL BUNDLE SIZE for PRODUCT/SIZE
					if (pnl.getBundleQty() == 0)
					{
						// Bundle quantity fallback: custom list, then plant product size settings,
						// then product size, each consulted only while the quantity is still 0.
						// For example, custom 0 and no plant row, with a product size of 10, gives
						// 10.
						stmtPPSS.setLong(1, plantID);
						stmtPPSS.setLong(2, pnl.getProduct().getID());
						stmtPPSS.setLong(3, pnl.getSizeDefinition().getID());
						rsPPSS = stmtPPSS.executeQuery();
						if (rsPPSS.next())
						{
							pnl.setBundleQty(rsPPSS.getInt(1));
						}
					}
					
					if (pnl.getBundleQty() == 0)
					{
						stmtPS.setLong(1, pnl.getProduct().getID());
						stmtPS.setLong(2, pnl.getSizeDefinition().getID());
						rsPS = stmtPS.executeQuery();
						if (rsPS.next())
						{
							pnl.setBundleQty(rsPS.getInt(1));
						}
					}
					
					// LOCATION
					stmtSDL.setLong(1, pn.getDistributionPoint().getID());
					// Location and packing remark come from the first active standard delivery
					// line. With no match, both stay unset.
					stmtSDL.setLong(2, pnl.getProduct().getID());
					stmtSDL.setLong(3, pnl.getSizeDefinition().getID());
					stmtSDL.setLong(4, pnl.getFinishingMethod().getID());
					stmtSDL.setDate(5, pn.getDeliveryDate());
					rsSDL = stmtSDL.executeQuery();
					if (rsSDL.next())
					{
						pnl.setLocation(rsSDL.getString(2));
						pnl.setRemarkForPackingInstructions(rsSDL.getString(3));
					} 					
				}				
				
				try
				{
					// Code 0 makes each success line print the "new" text without an error label.
					pn.setNoOfLockers(0);
					
					// Creation and processing run together in a separate committed transaction, so
					// one note that fails does not undo the notes already saved.
					runThroughProxy(this).createAndProcessPackingNote(logOk, plantID, pn);
					
					Iterator i = pn.getAllPackingNoteLines().iterator();
					while (i.hasNext())
					{
						writeDeliveryNoteLine(logOk, pn, (PackingNoteLine)i.next());				
					}
					
					// Counts notes, not lines; every line of a saved note is still logged on its
					// own.
					noUpd++;
					
					continue;
				}
				catch(ServerArchipelException ex)
				{
					// Only ServerArchipelException is caught here, so the note is logged with code
					// 99 and the loop goes on. Any other exception reaches the outer catch and
					// ends the loop for the remaining notes.
					ExceptionHandlerServer.addToLog(ex.getMessage(), true);
					pn.setNoOfLockers(99);
					
					writeDeliveryNoteLine(logOk, pn, null);				
					noErr++;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// All eight statement and result pairs are closed here, whether the loop finished or
			// failed.
			DbUtils.close(rsC, stmtC);
			DbUtils.close(rsDep, stmtDep);
			DbUtils.close(rsDip, stmtDip);
			DbUtils.close(rsRoute, stmtRoute);	
			DbUtils.close(rsP, stmtP);
			DbUtils.close(rsPS, stmtPS);
			DbUtils.close(rsPPSS, stmtPPSS);	
			DbUtils.close(rsSDL, stmtSDL);	
		}
		
		int[] result = new int[2];
		result[0] = noUpd;
		result[1] = noErr;
		
		return result;
	}
	
	/**
	 * Public and annotated REQUIRES_NEW with doCommit, and called through runThroughProxy(this).
	 * The note is created first so that it has an ID, and that ID is then given to
	 * PackingNoteProcessor together with the plant. Any exception from either step goes back to
	 * importDeliveryNotesInfo, which logs code 99.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void createAndProcessPackingNote (ScheduledProcessLogFile logOk, long plantID, PackingNote pn) throws ServerArchipelException
	{
		pdPackingNote.create(pn);
		
		try
		{
			Main.getBean(PackingNoteProcessor.class).process(pn.getID(), new Plant(plantID), false, true);
		}
		catch (ServerArchipelException ex)
		{
			throw ex;
		}

	}
	
	/**
	 * Turns a packing-note outcome code into its message: 0 is the "new" text and 99 the
	 * unexpected-exception text. Codes without a branch give an empty string.
	 */
	private String getErrorMessageDeliveryNote(int err)
	{
		return
			err == 0 ? res.getString("msg_New") : //$NON-NLS-1$
			err == 1 ? res.getString("msg_16") : //$NON-NLS-1$
			err == 2 ? res.getString("msg_17") : //$NON-NLS-1$
			err == 3 ? res.getString("msg_18") : //$NON-NLS-1$
			err == 4 ? res.getString("msg_19") : //$NON-NLS-1$
			err == 5 ? res.getString("msg_20") : //$NON-NLS-1$
			err == 6 ? res.getString("msg_21") : //$NON-NLS-1$
			err == 7 ? res.getString("msg_22") : //$NON-NLS-1$
			err == 8 ? res.getString("msg_23") : //$NON-NLS-1$
			err == 9 ? res.getString("msg_24") : //$NON-NLS-1$
			err == 10 ? res.getString("msg_25") : //$NON-NLS-1$
			err == 11 ? res.getString("msg_26") : //$NON-NLS-1$
			err == 12 ? res.getString("msg_27") : //$NON-NLS-1$
			err == 13 ? res.getString("msg_28") : //$NON-NLS-1$
			err == 14 ? res.getString("msg_29") : //$NON-NLS-1$
			err == 15 ? res.getString("msg_30") : //$NON-NLS-1$
			err == 16 ? res.getString("msg_31") : //$NON-NLS-1$
			err == 17 ? res.getString("msg_32") : //$NON-NLS-1$
			err == 18 ? res.getString("msg_33") : //$NON-NLS-1$
			err == 99 ? res.getString("msg_UNEXPECTED_EXCEPTION") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Same layout as the contact-person header, with more columns: business unit, reference, note
	 * number, customer, department, year, week, day and product. The widths must match
	 * writeDeliveryNoteLine.
	 */
	private void writeDeliveryNoteHeader (ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip)
		throws Exception
	{
		logOk.addMessageLinePlusNewLine(res.getString("msg_34"));
		logOk.addMessageLinePlusNewLine(res.getString("msg_4") + " " + latestTimestamp); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (skip)
		{
			logOk.addMessageLinePlusNewLine(res.getString("msg_5")); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
		}
		else
		{
			logOk.addMessageLinePlusNewLine("");  //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_6"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_35"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_36"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_7"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_37"), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_38"), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_39"), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_40"), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_41"), 14, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_9"), 8, ' ')); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_10"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_42"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_42"), 10, ' ')); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-')); //$NON-NLS-1$
		}		
	}

	/**
	 * Prints the created and error counts under a 130-dash rule and leaves two blank lines before
	 * the next section.
	 */
	private void writeDeliveryNoteFooter (ScheduledProcessLogFile logOk, int noUpd, int noErr)
		throws Exception
	{
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-')); //$NON-NLS-1$
		logOk.addMessageLinePlusNewLine(res.getString("msg_43") + " " + noUpd); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(res.getString("msg_13") + " " + noErr); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
		logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
	}
	
	/**
	 * Formats one packing-note row. A missing process business unit prints the word null. The
	 * error label appears for any code above 0, and the product column stays blank when no line is
	 * given.
	 */
	private void writeDeliveryNoteLine (ScheduledProcessLogFile logOk, PackingNote pn, PackingNoteLine pnl) throws ServerArchipelException
	{
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim((pn.getProcessBU() == null ? "null" : pn.getProcessBU().getCode()), 10, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(pn.getReferenceNumber(), 10, ' ') + " " + //$NON-NLS-1$
										ABSStringUtils.rightPadAndTrim(String.valueOf(pn.getNoteNumber()), 10, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(pn.getDistributionPoint().getDepartment().getCustomer().getLegacyCustomerNumber(), 10, ' ') + " " +  //$NON-NLS-1$
										ABSStringUtils.rightPadAndTrim(pn.getDistributionPoint().getDepartment().getLegacyDepartmentCode(), 5, ' ') + " " +  //$NON-NLS-1$
										ABSStringUtils.rightPadAndTrim(String.valueOf(pn.getYear()), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(String.valueOf(pn.getWeek()), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(String.valueOf(pn.getDayNumber()), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										((pnl != null) ? (ABSStringUtils.rightPadAndTrim(pnl.getProduct().getLegacyProductCode(), 14, ' ') + " ") : //$NON-NLS-1$
												(ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " ")) + //$NON-NLS-1$ //$NON-NLS-2$
										(pn.getNoOfLockers() > 0 ? (res.getString("msg_Error") + ": ") : "") + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										getErrorMessageDeliveryNote(pn.getNoOfLockers()));
	} 
	
	/**
	 * Imports wearers changed in OUT_WEARERS since the last run. Each wearer is saved in its own
	 * transaction, and the footer reports added, updated and failed counts.
	 */
	private void importWearers(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip, 
							   Timestamp processLastRunDate) throws ServerArchipelException 
	{
		@SuppressWarnings("unused") 
		Connection con = Transaction.getConnection();
		@SuppressWarnings("unused") 
		long userID = session.getSysUserProfile().getID();
		int noAdd = 0;
		int noUpd = 0;
		int noErr = 0;
		ArrayList wearers = null;
		
		try
		{
			writeWearerHeader(logOk, latestTimestamp, skip);
			if (skip)
			{
				return;
			}

			wearers = getWearersFromOUTTable(processLastRunDate);
			
			// No staging rows at all: only the footer with zero counts is written.
			if (wearers == null)
			{
				writeWearerFooter(logOk, 0, 0, 0);
				return;
			}
			
			// Index 0 holds the added wearers, index 1 the updated ones and index 2 the errors,
			// filled by processWearer.
			int[] result = importWearersInfo(logOk, wearers);
			noAdd = result[0];
			noUpd = result[1];
			noErr = result[2];
			
			writeWearerFooter(logOk, noAdd, noUpd, noErr);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * Reads changed OUT_WEARERS rows into Wearer objects, each with exactly one employment of
	 * sequence 1 that carries only codes: department number, function code, delivery point code
	 * and locker. The inner join on GENDER drops staging rows whose SEX code has no gender, so
	 * they are neither imported nor logged. It returns null when no row matched.
	 */
	private ArrayList getWearersFromOUTTable(Timestamp processLastRunDate) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList wearers = null;
		ArrayList employments;
		
		try
		{
			String sqlStatement = 
				"select W.CUSTOMER_NUMBER, W.WEARER_NUMBER, W.NAME, W.SHORT_NAME, W.ADMIN_NUMBER,\n" +
				   "       G.GENDER_ID, G.CODE, SUBSTR(W.REMARK, 1, 80), W.DEPARTMENT_NUMBER, W.USER_GROUP,\n" + //$NON-NLS-1$ //$NON-NLS-2$
				   "       W.DELIVERY_POINT, W.LOCKER, W.CUPBOARD\n" + //$NON-NLS-1$ //$NON-NLS-2$
				   "  from OUT_WEARERS W, GENDER G\n" + //$NON-NLS-1$ //$NON-NLS-2$
				   " where W.TIMESTAMP > ?\n" + //$NON-NLS-1$ //$NON-NLS-2$
				   "   and W.SEX = G.CODE\n" + //$NON-NLS-1$ //$NON-NLS-2$
				   " order by W.CUSTOMER_NUMBER, W.WEARER_NUMBER\n"; //$NON-NLS-1$ //$NON-NLS-2$

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, processLastRunDate);
			rs = stmt.executeQuery();

			WearerEmployment we;
			
			while (rs.next())
			{
				if (wearers == null)
				{
					wearers = new ArrayList();
				}
				
				Wearer w = new Wearer();
				w.setCustomer(new Customer());
				w.getCustomer().setNumber(rs.getLong(1));
				w.setWearerNumber(rs.getLong(2));
				w.setFullName(rs.getString(3));
				// The full name is used as the emblem name too; the update path writes it to both
				// columns as well.
				w.setEmblemName(rs.getString(3));
				w.setSearchName(rs.getString(4));
				
				// When the staging short name is null, the search name is the upper-cased full
				// name cut to 20 characters; a 25-character name, for example, keeps its first 20.
				if (w.getSearchName() == null)
				{
					String name = w.getFullName().toUpperCase();
					
					w.setSearchName(name.substring(0, Math.min(name.length(), 20)));
				}
				
				w.setCustomerEmployeeNumber(rs.getString(5));
				w.setGender(new Gender(rs.getLong(6)));
				w.getGender().setCode(rs.getString(7));
				// A new wearer is active from today until the application's maximum date.
				w.setDateActive(Date.valueOf(LocalDate.now()));
				w.setDateInactive(ABSDateUtils.getABSMaxDate());
				w.setRemark(rs.getString(8));
				
				// EMPLOYMENTS
				we = new WearerEmployment();
				we.fillDefaultValues();
				we.setWearer(w);
				employments = new ArrayList();
				employments.add(we);
				w.setWearerEmployments(employments);
				we.setSequenceNumber((short)1);
				
				we.setDistributionPoint(new DistributionPoint());
				we.getDistributionPoint().setDepartment(new Department());
				// Only the department number is known here; processWearer looks up the department
				// and its first distribution point.
				we.getDistributionPoint().getDepartment().setNumber(rs.getLong(9));
				
				we.setWearerFunction(new WearerFunction());
				we.getWearerFunction().setCode(rs.getString(10));
				
				we.setDeliveryPoint(new DeliveryPoint());
				we.getDeliveryPoint().setCode(rs.getString(11));
				
				// When the LOCKER column is set it is the locker and CUPBOARD is its bank.
				if (rs.getString(12) != null)
				{
					we.setLocker(new Locker());
					we.getLocker().setLocker(rs.getString(12));
					we.getLocker().setBank(rs.getString(13));
				}

				// With only CUPBOARD set, the cupboard value becomes the locker and the bank stays
				// null, so processWearer looks it up with the no-bank statement.
				if (we.getLocker() == null && rs.getString(13) != null)
				{
					we.setLocker(new Locker());
					we.getLocker().setLocker(rs.getString(13));
					we.getLocker().setBank(rs.getString(12));
				}
					
				wearers.add(w);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return wearers;
	}
	
	/**
	 * Returns the counts array {added, updated, errors}, which processWearer fills in place for
	 * each wearer.
	 */
	private int[] importWearersInfo(ScheduledProcessLogFile logOk, ArrayList wearers) throws ServerArchipelException 
	{
		int[] counts = {0, 0, 0};
		
		Iterator it = wearers.iterator();
		while (it.hasNext())
		{
			Wearer w = (Wearer)it.next();
			
			// Each wearer gets its own committed transaction through the proxy, so a failure stays
			// with that wearer.
			runThroughProxy(this).processWearer(counts, w, logOk);
		}
		
		return counts;
	}
	
	/**
	 * Public and annotated REQUIRES_NEW with doCommit, so each wearer commits separately. It
	 * resolves the customer, delivery point, function, department and locker, then tries to create
	 * the wearer. On a unique-constraint clash it updates the existing wearer, its employment of
	 * sequence 1 and the employment link. Outcome codes in minWearerEmploymentSeq: 0 added, 1
	 * updated, 2 customer, 3 department, 4 locker missing, 5 locker taken, 6 locker status 3, 9
	 * existing wearer not found.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void processWearer(int[] counts, Wearer w, ScheduledProcessLogFile logOk) throws ServerArchipelException 
	{
		final int NRADD = 0;
		final int NRUPD = 1;
		final int NRERR = 2;
		// Every update in this method is stamped with this user ID.
		final long sysUserID = session.getSysUserProfile().getID();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtC = null;
		PreparedStatement stmtD = null;
		PreparedStatement stmtL = null;
		PreparedStatement stmtBL = null;
		PreparedStatement stmtW = null;
		PreparedStatement stmtUpdW = null;
		PreparedStatement stmtUpdWE = null;
		PreparedStatement stmtUpdWE_Link = null;
		
		ResultSet rsC = null;
		ResultSet rsD = null;
		ResultSet rsL = null;
		ResultSet rsW = null;
		
		try
		{
			// The two subqueries resolve the staging delivery point code and function code within
			// this customer; either comes back null when unknown. Column 5 is a constant that is
			// read and ignored.
			stmtC = con.prepareStatement("select customer_id, customer.lockermanagement, defaultbusinessunit_id, businessunit.code, \n" + //$NON-NLS-1$
										 "       1, \n" + //$NON-NLS-1$
										 "       (select d.deliverypoint_id from deliverypoint d where d.customer_id = customer.customer_id and d.code = ?),\n" + //$NON-NLS-1$
										 "       (select wf.wearerfunction_id from wearerfunction wf where wf.customer_id = customer.customer_id and wf.code = ?) \n" + //$NON-NLS-1$
										 "from customer, businessunit where customer.customernumber = ? and defaultbusinessunit_id = businessunit_id"); //$NON-NLS-1$
			// Joins the department with its distribution points; only the first row, the one with
			// the lowest distributionpointnumber, is used.
			stmtD = con.prepareStatement("select dep.department_id, dip.distributionpoint_id, dip.deliverypoint_id \n" + //$NON-NLS-1$
										 "from department dep, distributionpoint dip\n" + //$NON-NLS-1$
										 "where dep.department_id = dip.department_id and dep.customer_id = ? and dep.departmentnumber = ?\n" + //$NON-NLS-1$
										 "order by dip.distributionpointnumber"); //$NON-NLS-1$
			// lockerW is -1 for status 1, the lowest wearer number holding the locker for status
			// 2, and null for any other status. The with-bank form matches the bank exactly.
			stmtBL = con.prepareStatement("select l.locker_id, l.lockerstatus, \n" + //$NON-NLS-1$
										 "        (case when l.lockerstatus = 1 then -1\n" + //$NON-NLS-1$
										 "              when l.lockerstatus = 2 then (select min(w.wearernumber) from wearer w, weareremployment we \n" + //$NON-NLS-1$
										 "                                            where w.wearer_id = we.wearer_id and we.locker_id = l.locker_id)\n" + //$NON-NLS-1$
										 "              end ) lockerW \n" + //$NON-NLS-1$
										 "from locker l where l.customer_id = ? and l.deliverypoint_id = ? and bank = ? and locker = ?"); //$NON-NLS-1$
			// Same as stmtBL, but used for lockers given without a bank, so it matches rows whose
			// bank is null or a single blank.
			stmtL = con.prepareStatement("select l.locker_id, l.lockerstatus, \n" + //$NON-NLS-1$
										 "        (case when l.lockerstatus = 1 then -1\n" + //$NON-NLS-1$
										 "              when l.lockerstatus = 2 then (select min(w.wearernumber) from wearer w, weareremployment we \n" + //$NON-NLS-1$
										 "                                            where w.wearer_id = we.wearer_id and we.locker_id = l.locker_id)\n" + //$NON-NLS-1$
										 "              end ) lockerW \n" + //$NON-NLS-1$
										 "from locker l where l.customer_id = ? and l.deliverypoint_id = ? and nvl(bank, ' ') = ' ' and locker = ?"); //$NON-NLS-1$
			// Finds the existing wearer and its employment of sequence 1 when the create hits a
			// unique constraint.
			stmtW = con.prepareStatement("select w.wearer_id, we.weareremployment_id\n" + //$NON-NLS-1$
										 "from wearer w, weareremployment we\n" + //$NON-NLS-1$
										 "where w.wearer_id = we.wearer_id and w.customer_id = ? and w.wearernumber = ? and we.sequencenumber = 1"); //$NON-NLS-1$
			stmtUpdW = con.prepareStatement("update wearer \n" + //$NON-NLS-1$
											 "set fullname = ?, emblemname = ?, searchname = ?, customeremployeenumber = ?, sex = ?, remark = ?\n" + //$NON-NLS-1$
											 ", systemuser_id = ?, timestamp = ? where wearer_id = ?"); //$NON-NLS-1$
			stmtUpdWE = con.prepareStatement("update weareremployment \n" + //$NON-NLS-1$
											 "set distributionpoint_id = ?, wearerfunction_id = ?, deliverypoint_id = ?, locker_id = ? \n" + //$NON-NLS-1$
											 ", systemuser_id = ?, timestamp = ? where weareremployment_id = ?"); //$NON-NLS-1$
			// Keeps the employment link's distribution point and name columns in step with the
			// updated wearer.
			stmtUpdWE_Link = con.prepareStatement("update weareremployment_link    set distributionpoint_link_id = ?,        wearername                = ?,        wearersearchname          = ? , systemuser_id = ?, timestamp = ?  where weareremployment_id       = ? "); //$NON-NLS-1$
			
			// Only the single employment built by getWearersFromOUTTable is handled.
			WearerEmployment we = w.getWearerEmployments().get(0);
			
			stmtC.setString(1, we.getDeliveryPoint().getCode());
			stmtC.setString(2, we.getWearerFunction().getCode());
			stmtC.setLong(3, w.getCustomer().getNumber());
			rsC = stmtC.executeQuery();

			// Code 2: no customer with this number, or none whose default business unit exists.
			if (!rsC.next())
			{
				w.setMinWearerEmploymentSeq(2);

				writeWearerLine(logOk, w);				
				counts[NRERR]++;
				return;
			}
			
			w.getCustomer().setID(rsC.getLong(1));
			// Locker management is on only when the column holds "Y"; it decides below whether an
			// unknown locker is an error or gets created.
			w.getCustomer().setLockerManagement("Y".equals(rsC.getString(2))); //$NON-NLS-1$
			w.getCustomer().setDefaultBU(new BusinessUnit(rsC.getLong(3)));
			w.getCustomer().getDefaultBU().setCode(rsC.getString(4));

			rsC.getLong(5);

			// A known delivery point code sets the ID here; otherwise the distribution point's
			// delivery point is used further down.
			long weDelPointID = rsC.getLong(6);
			if (!rsC.wasNull())
			{
				we.getDeliveryPoint().setID(weDelPointID);				
			}			

			// Create the wearer function for the customer when its code is not known yet
			if (we.getWearerFunction().getCode() == null)
			{
				// No function code means the employment gets no function, and the update path then
				// writes null for it.
				we.setWearerFunction(null);
			}
			else
			{
				long wfID = rsC.getLong(7);
				if (!rsC.wasNull())
				{
					we.getWearerFunction().setID(wfID);
				}
				else // create new wearerfunction
				{
					// An unknown function code is created for this customer, with the code also
					// used as its description.
					we.getWearerFunction().setCustomer(new Customer(w.getCustomer().getID()));
					we.getWearerFunction().setDescription(we.getWearerFunction().getCode());
					
					pdWearerFunction.createInfo(we.getWearerFunction());					
				}
			}

			stmtD.setLong(1, w.getCustomer().getID());
			stmtD.setLong(2, we.getDistributionPoint().getDepartment().getNumber());
			rsD = stmtD.executeQuery();

			// Code 3: the department number has no department with a distribution point for this
			// customer.
			if (!rsD.next())
			{
				w.setMinWearerEmploymentSeq(3);

				writeWearerLine(logOk, w);				
				counts[NRERR]++;
				return;
			}
			
			we.getDistributionPoint().getDepartment().setID(rsD.getLong(1));
			we.getDistributionPoint().setID(rsD.getLong(2));
			
			// An ID below 1 means the delivery point code was not found, so the first distribution
			// point's delivery point is taken instead.
			if (we.getDeliveryPoint().getID() < 1)
			{
				we.getDeliveryPoint().setID(rsD.getLong(3));
			}
			
			if (we.getLocker() != null)
			{
				// Choosing the statement by bank keeps a locker number that occurs in several
				// banks from matching the wrong one.
				if (we.getLocker().getBank() != null)
				{
					stmtBL.setLong(1, w.getCustomer().getID());
					stmtBL.setLong(2, we.getDeliveryPoint().getID());
					stmtBL.setString(3, we.getLocker().getBank());
					stmtBL.setString(4, we.getLocker().getLocker());
					rsL = stmtBL.executeQuery();					
				}
				else
				{
					stmtL.setLong(1, w.getCustomer().getID());
					stmtL.setLong(2, we.getDeliveryPoint().getID());
					stmtL.setString(3, we.getLocker().getLocker());
					rsL = stmtL.executeQuery();					
				}

				boolean lockerExists = rsL.next();

				if (!lockerExists)
				{
					// Code 4: the locker is unknown and the customer manages lockers, so the
					// wearer is rejected rather than given a new locker.
					if (w.getCustomer().isLockerManagement())
					{
						w.setMinWearerEmploymentSeq(4);
						
						writeWearerLine(logOk, w);				
						counts[NRERR]++;
						return;
					}

					// Without locker management an unknown locker is created at the employment's
					// delivery point, already in status 2.
					we.getLocker().setCustomer(new Customer(w.getCustomer().getID()));
					we.getLocker().setDeliveryPoint(new DeliveryPoint(we.getDeliveryPoint().getID()));
					we.getLocker().setLockerStatus((short)2);
						
					pdLocker.createInfo(we.getLocker());
				}
				else
				{
					we.getLocker().setID(rsL.getLong(1));
					
					// locker in status 2 is already taken by another wearer
					if (rsL.getShort(2) == 2 &&
						rsL.getLong(3) != w.getWearerNumber())
					{
						// Code 5: the locker is in status 2 and the lowest wearer number holding
						// it differs from this wearer's, for example a holder 100 against an
						// incoming wearer 200.
						w.setMinWearerEmploymentSeq(5);
						
						writeWearerLine(logOk, w);				
						counts[NRERR]++;
						return;
					}

					if (rsL.getShort(2) == 3)
					{
						// Code 6: the locker is in status 3 and cannot be assigned.
						w.setMinWearerEmploymentSeq(6);
						
						writeWearerLine(logOk, w);				
						counts[NRERR]++;
						return;
					}
					
					// An existing locker in status 1, or already held by this same wearer, is set
					// to status 2.
					pdLocker.updateColumn("LOCKER", "LOCKERSTATUS", we.getLocker().getID(), 2); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			
			// Once a locker is set, the employment keeps the locker only and drops the delivery
			// point, so the update below writes null for the delivery point.
			if (we.getLocker() != null && we.getDeliveryPoint() != null)
			{
				we.setDeliveryPoint(null);
			}
			
			try
			{
				// Create is tried first; an existing wearer surfaces as UniqueConstrainedException
				// and switches to the update path.
				pdWearer.create(w, false);
					
				writeWearerLine(logOk, w);				
				counts[NRADD]++;				

			}
			catch (UniqueConstrainedException uce)
			{
				stmtW.setLong(1, w.getCustomer().getID());
				stmtW.setLong(2, w.getWearerNumber());
				rsW = stmtW.executeQuery();

				if (!rsW.next())
				{
					// Code 9: the constraint clash did not come from a wearer with this customer
					// and number and an employment of sequence 1.
					w.setMinWearerEmploymentSeq(9);

					writeWearerLine(logOk, w);				
					counts[NRERR]++;
					return;
				}

				// Code 1 marks the wearer as modified; the log prints it without the error label.
				w.setMinWearerEmploymentSeq(1);
				
				// UPDATE WEARER
				int i = 1;
				// The parameter order must follow the SET list of stmtUpdW: full name twice
				// (fullname and emblemname), search name, employee number, gender code as sex,
				// remark, user, timestamp and wearer ID.
				stmtUpdW.setString(i++, w.getFullName());
				stmtUpdW.setString(i++, w.getFullName());
				stmtUpdW.setString(i++, w.getSearchName());
				stmtUpdW.setString(i++, w.getCustomerEmployeeNumber());
				stmtUpdW.setString(i++, w.getGender().getCode());
				stmtUpdW.setString(i++, w.getRemark());
				
				stmtUpdW.setLong(i++, sysUserID);
				stmtUpdW.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
				stmtUpdW.setLong(i++, rsW.getLong(1));
				
				stmtUpdW.executeUpdate();

				// UPDATE WEAREREMPLOYMENT
				i = 1;
				// Distribution point is always set; function, delivery point and locker become SQL
				// NULL when the resolved employment has none.
				stmtUpdWE.setLong(i++, we.getDistributionPoint().getID());
				if (we.getWearerFunction() == null)
				{
					stmtUpdWE.setNull(i++, java.sql.Types.NUMERIC);
				}
				else
				{
					stmtUpdWE.setLong(i++, we.getWearerFunction().getID());
				}
				
				if (we.getDeliveryPoint() == null)
				{
					stmtUpdWE.setNull(i++, java.sql.Types.NUMERIC);
				}
				else
				{
					stmtUpdWE.setLong(i++, we.getDeliveryPoint().getID());
				}
				
				if (we.getLocker() == null)
				{
					stmtUpdWE.setNull(i++, java.sql.Types.NUMERIC);
				}
				else
				{
					stmtUpdWE.setLong(i++, we.getLocker().getID());
				}
				stmtUpdWE.setLong(i++, sysUserID);
				stmtUpdWE.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
				stmtUpdWE.setLong(i++, rsW.getLong(2));
				
				stmtUpdWE.executeUpdate();

				// UPDATE WEAREREMPLOYMENT_LINK
				i = 1;
				// The link row is found by the same employment ID as the employment update.
				stmtUpdWE_Link.setLong(i++, we.getDistributionPoint().getID());
				stmtUpdWE_Link.setString(i++, w.getFullName());
				stmtUpdWE_Link.setString(i++, w.getSearchName());
				stmtUpdWE_Link.setLong(i++, sysUserID);
				stmtUpdWE_Link.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
				stmtUpdWE_Link.setLong(i++, rsW.getLong(2));
				
				stmtUpdWE_Link.executeUpdate();

				writeWearerLine(logOk, w);				
				counts[NRUPD]++;								
			}
		}
		catch (Exception ex)
		{
			// Any other exception is handled here without a log line and without touching counts,
			// so the footer totals then leave this wearer out.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rsC, stmtC);
			DbUtils.close(rsD, stmtD);
			DbUtils.close(rsL, stmtL);
			// rsD and rsL are closed with their statements; stmtBL and the update statements are
			// closed together with rsW.
			DbUtils.close(rsW, stmtBL, stmtW, stmtUpdW, stmtUpdWE, stmtUpdWE_Link);
		}		
	}
	
	/**
	 * Turns a wearer outcome code into its message: 0 new, 1 modified, and codes 2 to 9 their
	 * error texts. Any other code gives an empty string.
	 */
	private String getErrorMessageWearer(int err)
	{
		return
			err == 0 ? res.getString("msg_New") : //$NON-NLS-1$
			err == 1 ? res.getString("msg_Modified") : //$NON-NLS-1$
			err == 2 ? res.getString("msg_20") : //$NON-NLS-1$
			err == 3 ? res.getString("msg_44") : //$NON-NLS-1$
			err == 4 ? res.getString("msg_45") : //$NON-NLS-1$
			err == 5 ? res.getString("msg_46") : //$NON-NLS-1$
			err == 6 ? res.getString("msg_47") : //$NON-NLS-1$
			err == 7 ? res.getString("msg_48") : //$NON-NLS-1$
			err == 8 ? res.getString("msg_49") : //$NON-NLS-1$
			err == 9 ? res.getString("msg_50") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Same layout as the other headers, with business unit, customer, wearer number, name (32
	 * wide), department, bank and locker columns matching writeWearerLine.
	 */
	private void writeWearerHeader (ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip)
		throws Exception
	{
		logOk.addMessageLinePlusNewLine(res.getString("msg_51"));
		logOk.addMessageLinePlusNewLine(res.getString("msg_4") + " " + latestTimestamp); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (skip)
		{
			logOk.addMessageLinePlusNewLine(res.getString("msg_5")); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
		}
		else
		{
			logOk.addMessageLinePlusNewLine("");  //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_6"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_7"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_52"), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_53"), 32, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_37"), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_54"), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_55"), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_9"), 8, ' ')); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_10"), 10, ' ')); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-')); //$NON-NLS-1$
		}		
	}

	/**
	 * Prints added, updated and error counts under a 130-dash rule, then two blank lines.
	 */
	private void writeWearerFooter (ScheduledProcessLogFile logOk, int noAdd, int noUpd, int noErr)
			throws Exception
	{
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-')); //$NON-NLS-1$
		logOk.addMessageLinePlusNewLine(res.getString("msg_56") + " " + noAdd); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(res.getString("msg_57") + " " + noUpd); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(res.getString("msg_13") + " " + noErr); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
		logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
	}
	
	/**
	 * Formats one wearer row. The business unit code is printed only when the customer was
	 * resolved (ID above 0), and the error label appears only for codes above 1.
	 */
	private void writeWearerLine (ScheduledProcessLogFile logOk, Wearer w) throws ServerArchipelException
	{
		WearerEmployment we = w.getWearerEmployments().get(0);
		
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim((w.getCustomer().getID() > 0) ? w.getCustomer().getDefaultBU().getCode() : "", 10, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(String.valueOf(w.getCustomer().getNumber()), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(String.valueOf(w.getWearerNumber()), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(w.getFullName(), 32, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()), 5, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(((we.getLocker() != null) ? we.getLocker().getBank() : ""), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										ABSStringUtils.rightPadAndTrim(((we.getLocker() != null) ? we.getLocker().getLocker() : ""), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
										(w.getMinWearerEmploymentSeq() > 1 ? res.getString("msg_Error") + ": " : "") + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										getErrorMessageWearer(w.getMinWearerEmploymentSeq()));
	}
	
	/**
	 * Imports work orders from OUT_IOHEAD with their lines and emblem templates. New orders are
	 * created, existing ones (by inset order number) are updated, and the footer reports added,
	 * updated and failed counts.
	 */
	private void importWorkOrders(ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip, 
							      PlantProcess plantprocess, Timestamp plantProcessLastRun) throws ServerArchipelException 
	{
		@SuppressWarnings("unused")
		Connection con = Transaction.getConnection();
		@SuppressWarnings("unused") 
		long userID = session.getSysUserProfile().getID();
		int noAdd = 0;
		int noUpd = 0;
		int noErr = 0;
		ArrayList orders = null;
		ArrayList errors = new ArrayList();

		try
		{
			writeWorkOrderHeader(logOk, latestTimestamp, skip);
			if (skip)
			{
				return;
			}

			orders = getWorkOrdersFromOUTTable(plantProcessLastRun);
			
			// No staging rows: the footer is written with zero counts.
			if (orders == null)
			{
				writeWorkOrderFooter(logOk, noAdd, noUpd, errors.size());
				return;
			}
			
			// Index 0 holds the created orders, index 1 the updated ones and index 2 the errors,
			// counting per failed order or failed line.
			int[] result = importWorkOrdersInfo(logOk, orders, plantprocess);
			noAdd = result[0];
			noUpd = result[1];
			noErr = result[2];
			
			if (errors != null && !errors.isEmpty())
			{
				noErr += errors.size();
				
				Iterator it = errors.iterator();
				
				while (it.hasNext())
				{
					writeWorkOrderLine(logOk, (WorkOrder)it.next(), null);				
				}
			}			
			
			writeWorkOrderFooter(logOk, noAdd, noUpd, noErr);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * Builds WorkOrders from the joined header, line and emblem-template rows. A new order starts
	 * when the order number changes, and a new line when the order, garment or size changes.
	 * Further rows for the same line only contribute an emblem template when the line has none
	 * yet. Missing numbers become -999, and missing dates get defaults. It returns null when no
	 * row matched.
	 */
	private ArrayList getWorkOrdersFromOUTTable(Timestamp processLastRunDate) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList orders = null;
		
		try
		{
			// Both joins are outer joins, so an order without lines still yields one row; its
			// garment and size then read as empty strings and produce a line with empty codes.
			String sqlStatement = 
				"select wo.order_number, wo.inset_order_number, wo.customer_number, wo.wearer_number,\n" + //$NON-NLS-1$
				"        wo.status, wo.order_date, wo.requested_delivery_date, wo.delivery_date,\n" + //$NON-NLS-1$
				"        wol.garment_code, wol.size_code, wol.adaption_code, wol.modification, wol.quantity,\n" + //$NON-NLS-1$
				"        wol.new_requested, wol.inset_new + wol.inset_used, wole.sjabloon\n" + //$NON-NLS-1$
				 "from out_iohead wo left outer join \n" + //$NON-NLS-1$
				 "        (out_iolines wol left outer join out_iosjabl wole on\n" + //$NON-NLS-1$
				 "                    wol.order_number = wole.order_number and \n" + //$NON-NLS-1$
				 "                    wol.garment_code = wole.garment_code and \n" + //$NON-NLS-1$
				 "                    wol.size_code = wole.size_code) on\n" + //$NON-NLS-1$
				 "        wo.order_number = wol.order_number\n" + //$NON-NLS-1$
				 "  where wo.TIMESTAMP > ? " + //$NON-NLS-1$
				 " order by wo.order_number, wol.garment_code, wol.size_code"; //$NON-NLS-1$
 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, processLastRunDate);
			rs = stmt.executeQuery();
			
			WorkOrder wo;
			WorkOrderLine wol;
			ArrayList allLines;
			String prevNumber;
			String prevProduct;
			String prevSize;
			String productCode;
			String sizeCode;
			String emblemTemplateLine;
			String modification;
			String reasonCode;
			String newGarment;
			String referenceNumber;

			long customerNumber = -1;
			long wearerNumber = -1;

			// Starting at "-1" makes the first row always open a new order and line.
			prevNumber = "-1"; //$NON-NLS-1$
			prevProduct = "-1"; //$NON-NLS-1$
			prevSize = "-1"; //$NON-NLS-1$
			wo = null;
			wol = null;
			allLines = null;
			
			while (rs.next())
			{
				if (orders == null)
				{
					orders = new ArrayList();
				}
				
				referenceNumber = rs.getString(1);
				productCode = rs.getString(9);
				if (rs.wasNull())
				{
					productCode = ""; //$NON-NLS-1$
				}
				sizeCode = rs.getString(10);
				if (rs.wasNull())
				{
					sizeCode = ""; //$NON-NLS-1$
				}
				
				if (!referenceNumber.equals(prevNumber))
				{
					wo = new WorkOrder();
					// Fixed values for every imported order: deliverFrom 2 and, below, origin 5.
					wo.setDeliverFrom(2);
					wo.setReferenceNumber(rs.getString(1));
					wo.setWearerEmployment(new WearerEmployment());
					wo.getWearerEmployment().setWearer(new Wearer());
					wo.getWearerEmployment().getWearer().setCustomer(new Customer());
					wo.setStatus(new Status());
					
					// A null inset order number is stored as -999. Later that marks the order as
					// not yet in the application, so it is created rather than updated.
					wo.setWorkOrderNumber(rs.getLong(2));
					if (rs.wasNull())
					{
						wo.setWorkOrderNumber(-999);
					}
					
					// -999 customer or wearer numbers are rejected later with codes 2 and 3.
					customerNumber = rs.getLong(3);
					if (rs.wasNull())
					{
						customerNumber = -999;
					}
					wo.getWearerEmployment().getWearer().getCustomer().setNumber(customerNumber);
					
					wearerNumber = rs.getLong(4);
					if (rs.wasNull())
					{
						wearerNumber = -999;
					}
					wo.getWearerEmployment().getWearer().setWearerNumber(wearerNumber);

					wo.setStatus(new Status());
					// The numeric status is padded to two digits to match the status codes, for
					// example 5 becomes "05". A null status reads as 0 and becomes "00".
					String status = String.valueOf(rs.getInt(5));
					if (status != null && status.length() < 2)
					{
						status = "0" + status; //$NON-NLS-1$
					}
					wo.getStatus().setCode(status);
					
					// The order date feeds both the request date and the entry date, and a date
					// that cannot be parsed falls back to today.
					wo.setRequestDate(getDateFromStringDDMMYYYY(rs.getString(6)));
					if (wo.getRequestDate() == null)
					{
						wo.setRequestDate(Date.valueOf(LocalDate.now()));
					}
					wo.setEntryDate(getDateFromStringDDMMYYYY(rs.getString(6)));
					if (wo.getRequestDate() == null)
					{
						wo.setRequestDate(Date.valueOf(LocalDate.now()));
					}
					// An unparsable requested delivery date also falls back to today.
					wo.setNeededDate(getDateFromStringDDMMYYYY(rs.getString(7)));
					if (wo.getNeededDate() == null)
					{
						wo.setNeededDate(Date.valueOf(LocalDate.now()));
					}
					// An unparsable delivery date becomes the application's maximum date, just
					// like the pick and completion dates.
					wo.setExpectedCompleteDate(getDateFromStringDDMMYYYY(rs.getString(8)));
					if (wo.getExpectedCompleteDate() == null)
					{
						wo.setExpectedCompleteDate(ABSDateUtils.getABSMaxDate());
					}
					
					wo.setPickDate(ABSDateUtils.getABSMaxDate());
					wo.setCompletionDate(ABSDateUtils.getABSMaxDate());
					wo.setOrigin(5);
					
					// Each order gets its own line list; it is stored on the order whenever a line
					// is added.
					allLines = new ArrayList();
					
					orders.add(wo);
				}
				
				if (!referenceNumber.equals(prevNumber) || 
					!productCode.equals(prevProduct) || 
					!sizeCode.equals(prevSize)        )
				{
					wol = new WorkOrderLine();
					wol.setProduct(new Product());
					wol.getProduct().setCode(productCode);
					wol.setSizeDefinition(new SizeDefinition());
					wol.getSizeDefinition().setCode(sizeCode);
				
					// The adaption_code column becomes the line's single modification, with
					// sequence 1 and marked for insertion.
					modification = rs.getString(11);
					if (!rs.wasNull())
					{
						WorkOrderLineModification wolm = new WorkOrderLineModification();
						
						wolm.setCode(modification);
						wolm.setSequenceNumber((short)1);
						ArrayList alm = new ArrayList(1);
						wolm.setDbFlag('I');
						alm.add(wolm);
											
						wol.setAllWorkOrderLineModification(alm);
					}
						
					// The staging modification column becomes the line's reason code, resolved
					// against all reason codes later.
					reasonCode = rs.getString(12);
					if (!rs.wasNull())
					{
						wol.setReasonCode(new ReasonCode());
						wol.getReasonCode().setCode(reasonCode);													
					}
					wol.setQuantityOrdered(rs.getInt(13));
					
					// newGarment is false by default and becomes true only when the column holds
					// exactly "N".
					newGarment = rs.getString(14);
					wol.setRequestedGrade(new QualityGrade());
					wol.getRequestedGrade().setNewGarment(false);
					
					if (!rs.wasNull())
					{
						wol.getRequestedGrade().setNewGarment("N".equals(newGarment)); //$NON-NLS-1$
					}

					// The filled quantity (inset_new + inset_used) is only taken for orders that
					// already exist.
					if (wo.getWorkOrderNumber() != -999)
					{
						wol.setQuantityFilled(rs.getInt(15));
					}
					
					wol.setCompletionDate(ABSDateUtils.getABSMaxDate());
					wol.setDbFlag('I');
					
					allLines.add(wol);
				
					wo.setAllWorkOrderLines(allLines);
				}

				// Only the first non-null template per line is kept; later rows of the same line
				// do not replace it.
				emblemTemplateLine = rs.getString(16);
				if (!rs.wasNull() && wol.getEmblemTemplate() == null)
				{
					wol.setEmblemTemplate(new EmblemTemplate());
					wol.getEmblemTemplate().setCode(emblemTemplateLine);
				}
				
				// The previous keys are updated after every row, so consecutive rows are compared
				// in the order set by the query.
				prevNumber = referenceNumber;
				prevProduct = productCode;
				prevSize = sizeCode;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return orders;
	}
	
	
	/**
	 * Resolves each work order and its lines, builds wearer inventories, picks a route and then
	 * creates or updates the order. Header checks stop an order with codes 2, 3, 14, 15, 4, 5, 6
	 * or 11. Line checks remove a failed line with codes 8, 9, 10, 12 or 13 and leave the other
	 * lines. An order left without lines gets code 7. Existing orders are also checked against
	 * their current status, with codes 16 to 20. It returns {created, updated, errors}.
	 */
	@SuppressWarnings({"boxing" }) 
	private int[] importWorkOrdersInfo(ScheduledProcessLogFile logOk, ArrayList orders, PlantProcess plantprocess) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		Statement stmtQ = null;
		PreparedStatement stmtC = null;
		PreparedStatement stmtWO = null;
		PreparedStatement stmtWOL = null;
		PreparedStatement stmtP = null;
		PreparedStatement stmtS = null;
		PreparedStatement stmtE = null;
		PreparedStatement stmtM = null;
		PreparedStatement stmtUpdWI = null;
		PreparedStatement stmtQualityGrade = null;
		
		ResultSet rsC = null;
		ResultSet rsWO = null;
		ResultSet rsWOL = null;
		ResultSet rsQ = null;
		ResultSet rsP = null;
		ResultSet rsS = null;
		ResultSet rsE = null;
		ResultSet rsM = null;
		ResultSet rsQg = null;
	
		int noAdd = 0;
		int noUpd = 0;
		int noErr = 0;
		
		long customerID = -1;
		long prevWOStatusID = -1;
		
		QualityGrade qualityGradeNew = null;
		
		List<ReasonCode> allReasonCodes = null;

		List<WearerInventory> allWearerInventories = new ArrayList<>();
		
		long sysUserID = session.getSysUserProfile().getID();
		
		long specialGrade = -1;
		
		try
		{
			// One reservation helper, initialized for the process's plant, is shared by every
			// create and update in this run.
			ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
			reserve.initialize(plantprocess.getPlant());
			
			// Reason codes are loaded once and searched in memory by code for every line.
			allReasonCodes = pdReasonCode.getCollection(null);
			
			// QUALITY GRADES
			stmtQ = con.createStatement();
			// The first row under priority order gives the grade used for lines that ask for a new
			// garment.
			rsQ = stmtQ.executeQuery("select q.qualitygrade_id from qualitygrade q where q.newgarment = 'Y' order by q.priority"); //$NON-NLS-1$
			if (rsQ.next())
			{
				qualityGradeNew = new QualityGrade(rsQ.getLong(1));
			}
			stmtQ.close();
			
			stmtQ = con.createStatement();
			rsQ = stmtQ.executeQuery("select q.qualitygrade_id from qualitygrade q where q.newgarment != 'Y' order by q.priority"); //$NON-NLS-1$
			if (rsQ.next())
			{
				new QualityGrade(rsQ.getLong(1));
			}
			stmtQ.close();
			
			// PREPARED STATEMENTS
			stmtC = con.prepareStatement("select we.weareremployment_id, c.defaultbusinessunit_id, b.code, w.wearer_id, c.customer_id, p.plant_id, p.code\n" + //$NON-NLS-1$
				 						 "    ,c.firstissuegrade_id,c.qualitygrade_id, c.orderingstockroom_id \n" + //$NON-NLS-1$
				 						 "    from customer c, businessunit b, wearer w, weareremployment we,\n" + //$NON-NLS-1$
				 						 "         plant p \n" + //$NON-NLS-1$
				 						 "    where c.defaultbusinessunit_id = b.businessunit_id and\n" + //$NON-NLS-1$
				 						 "          c.customer_id = w.customer_id and\n" + //$NON-NLS-1$
				 						 "          w.wearer_id = we.wearer_id and\n" + //$NON-NLS-1$
				 						 "          we.sequencenumber = 1 and\n" + //$NON-NLS-1$
				 						 "          c.customernumber = ? and w.wearernumber = ? and\n" + //$NON-NLS-1$
				 						 "          b.plant_id = p.plant_id"); //$NON-NLS-1$
			// Finds an existing order by its number and its current status, which decides below
			// how an update may proceed.
			stmtWO = con.prepareStatement("select wo.workorder_id, status_id from workorder wo where wo.workordernumber = ?"); //$NON-NLS-1$
			// An existing line is matched on product, size, requested grade and reason code;
			// without a match the line keeps no ID and is not updated.
			stmtWOL = con.prepareStatement("select wol.workorderline_id from workorderline wol \n" + //$NON-NLS-1$
										   "where wol.workorder_id = ? and wol.product_link_id = ? and wol.sizedefinition_link_id = ? and \n" + //$NON-NLS-1$
										   "      wol.requestedgrade_id = ? and wol.reasoncode_id = ?"); //$NON-NLS-1$
			stmtP = con.prepareStatement("select product_id, recordpassivestock from product where code = ?"); //$NON-NLS-1$
			stmtS = con.prepareStatement("select s.sizedefinition_id, ps.sequencenumber \n" + //$NON-NLS-1$
										 "from sizedefinition s left outer join productsize ps on s.sizedefinition_id = ps.sizedefinition_id and ps.product_id = ? \n" + //$NON-NLS-1$
										 "where s.code = ?"); //$NON-NLS-1$
			stmtE = con.prepareStatement("select e.emblemtemplate_id, el.emblemtemplateline_id, el.product_id, el.sizedefinition_id, el.qtypergarment, el.placement_id \n" + //$NON-NLS-1$
						  				 "from emblemtemplate e, emblemtemplateline el\n" + //$NON-NLS-1$
						  				 "where e.emblemtemplate_id = el.emblemtemplate_id and\n" + //$NON-NLS-1$
										 "      e.customer_id = ? and e.code = ?\n" + //$NON-NLS-1$
						  				 " order by el.product_id, el.sizedefinition_id"); //$NON-NLS-1$
			stmtM = con.prepareStatement("select m.modification_id, p.sequencenumber\n" +	//$NON-NLS-1$
										 "from modification m, modificationspergroup mg, productmodificationgroup p\n" + //$NON-NLS-1$
										 "where m.modification_id = mg.modification_id and\n" + //$NON-NLS-1$
										 "      mg.modificationgroup_id = p.modificationgroup_id and\n" + //$NON-NLS-1$
										 "      p.product_id = ? and m.code = ?"); //$NON-NLS-1$
			// In the SET list, maxinventory on the right side is the old value. For example, an
			// old 4 with 3 added gives maxinventory 7 and changesperweek trunc(7/2) = 3.
			stmtUpdWI = con.prepareStatement("update wearerinventory \n" + //$NON-NLS-1$
											 "set maxinventory = maxinventory + ?, changesperweek = trunc((maxinventory+?)/2)\n" + //$NON-NLS-1$
											 ", systemuser_id = ?, timestamp = ? where weareremployment_id = ? and product_id = ? and sizedefinition_id = ?"); //$NON-NLS-1$
			
			// Reads the special grade of an existing inventory for this employment, product, size
			// and finishing method; it takes precedence over the customer's grades.
			stmtQualityGrade = con.prepareStatement("select wi.specialgrade_id from wearerinventory wi \n"
					+ "                                              where wi.weareremployment_id = ? \n"
					+ "                                              and wi.product_id = ? \n"
					+ "                                              and wi.sizedefinition_id = ? \n"
					+ "                                              and wi.finishingmethod_id = ? ");
			
			WorkOrder wo;
			WorkOrderLine wol;
			
			WorkOrderLineModification wolm;
			
			WearerInventory wi;
			
			Iterator it = orders.iterator();
			while (it.hasNext())
			{
				// Reset per order, so an order created from scratch never inherits the previous
				// order's status.
				prevWOStatusID = -1;
				wo = (WorkOrder)it.next();
				
				// CUSTOMER 
				if (wo.getWearerEmployment().getWearer().getCustomer().getNumber() == -999)
				{
					// Code 2: the staging customer number was null.
					wo.setAvailability(2);
					writeWorkOrderLine(logOk, wo, null);
					noErr++;

					continue;
				}

				// WEARER 
				if (wo.getWearerEmployment().getWearer().getWearerNumber() == -999)
				{
					// Code 3: the staging wearer number was null.
					wo.setAvailability(3);
					writeWorkOrderLine(logOk, wo, null);
					noErr++;

					continue;
				}

				// STATUS 
				if (wo.getStatus().getCode() == null)
				{
					wo.setAvailability(14);
					writeWorkOrderLine(logOk, wo, null);
					noErr++;

					continue;
				}

				// Code 15 when the padded status code has no work-order status ID in the cache.
				wo.getStatus().setID(appServerCache.getStatusID("WO", wo.getStatus().getCode(), session.getLocale())); //$NON-NLS-1$
				if (wo.getStatus().getID() < 1)
				{
					wo.setAvailability(15);
					writeWorkOrderLine(logOk, wo, null);
					noErr++;

					continue;
				}
				
				// Finds the wearer's employment of sequence 1 together with customer, business
				// unit, plant and grade settings; no row gives code 4.
				stmtC.setLong(1, wo.getWearerEmployment().getWearer().getCustomer().getNumber());
				stmtC.setLong(2, wo.getWearerEmployment().getWearer().getWearerNumber());
				rsC = stmtC.executeQuery();
				
				if (!rsC.next())
				{
					wo.setAvailability(4);
					writeWorkOrderLine(logOk, wo, null);
					noErr++;

					continue;
				}
				
				// LOAD INFO
				
				// WEAREREMPLOYMENT
				wo.getWearerEmployment().setID(rsC.getLong(1));
				
				// BUSINESSUNIT
				wo.setBusinessUnit(new BusinessUnit(rsC.getLong(2)));
				// The order's business unit is the customer's default one, and the plant comes
				// from that business unit.
				wo.getBusinessUnit().setCode(rsC.getString(3));

				// CUSTOMER
				customerID = rsC.getLong(5);
				// The customer is attached only when its ID is non-null; a Customer already on the
				// order is updated in place.
				if (!rsC.wasNull())
				{
					if (wo.getCustomer() != null)
					{
						wo.getCustomer().setID(customerID);
					}
					else
					{
						wo.setCustomer(new Customer(customerID));
					}	
				}

				// PLANT
				wo.getBusinessUnit().setPlant(new Plant(rsC.getLong(6)));
				wo.getBusinessUnit().getPlant().setCode(rsC.getString(7));

				// First-issue and standard quality grades are kept on the customer for the
				// requested-grade choice per line.
				wo.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(rsC.getLong(8)));
				wo.getWearerEmployment().getWearer().getCustomer().setQualityGrade(new QualityGrade(rsC.getLong(9)));
				
				// The customer's ordering stock room is preferred; otherwise the highest-priority
				// stock room of the business unit is used, and with neither, no processing stock
				// room is set.
				long processingStockroomID = rsC.getLong(10);
				if (rsC.wasNull())
				{
					StockRoom stk = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(wo.getBusinessUnit().getID());
					processingStockroomID = (stk != null) ? stk.getID() : -1; 
				}
				
				if (processingStockroomID > 0)
				{
					wo.setProcessingStockRoom(new StockRoom(processingStockroomID));
				}
				
				// CORRECT TIME CONSTRAINTS
				if (wo.getPickDate() == null || wo.getRequestDate() == null || 
					wo.getEntryDate() == null || wo.getNeededDate() == null   || 
					wo.getExpectedCompleteDate() == null)
				{
					// Code 5 when any of the five dates is missing after the defaults applied
					// while reading.
					wo.setAvailability(5);
					writeWorkOrderLine(logOk, wo, null);
					noErr++;

					continue;
				}
				
				// ALREADY IN DATABASE ?
				if (wo.getWorkOrderNumber() != -999)
				{
					// Only orders with an inset order number are looked up; -999 orders go
					// straight on to be created.
					stmtWO.setLong(1, wo.getWorkOrderNumber());
					rsWO = stmtWO.executeQuery();
					
					if (!rsWO.next())
					{
						// Code 6: the order number given in staging is not in the database.
						wo.setAvailability(6);
						writeWorkOrderLine(logOk, wo, null);
						noErr++;

						continue;
					}
					
					// LOAD INFO
					
					wo.setID(rsWO.getLong(1));
					prevWOStatusID = rsWO.getLong(2);
				}	
				
				// PRODUCTLIST
				List<ProductListPerCustomer> plpcs = pdProductListPerCustomer.getCollection(null, customerID, true, false, false, false, wo.getRequestDate());
				
				// Code 11: the customer has no product list valid on the request date, so the
				// whole order is skipped.
				if (plpcs == null || plpcs.isEmpty())
				{
					wo.setAvailability(11);
					writeWorkOrderLine(logOk, wo, null);
					noErr++;

					continue;
				}
				
				// Rebuilt for each order and given to the create path only; updates do not touch
				// wearer inventories.
				allWearerInventories.clear();
				
				// WORKORDERLINES
				Iterator itl = wo.getAllWorkOrderLines().iterator();
				while (itl.hasNext())
				{
					wol = (WorkOrderLine)itl.next();
										
					// PRODUCT
					stmtP.setString(1, wol.getProduct().getCode());
					rsP = stmtP.executeQuery();
					
					// PRODUCT is not FOUND
					if (!rsP.next())
					{
						// Code 8: no product with this code. The order line is logged without line
						// detail and removed.
						wo.setAvailability(8);
						writeWorkOrderLine(logOk, wo, null);
						noErr++;
						
						itl.remove();
						continue;
					}
					
					wol.getProduct().setID(rsP.getLong(1));
					// Passive stock is recorded only when the product column holds "Y".
					wol.getProduct().setRecordPassiveStock("Y".equals(rsP.getString(2))); //$NON-NLS-1$
					
					// SIZE
					stmtS.setLong(1, wol.getProduct().getID());
					stmtS.setString(2, wol.getSizeDefinition().getCode());
					rsS = stmtS.executeQuery();
					
					// SIZE is not FOUND
					if (!rsS.next())
					{
						// Code 9: no size definition with this code.
						wo.setAvailability(9);
						writeWorkOrderLine(logOk, wo, wol);
						noErr++;
						
						itl.remove();
						continue;
					}
					
					// The value is discarded; a null sequence number means the outer join found no
					// productsize row, so this product does not come in this size, giving code 10.
					rsS.getInt(2);
					// PRODUCT/SIZE COMBINATION is not FOUND
					if (rsS.wasNull())
					{
						wo.setAvailability(10);
						writeWorkOrderLine(logOk, wo, wol);
						noErr++;
						
						itl.remove();
						continue;
					}

					// Only now is the size ID known, because the product/size combination has been
					// checked.
					wol.getSizeDefinition().setID(rsS.getLong(1));

					// PRODUCTLISTPERCUSTOMER
					ProductListPerCustomer plc = null;
					// The loop stops at the first entry for this product whose size is either the
					// exact size or the wildcard size, whichever comes first in the list.
					ProductListPerCustomer plcSizeStar = null;
					Iterator itp = plpcs.iterator();
					while (itp.hasNext())
					{
						ProductListPerCustomer plpc =  (ProductListPerCustomer)itp.next();
						if (plpc.getProduct().getID() == wol.getProduct().getID() && 
							plpc.getSizeDefinition().getID() == wol.getSizeDefinition().getID())
						{
							plc = plpc;
							break;
						}
						else if (plpc.getProduct().getID() == wol.getProduct().getID() && 
								plpc.getSizeDefinition().getID() == sizeStarID)
						{
							plcSizeStar = plpc;
							break;
						}
					}

					// Code 12: neither the exact size nor the wildcard size of this product is on
					// the customer's product list.
					if (plc == null && plcSizeStar==null) {
						wo.setAvailability(12);
						writeWorkOrderLine(logOk, wo, wol);
						noErr++;
						
						itl.remove();
					} else {
						// A wildcard-size entry supplies the finishing method and uniqueness flag
						// when no exact entry was found.
						if (plc == null) plc = plcSizeStar;

							// PRODUCTLISTPERCUSTOMER is found for PRODUCT/SIZE
	
							wol.setFinishingMethod(new FinishingMethod(plc.getFinishingMethod().getID()));
	
							wol.setCodeUniquely(plc.isCodeUniquely());
							
							// REASONCODE
							Iterator<ReasonCode> itr = allReasonCodes.iterator();
							// The search stops at the first reason code with the same code and
							// copies its ID and first-issue flag.
							while (wol.getReasonCode() != null && itr.hasNext()) {
								ReasonCode rc = itr.next();
								// A line without a reason code skips this search and is rejected
								// below with code 13.
								if (rc.getCode().equals(wol.getReasonCode().getCode())) {
									wol.getReasonCode().setID(rc.getID());
									wol.getReasonCode().setFirstIssue(rc.isFirstIssue());
									break;
								}
							}
							
							// REASONCODE is not found
							if (wol.getReasonCode() == null || wol.getReasonCode().getID() < 1) {
								// Code 13: no reason code given, or the given code is unknown.
								wo.setAvailability(13);
								writeWorkOrderLine(logOk, wo, wol);
								noErr++;
	
								itl.remove();
								continue;
							}
	
							// The order's reason code is taken from its first line that passes
							// this check.
							if (wo.getReasonCode() == null) {
								wo.setReasonCode(new ReasonCode(wol.getReasonCode().getID()));
							}
							
							stmtQualityGrade.setLong(1, wo.getWearerEmployment().getID());
							stmtQualityGrade.setLong(2, wol.getProduct().getID());
							stmtQualityGrade.setLong(3, wol.getSizeDefinition().getID());
							stmtQualityGrade.setLong(4, wol.getFinishingMethod().getID());
							// Reset per line, so a line without an inventory row never inherits
							// the previous line's special grade.
							specialGrade = -1;
							rsQg = stmtQualityGrade.executeQuery();
							
							if (rsQg.next()){
								specialGrade = rsQg.getLong(1);
								if (rsQg.wasNull())
								{
									specialGrade = -1;
								}
							}
							
							// LOAD INFO - REQUESTEDGRADE
							if (wol.getRequestedGrade().isNewGarment()){
								// Requested grade precedence: new garment, then the inventory's
								// special grade, then the customer's first-issue grade for a
								// first-issue reason, and otherwise the customer's standard grade.
								wol.setRequestedGrade(qualityGradeNew);
							}
							else if (specialGrade > 0)
							{
								wol.setRequestedGrade(new QualityGrade(specialGrade));
							}
							else if (wol.getReasonCode().isFirstIssue()){
								wol.setRequestedGrade(wo.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade());
							}
							else
							{
								wol.setRequestedGrade(wo.getWearerEmployment().getWearer().getCustomer().getQualityGrade());
							}
							
							// MODIFICATION
							if (wol.getAllWorkOrderLineModification() != null) {
								// Only the single modification read from staging is looked up, and
								// only within the modification groups of this product.
								wolm = wol.getAllWorkOrderLineModification().get(0);
								stmtM.setLong(1, wol.getProduct().getID());
								stmtM.setString(2, wolm.getCode());
								rsM = stmtM.executeQuery();
								if (rsM.next()) {
									wolm.setID(rsM.getLong(1));
									wolm.setSequenceNumber((short) rsM.getInt(2));
								}
		
								// MODIFICATION is not found
								if (wolm.getID() < 1) {
									// An unknown modification is dropped from the line instead of
									// rejecting it.
									wol.setAllWorkOrderLineModification(null);
								}
							}
							
		
							// EMBLEMTEMPATE 
							if (wol.getEmblemTemplate() != null) {
								// Each template line becomes one emblem on the work-order line,
								// marked for insertion.
								ArrayList allEmblems = null;
		
								stmtE.setLong(1, customerID);
								stmtE.setString(2, wol.getEmblemTemplate().getCode());
								rsE = stmtE.executeQuery();
		
								while (rsE.next()) {
									wol.getEmblemTemplate().setID(rsE.getLong(1));
		
									if (allEmblems == null) {
										allEmblems = new ArrayList();
									}
		
									WorkOrderLineEmblem wole = new WorkOrderLineEmblem();
									
									// A null template-line ID leaves the emblem without a template
									// line.
									long emblemTemplateLine_ID = rsE.getLong(2); 
				        			if (!rsE.wasNull())
				        			{
				        				wole.setEmblemTemplateLine (new  EmblemTemplateLine(emblemTemplateLine_ID));
				        			}	
				        			else
				        			{
				        				wole.setEmblemTemplateLine (null);
				        			}
				        			long product_ID = rsE.getLong(3); 
				        			            			
				                	// A product is set only when there is no template line and the
				                	// product column is not null.
				                	if((wole.getEmblemTemplateLine() != null) || rsE.wasNull() )
				        			{
				                		wole.setProduct (null);
				        			}
				        			else
				        			{
				        				wole.setProduct(new Product(product_ID));
				        			}
				        			// The size column is read and ignored; emblems always carry no
				        			// size definition.
				        			rsE.getLong(4); 
			        				wole.setSizeDefinition (null);
				        			// The requested emblem quantity is the per-garment quantity
				        			// times the ordered garments, for example 2 per garment for 3
				        			// garments gives 6.
				        			wole.setQtyRequested(rsE.getInt(5) * wol.getQuantityOrdered());  // qtypergarment * workorderline quantity
				        			long placement_ID = rsE.getLong(6);

				        			if (!rsE.wasNull())
		                            {
		                           		wole.setPlacement(new Placement(placement_ID));
		                           	}
				        			else
				        			{
				                		wole.setPlacement (null);
				        			}
		                            
		                            wole.setDbFlag('I');
		                            allEmblems.add(wole);
								}	
		
								// EMBLEMTEMPLATE is not found
								if (wol.getEmblemTemplate().getID() < 1) {
									// A template code with no rows in emblemtemplate leaves the ID
									// unset, so the template is dropped from the line.
									wol.setEmblemTemplate(null);
								}

								if (allEmblems != null) {
									wol.setAllEmblems(allEmblems);
								}
								
							}
		
							// WEARERINVENTORY
							wi = new WearerInventory();
							// Marked for insertion; when creation hits an existing row, the create
							// path adds to it instead.
							wi.setDbFlag('I');
							wi.setWearerEmployment(wo.getWearerEmployment());
							wi.setProduct(wol.getProduct());
							wi.setSizeDefinition(wol.getSizeDefinition());
							wi.setFinishingMethod(wol.getFinishingMethod());
							wi.setEmblemTemplate(wol.getEmblemTemplate());
							// The maximum inventory equals the ordered quantity. quantity/2 is
							// integer division before Math.round, so 5 gives 2 changes per week.
							wi.setMaxInventory(wol.getQuantityOrdered());
							wi.setChangesPerWeek(Math.round(wol.getQuantityOrdered()/2));
							wi.setDateActive(new Date(ABSCalendar.getInstance().getTime().getTime()));
							wi.setDateInActive(ABSDateUtils.getABSMaxDate());
		
							if (wol.getAllWorkOrderLineModification() != null) {
								wolm = wol.getAllWorkOrderLineModification().get(0);
								
								// The modification that survived the lookup above is copied to the
								// inventory with its resolved sequence number.
								WearerInventoryModification wim = new WearerInventoryModification(wolm.getID());
								wim.setSequenceNumber(wolm.getSequenceNumber());
								wim.setDbFlag('I');
								
		                        ArrayList al = new ArrayList(1);
		                        al.add(wim);
		                        
		                        wi.setAllModifications(al);									
							}
							
							allWearerInventories.add(wi);
		
							// WORKORDERLINE
							if (wo.getWorkOrderNumber() != -999) {
								// Existing orders look up the matching stored line so that
								// updateWorkOrder can change it; a line without a match keeps no
								// ID.
								stmtWOL.setLong(1, wo.getID());
								stmtWOL.setLong(2, wol.getProduct().getID());
								stmtWOL.setLong(3, wol.getSizeDefinition().getID());
								stmtWOL.setLong(4, wol.getRequestedGrade().getID());
								stmtWOL.setLong(5, wol.getReasonCode().getID());
								rsWOL = stmtWOL.executeQuery();

								if (rsWOL.next()) {
									wol.setID(rsWOL.getLong(1));
								}
							} //if (wo.getWorkOrderNumber() != -999) 
					} // if (plc == null && plcSizeStar==null) {
				} 	// while (itl.hasNext())
				
				// DEFINE THE ROUTE
				DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
				// The employment's full info is loaded to find where the order goes.
				WearerEmployment we = wo.getWearerEmployment();
				pdWearerEmployment.loadJustInfo(we);
				long delPointID = -1;
				// The delivery point comes from the employment, else from its locker, else from
				// its garment dispenser; when none is set it stays -1.
				if (we.getDeliveryPoint() != null)
				{
					delPointID = we.getDeliveryPoint().getID();
				}
				else if (we.getLocker() != null)
				{
					pdLocker.loadInfo(we.getLocker());
					
					delPointID = we.getLocker().getDeliveryPoint().getID();
				}
				else if (we.getGarmentDispenser() != null)
				{
					pdGarmentDispenser.loadInfo(we.getGarmentDispenser());
					
					delPointID = we.getGarmentDispenser().getDeliveryPoint().getID();
				}
				// The process's plant is the fallback when the order has no business unit plant.
				long plantID = plantprocess.getPlant().getID(); // default workorder Plant
				if (wo.getBusinessUnit()!=null && wo.getBusinessUnit().getPlant()!=null) {
					plantID = wo.getBusinessUnit().getPlant().getID();
				}
				// -2 is passed when no delivery point is known. When a known delivery point gives
				// no route stop, the lookup is repeated with -2.
				RouteStop routeStop = deliverySchemesProcedures.getNextRouteStopForCustomer(wo.getRequestDate(), customerID, -1, 2, true, (delPointID == -1 ? -2 : delPointID), plantID);
				if ((routeStop == null) && (delPointID > -1))
				{
					routeStop = deliverySchemesProcedures.getNextRouteStopForCustomer(wo.getRequestDate(), customerID, -1, 2, true, -2, plantID);
				}
				
				// Without a route stop the order keeps no route.
				if (routeStop != null)
				{
					wo.setRoute(routeStop.getRoute());
				}
			
				// INFO IS OK
				if (wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty())
				{
					// The order has at least one accepted line and goes on to be created or
					// updated.
					wo.setAvailability(0);
					
					// Every created order gets the default work-order priority.
					OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
					
					if (wo.getWorkOrderNumber() == -999)
					{
						try
						{
							// Order, reservations and wearer inventories are saved in one separate
							// committed transaction; any ServerArchipelException it throws is
							// logged with code 99.
							runThroughProxy(this).createOrStoreWorkOrderAndWearerInventories(logOk, stmtUpdWI, allWearerInventories, sysUserID, reserve, wo, orderPriority);
						}
						catch (ServerArchipelException ex)
						{
							ExceptionHandlerServer.handle(ex, "", "", false, true); //$NON-NLS-1$ //$NON-NLS-2$
							wo.setAvailability(99);
							writeWorkOrderLine(logOk, wo, null);
							noErr++;

							continue;
						}
						
						// Counts orders; the create path logs each line of the order itself.
						noAdd++;
						continue;
					}
					else
					{
						// Code 16 when staging cancels an order that is already cancelled.
						if (isDWWOCancelled(wo.getStatus().getID()) && 
							isABSSoluteWOCancelled(prevWOStatusID))
						{ 
							wo.setAvailability(16);
							writeWorkOrderLine(logOk, wo, null);
							noErr++;

							continue;
						}
						
						// Code 17: the stored order is already completed.
						if (isABSSoluteWOCompleted(prevWOStatusID))
						{ 
							wo.setAvailability(17);
							writeWorkOrderLine(logOk, wo, null);
							noErr++;

							continue;
						}

						// Code 18: the stored order is cancelled, so it cannot be changed.
						if (isABSSoluteWOCancelled(prevWOStatusID))
						{ 
							wo.setAvailability(18);
							writeWorkOrderLine(logOk, wo, null);
							noErr++;

							continue;
						}

						// Code 19 when staging reports in progress while the stored order is still
						// new.
						if (isDWWOInProgress(wo.getStatus().getID()) && 
							isABSSoluteWONew(prevWOStatusID))
						{ 
							wo.setAvailability(19);
							writeWorkOrderLine(logOk, wo, null);
							noErr++;

							continue;
						}
						
						// Code 20 when staging reports the order as completed.
						if (isDWWOCompleted(wo.getStatus().getID()))
						{ 
							wo.setAvailability(20);
							writeWorkOrderLine(logOk, wo, null);
							noErr++;

							continue;
						}
						int numberOfUpdatedWO = 0;
						try
						{
							// Each update runs in its own committed transaction and prepares its
							// statements on that connection, so a failure rolls back only this order.
							numberOfUpdatedWO = runThroughProxy(this).updateWorkOrder(logOk, prevWOStatusID, sysUserID, reserve, wo);
						}
						catch (Exception ex)
						{
							ExceptionHandlerServer.handle(ex, "", "", false, true); //$NON-NLS-1$ //$NON-NLS-2$
							wo.setAvailability(99);
							writeWorkOrderLine(logOk, wo, null);
							noErr++;

							continue;
						}
						
						// updateWorkOrder returns 1 when one of its status branches applied, and 0
						// otherwise.
						noUpd+=numberOfUpdatedWO;
					}
				}
				else
				{
					wo.setAvailability(7);
					writeWorkOrderLine(logOk, wo, null);
					noErr++;

					continue;					
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rsC, stmtC);
			DbUtils.close(rsWO, stmtWO);
			DbUtils.close(rsWOL, stmtWOL);
			DbUtils.close(rsQ, stmtQ);
			DbUtils.close(rsP, stmtP);
			DbUtils.close(rsS, stmtS);
			DbUtils.close(rsE, stmtE);
			DbUtils.close(rsM, stmtM);
			DbUtils.close(rsQg);
			DbUtils.close(stmtUpdWI);
			DbUtils.close(stmtQualityGrade);
		}
		
		int[] result = new int[3];
		result[0] = noAdd;
		result[1] = noUpd;
		result[2] = noErr;
		
		return result;
	}
	
	/**
	 * Updates one existing order in its own committed transaction. The header always gets the
	 * needed date, reason code and user. The status changes only when staging cancels; otherwise
	 * the stored status is written back. Line changes depend on the staging and stored statuses,
	 * as in the branches below.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public int updateWorkOrder(ScheduledProcessLogFile logOk,
			long prevWOStatusID, long sysUserID, ReserveProductSizeGradeOnStock reserve, WorkOrder wo) throws Exception {
		int numberOfUpdatedWO = 0;
		Connection con = Transaction.getConnection();
		// The statements are prepared on this transaction's connection and closed in the finally
		// block.
		PreparedStatement stmtUpdWO = con.prepareStatement("update workorder set neededdate = ?, reasoncode_id = ?, status_id = ?, systemuser_id = ?, timestamp = ? where workorder_id = ?"); //$NON-NLS-1$
		PreparedStatement stmtUpdWOL = con.prepareStatement("update workorderline set quantityordered = ?, systemuser_id = ?, timestamp = ? where workorderline_id = ?"); //$NON-NLS-1$
		PreparedStatement stmtUpdWOLCancelOutstanding = con.prepareStatement("update workorderline set quantitycancelled = quantitycancelled + ?, systemuser_id = ?, timestamp = ? where workorderline_id = ?"); //$NON-NLS-1$
		try
		{
		stmtUpdWO.setDate(1, wo.getNeededDate());
		stmtUpdWO.setLong(2, wo.getReasonCode().getID());
		// Only a cancellation is taken over from staging; any other staging status keeps the
		// previous status ID.
		if (isDWWOCancelled(wo.getStatus().getID())){
			stmtUpdWO.setLong(3, wo.getStatus().getID());
		}
		else
		{
			stmtUpdWO.setLong(3, prevWOStatusID);
		}
		stmtUpdWO.setLong(4, sysUserID);
		stmtUpdWO.setTimestamp(5, Timestamp.valueOf((LocalDateTime.now())));
		stmtUpdWO.setLong(6, wo.getID());		
		stmtUpdWO.executeUpdate();
		// Cancelling a new order cancels the order, releases its stock reservations per grade and
		// deletes each emblem reservation. It logs every line with code -1, which prints without
		// the error label.
		if (isDWWOCancelled(wo.getStatus().getID()) && 
			isABSSoluteWONew(prevWOStatusID))
		{
			pdWorkOrder.updateWorkOrderStatusToCancel(wo.getID());
			pdWorkOrder.updateStockReservationsPerGradeForCancel(wo.getID());
			List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
			if (emblems != null && !emblems.isEmpty())
			{
				for (WorkOrderLineEmblem embl : emblems)
				{
					reserve.deleteWorkOrderLineEmblemReservation(embl.getID());
				}
			}
			
			wo.setAvailability(-1);
			
			numberOfUpdatedWO ++;
			
			for (WorkOrderLine line : wo.getAllWorkOrderLines())
			{
				writeWorkOrderLine(logOk, wo, line);
			}
		}
		else if (isDWWOCancelled(wo.getStatus().getID()) && 
				 isABSSoluteWOInProgress(prevWOStatusID))
		{
			wo.setAvailability(-2);

			for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
				if (wol.getID() > 0) {
					WorkOrderLine prevWol = new WorkOrderLine(wol.getID());
					pdWorkOrderLine.loadInfo(prevWol);

					// Outstanding is ordered minus filled minus cancelled, for example 10 - 4 - 1
					// = 5, which is added to quantitycancelled.
					int outstandingQty = prevWol.getQuantityOrdered() - prevWol.getQuantityFilled()
										 - prevWol.getQuantityCancelled() ;
					if (outstandingQty > 0 ) {
						stmtUpdWOLCancelOutstanding.setInt(1, outstandingQty);
						stmtUpdWOLCancelOutstanding.setLong(2, sysUserID);
						stmtUpdWOLCancelOutstanding.setTimestamp(3, Timestamp.valueOf((LocalDateTime.now())));
						stmtUpdWOLCancelOutstanding.setLong(4, wol.getID());
						stmtUpdWOLCancelOutstanding.executeUpdate();
						
						// The reservation is adjusted from the stored line to the incoming one.
						reserve.updateWorkOrderLineReservation(prevWol, wol, wo);					
						
						writeWorkOrderLine(logOk, wo, wol);
					}
				}
			}
			numberOfUpdatedWO ++;
		}
		else if (isDWWONew(wo.getStatus().getID()) 
				 && isABSSoluteWONew(prevWOStatusID))
		{
			wo.setAvailability(1);
			
			for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
				if (wol.getID() > 0) {
					WorkOrderLine prevWol = new WorkOrderLine(wol.getID());
					pdWorkOrderLine.loadInfo(prevWol);

					stmtUpdWOL.setInt(1, wol.getQuantityOrdered());
					stmtUpdWOL.setLong(2, sysUserID);
					stmtUpdWOL.setTimestamp(3, Timestamp.valueOf((LocalDateTime.now())));
					stmtUpdWOL.setLong(4, wol.getID());
					stmtUpdWOL.executeUpdate();

					//ADJUST RESERVE
					reserve.updateWorkOrderLineReservation(prevWol, wol, wo);					

					writeWorkOrderLine(logOk, wo, wol);
				}
			}
			numberOfUpdatedWO ++;
		}
		else if ((isDWWONew(wo.getStatus().getID()) || isDWWOInProgress(wo.getStatus().getID())) 
				 && isABSSoluteWOInProgress(prevWOStatusID))
		{
			for (WorkOrderLine wol : wo.getAllWorkOrderLines())
			{
				// Set before each line so a previous line's code 51 does not carry over.
				wo.setAvailability(1);
								
				if (wol.getID() > 0)
				{
					WorkOrderLine prevWol = new WorkOrderLine(wol.getID());
					pdWorkOrderLine.loadInfo(prevWol); 
					
					// Code 51 when a line has some quantity filled and the new quantity is lower
					// than the stored one; for example, stored 5 with 2 filled and an incoming 3
					// is refused and logged.
					if (prevWol.getQuantityFilled() > 0 &&
						prevWol.getQuantityOrdered() > wol.getQuantityOrdered())
					{ 
						wo.setAvailability(51);

						writeWorkOrderLine(logOk, wo, wol);

						continue;
					}
					else
					{
						stmtUpdWOL.setInt(1, wol.getQuantityOrdered());
						stmtUpdWOL.setLong(2, sysUserID);
						stmtUpdWOL.setTimestamp(3, Timestamp.valueOf((LocalDateTime.now())));
						stmtUpdWOL.setLong(4, wol.getID());
						stmtUpdWOL.executeUpdate();

						// ADJUST RESERVE
						reserve.updateWorkOrderLineReservation(prevWol, wol, wo);					

						writeWorkOrderLine(logOk, wo, wol);					
					}
				}								
			}
			numberOfUpdatedWO ++;
		} 
		// no line of the order exists yet: log the order itself
		boolean matchingWOLineFound = wo.getAllWorkOrderLines().stream().anyMatch(line -> line.getID() > 0);
		// This runs after any branch, so an order none of whose lines matched a stored line gets
		// one log line with code 1, even if a cancel branch had set another code.
		if (!matchingWOLineFound) {
			wo.setAvailability(1);
			writeWorkOrderLine(logOk, wo, null);
		}
		return numberOfUpdatedWO;
		}
		finally
		{
			DbUtils.close(stmtUpdWO);
			DbUtils.close(stmtUpdWOL);
			DbUtils.close(stmtUpdWOLCancelOutstanding);
		}
	}

	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void createOrStoreWorkOrderAndWearerInventories(ScheduledProcessLogFile logOk, PreparedStatement stmtUpdWI, List<WearerInventory> allWearerInventories,
			long sysUserID, ReserveProductSizeGradeOnStock reserve, WorkOrder wo, OrderPriority orderPriority) throws ServerArchipelException, SQLException {
		// The order is created as new (code 0) with its own copy of the default priority ID.
		wo.setAvailability(0);
		wo.setOrderPriority(new OrderPriority(orderPriority.getID()));
		pdWorkOrder.create(wo);
		
		for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
			// Each line is reserved on stock and logged once the order has been created.
			reserve.makeWorkOrderLineReservation(wol, wo);
			writeWorkOrderLine(logOk, wo, wol);
		}
		
		if (allWearerInventories != null && !allWearerInventories.isEmpty()) {
			for (WearerInventory wi : allWearerInventories) {
				try {
					// Each inventory is tried as an insert first; an existing row for the same
					// employment, product and size is topped up instead.
					pdWearerInventory.create(wi, false);
				}
				catch (UniqueConstrainedException uce) {
					// The ordered quantity is added to the existing maximum, and changes per week
					// are recomputed from the new total.
					stmtUpdWI.setInt(1, wi.getMaxInventory());
					stmtUpdWI.setInt(2, wi.getMaxInventory());
					stmtUpdWI.setLong(3, sysUserID);
					stmtUpdWI.setTimestamp(4, Timestamp.valueOf((LocalDateTime.now())));
					stmtUpdWI.setLong(5, wi.getWearerEmployment().getID());
					stmtUpdWI.setLong(6, wi.getProduct().getID());
					stmtUpdWI.setLong(7, wi.getSizeDefinition().getID());
					stmtUpdWI.executeUpdate();
				}
				catch (Exception ex)
				{
					// Any other failure is logged with the employment, product and size IDs and
					// does not stop the remaining inventories or the order.
					ExceptionHandlerServer.handle(ex, "Cannot create wearer inventory employment.product/size " + wi.getWearerEmployment().getID() + " " + wi.getProduct().getID() + " " + wi.getSizeDefinition().getID(), "", false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}	
	}
	
	/**
	 * Turns a work-order outcome code into its message: -2 and -1 are the two cancellation texts,
	 * 0 new, 1 modified, 2 to 20 and 51 errors, and 99 the unexpected-exception text. Anything
	 * else gives an empty string.
	 */
	private String getErrorMessageWorkOrder(int err)
	{
		return
			err == -2 ? res.getString("msg_59") : //$NON-NLS-1$
			err == -1 ? res.getString("msg_58") : //$NON-NLS-1$
			err == 0 ? res.getString("msg_New") : //$NON-NLS-1$
			err == 1 ? res.getString("msg_Modified") : //$NON-NLS-1$
			err == 2 ? res.getString("msg_16") : //$NON-NLS-1$
			err == 3 ? res.getString("msg_60") : //$NON-NLS-1$
			err == 4 ? res.getString("msg_61") : //$NON-NLS-1$
			err == 5 ? res.getString("msg_62") : //$NON-NLS-1$
			err == 6 ? res.getString("msg_63") : //$NON-NLS-1$
			err == 7 ? res.getString("msg_64") : //$NON-NLS-1$
			err == 8 ? res.getString("msg_26") : //$NON-NLS-1$
			err == 9 ? res.getString("msg_65") : //$NON-NLS-1$
			err == 10 ? res.getString("msg_66") : //$NON-NLS-1$
			err == 11 ? res.getString("msg_67") : //$NON-NLS-1$
			err == 12 ? res.getString("msg_68") : //$NON-NLS-1$
			err == 13 ? res.getString("msg_69") : //$NON-NLS-1$
			err == 14 ? res.getString("msg_70") : //$NON-NLS-1$
			err == 15 ? res.getString("msg_71") : //$NON-NLS-1$
			err == 16 ? res.getString("msg_72") : //$NON-NLS-1$
			err == 17 ? res.getString("msg_73") : //$NON-NLS-1$
			err == 18 ? res.getString("msg_74") : //$NON-NLS-1$
			err == 19 ? res.getString("msg_75") : //$NON-NLS-1$
			err == 20 ? res.getString("msg_76") : //$NON-NLS-1$
			err == 51 ? res.getString("msg_77") : //$NON-NLS-1$
			err == 99 ? res.getString("msg_UNEXPECTED_EXCEPTION") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Same layout as the other headers, with business unit, reference, order number, customer,
	 * wearer, product, size and two date columns matching writeWorkOrderLine.
	 */
	private void writeWorkOrderHeader (ScheduledProcessLogFile logOk, Timestamp latestTimestamp, boolean skip)
		throws Exception
	{
		logOk.addMessageLinePlusNewLine(res.getString("msg_78"));
		logOk.addMessageLinePlusNewLine(res.getString("msg_4") + " " + latestTimestamp); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (skip)
		{
			logOk.addMessageLinePlusNewLine(res.getString("msg_5")); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
		}
		else
		{
			logOk.addMessageLinePlusNewLine("");  //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_6"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_79"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_80"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_7"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_52"), 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_41"), 14, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_81"), 14, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_82"), 12, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_83"), 12, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_9"), 8, ' ')); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(res.getString("msg_10"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_42"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_42"), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(" ", 10, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(" ", 8, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_84"), 12, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(res.getString("msg_84"), 12, ' ')); //$NON-NLS-1$
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-')); //$NON-NLS-1$
		}		
	}

	/**
	 * Prints added, updated and error counts under a 130-dash rule, then two blank lines.
	 */
	private void writeWorkOrderFooter (ScheduledProcessLogFile logOk, int noAdd, int noUpd, int noErr)
			throws Exception
	{
		logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad("-", 130, '-')); //$NON-NLS-1$
		logOk.addMessageLinePlusNewLine(res.getString("msg_85") + " " + noAdd); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(res.getString("msg_86") + " " + noUpd); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(res.getString("msg_13") + " " + noErr); //$NON-NLS-1$ //$NON-NLS-2$
		logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
		logOk.addMessageLinePlusNewLine(""); //$NON-NLS-1$
	}

	/**
	 * Formats one work-order row. Each part of the wearer chain is checked for null before it is
	 * printed, and product and size columns stay blank without a line. The error label appears
	 * only for codes above 1, so -2, -1, 0 and 1 print as plain results.
	 */
	private void writeWorkOrderLine (ScheduledProcessLogFile logOk, WorkOrder wo, WorkOrderLine wol) throws ServerArchipelException
	{
		if (wo != null)
		{
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim((wo.getBusinessUnit() != null) ? wo.getBusinessUnit().getCode() : "", 10, ' ') + " " + //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(wo.getReferenceNumber(), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(String.valueOf(wo.getWorkOrderNumber()), 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(((wo.getWearerEmployment() != null) && 
																			(wo.getWearerEmployment().getWearer() != null) &&
																			(wo.getWearerEmployment().getWearer().getCustomer() != null)) 
																			 ? String.valueOf(wo.getWearerEmployment().getWearer().getCustomer().getNumber()) : "", 10, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(((wo.getWearerEmployment() != null) && 
																			(wo.getWearerEmployment().getWearer() != null)) 
																			 ? String.valueOf(wo.getWearerEmployment().getWearer().getWearerNumber()) : "", 8, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											((wol != null && wol.getProduct() != null) ? (ABSStringUtils.rightPadAndTrim(wol.getProduct().getCode(), 14, ' ') + " ") : //$NON-NLS-1$
														(ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " ")) + //$NON-NLS-1$ //$NON-NLS-2$
											((wol != null && wol.getSizeDefinition() != null) ? (ABSStringUtils.rightPadAndTrim(wol.getSizeDefinition().getCode(), 14, ' ') + " ") : //$NON-NLS-1$
														(ABSStringUtils.rightPadAndTrim(" ", 14, ' ') + " ")) + //$NON-NLS-1$ //$NON-NLS-2$
											ABSStringUtils.rightPadAndTrim(String.valueOf(wo.getEntryDate()), 12, ' ') + " " +  //$NON-NLS-1$ 
											ABSStringUtils.rightPadAndTrim(String.valueOf(wo.getExpectedCompleteDate()), 12, ' ') + " " +  //$NON-NLS-1$ //$NON-NLS-2$
											(wo.getAvailability() > 1 ? res.getString("msg_Error") + ": " : "") + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
											getErrorMessageWorkOrder(wo.getAvailability()));
		}
	} 
	
	/**
	 * Parses an eight-digit DDMMYYYY string into a date, and returns null for a null string, a
	 * length other than 8, or text Integer.valueOf rejects.
	 */
	private static Date getDateFromStringDDMMYYYY(String dt)
	{
		if (dt == null)
		{
			return null;
		}
			
		if (dt.length() != 8)
		{
			return null;
		}
		
		try
		{
			Integer.valueOf(dt);
		}
		catch (Exception e)
		{
			return null;
		}
			
		// Characters 4 to 7 give the year, 2 and 3 the month and 0 and 1 the day.
		int year = Integer.parseInt(dt.substring(4));
		// One is subtracted because getDateFromYearMonthDay is called with a zero-based month.
		int month = Integer.parseInt(dt.substring(2, 4)) - 1;
		int day = Integer.parseInt(dt.substring(0, 2));
		
		return ABSDateUtils.getDateFromYearMonthDay(year, month, day);
	}

	/**
	 * True when the ID equals the cached work-order status for code "05" or "10".
	 */
	private boolean isABSSoluteWONew(long statusID) throws ServerArchipelException 
	{
		return(statusID == appServerCache.getStatusID("WO", "05", session.getLocale()) || 
			   statusID == appServerCache.getStatusID("WO", "10", session.getLocale()));  
	}

	/**
	 * True when the ID equals the cached work-order status for code "15", "20" or "25".
	 */
	private boolean isABSSoluteWOInProgress(long statusID) throws ServerArchipelException 
	{
		return(statusID == appServerCache.getStatusID("WO", "15", session.getLocale()) || 
			   statusID == appServerCache.getStatusID("WO", "20", session.getLocale()) || 
			   statusID == appServerCache.getStatusID("WO", "25", session.getLocale()));  
	}

	/**
	 * True only for the cached work-order status with code "30".
	 */
	private boolean isABSSoluteWOCompleted(long statusID) throws ServerArchipelException 
	{
		return(statusID == appServerCache.getStatusID("WO", "30", session.getLocale()));  
	}
	
	/**
	 * True only for the cached work-order status with code "40".
	 */
	private boolean isABSSoluteWOCancelled(long statusID) throws ServerArchipelException 
	{
		return(statusID == appServerCache.getStatusID("WO", "40", session.getLocale()));  
	}
	
	
	/**
	 * Checks a staging status ID against the same codes "05" and "10" as isABSSoluteWONew.
	 */
	private boolean isDWWONew(long statusID) throws ServerArchipelException 
	{
		return(statusID == appServerCache.getStatusID("WO", "05", session.getLocale()) || 
			   statusID == appServerCache.getStatusID("WO", "10", session.getLocale()));  
	}

	/**
	 * Checks a staging status ID against the codes "15", "20" and "25".
	 */
	private boolean isDWWOInProgress(long statusID) throws ServerArchipelException 
	{
		return(statusID == appServerCache.getStatusID("WO", "15", session.getLocale()) || 
			   statusID == appServerCache.getStatusID("WO", "20", session.getLocale()) || 
			   statusID == appServerCache.getStatusID("WO", "25", session.getLocale()));  
	}

	/**
	 * Checks a staging status ID against code "30".
	 */
	private boolean isDWWOCompleted(long statusID) throws ServerArchipelException 
	{
		return(statusID == appServerCache.getStatusID("WO", "30", session.getLocale()));  
	}
	
	/**
	 * Checks a staging status ID against code "40".
	 */
	private boolean isDWWOCancelled(long statusID) throws ServerArchipelException 
	{
		return(statusID == appServerCache.getStatusID("WO", "40", session.getLocale()));  
	}
	
}
