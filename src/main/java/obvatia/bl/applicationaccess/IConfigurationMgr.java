/*
 * Declares the configuration operations for system settings per plant, workstations and their
 * serial and COM-port devices, printers and form-print setup, unique-id ranges, count info, peak
 * users and application servers. Most methods declare ServerArchipelException. getDBSid, getDBUser
 * and getClientGoogleApiKey do not, so callers need no try block for them. Lookups by id often
 * return the general PersistentObject type, while add and update take the concrete class, so
 * callers downcast what they load.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.SignalLightsPosition;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dto.applicationaccess.WorkstationDetailsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** What ConfigurationMgr offers its callers. */
public interface IConfigurationMgr {

	List<SettingGroup> getAllSettingGroups() throws ServerArchipelException;

	/**
	 * Keyed by plant id and setting name. It returns PersistentObject, while updateSystemSetting
	 * takes a SystemSetting, so the result must be cast before it is updated.
	 */
	PersistentObject getSystemSetting(long plantID, String settingName) throws ServerArchipelException;

	void updateSystemSetting(SystemSetting systemSetting) throws ServerArchipelException;

	/**
	 * The boolean shouldExcludeCurrentPlant comes after three filter values.
	 */
	List<SystemSetting> getAllSystemSettings(long plantID, String groupName, String name, boolean shouldExcludeCurrentPlant) throws ServerArchipelException;

	/**
	 * Three overloads chosen by argument type: a long id returns PersistentObject, while the
	 * String code overloads below return Workstation, one of them with the
	 * searchSettingsByComputerName flag added.
	 */
	PersistentObject getWorkstation(long id) throws ServerArchipelException;

	/**
	 * Each add here returns a long, while update returns nothing and delete takes just a long id.
	 * The same pattern repeats for comport configurations, serial devices, unique-id
	 * configurations, form-print configurations and printers per workstation.
	 */
	long addWorkstation(Workstation obj) throws ServerArchipelException;

	void updateWorkstation(Workstation obj) throws ServerArchipelException;

	void deleteWorkstation(long id) throws ServerArchipelException;

	List<Workstation> getAllWorkstations(SelectionCriteria sc) throws ServerArchipelException;

	String getCompanyShortName() throws ServerArchipelException;

	long getGarmentDispenserLicenses(String plantCode) throws ServerArchipelException;

	PersistentObject getComportConfiguration(long id) throws ServerArchipelException;

	long addComportConfiguration(ComportConfiguration obj) throws ServerArchipelException;

	void updateComportConfiguration(ComportConfiguration obj) throws ServerArchipelException;

	void deleteComportConfiguration(long id) throws ServerArchipelException;

	PersistentObject getSerialDevice(long id) throws ServerArchipelException;

	long addSerialDevice(SerialDevice obj) throws ServerArchipelException;

	void updateSerialDevice(SerialDevice obj) throws ServerArchipelException;

	void deleteSerialDevice(long id) throws ServerArchipelException;

	List<SerialDevice> getAllSerialDevices(SelectionCriteria sc) throws ServerArchipelException;

	Workstation getWorkstation(String code) throws ServerArchipelException;

	Workstation getWorkstation(String code, boolean searchSettingsByComputerName) throws ServerArchipelException;

	List<SignalLightsPosition> getSignalsComponentsPerCurrentWS() throws ServerArchipelException;

	List<SignalLightsPosition> getSignalsComponentsPerWS(long workstationID) throws ServerArchipelException;

	PersistentObject getUniqueIdConfiguration(long id) throws ServerArchipelException;

	long addUniqueIdConfiguration(UniqueIdConfiguration obj) throws ServerArchipelException;

	void updateUniqueIdConfiguration(UniqueIdConfiguration obj) throws ServerArchipelException;

	void deleteUniqueIdConfiguration(long id) throws ServerArchipelException;

	List<UniqueIdConfiguration> getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * min and max are passed as Strings, so the implementation sets how they compare.
	 * existsRangesOverlapForType below takes no business-unit id and returns only a boolean.
	 */
	List<UniqueIdConfiguration> checkOverlapMinMaxRanges(long id, long bu_id, String minValue, String maxValue, int type) throws ServerArchipelException;

	boolean existsRangesOverlapForType(long id, String minValue, String maxValue, int type) throws ServerArchipelException;

	List<Integer> getAllDistinctIDLengths(long plant_id, int type) throws ServerArchipelException;

