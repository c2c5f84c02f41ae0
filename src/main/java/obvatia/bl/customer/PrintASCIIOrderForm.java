/*
 * Writes plain-text order forms for delivery stops to a temporary file in the plant's print-jobs
 * folder, then renames it to .TXT and sends it to the printing engine when at least one stop was
 * written. Both public methods load stops through pdStop and pass them to printOrderForStop.
 * printOrderForStop turns each customer's weighing categories into display rows, and printOneStop
 * lays those rows out on fixed pages. Each page has a 16-line header and up to 28 detail rows:
 * weighing categories, products, route-list instructions, then leftover departments. Each page
 * ends with CRLF and a form feed. Every field is cut and padded to a fixed column width by
 * formatString, so rows line up in a monospaced printout.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Keeps no per-print state in fields: each print call builds strings and writes through local
 * streams, and the fields only hold the data-access objects used for lookups.
 */
@Service
public class PrintASCIIOrderForm implements MethodObject {

	private static final boolean DEBUG = false;

	private static final char FORMFEED = '\f';

	/**
	 * Widths are in characters. A zero width makes formatString return an empty string, so both
	 * margins add nothing to a row.
	 */
	private static final int LEFT_MARGIN = 0;
	private static final int LEFT_MARGIN_DETAIL = 0;
	/**
	 * The header prints the customer block twice side by side, COL1 to COL3 on the left and COL5
	 * to COL7 on the right. The detail rows put the department in a COL1+COL2+COL3 field, which is
	 * 8+2+29 = 39 characters.
	 */
	private static final int COL1 = 8;
	private static final int COL2 = 2;
	private static final int COL3 = 29;
	private static final int COL4 = 2;
	private static final int COL5 = 8;
	private static final int COL6 = 2;
	private static final int COL7 = 23;

	/**
	 * Counts detail rows only, not header lines. When the count reaches this value, the footer
	 * closes the page.
	 */
	private static final int LINES_PER_PAGE = 28;

	private PDStop pdStop;

	private PDAddress pdAddres;

