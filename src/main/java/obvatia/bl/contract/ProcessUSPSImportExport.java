/*
 * Runs the USPS import of contract purchase orders and of the FedStrip file by handing each
 * request to the EDI contract PO data access object. Every public method commits its own
 * transaction through AbsTransactional, so the work is done in one transaction per call.
 */
package obvatia.bl.contract;

import java.util.List;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.PDEDI_I_ContractPO;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** The USPS EDI processes: import of the contract purchase orders and of the FedStrip file, run by the database procedures. */
@Service
public class ProcessUSPSImportExport {

	/**
	 * Data access object whose importContractPO and importFedStripPO calls do the actual import
	 * work.
	 */
	private PDEDI_I_ContractPO pdEDI_I_ContractPO;

	/** Imports the selected orders, one procedure call each. */
	@AbsTransactional(doCommit = true)
	public void callImportContractPOForSelectedRows(List<DTOEDI_I_ContractPOHeader> selectedRows) throws ServerArchipelException {
		// Needs a current server session with a user profile; the user's id is passed on to every
		// import call.
		long sysUserID = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
		for (DTOEDI_I_ContractPOHeader header : selectedRows) {
			// One import call per selected header, keyed by its USPS order number; all of them run
			// inside the one committing transaction of this method.
			pdEDI_I_ContractPO.importContractPO(header.getUspsOrderNumber(), sysUserID);
		}
	}

	/** The plant process: imports all orders that await import. */
	@AbsTransactional(doCommit = true)
	public void callImportContractPOProcedure(PlantProcess plantProcess, long sysUserID) throws ServerArchipelException {
		// Passes no order number, unlike the per-row import, and uses the user id given by the
		// plant process rather than the session user.
		pdEDI_I_ContractPO.importContractPO(null, sysUserID);
	}

	/** The plant process: imports the FedStrip file. */
	@AbsTransactional(doCommit = true)
	public void callImportFedStripPOProcedure(PlantProcess plantProcess, long sysUserID) throws ServerArchipelException {
		pdEDI_I_ContractPO.importFedStripPO(sysUserID);
	}
}
