/*
 * Writes order forms as XML files, one file per delivery stop. Both public entry points load the
 * stops of a route control through pdStop and keep only stops whose customer has weighing
 * categories for the plant language. Each kept stop goes to exportOneStopToXML, which builds the
 * file name, takes the directory from the EXPDIRXMLORDERFORM setting and the encoding from
 * EXPORTCHARSET, and writes the text built by printOneStop. printOneStop gathers products,
 * departments and the address, then getXMLOrderFormRecord joins the header and content builders.
 * All element values and attributes pass through formatXMLString, either directly or through
 * getXMLNode.
 */
package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class PrintXMLOrderForm implements MethodObject {
	private final static boolean DEBUG = false;
	
	// dal's
	private PDStop pdStop;
	private PDAddress pdAddres;
	private PDDepartment pdDepartment;
	private PDWeighingCategoryPerCustomer	pdWeighingCategoryPerCustomer;
	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Supplies the upper-case host name written into HeaderInfo/Source/Host.
	 */
	private AppServerConfig appServerConfig;
	
	/**
	 * Does nothing and returns on a null or empty list or a blank printer location. For each route
	 * control it loads the stops, passing the route's print-order-form value, and exports every
	 * stop that has weighing categories. The catch sits outside both loops, so the first exception
	 * ends the whole run. Stops still unprocessed at that point, including those of later route
	 * controls, get no file.
	 */
	public void exportOrderFormReportsToXML(List<RouteControl> routeControlsList, String printerLocation) throws ServerArchipelException {
		if (routeControlsList == null || routeControlsList.isEmpty() || printerLocation == null || printerLocation.trim().isEmpty())
			return;

		try {

			// The plant language is used for the stop, category and product lookups and for the
			// descriptions written into the XML.
			Language plantLanguage = getCurrentPlant().getLanguage();
			List<Stop> stopsList = null;
			List<WeighingCategory> weights = null;

			RouteControl rc = null;
			Stop stop = null;

			for (RouteControl routeControl : routeControlsList)
			{
				rc = routeControl;
				// The stop list is loaded again for each route control. A null or empty result
				// skips that route control without ending the run.
				stopsList = pdStop.getStopsForASCIIOrderForm(rc.getID(), plantLanguage.getID(), rc.getRoute().getPrintOrderForm());
				if (stopsList != null && !stopsList.isEmpty()){
					
					Iterator stopIt = stopsList.iterator();
					while (stopIt.hasNext()){
						stop = (Stop)stopIt.next();

						//check if there is a weighing category defined for this customer
						//else don't generate asciiOrderForm
						weights = pdWeighingCategoryPerCustomer.getAllWeighingCategoriesForASCIIOrderForm(stop.getCustomer().getID(), plantLanguage.getID());

						// A customer without weighing categories gets no file, but the loop goes
						// on with the next stop.
						if (weights != null && !weights.isEmpty()){
							exportOneStopToXML(stop, rc, plantLanguage, printerLocation, weights);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// The exception is handed to the server handler rather than thrown, so the caller gets
			// no signal that the export stopped part way.
			ExceptionHandlerServer.handle(ex);
		}
	}

	
	/**
	 * Reads the export directory from the settings and checks that it exists.
	 * @return the configured export directory
	 * @throws ServerArchipelException
	 */
	private String getPrintLocation() throws ServerArchipelException {
		// The bundle is read only for error texts. A failed setting lookup becomes
		// msgSettingNotExist, the value "-" means blank, and a path that is missing or not a
		// directory is rejected. A null value is returned without these checks.
		ABSResourceBundle res = ABSResourceBundle.getBundle("PrintOrderForm_Res");
		String printLocation = null;

		try {
			printLocation = getStringSettingValue("EXPDIRXMLORDERFORM");
		}
		catch (Exception ex) {
			throw new ServerArchipelException (res.getString("msgSettingNotExist"), ex);
		}

		if (printLocation != null) {
			if ("-".equals(printLocation)) {
				throw new ServerArchipelException (res.getString("msgSettingValueBlank"));
			}
			File file = new File(printLocation);
			if (!(file.exists() && file.isDirectory())) {
				throw new ServerArchipelException (res.getString("msgDirectoryNotExist"));
			}
		}

		return printLocation;
	}
	
	/**
	 * 
	 * @param rc
	 * @param printerLocation
	 * @param stopIDs
	 * @return true if the last handled stop had data to export
	 * @throws ServerArchipelException 
	 */
	public boolean exportOrderFormReportsToXML(RouteControl rc, String printerLocation, List<Long> stopIDs) throws ServerArchipelException {
		// Returns false on a null route control, a null or empty ID list, or a blank printer
		// location. hasDataToExport is reassigned for every stop, so only the last stop decides
		// the result. With stop A having categories and stop B having none, A's file is written
		// but the method returns false.
		if (rc == null || stopIDs == null || stopIDs.isEmpty() || printerLocation == null || printerLocation.trim().length() == 0)
			return false;

		boolean hasDataToExport = false;
		try {

			Language plantLanguage = getCurrentPlant().getLanguage();
			List<Stop> stopsList = null;
			List<WeighingCategory> weights = null;

			// This overload passes stopIDs on to the lookup, so only the listed stops of the route
			// control are loaded.
			stopsList = pdStop.getStopsForASCIIOrderForm(rc.getID(), plantLanguage.getID(), rc.getRoute().getPrintOrderForm(), stopIDs);
			if (stopsList == null || stopsList.isEmpty()){
				return false;
			}
			
			Stop stop = null;
			Iterator stopIt = stopsList.iterator();
			while (stopIt.hasNext()){
				stop = (Stop)stopIt.next();

				//check if there is a weighing category defined for this customer
				//else don't generate asciiOrderForm
				weights = pdWeighingCategoryPerCustomer.getAllWeighingCategoriesForASCIIOrderForm(stop.getCustomer().getID(), plantLanguage.getID());
				if (weights != null && !weights.isEmpty()){
					hasDataToExport = true;
					exportOneStopToXML(stop, rc, plantLanguage, printerLocation, weights);
				}
				else
					hasDataToExport = false;
			}
		}
		catch (Exception ex) {
			// After an exception the method returns the flag as set by the last stop reached
			// before the failure.
			ExceptionHandlerServer.handle(ex);
		}

		return hasDataToExport;
	}
	
	/**
	 * Builds one file per stop. The name is assembled from the business-unit code, a timestamp,
	 * then route, stop and customer numbers formatted by nf0, then the delivery-point code or "-".
	 * Route 12, stop 3, customer 4567 and point "DP1" give "..._12_3_4567_DP1.XML". The
	 * printerLocation argument only reaches the header; the directory comes from getPrintLocation.
	 */
	private void exportOneStopToXML(Stop stop, RouteControl routeControl, Language plantLanguage, String printerLocation, List<WeighingCategory> weights) throws ServerArchipelException {
		String hlpStr = "";
		
		String printFileName = "";

		FileOutputStream	fos = null;
		OutputStreamWriter	osw = null;
		
		// No fraction digits and no grouping, so 12345 formats as "12345" with no separator. The
		// same instance is reused for route, driver and department numbers in the content.
		NumberFormat nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

		try {
			Calendar cal = ABSCalendar.getInstance();
			Timestamp time = new Timestamp(cal.getTime().getTime());

			printFileName = "Orderform_Acme_Service_BU" + getCurrentBusinessUnit().getCode().trim();
			// hh is the 12-hour clock field and the pattern has no AM/PM marker.
			SimpleDateFormat dfTime = new SimpleDateFormat("yyyyMMdd_hhmmss");
			hlpStr = dfTime.format(time);
			printFileName = printFileName + "_" + hlpStr.trim();
			printFileName = printFileName + "_" + nf0.format(routeControl.getRoute().getRouteNumber());
			printFileName = printFileName + "_" + nf0.format(stop.getStopNumber());
			printFileName = printFileName + "_" + nf0.format(stop.getCustomer().getNumber());
			if (stop.getDeliveryPoint() != null) {
				printFileName = printFileName + "_" + stop.getDeliveryPoint().getCode().trim();
			}
			else {
				printFileName = printFileName + "_-";
			}
			printFileName = printFileName + ".XML";

			String printLocation = getPrintLocation();
			
			// If getPrintLocation returned null, java.io.File treats the name on its own, which
			// resolves against the working directory.
			File file = new File(printLocation, printFileName);
			ABSFileUtils.createFile(file);
			// The second argument turns on append mode when the file exists at this point.
			// Anything already in the file stays, and the new form is written after it.
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			
    		// The integer setting is mapped to a charset name. The same name is written into the
    		// XML declaration, so the declared encoding matches the bytes written. An unknown name
    		// makes Charset.forName throw an unchecked exception, which this method does not
    		// catch.
    		int chset = getIntSettingValue("EXPORTCHARSET");
    		String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
    		Charset asciiCharset = Charset.forName(charsetName);

    		osw = new OutputStreamWriter(fos, asciiCharset);

			// The whole document is built in memory as one string and written with a single call.
			String sbuff = printOneStop(stop, plantLanguage, weights, printerLocation, charsetName, nf0);
			osw.write(sbuff);
			
			// The normal path closes both streams here. The finally block closes them again, which
			// matters only when an exception skipped these lines.
			osw.flush();
			osw.close();
			fos.close();
		} 
		catch (IOException ex) {
			// Only IOException is handled here. ServerArchipelException from getPrintLocation and
			// runtime exceptions reach the entry point's catch, which ends the run.
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			catch (Exception ex) {
				// A failure while closing is only logged and does not replace an earlier
				// exception.
				ExceptionHandlerServer.handleWithLogOnly(ex, "");			
			}
		}
	}

	/**
	 * Returns an empty string when weights is null. Both entry points filter out null and empty
	 * category lists before calling, so that case does not arise from them. Missing product and
	 * department lists become empty lists, so the later builders can skip them without further
	 * null checks.
	 */
	private String printOneStop(Stop stop, Language plantLanguage, List<WeighingCategory> weights, String printerLocation, String charsetName, NumberFormat nf0) throws ServerArchipelException {
				
		//check if there is any weighingcategory for this customer
		if (weights == null){
			return "";
		}
		
		String instructions = null;

		// The instruction text is taken whenever the route stop has one. Whether it is printed is
		// decided later from the instruction dates.
		if (stop.getRouteStop() != null && stop.getRouteStop().getRoutListInstructions() != null) {
			instructions = stop.getRouteStop().getRoutListInstructions();
		}
		
		//get a list of all the products that are defined on the customer's prod_list
		//if there is none -> then pass-on an empty list to getXMLOrderFormRecord method
		List<Product> plpcList = pdProductListPerCustomer.getAllProductsForASCIIOrderForm(stop.getCustomer().getID(), plantLanguage.getID());
		if (plpcList == null)
			plpcList = new ArrayList<Product>();
		
		//departments are only looked up when the stop has a delivery point
		List<Department> departments = new ArrayList<Department>();
		if (stop.getDeliveryPoint() != null)
			departments = pdDepartment.getAllDepartmentsForASCIIOrderForm(stop.getCustomer().getID(), stop.getDeliveryPoint().getID());
		
		if (departments == null)
			departments = new ArrayList<Department>();
		
		DeliveryPoint deliveryPoint = null;
		if (stop.getDeliveryPoint() != null)
			deliveryPoint = stop.getDeliveryPoint();
		
		// The delivery point's address overrides the customer's visit address. getXMLContentRecord
		// repeats the same choice from the stop before writing the Address element.
		Address address = stop.getCustomer().getVisitAddress();
		if (deliveryPoint != null && deliveryPoint.getDeliveryAddress() != null) {
			address = deliveryPoint.getDeliveryAddress();
		}
		pdAddres.loadInfo(address);
		
		return getXMLOrderFormRecord(stop, plantLanguage, instructions, printerLocation, weights, plpcList, departments, charsetName, nf0);
	}
	
	/**
	 * Formats a customer number with Dutch digit grouping.
	 * @param customerNr
	 * @return the formatted customer number
	 */
	private String getCustomerNumber(long customerNr) {
        // The Dutch locale groups thousands with a dot, so 1234567 becomes "1.234.567". This
        // differs from nf0, which has no grouping.
        NumberFormat nfCust0 = NumberFormat.getInstance(new Locale("NL", "NL"));

		nfCust0.setMinimumFractionDigits(0);
		nfCust0.setMaximumFractionDigits(0);
		nfCust0.setParseIntegerOnly(true);
		nfCust0.setGroupingUsed(true);
        
		return nfCust0.format(customerNr);
	}

	// MARK: XML methods
	/** -----------------------------------------------------------------
	 * getXMLOrderFormRecord
	 * @param stop
	 * @param plantLanguage
	 * @param instructions
	 * @param printerLocation
	 * @param weights
	 * @param products
	 * @param departments
	 * @param charsetName
	 * @param nf0
	 * @return XML record, ready to be added to file
	 ** ----------------------------------------------------------------- */
	private String getXMLOrderFormRecord(Stop stop, Language plantLanguage, String instructions, String printerLocation, List<WeighingCategory> weights, List<Product> products, List<Department> departments, String charsetName, NumberFormat nf0) {
		// Builds the XML declaration with the export charset, then a Form root holding HeaderInfo
		// and then Content. Every line ends in CRLF and is indented with tabs.
		String sbuff = "";

		// Header
		sbuff = "<?xml version=\"1.0\" encoding=\"" + charsetName + "\"?>\r\n";
		sbuff += "<Form>\r\n";
		sbuff += getXMLHeaderInfoRecord(printerLocation);
		sbuff += getXMLContentRecord(stop, plantLanguage, instructions, weights, products, departments, nf0);		
		
		// Footer
		sbuff += "</Form>\r\n";
		
		return sbuff;
	}
	
	/** -----------------------------------------------------------------
	 * getXMLHeaderInfoRecord
	 * @param printerLocation
	 * @return the HeaderInfo element
	 ** ----------------------------------------------------------------- */
    private String getXMLHeaderInfoRecord(String printerLocation) {
		// The TimeStamp node uses only the yyyy-MM-dd date of the current calendar, with no time
		// of day.
		String sbuff = "";
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
		
		// Root - HeaderInfo
		sbuff = "\t<HeaderInfo>\r\n";

		// Child-1 - FormNr
		sbuff += ("\t\t" + getXMLNode("FormNr", "0000000001"))  + "\r\n";

		// Child-2 - BusinessUnitCode		
		sbuff += ("\t\t" + getXMLNode("BusinessUnitCode", getCurrentBusinessUnit().getCode()))  + "\r\n";
		
		// Child-3(4) - WorkStationCode		
		sbuff += ("\t\t" + getXMLNode("WorkStationCode", getCurrentWorkstation().getCode()))  + "\r\n";
		
		// Child-5 - Source
		sbuff += "\t\t" + "<" + "Source" + ">\r\n";
		sbuff += "\t\t\t" + getXMLNode("Host", appServerConfig.getHostNameUpperCase()) + "\r\n";
		sbuff += "\t\t\t" + getXMLNode("App", "ABSSolute")  + "\r\n";
		sbuff += "\t\t\t" + getXMLNode("TimeStamp", df2.format(ABSCalendar.getInstance().getTime()))  + "\r\n";
		sbuff += "\t\t" + "</" + "Source" + ">\r\n";

		// Child-6 - Target
		sbuff += "\t\t" + "<" + "Target" + ">\r\n";
		// PrintType and Copies are constants. PrintLocation carries the printer location passed by
		// the caller.
		sbuff += "\t\t\t" + getXMLNode("PrintType", "PCL") + "\r\n";
		sbuff += "\t\t\t" + getXMLNode("PrintLocation", printerLocation)  + "\r\n";
		sbuff += "\t\t\t" + getXMLNode("Copies", "1") + "\r\n";
		sbuff += "\t\t" + "</" + "Target" + ">\r\n";

		// Root-END - HeaderInfo
		sbuff += "\t</HeaderInfo>\r\n";

		return sbuff;
	}

    
	/** ----------------------------------------------------------
	 * getXMLContentRecord
	 * @param stop
	 * @param plantLanguage
	 * @param instructions
	 * @param weights
	 * @param products
	 * @param departments
	 * @param nf0
	 * @return the Content element
	 ** ---------------------------------------------------------- */
	private String getXMLContentRecord(Stop stop, Language plantLanguage, String instructions, List<WeighingCategory> weights, List<Product> products, List<Department> departments, NumberFormat nf0) {
		
		// Child order inside Content is Customer, Tour, each WeighingCategory, each Product, an
		// optional Instruction, then each Department.
		Customer customer = stop.getCustomer();
		
		DeliveryPoint deliveryPoint = null;
		if (stop.getDeliveryPoint() != null)
			deliveryPoint = stop.getDeliveryPoint();
		// An empty DeliveryPoint stands in when the stop has none, so getXMLCustomerRecord can
		// call its getters without null checks.
		if (deliveryPoint == null)
			deliveryPoint = new DeliveryPoint();
		
		Address address = stop.getCustomer().getVisitAddress();
		if (deliveryPoint != null && deliveryPoint.getDeliveryAddress() != null) {
			address = deliveryPoint.getDeliveryAddress();
		}
		// The same guard applies to the address. A missing address becomes an empty Address, so
		// the Address element is still written.
		if (address == null)
			address = new Address();

		String sbuff = "\t<" + "Content" + ">\r\n";
		
		// Customer
		sbuff += getXMLCustomerRecord(customer, deliveryPoint, address);

		// Route
		sbuff += getXMLRouteRecord(stop, plantLanguage, nf0);
		
		// Weighing Categories
		sbuff += getXMLWeighingCategoryRecords(weights, plantLanguage);

		// Products
		sbuff += getXMLProductRecords(products, plantLanguage);

		//check if there are any instructions for this order
		if (stop.getRouteStop() != null && stop.getRouteStop().getInstructionsStartDate() != null && stop.getRouteStop().getInstructionsEndDate() != null) {
			//if the driving date is in between the defined instructionsStartDate and instructionsEndDate 
			//then display these instructions
			if (ABSDateUtils.compareSQLDates(stop.getRouteControl().getDrivingDate(),stop.getRouteStop().getInstructionsStartDate()) == 1 && 
				ABSDateUtils.compareSQLDates(stop.getRouteStop().getInstructionsEndDate(), stop.getRouteControl().getDrivingDate()) == 1) {
				// This element is added only when both date comparisons return exactly 1. A null
				// instruction text gives an empty Instruction element.
				sbuff += getXMLInstructionRecord(instructions);
			}
		}
		
		// Departments
		sbuff += getXMLDepartmentRecords(departments, nf0);
		
		// Root-END
		sbuff += "\t</" + "Content" + ">\r\n";
		
		return sbuff;
	}
	
	/** -----------------------------------------------------------
	 * Customer + deliveryPoint + address
	 * @param cust
	 * @param dp
	 * @param address
	 * @return the Customer element
	 * ------------------------------------------------------------ */
    private String getXMLCustomerRecord(Customer cust, DeliveryPoint dp, Address address) {
		String sbuff = "";
		
		// The Nr attribute uses Dutch grouping, so customer 1234567 appears as Nr="1.234.567". The
		// file name formats the same customer with nf0 as "1234567".
		sbuff += "\t\t" + "<" + "Customer" + " " + "Nr" + "=\"" + formatXMLString(getCustomerNumber(cust.getNumber())) + "\">\r\n";
		sbuff += ("\t\t\t" + getXMLNode("CustomerNrOld", cust.getLegacyCustomerNumber()))  + "\r\n";
		sbuff += ("\t\t\t" + getXMLNode("Name", cust.getName()))  + "\r\n";
		sbuff += "\t\t\t" + "<" + "DeliveryPoint" + ">\r\n";
		// When the stop had no delivery point, these values come from the empty DeliveryPoint
		// created in getXMLContentRecord.
		sbuff += ("\t\t\t\t" + getXMLNode("Description", dp.getDescription()))  + "\r\n";
		sbuff += ("\t\t\t\t" + getXMLNode("Id", dp.getCode()))  + "\r\n";
		sbuff += "\t\t\t" + "</" + "DeliveryPoint" + ">\r\n";

		sbuff += "\t\t\t" + "<" + "Address" + ">\r\n";
		sbuff += ("\t\t\t\t" + getXMLNode("StreetNo", address.getStreet()))  + "\r\n";
		sbuff += ("\t\t\t\t" + getXMLNode("ZipCode", address.getZipCode()))  + "\r\n";
		sbuff += ("\t\t\t\t" + getXMLNode("City", address.getCity()))  + "\r\n";
		sbuff += "\t\t\t" + "</" + "Address" + ">\r\n";

		sbuff += "\t\t" + "</" + "Customer" + ">\r\n";
		
		return sbuff;
	}

	/** -----------------------------------------------------------
	 * Get route record parameter-string, for XML-file generation
	 * @param stop
	 * @param plantLanguage
	 * @param nf0
	 * @return the Tour element
	 ** ----------------------------------------------------------- */
    private String getXMLRouteRecord(Stop stop, Language plantLanguage, NumberFormat nf0) {
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
		String hlpStr = "";

		// Way is filled from the route control's route. WayBack and DeliveryDay come from the
		// route stop's return route, and each of their fields becomes an empty string when the
		// return route or its part is missing.
		Route drivingRoute = stop.getRouteControl().getRoute();
		Route returnRoute = stop.getRouteStop() != null ? stop.getRouteStop().getReturnRoute() : null;

		String sbuff = "";
		
		// The Date attribute is the route control's driving date in yyyy-MM-dd form.
		sbuff += "\t\t" + "<" + "Tour" + " " + "Date" + "=\"" + formatXMLString(df2.format(stop.getRouteControl().getDrivingDate())) + "\">\r\n";
		hlpStr = returnRoute != null && returnRoute.getDrivingDay().getCode(plantLanguage) != null ? returnRoute.getDrivingDay().getCode(plantLanguage).getDescription() : "";
		sbuff += ("\t\t\t" + getXMLNode("DeliveryDay", hlpStr))  + "\r\n";
		//dir
		sbuff += "\t\t\t" + "<" + "Way" + ">\r\n";
		hlpStr = nf0.format(drivingRoute.getRouteNumber());
		sbuff += ("\t\t\t\t" + getXMLNode("TourID", hlpStr)) + "\r\n";
		// A route without a driver writes an empty DriverID. Otherwise the employee number is
		// formatted by nf0.
		hlpStr = drivingRoute.getDriver() == null ? "" : nf0.format(drivingRoute.getDriver().getEmployeeNumber());
		sbuff += ("\t\t\t\t" + getXMLNode("DriverID", hlpStr)) + "\r\n";
		hlpStr = drivingRoute.getDescription();
		sbuff += ("\t\t\t\t" + getXMLNode("Route-Desciption", hlpStr)) + "\r\n";
		// A depot whose code is "-" counts as no depot, so both Depot-Id and Depot-Description are
		// written empty.
		hlpStr = drivingRoute.getDepot() != null && !"-".equals(drivingRoute.getDepot().getCode()) ? drivingRoute.getDepot().getCode() : "";
		sbuff += ("\t\t\t\t" + getXMLNode("Depot-Id", hlpStr))  + "\r\n";
		hlpStr = drivingRoute.getDepot() != null && !"-".equals(drivingRoute.getDepot().getCode()) ? drivingRoute.getDepot().getDescription() : "";
		sbuff += ("\t\t\t\t" + getXMLNode("Depot-Description", hlpStr))  + "\r\n";
		sbuff += "\t\t\t" + "</" + "Way" + ">\r\n";
		//terug
		sbuff += "\t\t\t" + "<" + "WayBack" + ">\r\n";
		hlpStr = returnRoute != null ? nf0.format(returnRoute.getRouteNumber()) : "";
		sbuff += ("\t\t\t\t" + getXMLNode("TourID", hlpStr)) + "\r\n";
		hlpStr = returnRoute != null && returnRoute.getDriver() != null ? nf0.format(returnRoute.getDriver().getEmployeeNumber()) : "";
		sbuff += ("\t\t\t\t" + getXMLNode("DriverID", hlpStr)) + "\r\n";
		// Unlike the other descriptions, the packing day uses getCurrentLanguage() rather than the
		// plant language.
		DescriptionObject dObj = returnRoute != null && returnRoute.getPackingDay() != null ? returnRoute.getPackingDay().getDescription(getCurrentLanguage()) : null;
		hlpStr = dObj != null ? dObj.getDescription() : "";
		sbuff += ("\t\t\t\t" + getXMLNode("PackingDay", hlpStr)) + "\r\n";
		SimpleDateFormat tsTime = new SimpleDateFormat("HH:mm");
		// HH is the 24-hour clock, so a deadline at half past two in the afternoon is written as
		// "14:30".
		hlpStr = returnRoute != null && returnRoute.getPackingDeadLine() != null ? tsTime.format(returnRoute.getPackingDeadLine()) : "";
		sbuff += ("\t\t\t\t" + getXMLNode("PackingStartTime", hlpStr)) + "\r\n";
		sbuff += "\t\t\t" + "</" + "WayBack" + ">\r\n";
		sbuff += "\t\t" + "</" + "Tour" + ">\r\n";
		
		return sbuff;
	}

	/** -----------------------------------------------------------
	 * Get weighingcategory record parameter-string, for XML-file generation
	 * @param weights
	 * @param plantLanguage
	 * @return the WeighingCategory elements
	 ** ----------------------------------------------------------- */
    private String getXMLWeighingCategoryRecords(List<WeighingCategory> weights, Language plantLanguage) {
		// Returns an empty string for a null or empty list. Otherwise it appends one
		// WeighingCategory element per entry, in list order.
		StringBuilder sbuff = new StringBuilder("");
		
		if (weights != null && !weights.isEmpty()) {
			WeighingCategory wc = null;
			Iterator it = weights.iterator();
			while (it.hasNext()) {
				wc = (WeighingCategory)it.next();
				sbuff.append(getXMLWeighingCategoryRecord(wc, plantLanguage));
			}
			return sbuff.toString();
		}
		return "";
	}
	private String getXMLWeighingCategoryRecord(WeighingCategory wc, Language plantLanguage) {
		String hlp = "";
		String sbuff = "";

		// The category code becomes an attribute. A missing description for the plant language
		// leaves Description empty, and Remark carries the legacy category code.
		sbuff += "\t\t" + "<" + "WeighingCategory" + " " + "Code" + "=\"" + formatXMLString(wc.getCode()) + "\">\r\n";
		if (wc.getDescription(plantLanguage) != null) {
			hlp = wc.getDescription(plantLanguage).getDescription();
		}
		sbuff += ("\t\t\t" + getXMLNode("Description", hlp))  + "\r\n";
		sbuff += ("\t\t\t" + getXMLNode("Remark", wc.getLegacyWeighingCategoryCode()))  + "\r\n";
		sbuff += "\t\t" + "</" + "WeighingCategory" + ">\r\n";
		
		return sbuff;
	}
	
	
	
	/** -----------------------------------------------------------
	 * Get product record parameter-string, for XML-file generation
	 * @param products
	 * @param plantLanguage
	 * @return the Product elements
	 ** ----------------------------------------------------------- */
    private String getXMLProductRecords(List<Product> products, Language plantLanguage) {
		StringBuilder sbuff = new StringBuilder("");
		String hlp = "";

		if (products != null && !products.isEmpty()) {
			Product p = null;
			Iterator it = products.iterator();
			while (it.hasNext()) {
				p = (Product)it.next();
				// hlp is reset for each product, so a product without a description in the plant
				// language gets an empty text rather than the previous product's description.
				hlp = "";
				if (p.getDescription(plantLanguage) != null) {
					hlp = p.getDescription(plantLanguage).getDescription();
				}
				// Each product is written on one line, with the code as an attribute and the
				// description as element text, as in <Product Code="P1">Milk</Product>.
				ABSStringUtils.concatenateStringsToStringBuilder(sbuff, new String[] {"\t", "\t", 
						"<Product Code=\"", formatXMLString(p.getCode()), "\">", formatXMLString(hlp), "</Product>", "\r\n" } );
			}
			return sbuff.toString();
		}
		return "";
	}

	
	/** -----------------------------------------------------------
	 * Get Instructions - parameter-string, for XML-file generation
	 * @param instructions
	 * @return the Instruction element
	 ** ----------------------------------------------------------- */
    private String getXMLInstructionRecord(String instructions) {
		StringBuilder sbuff = new StringBuilder("");
	
		// Written at the same indent as the other Content children.
		ABSStringUtils.concatenateStringsToStringBuilder(sbuff, new String[] {"\t", "\t", 
				getXMLNode("Instruction", instructions), "\r\n" } );
		
		return sbuff.toString();
	}

	/** -----------------------------------------------------------
	 * Get Departments - parameter-string, for XML-file generation
	 * @param departments
	 * @param nf0
	 * @return the Department elements
	 ** ----------------------------------------------------------- */
    private String getXMLDepartmentRecords(List<Department> departments, NumberFormat nf0) {
		
		if (departments != null && !departments.isEmpty()) {
			String sbuff = "";

			Department dep = null;
			Iterator it = departments.iterator();
			while (it.hasNext()) {
				dep = (Department)it.next();
				// Department 5 with description "Kitchen" becomes <Department
				// Nr="5">Kitchen</Department>. Numbers go through nf0, so there are no separators.
				sbuff += "\t\t<Department Nr=\"" + formatXMLString(nf0.format(dep.getNumber())) + "\">" + formatXMLString(dep.getDescription()) + "</Department>\r\n";
			}
			return sbuff;
		}
		return "";
	}
	
	/** -----------------------------------------------------------
	 * XML-core node-function
	 * @param nodeName
	 * @param nodeValue
	 * @return the node with its escaped value
	 ** ----------------------------------------------------------- */
	private static String getXMLNode(String nodeName, String nodeValue) {
		// Escapes only the value, not the name, so names must already be valid. getXMLNode("City",
		// "A & B") gives <City>A &amp; B</City>, and a null value gives <City></City>.
		String sbuff = "<" + nodeName + ">";
		sbuff += (formatXMLString(nodeValue));
		sbuff += ("</" + nodeName + ">");
		return sbuff;
	}
	
	
	/** -----------------------------------------------------------
	 * formatXMLString
	 * @param str
	 * @return data, replacing xml-unusable characters
	 ** ----------------------------------------------------------- */
	private static String formatXMLString(String str) {
		if (str == null)
			return "";

		// The ampersand must be escaped first; doing it later would turn the "&" of "&lt;" and the
		// other entities into "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c". A null
		// value becomes "", and the result is trimmed after escaping, so leading and trailing
		// spaces never reach the file.
		str = str.replace("&", "&amp;");
		str = str.replace("<", "&lt;"); 
		str = str.replace(">", "&gt;");
		str = str.replace("\"", "&quot;");
		
		return str.trim();
	}
}
