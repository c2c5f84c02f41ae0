/*
 * Hands each step to RouteReturnsProcedures, so the replacement dialog and the route returns scan
 * share one implementation. The barcode check and the item step fix the route control id at -1.
 * The barcode check also uses the current time as route date, and the item step passes false for
 * the route control update. The three later steps pass the caller's route control id and date on
 * unchanged. Every step answers the RouteReturnsPO that the caller hands to the next.
 */
package obvatia.bl.scan;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import obvatia.exceptions.ServerArchipelException;

/**
 * The scan that replaces a garment's smart barcode: the steps of the route returns scan (validate
 * the barcode, build the item, pick the wearer inventory's product and size), outside any route
 * control when the dialog gives none, without updating a route control.
 */
@Service
public class ReplaceSmartBarcodeProcedures {

	@Autowired
	private RouteReturnsProcedures routeReturnsProcedures;

	public RouteReturnsPO getAndValidateSmartBarcodeForScan(String idCode) throws ServerArchipelException {
		return routeReturnsProcedures.getAndValidateSmartBarcodeForScan(idCode, -1L, new Date());
	}

	public RouteReturnsPO processUniqueItemForScan(RouteReturnsPO ruipo) throws ServerArchipelException {
		// With false, processUniqueItemForScan returns the PO's item to stock (out of circulation
		// origin 2) and takes no lock on any route control.
		return routeReturnsProcedures.processUniqueItemForScan(ruipo, -1L, false);
	}

	public RouteReturnsPO validateAndBuildUI(RouteReturnsPO ruipo, long routeControlID, Date routeDate) throws ServerArchipelException {
		return routeReturnsProcedures.validateAndBuildUI(ruipo, routeControlID, routeDate);
	}

	public RouteReturnsPO selectWearerInventoryProduct(RouteReturnsPO ruipo, long routeControlID, Date routeDate) throws ServerArchipelException {
		return routeReturnsProcedures.selectWearerInventoryProduct(ruipo, routeControlID, routeDate);
	}

	public RouteReturnsPO selectWearerInventorySizeAndProcessSmartBarcode(RouteReturnsPO ruipo, long routeControlID, Date routeDate)
			throws ServerArchipelException {
		return routeReturnsProcedures.selectWearerInventorySizeAndProcessSmartBarcode(ruipo, routeControlID, routeDate);
	}
}
