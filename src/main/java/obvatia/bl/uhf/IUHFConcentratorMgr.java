/*
 * Sets out the server's UHF concentrator functions: configuration and host registration,
 * multi-read scan batches and their contents, scanned items, licence checks, reader statuses and
 * the tag filter list.
 */
package obvatia.bl.uhf;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.MultiReadScanBatchResponseDTO;
import obvatia.dto.uhfconcentrator.ScannedItemsDTO;
import obvatia.dto.uhfconcentrator.TagFilterListDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

/** The functions of the server for the UHF concentrators. */
public interface IUHFConcentratorMgr {

	/**
	 * Same signature as UHFConcetratorService.getUhfConcentratorConfiguration.
	 */
	UhfConcentratorConfigurationResponseDTO getUhfConcentratorConfiguration(ConcentratorRequestDTO dto) throws ServerArchipelException;

	void updateUhfConcentratorHostNameAndPort(String uhfConcentratorCode, String hostName, int port) throws ServerArchipelException;

	MultiReadScanBatchResponseDTO createMultiReadScanBatch(MultiReadScanBatch multiReadScanBatch) throws ServerArchipelException;

	void deleteMultiReadScanBatch(long multiReadScanBatchID) throws ServerArchipelException;

	void registerScannedItems(ScannedItemsDTO scannedItemsDTO) throws ServerArchipelException;

	/**
	 * The only method that declares no ServerArchipelException; it takes the batch and sub-batch
	 * number along with the item.
	 */
	void createMultiReadScanBatchContentUnattended(long batchID, int subBatchNr, UniqueItemDTO item);

	/**
	 * Returns an int count or result for the given batch and sub-batch.
	 */
	int doMultiReadProcedureUnattended(long batchID, int subBatchNumber) throws ServerArchipelException;

	LicenseCheckerUHFConcentratorDTO getConcentratorLicenseExceedingInfo(String plantCode) throws ServerArchipelException;

	/**
	 * List form of the single-ID update below; the same status is applied to every ID.
	 */
	void updateStatusForUnattendedUhfReaderConfigurationList(List<Long> uhfReaderConfigurationList, int status) throws ServerArchipelException;

	void updateStatusForUnattendedUhfReaderConfiguration(long uhfReaderConfigurationId, int status) throws ServerArchipelException;

	/**
	 * Takes a boxed Long ID, unlike the primitive IDs elsewhere, and returns an int.
	 */
	int updateUhfReaderStatus(Long uhfReaderConfigurationId, int status) throws ServerArchipelException;

	TagFilterListDTO getUhfTagFilterList() throws ServerArchipelException;
}
