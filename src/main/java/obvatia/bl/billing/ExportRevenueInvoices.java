/*
 * Writes a semicolon-separated revenue export file of invoices for a bookkeeping system. The
 * public exportInvoices reads system settings, creates a new file in the export directory and
 * hands a writer to the private overload. For each invoice header, the overload loads its revenue
 * AR transactions and has BookkeepingSystem build ledger account rows for them. It then writes one
 * "IH" line per transaction, followed by one "ID" line per ledger row, and resets the processed
 * flag. One DecimalFormat is shared by all lines, and its fraction digits are set again before
 * each amount, so the order of those setter calls matters.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.dal.billing.PDARTransLedgerAccounts;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class ExportRevenueInvoices implements MethodObject {
	
	/**
	 * Data access objects used to load revenue transactions, tax groups, the taxable country and
	 * the ledger account rows of a transaction.
	 */
	protected PDARTransaction pdARTransaction;
	protected PDTaxGroup pdTaxGroup;
	protected PDCountry pdCountry;
	protected PDARTransLedgerAccounts pdARTransLedgerAccounts;
	
	/**
	 * Integer division groups weeks in blocks of four: week 3 gives 3/4+1 = 1, week 4 gives 2,
	 * week 9 gives 9/4+1 = 3, week 52 gives 14.
	 */
	private int getInvoicePeriodNumber(Date date) {
		return (ABSDateUtils.getWeekNumber(date) / 4) + 1;
	}
	
	/**
	 * Any exception inside the outer try goes to ExceptionHandlerServer.handle, and the remaining
	 * headers of this list are not written.
	 */
	private void exportInvoices(ProxyCallbackProgressListener proxyPL, List<InvoiceHeader> invoiceHeader, 
			OutputStreamWriter osw, boolean exportLegacyCode, int settingInternalBU, int creditSqueezeType, ABSResourceBundle res) throws ServerArchipelException {
		InvoiceHeader ih;
		String line;
		ARTransaction ar;
		Iterator<InvoiceHeader> it;
		Iterator<?> itAr;
		ArrayList<ARTransaction> allArTrans, allArTransByIDs;
		Client billToCust;
		// Built once per call, then reused and re-tuned for every header and detail line of this
		// list.
		DecimalFormat floatFormat = getDecimalFormat(res);
		try {			
			BookkeepingSystem bookkeepingSystem = getBean(BookkeepingSystem.class);
			
			it = invoiceHeader.iterator();
			while (it.hasNext()) {
				ih = it.next();

				// Revenue transactions belonging to this invoice header, looked up by its ID.
				allArTrans = pdARTransaction.getRevenueInvoices(ih.getID());
				itAr = null;
				ar = null;				
				if (allArTrans != null && !allArTrans.isEmpty()) {
					// processTransactions gets new ARTransaction objects carrying only the IDs,
					// not the loaded instances.
					allArTransByIDs = new ArrayList<ARTransaction>();
					itAr = allArTrans.iterator();
					while (itAr.hasNext()) {
						ar = new ARTransaction(((ARTransaction) itAr.next()).getID());
						allArTransByIDs.add(ar);
					}

					// A failure while building ledger rows is handled here, so the lines for this
					// header are still written from whatever rows exist.
					try {
						if(proxyPL!=null)
							proxyPL.setMessage("Create ARTRANSLEDGERACCOUNTS for artransactions belonging to invoice# " + ih.getInvoiceNumber());
						
						bookkeepingSystem.processTransactions(proxyPL, allArTransByIDs);
						
						
						if(proxyPL!=null)
							proxyPL.setMessage("Finished ARTRANSLEDGERACCOUNTS for artransactions belonging to invoice# " + ih.getInvoiceNumber());
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}
				}
				
				// The loaded transactions, not the ID-only copies, supply the data written below.
				itAr = allArTrans.iterator();
				while (itAr.hasNext()) {
					ar = (ARTransaction) itAr.next();
					
					billToCust = null;
					// Header fields come from the transaction's own invoice header, while currency
					// decimals for detail lines come from the iterated header ih.
					InvoiceHeader arInvoiceHeader = ar.getInvoiceHeader();
					// billToCust stays null unless the header has a client; the retrieve helpers
					// then fall back to the bill-to customer's billing info.
					if(arInvoiceHeader.getInvoiceHeaderClient() != null && arInvoiceHeader.getInvoiceHeaderClient().getClient() != null)
						billToCust = arInvoiceHeader.getInvoiceHeaderClient().getClient();				
					line = getInvoiceHeaderLine(ar, billToCust, arInvoiceHeader, exportLegacyCode, floatFormat, creditSqueezeType);
					osw.write(line);
																				
					// Rows are read after processTransactions, so they include the ones it just
					// created for this transaction.
					List<ARTransLedgerAccounts> ledgerAcccounts = pdARTransLedgerAccounts.loadAll(ar.getID());
					if (!ledgerAcccounts.isEmpty()) {
						ARTransLedgerAccounts atLedgerAccount;
						Iterator<ARTransLedgerAccounts> itLines = ledgerAcccounts.iterator();
						while (itLines.hasNext()) {
							atLedgerAccount = itLines.next();
							
							// The sales area is only looked up and written when
							// INTERNALBUSINESSUNIT is 1; otherwise null is passed and the column
							// is left out.
							line = getInvoiceDetailsLine(atLedgerAccount, ih.getCurrency().getInvoiceAmountDecimals(), arInvoiceHeader.getBillToCustomer(), 
									arInvoiceHeader.getBillToCustomer().getCountry().getID(), ar.getArtransactionDate(), ar.getProcessBusinessUnit().getCode(), 
									settingInternalBU==1 ? arInvoiceHeader.getCustomer().getSalesArea().getCode() : null, 
									floatFormat, settingInternalBU);
							osw.write(line);
						}
					}
				}
				
				// Deselect the ARTransaction list after the export
				pdARTransaction.resetProcessedFlag(allArTrans); 
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}		
	}

	/**
	 * Each setting is read in its own try. A failed lookup is only logged and leaves the default
	 * shown, so one missing setting does not stop the export.
	 */
	public void exportInvoices(ProxyCallbackProgressListener proxyPL, List<InvoiceHeader> invoiceHeader,
			List consolidateInvoiceHeader) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExportRevenueInvoices_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
		// Current time, used only for the optional file name suffix.
		Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
		int chset = 0;
		try {
			// The numeric setting is mapped to a charset name, which is then used to encode the
			// whole file.
			chset = getIntSettingValue("EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
		}
		String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
		Charset asciiCharset = Charset.forName(charsetName);

		String exportDir = null;
		try {
			exportDir = getStringSettingValue("FINEXPORTDIRECTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("msgErrSystemSetting") + " " + "FINEXPORTDIRECTORY");
		}

		// 0 adds no suffix, 1 adds the date, 2 adds date and time; see getPrintFileName.
		int finExportFileNameSuffix = 0;
		try {
			finExportFileNameSuffix = getIntSettingValue("FINEXPORTFILENAMESUFFIX");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("msgErrSystemSetting") + " " + "FINEXPORTFILENAMESUFFIX");
		}

		String printFileName = null;
		try {
			printFileName = getStringSettingValue("FINEXPREVENUEFILENAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("msgErrSystemSetting") + " " + "FINEXPREVENUEFILENAME");
		}
		
		// Only value 2 fills the credit squeeze and payment discount columns; any other value
		// writes zero there.
		int creditSqueezeType = 0;
		try {
			creditSqueezeType = getIntSettingValue("CREDITSQUEEZETYPE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "CREDITSQUEEZETYPE");
		}
		
		boolean exportLegacyCode = false;
		try {
			exportLegacyCode = getBooleanSettingValue("FINEXPORTLEGACYCODE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "FINEXPORTLEGACYCODE");
		}
		
		// Value 1 adds a sales area column to every detail line.
		int settingInternalBU = 0;
		try {
			settingInternalBU = getIntSettingValue("INTERNALBUSINESSUNIT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "INTERNALBUSINESSUNIT");
		}
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			// Nothing is created when both lists are null, both are empty, or the export directory
			// setting is blank.
			if (invoiceHeader == null && consolidateInvoiceHeader == null)
				return;

			if ((invoiceHeader != null && invoiceHeader.isEmpty()) && (consolidateInvoiceHeader != null && consolidateInvoiceHeader.isEmpty()))
				return;

			if (exportDir == null || "".equals(exportDir.trim()))
				return;

			// Creates the export directory if needed, before the file is created in it.
			HelperTools.makeFolder(exportDir);

			printFileName = getPrintFileName(dateFormat1, dateTimeFormat1,
					currentDate, finExportFileNameSuffix, printFileName);
			File file = new File(exportDir, printFileName);

			// createNewFile returns false when the name already exists, for example a second run
			// on the same day with suffix 1. Nothing is written then, and the existing file is
			// left untouched.
			boolean ret = file.createNewFile();
			if (ret) {
				fos = new FileOutputStream(file.getAbsolutePath(), false);
				osw = new OutputStreamWriter(fos, asciiCharset);

				//Create the export records
				if(invoiceHeader != null && !invoiceHeader.isEmpty()) 
					exportInvoices(proxyPL, invoiceHeader, osw, exportLegacyCode, settingInternalBU, creditSqueezeType, res);
				if(consolidateInvoiceHeader != null && !consolidateInvoiceHeader.isEmpty()) 
					exportInvoices(proxyPL, consolidateInvoiceHeader, osw, exportLegacyCode, settingInternalBU, creditSqueezeType, res);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Runs on every path, including the early returns, when the streams are still null.
			closeResources(fos, osw);
		}
	}

	/**
	 * The writer is closed first so buffered characters are encoded and flushed before the stream
	 * closes. Errors while closing are ignored.
	 */
	private void closeResources(FileOutputStream fos, OutputStreamWriter osw) {
		try {
			if (osw != null)
				osw.close();
			if (fos != null)
				fos.close();
		} catch (Exception e) {}
	}

	/**
	 * With a configured name "REV", suffix 1 gives "REV_yyyy-MM-dd" and suffix 2 gives
	 * "REV_yyyy-MM-dd_HHmmss". Any other value returns the name unchanged.
	 */
	private String getPrintFileName(SimpleDateFormat dateFormat1,
			SimpleDateFormat dateTimeFormat1, Date currentDate,
			int finExportFileNameSuffix, String printFileName) {
		if (finExportFileNameSuffix == 1)
			printFileName += "_" + dateFormat1.format(currentDate);
		else if (finExportFileNameSuffix == 2)
			printFileName += "_" + dateTimeFormat1.format(currentDate);
		return printFileName;
	}

	/**
	 * A setting of 0 gives '.' as decimal separator and any other value gives ','. Grouping is off
	 * and rounding is HALF_UP, so 12.5 with zero decimals prints "13", and with two decimals and a
	 * comma separator prints "12,50".
	 */
	private DecimalFormat getDecimalFormat(ABSResourceBundle res) {
		int decimalSeparator = 0;
		try {
			decimalSeparator = getIntSettingValue("EXPBOOKKEEPINGDECIMALSIGN");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("msgErrSystemSetting") + " "
							+ "EXPBOOKKEEPINGDECIMALSIGN");
		}

		DecimalFormat floatFormat = new DecimalFormat("###0.0#");
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		DecimalFormatSymbols dfs = floatFormat.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(decimalSeparator == 0 ? '.' : ',');
		floatFormat.setDecimalFormatSymbols(dfs);
		floatFormat.setGroupingUsed(false);
		return floatFormat;
	}
	

	/**
	 * Returns the formatted tax percentages for the customer's country as of the transaction date,
	 * or an empty string if loading throws ServerArchipelException.
	 */
	private String determineVAT(long billToCustCountryID, Date arTranDate) throws ServerArchipelException {
		String strVAT = "";
		ABSResourceBundle resInvoiceGenerator = ABSResourceBundle.getBundle(
				"InvoiceGenerator_Res", new Locale(getCurrentLanguage()
						.getCode().toLowerCase(), Locale.getDefault()
						.getCountry()));

		BookkeepingSystem bookkeepingSystem = getBean(BookkeepingSystem.class);
		
		DecimalFormat floatFormat = bookkeepingSystem
				.getFloatFormat(resInvoiceGenerator);

		try {
			// Percentages are always formatted with exactly two decimals, independent of the
			// export's own format.
			floatFormat.setMinimumFractionDigits(2);
			floatFormat.setMaximumFractionDigits(2);

			Country defaultTaxableCountry = pdCountry.getTaxableCountry();
			// Without a configured taxable country, ID -1 is used, so only a bill-to country with
			// ID -1 takes the first branch.
			if (defaultTaxableCountry == null)
				defaultTaxableCountry = new Country(-1L);

			List<TaxGroup> taxPercentages = pdTaxGroup.loadTaxGroupsForCountry(defaultTaxableCountry.getID());
			// When the customer is in the taxable country, the list already loaded for it is
			// reused; otherwise that country's own tax groups are loaded.
			if (billToCustCountryID == defaultTaxableCountry.getID()) {
				strVAT = bookkeepingSystem.getFormattedTaxPercentages(taxPercentages, arTranDate, floatFormat, ';');
			} else {
				strVAT = bookkeepingSystem.getFormattedTaxPercentages(
						pdTaxGroup.loadTaxGroupsForCountry(billToCustCountryID), arTranDate, floatFormat,
						';');
			}
		} catch (ServerArchipelException e){
			
		}
		return strVAT;

	}

	/**
	 * Builds the IH line as: business unit, period, debtor or customer number, invoice date, C/D,
	 * currency, amount, 0 discount, payment terms code, squeeze or discount percentage, discount
	 * days, second discount, second discount days, net days, payment type, VAT text, split-up code
	 * and description, start and end date, invoice kind 1/2, default BU code. It ends with CRLF.
	 */
	public String getInvoiceHeaderLine(ARTransaction at, Client arTransClient, InvoiceHeader ih, 
			boolean exportLegacyCode, DecimalFormat floatFormat, int creditSqueezeType) throws ServerArchipelException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String line = "IH";
		// Semicolons inside free text are turned into commas so they cannot split a field.
		line += ";" + at.getBusinessUnit().getCode().replace(";", ",");
		line += ";" + getInvoicePeriodNumber(ih.getInvoiceDate());
		// The separator is added here because retrieveBillingInfo appends its number without one.
		line += ";";
		
		line = retrieveBillingInfo(ih, exportLegacyCode, line);
			
		line += ";" + dateFormat.format(ih.getInvoiceDate());
		// A negative amount is marked C and anything else, including zero, is marked D.
		if (ih.getPayThisAmount() < 0) {
			line += ";C";
		} else {
			line += ";D";
		}
		
		line += ";" + ih.getCurrency().getCode();
		// Amounts use the currency's decimal count, and the format is then set back to two digits
		// for the percentage columns.
		floatFormat.setMinimumFractionDigits(ih.getCurrency()
				.getInvoiceAmountDecimals());
		floatFormat.setMaximumFractionDigits(ih.getCurrency()
				.getInvoiceAmountDecimals());
		
		line += ";" + floatFormat.format(ih.getPayThisAmount());
		line += ";0"; // DISCOUNT AMOUNT
		if (ih.getBillToCustomer().getCustomerBillingInfo()
				.getPaymentTerms() != null) {
			line += ";" + ih.getBillToCustomer().getCustomerBillingInfo()
					.getPaymentTerms().getCode().replace(";", ",");
		} else {
			line += ";";
		}

		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);
		
		line = retrieveCreditSqueezePercentageOrPaymentDiscount(arTransClient, ih, floatFormat, creditSqueezeType, line);
		
		line = retrieveDiscountDays(arTransClient, ih, line);
		
		line = retrievePaymentDiscount(arTransClient, ih, floatFormat, creditSqueezeType, line);
		
		// The second discount days come from the client's invoice category terms when present,
		// else from the bill-to customer's terms.
		if(arTransClient!=null && arTransClient.getBillingInfo()!=null && arTransClient.getBillingInfo().getInvoiceCategory()!=null && arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
			line += ";" + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2();
		else
			line += ";"	+ ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2();
				
		line = retrieveNetPaymentDays(arTransClient, ih, line);
		
		// This branch depends on the category's invoiceTo being non-zero, not on its payment
		// terms.
		if(arTransClient!=null && arTransClient.getBillingInfo()!=null && arTransClient.getBillingInfo().getInvoiceCategory()!=null && arTransClient.getBillingInfo().getInvoiceCategory().getInvoiceTo()!=0)
			line += ";" + arTransClient.getBillingInfo().getPaymentType();
		else
			line += ";"+ih.getBillToCustomer().getPaymentType();	

		// The VAT text is appended with no separator of its own.
		line += determineVAT(ih.getBillToCustomer().getCountry().getID(), at.getArtransactionDate());

		line += ";" + getTextToExport(ih.getSplitUpCode());
		line += ";" + getTextToExport(ih.getSplitUpDesc());
		line += ";" + (ih.getStartDate() != null ? dateFormat.format(ih.getStartDate()) : "");
		line += ";" + (ih.getEndDate() != null ? dateFormat.format(ih.getEndDate()) : "");
		// Invoice types 1 and 4 export as 1, and every other type exports as 2.
		if (ih.getInvoiceType() == 1 || ih.getInvoiceType() == 4)
			line += ";1";
		else 
			line += ";2";
		
		line += ";" + ih.getCustomer().getDefaultBU().getCode();

		line += "\r\n";
		return line;
	}

	/**
	 * Order of precedence: the client's invoice category payment terms, then the bill-to
	 * customer's payment terms, else an empty field.
	 */
	private String retrieveNetPaymentDays(Client arTransClient, InvoiceHeader ih, String line) {
		if(arTransClient!=null && arTransClient.getBillingInfo()!=null && arTransClient.getBillingInfo().getInvoiceCategory()!=null 
				&& arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)		
			line += ";"	+ arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getNetPaymentDays();
		else if(ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms()!= null)
			line += ";"	+ ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays();
		else
			line += ";";

		return line;
	}

	/**
	 * Prints the second payment discount only for squeeze type 2. Otherwise it prints zero in the
	 * current two-digit format, such as "0.00" or "0,00".
	 */
	private String retrievePaymentDiscount(Client arTransClient, InvoiceHeader ih, DecimalFormat floatFormat, int creditSqueezeType, String line) {
		if (creditSqueezeType == 2) {
			if(arTransClient != null && arTransClient.getBillingInfo() != null && arTransClient.getBillingInfo().getInvoiceCategory()!=null
					&& arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
				line += ";" + floatFormat.format(arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
			else
				line += ";" + floatFormat.format(ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
		} else {
			line += ";" + floatFormat.format(0.0);
		}
		return line;
	}

	/**
	 * Same precedence as the net payment days: category terms, then customer terms, else an empty
	 * field.
	 */
	private String retrieveDiscountDays(Client arTransClient, InvoiceHeader ih, String line) {
		if(arTransClient!=null && arTransClient.getBillingInfo()!=null && arTransClient.getBillingInfo().getInvoiceCategory()!=null 
				&& arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)		
			line += ";"	+ arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays();
		else if(ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms() != null)
			line += ";" + ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms().getDiscountDays();
		else
			line += ";";
		return line;
	}

	/**
	 * For type 2, the first positive value wins: the category's squeeze percentage, then the
	 * customer's, else the customer's payment discount. Example: category 0 and customer 1.5
	 * prints "1.50".
	 */
	private String retrieveCreditSqueezePercentageOrPaymentDiscount(Client arTransClient, InvoiceHeader ih, 
			DecimalFormat floatFormat, int creditSqueezeType, String line) {
		if (creditSqueezeType == 2) {			
			if(arTransClient != null && arTransClient.getBillingInfo() != null && arTransClient.getBillingInfo().getInvoiceCategory() != null && arTransClient.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0)
				line += ";" + floatFormat.format(arTransClient.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
			else if(ih.getBillToCustomer().getCustomerBillingInfo().getCreditSqueezePerc() > 0)
				line += ";" + floatFormat.format(ih.getBillToCustomer().getCustomerBillingInfo().getCreditSqueezePerc());
			else
				line += ";" + floatFormat.format(ih.getBillToCustomer().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
		} else {
			line += ";" + floatFormat.format(0.0);
		}
		return line;
	}

	/**
	 * A debtor number of -999 counts as absent. The legacy customer number is used only when
	 * enabled and non-null, and otherwise the plain customer number.
	 */
	private String retrieveBillingInfo(InvoiceHeader ih, boolean exportLegacyCode, String line) {
		if (ih.getInvoiceHeaderClient() != null && ih.getInvoiceHeaderClient().getClient() != null
				&& ih.getInvoiceHeaderClient().getClient().getBillingInfo() != null
				&& ih.getInvoiceHeaderClient().getClient().getBillingInfo().getDebtorNr() != -999)
			line += ih.getInvoiceHeaderClient().getClient().getBillingInfo().getDebtorNr();
		else {
			if(exportLegacyCode)
				line += ih.getBillToCustomer().getLegacyCustomerNumber() == null ? ih.getBillToCustomer().getNumber() + "" : ih.getBillToCustomer().getLegacyCustomerNumber();
			else
				line += ih.getBillToCustomer().getNumber();
		}
		return line;
	}

	/**
	 * Null becomes an empty field, and semicolons become commas.
	 */
	private String getTextToExport(String originalText) {
		if (originalText == null)
			return "";
		else
			return originalText.replace(";", ",");
	}

	/**
	 * Builds the ID line as: export code or account number, amount, tax group code, tax rate, VAT
	 * flag Y/N, processing BU, and optionally sales area. It ends with CRLF.
	 */
	public String getInvoiceDetailsLine(ARTransLedgerAccounts atLedgerAccount,
			int invoiceDecimals, Customer billToCustomer, long billToCountryID, Date date, String processingBU, String salesArea, 
			DecimalFormat floatFormat, int settingInternalBU) throws ServerArchipelException {
		if(atLedgerAccount.getLedgerAccount().getTaxGroup() != null) {
			// Loads the tax group details. For a taxable customer with a known country, it then
			// replaces the rate on the ledger account's tax group with that country's rate for the
			// same code.
			pdTaxGroup.loadInfo(atLedgerAccount.getLedgerAccount().getTaxGroup());
			if(billToCountryID != -1 && billToCustomer.isTaxable()) {
				TaxGroup fTaxGroup = pdTaxGroup.getTaxGroupForCode(atLedgerAccount.getLedgerAccount().getTaxGroup().getCode(), billToCountryID);
				if(fTaxGroup != null)
					atLedgerAccount.getLedgerAccount().getTaxGroup().setTaxRate(fTaxGroup.getTaxRate());
			}
		}
		boolean isVatLine = pdARTransaction.isVATLineFIBU(atLedgerAccount.getLedgerAccount().getID());
		String line = "ID";
		// The export code is used when it is non-blank after replacing semicolons, otherwise the
		// account number.
		if( atLedgerAccount.getLedgerAccount().getExportCode() != null && 
				atLedgerAccount.getLedgerAccount().getExportCode().replace(";", ",") != null && 
				!"".equals(atLedgerAccount.getLedgerAccount().getExportCode().replace(";", ",").trim()))
			line += ";" + atLedgerAccount.getLedgerAccount().getExportCode().replace(";", ",");
		else		
			line += ";" + atLedgerAccount.getLedgerAccount().getAccountNumber();
		// Amounts use the invoice currency's decimals, and the format is then set back to two
		// digits for the rate.
		floatFormat.setMinimumFractionDigits(invoiceDecimals);
		floatFormat.setMaximumFractionDigits(invoiceDecimals);
		line += ";" + floatFormat.format(atLedgerAccount.getAmount());
		// Non-taxable customers or accounts without a tax group get an empty code and a zero rate.
		if (atLedgerAccount.getLedgerAccount().getTaxGroup() != null && billToCustomer.isTaxable()) {
			line += ";" + atLedgerAccount.getLedgerAccount().getTaxGroup().getCode().replace(";",",");
		} else {
			line += ";";
		}
		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);
		if (atLedgerAccount.getLedgerAccount().getTaxGroup() != null && billToCustomer.isTaxable()) {
			// A transaction dated before the rate's start date uses the old rate, and one on or
			// after it uses the current rate.
			if(ABSDateUtils.compareSQLDates(date, atLedgerAccount.getLedgerAccount().getTaxGroup().getStartDateTaxRate()) < 0)
				line += ";" + floatFormat.format(atLedgerAccount.getLedgerAccount().getTaxGroup().getOldTaxRate());
			else
				line += ";"	+ floatFormat.format(atLedgerAccount.getLedgerAccount().getTaxGroup().getTaxRate());
		} else {
			line += ";"	+ floatFormat.format(0.0);
		}
		
		line += ";"	+ (isVatLine ? "Y" : "N");
		line += ";" + processingBU;
		// This column exists only when INTERNALBUSINESSUNIT is 1, so the detail line then has one
		// more field.
		if(settingInternalBU==1)
			line += ";" + salesArea;
		line += "\r\n";
		return line;
	}
	
}
