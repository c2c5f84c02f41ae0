/*
 * Handles the server side of UHF concentrators: it records each concentrator's host and port
 * before returning its configuration, stores scanned tags into multi-read scan batches and then
 * runs the batch procedure, reports when a plant has more concentrators than its UHFREADER module
 * value, and tracks reader status changes and sends a notification on those changes. Steps that
 * must commit on their own are separate methods annotated REQUIRES_NEW or doCommit, and they are
 * called through runThroughProxy instead of a plain this-call. A plain self-call in a Spring bean
 * skips the proxy that applies those annotations.
 */
package obvatia.bl.uhf;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.message.MessageUhfConcentratorService;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.ScanService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.dal.uhf.PDUHFTagFilter;
import obvatia.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.MultiReadScanBatchResponseDTO;
import obvatia.dto.uhfconcentrator.ScannedItemsDTO;
import obvatia.dto.uhfconcentrator.TagFilterListDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class UHFConcentratorMgr extends GenericManager implements IUHFConcentratorMgr {

	@Autowired
	private UHFConcetratorService uhfConcentratorService;
	@Autowired
	private ScanService scanService;
	@Autowired
	private UhfService uhfService;
	@Autowired
	private PDMultiReadScanBatch pdMultiReadScanBatch;
	@Autowired
	private PDUHFReaderStatus pdUHFReaderStatus;
	@Autowired
	private PDUHFTagFilter pdUhfTagFilter;
	@Autowired
	private PDUHFConcentrator pdUHFConcentrator;
	@Autowired
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public UhfConcentratorConfigurationResponseDTO getUhfConcentratorConfiguration(final ConcentratorRequestDTO dto)
			throws ServerArchipelException {
		// The host and port are stored in their own REQUIRES_NEW transaction before the
		// configuration is read, so the update is committed even if building the configuration
		// response fails.
		this.runThroughProxy(this).updateUhfConcentratorHostNameAndPort(dto.getCode(), dto.getHostName(),
				dto.getPort());
		return this.uhfConcentratorService.getUhfConcentratorConfiguration(dto);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateUhfConcentratorHostNameAndPort(final String uhfConcentratorCode, final String hostName,
			final int port) throws ServerArchipelException {
		this.pdUHFConcentrator.updateHostNameAndPort(uhfConcentratorCode, hostName, port);
	}

	@Override
	public MultiReadScanBatchResponseDTO createMultiReadScanBatch(final MultiReadScanBatch multiReadScanBatch)
			throws ServerArchipelException {
		return new MultiReadScanBatchResponseDTO(pdMultiReadScanBatch.create(multiReadScanBatch));
	}

	@Override
	public void deleteMultiReadScanBatch(long multiReadScanBatchID) throws ServerArchipelException {
		pdMultiReadScanBatch.remove(multiReadScanBatchID);
	}

	@Override
	public void registerScannedItems(final ScannedItemsDTO scannedItemsDTO) throws ServerArchipelException {
		// Each scanned item is written in its own committed call, and only after the whole loop
		// does the batch procedure run over the batch and sub-batch pair. Any result above zero is
		// only logged with the number; the caller gets no exception.
		final long batchID = scannedItemsDTO.getBatchID();
		final int subBatchNr = scannedItemsDTO.getSubBatchNr();
		for (final UniqueItemDTO item : scannedItemsDTO.getItemsScanned()) {
			this.runThroughProxy(this).createMultiReadScanBatchContentUnattended(batchID, subBatchNr, item);
		}
		final int res = doMultiReadProcedureUnattended(batchID, subBatchNr);
		if (res > 0) {
			ExceptionHandlerServer.handleWithLogOnly(
					new Exception("Problem when calling procedure from pack_multiread"),
					"Problem when calling procedure from pack_multiread. Result " + res);
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createMultiReadScanBatchContentUnattended(long batchID, int subBatchNr, UniqueItemDTO item) {
		// Container tags are stored by their id code alone; every other item is passed whole to
		// the unattended scan path.
		if (item.isContainerTag()) {
			this.scanService.createMultiReadScanBatchContentKnt(batchID, subBatchNr, item.getIdCode());
		} else {
			this.scanService.createMultiReadScanBatchUnattended(batchID, subBatchNr, item);
		}
	}

	@AbsTransactional(doCommit = true)
	public int doMultiReadProcedureUnattended(long batchID, int subBatchNumber) throws ServerArchipelException {
		return pdMultiReadScanBatch.doMultiReadProcedureUnattended(batchID, subBatchNumber);
	}

	@Override
	public LicenseCheckerUHFConcentratorDTO getConcentratorLicenseExceedingInfo(final String plantCode)
			throws ServerArchipelException {
		// Returns null when the plant has no UHFREADER module value, and also when the stored
		// concentrator count is within that value. A non-numeric module value makes
		// Integer.parseInt throw NumberFormatException. Example: 5 concentrators on the database
		// and a module value of 3 give exceeded 2 and max 3.
		if (!this.systemSettingsAndModulesMgr.getModuleValueForPlant(plantCode, ABSModules.UHFREADER).isEmpty()) {
			final int numberOfConcentratorOnDB = this.pdUHFConcentrator.getNumberOfConcentratorOnPlant(plantCode);
			final int numberOfConcentratorOnLicense = Integer.parseInt(
					this.systemSettingsAndModulesMgr.getModuleValueForPlant(plantCode, ABSModules.UHFREADER));
			if (numberOfConcentratorOnDB > numberOfConcentratorOnLicense) {
				final LicenseCheckerUHFConcentratorDTO licenceCheckerValues = new LicenseCheckerUHFConcentratorDTO();
				licenceCheckerValues.setLicenseExceededValue(numberOfConcentratorOnDB - numberOfConcentratorOnLicense);
				licenceCheckerValues.setLicenseMaxValue(numberOfConcentratorOnLicense);
				return licenceCheckerValues;
			}

		}
		return null;
	}

	public void updateStatusForUnattendedUhfReaderConfigurationList(final List<Long> uhfReaderConfigurationList,
			final int status) throws ServerArchipelException {

		// Each configuration is updated through the proxy, so every entry gets its own committed
		// status update and its own notification check.
		for (Long uhfReaderConfigurationId : uhfReaderConfigurationList) {
			this.runThroughProxy(this).updateStatusForUnattendedUhfReaderConfiguration(uhfReaderConfigurationId,
					status);
		}
	}

	@AbsTransactional(doCommit = true)
	public void updateStatusForUnattendedUhfReaderConfiguration(final long uhfReaderConfigurationId, final int status)
			throws ServerArchipelException {
		// A status of 1 changing to -1 sets the failure flag, and -1 changing to 1 sets the
		// connected flag. Any other change sends nothing. When no status row existed,
		// updateUhfReaderStatus returns -999, so the first status ever written never triggers a
		// notification.
		int previousStatus = -999;
		boolean statusChangedToFailure;
		boolean changedToConnected;
		try {
			previousStatus = this.runThroughProxy(this).updateUhfReaderStatus(uhfReaderConfigurationId, status);
			statusChangedToFailure = previousStatus == 1 && status == -1;
			changedToConnected = previousStatus == -1 && status == 1;
		} catch (final Exception e) {
			// A failed status update is logged and the method returns, so no notification is sent
			// for that reader.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return;
		}
		boolean statusChangedToConnected = changedToConnected;
		if (statusChangedToFailure || statusChangedToConnected) {
			// The plant is looked up from the reader configuration, and the message-agent check
			// for that plant and the value 22 decides the route. Either the message service is
			// filled in or an email is sent directly, each carrying the failure flag.
			long plantID = HelperService.getIDByCode("UHFREADERCONFIGURATION", "UHFREADERCONFIGURATION_ID", "PLANT_ID",
					uhfReaderConfigurationId);
			if (Main.getBean(MessageUhfConcentratorService.class).useMessageAgentForUHF(22, plantID)) {
				Main.getBean(MessageUhfConcentratorService.class)
						.fillMessageDetailsForUHFConcentratorStatusUpdate(uhfReaderConfigurationId, statusChangedToFailure);
			} else {
				uhfService.sendEmailForUhfReaderStatusChange(uhfReaderConfigurationId, statusChangedToFailure);
			}
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public int updateUhfReaderStatus(Long uhfReaderConfigurationId, int status) throws ServerArchipelException {
		UHFReaderStatus uhfReaderStatus;
		int previousStatus = -999;
		try {
			// The previous status is read before the update so the caller can compare old and new
			// values. A null status object is passed on as is, and the service then creates a new
			// row instead of storing one.
			uhfReaderStatus = pdUHFReaderStatus.findUHFReaderStatus(uhfReaderConfigurationId);
			if (uhfReaderStatus != null) {
				previousStatus = uhfReaderStatus.getStatus();
			}
			uhfService.updateStatusForUhfReaderConfiguration(uhfReaderStatus, uhfReaderConfigurationId, status);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return previousStatus;
	}

	public TagFilterListDTO getUhfTagFilterList() throws ServerArchipelException {
		// Each tag filter is converted to its DTO form and the list is wrapped in a single
		// response object.
		return new TagFilterListDTO(
				TagFilterListDTO.convertTagFilterListToTagFilterDTOList(pdUhfTagFilter.getCollection(null)));
	}

}
