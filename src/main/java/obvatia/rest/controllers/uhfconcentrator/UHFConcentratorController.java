/*
 * Exposes UHF concentrator operations as POST endpoints under /uhfconcentrator. Each endpoint
 * reads a JSON request body and hands the work to UHFConcentratorMgr. Each endpoint catches any
 * exception from the manager, logs it, and returns a response whose error code is the exception
 * message, so the HTTP call itself still succeeds and callers must check the error code. The class
 * carries AbsTransactional, and the endpoints that change data add doCommit = true.
 */
package obvatia.rest.controllers.uhfconcentrator;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.uhf.UHFConcentratorMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dto.rest.RestBasicResponseDTO;
import obvatia.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.MultiReadScanBatchDTO;
import obvatia.dto.uhfconcentrator.MultiReadScanBatchResponseDTO;
import obvatia.dto.uhfconcentrator.ScannedItemsDTO;
import obvatia.dto.uhfconcentrator.TagFilterListDTO;
import obvatia.dto.uhfconcentrator.UhfBasicRequestDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.dto.uhfconcentrator.UhfReaderConfigurationStatusDTO;
import obvatia.rest.controllers.GenericController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/uhfconcentrator")
@AbsTransactional
public class UHFConcentratorController implements GenericController {

    private UHFConcentratorMgr uhfConcentratorMgr;
    protected final Logger logger = LogManager.getLogger();

    @PostMapping(value = "/getUhfConcentratorConfiguration")
    public UhfConcentratorConfigurationResponseDTO getUhfConcentratorConfiguration(@RequestBody ConcentratorRequestDTO request) {
	// This default object is returned only when the manager throws; on success it is replaced by
	// the manager's result.
	UhfConcentratorConfigurationResponseDTO response = new UhfConcentratorConfigurationResponseDTO();

	try {
	    response = uhfConcentratorMgr.getUhfConcentratorConfiguration(request);
	}
	catch (Exception e) {
	    // The full stack trace goes to the log, while the client receives only the message.
	    logger.error("", e);
	    response.setErrorCode(e.getMessage());
	}
	return response;
    }

    @PostMapping(value = "/createMultiReadScanBatch")
    @AbsTransactional(doCommit = true)
    public MultiReadScanBatchResponseDTO createMultireadScanBatch(@RequestBody MultiReadScanBatchDTO request) {
	MultiReadScanBatchResponseDTO response = new MultiReadScanBatchResponseDTO(-1);

	// The conversion runs before the try block, so an exception thrown here is not turned into an
	// error-code response.
	MultiReadScanBatch multiReadScanBatch = request.convertToMultiReadScanBatch();

	try {
	    response = uhfConcentratorMgr.createMultiReadScanBatch(multiReadScanBatch);
	}
	catch (Exception e) {
	    logger.error("", e);
	    response.setErrorCode(e.getMessage());
	}
	return response;
    }

    @PostMapping(value = "/deleteMultiReadScanBatch")
    @AbsTransactional(doCommit = true)
    public RestBasicResponseDTO deleteMultireadScanBatch(@RequestBody MultiReadScanBatchDTO request) {
	RestBasicResponseDTO response = new RestBasicResponseDTO();

	try {
	    // Only the request's ID is used; the other batch fields are ignored when deleting.
	    uhfConcentratorMgr.deleteMultiReadScanBatch(request.getId());
	}
	catch (Exception e) {
	    logger.error("", e);
	    response.setErrorCode(e.getMessage());
	}
	return response;
    }

    /**
     * This is the only endpoint here that sets resetPackageState = true on AbsTransactional,
     * besides committing.
     */
    @PostMapping(value = "/registerScannedItems")
    @AbsTransactional(doCommit = true, resetPackageState = true)
    public RestBasicResponseDTO registerScannedItems(@RequestBody ScannedItemsDTO request) {
	RestBasicResponseDTO response = new RestBasicResponseDTO();

	try {
	    uhfConcentratorMgr.registerScannedItems(request);
	}
	catch (Exception e) {
	    logger.error("", e);
	    response.setErrorCode(e.getMessage());
	}
	return response;
    }

    @PostMapping(value = "/updateStatusForUnattendedUhfReaderConfiguration")
    @AbsTransactional(doCommit = true)
    public RestBasicResponseDTO updateStatusForUnattendedUhfReaderConfiguration(@RequestBody UhfReaderConfigurationStatusDTO request) {
	RestBasicResponseDTO response = new RestBasicResponseDTO();

	try {
	    // The single status from the request is passed together with the whole list of reader
	    // configurations in one manager call.
	    uhfConcentratorMgr.updateStatusForUnattendedUhfReaderConfigurationList(request.getUhfReaderConfigurationList(), request.getStatus());
	}
	catch (Exception e) {
	    logger.error("", e);
	    response.setErrorCode(e.getMessage());
	}
	return response;
    }

    @PostMapping(value = "/getUhfTagFilterList")
    public TagFilterListDTO getUhfTagFilterList(@RequestBody UhfBasicRequestDTO request) {
	// This response is created with a null argument and is used only on failure; the request body
	// is accepted but not passed on.
	TagFilterListDTO response = new TagFilterListDTO(null);

	try {
	    // Returns from inside the try, unlike the other endpoints, but the outcome is the same:
	    // the manager's result on success, the prepared error response otherwise.
	    return uhfConcentratorMgr.getUhfTagFilterList();
	}
	catch (Exception e) {
	    logger.error("", e);
	    response.setErrorCode(e.getMessage());
	}
	return response;
    }
    
    @PostMapping(value = "/getConcentratorLicenseExceedingInfo")
    public LicenseCheckerUHFConcentratorDTO getConcentratorLicenseExceedingInfo(@RequestBody ConcentratorRequestDTO request) {
    	LicenseCheckerUHFConcentratorDTO response = new LicenseCheckerUHFConcentratorDTO();
    	
    	try {
    		// Only the request's code is passed to the manager.
    		response = uhfConcentratorMgr.getConcentratorLicenseExceedingInfo(request.getCode());
    	}catch (Exception e) {
			logger.error("", e);
			response.setErrorCode(e.getMessage());
		}
    	return response;
    }

}
