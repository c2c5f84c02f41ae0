/*
 * Checks and processes a multi-read scan batch in three steps. First it builds procedure
 * parameters from the dialog code. It then creates batch contents from the scan events, split into
 * container tags and product codes. Last it runs the multi-read procedure with a screen type
 * chosen by dialog code. Content creation goes through runThroughProxy(this), and each creating
 * method is marked for its own committed transaction. When any content was created and a reader
 * configuration ID is given, the attended UHF reader configuration status is set to 1.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.bl.uhf.UhfService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultireadProcedureResultDTO;
import obvatia.rest.client.dtos.MultireadProcessValidateParamsDTO;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MultireadScanProcessing implements MethodObject, IABSInjectable{

    private PDMultiReadScanBatch pdMultiReadScanBatch;
    private PDUHFReaderStatus pdUHFReaderStatus;
    private UhfService uhfService;
    private ScanService scanService;

    /**
	 * Creates the multiread scan batch contents for the received scan events and runs the multiread procedure.
	 * Returns null when no content was created and the operation is not process-only.
	 */
    public MultireadProcedureResultDTO validateAndProcessBatch(long multireadScanBatchID,
                                                               MultireadProcessValidateParamsDTO processValidateParams) throws ServerArchipelException{
        Map<String, String> params = configureMultiReadParameters(processValidateParams);
        boolean batchBundlesCreated = createMultiReadScanBatches(multireadScanBatchID, processValidateParams, params);
        // With a PROCESS_ONLY operation type the procedure still runs when no new content was
        // created.
        if(!batchBundlesCreated && processValidateParams.getOperationType() != MultiReadScanBatch.MultiReadOperationTypeEnum.PROCESS_ONLY.type){// nothing to do
            return null;
        }
        return executeMultiReadProcedure(multireadScanBatchID, processValidateParams, params);
    }

    private void updateStatusForAttendedUhfReaderConfiguration(long uhfReaderConfigurationId, int status) {
        // IDs of zero or below mean no reader configuration was given.
        if(uhfReaderConfigurationId <= 0) // no reader configuration to activate
            return;
        try{
            UHFReaderStatus uhfReaderStatus = pdUHFReaderStatus.findUHFReaderStatus(uhfReaderConfigurationId);
            uhfService.updateStatusForUhfReaderConfiguration(uhfReaderStatus, uhfReaderConfigurationId, status);
        }catch(Exception ex){
            // Failures are only logged, so a status update error never changes the batch result.
            ExceptionHandlerServer.addToLog("Updating status for attended reader configuration failed on ID: " + uhfReaderConfigurationId + " with exception " + ex.getMessage());
        }
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean createMultiReadScanBatchBundlesForProducts(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber, Map<String, String> params){
        String containerPrimaryId = null;
        if(params != null){
            // The container ID comes from the PRIMARYID key; it stays null when params is null or
            // lacks that key.
            containerPrimaryId = params.get("PRIMARYID");
        }
        try{
            boolean batchHasContent = false;
            for(String idCode : idCodes) {
                // The call comes before ||, so it runs for every ID code; for codes [a, b] where a
                // returns true, b is still processed.
                batchHasContent = scanService.createMultiReadScanBatchContentsForNonVirtualBundles(multiReadScanBatchID, subBatchNumber, idCode, containerPrimaryId) || batchHasContent;
            }
            return batchHasContent;
        }catch(Exception ex){
            // An exception ends the loop at the failing code and the method reports false, even if
            // earlier codes created content.
            ExceptionHandlerServer.addToLog("Creating scan batch content for bundle failed for multiread scan batch " + multiReadScanBatchID + " with exception " + ex.getMessage());
            return false;
        }
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean createMultiReadScanBatchContentKnt(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber, Map<String, String> params){
        boolean batchHasContent = false;
        for(String idCode : idCodes){
            // Same true-if-any logic as for products, but exceptions here are not caught and pass
            // to the caller.
            batchHasContent = scanService.createMultiReadScanBatchContentKnt(multiReadScanBatchID, subBatchNumber, idCode) || batchHasContent;
        }
        return batchHasContent;
    }

    private static Map<String, String> configureMultiReadParameters(MultireadProcessValidateParamsDTO processValidateParams) {
        // additional params passed to the multiread procedure
        Map<String, String> params = new HashMap<>();
        if("MultireadSoilScan".equals(processValidateParams.getDialogCode())){
            // Only the MultireadSoilScan dialog adds INSCANDATE, the pickup date turned into a
            // string; other dialogs pass an empty map.
            params.put("INSCANDATE", String.valueOf(processValidateParams.getPickupDate()));
        }
        return params;
    }

    private MultireadProcedureResultDTO executeMultiReadProcedure(long multireadScanBatchID,
                                                                  MultireadProcessValidateParamsDTO processValidateParams,
                                                                  Map<String, String> params) throws ServerArchipelException{
        MultireadProcedureResultDTO resultDTO = new MultireadProcedureResultDTO();
        int procedureResult = pdMultiReadScanBatch.doMultiReadProcedure(getScreenTypeByDialogName(processValidateParams.getDialogCode()), multireadScanBatchID, processValidateParams.getSubBatchNumber(), processValidateParams.getOperationType(), params);
        // Results are only extracted for a procedure result of 0 or more; for a negative one the
        // returned DTO carries just that result code.
        if(procedureResult > -1){
            resultDTO = scanService.extractMultireadInscanProcedureResults(multireadScanBatchID, processValidateParams.getSubBatchNumber());
        }
        resultDTO.setMultireadProcedureResult(procedureResult);
        return resultDTO;
    }

    private static int getScreenTypeByDialogName(String dialogCode) {
        int i;
        // Maps the dialog code to the procedure's screen type, for example ConfirmContainerPacking
        // to 3. An unknown code throws IllegalArgumentException before the procedure is called,
        // and a null code throws NullPointerException from the string switch.
        switch(dialogCode){
            case "MultireadSoilScan":
                i = 2;
                break;
            case "ConfirmPacking":
            case "ConfirmContainerPacking":
                i = 3;
                break;
            case "ORPackAssemblyCheckScan":
                i = 26;
                break;
            case "Inf_BundleAssemblyUniqueContents":
                i = 27;
                break;
            default:
                throw new IllegalArgumentException("Screen not yet implemented");
        }
        return i;
    }

    private boolean createMultiReadScanBatches(long multireadScanBatchID, MultireadProcessValidateParamsDTO processValidateParams, Map<String, String> params) {
        if(ABSCollectionsUtils.isEmpty(processValidateParams.getScanEvents())){
            return false;
        }

        // partitioningBy always fills both the true and the false key, so the two gets below never
        // return null, only maybe empty lists.
        Map<Boolean, List<String>> groupedIDCodesPerType = processValidateParams.getScanEvents().stream()
                .collect(Collectors.partitioningBy(event -> event.isContainerTag()
                        , Collectors.mapping(event -> event.getIdCode(), Collectors.toList())));
        List<String> containersIDCodes = groupedIDCodesPerType.get(true);
        List<String> productsIDCodes = groupedIDCodesPerType.get(false);
        boolean batchBundlesCreated = false;
        // Container tags are ignored unless the current workstation allows container scanning.
        if(!ABSCollectionsUtils.isEmpty(containersIDCodes)
                && ServerSessionMgr.getCurrentSession().getWorkstation().isAllowScanContainers()
        ){
            batchBundlesCreated = runThroughProxy(this).createMultiReadScanBatchContentKnt(containersIDCodes, multireadScanBatchID, processValidateParams.getSubBatchNumber(), params);
        }
        if(!ABSCollectionsUtils.isEmpty(productsIDCodes)){
            // The product result is ORed with the container result, so true from either step is
            // kept.
            batchBundlesCreated = runThroughProxy(this).createMultiReadScanBatchBundlesForProducts(productsIDCodes, multireadScanBatchID, processValidateParams.getSubBatchNumber(), params) || batchBundlesCreated;
        }
        if(batchBundlesCreated && processValidateParams.getUhfReaderConfigurationID() > 0){
            updateStatusForAttendedUhfReaderConfiguration(processValidateParams.getUhfReaderConfigurationID(), 1);
        }
        return batchBundlesCreated;
    }
}
