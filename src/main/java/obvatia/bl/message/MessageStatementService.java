/*
 * Builds and queues the emails for one statement. It checks that an email setting, recipient
 * addresses and a PDF export folder exist. It then collects the statement PDF and, when the
 * customer's billing info asks for it, the PDFs of the invoices on the statement, merging them
 * into one file if requested. One message per recipient is created with those files attached, and
 * the resulting email status is written back to the invoice header. Failed checks throw, and
 * fillMessageDetailsForStatement catches them and hands them to
 * ExceptionHandlerServer.handleWithLogOnly. The optional RA log receives errors at level 3 and
 * success lines at level 1.
 */
package obvatia.bl.message;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.ContactPersonMailsService;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.message.PDMessage;
import obvatia.dto.billing.DTOInvoiceHeaderForExport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.PdfUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MessageStatementService extends GenericService
{
	private PDInvoiceHeader pdInvoiceHeader;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private MessageService messageService;
	private MessageInvoiceService messageInvoiceService;
	private PDMessage pdMessage;
	private PDStatementLine pdStatementLine;
	private PDRouteTransaction pdRouteTransaction;

	/**
	 * Entry point; when any step throws, the status update is skipped and the error text names the
	 * statement number.
	 */
	public void fillMessageDetailsForStatement(InvoiceHeader statementHeader, String dlgName, RALogFile raLog) throws ServerArchipelException
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		// Read before the try so the catch block can use the statement number; the first export
		// row for the statement's ID supplies the contact emails, billing flags and debtor data
		// used throughout.
		DTOInvoiceHeaderForExport ih = pdInvoiceHeader.getInvoicesInfoForExport(statementHeader.getID(), true).get(0);

		try
		{
			EmailSetting emailSetting = checkEmailSetting(raLog, res);
			List<String> toEmails = ContactPersonMailsService.getContactPersonEmails(ih.getContactPersonEmail());
			checkToEmails(raLog, res, ih, toEmails);
			List<String> listFilesToSend = getStatementsToSend(raLog, ih, statementHeader, res);
			// Status stays 2 when files exist and fit the size limit, and becomes 4 when there is
			// nothing to send or the total is too large; either value is passed unchanged to
			// updateEmailStatus.
			int status = 2;
			if (listFilesToSend.isEmpty() || !isEmailSizeWithinLimit(emailSetting, listFilesToSend))
			{
				status = 4;
				writeMsgError(raLog, getErrorMesage(res, ih.getInvoiceNumber(), null));
			}
			else
			{
				// Each address gets its own message, all linked to the statement under
				// INVOICEHEADERMESSAGE and carrying the same attachment list.
				for (String toEmail : toEmails)
				{
					Message message = messageService.createMessageWithBusinessUnit(dlgName, 1, statementHeader.getInvoiceBusinessUnit().getID());
					messageService.createMessageEmailWithSettings(message, toEmail, emailSetting);
					pdMessage.createDocumentMessageLink(statementHeader.getID(), message.getID(), "INVOICEHEADERMESSAGE");
					messageInvoiceService.createMessageAttachment(listFilesToSend, null, message);
				}
			}
			updateEmailStatus(statementHeader, dlgName, raLog, ih.getContactPersonEmail(), status);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, getErrorMesage(res, ih.getInvoiceNumber(), ex));
		}
	}

	/**
	 * For the SendStatementForRA dialog, route transactions tied to the header are also marked
	 * processed; the success line is logged only when status is not 4.
	 */
	private void updateEmailStatus(InvoiceHeader invoiceHeader, String dlgName, RALogFile raLog, String emailAddress, int status) throws ServerArchipelException
	{
		pdInvoiceHeader.updateEmailStatus(invoiceHeader.getID(), status);
		if ("SendStatementForRA".equals(dlgName))
		{
			pdRouteTransaction.updateTransWithIHToProcessed(invoiceHeader.getID(), 2, null);
		}
		if (status != 4 && raLog != null)
		{
			raLog.write("Statement " + invoiceHeader.getInvoiceNumber() + " sent by email to " + emailAddress, 1);
		}
	}

	/**
	 * The export path is resolved first, so a missing folder aborts before any PDF work. The
	 * statement header is reloaded as document type 2 and placed at index 0, which
	 * orderInvoicesForMerge relies on to keep it first.
	 */
	private List<String> getStatementsToSend(RALogFile raLog, DTOInvoiceHeaderForExport ih, InvoiceHeader statementHeader,
											 ABSResourceBundle res) throws Exception
	{
		String pdfExportPath = checkExportPath(ih, statementHeader.getDebtor().getNumber(), res);
		List<InvoiceHeader> listInvoicesToSend = new ArrayList<>();
		statementHeader.setDocumentType(2);
		statementHeader = pdInvoiceHeader.getInvoiceInfoForExport(statementHeader, true);
		listInvoicesToSend.add(statementHeader);
		// Short-circuit means the invoice size check runs only when the customer wants invoice
		// copies attached.
		boolean attachInvoices = ih.isCustBillingInfoAttachInvoiceCopies()
				&& EmailInvoicesProcess.checkSizeForInvoicesToAttach(raLog, null, null, null, ih.getInvoiceNumber(), pdStatementLine);
		addToListInvoicesToSend(ih, statementHeader.getDebtor(), pdfExportPath, listInvoicesToSend, attachInvoices);
		return getListFilesToSend(raLog, ih, pdfExportPath, listInvoicesToSend, res);
	}

	/**
	 * Turns headers into file paths for document type 22, then optionally replaces them all with a
	 * single merged PDF.
	 */
	private List<String> getListFilesToSend(RALogFile raLog, DTOInvoiceHeaderForExport ih, String pdfExportPath,
											List<InvoiceHeader> listInvoicesToSend, ABSResourceBundle res) throws Exception
	{
		List<String> listFilesToSend = new ArrayList<>();
		for (InvoiceHeader invoiceToSend : listInvoicesToSend)
		{
			File[] filesToSend = messageInvoiceService.getFilesToSendNotConsolidateAndStatement(invoiceToSend, 22, pdfExportPath);
			if (filesToSend != null)
			{
				// Paths are made absolute and de-duplicated; any name containing InvoiceCopies,
				// the suffix of the merged output below, is left out.
				List<String> filesToSendPath = Arrays.stream(filesToSend).map(File::getAbsolutePath).distinct()
						.filter(fileName -> !fileName.contains("InvoiceCopies")).collect(Collectors.toList());
				for (String filePath : filesToSendPath)
				{
					// One missing or unreadable file throws and stops the whole statement.
					checkFile(raLog, ih, filePath, res);
					listFilesToSend.add(filePath);
				}
			}
		}

		// Example: export path "/exp/", debtor 1001, statement 55 gives the one attachment
		// "/exp/1001/Statement_55_InvoiceCopies.PDF" on a system whose separator is "/".
		if (ih.isCustBillingInfoAttachInvoiceCopies() && ih.isCustBillingInfoMergePDF())
		{
			String folderExport = pdfExportPath + ih.getDebtorNumber() + File.separator;
			// Sorting before merging fixes the page order: statement first, then invoices by name
			// suffix.
			orderInvoicesForMerge(listFilesToSend);
			ArrayList<String> mergedFilesToSend = new ArrayList<>();
			PdfUtils.mergePdfFiles(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF", listFilesToSend);
			mergedFilesToSend.add(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF");
			listFilesToSend = mergedFilesToSend;
		}
		return listFilesToSend;
	}

	private void addToListInvoicesToSend(DTOInvoiceHeaderForExport ih, Debtor debtor, String pdfExportPath,
										 List<InvoiceHeader> listInvoicesToSend, boolean attachInvoices) throws Exception
	{
		if (!attachInvoices)
		{
			return;
		}
		// A null result becomes an empty list, so only the statement is sent.
		List<DTOInvoiceHeaderForExport> invoices = (List) Optional.ofNullable(pdInvoiceHeader.getInvoicesInfoForExport(ih.getInvoiceNumber(), false))
				.orElse(Collections.emptyList());
		// Each row becomes a minimal header that shares the statement's debtor.
		listInvoicesToSend.addAll(invoices.stream().map(dtoInvoice -> getInvoiceFromDTO(debtor, dtoInvoice)).toList());
		attachAndPrintInvoices(ih, pdfExportPath);
	}

	private void attachAndPrintInvoices(DTOInvoiceHeaderForExport ih, String pdfExportPath) throws Exception
	{
		// Runs only with the UNFCUSTOM or AMMCUSTOM module; isAMM is true when the company short
		// name matches the AMM code, ignoring case.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) || systemSettingsAndModulesMgr.hasModule(ABSModules.AMMCUSTOM))
		{
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
			Main.getBean(StatementGeneratorProcess.class)
					.attachAndPrintInvoices(null, null, ih.getInvoiceNumber(), pdfExportPath, false, 99, ih.isCustBillingInfoMergePDF(), isAMM, null);
		}
	}

	/**
	 * With an exception the text ends with its message; without one, the "cannot_be_sent_No" text
	 * is used.
	 */
	private static String getErrorMesage(ABSResourceBundle res, long invoiceNumber, Exception ex)
	{
		if (ex != null)
		{
			return res.getString("Invoice") + " " + invoiceNumber + " " + res.getString("cannot_be_sent_") + " " + ex.getMessage();
		}
		else
		{
			return res.getString("Invoice") + " " + invoiceNumber + " " + res.getString("cannot_be_sent_No");
		}
	}

	/**
	 * Example: a setting of "5" gives 5 × 1024 × 1024 = 5,242,880 bytes. Existing files' lengths
	 * plus the body's bytes in the default charset must be strictly below that. Missing files
	 * count as zero. A non-numeric setting throws NumberFormatException.
	 */
	private boolean isEmailSizeWithinLimit(EmailSetting emailSetting, List<String> listFilesToSend) throws Exception
	{
		long bytesEmailPdfMaximumSize = 1024 * 1024 *
				Long.parseLong(systemSettingsAndModulesMgr.getStringSettingValue("EMAILPDFMAXIMUMSIZE"));
		long attachmentsSize = listFilesToSend.stream().filter(file -> new File(file).exists() && new File(file).isFile())
				.mapToLong(file -> new File(file).length()).sum();
		long bytesAttachments = emailSetting.getBody().getBytes().length + attachmentsSize;
		return bytesAttachments < bytesEmailPdfMaximumSize;
	}

	private EmailSetting checkEmailSetting(RALogFile raLog, ABSResourceBundle res) throws Exception
	{
		// Document type 2 is the statement setting; the error text names the session's current
		// plant.
		EmailSetting emailSetting = messageService.getEmailSetting(2);
		if (emailSetting == null)
		{
			String msg = res.getString("Email_Settings_for") + " " + getSession().getCurrentBusinessUnit().getPlant().getCode() + " " +
					res.getString("for_document_type") + " " + res.getString("Statement") + " " + res.getString("not_defined_process");
			writeMsgError(raLog, msg);
			throw new Exception(msg);
		}
		return emailSetting;
	}

	/**
	 * The new BusinessUnit exists only to carry the invoice's PDF template.
	 */
	private static InvoiceHeader getInvoiceFromDTO(Debtor debtor, DTOInvoiceHeaderForExport dtoInvoce)
	{
		InvoiceHeader tempIh = new InvoiceHeader(dtoInvoce.getID());
		tempIh.setInvoiceNumber(dtoInvoce.getInvoiceNumber());
		tempIh.setParentInvoiceHeaderID(dtoInvoce.getParentInvoiceHeaderID());
		tempIh.setInvoiceBusinessUnit(new BusinessUnit());
		tempIh.getInvoiceBusinessUnit().setInvoicePdfTemplate(dtoInvoce.getInvoicePdfTemplate());
		tempIh.setInvoiceDate(dtoInvoce.getInvoiceDate());
		tempIh.setDocumentType(dtoInvoce.getDocumentType());
		tempIh.setDebtor(debtor);
		return tempIh;
	}

	/**
	 * A null log makes this a no-op, so callers need not check.
	 */
	protected void writeMsgError(RALogFile raLogFile, String msg)
	{
		if (raLogFile != null)
		{
			raLogFile.write(msg, 3);
		}
	}

	/**
	 * Passes only if the path exists and is readable; otherwise logs and throws with the debtor
	 * and client numbers.
	 */
	private void checkFile(RALogFile raLog, DTOInvoiceHeaderForExport ih, String fileNameToSend, ABSResourceBundle res) throws Exception
	{
		File file = new File(fileNameToSend);
		if (file.exists() && file.canRead())
		{
			return;
		}
		String msg = res.getString("Error_while_sending3") + " " + res.getString("email") + " " + res.getString("Statement") + " " + ih.getInvoiceNumber()
				+ messageInvoiceService.getBillToCustomerAndClientNumberMsg(res, ih.getDebtorNumber(), ih.getIhClientNumber()) + ". " + res.getString("File_s_") + " "
				+ fileNameToSend + " " + res.getString("not_found_");
		writeMsgError(raLog, msg);
		throw new Exception(msg);
	}

	/**
	 * Unlike the other checks, this one throws without writing to the RA log.
	 */
	private String checkExportPath(DTOInvoiceHeaderForExport ih, long debtorNumber, ABSResourceBundle res) throws Exception
	{
		String pdfExportPath = messageInvoiceService.getPDFPath(debtorNumber);
		if (pdfExportPath == null)
		{
			String msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " " + res.getString("Statement") + " " + ih.getInvoiceNumber()
					+ messageInvoiceService.getBillToCustomerAndClientNumberMsg(res, ih.getDebtorNumber(), ih.getIhClientNumber()) + ". " + res.getString("Folder") + " "
					+ pdfExportPath + debtorNumber + File.separator + " " + res.getString("not_found_");
			throw new Exception(msg);
		}
		return pdfExportPath;
	}

	/**
	 * An empty address list is logged and thrown, so no message is created.
	 */
	private void checkToEmails(RALogFile raLog, ABSResourceBundle res, DTOInvoiceHeaderForExport ih, List<String> toEmails) throws Exception
	{
		if (toEmails.isEmpty())
		{
			String msg = res.getString("Error_while_sending") + " " + res.getString("Statement") + " " + ih.getInvoiceNumber()
					+ messageInvoiceService.getBillToCustomerAndClientNumberMsg(res, ih.getDebtorNumber(), ih.getIhClientNumber()) + ". " + res.getString("To_Email_not_found_");
			writeMsgError(raLog, msg);
			throw new Exception(msg);
		}
	}

	// Keeps the statement file first and sorts the remaining invoice files by the date part of their names
	protected void orderInvoicesForMerge(List<String> listFilesToSend)
	{
		if (ABSCollectionsUtils.isEmpty(listFilesToSend))
		{
			return;
		}
		// Works on the caller's list in place. Example: [stmt, a_0042.PDF, a_0017.PDF] becomes
		// [stmt, a_0017.PDF, a_0042.PDF]. A one-element list is removed and then re-added
		// unchanged.
		String statementName = listFilesToSend.remove(0);
		listFilesToSend.sort(new FileNameInvoiceComparator());
		listFilesToSend.add(0, statementName);
	}

	private static class FileNameInvoiceComparator implements Comparator<String>, Serializable
	{
		@Override
		public int compare(String o1, String o2)
		{
			return extractInvoiceDate(o1).compareTo(extractInvoiceDate(o2));
		}

		/**
		 * Lowercases the name, takes its first line, and returns the text between the last '_' and
		 * the first ".pdf". "/exp/1001/a_b_0042.PDF" gives "0042". Names without that pattern give
		 * "", so they sort first, and the comparison is plain string order.
		 */
		private static String extractInvoiceDate(String fileName)
		{
			return fileName == null ? "" : fileName.toLowerCase().lines().map(f ->
			{
				int start = f.lastIndexOf('_') + 1;
				int end = f.indexOf(".pdf");
				if (start > 0 && end > start)
				{
					return f.substring(start, end);
				}
				return "";
			}).findFirst().orElse("");
		}
	}
}
