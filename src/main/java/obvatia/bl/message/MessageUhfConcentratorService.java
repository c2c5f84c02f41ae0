/*
 * Queues a notification email when a UHF reader configuration's status changes to failure or back
 * to solved. The reader configuration is loaded first, and its business unit is resolved through
 * the attached workstation. The email setting for the plant and document type 22 supplies the
 * sender, recipients and base body, to which the concentrator's console address is appended. A
 * Message row is stored first, then a MessageEmail that takes the same ID. Errors are caught and
 * passed to the exception handlers instead of being thrown.
 */
package obvatia.bl.message;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.message.PDMessage;
import obvatia.dal.message.PDMessageEmail;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUhfReaderConfiguration;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

@Service
public class MessageUhfConcentratorService extends GenericService {
    private PDUHFConcentrator pdUhfConcentrator;
    private PDMessageEmail pdMessageEmail;
    private PDMessage pdMessage;
    private PDEmailSetting pdEmailSetting;
    private PDUhfReaderConfiguration pdUhfReaderConfiguration;

    /**
     * loadInfo and loadDetails must run before the plant, workstation and description are read.
     */
    public void fillMessageDetailsForUHFConcentratorStatusUpdate(long uhfReaderConfigurationId, boolean statusChangedToFailure) throws ServerArchipelException {
        try {
            Session session = getSession();
            UhfReaderConfiguration uhfReaderConfiguration = new UhfReaderConfiguration(uhfReaderConfigurationId);
            pdUhfReaderConfiguration.loadInfo(uhfReaderConfiguration);
            pdUhfReaderConfiguration.loadDetails(uhfReaderConfiguration);

            long plantID = uhfReaderConfiguration.getPlant().getID();
            // The business unit ID comes from the configuration's attached workstation ID, not
            // from the session.
            long businessUnitID = HelperService.getIDByCode("WORKSTATION", "WORKSTATION_ID", "BUSINESSUNIT_ID", uhfReaderConfiguration.getAttachedWorkstation().getID());
            ABSResourceBundle res = ABSResourceBundle.getBundle("UHFConcentrator_Res", session.getLocale());
            UHFConcentrator concentrator = pdUhfConcentrator.findConcentratorForUhfReaderConfiguration(uhfReaderConfigurationId);

            EmailSetting emailSetting = getEmailSettingForUHF(22, plantID);
            // The failure flag chooses between the msgFailure and msgSolved resource pairs, each
            // wrapped around the reader's description.
            String subject = statusChangedToFailure ? res.getString("msgFailure1") + " " + res.getString("msgUhfReader") + " " + uhfReaderConfiguration.getDescription()
                    + " " + res.getString("msgFailure2") : res.getString("msgSolved1") + " " + res.getString("msgUhfReader") + " " +
                    uhfReaderConfiguration.getDescription() + " " + res.getString("msgSolved2");
            // A null body becomes empty and is trimmed, and a blank line separates it only when
            // text remains. Example: "Hello " becomes "Hello\r\n\r\n" plus the msgMailBody text
            // and the address. Without a concentrator, the address is empty.
            var body = emailSetting.getBody();
            if (body == null)
            {
                body = "";
            }
            body=body.trim();
            if (!body.isEmpty())
            {
                body += "\r\n\r\n";
            }
            body += res.getString("msgMailBody") + " " + (concentrator!=null ? concentrator.getConsoleAddress() : "");

            Message message = createMessageForUHF(businessUnitID, "UHFConcentratorStatusChange", 1);
            createMessageEmailForUHF(message, body, subject, emailSetting);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * The returned message is the one passed to pdMessage.create, so the email below reads its ID
     * from it.
     */
    public Message createMessageForUHF(long buID, String dialogCode, int messageType) throws ServerArchipelException {
        Message message = buildMessageForUHF(buID, dialogCode, messageType);
        pdMessage.create(message);
        return message;
    }

    public Message buildMessageForUHF(long buID, String dialogCode, int messageType) {
        Message message = new Message();
        message.setBusinessUnitID(buID);
        message.setMessageSource(dialogCode);
        message.setMessageType(messageType);
        // The send time is set to the current local time.
        message.setToBeSentDateTime(Timestamp.valueOf(LocalDateTime.now()));
        return message;
    }

    /**
     * A failed email insert is handled here and not rethrown, so the Message created before it is
     * kept.
     */
    private void createMessageEmailForUHF(Message message, String body, String subject, EmailSetting emailSetting) {
        MessageEmail messageEmail = buildMessageEmailForUHF(message, body, subject, emailSetting);
        try {
            pdMessageEmail.create(messageEmail);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e, e.getMessage());
        }
    }

    /**
     * Recipients and sender come wholly from the email setting; the send date is today.
     */
    private static MessageEmail buildMessageEmailForUHF(Message message, String body, String subject, EmailSetting emailSetting) {
        MessageEmail messageEmail = new MessageEmail();
        messageEmail.setID(message.getID());
        messageEmail.setSendDate(Date.valueOf(LocalDate.now()));
        messageEmail.setSender(emailSetting.getFromAccount());
        messageEmail.setTo(emailSetting.getToAccount());
        messageEmail.setCc(emailSetting.getToCC());
        messageEmail.setBcc(emailSetting.getToBCC());
        messageEmail.setSubject(subject);
        messageEmail.setMessage(body);

        return messageEmail;
    }

    /**
     * Delegates to pdEmailSetting for the given document type and plant.
     */
    public boolean useMessageAgentForUHF(int docType, long plantID) throws ServerArchipelException {
        return pdEmailSetting.useMessageAgentForUHF(docType, plantID);
    }

    /**
     * The ABSEmailUtil bean is fetched through Main.getBean because this method is static.
     */
    private static EmailSetting getEmailSettingForUHF(int docType, long plantID) throws ServerArchipelException {
        ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        return absEmailUtil.getEmailSettingsForPlantAndDocType(plantID, docType);
    }
}
