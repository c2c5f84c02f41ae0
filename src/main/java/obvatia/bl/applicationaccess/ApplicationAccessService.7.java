package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.DefaultWebGridSettings;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactResolution;
import obvatia.dal.applicationaccess.PDDialogUseLog;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDLicenseInfoEvent;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.x.PDDefaultWebGridSettings;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.exceptions.ApplicationServerMissingFromLicense;
import obvatia.exceptions.DuplicateLicenseException;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSStringUtils;
import obvatia.util.LicenseUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {
	private PDApplicationServer pdApplicationServer;
	private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;
	private PDDefaultWebGridSettings pdDefaultWebGridSettings;
	private PDSysUserProfile pdSysUserProfile;
	private PDLicenseInfo pdLicenseInfo;
	private PDLicenseInfoEvent pdLicenseInfoEvent;
	private PDDialogs pdDialogs;
	private PDDialogUseLog pdDialogUseLog;
	private PDContact pdContact;
	private PDContactResolution pdContactResolution;
	private ServerMgr serverMgr;
	private AppServerConfig appServerConfig;
	/**
	 * Open dialog uses are keyed by plant, workstation and dialog. Each key holds one entry
	 * (database ID and open time) per open that is not yet closed.
	 */
	private final Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse = Collections.synchronizedMap(new HashMap<>());

	public void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
		try {
			long systemUserID = this.getSession().getSysUserProfile().getID();
			SystemUserWebGridSettings existingSystemUserGridSettings = pdSystemUserWebGridSettings.findGridSettingsBySystemUserAndPage
				(systemUserID, systemUserGridSettings.getComponent());
			// An existing setting for this user and component gets only its value replaced.
			// Otherwise the passed object is bound to the current user and created.
			if (existingSystemUserGridSettings != null) {
				existingSystemUserGridSettings.setValue(systemUserGridSettings.getValue());
				pdSystemUserWebGridSettings.store(existingSystemUserGridSettings);
			}
			else {
				systemUserGridSettings.setSystemUserID(systemUserID);
				pdSystemUserWebGridSettings.create(systemUserGridSettings);
			}
		}
		catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public void saveForAllSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
		try {

			// see if a default record exists and update it, or else create it
			long defaultWebGridSettingId;

			defaultWebGridSettingId = pdDefaultWebGridSettings.findGridSettingsByPage(systemUserGridSettings.getComponent());
			DefaultWebGridSettings defaultWebGridSettings = new DefaultWebGridSettings();
			defaultWebGridSettings.setComponent(systemUserGridSettings.getComponent());
			defaultWebGridSettings.setValue(systemUserGridSettings.getValue());
			// An ID above 0 means a default for this component exists and is overwritten;
			// otherwise a new default is created.
			if (defaultWebGridSettingId > 0) {
				defaultWebGridSettings.setID(defaultWebGridSettingId);
				pdDefaultWebGridSettings.store(defaultWebGridSettings);
			}
			else {
				pdDefaultWebGridSettings.create(defaultWebGridSettings);
			}

			// update for ALL users
			pdSystemUserWebGridSettings.updateGridSettingsForAllUsers(systemUserGridSettings.getComponent(),
					systemUserGridSettings.getValue());
		}
		catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}


	public long storeFileLicenseIntoDatabase(String compressedLicense, String licenseFilename, String remark, boolean storeLicenseInfoEventIfNeeded)
			throws ServerArchipelException {
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());

		LicenseInfo licenseInfo = new LicenseInfo();

		// Names in format 0 get a yyyyMMddHHmm stamp before the extension. This relies on the name
		// containing a '.', since the last one marks where the stamp goes.
		if (LicenseUtils.getLicenseFileNameFormat(licenseFilename) == 0) {
			// insert a timestamp before the file extension
			String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(now);
			int position = licenseFilename.lastIndexOf('.');
			licenseFilename = licenseFilename.substring(0, position) + timestamp + licenseFilename.substring(position);
		}

		licenseInfo.setLicenseFilename(licenseFilename);
		licenseInfo.setCreationTimestamp(now);
		licenseInfo.setRemark(remark);
		licenseInfo.setCompressedLicense(compressedLicense);

		pdLicenseInfo.create(licenseInfo);

		if (storeLicenseInfoEventIfNeeded)
			storeLicenseInfoEventIfNeeded(licenseInfo);

		return licenseInfo.getID();
	}

	public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo)
			throws ServerArchipelException {
		ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
				appServerConfig.getPortNumber());
		// A server missing from the registry is looked up and logged as -1.
		long applicationServerID = (applicationServer != null ? applicationServer.getID() : -1);
		long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer
			(licenseInfo.getID(), applicationServerID);
		// An event is written only when this server's latest license differs from this one.
		// Re-activating the current license therefore adds no second event.
		if (pdLicenseInfoEvent.getLatestLicenseInfoID(applicationServerID) != licenseInfo.getID()) {
				ExceptionHandlerServer.addToLog("adding license " + licenseInfo.getLicenseFilename() +
						" to database with sequence number " + (sequenceNumber + 1) +
						" for application server " + applicationServerID, true);
				Timestamp now = Timestamp.valueOf(LocalDateTime.now());
				LicenseInfoEvent licenseInfoEvent = new LicenseInfoEvent();
				licenseInfoEvent.setLicenseInfo(licenseInfo);
				licenseInfoEvent.setApplicationServer(applicationServer);
				// The event gets the next number; for example, an existing 3 gives an event
				// numbered 4, while the method still returns 3.
				licenseInfoEvent.setSequenceNumber(sequenceNumber + 1);
				licenseInfoEvent.setActivationTimestamp(now);
				pdLicenseInfoEvent.create(licenseInfoEvent);
		}
		return sequenceNumber;
	}

	public LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException {
		DTOLicenseInfoEvent latestLicInfoKey = serverMgr.getLatestLicInfoKey();
		ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
				appServerConfig.getPortNumber());
		// The current server's ID is passed along with the latest license key so the query can
		// tell this server apart from the others.
		return pdLicenseInfo.getLatestLicenseOnOtherApplicationServers(latestLicInfoKey.getLicenseInfoID(),
				latestLicInfoKey.getSequenceNumber(), applicationServer.getID());
	}

	public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
		try {
			checkLicenseFileName(licenseInfo);
			String dialogs = serverMgr.getDialogs();
			String compressedLicense = licenseInfo.getCompressedLicense();
			// Passing null here means the uploaded name and content alone are used for decoding.
			String license = LicenseUtils.decodeLicense(licenseInfo.getLicenseFilename(), compressedLicense, null, ExceptionHandlerBase.getErrorLog());
			StringBuilder licenseToRemake = new StringBuilder();
			LicInfo licInfo = LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs,
                    serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting(), licenseToRemake);
			if (serverMgr.isEnvironmentCheck())
				serverMgr.checkEnvironment(licInfo);
			serverMgr.checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);

			LicInfo latestLicInfo = serverMgr.getLatestLicInfo();
			if (licInfo != null) {
				// A license that matches the latest one apart from its version counts as a
				// duplicate and is rejected.
				if (licInfo.equalsIgnoreVersion(latestLicInfo)) {
					throw new DuplicateLicenseException(licenseInfo.getLicenseFilename());
				}
				checkIfAppServerIsMissing(licInfo);
			}

			// store license to database
			String licenseFileName = licenseInfo.getLicenseFilename();
			ExceptionHandlerServer.addToLog("storing license " + licenseFileName + " from file to database", true);
			// Passing false means uploading stores the license row only; the activation event is
			// written when activateLicense runs.
			long licenseInfoID = storeFileLicenseIntoDatabase(licenseInfo.getCompressedLicense(), licenseFileName, licenseInfo.getRemark(), false);
			licenseInfo.setID(licenseInfoID);

            // compare the latest license with the uploaded one
			Main.getBean(LicenseComparator.class).compareLicenses(getLatestLicense(), licenseInfo);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	private static void checkLicenseFileName(LicenseInfo licenseInfo) throws InvalidLicenseException {
		if (!LicenseUtils.isCompressedLicenseFormat(licenseInfo.getLicenseFilename())) {
			throw new InvalidLicenseException("License filename should have format License_<EnvironmentStage>_<EnvironmentName>_<CustomerCode>_<YYYYMMDDhhmm>.ini !");
		}
	}

	private void checkIfAppServerIsMissing(LicInfo licInfo) throws ServerArchipelException {
		List<String> activeHardwareKeys = pdApplicationServer.getActiveApplicationServers();
		// removeAll changes the returned list in place, leaving only active servers whose hardware
		// key the license does not list.
		activeHardwareKeys.removeAll(licInfo.getHardwareKeys());

		// Any such server rejects the license, and all missing keys are named in the exception.
		if (!activeHardwareKeys.isEmpty()) {
			throw new ApplicationServerMissingFromLicense(String.join(", ", activeHardwareKeys));
		}
	}


	public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
		try {
			checkLicenseFileName(licenseInfo);
			String dialogs = serverMgr.getDialogs();
			String license = LicenseUtils.decodeLicense(licenseInfo.getLicenseFilename(), licenseInfo.getCompressedLicense(), null, ExceptionHandlerBase.getErrorLog());
			LicInfo licInfo = LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs, serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting());
			if (licInfo != null) {
				checkIfAppServerIsMissing(licInfo);
			}
			serverMgr.checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);

			// save to database
			ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
					appServerConfig.getPortNumber());
			long applicationServerID = (applicationServer != null ? applicationServer.getID() : -1);
			long licenseInfoID = licenseInfo.getID();
			long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer
				(licenseInfo.getID(), applicationServerID) + 1;

			// The license is registered with the server manager before the event row is written. A
			// failure in the write leaves it registered.
			serverMgr.addLicense(new DTOLicenseInfoEvent(licenseInfoID, sequenceNumber), licInfo);
			storeLicenseInfoEventIfNeeded(licenseInfo);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}


	public boolean validateLicense(String compressedLicense, String licenseFilename) throws ServerArchipelException {
		// An invalid file name returns false before any decoding is attempted.
		if (!LicenseUtils.validate(licenseFilename, true)) {
			return false;
		}
		try {
			String license = LicenseUtils.decodeLicense(licenseFilename, compressedLicense, null, ExceptionHandlerBase.getErrorLog());
			String dialogs = serverMgr.getDialogs();
			StringBuilder licenseToRemake = new StringBuilder();
			LicenseUtils.parseLicenseData(licenseFilename, license, dialogs, serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting(), licenseToRemake);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "The license does not have the correct format!");
			// Only ServerArchipelException reaches the caller; any other decode or parse failure
			// is logged and reported as false.
			if (e instanceof ServerArchipelException)
				throw (ServerArchipelException) e;
			return false;
		}
	}

	public HashMap<String, String> getModulesPerPlant(Plant plant) {
		HashMap<String, String> modulesPerPlant = new HashMap<>();
		LicInfo licInfo = serverMgr.getLatestLicInfo();
		// Plants are matched by code. If the latest license lists no such plant, an empty map is
		// returned.
		Optional<PlantInfo> result = licInfo.getPlants().stream().filter(plantInfo -> plantInfo.getCode().equals(plant.getCode())).findFirst();
		if (result.isPresent()) {
			result.get().getModuleList().forEach(module -> modulesPerPlant.put(module.getCode(), module.getValue()));
		}
		return modulesPerPlant;
	}

	public LicenseInfo getLatestLicense() throws ServerArchipelException {
		return pdLicenseInfo.getLatestLicense();
	}

	public List<LicenseInfoAdjustment> synchronizeLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) {
		return Main.getBean(LicenseComparator.class).compareLicenses(currentLicenseInfo,newLicenseInfo);
	}

	public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
		ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
				appServerConfig.getPortNumber());
		pdApplicationServer.updateApplicationServerHardwareKey(applicationServer.getID(), hardwareKey);
	}


	/**
	 * Get an instance of DialogUseLog for the form and add it to queue if it is opened and remove it from queue if it is closed
	 *
	 * @param currentSysUserID - user id
	 * @param register         - register in queue or remove from queue
	 * @param formName         - form name
	 * @param plantID          - plant id
	 * @param workstationID    - workstation id
	 * @return true if ok
	 */
	public boolean logDialogUse(long currentSysUserID, boolean register, String formName,
								long plantID, long workstationID) throws ServerArchipelException {
		try {
			// get instance of dialog
			Dialogs currentDialog = pdDialogs.getDialogForCode(formName);
			if (currentDialog == null) {
				ExceptionHandlerServer.addToLogOnly("Cannot find dialog with name " + formName);
				return false;
			}
			// construct key and check queue
			DialogUseLog dialogUseLog = new DialogUseLog(new Plant(plantID), new Workstation(workstationID), currentDialog);
			dialogUseLog.setSystemUserID(currentSysUserID);
			if (register) {
				// add to queue
				openDialogUse(dialogUseLog);
			} else { // remove from queue
				// Closing a dialog that was never registered is only logged, and the method still
				// returns true.
				if (dialogUse.containsKey(dialogUseLog.toDialogUseLogKey())) {
					closeDialogUse(dialogUseLog);
				} else {
					ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " +
							dialogUseLog + " without it previously being registered");
				}
			}
			return true;
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex);
			return false;
		}
	}


	/**
	 * Add the dialog use record to database and save it's id to queue
	 *
	 * @param dialogUseLog - dialog use log
	 */
	public void openDialogUse(DialogUseLog dialogUseLog) {
		try {
			DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
			LinkedList<DialogUseLogValue> dialogUseLogValueList = null;
			if (dialogUse.containsKey(dialogUseLogKey)) {
				dialogUseLogValueList = dialogUse.get(dialogUseLogKey);
			}
			if (dialogUseLogValueList == null) {
				dialogUseLogValueList = new LinkedList<>();
			}

			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			dialogUseLog.setOpenTimestamp(currentTimestamp);
			dialogUseLog.setLoggedDate(new Date(currentTimestamp.getTime()));

			// The database row is created first so its ID can be queued. If create throws, nothing
			// is added to the queue.
			long dialogUseLogID = pdDialogUseLog.create(dialogUseLog);
			DialogUseLogValue dialogUseLogValue = new DialogUseLogValue(dialogUseLogID, currentTimestamp);
			dialogUseLogValueList.add(dialogUseLogValue);
			// The put is needed when the list was newly created; for an existing list it re-stores
			// the same list.
			dialogUse.put(dialogUseLogKey, dialogUseLogValueList);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to register the dialog use: " + ex);
		}
	}

	/**
	 * Remove the use record from queue and set the close date
	 *
	 * @param dialogUseLog - dialog use log
	 */
	public void closeDialogUse(DialogUseLog dialogUseLog) {
		try {
			DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
			LinkedList<DialogUseLogValue> dialogUseLogValueList = dialogUse.get(dialogUseLogKey);
			if (dialogUseLogValueList == null || dialogUseLogValueList.isEmpty()) {
				ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " +
						dialogUseLog + " without it previously being registered");
				return;
			}
			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			DialogUseLogValue dialogUseLogValue = null;
			for (DialogUseLogValue currentDialogUseLogValue : dialogUseLogValueList) {
				// Prefers an entry whose open date compares equal to today's date, so a close
				// pairs with an open from the same day where one exists.
				if (ABSDateUtils.compareSQLDates(new Date(currentDialogUseLogValue.getOpenTimestamp().getTime()),
						new Date(currentTimestamp.getTime())) == 0) {
					dialogUseLogValue = currentDialogUseLogValue;
					break;
				}
			}
			if (dialogUseLogValue == null) {
				// With no same-day entry, the first entry in the list is closed. That is the
				// earliest open still pending, because opens are appended in order.
				dialogUseLogValue = dialogUseLogValueList.get(0);
			}
			dialogUseLog.setID(dialogUseLogValue.getID());
			pdDialogUseLog.loadInfo(dialogUseLog);
			dialogUseLog.setCloseTimestamp(currentTimestamp);
			pdDialogUseLog.store(dialogUseLog);
			// The entry leaves the queue only after the close time is stored. If loadInfo or store
			// throws, it stays queued for a later close.
			dialogUseLogValueList.remove(dialogUseLogValue);
			dialogUse.put(dialogUseLogKey, dialogUseLogValueList);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to unregister the dialog use: " + ex);
		}
	}


	public EmailSetting getEmailSettingsForPlantAndDocType(long plantID, int docType) throws ServerArchipelException {
		ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
		return absEmailUtil.getEmailSettingsForPlantAndDocType(plantID, docType);
	}

	/**
	 * Marks the plant's pending contacts as closed and writes the result to the process log.
	 *
	 * @param plantProcess - represents the job that is currently beeing executed
	 * @throws ServerArchipelException - errors are logged
	 */

	public void markContactsAsClosed(PlantProcess plantProcess) throws ServerArchipelException {
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		int numberOfContactsNotUpdated = 0;
		ScheduledProcessLogFile log = null;

		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());

		// A job ID goes to the log file only when a destination is configured (above -1) and it is
		// not 1. Otherwise -1 is passed.
		if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
			if (plantProcess.getAbsLogProcessJob() != null) {
				absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
			}
		}
		// Width of the dashed separator lines written above and below the contact rows.
		int insertLength = 106;
		try {
			log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
			log.addMessageLinePlusNewLine("");

			// A process without a user runs as user 1. That ID is used both for the name lookup
			// and for stamping each contact.
			if (plantProcess.getSystemUserID() == 0)
				plantProcess.setSystemUserID(1);

			List<ContactDetailsForUpdate> contactsThatWillBeMarkedAsClosed = pdContact.getContactsThatWillBeMarkedAsClosed(plantProcess.getPlant().getID());

			ContactResolution contactResolution = pdContactResolution.getDefaultContactResolution();
			String systemUserName = pdSysUserProfile.getUserNameByID(plantProcess.getSystemUserID());
			log.addMessageLinePlusNewLine(getResourceBundle().getString("msgClosedContacts"));
			log.addMessageLinePlusNewLine(getMessageHeaderForContactCloseProcess());
			log.addMessageLinePlusNewLine(ABSStringUtils.rightPad("", insertLength, '-'));

			for (ContactDetailsForUpdate contact : contactsThatWillBeMarkedAsClosed) {
				// The default resolution fills in only contacts without one (ID 0), and only if a
				// default exists.
				if (contact.getContactResolutionID() == 0 && contactResolution != null) {
					contact.setContactResolutionID(contactResolution.getID());
					contact.setContactResolutionDescription(contactResolution.getDescription());
				}
				contact.setSystemUserName(systemUserName);
				contact.setSystemUserID(plantProcess.getSystemUserID());
				//Write into log record for each record, is contact closed (processed) or not (error)
				try {
					pdContact.processAutoCloseContact(contact);
					log.addLineContactUpdate(contact, getResourceBundle().getString("msgCloseContactsClosedStatus"));
				} catch (ServerArchipelException e) {
					numberOfContactsNotUpdated++;
					contact.setContactResolutionDescription(getResourceBundle().getString("msgCloseContactsError"));
					log.addLineContactUpdate(contact, getDatabaseErrorCode(e.getOriginalMessage()));
				}
			}
			log.addMessageLinePlusNewLine(ABSStringUtils.rightPad("", insertLength, '-'));
			// Closed is the list size minus failures; for example, 10 contacts with 2 failures log
			// 8 closed and 2 errors.
			log.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsTotalClosed"), 15, ' ') + (contactsThatWillBeMarkedAsClosed.size() - numberOfContactsNotUpdated));
			log.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsTotalErrors"), 15, ' ') + numberOfContactsNotUpdated);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The log is ended even after a failure. An error while ending it is handled here so
			// it does not replace the earlier one.
			try {
				if (log != null)
					log.end();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
