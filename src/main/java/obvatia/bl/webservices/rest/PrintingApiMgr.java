/*
 * Exposes the printing REST operations as a Spring service in which every method passes its
 * arguments unchanged to a bean fetched through Main.getBean. Because of that, the work runs
 * inside the transaction boundary set by the @AbsTransactional annotations on this class and its
 * methods. Almost every call goes to PrintingApiProcessing, while the label-printing follow-up
 * goes to LabelPrintersManager instead. The target bean is looked up again on every call, and no
 * state is kept between calls. The TARGET_CLASS scoped proxy means callers reach these methods
 * through a class-based proxy rather than an interface-based one.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.LabelPrintersManager;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.dal.AbsTransactional;
import obvatia.dto.DTOCodeDescription;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;
import obvatia.spring.IABSInjectable;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * This Spring Specific class is used only for the getting the 
 * proxy so that methods can be run in a transaction boundary.  
 * The actual method implementation takes place in the 
 * PrintingApiProcessing class.
 * 
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PrintingApiMgr extends RestApiMgr implements IPrintingApiMgr , IABSInjectable{


	public PrintingApiMgr(){
		super();
	}

	/**
	 * The get list form print configuration.
	 *
	 * @param localPrintServerCode the local print server code
	 * @return the list form print configuration
	 * @throws ServerArchipelException the server archipel exception
	 */
	@Override
	public DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode) throws ServerArchipelException {
		// The processing bean is fetched for each call rather than held in a field, so this class
		// has nothing to initialise beyond its super constructor. Any check of the print server
		// code happens in the processing bean.
		return Main.getBean(PrintingApiProcessing.class).getListFormPrintConfiguration(localPrintServerCode);
	}

	/**
	 * Does the same lookup, keyed by workstation ID instead of print server code, and runs under
	 * the class-level annotation only.
	 */
	@Override
	public DTOListFormPrintConfiguration getListFormPrintConfigurationForWS(long wsID)	throws ServerArchipelException {
		return Main.getBean(PrintingApiProcessing.class).getListFormPrintConfigurationForWS(wsID);
	}


	/**
	 * The get pdf url for note nr.
	 *
	 * @param lpsNoteDTO the packing note data
	 * @return the pdf url for note nr
	 * @throws ServerArchipelException the server archipel exception
	 */
	@Override 
	@AbsTransactional(doCommit=true)
	public String getPdfUrlForNoteNr(LPSPackingNoteDTO lpsNoteDTO) throws ServerArchipelException {
		// This method carries its own doCommit=true. So do the material shipment list and label
		// follow-up methods, while the other methods keep only the class-level setting.
		return Main.getBean(PrintingApiProcessing.class).getPdfUrlForNoteNr(lpsNoteDTO);
	}

	/**
	 * Returns the String the processing bean derives from operation, languageID and cdnID, which
	 * are forwarded in the same order.
	 */
	@Override
	public String setReportURLForCDN(int operation, long languageID, long cdnID) throws ServerArchipelException{
		return Main.getBean(PrintingApiProcessing.class).setReportURLForCDN(operation, languageID,  cdnID);
	}
	
	@Override
	public String getPdfUrlForWorkOrderNr(long woNr, String buCode, String wsCode) throws ServerArchipelException{
		return Main.getBean(PrintingApiProcessing.class).getPdfUrlForWorkOrderNr(woNr, buCode, wsCode);
	}

	/**
	 * Delegates to getPdfUrlForMatShipmentList, whose name differs from this interface method.
	 * sysUser and printerName are forwarded exactly as given.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public String getPdfUrlForMatShipmentListNumber(long matShipmentListID, String buCode, String sysUser, String wsCode, String printerName) throws ServerArchipelException {
		return Main.getBean(PrintingApiProcessing.class).getPdfUrlForMatShipmentList(matShipmentListID, buCode, sysUser, wsCode, printerName);
	}

	@Override
	public DTOCodeDescription getlabelPrintJob(long printQueueID) throws ServerArchipelException{
		return Main.getBean(PrintingApiProcessing.class).getlabelPrintJob(printQueueID);
	}

	/**
	 * This is the only method not served by PrintingApiProcessing. The queue ID is wrapped in a
	 * new PrintQueue and handed, with the print outcome flag, to LabelPrintersManager.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void actionsAfterPrintingLabels(long printQueueID, boolean isPrintedOK)throws ServerArchipelException{
		Main.getBean(LabelPrintersManager.class).actionsAfterPrintLabelDirectly(new PrintQueue(printQueueID), isPrintedOK);
	}
	
	@Override
	public String getCDNprintURL(long cdnNr, String buCode, String wsCode) throws ServerArchipelException{
		return Main.getBean(PrintingApiProcessing.class).getCDNprintURL(cdnNr, buCode, wsCode);
	}
	
	/**
	 * The note number, sequence number and container count are forwarded untouched, so any range
	 * check on them belongs to the processing bean.
	 */
	@Override
	public String getPDFURLForContainerSticker(long noteNumber, int sequenceNumber, String businessUnitCode, String workstationCode, int numberOfContainersOnNote) throws ServerArchipelException{
		return Main.getBean(PrintingApiProcessing.class).getPDFURLForContainerSticker(noteNumber, sequenceNumber, businessUnitCode, workstationCode, numberOfContainersOnNote);
	}
	
	@Override
	public String getPDFURLForConsignmentNote(long consignmentNoteNumber, String businessUnitCode, String workstationCode) throws ServerArchipelException{
		return Main.getBean(PrintingApiProcessing.class).getPDFURLForConsignmentNote(consignmentNoteNumber , businessUnitCode, workstationCode);
	}
	
	@Override
	public String getPdfUrlForECANoteNr(LPSECAPackingNoteDTO lpsECANoteDTO) throws ServerArchipelException{
		return Main.getBean(PrintingApiProcessing.class).getPdfUrlForECANoteNr(lpsECANoteDTO);
	}
	
}
