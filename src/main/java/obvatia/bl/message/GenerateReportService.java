/*
 * Produces report files, mostly PDFs, on a remote report server for container usage, sales
 * commissions, internet and web orders, work-order requests, delivery notes and delinquency
 * letters. Several methods set up a ReportEngineNew with named parameters and export it through
 * the PrintingEngineManager singleton. Before each such export they set the server host and RMI
 * port from serverMgr and connect. The order, internet order, web order and work-order methods
 * instead hand the work to a SendReportsFromServer bean, initialized with the plant's
 * PDFEXPORTPATH setting. When a report needs row input, ReportParam rows are stored through
 * ReportParamCreator, and the returned run ID goes to the report or exporter, so the rows must be
 * created before the export.
 */
package obvatia.bl.message;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.WebOrder;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dtos.message.EmailDelinquencyLetterDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GenerateReportService extends GenericService {

	/**
	 * Only the report-server host and RMI port are read from this manager; they are pushed into
	 * the shared printing singleton before every connect.
	 */
	private ServerMgr serverMgr;
	private ApplicationAccessService applicationAccessService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDApplicationServer pdApplicationServer;
	private PDLanguage pdLanguage;
	private PDCustomer pdCustomer;
	private PDBusinessUnit pdBusinessUnit;

	/**
	 * Written into the delinquency letter's parameter row as Number1 and Number4, so the row
	 * always carries the fixed range 0 to 999999.
	 */
	private final static long MIN_COLLECTION_RESP = 0;
	private final static long MAX_COLLECTION_RESP = 999999;

	/**
	 * Exports to pdfExportPath and returns nothing. Exceptions from the printing engine propagate
	 * to the caller.
	 */
	public void generateContainerUsageReport(SendReportsByEmail.POEmailEntity poEE, String pdfExportPath) throws ServerArchipelException {
		ReportEngineNew ren = null;
		String languageCode = null;

		// With no language for the customer, both language parameters are left unset and the
		// report runs without the language filter.
		Language lang = pdLanguage.getLanguageForCustomer(poEE.getCustomerID());
		if (lang != null) {
			languageCode = lang.getCode();
		}

		ren = new ReportEngineNew("ReportContainerUsage.rpt");
		ren.setInvoiceInfo(new ReportInvoiceInfo(poEE.getID(), 4, poEE.getRouteControlID(),
				systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));
		ren.setParameter("{?REPRINT}", String.valueOf(false));
		ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(poEE.getID()));

		if (languageCode != null) {
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		}

		// The manager is a shared singleton, so host and port are set again here rather than
		// trusting whatever the previous export left behind.
		PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
		PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
		ren.setPdfExportPath(pdfExportPath);
		PrintingEngineManager.getInstance().connectReportServer();
		PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
	}

	/**
	 * Returns the path the PDF is expected at, built as PDFEXPORTPATH/COMMISSION/<employee
	 * number>/<employee number> - <timestamp>.pdf. Returns null only when the COMMISSION folder is
	 * missing and cannot be created.
	 */
	public String generateCommissionReport(long minDate, long maxDate, DTOCommisionReportInfo commissionReportInfo, long plantID, Employee empl) throws ServerArchipelException {

		String pathExportPDF = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH") + File.separatorChar + "COMMISSION";
		File dir = new File(pathExportPDF);
		boolean folderCreated = false;
		// Only the COMMISSION folder is checked and created here; a failed mkdirs stops the method
		// before any report work.
		if (!dir.isDirectory()) {
			folderCreated = dir.mkdirs();
			if (!folderCreated) {
				return null;
			}
		}

		ReportEngineNew ren = new ReportEngineNew("CommissionBySalesPerson.rpt");

		ren.setParameter("{?PARAM_EXPORT}", String.valueOf(true));
		ren.setParameter("{?PARAM_EMPLOYEENUMBER}", String.valueOf(empl.getEmployeeNumber()));
		ren.setParameter("{?PARAM_PLANT}", String.valueOf(plantID));
		ren.setParameter("{?PARAM_STARTDATE}", "" + String.valueOf(ABSDateUtils.fromLongToDate(minDate)));
		ren.setParameter("{?PARAM_ENDDATE}", "" + String.valueOf(ABSDateUtils.fromLongToDate(maxDate)));
		ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(commissionReportInfo.getMinRoute()));
		ren.setParameter("{?PARAM_TO_ROUTE}", String.valueOf(commissionReportInfo.getMaxRoute()));
		ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(commissionReportInfo.isShowDrivers()));
		ren.setParameter("{?PARAM_SHOW_SALESPERSONS}", String.valueOf(commissionReportInfo.isShowSalesPersons()));
		ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}", String.valueOf(commissionReportInfo.isShowAccountManagers()));
		// Only show level 2 turns on per-turnover-group totals; every other level passes false.
		ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}", String.valueOf(commissionReportInfo.getShowLevel() == 2));
		ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(commissionReportInfo.isShowTotalsPerEmployee()));
		ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(false));
		ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(commissionReportInfo.getLangCode()));
		ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(true));

		PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
		PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
		PrintingEngineManager.getInstance().connectReportServer();

		Calendar cal = ABSCalendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1. The fields are joined with no separators in
		// year, month, day, hour, minute, second order, so two exports for one employee in the
		// same second get the same name.
		String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) + ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) + ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));

		String path = pathExportPDF + File.separatorChar + String.valueOf(empl.getEmployeeNumber());

		// This name must match the one rebuilt in the return statement, because the caller gets
		// that computed string, not a value from the exporter.
		ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber() + " - " + nameDate));

		ren.setPdfExportPath(path);

		ren.setInvoiceInfo(new ReportInvoiceInfo(1, 4, 1, systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));

		// Uses the session's workstation code. The returned list from the export call is ignored
		// here.
		PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, this.getSession().getWorkstationCode(), "PDF", null, 2);

		// Rebuilds the export folder, file name and .pdf extension by hand. A change to the name
		// format above must be made here too.
		return path + File.separatorChar + String.valueOf(empl.getEmployeeNumber()) + " - " + nameDate + ".pdf";
	}

	/**
	 * Returns the exporter's attachment value, or null when building the day text, storing the
	 * parameters or exporting throws; such failures are only logged. The casts to InternetOrder
	 * run outside the try, so a wrong element type still propagates.
	 */
	public String generateReportForInternetOrder(Customer cust, ArrayList webOrders, DTOReportWebOrderInfo reportWebOrderInfo, WEBUser wu) throws ServerArchipelException {

		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH");

		SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
		sendReports.initialize(pdfExportPath, 1);

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ArrayList params = new ArrayList();
		ReportParam rp = null;
		InternetOrder io = null;
		Iterator it = webOrders.iterator();
		while (it.hasNext()) {
			io = (InternetOrder) it.next();
			Long l = io.getID();
			// params records IDs already seen, so each order ID yields one ReportParam. For
			// example, IDs 5, 7, 5 produce rows for 5 and 7. The contains check is linear, making
			// the loop quadratic in list size.
			if (!params.contains(l)) {
				params.add(l);
				rp = new ReportParam(l.longValue());
				parameters.add(rp);
			}

		}

		// Uses the web user's language when it is flagged to translate descriptions; otherwise it
		// uses the plant's language.
		String languageCode = wu.getLanguage().isTranslateDescription() ? wu.getLanguage().getCode() : wu.getPlant().getLanguage().getCode();

		String attachement = null;

		String dayDesc = "";
		try {
			// getDayDescription handles its own exceptions and returns an empty string, so only
			// the later two steps can reach this catch.
			dayDesc = getDayDescription(reportWebOrderInfo, wu);
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			attachement = sendReports.exportInternetOrder(cust, webOrders, reportRunID, languageCode, reportWebOrderInfo.isShowCounts(), reportWebOrderInfo.isShowOrders(), ABSDateUtils.fromLongToDate(reportWebOrderInfo.getCountDate()), reportWebOrderInfo.getShowLevelInt(), reportWebOrderInfo.isPagePerConsPoint(), reportWebOrderInfo.isShowWebOrderTotals(), dayDesc, reportWebOrderInfo.isProductDescriptionOnly());
		} catch (Exception rex) {
			ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export web orders to PDF!");
			return null;
		}

		return attachement;
	}

	/**
	 * Maps the count date to a day of week, loads that Day, and returns its description in the
	 * user's language. It falls back to the Day's code text, then to an empty string. Any
	 * exception is logged and also yields an empty string.
	 */
	private String getDayDescription(DTOReportWebOrderInfo reportWebOrderInfo, WEBUser wu) {
		try {
			Day d = (Day) applicationAccessService.genericLoad(ABSDateUtils.getABSDayOfWeek(ABSDateUtils.fromLongToDate(reportWebOrderInfo.getCountDate())), Day.class);
			if (d == null) {
				return "";
			}

			DescriptionObject obj = d.getDescription(wu.getLanguage());

			if (obj != null) {
				return obj.getDescription();
			}

			obj = d.getCode(wu.getLanguage());

			if (obj == null) {
				return "";
			}
			return obj.getDescription();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}

		return "";
	}

	/**
	 * Same ID de-duplication and language rule as the internet order export. The delivery date
	 * handed to the exporter is always the server's current date, not a value from
	 * reportWebOrderInfo.
	 */
	public String generateReportForWebOrder(Customer cust, ArrayList<WebOrder> webOrders, String webSessionID, WEBUser wu, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {

		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH");

		SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
		sendReports.initialize(pdfExportPath, 1);

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ArrayList params = new ArrayList();
		ReportParam rp = null;
		WebOrder webOrder = null;
		Iterator it = webOrders.iterator();

		while (it.hasNext()) {
			webOrder = (WebOrder) it.next();
			Long l = webOrder.getID();
			if (!params.contains(l)) {
				params.add(l);
				rp = new ReportParam(l.longValue());
				parameters.add(rp);
			}

		}

		// LocalDate.now() uses the JVM default time zone.
		Date deliveryDate = Date.valueOf(LocalDate.now());

		String languageCode = wu.getLanguage().isTranslateDescription() ? wu.getLanguage().getCode() : wu.getPlant().getLanguage().getCode();

		String attachment = null;

		try {
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			attachment = sendReports.exportWebOrder(cust, wu.getPlant(), wu.getID(), webOrders, reportRunID, languageCode, deliveryDate, webSessionID, reportWebOrderInfo.getShowLevelInt(), reportWebOrderInfo.isPagePerConsPoint(), reportWebOrderInfo.isAllDepartments());
		} catch (Exception rex) {
			ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export web orders to PDF!");
			return null;
		}

		return attachment;
	}

	/**
	 * Returns the exporter's file path, or null if storing parameters or exporting fails. An empty
	 * list throws from get(0) before the try, and unlike the order exports, duplicate work orders
	 * are not filtered.
	 */
	public String generateWORequestReport(List<WorkOrder> workOrders, WEBUser wu) throws ServerArchipelException {

		SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
		sendReports.initialize(systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH"), 1);

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = null;
		WorkOrder wo = workOrders.get(0);
		// Looks up WORKORDERNUMBER for the first work order only. The column value is cast to
		// BigDecimal, and that one number is what the exporter receives.
		long oneWONumber = (((BigDecimal) pdApplicationServer.getObjectByCode("WORKORDER", "WORKORDERNUMBER", 1, new String[] { "WORKORDER_ID" }, new Object[] { Long.valueOf(wo.getID()) }))).longValue();
		for (int i = 0; i < workOrders.size(); i++) {
			wo = workOrders.get(i);
			rp = new ReportParam(wo.getID());
			parameters.add(rp);
		}

		String languageCode = wu.getLanguage().isTranslateDescription() ? wu.getLanguage().getCode() : wu.getPlant().getLanguage().getCode();
		String filePathToBeSent = null;

		try {

			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			filePathToBeSent = sendReports.exportWorkOrder(wu.getPlant(), workOrders, reportRunID, oneWONumber, languageCode);
		} catch (Exception rex) {
			ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export workorders to PDF!");
			return null;
		}

		return filePathToBeSent;
	}

	/**
	 * Exports a delivery note or correction ticket to pdfExportPath. All exceptions are passed to
	 * ExceptionHandler.handle and not rethrown, so callers see no failure from this method.
	 */
	public void generateDeliveryNoteReport(SendReportsByEmail.POEmailEntity poEE, String pdfExportPath) throws ServerArchipelException {
		ReportEngineNew ren = null;
		Language l = null;

		try {

			l = pdLanguage.getLanguageForCustomer(poEE.getCustomerID());
			String languageCode = null;

			if (l != null) {
				languageCode = l.getCode();
			} else {
				// Falls back to the language of the plant of the session's current business unit,
				// looked up again by its ID.
				l = pdLanguage.getLanguageCode(this.getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());
				if (l != null) {
					languageCode = l.getCode();
				}
			}

			ReportParam rp = null;

			List<ReportParam> parameters = new ArrayList<ReportParam>();

			// Origin 3 picks the correction ticket with a bare note-number row. Any other origin
			// gets the delivery note with a row holding the note number, 1, the language code, "N"
			// and 0.
			if (poEE.getPnOrigin() == 3) {
				ren = new ReportEngineNew("CorrectionTicket.rpt");
				rp = new ReportParam(poEE.getNoteNumber());
			} else {
				ren = new ReportEngineNew("DeliveryNote.rpt");
				// If neither lookup found a language, String.valueOf turns the null code into the
				// text "null" here and in PARAM_LANGUAGECODE below.
				rp = new ReportParam(poEE.getNoteNumber(), 1, String.valueOf(languageCode));
				rp.setStringValue1("N");
				rp.setNumber1Value(0);
			}

			parameters.add(rp);
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

			ren.setInvoiceInfo(new ReportInvoiceInfo(poEE.getNoteNumber(), 4, poEE.getCustomerNumber(), systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));
			ren.setParameter("{?REPRINT}", String.valueOf(false));
			// Unlike the container usage and delinquency exports, the language filter is always
			// switched on here, whether or not a code was found.
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

			PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
			PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
			ren.setPdfExportPath(pdfExportPath);
			PrintingEngineManager.getInstance().connectReportServer();
			PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Builds one parameter row holding the customer's aging amounts and exports the letter under
	 * the customer number as file name. It returns a DTO that names the exported report only when
	 * the export reply is long enough. Exceptions propagate to the caller.
	 */
	public EmailDelinquencyLetterDTO generateDeliquencyLetterReport(PlantProcess pp, String pdfExportPath, ARAgingControlDTO arDTO, Customer cust, ABSResourceBundle res, ScheduledProcessLogFile sPLF) throws Exception {

		List<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = new ReportParam(cust.getID());
		// the oldest overdue bucket with an amount decides the group: 3 = 90+ days, 2 = 60 days, 1 = 30 days
		int delinquentGrp = arDTO.getAmount90() + arDTO.getAmount120() > 0d ? 3 : 0;
		// Worked example: amount90 and amount120 both 0 and amount60 at 150 gives group 2. When
		// all four past-due buckets are 0, the group stays 0.
		if (delinquentGrp == 0) {
			delinquentGrp = arDTO.getAmount60() > 0d ? 2 : delinquentGrp;
		}

		if (delinquentGrp == 0) {
			delinquentGrp = arDTO.getAmount30() > 0d ? 1 : delinquentGrp;
		}

		rp.setNumber2Value(delinquentGrp);
		rp.setNumber3Value(pp.getPlant().getID());
		rp.setNumber5Value(arDTO.getAmountCurrent());
		rp.setNumber6Value(arDTO.getAmount30());
		rp.setNumber7Value(arDTO.getAmount60());
		rp.setNumber8Value(arDTO.getAmount90());
		rp.setNumber9Value(arDTO.getAmount120());
		rp.setDateValue1(Date.valueOf(LocalDate.now()));
		rp.setNumber1Value(MIN_COLLECTION_RESP);
		rp.setNumber4Value(MAX_COLLECTION_RESP);
		// Stores the business unit's code, not its ID, as the row's string value.
		rp.setStringValue(pdBusinessUnit.getBusinessUnitCodeAndDesc(arDTO.getBusinessUnitID()).getCode());
		parameters.add(rp);

		String languageCode = null;

		Language lang = pdLanguage.getLanguageForCustomer(cust.getID());
		if (lang != null) {
			languageCode = lang.getCode();
		}

		ReportEngineNew ren = new ReportEngineNew("DelinquencyLetter.rpt");
		ren.setInvoiceInfo(new ReportInvoiceInfo(cust.getNumber(), 4, cust.getNumber(), systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0));

		if (languageCode != null) {
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		}

		// The row is stored only after the engine is set up; the run ID then links the report to
		// it through PARAM_REPORT_RUN_ID.
		long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setFileNameForExport(String.valueOf(cust.getNumber()));

		PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
		PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
		ren.setPdfExportPath(pdfExportPath);
		PrintingEngineManager.getInstance().connectReportServer();
		List<String> response = PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, null, "PDF", null, 0);

		// Requires at least two entries and passes the first one on to the DTO. A null or
		// one-entry reply still returns a DTO, with null in that place.
		if (response != null && response.size() > 1) {
			return new EmailDelinquencyLetterDTO(cust.getID(), cust.getNumber(), arDTO.getBusinessUnitID(), languageCode, response.get(0));

		} else {
			return new EmailDelinquencyLetterDTO(cust.getID(), cust.getNumber(), arDTO.getBusinessUnitID(), languageCode, null);
		}

	}
}
