/*
 * Looks up EmailSetting records for a plant and document type, and prepares the SMTP details and
 * recipient for sending mail. postConstruct picks the message bundle locale from the current
 * session. validateEmailSystemSettings reads the plant's SMTP system settings into this instance's
 * fields and the DTOEmail, then checks them. emailSettingValidations runs that check, resolves the
 * recipient address, and reports the outcome through checkPassed instead of throwing. Database
 * reads go through helperService, and system settings through systemSettingsAndModulesMgr.
 */
package obvatia.util;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection point a new instance, so the SMTP fields below belong to
 * one caller's instance.
 */
@Service()
@Scope("prototype")
public class ABSEmailUtil implements MethodObject {
	
	/**
	 * These fields are overwritten on each validateEmailSystemSettings call and keep the last
	 * plant's values.
	 */
	String smtpServerName = "";
	String mailUserName = "";
	String mailUserPass = "";
	int mailPort = 0;
	boolean emailViaSecureSMTPs = false;
	
	private HelperService helperService;
	private ABSResourceBundle res;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
		
	public ABSEmailUtil() {
		super();
	 }
	
	 @PostConstruct
	 public void postConstruct() {
		Session session = ServerSessionMgr.getCurrentSession(); // none (or no language) when created at start-up or by a process
		// When there is no session or no language, the JVM default locale is used for the
		// messages.
		res = ABSResourceBundle.getBundle("SendInvoice_Res", session == null || session.getCurrentLanguage() == null
				? java.util.Locale.getDefault() : ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
	 }

	/**
	 * Exactly one match is required. Both zero and several matching settings end in the same "not
	 * defined" exception.
	 */
	public EmailSetting getEmailSettingsForPlantAndDocType(long plantId, int docType) throws ServerArchipelException {
	    SelectionCriteria sc = new SelectionCriteria();
	    sc.addCondition("PLANT_ID",
	        1, Long.valueOf(plantId), 9);
	    sc.addCondition("documentType", 1, Long.valueOf(docType), 9);
	    List<EmailSetting> alEmailSettings = helperService.genericGetAll(sc, EmailSetting.class); 
	    if (alEmailSettings != null && alEmailSettings.size() == 1) {
	      return alEmailSettings.get(0);
	    }
	    throw new ServerArchipelException("Email Settings not defined");
	}
	
	/**
	 * Returns null when the plant has no setting for the type. Otherwise it prefers a setting tied
	 * to this business unit, else any setting of the plant, chosen by findAny with no fixed order.
	 * bu and its plant must be non-null.
	 */
	public EmailSetting getEmailSettingForBUAndDocType(BusinessUnit bu, int documentType) throws ServerArchipelException{
		
	    SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
		sc.addCondition("documentType", 1, Long.valueOf(documentType), 9);		
		List<EmailSetting> allEmailSettings = helperService.genericGetAll(sc, EmailSetting.class);	
		if(allEmailSettings == null || allEmailSettings.isEmpty()){
			return null;
		}
		
		EmailSetting emailSetting  = allEmailSettings.stream().filter(x-> {
			return (x.getBusinessUnit() != null && x.getBusinessUnit().getID() == bu.getID());
		}).findAny().orElse(null);
		
		if(emailSetting == null){
			emailSetting  = allEmailSettings.stream().findAny().orElse(null);
		}
		return emailSetting;
	}
	
	/**
	 * Semicolons and commas both separate addresses. The appended comma makes the loop also
	 * capture the last address: "a;b" becomes "a,b," and yields ["a","b"]. Parts are not trimmed
	 * and empty ones are kept, so "a,,b" yields ["a","","b"] and "" yields [""].
	 */
	public String[] getEmailAddresses(String theEmails){
		if (theEmails==null){
			return null;
		}
		String emails = theEmails.replace(";", ",");
		ArrayList<String> al = new ArrayList<String>();
	    emails = emails + ",";
	    int index = 0;
	    while ((index = emails.indexOf(',')) >= 0) {
	      al.add(emails.substring(0, index));
	      if (index + 1 > 0) {
	        emails = emails.substring(index + 1, emails.length());
	      }
	    }
	    Object[] obj = al.toArray();
	    String[] addresses = new String[obj.length];
	    for (index = 0; index < obj.length; index++) {
	      addresses[index] = (String) obj[index];
	    }
	    return addresses;
	}

	/**
	 * The SMTP settings are checked first. With followUpSystemUserID of zero or less, the session
	 * user's employee email is the recipient; otherwise the recipient is the loaded follow-up
	 * user's email. Any Exception raised inside the try, including the localized
	 * ServerArchipelException messages, is logged and turned into checkPassed=false, so the caller
	 * must check that flag.
	 */
	public DTOEmail emailSettingValidations(Session session, long followUpSystemUserID) throws ServerArchipelException{
	    DTOEmail dtoEmail = new DTOEmail();
	    try {
	      validateEmailSystemSettings(session, dtoEmail);
	      if (followUpSystemUserID <= 0 ) { 
		      if(session.getSysUserProfile().getEmployee() == null){
		    	  throw new ServerArchipelException(res.getString("msgNoEmailForSystemUser1") + " " + session.getSysUserProfile() + res.getString("msgNoEmailForSystemUser2") + ". " +res.getString("msgSendingContactsEmailNotPossible"));
		      }
		      if(session.getSysUserProfile().getEmployee().getEmail() == null){
		    	  throw new ServerArchipelException(res.getString("msgNoEmailForSystemUser1") + " " + session.getSysUserProfile() + res.getString("msgNoEmailForSystemUser3") + " " + session.getSysUserProfile().getEmployee().getName() + res.getString("msgNoEmailForSystemUser4") + ". " +res.getString("msgSendingContactsEmailNotPossible"));
			}
		    dtoEmail.setMailTo(session.getSysUserProfile().getEmployee().getEmail());
	      }
	      if (followUpSystemUserID > 0) {
	    	  dtoEmail.setMailTo(null);
	    	  SysUserProfile followUpSystemUser = (SysUserProfile) helperService.genericLoad(followUpSystemUserID,SysUserProfile.class);
	    	  if(followUpSystemUser.getEmployee() == null){
	    		  throw new ServerArchipelException(res.getString("msgNoEmailForSystemUser1") + " " + followUpSystemUser + res.getString("msgNoEmailForSystemUser2") + ". " +res.getString("msgSendingContactsEmailNotPossible"));					      
	    	  }
	    	  if(followUpSystemUser.getEmployee().getEmail() == null){
	    		  throw new ServerArchipelException(res.getString("msgNoEmailForSystemUser1") + " " + followUpSystemUser + res.getString("msgNoEmailForSystemUser3") + " " + followUpSystemUser.getEmployee().getName() + res.getString("msgNoEmailForSystemUser4") + ". " + res.getString("msgSendingContactsEmailNotPossible"));					    	  
	    	  }
	    	  dtoEmail.setMailTo(followUpSystemUser.getEmployee().getEmail());
	      }
	    }
	    catch (Exception ex) {
	      ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting MAIL SystemSettings ");
	      dtoEmail.setCheckPassed(false);
	      return dtoEmail;
	    }
	    dtoEmail.setCheckPassed(true);
	    return dtoEmail;
 }	
	
  public void validateEmailSystemSettings(Session session, DTOEmail dtoEmail) throws ServerArchipelException {
	    // The settings are read for the plant of the session's current business unit, so the
	    // session must have one.
	    Plant plant = new Plant(session.getCurrentBusinessUnit().getPlant().getID());
	    smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME");
	    mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME");
	    mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD");
	    mailPort = systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT");			
	    emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");			
	    MailSender mailSender = new MailSender();
	    // Debug output is on whenever DEBUG_LEVEL is any non-zero value.
	    mailSender.setDebug(systemSettingsAndModulesMgr.getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
	    // The DTO is filled before the checks run, so it carries the read values even when a check
	    // below throws.
	    dtoEmail.setSmtpServerName(smtpServerName);
	    dtoEmail.setMailPort(mailPort);		    
	    dtoEmail.setMailUserName(mailUserName);
	    dtoEmail.setMailUserPass(mailUserPass);
	    dtoEmail.setMailSender(mailSender);
	    dtoEmail.setEmailViaSecureSMTPs(emailViaSecureSMTPs);
	    // The checks run in this order, and the first failure wins. Only a port of 0 or null
	    // strings fail; empty strings pass.
	    if(mailPort == 0){
	    	throw new ServerArchipelException(res.getString("msgNoMailPort") + " " + res.getString("msgSendingContactsEmailNotPossible"));
	    }
	    if(mailUserName == null){
	    	throw new ServerArchipelException(res.getString("msgNoMailUserName") + " MAILUSERNAME. " +  res.getString("msgSendingContactsEmailNotPossible"));
	    }
	    if(mailUserPass == null){
	    	throw new ServerArchipelException(res.getString("msgNoMailPassword") + " MAILUSERPASSWORD. " + res.getString("msgSendingContactsEmailNotPossible"));
	    }
	    if(smtpServerName == null){
	    	throw new ServerArchipelException(res.getString("msgNoSmtpServerName") + " SMTPSERVERNAME. " +  res.getString("msgSendingContactsEmailNotPossible"));
	    }	  
  }
  
  /**
   * Filters the plant's settings by document type 1. A setting tied to the session's current
   * business unit wins, else the setting with no business unit. The method returns null if neither
   * exists, even when settings for other units are present.
   */
  public EmailSetting getInvoiceEmailSettingForTest(long plantID) throws ServerArchipelException {
	    
	    SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, Long.valueOf(plantID), 9);
		sc.addCondition("documentType", 1, Long.valueOf(1), 9);		
		List<EmailSetting> invoiceEmailSettings = helperService.genericGetAll(sc, EmailSetting.class);				
		if(invoiceEmailSettings.isEmpty()){
			return null;
		}
		EmailSetting specificEmailSettingForCurrentBU = getSpecificEmailSettingForCurrentBU(invoiceEmailSettings);
		if(specificEmailSettingForCurrentBU != null){
			return specificEmailSettingForCurrentBU;
		}else{
			return getGeneralEmailSettingForPlant(invoiceEmailSettings); 
		}
	}

	private EmailSetting getSpecificEmailSettingForCurrentBU(List<EmailSetting> emailSettings){
		// The current session is read for every element, so a session with a current business unit
		// must exist. The first match in list order is used.
		return emailSettings.stream().filter(es -> { return (es.getBusinessUnit() != null && es.getBusinessUnit().getID() == ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID()); }).findFirst().orElse(null);
  }
	
	private EmailSetting getGeneralEmailSettingForPlant(List<EmailSetting> emailSettings){
		// A setting with no business unit applies to the whole plant.
		return emailSettings.stream().filter(es -> { return es.getBusinessUnit() == null; }).findFirst().orElse(null);
	}
}
