/*
 * Builds outgoing invoice emails from the PDF files exported per debtor and records each invoice
 * as sent. fillMessageDetailsForInvoice groups non-consolidated invoices by their sorted,
 * semicolon-joined recipient list and turns each group into one message. A batch that holds any
 * self-parented invoice goes instead to fillMessageDetailsForInvoiceConsolidate, which sends one
 * message per recipient address. The plant setting EMAILMERGEPDF decides whether files are
 * attached one by one (0) or merged per invoice into an "_invoicedocuments.pdf". The subject
 * placeholders #B, #D and #N are filled from the invoices in each message, and after the
 * attachments are created the email status of each invoice is set to 2.
 */
package obvatia.bl.message;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.ContactPersonMailsService;
import obvatia.bl.billing.EmailInvoicesProcess.EmailInvoiceInfo;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.message.PDMessage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.PdfUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MessageInvoiceService extends GenericService {

	/**
	 * Loads export and client data into invoice headers and writes the email status, which is set
	 * to 2 after sending.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	/**
	 * Supplies the customer's send-invoice-to value; a value of 0 asks the export load to check
	 * the delivery-to email address.
	 */
	private PDCustomer pdCustomer;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private MessageService messageService;
	/**
	 * Used here only to write error lines to the RA log.
	 */
	private MessageStatementService messageStatementService;
	/**
	 * Looks up the business unit's INVOICEPDFTEMPLATE path, which is overlaid onto attachments.
	 */
	private PDApplicationServer pdApplicationServer;
	/**
	 * Links a created message to an invoice header under the INVOICEHEADERMESSAGE type.
	 */
	private PDMessage pdMessage;
	/**
	 * Marks route transactions as processed, but only when the dialog is SendStatementForRA.
	 */
	private PDRouteTransaction pdRouteTransaction;
	/**
	 * Resolves the recipient addresses of an invoice, taking the plant's SETTLEMENTACTIVE flag
	 * into account.
	 */
	private ContactPersonMailsService contactPersonMailsService;

	/** 
	 * Sends the invoices by email. Consolidated invoices are handed over to fillMessageDetailsForInvoiceConsolidate;
	 * for the others the files to send are grouped per recipient email address:
	 * if EMAILMERGEPDF is set, the message contains the paybylist file and 1 merged pdf per invoice,
	 * otherwise every file is attached separately.
	 * @throws ServerArchipelException
	 */
	public void fillMessageDetailsForInvoice(List<InvoiceHeader> invoices, String dlgName, RALogFile raLog) throws ServerArchipelException {

		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		// An empty batch writes one error line to the RA log and creates no message.
		if(ABSCollectionsUtils.isEmpty(invoices)){
			messageStatementService.writeMsgError(raLog, res.getString("Cannot_send_invoices"));
			return;
		}

		// A consolidated parent has a parent ID equal to its own ID. If any invoice in the batch
		// is such a parent, the whole batch goes down the consolidated path, including invoices
		// that are not part of it.
		InvoiceHeader parentInvoice = invoices.stream().filter(ih -> ih.getParentInvoiceHeaderID() == ih.getID()).findFirst().orElse(null);
		if(parentInvoice != null) {
			fillMessageDetailsForInvoiceConsolidate(invoices, dlgName, raLog);
			
		} else {
			// The outer key is the recipient string. The inner key is the invoice ID as text, or
			// "paybylist" for the single pay-by-list entry of that recipient.
			HashMap<String, HashMap<String, EmailInvoiceInfo>> listFilesToSendPerEmail = new HashMap<String, HashMap<String, EmailInvoiceInfo>>();
			// These lists are shared by all recipient groups and are cleared and refilled before
			// each message is built.
			List<Long> listInvoiceNumbersForTemplate = new ArrayList<Long>();
			List<Long> listDelToCustomers = new ArrayList<Long>();
			List<Long> listBillToCustomers = new ArrayList<Long>();
			String subject = getEmailSetting().getSubject();
			// The flags only decide which values are collected; replaceSubject reads the subject
			// again and does the actual replacement.
			boolean hasBillToTemplate = hasReplacer(subject, "#B");
			boolean hasDelToTemplate = hasReplacer(subject, "#D");
			boolean hasInvoiceNumberTemplate = hasReplacer(subject, "#N");
			for(InvoiceHeader ih : invoices) {		
				// Must run before the recipient lookup, because it loads the customer and export
				// data that getEmailsToSendInvoiceOrStatement reads from ih.
				loadInvoiceForCheckForDeliveryToEmailAddress(ih); 
				List<String> toEmails = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ih, isSettlementActiveForPlant());			
				// The first invoice without a recipient ends the whole batch. No message is
				// created, not even for invoices already grouped.
				if(toEmails.isEmpty()) {
					messageStatementService.writeMsgError(raLog, 
														res.getString("Error_while_sending") + " " + 
														res.getString("Invoice") + " " + 
														ih.getInvoiceNumber() + getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, ih) + ". " + 
														res.getString("To_Email_not_found_"));
					return; //Inv number 1234 for customer no 347 & client no 3456.To Email Not Found
				}			
				
				// One EmailInvoiceInfo per invoice. Every file of this invoice that is not a
				// pay-by-list file is collected into its list.
				EmailInvoiceInfo emailInfo = buildEmailInvoiceInfo(ih);
				
				// Only the first matching pay-by-list file is kept for each recipient string; any
				// later ones are ignored.
				File[] filesToSend = getFilesToSend(dlgName, ih);
				for(int j = 0; filesToSend != null && j < filesToSend.length; j++) {
					String fileNameToSend = filesToSend[j].getAbsolutePath();
					File file = new File(fileNameToSend);
					// A pay-by-list file is recognised by its name, ignoring case, and must also
					// exist and be readable; otherwise it is treated as an ordinary invoice file.
					boolean payByListFile = (file.exists() && file.canRead() && file.getName().toLowerCase().endsWith("paybylist.pdf"));					
					
					// Sorting before joining makes the key independent of address order, so
					// recipients [B, A] and [A, B] both give "A;B" and their invoices share one
					// message.
					String toEmail = String.join(";", toEmails.stream().sorted().toList());

					HashMap<String, EmailInvoiceInfo> invoicesPerEmailAddress = listFilesToSendPerEmail.computeIfAbsent(toEmail, k ->  new HashMap<String, EmailInvoiceInfo>());
					if(payByListFile){
						addEmailInfoPBL(ih, invoicesPerEmailAddress, fileNameToSend);
					} else {
						updateListFilesToSend(ih, emailInfo, invoicesPerEmailAddress, fileNameToSend);
					}					
				}
			}

			for(Entry<String, HashMap<String, EmailInvoiceInfo>> entryInv : listFilesToSendPerEmail.entrySet()){
				String emailAddress = entryInv.getKey();
				// In merge mode this also removes the "paybylist" entry from the group map.
				List<String> listFilesToSend = getListFilesToSend(entryInv.getValue());
				if(listFilesToSend.isEmpty())
					continue;
				Message message;
				try {
					
					// Picks the invoice whose ID comes first in text order among the group's keys,
					// so "105" comes before "99". That invoice supplies the business unit and is
					// the only one linked to the message.
					InvoiceHeader invoiceHeader = invoices.stream().filter(ih -> String.valueOf(ih.getID()).equals(entryInv.getValue().keySet().stream().sorted().toList().get(0))).findFirst().orElse(null);
					if(invoiceHeader == null)
						continue;
					message = messageService.createMessageWithBusinessUnit(dlgName, 1, invoiceHeader.getInvoiceBusinessUnit().getID());
					// The subject lists are refilled from the invoices in this recipient group only.
					listInvoiceNumbersForTemplate.clear();
					listDelToCustomers.clear();
					listBillToCustomers.clear();
					for(InvoiceHeader gih : invoices) {
						// Group membership is tested by the invoice ID as text, matching the inner
						// map keys.
						if(entryInv.getValue().containsKey(String.valueOf(gih.getID()))) {
							addToListDelToCustomers(listDelToCustomers, hasDelToTemplate, gih);
							addToListBillToCustomers(listBillToCustomers, hasBillToTemplate, hasDelToTemplate, gih);
							if(hasInvoiceNumberTemplate) {
								// Child invoices of a consolidated invoice add no number; see
								// addInvoiceNumbersForTemplate.
								addInvoiceNumbersForTemplate(gih.getID(), gih.getInvoiceNumber(), gih.getParentInvoiceHeaderID(), listInvoiceNumbersForTemplate);
							}
						}
					}
					// The recipient passed is the joined string, so every address of the group
					// receives the same message.
					messageService.createMessageEmailForInvoice(message, emailAddress, replaceSubject(listInvoiceNumbersForTemplate, listDelToCustomers, listBillToCustomers, false));
					// A null or empty template path means no overlay is applied to the
					// attachments.
					String pdfTemplatePath =  (String)pdApplicationServer.getObjectByCode("BUSINESSUNIT", "INVOICEPDFTEMPLATE", 1, new String[] {"BUSINESSUNIT_ID"}, new Object[] {invoiceHeader.getInvoiceBusinessUnit().getID()});
					pdMessage.createDocumentMessageLink(invoiceHeader.getID(), message.getID(), "INVOICEHEADERMESSAGE");
					createMessageAttachment(listFilesToSend, pdfTemplatePath, message);
					
					// Runs only after all attachments were created. Any exception in this block is
					// only logged, leaves the group's invoices unmarked, and the loop goes on with
					// the next recipient group.
					updateSentInvoiceEmailStatus(invoices, dlgName, raLog, entryInv);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
	}

	/**
	 * Adds the file to the invoice's own list only once. Putting the same EmailInvoiceInfo again
	 * under the same ID key just replaces it with itself.
	 */
	private static void updateListFilesToSend(InvoiceHeader ih, EmailInvoiceInfo emailInfo,
			HashMap<String, EmailInvoiceInfo> invoicesPerEmailAddress, String fileNameToSend) {
		List<String> listFilesToSend = emailInfo.getListFilesToSend();
		if(!listFilesToSend.contains(fileNameToSend))
			listFilesToSend.add(fileNameToSend);
		String key = String.valueOf(ih.getID());
		invoicesPerEmailAddress.put(key,  emailInfo);
	}

	private void updateSentInvoiceEmailStatus(List<InvoiceHeader> invoices, String dlgName, RALogFile raLog,
			Entry<String, HashMap<String, EmailInvoiceInfo>> entryInv) throws ServerArchipelException {
		// The "paybylist" key never equals a numeric ID string, so only real invoices of the group
		// are marked.
		List<String> invIDList = entryInv.getValue().keySet().stream().toList();
		List<InvoiceHeader> invList = invoices.stream().filter(ih -> invIDList.contains(String.valueOf(ih.getID()))).toList();
		String emailAddress = entryInv.getKey();
				
		for(InvoiceHeader inv : invList) {
			updateEmailStatus(inv, dlgName, raLog, emailAddress);
		}
	}
	
	/**
	 * Refreshes sendInvoiceTo from the database and loads the export data into ih. Invoices
	 * without a customer are not loaded at all.
	 */
	private void loadInvoiceForCheckForDeliveryToEmailAddress(InvoiceHeader ih) throws ServerArchipelException {
		
		if(ih.getCustomer() != null) {
			ih.getCustomer().setSendInvoiceTo(pdCustomer.getSendInvoiceTo(ih.getCustomer()));
			boolean checkForDeliveryToEmailAddress = (ih.getCustomer().getSendInvoiceTo() == 0);
			pdInvoiceHeader.getInvoiceInfoForExport(ih, checkForDeliveryToEmailAddress);		
		}		
	}

	/**
	 * Used by the consolidated path. Here the delivery-to address check depends only on the
	 * company short name matching the AMM code (ignoring case), not on the customer's
	 * send-invoice-to value.
	 */
	private List<String> getToEmails(InvoiceHeader invoice) throws ServerArchipelException {
		
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		boolean checkForDeliveryToEmailAddress = CustomerCode.AMM.getCode().equalsIgnoreCase(companyShortName);
		
		return contactPersonMailsService.getEmailsToSendInvoiceOrStatement(pdInvoiceHeader.getInvoiceInfoForExport(invoice, checkForDeliveryToEmailAddress), isSettlementActiveForPlant());
	}


	/**
	 * Only the first invoice of the list is used for recipients, files, business unit and status.
	 * With no recipients it returns without any RA log entry, and it creates one message per
	 * address.
	 */
	public void fillMessageDetailsForClientInvoice(List<InvoiceHeader> invoices, String dlgName) throws ServerArchipelException {

		if(ABSCollectionsUtils.isEmpty(invoices))
			return;
		
		InvoiceHeader invoiceHeader = invoices.get(0);
		pdInvoiceHeader.getClientInvoiceInfoForExport(invoiceHeader); 
		
		List<String> toEmails = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(invoiceHeader, isSettlementActiveForPlant());		
		if(toEmails.isEmpty())
			return;
		
		EmailInvoiceInfo emailInfo = buildEmailInvoiceInfo(invoiceHeader);

		//intialise all file that need to be sent in the mail
		ArrayList<String> listFilesInPath = new ArrayList<String>();
		File[] filesToSend = getFilesToSend(dlgName, invoiceHeader);
		for(int j = 0; filesToSend != null && j < filesToSend.length; j++) {				
			String fileNameToSend = filesToSend[j].getAbsolutePath();
			// listFilesInPath is pointed at emailInfo's own list, so found files are added there
			// directly. If no files are found, it stays the empty list created above.
			listFilesInPath = emailInfo.getListFilesToSend();
			if(!listFilesInPath.contains(fileNameToSend))
				listFilesInPath.add(fileNameToSend);			
		}

		ArrayList<String> listFilesToSend = new ArrayList<String>();		
		// Any nonzero value merges all files of this invoice into one PDF. Pay-by-list files are
		// not split off on this path.
		if(getEMAILMERGEPDF() == 0) {//don't merge the pdf 
			listFilesToSend = listFilesInPath;
		}else {		
			emailInfo.setListFilesToSend(listFilesInPath);				
			addToListFilesToSend(listFilesToSend, emailInfo);
		}

		if(!listFilesToSend.isEmpty()) {
			for(String toEmail: toEmails) {
				Message message;
				try {
					message = messageService.createMessageWithBusinessUnit(dlgName, 1, invoiceHeader.getInvoiceBusinessUnit().getID());
					// Uses createMessageEmail rather than createMessageEmailForInvoice, so no
					// subject is built from the template here.
					messageService.createMessageEmail(message, toEmail, 24);
					String pdfTemplatePath =  (String)pdApplicationServer.getObjectByCode("BUSINESSUNIT", "INVOICEPDFTEMPLATE", 1, new String[] {"BUSINESSUNIT_ID"}, new Object[] {invoiceHeader.getInvoiceBusinessUnit().getID()});
					pdMessage.createDocumentMessageLink(invoiceHeader.getID(), message.getID(), "INVOICEHEADERMESSAGE");				
					createMessageAttachment(listFilesToSend, pdfTemplatePath, message);
					// The status is set directly, without an RA log line or a route transaction
					// update.
					pdInvoiceHeader.updateEmailStatus(invoiceHeader.getID(), 2);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}			
			}
		}
	}

	private void fillMessageDetailsForInvoiceConsolidate(List<InvoiceHeader> invoices, String dlgName, RALogFile raLog) 
			throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");

		// The parent is searched again in list order; fillMessageDetailsForInvoice has already
		// made sure one exists.
		InvoiceHeader parentInvoice = invoices.stream().filter(ih -> ih.getParentInvoiceHeaderID() == ih.getID()).findFirst().orElse(null);
		// Recipients come from the parent only and apply to every invoice in the batch.
		List<String> toEmails = getToEmails(parentInvoice);		
		if(toEmails.isEmpty()) {
			messageStatementService.writeMsgError(raLog, 
												res.getString("Error_while_sending") + " " + 
												res.getString("Invoice") + " " + 
												parentInvoice.getInvoiceNumber() + getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, parentInvoice) + ". " + 
												res.getString("To_Email_not_found_"));
			return; //Inv number 1234 for customer no 347 & client no 3456.To Email Not Found

		}

		ArrayList<String> listFilesInPath = new ArrayList<String>();
		List<Long> listInvoiceNumbersForTemplate = new ArrayList<Long>();
		List<Long> listBillToCustomers = new ArrayList<Long>();
		String subject = getEmailSetting().getSubject();
		boolean hasBillToTemplate = hasReplacer(subject, "#B");
		boolean hasDelToTemplate = hasReplacer(subject, "#D");
		boolean hasInvoiceNumberTemplate = hasReplacer(subject, "#N");
		// For #N the subject only ever shows the parent's invoice number.
		if(hasInvoiceNumberTemplate) {
			listInvoiceNumbersForTemplate.add(parentInvoice.getInvoiceNumber());
		}		
		// Bill-to customers are taken from the parent only, while delivery customers are collected
		// from every invoice below.
		addToListBillToCustomers(listBillToCustomers, hasBillToTemplate, hasDelToTemplate, parentInvoice);
		String pdfExportPath = getPDFPath(parentInvoice.getDebtor().getNumber());
		// getPDFPath returns the export root, so the debtor number is appended here. Every invoice
		// of the batch is searched in the parent debtor's folder.
		File folderWithExports = new File(pdfExportPath + parentInvoice.getDebtor().getNumber() + File.separator);		
		List<Long> listDelToCustomers = new ArrayList<Long>();
		
		for(InvoiceHeader ih : invoices) {
			if(ih.getCustomer() != null) {//the customer can be missing
				ih.getCustomer().setSendInvoiceTo(pdCustomer.getSendInvoiceTo(ih.getCustomer()));
			}
			addToListDelToCustomers(listDelToCustomers, hasDelToTemplate, ih);
					
			File[] filesToSend = getFilesToSendConsolidate(ih, folderWithExports);			
			for(int j = 0; filesToSend != null && j < filesToSend.length; j++) {				
				String fileNameToSend = filesToSend[j].getAbsolutePath();				
				// Duplicates are dropped and first-seen order is kept, so a pay-by-list file
				// matched for several invoices is listed once.
				if(!listFilesInPath.contains(fileNameToSend))
					listFilesInPath.add(fileNameToSend);							
			}			
		}

		//Bring into list the files depending on the parameter EMAILMERGEPDF 
		ArrayList<String> listFilesToSend = new ArrayList<String>();
		if(getEMAILMERGEPDF() == 0) {//don't merge the pdf
			listFilesToSend = listFilesInPath;
		}else {		
			// Only one pay-by-list file is kept and it is placed first. All other files of all
			// invoices are merged together into a single PDF.
			String payByPdf = listFilesInPath.stream().filter(fileName-> fileName.endsWith("paybylist.pdf")).findAny().orElse(null);
			if(payByPdf !=null) {
				listFilesToSend.add(payByPdf);
			}			

			EmailInvoiceInfo emailInfo = new EmailInvoiceInfo();

			emailInfo.setListFilesToSend((ArrayList<String>)listFilesInPath.stream().filter(fileName-> !fileName.endsWith("paybylist.pdf")).collect(Collectors.toList()));
			addToListFilesToSend(listFilesToSend, emailInfo);
		}


		if(!listFilesToSend.isEmpty()) {
			// Unlike the non-consolidated path, each address gets its own message with the same
			// attachments.
			for(String toEmail: toEmails) {
				Message message;
				try {
					// The message is linked to, and takes its business unit from, the parent
					// invoice. Every invoice in the list gets the sent status.
					InvoiceHeader invoiceHeader = parentInvoice;
					message = messageService.createMessageWithBusinessUnit(dlgName, 1, invoiceHeader.getInvoiceBusinessUnit().getID());
					messageService.createMessageEmailForInvoice(message, toEmail, replaceSubject(listInvoiceNumbersForTemplate, listDelToCustomers, listBillToCustomers, true));
					String pdfTemplatePath =  (String)pdApplicationServer.getObjectByCode("BUSINESSUNIT", "INVOICEPDFTEMPLATE", 1, new String[] {"BUSINESSUNIT_ID"}, new Object[] {invoiceHeader.getInvoiceBusinessUnit().getID()});
					pdMessage.createDocumentMessageLink(invoiceHeader.getID(), message.getID(), "INVOICEHEADERMESSAGE");
					createMessageAttachment(listFilesToSend, pdfTemplatePath, message);
	
					// Every invoice is marked once per address, so with two recipients each
					// invoice gets two status updates and two log lines.
					for(InvoiceHeader ih : invoices) {
						updateEmailStatus(ih, dlgName, raLog, toEmail);
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}			
			}
		}
	}

	/**
	 * Add to listBillToCustomers if the bill to customer is not already in the list and
	 * 1) template has a bill to customer template OR
	 * 2) template has a del to customer template AND the invoice is part of a consolidated invoice
	 */
	private static void addToListBillToCustomers(List<Long> listBillToCustomers, boolean hasBillToTemplate,
			boolean hasDelToTemplate, InvoiceHeader ih) {
		// Example: with subject "Inv #D" and an invoice whose parent ID is 50 (not -999), the
		// debtor number is added even though #B is absent.
		if((hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID()!=-999)) && !listBillToCustomers.contains(ih.getDebtor().getNumber())) {
			listBillToCustomers.add(ih.getDebtor().getNumber());
		}
	}

	/**
	 * Add to listDelToCustomers only if template has a del to customer and the delivery customer not already in list
	 */
	private static void addToListDelToCustomers(List<Long> listDelToCustomers, boolean hasDelToTemplate,
			InvoiceHeader ih) {
		// Example: with #D in the subject, two invoices for delivery customer 12 add 12 only once.
		if(hasDelToTemplate && !listDelToCustomers.contains(ih.getCustomer().getNumber())) {
			listDelToCustomers.add(ih.getCustomer().getNumber());
		}
	}

	/**
	 * Copies the invoice number, ID and email address into a new info whose file list is filled
	 * afterwards.
	 */
	private static EmailInvoiceInfo buildEmailInvoiceInfo(InvoiceHeader ih) {
		EmailInvoiceInfo emailInfo = new EmailInvoiceInfo();
		emailInfo.setInvoiceNumber(ih.getInvoiceNumber());
		emailInfo.setInvoiceHeaderID(ih.getID());
		emailInfo.setEmailAddress(ih.getEmailAddress());
		return emailInfo;
	}

	/**
	 * With no merge, the files of all entries are flattened in HashMap iteration order, so the
	 * pay-by-list file is not necessarily first. With merging, a group holding paybylist, invoice
	 * 7 and invoice 8 gives [paybylist file, 7_invoicedocuments.pdf, 8_invoicedocuments.pdf], with
	 * 7 and 8 in map order.
	 */
	private ArrayList<String> getListFilesToSend(HashMap<String, EmailInvoiceInfo> listFilesToSendPerEmail) {
		ArrayList<String> listFilesToSend;
		if(getEMAILMERGEPDF() == 0) {//don't merge the pdf
			listFilesToSend = listFilesToSendPerEmail.values().stream()
					.flatMap(x -> x.getListFilesToSend().stream()).collect(Collectors.toCollection(ArrayList<String>::new));
		}else {
			listFilesToSend = new ArrayList<String>();
			if(listFilesToSendPerEmail.containsKey("paybylist")) { //put the payby list first
				listFilesToSend.add(listFilesToSendPerEmail.get("paybylist").getListFilesToSend().get(0));
				listFilesToSendPerEmail.remove("paybylist");
			}		
			for(EmailInvoiceInfo eii : listFilesToSendPerEmail.values()){
				addToListFilesToSend(listFilesToSend, eii);
			}	        	
		}

		return listFilesToSend;
	}
	
	private File[] getFilesToSend(String dlgName, InvoiceHeader ih) throws ServerArchipelException{
		String pdfExportPath = getPDFPath(ih.getDebtor().getNumber());
		// A process type of -1 switches off both the statement date rule (22) and the
		// purchase-order rule (25).
		return searchForInvNotConsolidateFilesToSend(dlgName, ih, pdfExportPath, -1);
	}

	/**
	 * Picks this invoice's files from the shared debtor folder. Files are kept only if they are
	 * PDFs or the INVOICESCRIPT module is active. For document type 2, or for an excluded child,
	 * the undated "invoice_<n>.pdf" is skipped.
	 */
	private File[] getFilesToSendConsolidate(InvoiceHeader ih, File folderWithExports) {
		long invoiceNumberToSend = ih.getInvoiceNumber();
		File[] selectedFiles = getInvoiceFilesInFolder(folderWithExports, invoiceNumberToSend);
		boolean excludeChildInvoiceFile = (getEMAILMERGEPDF() == 2 && ih.getParentInvoiceHeaderID() != -999 && ih.getParentInvoiceHeaderID() != ih.getID());//EMAILMERGEPDF 2: leave out the invoice file of child invoices
		List<File> filesPerInvoiceNumber = new ArrayList<File>();
		for(File f : selectedFiles != null ? selectedFiles : new File[0]){
			String fileName = f.getAbsolutePath().toLowerCase();
			
			
			if(
				(systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT) || fileName.endsWith(".pdf"))
				&& !(ih.getDocumentType() == 2 && fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))//skip the invoice file without date
				&& !(excludeChildInvoiceFile && fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))//skip the invoice file without date
				&& !filesPerInvoiceNumber.contains(f)
			) {
					filesPerInvoiceNumber.add(f);
					
			}
		}
		
		return filesPerInvoiceNumber.toArray(new File[0]);
	}
	/**
	 * The name test runs on the full lower-cased path. For invoice 123 it accepts
	 * "invoice_123.pdf" and "invoice_123_x.pdf" but not "invoice_1234.pdf", and it accepts every
	 * pay-by-list file in the folder. File.listFiles returns null when the folder cannot be
	 * listed, and callers treat null as no files.
	 */
	private static File[] getInvoiceFilesInFolder(File folderWithExports, long invoiceNumberToSend) {
		return folderWithExports.listFiles(pathname -> {
			String fileName = pathname.getAbsolutePath().toLowerCase();
			return fileName.endsWith("paybylist.pdf") || 
			fileName.contains("_" + invoiceNumberToSend + ".") || 
			fileName.contains("_" + invoiceNumberToSend + "_");});
	}
	
	/**
	 * Applies the full file filter shared by the invoice and statement paths. Process type 22
	 * marks a statement, and 25 leaves out purchase-order files.
	 */
	protected File[] getFilesToSendNotConsolidateAndStatement(InvoiceHeader ih, int processType, String pdfExportPath) {
		File folderWithExports = new File(pdfExportPath + ih.getDebtor().getNumber() + File.separator);
		long invoiceNumberToSend = ih.getInvoiceNumber();
		
		File[] selectedFiles = getInvoiceFilesInFolder(folderWithExports, invoiceNumberToSend);
		boolean mergePDFandAttachInvoiceCopies = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() && ih.getDebtor().getCustomerBillingInfo().isMergePDF();
		boolean sendStatement = processType == 22;
		// Example for invoice 123: when checkInvoiceDate is false, "invoice_123_<invoice
		// date>.pdf" is skipped and "invoice_123.pdf" can pass. When it is true, it is the other
		// way round.
		boolean checkInvoiceDate =  sendStatement && ih.getDocumentType() == 1 && mergePDFandAttachInvoiceCopies; //only for normal invoices the invoice file with date is sent
		boolean excludeChildInvoiceFile = (getEMAILMERGEPDF() == 2 && ih.getParentInvoiceHeaderID() != -999 && ih.getParentInvoiceHeaderID() != ih.getID());//EMAILMERGEPDF 2: leave out the invoice file of child invoices
		List<File> filesPerInvoiceNumber = new ArrayList<File>();
		for(File f : selectedFiles != null ? selectedFiles : new File[0]){
			String fileName = f.getAbsolutePath().toLowerCase();
			if(
				(systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT) || 
				fileName.endsWith(".pdf")) && 
				!(processType == 25 && fileName.indexOf("purchaseorder") >=0)&& //this condition is to make sure that purchase order will not be sent with the invoice
				!(ih.getDocumentType() == 2 && fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))&&//skip the invoice file without date
				!(excludeChildInvoiceFile && fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))&&//skip the invoice file without date of child invoices
				!(!checkInvoiceDate && (fileName.endsWith("invoice_" + invoiceNumberToSend + "_" + String.valueOf(ih.getInvoiceDate()) + ".pdf"))) &&//skip the invoice file with date when the date is not checked
				!(checkInvoiceDate && fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))//skip the invoice file without date when the date is checked
				&&
				!filesPerInvoiceNumber.contains(f)
				) {
				filesPerInvoiceNumber.add(f);
			}
		}
		return filesPerInvoiceNumber.toArray(new File[0]);
	}

	/**
	 * For the MaintainInvoices dialog the folder is scanned up to 30 times in a row until
	 * something is found. For any other dialog the counter starts at 30, so it is scanned once.
	 */
	private File[] searchForInvNotConsolidateFilesToSend(String dlgName, InvoiceHeader ih, String pdfExportPath, final int processType) {
		final int WAIT_SECONDS = 30;
		int waitCounter = 1;
		if(!"MaintainInvoices".equals(dlgName)) {
			waitCounter = WAIT_SECONDS; //no wait needed, so only search once
		}
		File[] filesToSend = null;
		while( (filesToSend == null || filesToSend.length == 0) && waitCounter <= WAIT_SECONDS) {
			filesToSend = getFilesToSendNotConsolidateAndStatement(ih, processType, pdfExportPath);
			waitCounter ++;
		}
		return filesToSend;
	}

	protected String getBillToCustomerAndClientNumberMsgByInvoiceHeader(ABSResourceBundle res, InvoiceHeader ih) {
		// A missing debtor or client becomes 0, which getBillToCustomerAndClientNumberMsg leaves
		// out of the text.
		long ihDebtorNumber = ih.getDebtor() != null ? ih.getDebtor().getNumber() : 0;
		long ihClientNumber = ih.getInvoiceHeaderClient() != null &&  ih.getInvoiceHeaderClient().getClient() != null ? ih.getInvoiceHeaderClient().getClient().getClientNumber() : 0;
		return getBillToCustomerAndClientNumberMsg(res, ihDebtorNumber, ihClientNumber);
	}

	/**
	 * Example: debtor 347 and client 0 give " <forCustomerNo text> 347", with the label taken from
	 * the bundle.
	 */
	protected String getBillToCustomerAndClientNumberMsg(ABSResourceBundle res, long debtorNumber, long clientNumber) {
		StringBuilder msg = new StringBuilder();
		if(debtorNumber != 0) {
			msg.append(" " + res.getString("forCustomerNo") + " " + debtorNumber);
		}
		if(clientNumber != 0) {
			msg.append(" " + res.getString("forClientNo") + " " + clientNumber);
		}
		return msg.toString();
	}

	private boolean isSettlementActiveForPlant() throws ServerArchipelException {
		return systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),"SETTLEMENTACTIVE");
	}

	/**
	 * Tries the customer's contact person flagged as invoice contact first. If that lookup throws
	 * ExhaustedResultSetException, the error is logged and it falls back to the customer object's
	 * email.
	 */
	protected String getInvoiceContactPersonEmail(Customer c) throws ServerArchipelException {

		String email = null; 
		try {
			email = (String)HelperService.getObjectByCode("CONTACTPERSON", "EMAIL", 2, new String[]{"CUSTOMER_ID", "INVOICECONTACTPERSON" }, new Object[]{c.getID(), String.valueOf('Y')});
		}
		catch(ExhaustedResultSetException ersEx) {
			ExceptionHandlerServer.handleWithLogOnly(ersEx, "");
			email = null;
		}
		
		if(email == null) {
			email = c.getEMail();
		}
		
		if(email == null) {
			//as a last resort read the email stored on the customer itself
			email = (String)HelperService.getObjectByCode("CUSTOMER", "EMAIL", 1, new String[]{"CUSTOMER_ID"}, new Object[]{c.getID()});
		}
		return email;
	}

	protected void addInvoiceNumbersForTemplate(long invoiceHeaderID, long invoiceHeaderNumber, long parentInvoiceHeaderID, List<Long> listInvoiceNumbersForTemplate) {
		
		// Example: a standalone invoice 11 followed by consolidated parent 20 leaves [20], because
		// the parent clears the list. Child invoices, whose parent ID is neither -999 nor their
		// own ID, add nothing.
		if(parentInvoiceHeaderID == -999) {// not consolidated invoice
			listInvoiceNumbersForTemplate.add(invoiceHeaderNumber);
		} else if(parentInvoiceHeaderID == invoiceHeaderID) { //consolidated parent invoice
			listInvoiceNumbersForTemplate.clear();
			listInvoiceNumbersForTemplate.add(invoiceHeaderNumber);
		}
	}

	/**
	 * Attachment sequence numbers start at 1 and follow the order of the list after duplicates are
	 * removed. A failed overlay is logged and the file is attached without it.
	 */
	protected void createMessageAttachment(List<String> listFilesToSend, String pdfTemplatePath, Message message)
			throws ServerArchipelException, IOException {
		listFilesToSend = listFilesToSend.stream().distinct().collect(Collectors.toCollection(ArrayList<String>::new));//remove duplicate files
		int seq = 1;
		for(String fileToSend : listFilesToSend) {
			if(pdfTemplatePath!= null && !pdfTemplatePath.isEmpty() && !fileToSend.toLowerCase().contains("acceptgiro")){//acceptgiro files get no template overlay
				try {
					// The overlay writes back onto the source file, so the exported file on disk
					// is changed as well.
					PdfUtils.overlayPdfWholeDocument(fileToSend, pdfTemplatePath, fileToSend);
				} catch (IOException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			messageService.createMessageAttachements(message, new File (fileToSend), seq);
			seq++;		
		}
	}

	/**
	 * Customer placeholders are replaced before #N, each on the result of the previous step.
	 */
	private String replaceSubject(List<Long> listInvoiceNumbersForTemplate, List<Long> listDelToCustomers, List<Long> listBillToCustomers, boolean isConsolidated) throws ServerArchipelException {
		
		String subject = getEmailSetting().getSubject();
		boolean hasBillToTemplate = hasReplacer(subject, "#B");
		boolean hasDelToTemplate = hasReplacer(subject, "#D");
		boolean hasInvoiceNumberTemplate = hasReplacer(subject, "#N");

		if(hasBillToTemplate || hasDelToTemplate) {
			subject = replaceCustomerInEmailSubject(hasBillToTemplate, hasDelToTemplate, listDelToCustomers,
					listBillToCustomers, isConsolidated, subject);
		}
		if(hasInvoiceNumberTemplate) {//for consolidated invoices the list of invoice numbers only contains the parent invoice number
			subject = replaceInvoiceNoInEmailSubject(listInvoiceNumbersForTemplate, isConsolidated, subject);
		}
		return subject;
	}

	/**
	 * Merges into "<invoice number>_invoicedocuments.pdf" in the folder of the first file, in
	 * creation-time order. The merged name is added even if merging failed. With the INVOICESCRIPT
	 * module, files whose name does not contain ".PDF" are attached separately, ahead of the
	 * merged file.
	 */
	private void addToListFilesToSend(ArrayList<String> listFilesToSend, EmailInvoiceInfo eii) {
		if(eii.getListFilesToSend() != null && !eii.getListFilesToSend().isEmpty()) {							
			String folderExport = new File(eii.getListFilesToSend().get(0)).getParent();	
			List<String> listFilesToMerge = getFilesInCreationTimestampOrder(eii.getListFilesToSend());//order by creation timestamp
			
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT)) {
				List<String> listFilesToMergeOnlyPDF= new ArrayList<String>();
				List<String> otherFiles = new ArrayList<String>();
				for(String checkFile : listFilesToMerge) {
					if(checkFile.toUpperCase().contains(".PDF")) {
						listFilesToMergeOnlyPDF.add(checkFile);
					}
					else {
						otherFiles.add(checkFile);
					}
				}
				listFilesToMerge = listFilesToMergeOnlyPDF;
				listFilesToSend.addAll(otherFiles);
			}
			
			try {
				PdfUtils.mergePdfFiles(folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf", listFilesToMerge);
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			listFilesToSend.add(folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf");
		}
	}

	/**
	 * The pay-by-list entry records the invoice that first brought the file, but it is stored
	 * under "paybylist" and not under that invoice's ID.
	 */
	private static void addEmailInfoPBL(InvoiceHeader ih, HashMap<String, EmailInvoiceInfo> invoicesPerEmailAddress,
			String fileNameToSend) {
		if(!invoicesPerEmailAddress.containsKey("paybylist")) {
			EmailInvoiceInfo emailInfoPBL = new EmailInvoiceInfo();
			emailInfoPBL.setInvoiceNumber(ih.getInvoiceNumber());
			emailInfoPBL.setInvoiceHeaderID(ih.getID());
			emailInfoPBL.setEmailAddress(ih.getEmailAddress());
			emailInfoPBL.getListFilesToSend().add(fileNameToSend);
			invoicesPerEmailAddress.put("paybylist", emailInfoPBL); //only the first paybylist file is kept per email address
		}
	}

	private static String replaceCustomerInEmailSubject(boolean hasBillToTemplate, boolean hasDelToTemplate,
			List<Long> listDelToCustomers, List<Long> listBillToCustomers, boolean isConsolidated, String subject) {
		String newSubject = subject;
		// For consolidated invoices only the bill-to count matters. More than one gives
		// "<Multiple>" and exactly one gives that number, while an empty list leaves the subject
		// unchanged.
		if(isConsolidated) {
			if(listBillToCustomers.size() > 1) {
				newSubject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
			}else if(listBillToCustomers.size() == 1) {
				newSubject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, true, true);
			}
		}else {
			// Example: for "Invoice #N for #D/#B" with delivery [5] and bill-to [9], the first
			// call gives "Invoice #N for 5/#B" and the second gives "Invoice #N for 5/9". If
			// either list has two or more entries, only the first placeholder becomes
			// "<Multiple>".
			if((hasDelToTemplate && listDelToCustomers.size() > 1) ||
				(hasBillToTemplate && listBillToCustomers.size() > 1)) {
				newSubject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true); //all values are multiple
			}else {
				if(hasDelToTemplate && listDelToCustomers.size() == 1) {
					newSubject = replaceCustomerInEmailSubjectTemplate(subject, listDelToCustomers.get(0), false, true, false);
				}
				if(hasBillToTemplate && listBillToCustomers.size() == 1) {
					newSubject = replaceCustomerInEmailSubjectTemplate(newSubject, listBillToCustomers.get(0), false, false, true);
				}
			}
		}
		return newSubject;
	}

	/** 
	 * Replaces #N in the subject by the invoice numbers.
	 * For a consolidated invoice the parent and child invoice numbers are the same, so the list only contains the parent number.
	 * @param invoiceNumbers
	 * @param isConsolidated
	 * @param subject
	 */
	private static String replaceInvoiceNoInEmailSubject(List<Long> invoiceNumbers, boolean isConsolidated, String subject) {
		if(subject == null)
			return "";

		String newSubject = subject;
		int posInvoiceNrs = newSubject.indexOf("#N");
		// Examples: [1] gives "1", [1, 2] gives "1 & 2", [1, 2, 3] gives "1, 2 & 3", and four or
		// more numbers drop the placeholder. Only the first #N is replaced.
		if(invoiceNumbers.size() == 1 || isConsolidated) {
			newSubject = subject.substring(0, posInvoiceNrs) + String.valueOf(invoiceNumbers.get(0))  + subject.substring(posInvoiceNrs + 2, subject.length());
		}
		else if(invoiceNumbers.size() == 2) {
			newSubject = subject.substring(0, posInvoiceNrs) + String.valueOf(invoiceNumbers.get(0))+ " & " + String.valueOf(invoiceNumbers.get(1))  + subject.substring(posInvoiceNrs + 2, subject.length());
		}
		else if(invoiceNumbers.size() == 3) {
			newSubject = subject.substring(0, posInvoiceNrs) + String.valueOf(invoiceNumbers.get(0))+ ", " + String.valueOf(invoiceNumbers.get(1)) + " & " + String.valueOf(invoiceNumbers.get(2))  + subject.substring(posInvoiceNrs + 2, subject.length());
		}
		else {
			newSubject = subject.substring(0, posInvoiceNrs) +  subject.substring(posInvoiceNrs + 2, subject.length());
		}
		return newSubject;
	}

	/**
	 * Replaces one placeholder with customerNumber, or with an empty text when it is null.
	 * Positions must be greater than 0, so a placeholder at the very start of the subject counts
	 * as not found. Example: for "Ref #D #B", 42 with replaceDelTo only gives "Ref 42 #B".
	 */
	public static String replaceCustomerInEmailSubjectTemplate(String subject, Long customerNumber, boolean multiple, boolean replaceDelTo, boolean replaceBillTo) {
		String newSubject = subject == null ? "" : subject;
		String customerNo = customerNumber != null ? String.valueOf(customerNumber) : "";
		
		int posDelTo = newSubject.indexOf("#D");
		int posBillTo = newSubject.indexOf("#B");
		int pos = getPos(posDelTo, posBillTo);
		
		if(posDelTo <= 0 && posBillTo <= 0) {
			return newSubject;
		}
		int newSubjectLength = newSubject.length();
		String posString = pos > 0 ? newSubject.substring(0, pos) : "";
		//multiple customers: the first placeholder becomes <Multiple>
		if(multiple) {
			// pos is whichever placeholder comes first, so only that one becomes "<Multiple>".
			return posString + "<Multiple>" + (pos + 2 < newSubjectLength ? newSubject.substring(pos + 2, newSubjectLength) : "");
		}
		//now only a delTo is asked... 
		else if(replaceDelTo && !replaceBillTo) {
			if(posDelTo > 0) {
				return newSubject.substring(0, posDelTo) + customerNo + (posDelTo + 2 < newSubjectLength ? newSubject.substring(posDelTo + 2, newSubjectLength) : "");
			}
		}
		//now only a billTo is asked...
		else if(!replaceDelTo && replaceBillTo) {
			if(posBillTo > 0) {
				return newSubject.substring(0, posBillTo) + customerNo + (posBillTo + 2 < newSubjectLength ? newSubject.substring(posBillTo + 2, newSubjectLength) : "");
			}
		}
		//no yet a separation between delTo or billTo, so we will only substitute the first one found
		return posString + customerNo + (pos + 2 < newSubjectLength ? newSubject.substring(pos + 2, newSubjectLength) : "");
	}

	/**
	 * Example: #D at 10 and #B at 4 give 4. #D at 4 with no #B (-1) gives 4. If neither is above
	 * 0, the result is 0.
	 */
	private static int getPos(int posDelTo, int posBillTo) {
		//got a posDelTo, and it is Before posBillTo or we don't have a posBillTo (could be negative)
		if(posDelTo > 0 && (posDelTo < posBillTo || posBillTo <= 0)){
			return posDelTo;
		}
		else {
			return Math.max(posBillTo,0);
		}
	}

	/**
	 * Returns a new list sorted by file creation time, oldest first. Files whose attributes cannot
	 * be read compare as equal and are logged. Where the file system keeps no creation time, Java
	 * reports an implementation-specific value such as the last-modified time.
	 */
	public static List<String> getFilesInCreationTimestampOrder(List<String> files) {
			
		Comparator<String> comparator = (f1,f2) -> {
            BasicFileAttributes attr1;
			try {
				attr1 = Files.readAttributes(Paths.get(f1), BasicFileAttributes.class);
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				return 0;
			}
            BasicFileAttributes attr2;
			try {
				attr2 = Files.readAttributes(Paths.get(f2), BasicFileAttributes.class);
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				return 0;
			}
	        return attr1.creationTime().compareTo(attr2.creationTime());
	    };
		
		List<String> filesInOrder = new ArrayList<String>();
		filesInOrder.addAll(files.stream().sorted(comparator).collect(Collectors.toList()));					
		
		return filesInOrder;
	}

	/**
	 * Reads the plant setting. Any setting error is logged and gives 0, which means attach without
	 * merging. Value 2 also leaves out the plain invoice file of child invoices.
	 */
	private int getEMAILMERGEPDF() {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),"EMAILMERGEPDF");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return 0;
		}
	}

	/**
	 * Returns the export root ending in a separator, not the debtor folder. It checks the debtor
	 * folder with ABSFileUtils.checkFolderExists, and if that throws FileNotFoundException it logs
	 * the error and returns null.
	 */
	protected String getPDFPath(long debtorNumber) throws ServerArchipelException {
		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH");
		if(!pdfExportPath.endsWith(File.separator)) {
			pdfExportPath += File.separator;
		}
		
		String folderExport = pdfExportPath + debtorNumber + File.separator;
		try {
			ABSFileUtils.checkFolderExists(folderExport);
		} catch (FileNotFoundException fnfe) {
			ExceptionHandlerServer.handleWithLogOnly(fnfe, "");
			return null;
		}	
		return pdfExportPath;
	}

	private EmailSetting getEmailSetting() throws ServerArchipelException {		
		ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
		// Email settings for document type 1 in the session's current business unit; this subject
		// is the template for every invoice message here.
		return absEmailUtil.getEmailSettingForBUAndDocType(getSession().getCurrentBusinessUnit(), 1);
	}

	private static boolean hasReplacer(String emailSettingSubject, String paramToBeReplaced) {
		// A plain substring test, so the placeholder counts wherever it appears in the subject.
		return emailSettingSubject.contains(paramToBeReplaced);
	}
	
	/**
	 * Sets the email status to 2, marks route transactions for the SendStatementForRA dialog, and
	 * writes one log line at level 1 when a log is given.
	 */
	private void updateEmailStatus(InvoiceHeader invoiceHeader, String dlgName, RALogFile raLog, String emailAddress) throws ServerArchipelException{
		pdInvoiceHeader.updateEmailStatus(invoiceHeader.getID(), 2);
		if("SendStatementForRA".equals(dlgName)) { 
			pdRouteTransaction.updateTransWithIHToProcessed(invoiceHeader.getID(), 2, null); 
		}
		if(raLog != null) { 
			raLog.write("Invoice "+invoiceHeader.getInvoiceNumber()+" sent by email to "+emailAddress, 1);
		} 
	}
}
