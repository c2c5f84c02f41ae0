/*
 * Replaces "#" tokens in contact notification mail text with values taken from a Contact. One
 * variant builds the mail to the employee following up the contact, the other the mail to the web
 * user who created it. Both load the recipient language into pdLanguage, then run the same three
 * passes: plain contact fields, priority and status texts in the recipient locale, and catalogue
 * descriptions resolved from the recipient and plant languages. They differ only in #L and #W.
 */
package obvatia.bl.contact;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class ContactNotificationMailParametersReplacer implements MethodObject, IABSInjectable {

    private ContactDescriptionProvider contactDescriptionProvider;
    private PDLanguage pdLanguage;

    public ContactNotificationMailParametersReplacer() {
    }

    /**
     * The recipient language is the follow-up user's, and the plant language comes from the
     * creating web user's plant; neither user is null-checked here. #L becomes the web user's
     * login name, and #W becomes the web user's email or empty text.
     */
    public String replaceForMailTextToLaundryEmployee(String mailText, Contact contact) throws ServerArchipelException {
        Language followUpSystemUserLanguage = contact.getFollowUpByUser().getLanguage();
        pdLanguage.loadInfo(followUpSystemUserLanguage);
        WEBUser webUser = contact.getCreatedByWebUser();
        Language plantLanguage = webUser.getPlant().getLanguage();
        mailText = replaceBasicParamsForContactNotification(mailText, contact);
        mailText = replaceParamsWithResourceFileValues(mailText, contact, followUpSystemUserLanguage.getLocale());
        mailText = replaceParamsWithBestLanguageDescriptions(mailText, contact, followUpSystemUserLanguage, plantLanguage);

        mailText = mailText.replace("#L", webUser.getLoginName());
        mailText = mailText.replace("#W", webUser.getEmailAddress() != null ? webUser.getEmailAddress() : "");
        return mailText;
    }

    /**
     * A contact without a creating web user uses the current plant's language. #L is filled with
     * the ABSWEBPORTALURL setting instead of a login name.
     */
    public String replaceForMailTextToWebUser(String mailText, Contact contact) throws ServerArchipelException {
        Language webUserLanguage = contact.getCreatedByWebUser() != null ? contact.getCreatedByWebUser().getLanguage() :
                getCurrentPlant().getLanguage();
        pdLanguage.loadInfo(webUserLanguage);
        Language currentPlantLanguage = getCurrentPlant().getLanguage();
        mailText = replaceBasicParamsForContactNotification(mailText, contact);
        mailText = replaceParamsWithResourceFileValues(mailText, contact, webUserLanguage.getLocale());
        mailText = replaceParamsWithBestLanguageDescriptions(mailText, contact, webUserLanguage, currentPlantLanguage);
        mailText = mailText.replace("#L", getStringSettingValue("ABSWEBPORTALURL"));
        return mailText;
    }

    /**
     * The category, cause, resolution and activity descriptions (#M, #N, #R, #T) are looked up by
     * passing both the user and the plant language to the description provider.
     */
    private String replaceParamsWithBestLanguageDescriptions(String mailText, Contact contact, Language userLanguage, Language plantLanguage) {
        mailText = mailText.replace("#M", contactDescriptionProvider.getDescriptionBasedOnFirstOrPlantLanguage(contact.getContactCategory(), userLanguage, plantLanguage));
        mailText = mailText.replace("#N", contactDescriptionProvider.getDescriptionBasedOnFirstOrPlantLanguage(contact.getContactCause(), userLanguage, plantLanguage));
        mailText = mailText.replace("#R", contactDescriptionProvider.getDescriptionBasedOnFirstOrPlantLanguage(contact.getContactResolution(), userLanguage, plantLanguage));
        mailText = mailText.replace("#T", contactDescriptionProvider.getDescriptionBasedOnFirstOrPlantLanguage(contact.getActivity(), userLanguage, plantLanguage));
        return mailText;
    }

    /**
     * The priority (#O) and status (#S) texts come from resource files in the given locale, not
     * from the catalogue.
     */
    private String replaceParamsWithResourceFileValues(String mailText, Contact contact, Locale locale) {
        String priorityDescription = contactDescriptionProvider.getPriorityDescriptionFromResource(contact.getPriority(), locale);
        mailText = mailText.replace("#O", priorityDescription);
        String statusDescription = contactDescriptionProvider.getStatusDescriptionFromResource(contact.getStatus(), locale);
        mailText = mailText.replace("#S", statusDescription);
        return mailText;
    }

    /**
     * String.replace swaps every literal occurrence of a token, and the passes run in sequence, so
     * inserted text that contains a later token is replaced as well. Example: "Customer #A, dept
     * #B" with customer 1024 and department 3 becomes "Customer 1024, dept 3"; without a
     * department link it becomes "Customer 1024, dept ".
     */
    private String replaceBasicParamsForContactNotification(String mailText, Contact contact) {
        long customerNumber = contact.getCustomerLink().getCustomerNumber();
        DepartmentLink departmentLink = contact.getDepartmentLink();
        mailText = mailText.replace("#A", String.valueOf(customerNumber));
        mailText = mailText.replace("#B", departmentLink != null ? String.valueOf(departmentLink.getDepartmentNumber()) : "");
        mailText = mailText.replace("#C", String.valueOf(contact.getCallNumber()));
        // String.valueOf turns a null follow-up date into the text "null".
        mailText = mailText.replace("#D", String.valueOf(contact.getFollowUpDate()));
        ContactPerson contactPerson = contact.getContactPerson();
        // Replaced with empty text when there is no contact person or the person has no name.
        mailText = mailText.replace("#E", contactPerson != null && contactPerson.getName() != null ? contactPerson.getName() : "");
        return mailText;
    }

}
