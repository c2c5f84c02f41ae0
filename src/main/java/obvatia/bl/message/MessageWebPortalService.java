/*
 * Queues outgoing emails for web-portal events: order confirmations, password changes, work-order
 * requests, OR-pack orders and card or ACH payment receipts. Most methods follow one path: work
 * out a recipient, create a message through messageService, add an email row and often a file
 * attachment, then link the message to the business documents it concerns through pdMessage. The
 * order and work-order methods first load the web user's language and plant, then have
 * generateReportService build a report file that becomes the attachment. Payment receipts instead
 * fill placeholder tokens in a stored email setting before the email is built from it.
 */
package obvatia.bl.message;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.DTOPaymentInfo;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WebOrder;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.message.PDMessage;
import obvatia.dal.message.PDMessageEmail;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.plant.PDBusinessUnitOrderingCustomer;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDWebOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MessageWebPortalService extends GenericService {

	/**
	 * Placeholder tokens that replaceEmailParametersForCreditCardPaymentReceipt looks for in the
	 * receipt subject and body; none of them contains another, so the order of replacement does
	 * not change the result.
	 */
	private static final String CREDIT_CARD_CUSTOMER_NO = "#A";
	private static final String CREDIT_CARD_ACCOUNT_NO = "#B";
	private static final String CREDIT_CARD_AMOUNT = "#D";
	private static final String CREDIT_CARD_INVOICE_NO = "#I";
	private static final String CREDIT_CARD_CARD_NO = "#M";
	private static final String CREDIT_CARD_DATETIME = "#O";
	
	private PDMessage pdMessage;
	private PDMessageEmail pdMessageEmail;
	private PDWEBUser pdWEBUser;
	private PDLanguage pdLanguage;
	private PDPlant pdPlant;
	private GenerateReportService generateReportService;
	private MessageService messageService;
	private PDBusinessUnitOrderingCustomer pdBusinessUnitOrderingCustomer;
	private PDWebOrder pdWebOrder;
	private PDOrderedUsedORPack pdOrderedUsedORPack;
	private PDContactPerson pdContactPerson;
	private PDEmailSetting pdEmailSetting;

	/**
	 * The list is cast to ArrayList for the report call, so callers must pass an ArrayList or a
	 * ClassCastException is thrown.
	 */
	public void fillMessageDetailsForInternetOrder(Customer customer, List<InternetOrder> internetOrders, long webUserID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {
		WEBUser wu = new WEBUser(webUserID);
		loadWebUserLanguage(wu);
		// The report is generated after loadWebUserLanguage so it uses the user's language and
		// plant; a null or blank path means nothing was produced.
		String attachement = generateReportService.generateReportForInternetOrder(customer, (ArrayList<InternetOrder>) internetOrders, reportWebOrderInfo, wu);

		if (attachement != null && !"".equalsIgnoreCase(attachement.trim())) {
			Message message = messageService.createMessage("StockCountOrderWeb", 1);

			messageService.createMessageEmail(message, wu.getEmailAddress(), 10);
			messageService.createMessageAttachements(message, new File(attachement),  1);

			// Create message links for the internet orders  
			List<Long> orderIDs = internetOrders.stream()
					.map(order -> order.getID())
					.toList();
			// Every order in the list is linked to the one message in a single batch call.
			pdMessage.createDocumentMessageLinksInBatch(orderIDs, message.getID(), "INTERNETORDERMESSAGE");			
		} else {
			// The exception text comes from the resource bundle key msgNoWebOrders rather than a
			// fixed string.
			throw new ServerArchipelException(getResourceBundle().getString("msgNoWebOrders"));
		}
	}

	/**
	 * Sends no attachment; the body is produced by the email setting from the given password, and
	 * the method returns 0 whenever it does not throw.
	 */
	public int fillMessageDetailsForWebChangePassword(String toEMail, String password) throws ServerArchipelException {
		Message message = messageService.createMessage("ChangePasswordWeb", 1);
		EmailSetting emailSetting = messageService.getEmailSetting(4);
		MessageEmail messageEmail = messageService.buildMessageEmail(message, toEMail, emailSetting);
		messageEmail.setMessage(emailSetting.getBodyForPassword(password));
		pdMessageEmail.create(messageEmail);

		return 0;
	}

	public void fillMessageDetailsForWebOrder(Customer customer, List<WebOrder> webOrders, long webUserID, String webSessionID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {
		WEBUser wu = new WEBUser(webUserID);
		loadWebUserLanguage(wu);
		// Same flow as the internet-order method, except that the report also receives the web
		// session ID; the list must likewise be an ArrayList.
		String attachment = generateReportService.generateReportForWebOrder(customer, (ArrayList<WebOrder>) webOrders, webSessionID, wu, reportWebOrderInfo);

		if (attachment != null && !"".equalsIgnoreCase(attachment.trim())) {
			Message message = messageService.createMessage("OrderWeb", 1);

			messageService.createMessageEmail(message, wu.getEmailAddress(), 10);
			messageService.createMessageAttachements(message, new File(attachment),  1);

			// Create message links for the web orders
			List<Long> orderIDs = webOrders.stream().map(order -> order.getID()).toList();
			pdMessage.createDocumentMessageLinksInBatch(orderIDs, message.getID(), "WEBORDERMESSAGE");
		} else {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoWebOrders"));
		}
	}

	public void fillMessageDetailsForWebWO(List<WorkOrder> workOrders, long webUserID) throws ServerArchipelException {
		WEBUser wu = new WEBUser(webUserID);
		loadWebUserLanguage(wu);
		String filePathToBeSent = generateReportService.generateWORequestReport(workOrders, wu);
		if (filePathToBeSent != null && !filePathToBeSent.trim().isEmpty()) {
			// Any failure from here on is only logged, so the caller gets no exception once the
			// report exists.
			try {
				Message message = messageService.createMessage("WorkOrderViaWeb", 1);
				messageService.createMessageEmail(message, wu.getEmailAddress(), 5);
				messageService.createMessageAttachements(message, new File(filePathToBeSent), 1);
				// Only the first work order is linked to the message; with an empty list get(0)
				// throws and the catch below logs it.
				pdMessage.createDocumentMessageLink(workOrders.get(0).getID(), message.getID(), "WORKORDERMESSAGE");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			}
		} else
			throw new ServerArchipelException("No workorders to be send!");
	}

	/**
	 * Loads the user first, because the language and plant objects read next come from it. When
	 * the user's language does not translate descriptions, the plant's language is loaded as well.
	 */
	private void loadWebUserLanguage(WEBUser wu) throws ServerArchipelException {
		pdWEBUser.loadInfo(wu);
		pdLanguage.loadInfo(wu.getLanguage());
		pdPlant.loadInfo(wu.getPlant());
		if (!wu.getLanguage().isTranslateDescription())
			pdLanguage.loadInfo(wu.getPlant().getLanguage());
	}

	public void fillMessageDetailsForORPacks(WEBUser webUser, Customer customer, List<OrderedUsedORPack> ouorpList) throws ServerArchipelException {
		BusinessUnit bu = customer.getDefaultBU();
		// The attachment is named from the web user ID and customer number, for example user 7 and
		// customer 1234 give WebOrders_7_1234.txt under the log folder's processes directory. This
		// method does not write the file; it only attaches it by that path.
		String fileName = "WebOrders_" + webUser.getID() + "_" + customer.getNumber() + ".txt";
		String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		String file = path + File.separatorChar + fileName;

		try {
			// Without a recipient on the customer's default business unit there is nobody to send
			// to; this exception is caught below, logged and rethrown.
			if (bu.getRecipientEmailAddressNoErros() == null) {
				throw new ServerArchipelException("There is no email adress set on the customer BU for Ors Settings");
			}

			String toEmailAdresses = getToEmailAddress(customer, bu);

			WebOrder wo = pdWebOrder.getWebOrderForWeb(1L, customer.getID(), webUser.getID());

			Message message = messageService.createMessage("OrPackViaWeb", 1);
			messageService.createMessageEmail(message, toEmailAdresses, 21);
			messageService.createMessageAttachements(message, new File(file), 1);
			pdMessage.createDocumentMessageLink(wo.getID(), message.getID(), "WEBORDERMESSAGE");
			// The email status of the OR packs is updated only after the message, attachment and
			// link have all been created.
			pdOrderedUsedORPack.updateEmailStatus(ouorpList);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error occured while saving data into message tables");
			// Every failure is rethrown as a ServerArchipelException that keeps only the original
			// message text.
			throw new ServerArchipelException(e.getMessage());
		}
	}

	/**
	 * Builds the To field: the business unit's recipient address, plus the ordering contact
	 * person's address when one is found, joined as "first, second". A failed contact lookup is
	 * logged and the business unit address is used alone.
	 */
	private String getToEmailAddress(Customer customer, BusinessUnit bu) {
		String customerContactPersonEmailAdress = null;
		try {
			customerContactPersonEmailAdress = pdBusinessUnitOrderingCustomer.getContactPersonEmailforBuOrdering(customer.getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Could not retrieve Contact Person e-mail");
		}

		String toEmailAdresses = bu.getRecipientEmailAddressNoErros();

		if (customerContactPersonEmailAdress != null) {
			toEmailAdresses += ", " + customerContactPersonEmailAdress;
		}
		return toEmailAdresses;
	}

	public void fillMessageDetailsForCreditCardPaymentReceipt(DTOPaymentInfo paymentInfo, PaymentDto payment, Customer customer, List<Long> invoiceNo) throws ServerArchipelException {

		// The email setting is looked up for the current plant, document type 39 and the
		// customer's language; with none configured the receipt is silently skipped.
		EmailSetting emailSetting = pdEmailSetting.getEmailSettingsForDocType(getSession().getCurrentPlantID(), 39, customer.getLanguage().getID());

		if (emailSetting == null)
			return;

		// The invoice contact person's address comes first; the customer's own EMAIL column is the
		// fallback. If both are null or empty, no message is created.
		String emailAddress = pdContactPerson.getEmailForInvoiceContactPerson(customer.getID());
		
		if(emailAddress == null || emailAddress.isEmpty()) {
			emailAddress = getCustomerEmailAddress(customer.getID());
			if(emailAddress == null || emailAddress.isEmpty())
				return;
		}

		Message message = messageService.createMessageWithBusinessUnit("WebPortalFinancialDetails", 1, customer.getDefaultInvoiceBU().getID());

		// This edits the subject and body of the fetched setting in place, so it must run before
		// buildMessageEmail copies them into the email.
		replaceEmailParametersForCreditCardPaymentReceipt(emailSetting, paymentInfo, payment, customer.getNumber(), invoiceNo);

		MessageEmail messageEmail = messageService.buildMessageEmail(message, emailAddress, emailSetting);

		pdMessageEmail.create(messageEmail);
		// The message is linked both to the card transaction ID and to the customer record.
		pdMessage.createDocumentMessageLink(payment.getCreditCardTransactionId(), message.getID(), "WebPortalFinancialDetails");
		pdMessage.createDocumentMessageLinkWithMessageType(customer.getID(), message.getID(), 1, "MESSAGE_CUSTOMER");

	}

	/**
	 * Reads the EMAIL column of the CUSTOMER row whose CUSTOMER_ID matches.
	 */
	public String getCustomerEmailAddress(long customerID) throws ServerArchipelException {
		return HelperService.getObjectByCode("CUSTOMER", "EMAIL", 1, new String[]{"CUSTOMER_ID"}, new Object[]{customerID},
		String.class);
	}

	public static void replaceEmailParametersForCreditCardPaymentReceipt(EmailSetting emailSetting, DTOPaymentInfo paymentInfo, PaymentDto payment, long customerNo, List<Long> invoiceNo) {

		Map<String, String> map = new HashMap<>();
		map.put(CREDIT_CARD_CUSTOMER_NO, customerNo + "");
		// Payment method "12" is treated as ACH: its last four digits fill the account-number
		// token and the card-number token is left empty, and for any other method the reverse
		// holds.
		boolean isPaymentTypeACH = payment.getPaymentMethod().equals(String.valueOf(12));
		map.put(CREDIT_CARD_ACCOUNT_NO, isPaymentTypeACH ? payment.getLast4() : "");
		// The total paid amount is formatted with the invoice amount's number of decimals.
		map.put(CREDIT_CARD_AMOUNT, ABSDateUtils.formatDoubleValue(paymentInfo.getTotalPaidAmount(), 6, paymentInfo.getInvoiceAmountDecimals()));

		// Invoice numbers are joined with comma and space, so [101, 205] becomes "101, 205"; an
		// empty list gives an empty string.
		map.put(CREDIT_CARD_INVOICE_NO, invoiceNo.stream().map(String::valueOf).collect(Collectors.joining(", ")));
		map.put(CREDIT_CARD_CARD_NO, isPaymentTypeACH ? "" : payment.getLast4());

		// The pattern uses colons between month, day and year, and hh gives a 12-hour hour with no
		// AM/PM marker.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM:dd:yyyy hh:mm:ss");
		map.put(CREDIT_CARD_DATETIME, dateTimeFormat.format(payment.getDatePaid()));

		// Each token is replaced everywhere it occurs in both the subject and the body.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			emailSetting.setSubject(emailSetting.getSubject().replace(entry.getKey(), entry.getValue()));
			emailSetting.setBody(emailSetting.getBody().replace(entry.getKey(), entry.getValue()));
		}
	}



}
