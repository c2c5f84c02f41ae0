/*
 * Transactional manager that forwards each return-to-stock request to ReturnToStockService and
 * returns its result unchanged. Most methods pass their arguments straight through. The age and
 * residual percentage calls add null as a further service argument. The class is a Spring service
 * behind a class-based scoped proxy, with @AbsTransactional at class level.
 */
package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.AbsTransactional;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Class for Return to stock manager.
 * 
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ReturnToStockMgr extends GenericManager implements IReturnToStockMgr {
	/**
	 * Service that every method forwards to; nothing is computed in this class.
	 */
	private ReturnToStockService returnToStockService;

	public DTOUniqueItemReturnToStock fillDeterminedValues(DTOUniqueItemReturnToStock dtoUi) throws ServerArchipelException {	
		return returnToStockService.fillDeterminedValues(dtoUi);
	}
	
	public ReasonCode getDefaultReasonCodeFromFlags(UniqueItem ui) throws ServerArchipelException {
		return returnToStockService.getDefaultReasonCodeFromFlags(ui);
	}

	public int determineAgeInWeeks(UniqueItem ui, boolean computeDaysInCirculationTotal) 
		throws ServerArchipelException {
		// Null goes in the service's second position, between the item and the circulation-total
		// switch.
		return returnToStockService.determineAgeInWeeks(ui, null, computeDaysInCirculationTotal);
	}
	
	public double getResidualValueForMissingUICust(UniqueItem ui) 
			throws ServerArchipelException {
		return returnToStockService.getResidualValueForMissingUICust(ui);
	}
	
	public double determineResidualValuePercentage(DTOUniqueItemReturnToStock dtoUi) 
		throws ServerArchipelException {
		// Null is passed as the second service argument; callers of this manager cannot supply it.
		return returnToStockService.determineResidualValuePercentage(dtoUi, null);
	}
	
	public double determineResidualValue(UniqueItem ui, ProductListPerCustomer plpc, 
			ReasonCode rc, double residualValuePerc) throws ServerArchipelException {
		// Arguments go through in the same order, including the precomputed residual percentage.
		return returnToStockService.determineResidualValue(ui, plpc, rc, residualValuePerc);
	}

	public ResidualValueScheme determineResidualValueScheme(ReasonCode reasonCode, ProductListPerCustomer plpc) throws ServerArchipelException {
		return returnToStockService.determineResidualValueScheme(reasonCode, plpc);
	}

	public ProductListPerCustomer determinePLPCForResidual(UniqueItem uniqueitem, ProductListPerCustomer plpc) throws ServerArchipelException {
		return returnToStockService.determinePLPCForResidual(uniqueitem, plpc);
	}
	
	public boolean existsUniqueItemHasStatusAssignedAndWONotComplete(long uniqueItemID) 
		throws ServerArchipelException {
		// The answer comes from the service as is, with no extra check here.
		return returnToStockService.existsUniqueItemHasStatusAssignedAndWONotComplete(uniqueItemID);
	}
}
