/*
 * Declares the printing API's calls by their signatures. They cover list form print
 * configurations, looked up by local print server code or by workstation ID, and URLs answered as
 * strings for notes, work orders, shipment lists, container stickers and consignment notes. They
 * also cover a label print job of a print queue entry, paired with a call that takes the same
 * print queue ID and whether printing went right.
 */
package obvatia.bl.webservices.rest;

import obvatia.dto.DTOCodeDescription;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;

/** The calls of the printing API. */
public interface IPrintingApiMgr {

	DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode) throws ServerArchipelException;

	DTOListFormPrintConfiguration getListFormPrintConfigurationForWS(long wsID) throws ServerArchipelException;

	String setReportURLForCDN(int operation, long languageID, long cdnID) throws ServerArchipelException;

	String getPdfUrlForWorkOrderNr(long woNr, String buCode, String wsCode) throws ServerArchipelException;

	String getPdfUrlForMatShipmentListNumber(long matShipmentListID, String buCode, String sysUser, String wsCode, String printerName) throws ServerArchipelException;

	/**
	 * Answers the label print job of the print queue entry as a code and description pair.
	 */
	DTOCodeDescription getlabelPrintJob(long printQueueID) throws ServerArchipelException;

	/**
	 * Takes the same print queue ID as getlabelPrintJob, together with the outcome of printing its
	 * labels.
	 */
	void actionsAfterPrintingLabels(long printQueueID, boolean isPrintedOK)throws ServerArchipelException;

	String getCDNprintURL(long cdnNr, String buCode, String wsCode) throws ServerArchipelException;

	String getPDFURLForContainerSticker(long noteNumber, int sequenceNumber, String businessUnitCode, String workstationCode, int numberOfContainersOnNote) throws ServerArchipelException;

	String getPDFURLForConsignmentNote(long consignmentNoteNumber, String businessUnitCode, String workstationCode) throws ServerArchipelException;

	String getPdfUrlForECANoteNr(LPSECAPackingNoteDTO lpsECANoteDTO) throws ServerArchipelException;

	String getPdfUrlForNoteNr(LPSPackingNoteDTO lpsNoteDTO) throws ServerArchipelException;
}