	/**
	 * Differs from the two-argument overload by a boxed Boolean, which can also be null, and by
	 * returning the concrete ArrayList. A call such as getAllDistinctIDLengths(1L, 2, null) can
	 * only match this overload.
	 */
	ArrayList<Integer> getAllDistinctIDLengths(long plantID, int type, Boolean generateIDCodes) throws ServerArchipelException;

	/**
	 * getCountInfoForResidentials and getCountInfo share their parameters. updateCountInfo takes
	 * the CountInfo object back.
	 */
	CountInfo getCountInfoForResidentials(long workStationID, int type) throws ServerArchipelException;

	CountInfo getCountInfo(long workStationID, int type) throws ServerArchipelException;

	void updateCountInfo(CountInfo countInfo) throws ServerArchipelException;

	/**
	 * The start date is a long, as it is in getHistoryPeakUsers.
	 */
	List<PeakUsers> getPeakUsers(String serverName, int serverPort, long ldateFrom) throws ServerArchipelException;

	PersistentObject getCurrentPeakUsers(String serverName, int serverPort) throws ServerArchipelException;

	List<ApplicationServer> getAllActiveApplicationServers() throws ServerArchipelException;

	/**
	 * getDBSid and getDBUser declare no checked exception.
	 */
	String getDBSid();

	String getDBUser();

	Language getDefaultLanguageForMenu() throws ServerArchipelException;

	List<FormPrintConfiguration> getAllFormPrintConfigurations(long workstationID) throws ServerArchipelException;

	PersistentObject getFormPrintConfiguration(long formPrintConfigurationID) throws ServerArchipelException;

	long addFormPrintConfiguration(FormPrintConfiguration obj) throws ServerArchipelException;

	void updateFormPrintConfiguration(FormPrintConfiguration obj) throws ServerArchipelException;

	void deleteFormPrintConfiguration(long id) throws ServerArchipelException;

	PersistentObject getPrinterPerWorkstation(long id) throws ServerArchipelException;

	long addPrinterPerWorkstation(PrinterPerWorkstation obj) throws ServerArchipelException;

	void updatePrinterPerWorkstation(PrinterPerWorkstation obj) throws ServerArchipelException;

	void deletePrinterPerWorkstation(long id) throws ServerArchipelException;

	List<PrinterPerWorkstation> getAllPrinterPerWorkstation(long workstationID) throws ServerArchipelException;

	String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException;

	/**
	 * Has the same parameters as insertSystemSettings, so the method name alone picks which
	 * operation runs. Source and destination are both Plant, so swapping them still compiles.
	 */
	void copySystemSettings(Plant sourcePlant, Plant destinationPlant, boolean excludePathSettings) throws ServerArchipelException;

	long getDayTotalPerCustomer(long customerID, int type) throws ServerArchipelException;

	List<PeakUsers> getActualPeakUsers() throws ServerArchipelException;

	List<PeakUsers> getHistoryPeakUsers(long date) throws ServerArchipelException;

	List<Integer> getDataForLicenseScreen() throws ServerArchipelException;

	List<Workstation> getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException;

	FormPrintConfiguration getFormPrintConfigurationForWorkStation(long wsID, String dialogCode) throws ServerArchipelException;

	/**
	 * Returns nothing, so a successful test is shown only by the call returning without a
	 * ServerArchipelException.
	 */
	void testSftpConnection(String host, int port, String sftpUsername, String sftpPassword) throws ServerArchipelException;

	int getModeForAssignChipScan(long buID, int packageType) throws ServerArchipelException;

	int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException;

	/**
	 * PLC configurations only have add and update here. The add returns a long.
	 */
	long addWorkstationPLCConfig(WorkstationPLCConfig obj) throws ServerArchipelException;

	void updateWorkstationPLCConfig(WorkstationPLCConfig obj) throws ServerArchipelException;

	/**
	 * Declares no checked exception.
	 */
	String getClientGoogleApiKey();

	List<WorkstationUHFReader> getAllWorkstationUHFReaders(Workstation w) throws ServerArchipelException;

	void insertSystemSettings(Plant sourcePlant, Plant destinationPlant, boolean excludePathSettings) throws ServerArchipelException;

	List<Workstation> getServicedWorkstations(long localPrinServerID) throws ServerArchipelException;

	/**
	 * Returns a WorkstationDetailsDTO rather than the Workstation entity that the getWorkstation
	 * overloads give.
	 */
	WorkstationDetailsDTO getWorkstationForScreen(long id) throws ServerArchipelException;

	ArrayList<Integer> getAllDistinctIDLengthsForLaundryBag(int packageType) throws ServerArchipelException;

}
