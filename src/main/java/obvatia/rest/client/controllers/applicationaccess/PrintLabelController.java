/*
 * Queues a label print for one scanned unique item at the caller's workstation and tells the
 * client how the print was handled. The endpoint first finds the printer configured for the
 * requested layout and workstation. It then maps the request body to a unique item and creates a
 * print-queue record inside a committing transaction. Finally it fills the response flags from the
 * printer and from that queue record.
 */
package obvatia.rest.client.controllers.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.applicationaccess.PrintLabelResponseDTO;
import obvatia.rest.client.dtos.scan.ScannedItemDTO;
import obvatia.rest.client.mappers.dtos.scan.ScannedItemDTOMapper;
import obvatia.rest.controllers.GenericController;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/printLabel")
@AbsTransactional
public class PrintLabelController implements GenericController {

	private ScannedItemDTOMapper scannedItemDTOMapper;
	private ScanService scanService;
	private ApplicationAccessService applicationAccessService;

	@PostMapping("/printUniqueItemLabel")
	@AbsTransactional(doCommit = true)
	public PrintLabelResponseDTO printLabel(@RequestBody ScannedItemDTO scannedItemDTO) throws ServerArchipelException {
		PrintLabelResponseDTO response = new PrintLabelResponseDTO();
		// The printer depends on both the layout ID and the workstation of the current server
		// session, so the same layout can resolve to different printers at different workstations.
		LabelPrinter labelPrinter = scanService.getConfiguredLabelPrinter(scannedItemDTO.getLabelLayoutID(), ServerSessionMgr.getCurrentSession().getWorkstationID());
		// With no configured printer, no queue record is created and the response goes back
		// without any of the fields set below, including the printer-defined flag.
		if (labelPrinter == null)
			return response;
		UniqueItem ui = scannedItemDTOMapper.mapDTOToUniqueItem(scannedItemDTO);
		PrintQueue pq = applicationAccessService.createPrinterQueueRecord(ui, 1,
			labelPrinter.getID(), scannedItemDTO.getLabelLayoutID(), 1, Date.valueOf(LocalDate.now()), 1, null, false);
		// The queue ID is sent back only when the record holds print content.
		if (pq.getStringBuilderToPrint() != null)
			response.setPrintQueueID(pq.getID());
		response.setLabelPrinterDefined(true);
		// A generate-print-file value of 0 is reported as printed by the server; any other value
		// reports false.
		response.setLabelPrintedByServer(labelPrinter.getGeneratePrintFile() == 0);
		response.setLabelProcessed(pq.isProcessed());
		return response;
	}

}
