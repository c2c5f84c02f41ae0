/*
 * Declares the return-to-stock calculations as separate calls on a UniqueItem, a
 * DTOUniqueItemReturnToStock, a ProductListPerCustomer and a ReasonCode, each able to fail with
 * ServerArchipelException. determineResidualValue takes the percentage as a plain double, matching
 * the double that determineResidualValuePercentage returns.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;

/** The return-to-stock functions of the server. */
public interface IReturnToStockMgr {

	/**
	 * Takes and returns the same DTO type, so the result need not be the object passed in.
	 */
	DTOUniqueItemReturnToStock fillDeterminedValues(DTOUniqueItemReturnToStock dtoUi) throws ServerArchipelException;

	ReasonCode getDefaultReasonCodeFromFlags(UniqueItem ui) throws ServerArchipelException;

	int determineAgeInWeeks(UniqueItem ui, boolean computeDaysInCirculationTotal) throws ServerArchipelException;

	double getResidualValueForMissingUICust(UniqueItem ui) throws ServerArchipelException;

	double determineResidualValuePercentage(DTOUniqueItemReturnToStock dtoUi) throws ServerArchipelException;

	double determineResidualValue(UniqueItem ui, ProductListPerCustomer plpc, ReasonCode rc, double residualValuePerc) throws ServerArchipelException;

	ResidualValueScheme determineResidualValueScheme(ReasonCode reasonCode, ProductListPerCustomer plpc) throws ServerArchipelException;

	/**
	 * Takes a ProductListPerCustomer and returns one, so the list returned may differ from the one
	 * given.
	 */
	ProductListPerCustomer determinePLPCForResidual(UniqueItem uniqueitem, ProductListPerCustomer plpc) throws ServerArchipelException;

	boolean existsUniqueItemHasStatusAssignedAndWONotComplete(long uniqueItemID) throws ServerArchipelException;
}
