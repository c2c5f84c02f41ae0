package obvatia.bl.applicationaccess;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.CompressedImage;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.bl.webservices.rest.RestWebServiceLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDTeleservicesExport;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dal.garment.PDCompressedImage;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentDTO;
import obvatia.rest.client.entities.WorkstationResource;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSRestUtils;
import obvatia.util.ABSStringUtils;

import jakarta.servlet.http.HttpServletRequest;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class ApplicationAccessService extends GenericService {

    private PDCustomer pdCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private PDBusinessUnit pdBusinessUnit;
    private PDUserGroup pdUserGroup;
    private PDMenu pdMenu; 
    private PDMenuItem pdMenuItem;
    private ServerSessionMgr serverSessionMgr;
    private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDTeleservicesExport pdTeleservicesExport;
    private PDCompressedImage pdCompressedImage;
    private PDWebServiceLog pdWebServiceLog;
    private PDPeripheralAgent pdPeripheralAgent;

    
    private static String getDatabaseErrorCode(String message) {
        return message.substring(0, message.indexOf(':'));
    }

	private String getMessageHeaderForContactCloseProcess(){
		return 
			ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsCallNumber"), 16, ' ')
				+ ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsCustomer"), 30, ' ')
				+ ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsDepartment"), 30, ' ')
				+ ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsStatus"), 10, ' ')
				+ ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsResolution"), 20, ' ');
	}
    
    /**
     * This method selects menu items that are accessible for the given user
     * group and plant. It uses the menu language of the current session user,
     * falling back to the user's language and then the laundry's language, and
     * prefers, for each dialog code, the item whose menu matches one of the
     * last used menu items.
     *
     * @param userGroupID ID of the user group
     * @param plantID ID of the plant
     * @param lastUsedDialogCodes Codes of dialogs opened before
     * @param lastUsedMenuItems IDs of the menu items used before
     * @return List of menu items based on the selected dialogs
     * @throws ServerArchipelException
     */
    public List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID, List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems) throws ServerArchipelException {
        List<MenuItem> menuItems = new ArrayList<>();
        if (lastUsedDialogCodes.isEmpty()) {
            return menuItems;
        }
        // The same language is used to load the last used menu descriptions and to read each
        // menu's description, so both sides of the comparison are in one language.
        Language lang = getDescriptionLanguage();
        List<String> lastMenuItemsDesc = pdMenu.getMenuDescriptionForMenuItem(lastUsedMenuItems,lang.getID());
        ArrayList<Menu> items = pdMenu.getMenuTreeForUserGroup(userGroupID, plantID);
        // The first map holds items whose menu matches the menu of a last used item. The second
        // holds, per dialog code, an item from any other menu, used only when the first has none.
        Map<String, MenuItem> menuItemsForDialogCodes = new HashMap<>();
        Map<String,MenuItem> menuItemsForDialogCodesDifferentMenu = new HashMap<>();
        for (Menu m : items) {
            for (MenuGroup mg : m.getMenuGroups()) {
                for (MenuItem mi : mg.getMenuItems()) {
                String dialogCode = mi.getDialogs().getCode();
                    if (lastUsedDialogCodes.contains(dialogCode)) {
                        setMenuItemsForDialogCodes(m, mi, lastMenuItemsDesc, lang, menuItemsForDialogCodes, dialogCode, menuItemsForDialogCodesDifferentMenu);
                    }
                }
            }
        }
        // The result follows the order of lastUsedDialogCodes, not the menu tree. Codes with no
        // accessible item are skipped, and a code listed twice is added twice.
        lastUsedDialogCodes.forEach((code) -> {
            if(menuItemsForDialogCodes.containsKey(code)) menuItems.add(menuItemsForDialogCodes.get(code));
            else if (menuItemsForDialogCodesDifferentMenu.containsKey(code)) menuItems.add(menuItemsForDialogCodesDifferentMenu.get(code));
        });
        return menuItems;
    }
    
    private static void setMenuItemsForDialogCodes(Menu m, MenuItem mi, List<String> lastMenuItemsDesc, Language lang, Map<String, 
            MenuItem> menuItemsForDialogCodes, String dialogCode, Map<String, MenuItem> menuItemsForDialogCodesDifferentMenu) {
        // Matching is by menu description text in the chosen language, so menus sharing a
        // description count as the same menu. A matching item overwrites the entry, so the last
        // one in tree order wins. The fallback map keeps the first item found.
        if (lastMenuItemsDesc.contains(m.getDescription(lang).getDescription())) {
            menuItemsForDialogCodes.put(dialogCode, mi);
        } else if (!menuItemsForDialogCodesDifferentMenu.containsKey(dialogCode)) {
            menuItemsForDialogCodesDifferentMenu.put(dialogCode, mi);
        }
    }
    
    private Language getDescriptionLanguage() {
        // Fallback order is menu language, then the user's language, then the server session's
        // language.
        Language userLanguage = getSession().getCurrentLanguageForMenu();
        Language laundryLanguage = serverSessionMgr.getServerSession().getCurrentLanguage();
        if (userLanguage == null) {
            userLanguage = getSession().getCurrentLanguage();
        }
        if (userLanguage == null) {
            userLanguage = laundryLanguage;
        }
        return userLanguage;
    }
    
    public boolean isSwitchBoardConsPointDlgReadOnly(long customerID,boolean filteredByBusinessUnit) throws ServerArchipelException {
        boolean existCustomerBUDefPerBUUserGroup = false;
        // Filtering by business unit always makes the dialog editable. Otherwise it is read-only
        // only when no customer business unit definitions exist for the user group.
        if (!filteredByBusinessUnit) {
            existCustomerBUDefPerBUUserGroup = pdCustomer.existsCustomersForBUPerUserGroup(customerID);
        } else {
            existCustomerBUDefPerBUUserGroup = true;
        }
        return !existCustomerBUDefPerBUUserGroup;
    }
    
    /*
     * The dialog is accessible only if it is defined in at least one menu item
     * of the user group and none of those menu items is read-only.
     */
    public boolean isDialogAccessibleForUserGroup(String dialogCode, long customerID) throws ServerArchipelException {
        long processingPlantID = getProcessingPlantForCustomer(customerID);
        List<Long> menuItemsIDs = pdMenu.getMenuItemsIDsIfDialogDefinedForUserGroup(getSession().getSysUserProfile().getUserGroup().getID(), dialogCode, processingPlantID);
        // A null or empty list means the dialog is in no menu item of the group, so it is not
        // accessible.
        if (menuItemsIDs != null && !menuItemsIDs.isEmpty()) {
			// A single read-only menu item denies access, even if other items for the same dialog
			// are writable.
			for (long menuItemID : menuItemsIDs) {
				boolean isROnly = pdMenuItem.isMenuItemReadOnly(getSession().getSysUserProfile().getUserGroup().getID(), menuItemID);
				if (isROnly) {
					return false;
				}
			}
            return true;
        }
        return false;
    }

    /**
     * A customerID of -1 selects the session's current plant. Returns -1 when the customer has no
     * processing business unit.
     */
    private long getProcessingPlantForCustomer(long customerID) throws ServerArchipelException {
        long processingPlantID = -1;
        if (customerID != -1) {
            BusinessUnit procBu = pdCustomerActivities.getProcessingBUForCustomer(customerID, false);
            if (procBu != null) {
                processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(procBu.getID());
            }
        } else {
            processingPlantID = getSession().getCurrentPlantID();
        }
        return processingPlantID;
    }
    
    public List<AbsLogProcessJobLine> getLinesOfFirstLogPart(long id) throws ServerArchipelException {
        ArrayList<AbsLogProcessJobPart> absLogProcessJobPartList = pdAbsLogProcessJobPart.loadAbsLogProcessJobParts(id);
        // Only the first part returned by the loader is read; with no parts the result is an empty
        // list.
        AbsLogProcessJobPart absLogProcessJobPart = absLogProcessJobPartList.isEmpty() ? null : absLogProcessJobPartList.get(0);
        return absLogProcessJobPart != null ? absLogProcessJobPart.getAllAbsLogProcessJobLines() : Collections.emptyList();
    }
    
    //simple checks for email setup
	public void validateEmailsForTelesevicesExport() throws ServerArchipelException {
		ABSResourceBundle resP = ABSResourceBundle.getBundle("ProcessTeleservicesExport_Res", ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));
		String toEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("ORACLETSEMAILADDRESS");
		// A blank or whitespace-only setting counts as missing. Checks run in the order recipient,
		// sender, then SMTP settings, so only the first failure is reported.
		if(toEmailAddress == null || "".equals(toEmailAddress.trim())){
			throw new ServerArchipelException(MessageFormat.format(resP.getString("msgMissingEmail"), "ORACLETSEMAILADDRESS"));
		}
		boolean isValid = ABSStringUtils.isValidEmail(toEmailAddress);
		if(!isValid){
			throw new ServerArchipelException(MessageFormat.format(resP.getString("msgInvalidEmail"), toEmailAddress));
		}
		String fromEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("CUSTOMERSERVICEEMAIL");
		if(fromEmailAddress == null || "".equals(fromEmailAddress.trim())){
			throw new ServerArchipelException(MessageFormat.format(resP.getString("msgMissingEmailFrom"), "CUSTOMERSERVICEEMAIL"));
		}
		boolean isValid1 = ABSStringUtils.isValidEmail(fromEmailAddress);
		if(!isValid1){
			throw new ServerArchipelException(MessageFormat.format(resP.getString("msgInvalidEmailFrom"), fromEmailAddress));
		}
		//check the email system settings
		ABSEmailUtil absEmailUtil = getBean(ABSEmailUtil.class);
		try {
			// validateEmailSystemSettings fills this DTO. Any exception, checked or not, is
			// rethrown with the localized setup error as prefix.
			DTOEmail dtoEmail = new DTOEmail();
			absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);
		} catch(Exception e){
			throw new ServerArchipelException(resP.getString("msgErrorEmailSetup") + " " + e.getMessage(), e);
		}
	}
	
	/**
	 * Unlike validateEmailsForTelesevicesExport, failures from validateEmailSystemSettings
	 * propagate unchanged. The SMTP values it fills into the DTO are copied onto the sender it
	 * supplies.
	 */
	public MailSender buildMailSender() throws ServerArchipelException {
		ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        DTOEmail dtoEmail = new DTOEmail();
        absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);
        MailSender mailSender = dtoEmail.getMailSender();
        mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
        mailSender.setMailPort(dtoEmail.getMailPort());
        mailSender.setUserName(dtoEmail.getMailUserName());
        mailSender.setPassword(dtoEmail.getMailUserPass());
        mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
		return mailSender;
	}
	
	public void sendEmailForTelesevicesExport(MailSender mailSender, TeleservicesExport tsExport, String toEmailAddress, String fromEmailAddress) throws ServerArchipelException, SendEmailException {
		ABSResourceBundle resP = ABSResourceBundle.getBundle("ProcessTeleservicesExport_Res", ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));
        // Checked before the contact is touched, so a missing sender is reported even when
        // tsExport is incomplete.
        if(mailSender == null) {
			throw new ServerArchipelException(resP.getString("msgNullEmailSender"));
		}
		// Used only when the contact has no teleservices data.
		String subject = "Email Subject missing from ContactTeleservices";
		if(tsExport.getContact().getContactTeleservices() != null) {
			subject = tsExport.getContact().getContactTeleservices().getSubjectEmail();
		}
		String body = tsExport.buildEmailBody();
		mailSender.sendEmail(toEmailAddress, fromEmailAddress, subject, body);
	}

	public void updateTeleservicesRecord(TeleservicesExport tsExport, int newStatusID) throws ServerArchipelException {
		// The record is loaded before status and send time are set, so values read by loadInfo
		// cannot overwrite them before storeInfo.
		pdTeleservicesExport.loadInfo(tsExport);
		tsExport.setStatus(newStatusID);
		// Server local time, not UTC.
		tsExport.setEmailSentTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		pdTeleservicesExport.storeInfo(tsExport);
	}

    public void compressImages() throws ServerArchipelException {
        ImageProcessor imageProcessor = getBean(ImageProcessor.class);
        // Old empty records are removed before new empty ones are created for this batch, so this
        // run's placeholders are not deleted.
        imageProcessor.deleteOldEmptyCompressedImages();

        // At most a batch of this size is handled per call; the rest waits for later runs.
        List<CompressedImage> imagesToCompress = pdCompressedImage.getImagesToCompress(10);
        if (imagesToCompress == null || imagesToCompress.isEmpty()) {
            logger.debug("No images found to compress!");
            return;
        }
        // Empty compressed image records are created before compression starts.
        imageProcessor.createEmptyCompressedImages(imagesToCompress);
        imageProcessor.compressImages(imagesToCompress);
    }

    /**
     * Returns the new log ID, or -1 when storing fails. Storage failures are only logged, so they
     * never fail the web service call itself.
     */
    public long logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username, Object requestBody) {
        try {
            RestWebServiceLog wsl = buildWebServiceLogObject(httpStatus, resultBody, customerNumber, errorCode, username, requestBody);
            return pdWebServiceLog.create(wsl);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Could not log Web Service request");
            return -1;
        }
    }

    /**
     * The ID may be -1 when logRequest failed. Errors here are only logged.
     */
    public void updateRequest(long webServiceLogId, int httpStatus, Object resultBody, String errorCode, String messageID) {
        try {
            pdWebServiceLog.updateRequest(webServiceLogId, httpStatus, resultBody, errorCode, messageID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Could not update Web Service request");
        }
    }


    private static RestWebServiceLog buildWebServiceLogObject(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username, Object requestBody) {
        // This only works on a thread bound to an HTTP request. Otherwise Spring throws
        // IllegalStateException, which logRequest does not catch.
        HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        String transactionType = servletRequest.getMethod();
        String function = servletRequest.getRequestURI();
        // The query string is appended so the logged message holds the full URL, cut to 1000
        // characters.
        String fullUrl = servletRequest.getRequestURL().toString() + ((servletRequest.getQueryString() != null) ? ("?" + servletRequest.getQueryString()) : "");

        RestWebServiceLog wsl = new RestWebServiceLog();
        wsl.setRequestTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        // Each text field is cut to a fixed length: method 15, URI 40, user 20, error code 20.
        wsl.setTransactionType(ABSStringUtils.truncate(transactionType, 15));
        wsl.setFunction(ABSStringUtils.truncate(function, 40));
        // Without an explicit username, the session user's name is logged.
        wsl.setWebUser(ABSStringUtils.truncate(username != null ? username : ServerSessionMgr.getCurrentSession().getSysUserProfile().getName(), 20));
        if (resultBody != null) {
            wsl.setData(new StringBuilder(ABSRestUtils.getValue(resultBody)));
        }
        wsl.setReturnCode(String.valueOf(httpStatus));
        wsl.setCode(ABSStringUtils.truncate(errorCode, 20));
        // The application is derived from the URI already cut to 40 characters, while the process
        // ID below is looked up from the full URI.
        wsl.setApplication(ABSRestUtils.getApplicationFromURI(ABSStringUtils.truncate(function, 40)));
        if (customerNumber != null) {
            wsl.setCustomer(customerNumber);
        }
        wsl.setMessage(ABSStringUtils.truncate(fullUrl, 1000));

        Long webServiceProcessID = ABSRestUtils.getWebServiceProcessId(function);
        if (webServiceProcessID != null) {
            wsl.setWebServiceProcess(new WebServiceProcess(webServiceProcessID));
        }
        if (requestBody != null) {
            wsl.setRequestBody(new StringBuilder(ABSRestUtils.getValue(requestBody)));
        }
        return wsl;
    }
	
    public void fillPeripheralAgentsForWorkstation(WorkstationResource workstation) throws ServerArchipelException {
        workstation.setPeripheralAgents(pdPeripheralAgent.getPeripheralAgentsForWorkstation(workstation.getId()));
        // Device types are filled independently. A failing lookup is logged and leaves only that
        // type unset.
        workstation.getPeripheralAgents().stream().forEach(this::fillPeripheralDevicesForPeripheralAgent);
    }

    private void fillPeripheralDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        setSerialDevicesForPeripheralAgent(peripheralAgent);
        setTCPDevicesForPeripheralAgent(peripheralAgent);
        setUHFDevicesForPeripheralAgent(peripheralAgent);
    }

    private void setUHFDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            // Devices are looked up by the agent's workstation, not by the agent itself.
            peripheralAgent.setUhfDevices(pdPeripheralAgent.getUhfDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    private void setTCPDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setTcpDevice(pdPeripheralAgent.getTcpDeviceForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    private void setSerialDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setSerialDevices(pdPeripheralAgent.getSerialDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    public String getApplicationServerHostname() {
        try {
            // Returns an empty string when the local host name cannot be resolved.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("", e);
        }
        return "";
    }

    /**
     * Writes the number of removed records to the process log.
     *
     * @param plantProcess the process whose log is written
     * @param no number of removed records
     */
    private void writeToLogProcessCleanUpLogs(PlantProcess plantProcess, int no) {
        try {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessCleanUpLogs_Res", getSession().getLocale());
            ScheduledProcessLogFile logOk = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
					ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), "_Ok" , 3,
                    plantProcess.getAbsLogProcessJob().getID(),
                    ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
            logOk.addMessageLine(res.getString("msgNoOfRecords") + " " + no);
            logOk.end();
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "Error when removing records from web service log");
        }
    }

	public UserGroup loadAndUpdateUserGroupWithMissingDialogs(long userGroupID) throws ServerArchipelException {
		UserGroup userGroup = new UserGroup(userGroupID);
		pdUserGroup.load(userGroup);

		// add access to the Customer dialog when the user group does not have it
		UserGroupDialogAccess ugda = userGroup.getUserGroupDialogAccessForDialogCode("Customer");
		if(ugda == null) {
			// The dialog ID is resolved from its code in DIALOGS.
			long dialogId = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Customer");
			ugda = new UserGroupDialogAccess();
			// Refers to the group by ID only, not to the loaded instance.
			ugda.setUserGroup(new UserGroup(userGroupID));
			ugda.setDialog(new Dialogs(dialogId));
			ugda.getDialog().setCode("Customer");
			// The entry is flagged 'I' for genericCreate and set to 'X' once it is stored.
			ugda.setDbFlag('I');
			genericCreate(ugda);
			ugda.setDbFlag('X');
			// Added to the loaded group so the caller sees the new access without reloading.
			userGroup.getAllUserGroupDialogAccess().add(ugda);
		}
		return userGroup;
	}
}
