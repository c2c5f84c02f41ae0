/*
 * Service-layer facade for plant configuration data: system settings, workstations, serial and
 * COM-port devices, unique-ID ranges, printers and form print setups, PLC and UHF reader setups,
 * peak-user statistics and some server values. Almost every method hands off to one data-access
 * field. Single-object reads build an instance holding only the key, let the data layer load into
 * it, and return that same object. Writes carry doCommit = true, while reads rely on the
 * class-level transactional annotation. A few methods add their own steps: a settings-list refresh
 * after storing, a day total merged into count info, and per-reader loading of UHF readers.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.SignalLightsPosition;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDComportConfiguration;
import obvatia.dal.applicationaccess.PDFormPrintConfiguration;
import obvatia.dal.applicationaccess.PDPeakUsers;
import obvatia.dal.applicationaccess.PDPrinterPerWorkstation;
import obvatia.dal.applicationaccess.PDSerialDevice;
import obvatia.dal.applicationaccess.PDSettingGroup;
import obvatia.dal.applicationaccess.PDSystemSetting;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.PDWorkstationPLCConfig;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDScan;
import obvatia.dal.uhf.PDUhfReaderConfiguration;
import obvatia.dal.uhf.PDWorkstationUHFReader;
import obvatia.dto.applicationaccess.WorkstationDetailsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.ftp.AbsSftpException;
import obvatia.ftp.SftpUtils;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ConfigurationMgr extends GenericManager implements IConfigurationMgr {

	private PDSystemSetting pdSystemSetting;
	private PDSettingGroup pdSettingGroup;
	private PDWorkstation pdWorkstation;
	private PDComportConfiguration pdComportConfiguration;
	private PDSerialDevice pdSerialDevice;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDPeakUsers pdPeakUsers;
	private PDLanguage pdLanguage;
	private PDApplicationServer pdApplicationServer;
	private PDFormPrintConfiguration pdFormPrintConfiguration;
	private PDPrinterPerWorkstation pdPrinterPerWorkstation;
	private PDBusinessUnit pdBusinessUnit;
	private PDScan pdScan;
	private PDWorkstationPLCConfig pdWorkstationPLCConfig;
	private PDWorkstationUHFReader pdWorkstationUHFReader;
	private PDUhfReaderConfiguration pdUHFReaderConfiguration;
	private ServerMgr serverMgr;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private ConfigurationService configurationService;

	@Override
	public List<SettingGroup> getAllSettingGroups() throws ServerArchipelException {
		return pdSettingGroup.getSettingCollection();
	}

	/**
	 * Plant and name together form the lookup key; load fills the rest of the same object, which
	 * is what gets returned.
	 */
	@Override
	public PersistentObject getSystemSetting(long plantID, String settingName) throws ServerArchipelException {
		SystemSetting ss = new SystemSetting();
		ss.setPlant(new Plant(plantID));
		ss.setName(settingName);
		pdSystemSetting.load(ss);
		return ss;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSystemSetting(SystemSetting systemSetting) throws ServerArchipelException {
		// Storing comes first, so if the store throws, the in-memory settings list is never
		// updated with a value the database did not take.
		pdSystemSetting.store(systemSetting);
		systemSettingsAndModulesMgr.updateSystemSettingsList(systemSetting);
	}

	@Override
	public List<SystemSetting> getAllSystemSettings(long plantID, String groupName, String name,
													boolean shouldExcludeCurrentPlant) throws ServerArchipelException {
		return pdSystemSetting.getSystemSettingCollection(plantID, groupName, name, shouldExcludeCurrentPlant);
	}

	@Override
	public PersistentObject getWorkstation(long id) throws ServerArchipelException {
		// Same load-into-key-object pattern as getSystemSetting, keyed by ID only.
		Workstation ws = new Workstation(id);
		pdWorkstation.load(ws);
		return ws;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addWorkstation(Workstation obj) throws ServerArchipelException {
		return pdWorkstation.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateWorkstation(Workstation obj) throws ServerArchipelException {
		pdWorkstation.store(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteWorkstation(long id) throws ServerArchipelException {
		pdWorkstation.remove(id);

	}

	@Override
	public List<Workstation> getAllWorkstations(SelectionCriteria sc) throws ServerArchipelException {
		// Object caching for the current transaction is switched on before the list query;
		// getAllSerialDevices and getAllUniqueIdConfigurations do the same, while the combo-box
		// and other list queries do not.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdWorkstation.getCollection(sc);
	}

	@Override
	public String getCompanyShortName() {
		return databaseSettingsCache.getCompanyShortName();
	}

	@Override
	public long getGarmentDispenserLicenses(String plantCode) throws ServerArchipelException {
		return serverMgr.getGarmentDispenserLicenses(plantCode);
	}

	@Override
	public PersistentObject getComportConfiguration(long id) throws ServerArchipelException {
		ComportConfiguration cc = new ComportConfiguration(id);
		pdComportConfiguration.load(cc);
		return cc;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addComportConfiguration(ComportConfiguration obj) throws ServerArchipelException {
		return pdComportConfiguration.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateComportConfiguration(ComportConfiguration obj) throws ServerArchipelException {
		pdComportConfiguration.store(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteComportConfiguration(long id) throws ServerArchipelException {
		pdComportConfiguration.remove(id);
	}

	@Override
	public PersistentObject getSerialDevice(long id) throws ServerArchipelException {
		SerialDevice sd = new SerialDevice(id);
		pdSerialDevice.load(sd);
		return sd;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addSerialDevice(SerialDevice obj) throws ServerArchipelException {
		return pdSerialDevice.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSerialDevice(SerialDevice obj) throws ServerArchipelException {
		pdSerialDevice.store(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteSerialDevice(long id) throws ServerArchipelException {
		pdSerialDevice.remove(id);
	}

	@Override
	public List<SerialDevice> getAllSerialDevices(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdSerialDevice.getCollection(sc);
	}

	public String getCompanyCodeAndLanguage() throws ServerArchipelException {
		return databaseSettingsCache.getCompanyCodeAndLanguage();
	}

	@Override
	public Workstation getWorkstation(String code) throws ServerArchipelException {
		// Defaults searchSettingsByComputerName to false, so a plain code lookup uses only the
		// data layer's non-computer-name search.
		return getWorkstation(code, false);
	}

	@Override
	public Workstation getWorkstation(String code, boolean searchSettingsByComputerName) throws ServerArchipelException {
		return pdWorkstation.getWorkstation(code, searchSettingsByComputerName);
	}

	@Override
	public List<SignalLightsPosition> getSignalsComponentsPerCurrentWS() throws ServerArchipelException {
		// With no session this returns null rather than an empty list, so callers must check for
		// null; otherwise it uses the session's workstation ID.
		return getSession() != null ? getSignalsComponentsPerWS(getSession().getWorkstationID()) : null;
	}

	@Override
	public List<SignalLightsPosition> getSignalsComponentsPerWS(long workstationID) throws ServerArchipelException {
		return pdWorkstation.getSignalsComponentsPerWS(workstationID);
	}

	@Override
	public PersistentObject getUniqueIdConfiguration(long id) throws ServerArchipelException {
		UniqueIdConfiguration cc = new UniqueIdConfiguration(id);
		pdUniqueIdConfiguration.load(cc);
		return cc;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addUniqueIdConfiguration(UniqueIdConfiguration obj) throws ServerArchipelException {
		return pdUniqueIdConfiguration.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateUniqueIdConfiguration(UniqueIdConfiguration obj) throws ServerArchipelException {
		pdUniqueIdConfiguration.store(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteUniqueIdConfiguration(long id) throws ServerArchipelException {
		pdUniqueIdConfiguration.remove(id);
	}

	@Override
	public List<UniqueIdConfiguration> getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdUniqueIdConfiguration.getCollection(sc);
	}

	@Override
	public List<UniqueIdConfiguration> checkOverlapMinMaxRanges(long id, long bu_id, String minValue, String maxValue, int type)
			throws ServerArchipelException {
		return pdUniqueIdConfiguration.checkOverlapMinMaxRanges(id, bu_id, minValue, maxValue, type);
	}

	@Override
	public boolean existsRangesOverlapForType(long id, String minValue, String maxValue, int type) throws ServerArchipelException {
		return pdUniqueIdConfiguration.existsRangesOverlapForType(id, minValue, maxValue, type);
	}

	@Override
	public List<Integer> getAllDistinctIDLengths(long plant_id, int type) throws ServerArchipelException {
		return pdUniqueIdConfiguration.getAllDistinctIDLengths(plant_id, type);
	}

	@SuppressWarnings("cast")
	@Override
	public ArrayList<Integer> getAllDistinctIDLengths(long plantID, int type, Boolean generateIDCodes) throws ServerArchipelException {
		return pdUniqueIdConfiguration.getAllDistinctIDLengths(plantID, type, generateIDCodes);
	}

	@Override
	public CountInfo getCountInfoForResidentials(long workStationID, int type) throws ServerArchipelException {
		return pdWorkstation.getCountInfo(workStationID);
	}

	@Override
	public CountInfo getCountInfo(long workStationID, int type) throws ServerArchipelException {
		CountInfo countInfo = pdWorkstation.getCountInfo(workStationID);
		// Adds the scan day total to the workstation counts, passing 0 in the customer position
		// where getDayTotalPerCustomer passes a real customer ID.
		countInfo.setDayTotal(pdScan.getDayTotal(type, 0L));
		return countInfo;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateCountInfo(CountInfo countInfo) throws ServerArchipelException {
		pdWorkstation.updateCountInfo(countInfo);
	}

	@Override
	public List<PeakUsers> getPeakUsers(String serverName, int serverPort, long ldateFrom) throws ServerArchipelException {
		// The long start date is turned into a date by ABSDateUtils before the query;
		// getHistoryPeakUsers converts its argument the same way.
		return pdPeakUsers.getPeakUsers(serverName, serverPort, ABSDateUtils.fromLongToDate(ldateFrom));
	}

	@Override
	public PersistentObject getCurrentPeakUsers(String serverName, int serverPort) throws ServerArchipelException {
		return pdPeakUsers.getCurrentPeakUsers(serverName, serverPort);
	}

	@Override
	public List<ApplicationServer> getAllActiveApplicationServers() throws ServerArchipelException {
		// Builds a one-condition filter on ACTIVE equal to "Y"; the numeric relation and boolean
		// operator codes are those defined by SelectionCriteria.
		SelectionCriteria sc = new SelectionCriteria();
		SelectionCriteria.ConditionObject co = new SelectionCriteria.ConditionObject();
		co.setField("ACTIVE");
		co.setRelOperator(1);
		co.setValue("Y");
		co.setBoolOperator(9);
		sc.addCondition(co);
		return pdApplicationServer.getCollection(sc);
	}

	@Override
	public String getDBSid() {
		return serverMgr.getDBSid();
	}

	@Override
	public String getDBUser() {
		return serverMgr.getDBUser();
	}

	@Override
	public Language getDefaultLanguageForMenu() throws ServerArchipelException {
		// The combined company-code-and-language string has its first three characters dropped and
		// the remainder used as the language code. For example, "XYZen" gives "en". A string
		// shorter than three characters makes substring throw.
		String code = getCompanyCodeAndLanguage().substring(3);
		return pdLanguage.getDefaultLanguageForMenu(code);
	}

	@Override
	public List<FormPrintConfiguration> getAllFormPrintConfigurations(long workstationID) throws ServerArchipelException {
		return pdFormPrintConfiguration.loadAll(workstationID);
	}

	@Override
	public PersistentObject getFormPrintConfiguration(long formPrintConfigurationID) throws ServerArchipelException {
		FormPrintConfiguration fpc = new FormPrintConfiguration(formPrintConfigurationID);
		pdFormPrintConfiguration.load(fpc);
		return fpc;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addFormPrintConfiguration(FormPrintConfiguration obj) throws ServerArchipelException {
		return pdFormPrintConfiguration.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateFormPrintConfiguration(FormPrintConfiguration obj) throws ServerArchipelException {
		pdFormPrintConfiguration.store(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteFormPrintConfiguration(long id) throws ServerArchipelException {
		pdFormPrintConfiguration.remove(id);
	}

	@Override
	public PersistentObject getPrinterPerWorkstation(long id) throws ServerArchipelException {
		PrinterPerWorkstation pw = new PrinterPerWorkstation(id);
		pdPrinterPerWorkstation.load(pw);
		return pw;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addPrinterPerWorkstation(PrinterPerWorkstation obj) throws ServerArchipelException {
		return pdPrinterPerWorkstation.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updatePrinterPerWorkstation(PrinterPerWorkstation obj) throws ServerArchipelException {
		pdPrinterPerWorkstation.store(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deletePrinterPerWorkstation(long id) throws ServerArchipelException {
		pdPrinterPerWorkstation.remove(id);
	}

	@Override
	public List<PrinterPerWorkstation> getAllPrinterPerWorkstation(long workstationID) throws ServerArchipelException {
		return pdPrinterPerWorkstation.loadAll(workstationID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException {
		return pdBusinessUnit.getNextBatchNrInscan(businessUnitID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void copySystemSettings(Plant sourcePlant, Plant destinationPlant, boolean excludePathSettings) throws ServerArchipelException {
		// Only the plant IDs are passed on, so neither plant may be null; insertSystemSettings
		// below follows the same rule with a different data-layer operation.
		pdSystemSetting.copySystemSettings(sourcePlant.getID(), destinationPlant.getID(), excludePathSettings);
	}

	@Override
	public long getDayTotalPerCustomer(long customerID, int type) throws ServerArchipelException {
		return pdScan.getDayTotal(type, customerID);
	}

	@Override
	public List<PeakUsers> getActualPeakUsers() throws ServerArchipelException {
		return pdPeakUsers.getActualPeakUsers();
	}

	@Override
	public List<PeakUsers> getHistoryPeakUsers(long date) throws ServerArchipelException {
		return pdPeakUsers.getHistoryPeakUsers(ABSDateUtils.fromLongToDate(date));
	}

	@Override
	public List<Integer> getDataForLicenseScreen() throws ServerArchipelException {
		return pdPeakUsers.getDataForLicenseScreen();
	}

	@Override
	public List<Workstation> getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		return pdWorkstation.getAllWorkstationsForComboBox(sc);
	}

	@Override
	public FormPrintConfiguration getFormPrintConfigurationForWorkStation(long wsID, String dialogCode) throws ServerArchipelException {
		return pdFormPrintConfiguration.getFormPrintConfigurationForWorkStation(wsID, dialogCode);
	}

	@Override
	public void testSftpConnection(String host, int port, String sftpUsername, String sftpPassword) throws ServerArchipelException {
		// Only AbsSftpException is wrapped, with its message and cause kept; other runtime
		// exceptions pass through unchanged.
		try {
			SftpUtils.testConnection(host, port, sftpUsername, sftpPassword);
		} catch (AbsSftpException ex) {
			throw new ServerArchipelException(ex.getMessage(), ex);
		}
	}

	@Override
	public int getModeForAssignChipScan(long buID, int packageType) throws ServerArchipelException {
		return pdUniqueIdConfiguration.getModeForAssignChipScan(buID, packageType);
	}

	@Override
	public int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException {
		return pdWorkstation.getNoOfWorkstationsWithPaterNoster(plantID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addWorkstationPLCConfig(WorkstationPLCConfig obj) throws ServerArchipelException {
		return pdWorkstationPLCConfig.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateWorkstationPLCConfig(WorkstationPLCConfig obj) throws ServerArchipelException {
		pdWorkstationPLCConfig.store(obj);
	}

	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public String getClientGoogleApiKey() {
		return serverMgr.getClientGoogleApiKey();
	}

	@Override
	public List<WorkstationUHFReader> getAllWorkstationUHFReaders(Workstation w) throws ServerArchipelException {
		// The readers are listed first, then each one is loaded in full along with its reader
		// configuration. That means one data-layer call for the list plus two per reader. Each
		// reader must come back with a non-null configuration object for the second load to work.
		// An empty list is returned as is.
		List<WorkstationUHFReader> readers = pdWorkstationUHFReader.loadAll(w.getID());
		for (WorkstationUHFReader r : readers) {
			pdWorkstationUHFReader.load(r);
			pdUHFReaderConfiguration.load(r.getUhfReaderConfiguration());
		}
		return readers;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void insertSystemSettings(Plant sourcePlant, Plant destinationPlant, boolean excludePathSettings) throws ServerArchipelException {
		pdSystemSetting.insertSystemSettings(sourcePlant.getID(), destinationPlant.getID(), excludePathSettings);
	}

	@Override
	public List<Workstation> getServicedWorkstations(long localPrinServerID) throws ServerArchipelException {
		return pdWorkstation.getServicedWorkstations(localPrinServerID);
	}

	@Override
	public WorkstationDetailsDTO getWorkstationForScreen(long id) throws ServerArchipelException {
		// The only method that hands off to ConfigurationService rather than to a data-access
		// object; it builds the DTO used by the workstation screen.
		return configurationService.getWorkstationForScreen(id);
	}

	@Override
	public ArrayList<Integer> getAllDistinctIDLengthsForLaundryBag(int packageType) throws ServerArchipelException {
		// The laundry-bag variant takes only a package type, with no plant or business-unit filter
		// passed.
		return pdUniqueIdConfiguration.getAllDistinctIDLengthsForLaundryBag(packageType);
	}
}