	private PDDepartment pdDepartment;

	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Formats whole numbers with no grouping in the default locale, so 1234 prints as "1234".
	 */
	private NumberFormat getNumberFormat() {
		NumberFormat nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);
		return nf0;
	}

	/**
	 * If the EXPORTCHARSET lookup throws, the error is only logged and setting number 0 is mapped
	 * to a charset instead.
	 */
	private Charset getAsciiCharset() {
		int chset = 0;
		try {
			chset = getIntSettingValue("EXPORTCHARSET");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
		return Charset.forName(charsetName);
	}

	/**
	 * Any ".~~~" in the temporary name becomes ".TXT". The file is renamed even when no stop was
	 * written, but only a nonzero count sends it to print, with the PRINTBATCHPATH setting and the
	 * ORDERFORM job type.
	 */
	private void closeFileAndPrint(int noOfStopsPrinted, String printFileName, File file) throws Exception {
		printFileName = printFileName.replace(".~~~", ".TXT");
		File directory = new File(ABSFolders.getInstance().getPrintJobsFolder(getCurrentPlant().getCode()));
		File fdest = new File(directory, printFileName);
		ABSFileUtils.renameFile(file, fdest);

		if (noOfStopsPrinted > 0) {
			String printBatchPath = getStringSettingValue("PRINTBATCHPATH");
			PrintingEngineManager.printAsciiFile(ExceptionHandlerBase.getErrorLog(), printBatchPath, getCurrentWorkstation().getCode(),
					"ORDERFORM", printFileName, getCurrentPlant().getCode());
		}
	}

	/**
	 * Closes the writer before the byte stream so buffered characters reach the file. Failures are
	 * logged and swallowed, so the callers can call this again from finally after an earlier
	 * close.
	 */
	private void closeStreams(FileOutputStream fos, OutputStreamWriter osw) {
		try {
			if (osw != null) {
				osw.close();
			}
			if (fos != null) {
				fos.close();
			}
		}

		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * Prints only the listed stop IDs of one route control into one file. A null route control or
	 * a null or empty list returns without creating a file. The streams are closed before
	 * closeFileAndPrint because that call renames the file and prints it. Exceptions go to
	 * ExceptionHandlerServer.handle.
	 */
	public void printOrderFormReportsForRouteControlAndStops(RouteControl rc, List<Long> stops) throws ServerArchipelException {
		if (rc == null || stops == null || stops.isEmpty()) {
			return;
		}
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			File directory = new File(ABSFolders.getInstance().getPrintJobsFolder(getCurrentPlant().getCode()));
			String printFileName = ABSFileUtils.getReportFileNameTemp("OrderForm",
					getCurrentWorkstation().getCode());

			File file = new File(directory, printFileName);
			ABSFileUtils.createFile(file);

			// Opens in append mode when the file exists.
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw = new OutputStreamWriter(fos, getAsciiCharset());
			// Unlike the multi-route variant, this query is narrowed to the given stop IDs.
			List<Stop> newStops = pdStop.getStopsForASCIIOrderForm(rc.getID(), getCurrentLanguage().getID(), rc.getRoute().getPrintOrderForm(), stops);
			int couRc = printOrderForStop(newStops, rc.getDrivingDate(), osw);
			closeStreams(fos, osw);
			closeFileAndPrint(couRc, printFileName, file);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			closeStreams(fos, osw);
		}
	}

	/**
	 * All route controls are written into one file, so one print job covers them. couRc sums the
	 * stops written per route control: 3 and 0 give 3, and the job is printed.
	 */
	public void printOrderFormReportsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		if (routeControls == null || routeControls.isEmpty()) {
			return;
		}
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		try {
			File directory = new File(ABSFolders.getInstance().getPrintJobsFolder(getCurrentPlant().getCode()));
			String printFileName = ABSFileUtils.getReportFileNameTemp("OrderForm",
					getCurrentWorkstation().getCode());

			File file = new File(directory, printFileName);
			ABSFileUtils.createFile(file);

			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw = new OutputStreamWriter(fos, getAsciiCharset());
			int couRc = 0;
			for (RouteControl rc : routeControls) {
				List<Stop> stops = pdStop.getStopsForASCIIOrderForm(rc.getID(), getCurrentLanguage().getID(), rc.getRoute().getPrintOrderForm());
				couRc += printOrderForStop(stops, rc.getDrivingDate(), osw);
			}
			closeStreams(fos, osw);
			closeFileAndPrint(couRc, printFileName, file);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			closeStreams(fos, osw);
		}

	}

	/**
	 * For each stop, loads the customer's weighing categories for the current plant. Stops with
	 * none are skipped and are not counted. Each category becomes up to four rows: code plus
	 * description, then the legacy code when present, each split at 33 characters into at most two
	 * rows. Returns how many stops were written.
	 */
	private int printOrderForStop(List<Stop> stops, Date drivingDate, OutputStreamWriter osw) throws IOException, ServerArchipelException {
		if (stops == null || stops.isEmpty()) {
			return 0;
		}

		String sbuff = "";
		List<WeighingCategory> weights = null;
		int couRc = 0;
		// Width of the right-hand detail text. A 40-character text gives a 33-character row and a
		// 7-character second row.
		int COL567 = 33;
		for (Stop stop : stops) {
			weights = pdWeighingCategoryPerCustomer.getAllWeighingCategoriesForASCIIOrderForm(stop.getCustomer().getID(), getCurrentPlant().getID());
			if (weights == null || weights.isEmpty()) {
				continue;
			}
			List<WeighingCategory> all = new ArrayList<>();
			WeighingCategory wc = null;
			WeighingCategory w1 = null;
			WeighingCategory w2 = null;
			WeighingCategory w3 = null;
			WeighingCategory w4 = null;
			String hlp = "";
			String hlpLine2 = "";
			// One blank separator instance with an empty code. The same object is added between
			// every pair of categories.
			WeighingCategory dummyWC = new WeighingCategory();
			dummyWC.setCode("");
			dummyWC.setResidentialLaundry(true);
			// Split code/description and legacy code into lines of at most COL567 characters
			for (int k = 0; k < weights.size(); k++) {
				wc = weights.get(k);
				hlp = "";
				if (wc.getDescription(getCurrentPlant().getLanguage()) != null) {
					hlp = (wc.getDescription(getCurrentPlant().getLanguage()).getDescription());
				}
				// When no description exists in the plant language, only the trimmed code and a
				// space remain.
				hlp = wc.getCode().trim() + " " + (hlp != null ? hlp : "");

				if (hlp != null && hlp.length() > COL567) {
					hlpLine2 = hlp.substring(COL567, hlp.length());
					hlp = hlp.substring(0, COL567);
				} else {
					hlpLine2 = "";
				}
				w1 = new WeighingCategory();
				w1.setCode(hlp);
				w1.setResidentialLaundry(false);
				all.add(w1);
				if (hlpLine2 != null && !"".equals(hlpLine2)) {
					w2 = new WeighingCategory();
					w2.setCode(hlpLine2);
					w2.setResidentialLaundry(false);
					all.add(w2);
				}

				// The legacy code gets its own rows, split at 33 characters the same way.
				if (wc.getLegacyWeighingCategoryCode() != null) {
					hlp = (wc.getLegacyWeighingCategoryCode());
					if (hlp != null && hlp.length() > COL567) {
						hlpLine2 = hlp.substring(COL567, hlp.length());
						hlp = hlp.substring(0, COL567);
					} else {
						hlpLine2 = "";
					}
					w3 = new WeighingCategory();
					w3.setCode(hlp);
					w3.setResidentialLaundry(false);
					all.add(w3);

					if (hlpLine2 != null && !"".equals(hlpLine2)) {
						w4 = new WeighingCategory();
						w4.setCode(hlpLine2);
						w4.setResidentialLaundry(false);
						all.add(w4);
					}
				}
				// Adds the separator between categories but not after the last. Two short
				// categories without legacy codes give rows A, blank, B.
				if (k != weights.size() - 1) {
					all.add(dummyWC);
				}
			}

			// printOneStop also appends a blank row to this list. The writer is flushed after each
			// stop.
			sbuff = printOneStop(stop, drivingDate, getCurrentPlant().getLanguage(), all);
			osw.write(sbuff);
			osw.flush();
			couRc++;

		}
		return couRc;
	}

	/**
	 * Builds one detail row of 82 characters plus CRLF: a 39-character department field, 9 blanks,
	 * then a 34-character item field. Weighing categories, instruction strings and products each
	 * show at most 33 characters. A null item is used for leftover departments and adds a second
	 * all-blank row, so that call yields two lines.
	 */
	private String getLine(Department d, Object pAll, Language plantLanguage) {
		String hlp = "", hlpLine2 = null;
		boolean isRouteListInstruction = false;
		int COL567 = 33;

		String sbuf = "";
		sbuf += formatString("", LEFT_MARGIN);
		sbuf += formatString("", LEFT_MARGIN_DETAIL);
		hlp = "";
		if (d != null) {
			// Department number 5 with description Kitchen gives "5 Kitchen".
			hlp = getNumberFormat().format(d.getNumber()) + " " + d.getDescription();
		}
		sbuf += formatString(hlp, COL1 + COL2 + COL3);
		sbuf += formatString("", COL5 + 1);
		hlp = "";
		if (pAll != null) {
			if (pAll instanceof WeighingCategory) {
				WeighingCategory w = (WeighingCategory) pAll;
				if (w.getDescription(plantLanguage) != null) {
					hlp = (w.getDescription(plantLanguage).getDescription());
				}
				hlp = w.getCode().trim() + " " + (hlp != null ? hlp : "");
				hlp = formatString(hlp, COL567);
			} else if (pAll instanceof String) {
				isRouteListInstruction = true;
				hlp = (String) pAll;
			} else {
				Product plpc = (Product) pAll;
				if (plpc.getDescription(plantLanguage) != null) {
					hlp = (plpc.getDescription(plantLanguage).getDescription());
				}
				hlp = plpc.getCode().trim() + " " + (hlp != null ? hlp : "");
			}
			// Text longer than 33 characters shows only its first 33 on this row.
			if (hlp != null && hlp.length() > COL567) {
				hlpLine2 = hlp.substring(COL567, hlp.length());
				hlp = hlp.substring(0, COL567);
			}
		}
		sbuf += formatString(hlp, COL567 + 1);
		sbuf += "\r\n";
		if (!(pAll instanceof WeighingCategory) && !(pAll instanceof Product)) {
			if (!isRouteListInstruction) {
				sbuf += formatString("", LEFT_MARGIN);
				sbuf += formatString("", LEFT_MARGIN_DETAIL);
				sbuf += formatString("", COL1 + COL2 + COL3);
				sbuf += formatString("", COL5 + 1);
				sbuf += formatString(hlpLine2, COL567 + 1);

				sbuf += "\r\n";
			}
		}
		return sbuf;
	}

	/**
	 * Builds the header repeated at the top of every page; it has 16 line breaks. It uses the
	 * delivery point's address when present, otherwise the customer's visit address. The return
	 * route and its driver come from the route stop when one is set. The middle line shows the
	 * return route number and return driver number with the date right-aligned. A later line shows
	 * the stop's own route and driver and the delivery point code.
	 */
	private String getHeader(Stop stop, Date date, Language plantLanguage) throws ServerArchipelException {
		DeliveryPoint dp = null;
		Route returnRoute = null;
		// -1 marks "no return driver", so only the route number and " / " are printed.
		long returnDriverNr = -1;

		if (stop.getDeliveryPoint() != null) {
			dp = stop.getDeliveryPoint();
		}
		Address address = stop.getCustomer().getVisitAddress();
		if (dp != null && dp.getDeliveryAddress() != null) {
			address = dp.getDeliveryAddress();
		}
		pdAddres.loadInfo(address);

		if (stop.getRouteStop() != null) {
			returnRoute = stop.getRouteStop().getReturnRoute();
			if (returnRoute != null && returnRoute.getDriver() != null) {
				returnDriverNr = returnRoute.getDriver().getEmployeeNumber();
			}
		}
		String hlpStr = "";
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		String dateStr = df.format(date);

		String sbuf = "";
		sbuf += "\r\n";

		String custNrStr = stop.getCustomer().getLegacyCustomerNumber();
		// Formatted with Dutch grouping; this value fills the 8-character columns, and the legacy
		// number fills the wide ones.
		String custNrStr2 = getCustomerNumber(stop.getCustomer().getNumber());

		sbuf += formatString("", LEFT_MARGIN);
		sbuf += formatString(custNrStr2, COL1);
		sbuf += formatString("", COL2);
		sbuf += formatString(custNrStr, COL3);
		sbuf += formatString("", COL4);
		sbuf += formatString(custNrStr2, COL5);
		sbuf += formatString("", COL6 + 7);
		sbuf += formatString(custNrStr, COL7 + 1);

		sbuf += "\r\n";

		sbuf += formatString("", LEFT_MARGIN);
		sbuf += formatString("", COL1);
		sbuf += formatString("", COL2);
		sbuf += formatString(stop.getCustomer().getName(), COL3);
		sbuf += formatString("", COL4);
		sbuf += formatString("", COL5);
		sbuf += formatString("", COL6 + 7);
		sbuf += formatString(stop.getCustomer().getName(), COL7 + 1);
		sbuf += "\r\n";

		String delivPointDesc = "";
		// A delivery point description of "-", in any case, is treated as none.
		if (dp != null && !"-".equalsIgnoreCase(dp.getDescription())) {
			delivPointDesc = dp.getDescription();
		}

		sbuf += formatString("", LEFT_MARGIN);
		sbuf += formatString("", COL1);
		sbuf += formatString("", COL2);
		sbuf += formatString(delivPointDesc, COL3);
		sbuf += formatString("", COL4);
		sbuf += formatString("", COL5);
		sbuf += formatString("", COL6 + 7);
		sbuf += formatString(delivPointDesc, COL7 + 1);
		sbuf += "\r\n";

		hlpStr = "";
		// The return route's driving-day description in the plant language fills the 8-character
		// columns.
		if (returnRoute != null && returnRoute.getDrivingDay().getCode(plantLanguage) != null) {
			hlpStr = returnRoute.getDrivingDay().getCode(plantLanguage).getDescription();
		}
		sbuf += formatString("", LEFT_MARGIN);
		sbuf += formatString(hlpStr, COL1);
		sbuf += formatString("", COL2);

		sbuf += formatString(address.getStreet(), COL3);
		sbuf += formatString("", COL4);
		sbuf += formatString(hlpStr, COL5);
		sbuf += formatString("", COL6 + 7);
		sbuf += formatString(address.getStreet(), COL7 + 1);
		sbuf += "\r\n";

		sbuf += formatString("", LEFT_MARGIN);
		sbuf += formatString("", COL1);
		sbuf += formatString("", COL2);
		// A null zip code becomes empty, leaving a leading space that formatString trims.
		sbuf += formatString(((address.getZipCode() != null ? address.getZipCode().trim() : "") + " " + address.getCity().trim()), COL3);
		sbuf += formatString("", COL4);
		sbuf += formatString("", COL5);
		sbuf += formatString("", COL6 + 7);
		sbuf += formatString(((address.getZipCode() != null ? address.getZipCode().trim() : "") + " " + address.getCity().trim()), COL7 + 1);
		sbuf += "\r\n";
		sbuf += "\r\n";

		hlpStr = "";
		NumberFormat nf0 = getNumberFormat();
		if (returnRoute != null) {
			hlpStr = nf0.format(returnRoute.getRouteNumber());
		}
		hlpStr += " / ";
		if (returnDriverNr != -1) {
			hlpStr += nf0.format(returnDriverNr);
		}

		sbuf += formatString("", LEFT_MARGIN);
		sbuf += formatString(hlpStr, COL1);
		sbuf += formatString("", COL2);
		// The date is right-aligned in 27 characters, and the following gap grows by 2, so the
		// left block keeps its COL3+COL4 width.
		sbuf += formatStringRightAlign(dateStr, COL3 - 2);
		sbuf += formatString("", COL4 + 2);
		sbuf += formatString(hlpStr, COL5);
		sbuf += formatString("", COL6 + 7);
		sbuf += formatStringRightAlign(dateStr, COL7);
		sbuf += "\r\n";
		sbuf += "\r\n";

		sbuf += "\r\n";

		hlpStr = "";

		// This line shows the stop's own route, not the return route.
		hlpStr += nf0.format(stop.getRouteControl().getRoute().getRouteNumber());

		hlpStr += " / ";
		if (stop.getRouteControl().getRoute().getDriver() != null) {
			hlpStr += nf0.format(stop.getRouteControl().getRoute().getDriver().getEmployeeNumber());
		}

		sbuf += formatString("", LEFT_MARGIN);
		sbuf += formatString(hlpStr, COL1);
		sbuf += formatString("", COL2);
		sbuf += formatString("", COL3);
		sbuf += formatString("", COL4);
		sbuf += formatString((dp != null ? dp.getCode() : ""), COL5);
		sbuf += formatString("", COL6 + 8);
		sbuf += formatString("", COL7);
		sbuf += "\r\n";

		sbuf += "\r\n";

		sbuf += "\r\n";
		sbuf += "\r\n";
		sbuf += "\r\n";
		sbuf += "\r\n";
		return sbuf;

	}

	/**
	 * Splits on LF and drops blank lines. Returns null for null or empty input. A LF at position 0
	 * yields an empty line, which is dropped.
	 */
	private List<String> formatInstructions(String input) {
		if (input == null || input.isEmpty()) {
			return null;
		}
		String remStr = input;
		String line = "";
		String ch = "\n";
		int idx = 0;
		List<String> lines = new ArrayList<>();
		// "A\n\n B \n" gives ["A", "B"]: the empty middle part and the empty remainder are
		// dropped, and fmtLine trims " B ".
		idx = remStr.indexOf(ch);
		while (idx >= 0) {
			line = remStr.substring(0, idx);
			remStr = remStr.substring(idx + 1);
			if (line != null && !"".equals(line.trim())) {
				lines.add(fmtLine(line));
			}
			idx = remStr.indexOf(ch);
		}
		if (remStr != null && !"".equals(remStr.trim())) {
			lines.add(fmtLine(remStr));
		}
		return lines;
	}

	/**
	 * Removes every CR and LF and trims. Returns null for blank input, although formatInstructions
	 * only passes non-blank lines.
	 */
	private String fmtLine(String input) {
		if (input == null || "".equals(input.trim())) {
			return null;
		}
		String message = input.replace("\n", "");
		message = message.replace("\r", "");
		message = message.replace("\r\n", "");
		if ("".equals(message.trim())) {
			return null;
		}
		return message.trim();
	}

	/**
	 * Lays out one stop. Rows run in order: weighing category rows, products, instruction lines,
	 * then departments not yet used. Departments are assigned to every other row, starting with
	 * the first, and the assignment carries over between sections. linesPrintedPerPage counts rows
	 * on the current page. At 28 rows the footer is appended, and the header follows when more
	 * remains. The last page is padded to 28 rows and closed. A null weights list gives an empty
	 * string.
	 */
	private String printOneStop(Stop stop, Date date, Language plantLanguage, List<WeighingCategory> weights) throws ServerArchipelException {
		String sbuf = "";
		if (weights == null) {
			return "";
		}
		String header = getHeader(stop, date, plantLanguage);
		String footer = "\r\n\f";
		String instructions = null;
		if (stop.getRouteStop() != null && stop.getRouteStop().getRoutListInstructions() != null) {
			instructions = stop.getRouteStop().getRoutListInstructions();
		}
		int idxDepartments = 0;
		int linesPrintedPerPage = 0;
		List<Department> departments = new ArrayList<>();
		// A null product list is replaced by an empty one, so the checks below need no null test.
		List<Product> plpcList = pdProductListPerCustomer.getAllProductsForASCIIOrderForm(stop.getCustomer().getID(), plantLanguage.getID());
		if (plpcList == null) {
			plpcList = new ArrayList<>();
		}
		// Departments are only loaded when the stop has a delivery point; otherwise the list stays
		// empty.
		if (stop.getDeliveryPoint() != null) {
			departments = pdDepartment.getAllDepartmentsForASCIIOrderForm(stop.getCustomer().getID(), stop.getDeliveryPoint().getID());
		}
		boolean footerPrinted = false;

		sbuf += header;
		List<String> linesInstr = null;
		if (instructions != null) {
			linesInstr = formatInstructions(instructions);
		}

		// A blank row separates weighing categories from products or instructions. It is appended
		// to the caller's list, which that list already ends without.
		if (instructions != null || (!plpcList.isEmpty())) {
			WeighingCategory dummyWc = new WeighingCategory();
			dummyWc.setCode(" ");
			weights.add(dummyWc);
		}
		// A blank product row separates products from the instruction lines when both exist.
		if (instructions != null && (!plpcList.isEmpty())) {
			Product dummyPr = new Product();
			dummyPr.setCode(" ");
			plpcList.add(dummyPr);
		}

		boolean shouldPrintDep = true;

		StringBuffer sb = new StringBuffer(sbuf);

		// With departments D1 and D2, row 0 gets D1, row 1 none, row 2 D2 and row 3 none.
		for (int k = 0; k < weights.size(); k++) {
			WeighingCategory wc = weights.get(k);
			wc.isActive();
			Department dep;
			if (shouldPrintDep) {
				dep = getDepartment(departments, idxDepartments);
				idxDepartments++;
			} else {
				dep = null;
			}
			shouldPrintDep = !shouldPrintDep;
			sb.append(getLine(dep, wc, plantLanguage));

			footerPrinted = false;
			linesPrintedPerPage++;

			if (linesPrintedPerPage == LINES_PER_PAGE) {
				sb.append(footer);
				footerPrinted = true;

				// When instructions exist, a new header always follows because instruction lines
				// are still to come. Otherwise a header follows only if rows, products or
				// departments remain.
				if (instructions != null || thereIsMoreInfoToPrint(weights, k + 1, plpcList, 0, departments, idxDepartments)) {
					sb.append(header);
					footerPrinted = false;
				}
				linesPrintedPerPage = 0;
			}
		}
		sbuf = sb.toString();

		for (int k = 0; k < plpcList.size(); k++) {
			Product pr = plpcList.get(k);
			Department dep;
			if (shouldPrintDep) {
				dep = getDepartment(departments, idxDepartments);
				idxDepartments++;
			} else {
				dep = null;
			}
			shouldPrintDep = !shouldPrintDep;
			sbuf += getLine(dep, pr, plantLanguage);

			footerPrinted = false;
			linesPrintedPerPage++;

			if (linesPrintedPerPage == LINES_PER_PAGE) {
				sbuf += footer;
				footerPrinted = true;

				if (instructions != null || thereIsMoreInfoToPrint(null, 0, plpcList, k + 1, departments, idxDepartments)) {
					sbuf += header;
					footerPrinted = false;
				}
				linesPrintedPerPage = 0;
			}
		}
		// Instruction lines use their own toggle b, which always starts with a department,
		// whatever shouldPrintDep was left at.
		if (instructions != null && (linesInstr != null) && (!linesInstr.isEmpty())) {

			boolean b = true;
			for (int k = 0; k < linesInstr.size(); k++) {
				String line = linesInstr.get(k);
				Department dep;
				if (b) {
					dep = getDepartment(departments, idxDepartments);
					idxDepartments++;
					b = false;
				} else {
					dep = null;
					b = true;
				}
				sbuf += getLine(dep, line, plantLanguage);

				footerPrinted = false;
				linesPrintedPerPage++;

				if (linesPrintedPerPage == LINES_PER_PAGE) {
					sbuf += footer;
					footerPrinted = true;

					// Looks ahead at the remaining instruction lines and departments only.
					if (thereIsMoreInfoToPrint(null, 0, linesInstr, k + 1, departments, idxDepartments)) {
						sbuf += header;
						footerPrinted = false;
					}
					linesPrintedPerPage = 0;
				}

			}
		}
		// Each leftover department takes two rows. At 27 rows there is room for only one, so
		// printExtraEmptyLines(27) adds one blank line, and the footer and header follow before
		// the department is printed. This keeps both rows on the same page.
		if (departments != null && departments.size() > idxDepartments) {
			for (int k = idxDepartments; k < departments.size(); k++) {
				Department dep = getDepartment(departments, k);
				idxDepartments++;
				if (linesPrintedPerPage == LINES_PER_PAGE - 1) {
					sbuf += printExtraEmptyLines(linesPrintedPerPage);
					sbuf += footer;
					sbuf += header;
					linesPrintedPerPage = 0;
				}
				sbuf += getLine(dep, null, null);
				footerPrinted = false;
				linesPrintedPerPage = linesPrintedPerPage + 2;
				if (linesPrintedPerPage == LINES_PER_PAGE) {
					sbuf += footer;
					footerPrinted = true;

					if (thereIsMoreInfoToPrint(null, 0, null, 0, departments, idxDepartments)) {
						sbuf += header;
						footerPrinted = false;
					}
					linesPrintedPerPage = 0;
				}
			}
		}
		// Skipped only when the last action was a footer with no header after it. Otherwise the
		// page is padded: 10 rows get 18 blank lines before the footer.
		if (!footerPrinted) {
			sbuf += printExtraEmptyLines(linesPrintedPerPage);
			sbuf += footer;
		}
		return sbuf;
	}

	/**
	 * True when any non-null list has an element at or after its index, and null lists are
	 * ignored. For example, list3 of size 3 with idx3 3 gives false.
	 */
	private boolean thereIsMoreInfoToPrint(List<WeighingCategory> list1, int idx1, List list2, int idx2, List<? extends PersistentObject> list3, int idx3) {
		boolean b = false;
		if (list1 != null) {
			b = b || list1.size() > idx1;
		}
		if (list2 != null) {
			b = b || list2.size() > idx2;
		}
		if (list3 != null) {
			b = b || list3.size() > idx3;
		}
		return b;
	}

	/**
	 * Out-of-range or empty input gives null, so rows after the departments run out get a blank
	 * department field.
	 */
	private Department getDepartment(List<Department> departments, int index) {
		if (index < 0 || (departments == null) || (departments.isEmpty()) || departments.size() <= index) {
			return null;
		}
		return departments.get(index);
	}

	/**
	 * Appends LINES_PER_PAGE minus the given count line breaks, and none when the count is 28 or
	 * more. A count of 10 gives 18.
	 */
	private String printExtraEmptyLines(int totalLinesPrintedPerPage) {
		StringBuilder returnValue = new StringBuilder("");

		for (int k = totalLinesPrintedPerPage + 1; k <= LINES_PER_PAGE; k++) {
			returnValue.append("\r\n");
		}
		return returnValue.toString();
	}

	/**
	 * Groups digits with the Dutch separator, so 12345 becomes "12.345".
	 */
	private String getCustomerNumber(long customerNr) {
		NumberFormat nfCust0 = NumberFormat.getInstance(new Locale("NL", "NL"));
		nfCust0.setMinimumFractionDigits(0);
		nfCust0.setMaximumFractionDigits(0);
		nfCust0.setParseIntegerOnly(true);
		nfCust0.setGroupingUsed(true);
		return nfCust0.format(customerNr);
	}

	/**
	 * Cuts the text to strLen, trims it, and pads it with spaces on the right to strLen. Null
	 * becomes blanks. Because trimming happens after cutting, " ab" in width 5 gives "ab" followed
	 * by three spaces.
	 */
	private String formatString(String str, int strLen) {
		if (strLen == 0) {
			return "";
		}
		String hlp = str;
		if (hlp == null) {
			hlp = "";
		}
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		hlp = ABSStringUtils.rightPad(hlp.trim(), strLen, ' ');
		return hlp;
	}

	/**
	 * Same cut and trim as formatString but padded on the left, so a 10-character date in width 27
	 * gets 17 leading spaces. There is no zero-width shortcut here.
	 */
	private String formatStringRightAlign(String str, int strLen) {
		String hlp = str;
		if (hlp == null) {
			hlp = "";
		}
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		hlp = ABSStringUtils.LeftPad(hlp.trim(), strLen, ' ');
		return hlp;
	}

}
