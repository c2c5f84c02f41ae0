/*
 * Passes multi-read scan batch operations straight to pdMultiReadScanBatch and returns its results
 * unchanged. Each public method carries @AbsTransactional with doCommit=true and REQUIRES_NEW
 * propagation, so every call gets its own transaction, apart from the caller's. No state is kept
 * between calls.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

@Service
public class MultiReadScanBatchProcessing implements MethodObject, IABSInjectable{
 
    private PDMultiReadScanBatch pdMultiReadScanBatch;
    private PDDistributionPoint pdDistributionPoint;
    
    @AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public long doStackCheckProcessing(long multiReadScanBatchID
			                          ,int stackSize
			                          ,int result
			                          ) throws ServerArchipelException {
	    // The batch ID, stack size and result go to the data layer as they are, and its long
	    // result is returned.
	    return pdMultiReadScanBatch.doStackCheckProcessing(multiReadScanBatchID, stackSize, result); 	
	}
    
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException {
	
        return pdMultiReadScanBatch.doCompleteBundleOutscan(multiReadScanBatchID);
	}        
  
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
		
        return pdMultiReadScanBatch.doCompleteBundleReceiveScan(multiReadScanBatchID);
	}
    
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public int doUpPhaseProcessing(long multiReadScanBatchID)throws ServerArchipelException {
		// Same delegation as the methods above, keyed only by the batch ID.
		return pdMultiReadScanBatch.doUpPhaseProcessing(multiReadScanBatchID);
	}
	
}
