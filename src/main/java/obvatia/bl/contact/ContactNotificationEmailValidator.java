/*
 * Checks the preconditions for sending contact notification emails and reports each unmet one as a
 * ServerArchipelException with a localized message. One method fetches the email setting for a
 * business unit and document type. Two read the SMTP port, user, password and server, either
 * system-wide or for a plant, and pass them to one shared check. Another checks that the acting
 * employee exists and has an email address.
 */
package obvatia.bl.contact;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSResourceBundle;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class ContactNotificationEmailValidator implements MethodObject, IABSInjectable {
    public static final String BUNDLE_NAME = "SendContactNotification_Res";

    
     /**
      * A configured value equal to this shipped default counts as not set, the same as an empty
      * value.
      */
     public static final String MAILUSERNAME_FACTORY_DEFAULT_VALUE = "user";

    
     /**
      * The same rule applies to the password: a value equal to this default is rejected.
      */
     public static final String MAILUSERPASSWORD_FACTORY_DEFAULT_VALUE = "-";

    
     /**
      * The same rule applies to the SMTP server name.
      */
     public static final String SMTPSERVERNAME_FACTORY_DEFAULT_VALUE = "mail.com";

    public ContactNotificationEmailValidator() {
    }

    /**
     * @param documentType document type of the email setting
     * @param currentBusinessUnit business unit of the current process
     * @return email setting if no exception is thrown. Exception is thrown if no email settings are found.
     */
    public EmailSetting getEmailSettingForCurrentBUAndDocumentType(int documentType, BusinessUnit currentBusinessUnit)
            throws ServerArchipelException {
        // A null result from the email utility means no setting matches this business unit and
        // document type.
        EmailSetting emailSetting = getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(currentBusinessUnit, documentType);

        if (emailSetting == null) {
            throw new ServerArchipelException(getResourceBundle().getString("msgNoEmailSettings"));
        }
        return emailSetting;
    }

    /**
     * Reads the four mail settings by key from the system-wide settings; the plant variant below
     * differs only in where it reads them.
     */
    public void validateEmailSystemSettings() throws ServerArchipelException {
        int mailPort = getIntSettingValue("MAILPORT");
        String mailUserName = getStringSettingValue("MAILUSERNAME");
        String mailUserPass = getStringSettingValue("MAILUSERPASSWORD");
        String smtpServerName = getStringSettingValue("SMTPSERVERNAME");
        validateMailSettings(mailPort, mailUserName, mailUserPass, smtpServerName);
    }

    /**
     * Checks run in a fixed order (port, user name, password, server) and stop at the first
     * failure, so one call reports only one missing setting. The generic "not defined" text gets a
     * localized reason and the setting key as its arguments.
     */
    private void validateMailSettings(int mailPort, String mailUserName, String mailUserPass, String smtpServerName) throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle();

        // A port of 0 counts as not configured; any other value, negative ones included, passes.
        if (mailPort == 0) {
            String exceptionMsg = MessageFormat.format(res.getString("msgSystemSettingEmailNotDefined"), res.getString("msgNoMailPort"), "MAILPORT");
            throw new ServerArchipelException(exceptionMsg);
        }
        if (mailUserName.isEmpty() || mailUserName.equals(MAILUSERNAME_FACTORY_DEFAULT_VALUE)) {
            String exceptionMsg = MessageFormat.format(res.getString("msgSystemSettingEmailNotDefined"), res.getString("msgNoMailUserName"), "MAILUSERNAME");
            throw new ServerArchipelException(exceptionMsg);
        }
        if (mailUserPass.isEmpty() || mailUserPass.equals(MAILUSERPASSWORD_FACTORY_DEFAULT_VALUE)) {
            String exceptionMsg = MessageFormat.format(res.getString("msgSystemSettingEmailNotDefined"), res.getString("msgNoMailPassword"), "MAILUSERPASSWORD");
            throw new ServerArchipelException(exceptionMsg);
        }
        if (smtpServerName.isEmpty() || smtpServerName.equals(SMTPSERVERNAME_FACTORY_DEFAULT_VALUE)) {
            String exceptionMsg = MessageFormat.format(res.getString("msgSystemSettingEmailNotDefined"), res.getString("msgNoSmtpServerName"), "SMTPSERVERNAME");
            throw new ServerArchipelException(exceptionMsg);
        }
    }

    /**
     * systemUserName is used only in the error text. A missing employee is reported before the
     * email is looked at, and only a null email is rejected, so an empty string passes.
     */
    public void validateEmployeeEmail(Employee currentEmployee, String systemUserName) throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle();
        if (currentEmployee == null) {
            String errorMessage = MessageFormat.format(res.getString("msgNoEmployeeForSystemUser"), systemUserName, res.getString("msgNoContactNotificationEmailCanBeSent"));
            throw new ServerArchipelException(errorMessage);
        }
        if (currentEmployee.getEmail() == null) {
            String errorMessage = MessageFormat.format(res.getString("msgNoEmailForEmployee"), systemUserName, currentEmployee.getName(), res.getString("msgNoContactNotificationEmailCanBeSent"));
            throw new ServerArchipelException(errorMessage);
        }

    }


    private ABSResourceBundle getResourceBundle() {
        // Uses the JVM default locale when no server session is active, rather than reading the
        // locale from a null session.
        return ABSResourceBundle.getBundle(BUNDLE_NAME, ServerSessionMgr.getCurrentSession() == null ? Locale.getDefault() : ServerSessionMgr.getCurrentSession().getLocale());
    }

    /**
     * Runs the same checks as validateEmailSystemSettings, but reads each setting in the context
     * of the given plant.
     */
    public void validateEmailSystemSettingsForPlant(Plant plant) throws ServerArchipelException {
        int mailPort = getIntSettingValue(plant, "MAILPORT");
        String mailUserName = getStringSettingValue(plant, "MAILUSERNAME");
        String mailUserPass = getStringSettingValue(plant, "MAILUSERPASSWORD");
        String smtpServerName = getStringSettingValue(plant, "SMTPSERVERNAME");
        validateMailSettings(mailPort, mailUserName, mailUserPass, smtpServerName);
    }
}
