/*
 * Emails the follow-up employee of a contact immediately over SMTP. The business unit comes from
 * the contact, or from the session when the contact has none. Its plant is validated and supplies
 * the mail server settings. The email template is fetched, its body and subject have contact
 * placeholders replaced, the addresses are split into arrays, and the mail is sent. Send failures
 * go to the server exception handler instead of being thrown to the caller.
 */
package obvatia.bl.contact;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSEmailUtil;

import org.springframework.stereotype.Service;

@Service
public class ContactNotificationEmailToLaundryEmployeeSender implements MethodObject {

    private PDEmployee pdEmployee;
    private ContactNotificationEmailValidator emailValidator;
    private ContactNotificationMailParametersReplacer emailParametersReplacer;

    public void sendWebNotificationMailToLaundryEmployee(Contact contact) throws ServerArchipelException {

        // The chosen unit's plant is used both to validate the email settings and to configure the
        // SMTP connection.
        BusinessUnit buToRetrieveSystemSettingsFrom = contact.getBusinessUnit() != null ? contact.getBusinessUnit() : getCurrentBusinessUnit();

        emailValidator.validateEmailSystemSettingsForPlant(buToRetrieveSystemSettingsFrom.getPlant());
        // The returned setting object is edited in place below. Its body and subject are
        // overwritten with the filled-in text.
        EmailSetting emailSetting = emailValidator.getEmailSettingForCurrentBUAndDocumentType(38, buToRetrieveSystemSettingsFrom);
        // The contact must have a follow-up user. Its employee record supplies the recipient
        // address after validation.
        Employee followUpEmployee = pdEmployee.getEmployeeForSystemUser(contact.getFollowUpByUser().getID());
        emailValidator.validateEmployeeEmail(followUpEmployee, contact.getFollowUpByUser().getName());
        emailSetting.setBody(emailParametersReplacer.replaceForMailTextToLaundryEmployee(emailSetting.getBody(), contact));
        emailSetting.setSubject(emailParametersReplacer.replaceForMailTextToLaundryEmployee(emailSetting.getSubject(), contact));

        prepareAddressesAndSendMail(followUpEmployee.getEmail(), emailSetting, buToRetrieveSystemSettingsFrom.getPlant());

    }

    private void prepareAddressesAndSendMail(String employeeEmailAddresses, EmailSetting emailSetting, Plant plant) throws ServerArchipelException {

        MailSender mailSender = buildMailSender(plant);
        ABSEmailUtil emailUtil = Main.getBean(ABSEmailUtil.class);

        // An email field may hold several addresses, so the recipient, CC and BCC strings are each
        // split into arrays.
        String[] toAccounts = emailUtil.getEmailAddresses(employeeEmailAddresses);
        String[] ccAccounts = emailUtil.getEmailAddresses(emailSetting.getToCC());
        String[] bccAccounts = emailUtil.getEmailAddresses(emailSetting.getToBCC());

        // SendEmailException is caught and passed to ExceptionHandlerServer rather than rethrown
        // from this method.
        try {
            mailSender.sendEmail(toAccounts, ccAccounts, bccAccounts, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody());
        } catch (SendEmailException e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    /**
     * Each SMTP value is read from the given plant's settings, so every call builds a fresh
     * sender.
     */
    private MailSender buildMailSender(Plant plant) throws ServerArchipelException {

        MailSender mailSender = new MailSender();

        mailSender.setMailPort(getIntSettingValue(plant,
                "MAILPORT"));

        mailSender.setUserName(getStringSettingValue(plant,
                "MAILUSERNAME"));

        mailSender.setPassword(getStringSettingValue(plant,
                "MAILUSERPASSWORD"));

        mailSender.setSmtpServer(getStringSettingValue(plant,
                "SMTPSERVERNAME"));

        mailSender.setUseSTARTTLS(getBooleanSettingValue(plant, "EMAILVIASECURESMTPS"));

        // The debug level is read from the session's current plant rather than the plant argument.
        // Any non-zero value turns debug on, so a level of 2 gives true and 0 gives false.
        mailSender.setDebug(0 != getIntSettingValue(getCurrentPlant(),
                "DEBUG_LEVEL"));

        return mailSender;
    }

}
