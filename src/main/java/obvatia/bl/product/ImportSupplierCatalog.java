/*
 * Imports a supplier catalog, given as text lines, into supplier product and supplier product
 * price records, and for format 3 also into product-size mappings, while reporting each line to a
 * progress listener and a log file. initialize stores the parameters, builds the date and number
 * formats, reads the log charset and then runs the whole import through importLines. importLines
 * writes a header and feeds each line through importLine to processLine. processLine parses the
 * line according to importFormat and hands the columns to processRedKapColumns or
 * processStepColumns, which look up the existing supplier product, adjust the action and add,
 * change or inactivate it. The counters added, changed, inactivated and errors are shared by all
 * these steps and are printed as totals at the end, so each prototype-scoped instance carries the
 * state of one import.
 */
package obvatia.bl.product;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.product.PDProductSizePerSupProduct;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.dal.product.PDSupplierProductPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.IllegalCharactersException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.exceptions.WrongFormatException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ImportSupplierCatalog implements IImportSupplierCatalog, MethodObject {
	
	/**
	 * LOG_NAME prefixes the log file for formats 1 and 2, and LOG_NAME_STEP prefixes it for format
	 * 3.
	 */
	private static final String LOG_NAME = "ImportRedKap"; //$NON-NLS-1$
	private static final String LOG_NAME_STEP = "ImportStep"; //$NON-NLS-1$
	
	/**
	 * Set in initialize from the EXPORTCHARSET setting and used only to encode the log writer.
	 */
	protected String charsetName = ""; //$NON-NLS-1$
	
	/**
	 * CHAR_MIN and CHAR_MAX bound printable ASCII, from space to tilde; checkLegal rejects any
	 * character outside this range.
	 */
	private static final Character CHAR_MIN = (char)32;
	private static final Character CHAR_MAX = (char)126;
	
	private CallbackObject progressListener;
	private Supplier supplier;
	/**
	 * Only 1, 2 and 3 are handled; for any other value no log file is created and no line is
	 * processed.
	 */
	private int importFormat;
	private String fileName;
	/**
	 * Start date of every price built by buildSupplierProductPrice, and part of the key used to
	 * find an existing price after a unique-constraint conflict.
	 */
	private Date startDate;

	/**
	 * One catalog record per entry; null is treated as an empty list.
	 */
	private List<String> linesFile;
	private Session session;
	
	private SimpleDateFormat dateTimeFormat;
	/**
	 * Parses price text after it has been normalized to use a dot as the decimal separator.
	 */
	private DecimalFormat floatFormat;

	//statistics
	private long added,changed,inactivated,errors;
	
	/**
	 * Data access objects through which the supplier is loaded and supplier products, prices and
	 * product-size mappings are created, loaded and stored.
	 */
	private PDSupplier pdSupplier;
	private PDSupplierProduct pdSupplierProduct;
	private PDSupplierProductPrice pdSupplierProductPrice;
	private PDProductSizePerSupProduct pdProductSizePerSupProduct;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	

	
	/**
	 * Stores the import parameters and runs the whole import before returning, so every field used
	 * by importLines must be set before importLines is called.
	 */
	@Override
	public void initialize(CallbackObject pl,
			long supplierID, 
			int importFormat, 
			String fileName,
			Date startDate,
			List<String> linesFile,
			Session session)throws ServerArchipelException{
		this.progressListener = pl;
		this.supplier = new Supplier(supplierID);
		this.importFormat=importFormat;
		this.fileName=fileName;
		this.startDate=startDate;
		this.linesFile=linesFile;
		this.session=session;
		// Produces a log file name suffix of underscore, date digits, underscore, hour, the letter
		// h and minutes, so the log file name changes only once per minute.
		dateTimeFormat=new SimpleDateFormat("'_'yyyyMMdd'_'HH'h'mm");
		DecimalFormatSymbols symbols=new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		// The explicit symbols fix the decimal separator to a dot whatever the default locale is,
		// so "12.50" parses as 12.5.
		floatFormat=new DecimalFormat("#########0.0#",symbols);
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		
		int chset=0;
		// If the setting cannot be read, the error is only logged and charset value 0 is used, so
		// the import still runs.
		try{
			chset=systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");//$NON-NLS-1$
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTCHARSET"); //$NON-NLS-1$
			chset=0;
		}
		this.charsetName=ABSStringUtils.getCharsetForSystemSetting(chset);
		importLines();
	}
	
	
	//import the lines of the supplier catalog file and write a log of the results
	private void importLines()throws ServerArchipelException{
		FileOutputStream los=null;
		OutputStreamWriter oswlog=null;
		ProxyCallbackProgressListener proxyPL=new ProxyCallbackProgressListener(progressListener);
		try{
			
			int maxCharsTotals = 5;
			proxyPL.startProcess();
			// Fills the supplier so that its number and name are available for the header below.
			pdSupplier.loadInfo(supplier);
			File logFile=getLogFile();
			// Returning inside try still runs the finally block, so the listener's process is
			// always ended.
			if(logFile==null) return;//import format not valid
			// Appends when the file exists, so two imports of the same format started within the
			// same minute write into one log.
			los=new FileOutputStream(logFile.getAbsolutePath(), logFile.exists());
			
			oswlog = new OutputStreamWriter(los, charsetName);
			String msg=getFormatMessage();
			// The message is empty only for formats without a case; the log stream opened above is
			// closed in finally.
			if(msg.isEmpty())return;//import format not valid
			showMessage(proxyPL,oswlog,msg);
			showMessage(proxyPL,oswlog,"Filename: "+fileName); //$NON-NLS-1$
			showMessage(proxyPL,oswlog,"Supplier: "+formatLong(supplier.getSupplierNumber(),10)+" "+supplier.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			showMessage(proxyPL,oswlog,"Import date: "+ABSDateUtils.getDefaultDateFormat().format(new java.util.Date())); //$NON-NLS-1$
			
			showMessage(proxyPL,oswlog,""); //$NON-NLS-1$
			// Header widths 30, 20 and 50 match the padding used by showRedKapMessage and
			// showStepMessage, so the per-line rows align under it.
			showMessage(proxyPL,oswlog,formatString("Code",30)+" "+formatString("Size",20)+" "+formatString("Description",50)+" "+"Remark"); //$NON-NLS-1$
			
			// One bar unit per line; incrementBar is called once after each line whatever the
			// line's outcome.
			proxyPL.setNoOfUnitsBar(linesFile==null?0:linesFile.size());
			//each line processed in an autonomous transaction
			switch (importFormat) {
				case 1: // Red Kap
				case 2: // standard supplier
				case 3: // Step
					// Lines are processed one by one in list order; a failing line is reported and
					// the loop continues with the next line.
					for(int i=0;linesFile!=null && i<linesFile.size();i++){
						String line=linesFile.get(i);
						importLine(oswlog, proxyPL, line);
						proxyPL.incrementBar();
					}
					break;
				default:
					// An unknown format stops before the totals; the finally block still closes
					// the log.
					return;
			}
			
			
			showMessage(proxyPL,oswlog,""); //$NON-NLS-1$
			
			// Each label plus its padding takes 33 characters, for example 25 characters for the
			// added label plus 8 spaces, and each count is right-aligned in 5 characters, so the
			// totals line up in one column.
			showMessage(proxyPL,oswlog,
					"Number of products added:"+spaces(8)+formatLong(added,maxCharsTotals));
			showMessage(proxyPL,oswlog,
					"Number of products changed:"+spaces(6)+formatLong(changed,maxCharsTotals));
			showMessage(proxyPL,oswlog,
					"Number of products inactivated:"+spaces(2)+formatLong(inactivated,maxCharsTotals));
			showMessage(proxyPL,oswlog,
					"Number of errors encountered:"+spaces(4)+formatLong(errors,maxCharsTotals));
			
			
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return;
		}finally{
			try{
				// The writer is closed before the stream so that buffered log text is flushed into
				// the file first.
				if(oswlog!=null)oswlog.close();
				if(los!=null)los.close();
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex,""); //$NON-NLS-1$
			}
			proxyPL.endProcess(session);
		}
	}
	
	/**
	 * Any exception escaping processLine is only logged, so one failing line never stops the loop
	 * in importLines.
	 */
	private void importLine(OutputStreamWriter oswlog,
			ProxyCallbackProgressListener proxyPL,
			String line){
		try{
			// processLine is called on the object returned by runThroughProxy rather than
			// directly, which is how the line gets the transaction declared on processLine.
			runThroughProxy(this).processLine(oswlog,proxyPL, line);
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,""); //$NON-NLS-1$
		}
	}
	
	/**
	 * Runs in a new transaction that is committed per line. Parse errors are caught here and
	 * reported as a bare message without column data, because no columns were built; every other
	 * error is handled inside the process methods.
	 */
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public void processLine(OutputStreamWriter oswlog,
			ProxyCallbackProgressListener pl,
			String line)throws Exception{
		// retrieve data from current line
		RedKapColumns cols1=null;
		StepColumns cols=null;
		RedKapColumns cols2=null;
				
		try {
			switch (importFormat) {
				case 1: // Red Kap
					// Formats 1 and 2 share RedKapColumns and processRedKapColumns; importFormat
					// is passed on so that size-code joining and price normalization can differ
					// between them.
					cols1=getRedKapColumns(line);
					processRedKapColumns(pl, oswlog,cols1,importFormat);
					break;
				case 3: // Step
					cols=getStepColumns(line);
					processStepColumns(pl, oswlog,cols);
					break;
				case 2: // standard supplier
					cols2=getSTDSUPPLIERColumns(line);
					processRedKapColumns(pl, oswlog,cols2,importFormat);
					break;
				default:
					break;
			}
		} catch(IllegalCharactersException ice) {
			showMessage(pl,oswlog,"Illegal characters in line");
			errors++;
		} catch(WrongFormatException wfe){
			showMessage(pl,oswlog,"Invalid line format");
			errors++;
		}
	}
	
	/**
	 * Log files are created in the shared log folder; formats 1 and 2 use the same prefix and so
	 * share a file name within the same minute.
	 */
	private File getLogFile(){
		switch (importFormat) {
			case 1: // Red Kap
				return new File(ABSFolders.getInstance().getLogFolder()
						,LOG_NAME+"_"+dateTimeFormat.format(new java.util.Date())+".log"); //$NON-NLS-1$
			case 3: // Step
				return new File(ABSFolders.getInstance().getLogFolder()
						,LOG_NAME_STEP+"_"+dateTimeFormat.format(new java.util.Date())+".log"); //$NON-NLS-1$
			case 2: // standard supplier
				return new File(ABSFolders.getInstance().getLogFolder()
						,LOG_NAME+"_"+dateTimeFormat.format(new java.util.Date())+".log"); //$NON-NLS-1$
			default:
				return null;
		}
	}
	
	private String getFormatMessage(){
		String msg="Import Supplier Catalog - "+"format ";
		switch (importFormat) {
			case 1: // Red Kap
				msg+="Red Kap";
				break;
			case 3: // Step
				msg+="Step";
				break;
			case 2: // standard supplier
				msg+="Standard Suppliers format";
				break;
			default:
				msg="";
				break;
		}
		return msg;
	}
	
	
	/**
	 * Splits a comma-separated line into seven fields and skips the fifth. For example,
	 * "ADD,P100,M,L,STY,Shirt,12.50" gives action ADD, product code P100, sizes M and L,
	 * description Shirt and price 12.50. Any text after the sixth comma, commas included, becomes
	 * the price.
	 */
	private static RedKapColumns getRedKapColumns(String line) throws IllegalCharactersException, WrongFormatException {
		
		if(line==null) return null;
				
		// the columns of import file are separated with a comma
		RedKapColumns cols = null;
		try{
			cols=new RedKapColumns();
			
			// If a comma is missing, indexOf returns -1 and the substring call that follows
			// throws, which the catch below turns into WrongFormatException.
			int endcol1=line.indexOf(',');
			int endcol2=line.indexOf(',',endcol1+1);
			int endcol3=line.indexOf(',',endcol2+1);
			int endcol4=line.indexOf(',',endcol3+1);
			int endcol5=line.indexOf(',',endcol4+1);
			int endcol6=line.indexOf(',',endcol5+1);
					
			cols.action=line.substring(0, endcol1);
			// The field is checked before trimming, so control characters at either end still
			// reject the line.
			checkLegal(cols.action);
			if(cols.action!=null)cols.action=cols.action.trim();
			cols.productCode=line.substring(endcol1+1,endcol2);
			checkLegal(cols.productCode);
			cols.sizeCode1=line.substring(endcol2+1,endcol3);
			checkLegal(cols.sizeCode1);
			cols.sizeCode2=line.substring(endcol3+1,endcol4);
			checkLegal(cols.sizeCode2);
			//don't care about column for STYLE
			cols.description=line.substring(endcol5+1,endcol6);
			checkLegal(cols.description);
			cols.price=line.substring(endcol6+1,line.length());
			checkLegal(cols.price);
		}catch(IllegalCharactersException ice){
			// Rethrown on its own so that an illegal-character line is not reported as a format
			// error.
			throw ice;
		}catch(Exception iae){
			throw new WrongFormatException(iae);
		}
		return cols;
	}
	
	/**
	 * Splits a comma-separated line into nine fields, with no skipped column. The last three give
	 * the laundry product code and the two laundry size codes; text after the eighth comma goes
	 * into the last field.
	 */
	private static StepColumns getStepColumns(String line) throws IllegalCharactersException, WrongFormatException {
		if(line==null) return null;

		// the columns of import file are separated with a comma
		StepColumns cols;
		try{
			cols=new StepColumns();
			
			int endcol1=line.indexOf(',');
			int endcol2=line.indexOf(',',endcol1+1);
			int endcol3=line.indexOf(',',endcol2+1);
			int endcol4=line.indexOf(',',endcol3+1);
			int endcol5=line.indexOf(',',endcol4+1);
			int endcol6=line.indexOf(',',endcol5+1);
			int endcol7=line.indexOf(',',endcol6+1);
			int endcol8=line.indexOf(',',endcol7+1);
			
			//first column can be ADD, CHG, DEL.
			cols.action=line.substring(0, endcol1);
			checkLegal(cols.action);
			if(cols.action!=null)cols.action=cols.action.trim();
			cols.productCode=line.substring(endcol1+1,endcol2);
			checkLegal(cols.productCode);
			cols.sizeCode1=line.substring(endcol2+1,endcol3);
			checkLegal(cols.sizeCode1);
			cols.sizeCode2=line.substring(endcol3+1,endcol4);
			checkLegal(cols.sizeCode2);
			cols.description=line.substring(endcol4+1,endcol5);
			checkLegal(cols.description);
			
			cols.price=line.substring(endcol5+1,endcol6);
			checkLegal(cols.price);
			
			cols.laundryProductCode=line.substring(endcol6+1,endcol7);
			checkLegal(cols.laundryProductCode);
			cols.laundrySizeCode1=line.substring(endcol7+1,endcol8);
			checkLegal(cols.laundrySizeCode1);
			cols.laundrySizeCode2=line.substring(endcol8+1,line.length());
			checkLegal(cols.laundrySizeCode2);
		}catch(IllegalCharactersException ice){
			throw ice;
		}catch(Exception iae){
			throw new WrongFormatException(iae);
		}
		
		return cols;
	}

	/**
	 * Same seven-field layout as getRedKapColumns, but separated by semicolons, and only the
	 * action field is passed to checkLegal.
	 */
	private static RedKapColumns getSTDSUPPLIERColumns(String line) throws IllegalCharactersException, WrongFormatException {
		
		if(line==null) return null;
				
		// the columns of import file are separated with a semicolumn
		RedKapColumns cols = null;
		try{
			cols=new RedKapColumns();
			
			int endcol1=line.indexOf(';');
			int endcol2=line.indexOf(';',endcol1+1);
			int endcol3=line.indexOf(';',endcol2+1);
			int endcol4=line.indexOf(';',endcol3+1);
			int endcol5=line.indexOf(';',endcol4+1);//style
			int endcol6=line.indexOf(';',endcol5+1);
					
			cols.action=line.substring(0, endcol1);
			checkLegal(cols.action);
			if(cols.action!=null)cols.action=cols.action.trim();
			cols.productCode=line.substring(endcol1+1,endcol2);
			cols.sizeCode1=line.substring(endcol2+1,endcol3);
			cols.sizeCode2=line.substring(endcol3+1,endcol4);
			//don't care about column for STYLE
			cols.description=line.substring(endcol5+1,endcol6);
			// A description longer than 50 characters is kept whole in remark and cut to 50
			// characters; for example, a 60-character text gives a 60-character remark and a
			// description of its first 50 characters.
			if(cols.description.length()>50){
				cols.remark=cols.description;
				cols.description=cols.description.substring(0, 50);
			}
			cols.price=line.substring(endcol6+1,line.length());
		}catch(IllegalCharactersException ice){
			throw ice;
		}catch(Exception iae){
			throw new WrongFormatException(iae);
		}
		return cols;
	}
	
	/**
	 * Validates the fields, parses the price, builds the supplier product and its price, looks up
	 * the existing ID and then applies the action. A validation failure is thrown outside the
	 * inner try, so the outer catch logs a second row for the line.
	 */
	private void processRedKapColumns(ProxyCallbackProgressListener pl, 
			OutputStreamWriter log, 
			RedKapColumns cols,
			int importFormat)
	throws Exception{
		try{
			validateRedKapColumns(pl, log, cols);
			// An unparsable price yields 0.0 after an error has been logged, and processing
			// continues with that price.
			double purchasePrice = getRedKapColumnsPurchasePrice(pl, log, cols, importFormat);
			SupplierProduct supplierProduct = buildRedKapSupplierProduct(cols, importFormat);
			SupplierProductPrice supplierProductPrice = buildSupplierProductPrice(purchasePrice, supplierProduct);
			if(importFormat==2){ // standard supplier
				supplierProductPrice.setUseForPriceCopy(1);
			}
			try{
				setSupplierProductID(supplierProduct);
				boolean addOpButChanged=false;
				// ADD on an existing product becomes CHG and is reported as such, and CHG on a
				// missing product becomes ADD, so both actions behave as an upsert keyed on
				// supplier, product code and size code.
				if("ADD".equals(cols.action) && supplierProduct.getID()>0L){ //$NON-NLS-1$
					cols.action="CHG"; //$NON-NLS-1$
					addOpButChanged=true;
				}
				if("CHG".equals(cols.action) && supplierProduct.getID()<=0L){ //$NON-NLS-1$
					cols.action="ADD"; //$NON-NLS-1$
				}
				
				if("ADD".equals(cols.action)){ //$NON-NLS-1$
					addRedKapAction(pl, log, cols, supplierProduct, supplierProductPrice);
				}else if("CHG".equals(cols.action)){ //$NON-NLS-1$
					chgRedKapAction(pl, log, cols, purchasePrice,
							supplierProduct, supplierProductPrice);
					if (addOpButChanged)
						showRedKapMessage(pl,log,cols,"Product already exists."+"Product changed."); //$NON-NLS-1$
					else
						showRedKapMessage(pl,log,cols,"Product changed");
				}else if ("DEL".equals(cols.action)){ //$NON-NLS-1$
					if(supplierProduct.getID()>0L){
						delAction(supplierProduct);
						showRedKapMessage(pl,log,cols,"Product deleted");
					}else{
						// DEL of an unknown product is counted as an error and logged, but nothing
						// is thrown.
						errors++;
						showRedKapMessage(pl,log,cols,"Deleted product/size does not exist.");
					}
				}
			}catch(ServerArchipelException saefinal){
				showRedKapMessage(pl,log,cols,"Database error while processing line.");
				ExceptionHandlerServer.handle(saefinal,"Database error while processing line."); //$NON-NLS-1$
				return;
			}
		}catch(Exception ex){
			showRedKapMessage(pl,log,cols,"Error while processing line.");
			ExceptionHandlerServer.handle(ex,"Error while processing line."); //$NON-NLS-1$
			return;
		}
		
	}
	/**
	 * Reloads the stored product, overwrites its description and its remark with the line's
	 * values, stores it and then writes the price. The remark is null unless getSTDSUPPLIERColumns
	 * moved a long description into it.
	 */
	private void chgRedKapAction (ProxyCallbackProgressListener pl, OutputStreamWriter log, RedKapColumns cols, double purchasePrice,
			SupplierProduct supplierProduct, SupplierProductPrice supplierProductPrice) throws Exception {
		pdSupplierProduct.load(supplierProduct);
		supplierProduct.setSupplierProductDescription(cols.description);
		supplierProduct.setRemark(cols.remark);
			
		pdSupplierProduct.store(supplierProduct);
		
		//supplier product price with Start date of import
		// in case of change, if the product price to be created with current import date exists
		// an unique constraint exception is thrown and the product price is changed
		try{
			createSupplierProductPrice(purchasePrice,
					supplierProduct,
					supplierProductPrice);
		}catch(Exception ex){
			errors++;
			showRedKapMessage(pl,log,cols,"Error changing Supplier Product Price"+ex.getMessage());
			// Rethrown after counting, so changed is not incremented and processRedKapColumns logs
			// a further row.
			throw ex;
		}
	
		changed++;
	}
	/**
	 * create returns the new ID, which is set on the product before the price is created, because
	 * the price references that same product object.
	 */
	private void addRedKapAction(ProxyCallbackProgressListener pl, OutputStreamWriter log, RedKapColumns cols, 
			SupplierProduct supplierProduct, SupplierProductPrice supplierProductPrice) throws Exception {
			//supplier product
			try{
				
				supplierProduct.setID(pdSupplierProduct.create(supplierProduct));
			}catch(ServerArchipelException sae){
				errors++;
				showRedKapMessage(pl,log,cols,"Error adding Supplier Product "+sae.getMessage());
				throw sae;
			}
			
			pdSupplierProductPrice.create(supplierProductPrice);
			added++;
			showRedKapMessage(pl,log,cols,"New product");
			
	}
	/**
	 * Joins the two size codes with "/" for format 1 and "-" for format 2, so sizes M and L give
	 * "M/L" or "M-L"; this value is also the lookup key used by setSupplierProductID.
	 */
	private SupplierProduct buildRedKapSupplierProduct(RedKapColumns cols, int importFormat) {
		SupplierProduct supplierProduct = buildSupplierProduct();
		supplierProduct.setSupplierProductCode(cols.productCode);
		if(importFormat==1) // Red Kap
			supplierProduct.setSupplierSizeCode(cols.sizeCode1 + "/" + cols.sizeCode2);
		else
			if(importFormat==2) // standard supplier
				supplierProduct.setSupplierSizeCode(cols.sizeCode1 + "-" + cols.sizeCode2);

		supplierProduct.setSupplierProductDescription(cols.description);
		supplierProduct.setRemark(cols.remark);
	
		return supplierProduct;
	}
	
	/**
	 * For format 1, a price with no dot gets ".00" and commas are removed as grouping, so
	 * "1,234.50" becomes "1234.50". For format 2, a price with neither a comma nor a dot gets
	 * ".00" and a comma becomes the decimal dot, so "12,50" becomes "12.50". Other format values
	 * are parsed unchanged.
	 */
	private double getRedKapColumnsPurchasePrice(ProxyCallbackProgressListener pl, OutputStreamWriter log, RedKapColumns cols, int importFormat) throws Exception {
		
		double purchasePrice=0.0;
		try{
			if(importFormat==1){ // Red Kap
				if(cols.price.indexOf(".")<0) cols.price=cols.price.trim()+".00"; //$NON-NLS-1$
				cols.price=cols.price.replace(",", "");
			}else{
				if(importFormat==2){ // standard supplier
					if(cols.price.indexOf(",")<0 && cols.price.indexOf(".")<0) cols.price=cols.price.trim()+".00"; //$NON-NLS-1$
					if (cols.price.indexOf(",")>-1) cols.price=cols.price.replace(",", ".");
				}
			}
			// parse throws when the text does not start with a number; the catch logs the line and
			// leaves the price at 0.0.
			purchasePrice=floatFormat.parse(cols.price).doubleValue();
		}catch(Exception ex){
			errors++;
			showRedKapMessage(pl,log,cols,"Invalid purchase price");
			ExceptionHandlerServer.handle(ex,""); //$NON-NLS-1$
		}
		return purchasePrice;
	}
	
	/**
	 * Allows only the exact upper-case actions ADD, CHG and DEL after trimming, and requires a
	 * non-empty product code; each failure is counted, logged and thrown.
	 */
	private void validateRedKapColumns(ProxyCallbackProgressListener pl, 
			OutputStreamWriter log, 
			RedKapColumns cols)
	throws Exception {
		//check for the ADD/CHG/DEL action
		if(cols.action==null || cols.action.length()==0 ||
				!("ADD".equals(cols.action) || "CHG".equals(cols.action) || "DEL".equals(cols.action))){ //$NON-NLS-1$
			errors++;
			showRedKapMessage(pl,log,cols,"Invalid action");
			throw new ServerArchipelException("Invalid action");
		}
		
		//check for product code
		if(cols.productCode==null || cols.productCode.length()==0){
			errors++;
			showRedKapMessage(pl,log,cols,"No product code");
			throw new ServerArchipelException("No product code");
		}
		
	}
	
	/**
	 * Same flow as processRedKapColumns, but it also requires a laundry product code and builds a
	 * product-size mapping from the laundry product and size codes, which add and change store
	 * alongside the supplier product.
	 */
	private void processStepColumns(ProxyCallbackProgressListener pl, 
			OutputStreamWriter log, 
			StepColumns cols)
	throws Exception{
		try{
			validateStepColumns(pl, log, cols);
			
			//get the data to create the product, supplier product and supplier product price
			//and description
			if(cols.laundryProductCode==null || cols.laundryProductCode.length()==0){
				errors++;
				showStepMessage(pl,log,cols,"No laundry product code");
				throw new ServerArchipelException("No laundry product code");
			}

			double purchasePrice = getStepColumnsPurchasePrice(pl, log, cols);
			String laundrySizeCode = getStepLaundrySizeCode(cols);
			
			ProductSizePerSupProduct productSizePerSupProduct = new ProductSizePerSupProduct();
			// The laundry codes are resolved to IDs before the supplier product lookup; a failed
			// resolution reaches the outer catch and the line is reported as an error.
			productSizePerSupProduct.setProduct(
					new Product(HelperService.getIDByCode("PRODUCT", 
								"CODE", 
								"PRODUCT_ID", 
								cols.laundryProductCode)));
			productSizePerSupProduct.setSizeDefinition(
					new SizeDefinition(HelperService.getIDByCode("SIZEDEFINITION", 
								"CODE", 
								"SIZEDEFINITION_ID", 
								laundrySizeCode)));
			// -1 serves as the mapping's supplier product ID until chgStepAction or addStepAction
			// sets the real one.
			productSizePerSupProduct.setSupplierProductID(-1L);

			SupplierProduct supplierProduct = buildStepSupplierProduct(cols);

			try{
				setSupplierProductID(supplierProduct);
				boolean addOpButChanged=false;
				// The price is built after the ID lookup and references the same supplier product
				// object, so the ID is visible to it.
				SupplierProductPrice supplierProductPrice = buildSupplierProductPrice(purchasePrice, supplierProduct);
				if("ADD".equals(cols.action) && supplierProduct.getID()>0L){ //$NON-NLS-1$
					cols.action="CHG"; //$NON-NLS-1$
					addOpButChanged=true;
				}
				if("CHG".equals(cols.action) && supplierProduct.getID()<=0L){ //$NON-NLS-1$
					cols.action="ADD"; //$NON-NLS-1$
				}
				if("ADD".equals(cols.action)){ //$NON-NLS-1$
					addStepAction(pl, log, cols, productSizePerSupProduct, supplierProduct,
							supplierProductPrice);
				}else if("CHG".equals(cols.action)){ //$NON-NLS-1$
					chgStepAction(pl, log, cols, purchasePrice, productSizePerSupProduct,
							supplierProduct,
							supplierProductPrice);
					if(addOpButChanged) showStepMessage(pl,log,cols,"Product already exists. Product changed.");
					else showStepMessage(pl,log,cols,"Product changed");
				}else if ("DEL".equals(cols.action)) //$NON-NLS-1$
					if(supplierProduct.getID()>0L){
						supplierProduct.setSupplierProductDescription(cols.description);
						delAction(supplierProduct);
						showStepMessage(pl,log,cols,"Product deleted.");
					}else{
						errors++;
						showStepMessage(pl,log,cols,"Deleted product/size does not exist.");
						throw new ServerArchipelException("Deleted product/size does not exist.");
					}
			}catch(ServerArchipelException saefinal){
				showStepMessage(pl,log,cols,"Database error while processing line.");
				ExceptionHandlerServer.handle(saefinal,"Database error while processing line."); //$NON-NLS-1$
				return;
			}
		}catch(Exception ex){
			showStepMessage(pl,log,cols,"Error while processing line.");
			ExceptionHandlerServer.handle(ex,"Error while processing line."); //$NON-NLS-1$
			return;
		}
		
	}
	
	private void validateStepColumns(ProxyCallbackProgressListener pl, OutputStreamWriter log, StepColumns cols)
			throws Exception, ServerArchipelException {
		//check for the ADD/CHG/DEL action
		if(cols.action==null || cols.action.length()==0 ||
				!("ADD".equals(cols.action) || "CHG".equals(cols.action) || "DEL".equals(cols.action))){ //$NON-NLS-1$
			errors++;
			showStepMessage(pl,log,cols,"Invalid action");
			throw new ServerArchipelException("Invalid action");
		}
		
		//check for product code
		if(cols.productCode==null || cols.productCode.length()==0){
			errors++;
			showStepMessage(pl,log,cols,"No product code");
			throw new ServerArchipelException("No product code");
		}
	}
	
	/**
	 * Inactivates the supplier product instead of removing it: it reloads the product, clears its
	 * active flag and stores it, so the record stays in place.
	 */
	private void delAction(SupplierProduct supplierProduct)	throws Exception {
		pdSupplierProduct.load(supplierProduct);
		supplierProduct.setActive(false);
		pdSupplierProduct.store(supplierProduct);
		inactivated++;
	}

	/**
	 * Price and mapping failures are counted and logged here without being rethrown, so changed is
	 * still incremented for the line.
	 */
	private void chgStepAction(ProxyCallbackProgressListener pl, OutputStreamWriter log, StepColumns cols,
			double purchasePrice, ProductSizePerSupProduct productSizePerSupProduct,
			SupplierProduct supplierProduct, SupplierProductPrice supplierProductPrice) throws Exception  {		
		pdSupplierProduct.load(supplierProduct);
		supplierProduct.setSupplierProductDescription(cols.description);
		pdSupplierProduct.store(supplierProduct);
		
		//supplier product price with Start date of import
		// in case of change, if the product price to be created with current import date exists
		// an unique constraint exception is thrown and the product price is changed
		try{
			createSupplierProductPrice(purchasePrice,
					supplierProduct,
					supplierProductPrice);
		}catch(Exception ex){
			errors++;
			showStepMessage(pl,log,cols,"Error changing Supplier Product Price "+ex.getMessage());
			ExceptionHandlerServer.handle(ex,""); //$NON-NLS-1$
		}
		
		//mapping product-size code per supplier product
		try{
			try{
				productSizePerSupProduct.setSupplierProductID(supplierProduct.getID());						
				// A mapping that already exists raises UniqueConstrainedException, which is
				// ignored and leaves the existing mapping as it is.
				pdProductSizePerSupProduct.create(productSizePerSupProduct,false);
			}catch(UniqueConstrainedException uce){
				// mapping already exists
			}
		}catch(Exception ex){
			errors++;

			showStepMessage(pl,log,cols,"Error changing Product Size per Supplier Product "+ex.getMessage());
			ExceptionHandlerServer.handle(ex,""); //$NON-NLS-1$
		}
		
		changed++;		
	}

	/**
	 * Creates the price for startDate; if one already exists for this supplier product and start
	 * date, it finds that row's ID and overwrites its price, so re-importing with the same start
	 * date updates the price instead of adding another row.
	 */
	private void createSupplierProductPrice(double purchasePrice, SupplierProduct supplierProduct,
			SupplierProductPrice supplierProductPrice) throws ServerArchipelException {
		try{
			pdSupplierProductPrice.create(supplierProductPrice,false);
		}catch(UniqueConstrainedException uce){
			supplierProductPrice.setID(
					HelperService.getIDByCode("SUPPLIERPRODUCTPRICE", 
					"SUPPLIERPRODUCTPRICE_ID", 
					"SUPPLIERPRODUCT_ID", 
					supplierProduct.getID(),
					"STARTDATE",
					startDate));
			supplierProductPrice.setPrice(purchasePrice);
			pdSupplierProductPrice.store(supplierProductPrice);
		}
	}
	
	/**
	 * Creates the supplier product first, because the price and the mapping both need its new ID;
	 * a price or mapping failure propagates to processStepColumns.
	 */
	private void addStepAction(ProxyCallbackProgressListener pl, OutputStreamWriter log, StepColumns cols,
			ProductSizePerSupProduct productSizePerSupProduct, SupplierProduct supplierProduct,
			SupplierProductPrice supplierProductPrice) throws Exception {
		
		//create supplier product

		try{
			supplierProduct.setID(pdSupplierProduct.create(supplierProduct));
		}catch(ServerArchipelException sae){
			errors++;
			showStepMessage(pl,log,cols,"Error adding Supplier Product "+sae.getMessage());
			throw sae;
		}
		
		pdSupplierProductPrice.create(supplierProductPrice);
				
		//mapping product-size code per supplier product
		productSizePerSupProduct.setSupplierProductID(supplierProduct.getID());						
		pdProductSizePerSupProduct.create(productSizePerSupProduct);

		added++;
		showStepMessage(pl,log,cols,"New product");
	}

	/**
	 * Looks up the product by supplier ID, product code and size code. An empty result sets -1,
	 * which the callers read as not found; any other database error is counted and rethrown.
	 */
	private void setSupplierProductID(SupplierProduct supplierProduct) throws Exception {
		try{
			supplierProduct.setID(
					HelperService.getIDByCode("SUPPLIERPRODUCT", 
							"SUPPLIERPRODUCT_ID", 
							"SUPPLIER_ID", 
							supplier.getID(),
							"SUPPLIERPRODUCTCODE",
							supplierProduct.getSupplierProductCode(),
							"SUPPLIERSIZECODE",
							supplierProduct.getSupplierSizeCode()));
		}catch(ExhaustedResultSetException ers){
			supplierProduct.setID(-1L);
		}catch(ServerArchipelException sae){// other SQL errors
			errors++;
			throw sae;
		}
	}

	/**
	 * Both laundry size codes are joined with "/", so M and L give "M/L"; if only one is present
	 * it is used alone, and if neither is present the result is "".
	 */
	private static String getStepLaundrySizeCode(StepColumns cols) {
		String laundrySizeCode="";
		if(cols.laundrySizeCode1!=null && cols.laundrySizeCode1.length()>0
				&& cols.laundrySizeCode2!=null && cols.laundrySizeCode2.length()>0){
			laundrySizeCode=cols.laundrySizeCode1+"/"+cols.laundrySizeCode2; //$NON-NLS-1$
		}else if(cols.laundrySizeCode1!=null && cols.laundrySizeCode1.length()>0)
			laundrySizeCode=cols.laundrySizeCode1;
		else if(cols.laundrySizeCode2!=null && cols.laundrySizeCode2.length()>0)
			laundrySizeCode=cols.laundrySizeCode2;
		return laundrySizeCode;
	}

	private double getStepColumnsPurchasePrice(ProxyCallbackProgressListener pl, OutputStreamWriter log, StepColumns cols) throws Exception {
		
		double purchasePrice=0.0;
		try{
			// Normalized as in format 1: "12" becomes "12.00" and "1,234.50" becomes "1234.50".
			if(cols.price.indexOf(".")<0) cols.price=cols.price.trim()+".00"; //$NON-NLS-1$
			cols.price=cols.price.replace(",", "");
			purchasePrice=floatFormat.parse(cols.price).doubleValue();
		}catch(Exception ex){
			errors++;
			showStepMessage(pl,log,cols,"Invalid purchase price");
			ExceptionHandlerServer.handle(ex,""); //$NON-NLS-1$
		}
		return purchasePrice;
	}
	
	private SupplierProductPrice buildSupplierProductPrice(double purchasePrice,
			SupplierProduct supplierProduct) {
		SupplierProductPrice supplierProductPrice = new SupplierProductPrice();
		supplierProductPrice.setSupplierProduct(supplierProduct);
		supplierProductPrice.setStartDate(startDate);
		supplierProductPrice.setPrice(purchasePrice);
		return supplierProductPrice;
	}

	private SupplierProduct buildStepSupplierProduct(StepColumns cols) {
		SupplierProduct supplierProduct = buildSupplierProduct();
		String sizeCode = getStepConcatenatedSizeCode(cols);
		supplierProduct.setSupplierProductCode(cols.productCode);
		supplierProduct.setSupplierSizeCode(sizeCode);
		supplierProduct.setSupplierProductDescription(cols.description);
		return supplierProduct;
	}

	/**
	 * Defaults for every new supplier product: minimum order and box quantity 1, not unique,
	 * active, no remark and a transport charge percentage of 0.
	 */
	private SupplierProduct buildSupplierProduct() {
		SupplierProduct supplierProduct = new SupplierProduct();
		supplierProduct.setSupplier(supplier);
		supplierProduct.setMinOrderQty(1);
		supplierProduct.setBoxQuantity(1);
		supplierProduct.setUnique(false);
		supplierProduct.setActive(true);
		supplierProduct.setRemark(null);
		supplierProduct.setTransportchargepercentage(0);
		return supplierProduct;
	}

	/**
	 * A null field passes. Otherwise the first character outside the printable range throws, for
	 * example a tab, whose code 9 is below 32, or any character above 126.
	 */
	private static void checkLegal(String field) throws IllegalCharactersException
	{
		if(field==null)return;
		for (int i = 0; i<field.length(); i++)
		{
		  if (Character.compare(field.charAt(i), CHAR_MIN)<0 || 
				Character.compare(field.charAt(i), CHAR_MAX)>0){
			  throw new IllegalCharactersException();
		  }
		}
	}
	
	/**
	 * Builds the Step supplier size code, which is also the lookup key for the existing product:
	 * both codes joined with "/", otherwise the single non-empty code, otherwise "".
	 */
	private static String getStepConcatenatedSizeCode(StepColumns cols) {
		String sizeCode="";
		if(cols.sizeCode1!=null && cols.sizeCode1.length()>0
				&& cols.sizeCode2!=null && cols.sizeCode2.length()>0){
			sizeCode=cols.sizeCode1+"/"+cols.sizeCode2; //$NON-NLS-1$
		}else if(cols.sizeCode1!=null && cols.sizeCode1.length()>0)
			sizeCode=cols.sizeCode1;
		else if(cols.sizeCode2!=null && cols.sizeCode2.length()>0)
			sizeCode=cols.sizeCode2;
		return sizeCode;
	}

	/**
	 * Writes one log row in the header's column layout; the two size codes are always shown joined
	 * with "/", even for format 2, whose stored key uses "-".
	 */
	private void showRedKapMessage(ProxyCallbackProgressListener pl, OutputStreamWriter log, RedKapColumns cols,
			String message)
	throws Exception {
		String msg=""; //$NON-NLS-1$
		//concatenate size code values
		msg=formatString(cols.productCode,30)+" "   //$NON-NLS-1$
		+formatString(cols.sizeCode1+"/"+cols.sizeCode2,20)+" " //$NON-NLS-1$
		+formatString(cols.description,50)+" ";         //$NON-NLS-1$ 
		msg+=message;
		showMessage(pl,log,msg);
	}
	
	private void showStepMessage(ProxyCallbackProgressListener pl, OutputStreamWriter log, StepColumns cols,
			String message)
	throws Exception {
		String msg=""; //$NON-NLS-1$
		//concatenate size code values
		String sizeCode = getStepConcatenatedSizeCode(cols);
		msg=formatString(cols.productCode,30)+" "   //$NON-NLS-1$
		+formatString(sizeCode,20)+" " //$NON-NLS-1$
		+formatString(cols.description,50)+" ";         //$NON-NLS-1$ 
		msg+=message;
		showMessage(pl,log,msg);
	}

	
	/**
	 * Each message goes both to the progress listener and to the log file as one CRLF-terminated
	 * line.
	 */
	private static void showMessage(ProxyCallbackProgressListener pl, OutputStreamWriter log, String message)
	throws Exception {
		pl.setMessage(message);
		log.write(message+"\r\n"); //$NON-NLS-1$
	}
	
	
	private String spaces(int spaces)
	{
		StringBuffer s=new StringBuffer(""); //$NON-NLS-1$
		for(int i=0;i<spaces;i++){
			s.append(" "); //$NON-NLS-1$
		}
		return s.toString();
	}
	
	/**
	 * Left-pads with spaces to noOfChars but never truncates, so 7 with a width of 5 gives "    7"
	 * and 123456 stays six characters long.
	 */
	private String formatLong(long value,int noOfChars)
	{
		String retValue=String.valueOf(value);
		while (retValue.length()<noOfChars) retValue=" "+retValue; //$NON-NLS-1$
		return retValue;
	}
	
	/**
	 * Replaces double quotes with single quotes, then pads or cuts to exactly noOfChars, so
	 * "Shirt" with a width of 8 gives "Shirt   ". A null value gives "" with no padding, so the
	 * following columns shift left.
	 */
	private String formatString(String value,int noOfChars)
	{
		if(value==null)return ""; //$NON-NLS-1$
		StringBuffer retValue=new StringBuffer(value.replace('"', '\''));
		while (retValue.toString().length()<noOfChars) retValue.append(" "); //$NON-NLS-1$
		if (retValue.toString().length()>noOfChars)
			return retValue.substring(0, noOfChars);
		return retValue.toString();
	}
	
	/**
	 * Helper class for columns values extracted from red kap import file
	 */
	static class RedKapColumns{
		/**
		 * Holds the raw text of one line in format 1 or format 2; remark is set only by
		 * getSTDSUPPLIERColumns.
		 */
		String action;
		String productCode;
		String sizeCode1;
		String sizeCode2;
		
		String description;
		/**
		 * Kept as text and normalized in place by getRedKapColumnsPurchasePrice before it is
		 * parsed.
		 */
		String price;
		String remark;
		
		public RedKapColumns(){			
		}
		
		/**
		 * remark is not part of this text.
		 */
		public String toString()
		{
			return "action="+action+" productCode="+productCode  //$NON-NLS-1$
					+" sizeCode1="+sizeCode1+" sizeCode2="+sizeCode2 //$NON-NLS-2$
					+" description="+description //$NON-NLS-1$
					+" price="+price; //$NON-NLS-1$
		}
	}
	
	/**
	 * Helper class for columns values extracted from step import file
	 */
	static class StepColumns{
		String action;
		String productCode;
		String sizeCode1;
		String sizeCode2;
		
		String description;
		String price;
		/**
		 * The laundry codes are resolved to the product and size definition that the supplier
		 * product is mapped to.
		 */
		String laundryProductCode;
		String laundrySizeCode1;
		String laundrySizeCode2;
		
		public StepColumns(){			
		}
		
		public String toString()
		{
			return "action = "+action+" productCode = "+productCode  //$NON-NLS-1$
					+" sizeCode1 = "+sizeCode1+" sizeCode2 = "+sizeCode2 //$NON-NLS-2$
					+" description = "+description //$NON-NLS-1$
					+" price = "+price //$NON-NLS-1$
					+" laundryProductCode = "+laundryProductCode //$NON-NLS-1$
					+" laundrySizeCode1 = "+laundrySizeCode1 //$NON-NLS-1$
					+" laundrySizeCode2 = "+laundrySizeCode2; //$NON-NLS-1$
					
		}
	}
	
}
