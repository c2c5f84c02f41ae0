/*
 * Turns business events into stored outgoing e-mail messages: purchase orders, delivery notes and
 * correction tickets, diagnostic files, on-site scan reports, contact follow-ups and driver
 * changes. Each flow builds a Message and persists it. It then adds one MessageEmail that shares
 * the message ID, with sender, copies, subject and body taken from an EmailSetting chosen by
 * document type. File contents are stored as numbered MessageAttachements, and where a source
 * document exists it is linked to the message. Most flows read the current business unit and its
 * plant from the session, so they need an active session.
 */
package obvatia.bl.message;

import obvatia.bl.HelperService;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.message.PDMessage;
import obvatia.dal.message.PDMessageAttachements;
import obvatia.dal.message.PDMessageEmail;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MessageService extends GenericService {
    /**
     * Report file name prefixes. Files are found under <PDF export path>/<customer number>/:
     * delivery and correction PDFs as prefix_noteNumber.pdf, on-site scan PDFs as prefix.pdf.
     */
    private static final String REPORTFILENAME_ONSITESCANLIST = "ReportOnSiteScan";
    private static final String REPORTFILENAME_ONSITESCANLISTDETAIL = "ReportOnSiteScanDetail";
    private static final String REPORTFILENAME_DELIVERYNOTE = "DeliveryNote";
    private static final String REPORTFILENAME_CORRECTIONTICKET = "CorrectionTicket";

    /**
     * Placeholders in a driver-change subject and body, replaced with the new driver's name,
     * phone, mobile and e-mail by replaceEmailParametersForChangingDriver.
     */
    public static final String EMPLOYEE_NAME_REPLACER = "#A";
    public static final String EMPLOYEE_PHONE_REPLACER = "#B";
    public static final String EMPLOYEE_MOBILE_REPLACER = "#C";
    public static final String EMPLOYEE_EMAIL_REPLACER = "#D";
    /**
     * Attachment name given to a driver photo.
     */
    public static final String DRIVER_IMAGE_NAME = "Driver Image";

    /**
     * Collaborators for persistence and lookups used by the flows below.
     */
    private PDMessage pdMessage;
    private HelperService helperService;
    private PDMessageAttachements pdMessageAttachements;
    private PDPackingNote pdPackingNote;
    private PDApplicationServer pdApplicationServer;
    private PDMessageEmail pdMessageEmail;
    private PDEmailSetting pdEmailSetting;
    private PDUniqueItem pdUniqueItem;
    private PDContactPerson pdContactPerson;
    private PDEmployee pdEmployee;
    private PDRouteControl pdRouteControl;

    public void fillMessageDetailsForPO(List<PurchaseOrderHeader> purchaseOrders, String exportPath,
                                        String dialogCode) throws ServerArchipelException {
        // Adds a trailing separator so the supplier folder name can be appended; either slash
        // already counts as terminated.
        if (!exportPath.endsWith("\\") && !exportPath.endsWith("/")) {
            exportPath = exportPath + File.separator;
        }
        try {
            // Builds one message per distinct supplier; distinct() relies on Supplier equality.
            List<Supplier> suppliers = purchaseOrders.stream()
                    .map(PurchaseOrderHeader::getSupplier)
                    .distinct().collect(Collectors.toList());
            for (Supplier supplier : suppliers) {
                // Each supplier's PDFs sit in a subfolder named after its supplier number, e.g.
                // supplier number 100 gives <exportPath>100/.
                File folderWithExports = new File(getFolderExport(exportPath, supplier));
                List<File> filestToBeSent = new ArrayList<>();
                Message message = createMessage(dialogCode, 1);
                // The supplier's address is looked up by supplier ID, and e-mail document type 3
                // supplies the sender, copies, subject and body.
                String eMail = (String) pdApplicationServer.getObjectByCode("SUPPLIER", "EMAIL", 1,
                        new String[]{"SUPPLIER_ID"}, new Object[]{ supplier.getID() });
                createMessageEmail(message, eMail, 3);
                // Each purchase order of this supplier contributes its PDF and a
                // document-to-message link of type PURCHASEORDERMESSAGE.
                for (PurchaseOrderHeader po : purchaseOrders) {
                    if (po.getSupplier().getID() == supplier.getID()) {
                        // Matches when the lower-cased absolute path ends with
                        // purchaseorder_<number>.pdf, so PurchaseOrder_4711.PDF on disk matches
                        // number 4711. Only the first match is attached.
                        File[] filesToSend = folderWithExports.listFiles((File pathname) -> {
                            String fileName = pathname.getAbsolutePath().toLowerCase();
                            return fileName.endsWith("purchaseorder_" + po.getPurchaseOrderNumber() + ".pdf");
                        });
                        filestToBeSent.add(filesToSend[0]);
                        pdMessage.createDocumentMessageLink(po.getID(), message.getID(), "PURCHASEORDERMESSAGE");
                    }
                }
                // The attachment sequence starts at 1 and rises by one per file, following
                // purchase order order.
                int attachmentSeq = 1;
                for (File f : filestToBeSent) {
                    createMessageAttachements(message, f, attachmentSeq);
                    attachmentSeq++;
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and suppliers after the failing one are not processed.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    private static String getFolderExport(String exportPath, Supplier supplier) {
        // A FileNotFoundException from the folder check is only logged, and the path is still
        // returned.
        String folderExport = exportPath + supplier.getSupplierNumber() + File.separator;
        try {
            ABSFileUtils.checkFolderExists(folderExport);
        } catch (FileNotFoundException fnfe) {
            ExceptionHandlerServer.handleWithLogOnly(fnfe, "");
        }
        return folderExport;
    }

    public void fillMessageDetailsForDN(List<Long> deliveryNoteIDs, String dialogCode) throws Exception {
        ABSResourceBundle res = getResourceBundle("SendInvoice_Res");

        // PDFs are expected under the plant's PDFEXPORTPATH setting. A path that is not an
        // existing directory stops the run before any message is written.
        String pdfExportPath = Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue(
                getSession().getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH");
        File f = new File(pdfExportPath);
        if (!(f.exists() && f.isDirectory())) {
            String msg = res.getString("msgInvalidPdfExportPath1") + " " + pdfExportPath + " " +
                    res.getString("msgInvalidPdfExportPath2");
            throw new ServerArchipelException(msg);
        }
        // Delivery note e-mails use document type 9, which getEmailSetting resolves per business
        // unit. Without a setting nothing is written, and the error names type 9.
        EmailSetting emailSetting = getEmailSetting(9);
        if (emailSetting == null) {
            String msg = res.getString("msgNoEmailSettings1") + " 9";
            throw new ServerArchipelException(msg);
        }
        List<SendReportsByEmail.POEmailEntity> emailInfoList = pdPackingNote.getDeliveryNotesToBeSendByEmail(-1L,
                deliveryNoteIDs);
        // Notes are grouped by customer, then by contact person, so each contact person of each
        // customer gets one message carrying all their notes. Group order follows HashMap
        // iteration.
        Map<Long, List<SendReportsByEmail.POEmailEntity>> mapEmailInfoPerCustomerNb = emailInfoList.stream()
                .collect(Collectors.groupingBy(po -> po.getCustomerNumber()));
        for (Map.Entry<Long, List<SendReportsByEmail.POEmailEntity>> emailInfoPerCustomerNbEntry : mapEmailInfoPerCustomerNb.entrySet()) {
            Map<Long, List<SendReportsByEmail.POEmailEntity>> mapEmailInfoPerContactPersonNb =
                emailInfoPerCustomerNbEntry.getValue().stream().
                        collect(Collectors.groupingBy(ee -> ee.getContactPersonNumber()));
            for (Map.Entry<Long, List<SendReportsByEmail.POEmailEntity>> emailInfoPerContactPersonNbEntry : mapEmailInfoPerContactPersonNb.entrySet()) {
                // A missing PDF throws out of this loop, so groups not yet reached get no message.
                fillMessageDetailsForDNPerContactPerson(emailInfoPerContactPersonNbEntry.getValue(), dialogCode,
                        emailSetting, pdfExportPath);
            }
        }
    }

    private void fillMessageDetailsForDNPerContactPerson(List<SendReportsByEmail.POEmailEntity> emailInfoPerContactPersonNbList,
                                                         String dialogCode, EmailSetting emailSetting,
                                                         String pdfExportPath) throws Exception {
        ABSResourceBundle res = getResourceBundle("SendInvoice_Res");

        List<String> filesToSend = new ArrayList<>();
        List<Long> processedPNIds = new ArrayList<>();
        // Every note must have a readable PDF. The first missing one throws an error naming the
        // customer and the note, and no message is written for this contact person.
        for (SendReportsByEmail.POEmailEntity emailInfo : emailInfoPerContactPersonNbList) {
            // origin 3 is a correction ticket
            String reportName =
                    emailInfo.getPnOrigin() == 3 ?
                            REPORTFILENAME_CORRECTIONTICKET : REPORTFILENAME_DELIVERYNOTE;
            // e.g. customer 1042 with delivery note 77 gives <path>/1042/DeliveryNote_77.pdf; a
            // correction ticket gives CorrectionTicket_77.pdf.
            String fileName = pdfExportPath + File.separator + emailInfo.getCustomerNumber() + File.separator
                    + reportName + "_" + emailInfo.getNoteNumber() + ".pdf";
            File fileToSend = new File(fileName);
            if (fileToSend.exists() && fileToSend.isFile() && fileToSend.canRead()) {
                filesToSend.add(fileName);
                processedPNIds.add(emailInfo.getID());
            } else {
                String documentType = emailInfo.getPnOrigin() == 3 ?
                        res.getString("corrTicket") : res.getString("delNote");
                String msg = res.getString("noPdfFile") + " " + emailInfo.getCustomerNumber()
                        + " " + emailInfo.getCustomerName() + ", " + documentType + " "
                        + res.getString("withNumber") + " " + emailInfo.getNoteNumber() + " " +
                        res.getString("hasNotBeenSent");
                throw new ServerArchipelException(msg);
            }
        }
        // Reached only with an empty input list, since any missing PDF has already thrown.
        if (filesToSend.isEmpty()) {
            return;
        }
        // The customer number, business unit and recipient address come from the first entry,
        // because all entries in this group share customer and contact person.
        long custNr = emailInfoPerContactPersonNbList.get(0).getCustomerNumber();
        // Produces a name such as 1042_<yyyyMMddHHmmss>.zip in the customer's folder; the
        // timestamp to the second keeps runs apart.
        String zipFileName = custNr + "_" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".zip";
        String zipFile = pdfExportPath + File.separator + custNr + File.separator + zipFileName;
        // A single note is sent as its own PDF without zipping. zipFile then points at that PDF,
        // so the delete below removes it.
        if (filesToSend.size() == 1) {
            zipFile = filesToSend.get(0);
        } else {
            ABSSystemUtils.packToZip(filesToSend, zipFile, false);
        }
        // Built rather than created, so the notes' business unit, not the session's, is stored
        // before persisting.
        Message message = buildMessage(dialogCode, 1);
        message.setBusinessUnitID(emailInfoPerContactPersonNbList.get(0).getBusinessUnitId());
        pdMessage.create(message);
        // The preloaded type 9 setting is reused for every group.
        createMessageEmailWithSettings(message, emailInfoPerContactPersonNbList.get(0).getToEmailAddress(),
                emailSetting);
        // The attachment bytes are read here, before the files are deleted below.
        createMessageAttachements(message, new File(zipFile), 1);
        pdMessage.createDocumentMessageLinkInBatch(processedPNIds, message.getID(), "PACKINGNOTEMESSAGE");
        // Marks the sent notes with e-mail status 2, after linking each one to the message.
        pdPackingNote.updateEmailStatusInBatch(processedPNIds, 2);
        //clean up files after use (attachments will be stored in the msg entity, they can be removed)
        Files.delete(Path.of(zipFile));
        // With several notes, the individual PDFs are removed as well as the zip.
        if (filesToSend.size() > 1) {
            for (String fileToSend : filesToSend) {
                Files.delete(Path.of(fileToSend));
            }
        }
    }

    /**
     * Stores each file as its own message to the plant's document type 35 recipient, with one
     * attachment each.
     */
    public void fillMessageDetailsForDiagnostic(List<String> listFilesToSend, String dialogCode)
            throws ServerArchipelException {
        // The sequence rises across messages, so the second file's attachment gets sequence 2 in
        // its own message.
        int msgAttachmentSequence = 1;
        for (String filePathToBeSent : listFilesToSend) {
            File fileToSend = new File(filePathToBeSent);
            // A file over 10 MiB (10,485,760 bytes) ends the method at once. Files before it
            // already have messages; it and later files get none.
            if (fileToSend.length() > 10 * 1024 * 1024) {
                return;
            }

            Plant plant = getSession().getCurrentBusinessUnit().getPlant();
            Message message = createMessage(dialogCode, 1);
            ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
            // The plant's type 35 setting is read for each file, and its To account becomes the
            // recipient.
            EmailSetting emailSetting = absEmailUtil.getEmailSettingsForPlantAndDocType(plant.getID(), 35);
            createMessageEmail(message, emailSetting.getToAccount(), 35);
            createMessageAttachements(message, fileToSend, msgAttachmentSequence++);
        }
    }

    /**
     * Builds and persists the message. Its ID keys its e-mail and attachments, so it must be
     * created before either.
     */
    public Message createMessage(String dialogCode, int messageType) throws ServerArchipelException {
        Message message = buildMessage(dialogCode, messageType);
        pdMessage.create(message);
        return message;
    }

    /**
     * Same as createMessage, but stores the given business unit instead of the session's.
     */
    public Message createMessageWithBusinessUnit(String dialogCode, int messageType, long invoiceBusinessUnitID)
            throws ServerArchipelException {
        Message message = buildMessage(dialogCode, messageType);
        message.setBusinessUnitID(invoiceBusinessUnitID);
        pdMessage.create(message);
        return message;
    }

    /**
     * Does not persist. Callers may change fields and then call pdMessage.create. The session's
     * business unit is the default, and the to-be-sent time is now.
     */
    public Message buildMessage(String dialogCode, int messageType) {
        Message message = new Message();
        message.setBusinessUnitID(getSession().getCurrentBusinessUnit().getID());
        message.setMessageSource(dialogCode);
        message.setMessageType(messageType);
        message.setToBeSentDateTime(Timestamp.valueOf(LocalDateTime.now()));
        return message;
    }

    /**
     * Uses document type 1 settings (per business unit) with an optional subject override; a null
     * subject keeps the setting's subject. Errors go to ExceptionHandler and are not thrown.
     */
    public void createMessageEmailForInvoice(Message message, String eMail, String subjectForInvoice) {
        try {
            EmailSetting emailSetting = getEmailSetting(1);
            MessageEmail messageEmail = buildMessageEmail(message, eMail, emailSetting);
            if (subjectForInvoice != null) {
                messageEmail.setSubject(subjectForInvoice);
            }
            pdMessageEmail.create(messageEmail);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e, e.getMessage());
        }
    }

    /**
     * The e-mail takes the message's ID, so each message has one e-mail. Everything except the
     * recipient comes from the setting.
     */
    public MessageEmail buildMessageEmail(Message message, String eMail, EmailSetting emailSetting) {
        MessageEmail messageEmail = new MessageEmail();
        messageEmail.setID(message.getID());
        messageEmail.setSendDate(Date.valueOf(LocalDate.now()));
        messageEmail.setSender(emailSetting.getFromAccount());
        messageEmail.setTo(eMail);
        messageEmail.setCc(emailSetting.getToCC());
        messageEmail.setBcc(emailSetting.getToBCC());
        messageEmail.setSubject(emailSetting.getSubject());
        messageEmail.setMessage(emailSetting.getBody());
        return messageEmail;
    }

    /**
     * Errors from the lookup or the insert go to ExceptionHandler and are not rethrown, so the
     * caller carries on without an e-mail.
     */
    public void createMessageEmail(Message message, String toEMail, int docType) {
        try {
            EmailSetting emailSetting = getEmailSetting(docType);
            createMessageEmailWithSettings(message, toEMail, emailSetting);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e, e.getMessage());
        }
    }
    /**
     * Used where the setting is preloaded or adjusted, such as per customer for driver changes or
     * once per run for delivery notes.
     */
    public void createMessageEmailWithSettings(Message message, String toEMail, EmailSetting emailSetting) {
        try {
            MessageEmail messageEmail = buildMessageEmail(message, toEMail, emailSetting);
            pdMessageEmail.create(messageEmail);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e, e.getMessage());
        }
    }

    /**
     * Both lookups go through the ABSEmailUtil bean, keyed by the session's business unit or by
     * its plant ID.
     */
    protected EmailSetting getEmailSetting(int docType) throws ServerArchipelException {
        ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        // document types 1 and 9 are configured per business unit, all others per plant
        if (docType == 1 ||
                docType == 9) {
            return absEmailUtil.getEmailSettingForBUAndDocType(getSession().getCurrentBusinessUnit(), docType);
        } else {
            return absEmailUtil.getEmailSettingsForPlantAndDocType(getSession().getCurrentBusinessUnit().getPlant().getID(),
                    docType);
        }
    }

    /**
     * Attachments share the message ID and type and are told apart by attachmentSeq.
     */
    public void createMessageAttachements(Message message, File file, int attachmentSeq)
            throws ServerArchipelException {
        MessageAttachements msg = new MessageAttachements();
        msg.setID(message.getID());
        msg.setMessageSeq(attachmentSeq);
        msg.setMessageType(message.getMessageType());
        try {
            // A read failure is only logged; the record is still created with the file name and no
            // bytes set here.
            msg.setAttachementBlob(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            ExceptionHandler.handleWithLogOnly(e, "Couldn't read from the file " + file.getName());
        }
        msg.setAttachementName(file.getName());
        pdMessageAttachements.create(msg);
    }

    /**
     * Always uses sequence 1, so a message takes one driver image this way.
     */
    public void createMessageAttachementForDriverChange(Message message, byte[] attachementBlob)
        throws ServerArchipelException {
        MessageAttachements msg = new MessageAttachements();
        msg.setID(message.getID());
        msg.setMessageSeq(1);
        msg.setMessageType(message.getMessageType());
        msg.setAttachementBlob(attachementBlob);
        msg.setAttachementName(DRIVER_IMAGE_NAME);
        pdMessageAttachements.create(msg);
    }

    /**
     * Checks the business-unit flag first, then the general entry stored under -1. For example,
     * unit 12 without the flag falls back to useMessageAgent(docType, -1); a unit ID of 0 or below
     * is not retried.
     */
    public boolean useMessageAgent(int docType, long businessUnitId) throws ServerArchipelException {
        boolean useMessageAgent = pdEmailSetting.useMessageAgent(docType, businessUnitId);
        if (businessUnitId > 0 && !useMessageAgent) {
            return pdEmailSetting.useMessageAgent(docType, -1);
        }
        return useMessageAgent;
    }

    /**
     * Composes an e-mail message with the on-site scan report for the given stop.
     * Problems are written to the given log file instead of being thrown.
     */
    public void fillMessageDetailsForOnsiteScans(long stopID, RALogFile rAErrorLogFile) {
        String msg = null;
        ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
        Plant plant = getSession().getCurrentBusinessUnit().getPlant();
        try {
            // Only the first row for the stop is used. An empty result throws
            // IndexOutOfBoundsException, which the catch below logs.
            SendReportsByEmail.POEmailEntity emailEntity = (SendReportsByEmail.POEmailEntity) pdUniqueItem.getOnSiteScanToBeSendByEmail(stopID).get(0);
            // check if e-mail address is filled
            if (emailEntity.getToEmailAddress() == null || "".equals(emailEntity.getToEmailAddress().trim())) {
                // A contact person number above -999 means a contact person without an address;
                // otherwise the customer has no contact person at all.
                if (emailEntity.getContactPersonNumber() > -999L) {
                    msg = res.getString("msgNoEmailForContactPerson") + " " + emailEntity.getContactPersonNumber()
                            + " " + emailEntity.getContactPersonName() + " " + res.getString("ofCustomer");
                } else {
                    msg = res.getString("msgNoContactPerson");
                }
                // Both texts end with the customer number and name.
                msg += (" " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ".");
                rAErrorLogFile.write(msg, 3);
                return;
            }
            // The message and its type 13 e-mail are stored before the PDF is checked, so a
            // missing PDF leaves a message without an attachment.
            Message message = createMessage("OnSiteScansFromRA", 1);
            createMessageEmail(message, emailEntity.getToEmailAddress(), 13);
            // get attachment
            String pdfExportPath =
                    Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue(plant, "PDFEXPORTPATH")
                            + File.separatorChar + emailEntity.getCustomerNumber();
            // SOILREPORTFORMAT 0 picks the list report and any other value the detailed one. The
            // file name carries no stop ID, e.g. <path>/1042/ReportOnSiteScan.pdf.
            String fileName =
                    Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(
                            "SOILREPORTFORMAT") == 0 ? REPORTFILENAME_ONSITESCANLIST :
                            REPORTFILENAME_ONSITESCANLISTDETAIL;
            File pdfFile = new File(pdfExportPath + File.separator + fileName + ".pdf");
            // Log a message if there is no attachment, no exception here
            if (!(pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead())) {
                msg = res.getString("noPdfFile") + " " + emailEntity.getCustomerNumber() + " " +
                        emailEntity.getCustomerName() + ".";
                rAErrorLogFile.write(msg, 3);
                return;
            }
            createMessageAttachements(message, pdfFile, 1);
        } catch (Exception e) {
            // res is set before the try, so the localized error text is used here.
            msg = res != null ? res.getString("msgErrorSendingEmails") : "";
            ExceptionHandlerServer.handleWithLogOnly(e, msg);
            rAErrorLogFile.write(msg + " "+e.getMessage(), 3);
        }
    }

    /**
     * Sends one follow-up e-mail per contact, with the subject and body composed here rather than
     * taken from the setting.
     */
    public void fillMessageDetailsForLogMessage(List<Long> contactIDs) throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle();
        // get emailSetting language for LogMessage
        Session session = getSession();
        // The type 8 setting is loaded once for all contacts and supplies only the sender, copies
        // and send date.
        EmailSetting emailSetting =
                getEmailSetting(8);

        for (Long contactID : contactIDs) {
            Contact contact = genericLoad(contactID, Contact.class);
            // -1 marks a contact with no follow-up user, which makes the logged-in user the
            // recipient.
            long followUpUserID =
                    contact.getFollowUpByUser() != null ? contact.getFollowUpByUser().getID() : -1;

            // search e-mailadress for followUpByUser.
            // if empty search for (owner) loginuser of the message
            DTOEmail dtoEmail = setEmailToAdressOnDTO(session, followUpUserID);
            String status = getStatusForContact(contact, res);

            // The subject reads like '<msgContact> 58 - 1042 <customer name> <category>'. The
            // category part is empty when the category, or its description in the session
            // language, is missing.
            String subject = res.getString("msgContact") + " " + contact.getCallNumber() + " - "
                    + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName()
                    + " " + (contact.getContactCategory() != null
                    && contact.getContactCategory().getDescription(session.getCurrentLanguage()) != null
                    ? contact.getContactCategory().getDescription(session.getCurrentLanguage()).getDescription() : "");
            // Lines are separated by CRLF. A missing category, cause or follow-up notes prints as
            // empty text.
            String body = res.getString("msgCustomer") + "  -  " + contact.getCustomerLink().getCustomerNumber()
                    + " " + contact.getCustomerLink().getName() + "\r\n"
                    + res.getString("msgContact") + contact.getCallNumber() +
                    (contact.getContactCategory() != null
                            && contact.getContactCategory().getDescription(session.getCurrentLanguage()) != null
                            ? contact.getContactCategory().getDescription(session.getCurrentLanguage()).getDescription() : "")
                    + "\r\n" + res.getString("msgCause")
                    + (contact.getContactCause() != null
                    && contact.getContactCause().getDescription(session.getCurrentLanguage()) != null
                    ? contact.getContactCause().getDescription(session.getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + res.getString("msgStatus") + status + "\r\n"
                    + res.getString("msgReportedby") + contact.getContactPersonName() + "\r\n"
                    + getResourceBundle().getString("msgPriority") + contact.getPriority() + "\r\n"
                    + res.getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName() + "\r\n"
                    + getResourceBundle().getString("msgContactNotes") + contact.getContactNotes() + "\r\n"
                    + res.getString("msgFollowUpNotes") + (contact.getFollowUpNotes() != null ? contact.getFollowUpNotes() : "");

            Message message = createMessage("ContactsSendFollowUpEmail", 1);
            // Created straight from the message ID so the composed subject and body stay;
            // createMessageEmailForLogMessage adds the rest.
            MessageEmail messageEmail = new MessageEmail(message.getID());
            messageEmail.setTo(dtoEmail.getMailTo());
            messageEmail.setSubject(subject);
            messageEmail.setMessage(body);
            createMessageEmailForLogMessage(messageEmail, emailSetting);
        }
    }

    /**
     * Statuses 1 to 4 map to resource texts; any other value gives an empty string.
     */
    private static String getStatusForContact(Contact contact, ABSResourceBundle res) {
        String status;
        switch (contact.getStatus()) {
            case 1:
                status = res.getString("msgContactStatus1");
                break;
            case 2:
                status = res.getString("msgContactStatus2");
                break;
            case 3:
                status = res.getString("msgContactStatus3");
                break;
            case 4:
                status = res.getString("msgContactStatus4");
                break;
            default:
                status = "";
        }
        return status;
    }

    /**
     * Insert errors go to ExceptionHandler and are not rethrown.
     */
    private void createMessageEmailForLogMessage(MessageEmail messageEmail, EmailSetting emailSetting)
            throws ServerArchipelException {
        fillMessageEmailForLogMessage(messageEmail, emailSetting);

        try {
            pdMessageEmail.create(messageEmail);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e, e.getMessage());
        }
    }

    /**
     * Leaves To, subject and body untouched.
     */
    private static void fillMessageEmailForLogMessage(MessageEmail messageEmail, EmailSetting emailSetting) {
        messageEmail.setSendDate(Date.valueOf(LocalDate.now()));
        messageEmail.setSender(emailSetting.getFromAccount());
        messageEmail.setCc(emailSetting.getToCC());
        messageEmail.setBcc(emailSetting.getToBCC());
    }

    /**
     * Method to search a E-MailAddress
     */
    private DTOEmail setEmailToAdressOnDTO(Session session, long followUpUserID) throws ServerArchipelException {
        // use SendInvoiceResource to translate email display messages send via email
        ABSResourceBundle resSendInvoice =
                ABSResourceBundle.getBundle("SendInvoice_Res",
                        ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));

        DTOEmail dtoEmail = new DTOEmail();

        try {
            // IDs of 0 or below fall back to the logged-in user's employee address. A missing
            // employee or address throws.
            if (followUpUserID <= 0) {
                if (session.getSysUserProfile().getEmployee() != null) {
                    if (session.getSysUserProfile().getEmployee().getEmail() != null) {
                        dtoEmail.setMailTo(session.getSysUserProfile().getEmployee().getEmail());
                    } else {
                        throw new ServerArchipelException(
                                resSendInvoice.getString("msgNoEmailForSystemUser1") + " " + session.getSysUserProfile() +
                                        resSendInvoice.getString("msgNoEmailForSystemUser3") + " "
                                        + session.getSysUserProfile().getEmployee().getName()
                                        + resSendInvoice.getString("msgNoEmailForSystemUser4") + ". " + resSendInvoice.getString("msgSendingContactsEmailNotPossible"));
                    }
                } else {
                    throw new ServerArchipelException(resSendInvoice.getString("msgNoEmailForSystemUser1") + " " + session.getSysUserProfile() +
                            resSendInvoice.getString("msgNoEmailForSystemUser2") + ". " + resSendInvoice.getString("msgSendingContactsEmailNotPossible"));
                }
            }

            // IDs from 0 up load that system user and use its employee's address instead, again
            // throwing when there is none.
            if (followUpUserID > -1) {
                dtoEmail.setMailTo(null);
                SysUserProfile followUpSystemUser = helperService.genericLoad(followUpUserID, SysUserProfile.class);
                if (followUpSystemUser.getEmployee() != null) {
                    if (followUpSystemUser.getEmployee().getEmail() != null) {
                        dtoEmail.setMailTo(followUpSystemUser.getEmployee().getEmail());
                    } else {
                        throw new ServerArchipelException(
                                resSendInvoice.getString("msgNoEmailForSystemUser1") + " " + followUpSystemUser +
                                        resSendInvoice.getString("msgNoEmailForSystemUser3") + " "
                                        + followUpSystemUser.getEmployee().getName()
                                        + resSendInvoice.getString("msgNoEmailForSystemUser4") + ". " + resSendInvoice.getString("msgSendingContactsEmailNotPossible"));
                    }
                } else {
                    throw new ServerArchipelException(resSendInvoice.getString("msgNoEmailForSystemUser1") + " " + followUpSystemUser +
                            resSendInvoice.getString("msgNoEmailForSystemUser2") + ". " + resSendInvoice.getString("msgSendingContactsEmailNotPossible"));
                }
            }
        } catch (Exception ex) {
            // Every failure, including the messages thrown above, is rethrown with this generic
            // text, the original message and the cause.
            throw new ServerArchipelException("Error getting MAIL SystemSettings ", ex.getMessage(), ex);
        }
        return dtoEmail;
    }

    /**
     * Tells the contact persons of a route or route status control that the driver changed.
     * Unknown sources do nothing.
     */
    public void fillMessageDetailsForDriverChange(String emailSource, long rID, long newDriverNumber)
        throws ServerArchipelException {
        int docType = getDocumentType(emailSource);
        if (docType == 0) {
            return;
        }
        List<ContactPerson> contactPersonList;
        // 'Route' looks contact persons up by route ID; the other sources look them up by route
        // status control ID.
        if (emailSource.equals("Route")) {
            contactPersonList = pdContactPerson.getContactPersonListForRoute(rID);
        } else {
            contactPersonList = pdContactPerson.getContactPersonListForRSC(rID);
        }
        if (contactPersonList.isEmpty()) {
            return;
        }
        Employee newDriver = pdEmployee.getChangedDriverEmailInfo(newDriverNumber);
        // Settings are fetched once per distinct customer, in that customer's language.
        List<Customer> custList =
            contactPersonList.stream().map(cp -> cp.getCustomer()).distinct().toList();
        Map<Long, EmailSetting> emailSettingPerCust =
            getEmailSettingPerCustomer(getSession().getCurrentBusinessUnit().getPlant().getID(), docType, custList);
        for (ContactPerson cp: contactPersonList) {
            EmailSetting emailSetting = emailSettingPerCust.get(cp.getCustomer().getID());
            // Customers without a setting for this document type and language get no message.
            if (emailSetting == null) {
                continue;
            }
            Message message = buildMessage(emailSource, 1);
            message.setBusinessUnitID(getSession().getCurrentBusinessUnit().getID());
            pdMessage.create(message);
            // Changes the shared setting object in place. For the next contact person of the same
            // customer, the placeholders are already replaced with the same driver's data.
            replaceEmailParametersForChangingDriver(emailSetting, newDriver);
            createMessageEmailWithSettings(message, cp.getEMail(), emailSetting);
            // The photo is attached only when the driver allows image sharing and image bytes are
            // present. It is added as sequence 1 under the same name as DRIVER_IMAGE_NAME.
            if (newDriver.isAllowShareImage() && newDriver.getImage() != null && newDriver.getImage().getInternalImageData() != null) {
                MessageAttachements msg = new MessageAttachements();
                msg.setID(message.getID());
                msg.setMessageSeq(1);
                msg.setMessageType(message.getMessageType());
                msg.setAttachementBlob(newDriver.getImage().getInternalImageData());
                msg.setAttachementName("Driver Image");
                pdMessageAttachements.create(msg);
            }
            // Links the customer to the message with link type 1 under MESSAGE_CUSTOMER.
            pdMessage.createDocumentMessageLinkWithMessageType(
                cp.getCustomer().getID(), message.getID(), 1, "MESSAGE_CUSTOMER");
        }
    }

    /**
     * Phone, mobile and e-mail become empty text unless the driver allows sharing contact info;
     * the name is always filled. For example, '#A, mobile #C' becomes '<driver name>, mobile '
     * when sharing is not allowed.
     */
    private static void replaceEmailParametersForChangingDriver(EmailSetting emailSetting, Employee newEmployee) {
        boolean allowShareContactInfo = newEmployee.isAllowShareContactInfo();
        Map<String, String> map = new HashMap<>();
        map.put(EMPLOYEE_NAME_REPLACER, newEmployee.getName());
        map.put(EMPLOYEE_PHONE_REPLACER, visibleContactInfo(allowShareContactInfo, newEmployee.getPhoneNo()));
        map.put(EMPLOYEE_MOBILE_REPLACER, visibleContactInfo(allowShareContactInfo, newEmployee.getMobileNo()));
        map.put(EMPLOYEE_EMAIL_REPLACER, visibleContactInfo(allowShareContactInfo, newEmployee.getEmail()));
        for (Map.Entry<String, String> entry : map.entrySet()) {
            emailSetting.setSubject(emailSetting.getSubject().replace(entry.getKey(), entry.getValue()));
            emailSetting.setBody(emailSetting.getBody().replace(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Null values also become empty text, since String.replace rejects a null replacement.
     */
    private static String visibleContactInfo(boolean allowShareContactInfo, String parameter) {
        return allowShareContactInfo && parameter != null ? parameter : "";
    }

    /**
     * Maps the caller's source to an e-mail document type. Route status control and truck load
     * manager share 43, route uses 44, and anything else gets 0, which the caller treats as no
     * e-mail.
     */
    private static int getDocumentType(String emailSource) {
        int type;
        switch(emailSource) {
            case "RouteStatusControl" -> type = 43;
            case "Route" -> type = 44;
            case "TruckLoadManager" -> type = 43;
            default -> type = 0;
        }
        return type;
    }

    /**
     * Customers whose lookup returns null are left out of the map; a repeated customer ID keeps
     * the last setting.
     */
    private Map<Long, EmailSetting> getEmailSettingPerCustomer(long plantID, int docType,
                                                                      List<Customer> custIDList) throws ServerArchipelException {
        Map<Long, EmailSetting> emailSettingsPerCust = new HashMap<>();
        for (Customer customer: custIDList) {
            EmailSetting emailSetting =
                pdEmailSetting.getEmailSettingsForDocType(plantID, docType, customer.getLanguage().getID());
            if (emailSetting != null) {
                emailSettingsPerCust.put(customer.getID(), emailSetting);
            }
        }
        return emailSettingsPerCust;
    }

    /**
     * Returns false when the route control has no driver (-1) or the driver is unchanged.
     * Otherwise the result depends only on whether a plant setting of type 43 exists.
     */
    public boolean isDriverChangedEmailToBeSent(long routeControlID, long driverNumber) throws ServerArchipelException {
        long initialDriverNumber = pdRouteControl.getDriverNumber(routeControlID);
        if (initialDriverNumber == -1L ||
            initialDriverNumber == driverNumber) {
            return false;
        }
        return pdEmailSetting.existEmailSettingForDocType(
            getSession().getCurrentBusinessUnit().getPlant().getID(), 43);
    }
}
