/*
 * Queues a notification email to the web user who created a contact, storing an email document
 * marked ready to send instead of sending it here. The current system user's employee must have a
 * valid email, and its first address becomes the sender. The template for the current business
 * unit has contact placeholders replaced. The recipient is the web user's address, or the
 * follow-up employee's address when no web-user address exists.
 */
package obvatia.bl.contact;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.Employee;
import obvatia.dal.applicationaccess.PDEmailDocument;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSStringUtils;

import org.springframework.stereotype.Service;

@Service
public class ContactNotificationEmailToWebUserCreator implements MethodObject {

    private PDEmployee pdEmployee;
    private PDEmailDocument pdEmailDocument;
    private ContactNotificationEmailValidator emailValidator;
    private ContactNotificationMailParametersReplacer emailComposer;

    public void createABSNotificationMailToWebUser(Contact contact) throws ServerArchipelException {

        // Unlike the laundry-employee sender, this validation takes no plant; the business unit
        // used below is always the session's current one.
        emailValidator.validateEmailSystemSettings();

        EmailSetting emailSetting = emailValidator.getEmailSettingForCurrentBUAndDocumentType(
                37, getCurrentBusinessUnit());
        Employee currentEmployee = pdEmployee.getEmployeeForSystemUser(getCurrentSystemUser().getID());
        emailValidator.validateEmployeeEmail(currentEmployee, getCurrentSystemUser().getName());

        emailSetting.setBody(emailComposer.replaceForMailTextToWebUser(emailSetting.getBody(), contact));
        String subject = emailComposer.replaceForMailTextToWebUser(emailSetting.getSubject(), contact);
        // Only the subject goes through ABSStringUtils.substr with a length of 100; the body is
        // stored as composed.
        emailSetting.setSubject(ABSStringUtils.substr(subject, 100));

        EmailDocument emailDocument = buildEmailDocument(emailSetting, contact, getFirstEmailAddressFrom(currentEmployee.getEmail()));

        pdEmailDocument.create(emailDocument);

    }

    private EmailDocument buildEmailDocument(EmailSetting emailSetting, Contact contact, String currentEmployeeEmail) throws ServerArchipelException {

        EmailDocument emailDocument = new EmailDocument();

        emailDocument.setPlant(getCurrentPlant());
        // The web user's address is used only when the web user exists and its address is non-null
        // and non-empty. Otherwise the contact needs a follow-up user, whose employee email is
        // validated and used instead.
        if (contact.getCreatedByWebUser() != null && contact.getCreatedByWebUser().getEmailAddress() != null && !contact.getCreatedByWebUser().getEmailAddress().isEmpty()) {
            emailDocument.setToAddress(contact.getCreatedByWebUser().getEmailAddress());
        } else {
            Employee followUpEmployee = pdEmployee.getEmployeeForSystemUser(contact.getFollowUpByUser().getID());
            emailValidator.validateEmployeeEmail(followUpEmployee, contact.getFollowUpByUser().getName());
            emailDocument.setToAddress(followUpEmployee.getEmail());
        }
        emailDocument.setCcAddress(emailSetting.getToCC());
        emailDocument.setBccAddress(emailSetting.getToBCC());
        // The sender address is the single address passed in, not the full employee email field.
        emailDocument.setFromAddress(currentEmployeeEmail);
        emailDocument.setEmailSetting(emailSetting);
        // The document is stored with ready-to-send status, so the actual sending happens outside
        // this class.
        emailDocument.setStatus(EmailDocument.STATUS_READYTOSEND);
        emailDocument.setSubject(emailSetting.getSubject());
        emailDocument.setBody(emailSetting.getBody());
        emailDocument.setSource("Modify Contact");
        emailDocument.setCustomerLink(contact.getCustomerLink());

        return emailDocument;

    }

    /**
     * Returns the element at index 0, so getEmailAddresses must yield at least one entry. In this
     * class it is called only after validateEmployeeEmail has checked the same employee.
     */
    public String getFirstEmailAddressFrom(String emailAddresses) {
        ABSEmailUtil emailUtil = getBean(ABSEmailUtil.class);
        String[] emailAddressesArray = emailUtil.getEmailAddresses(emailAddresses);
        return emailAddressesArray[0];
    }

}
