/*
 * Exposes the /printing REST endpoints. Each POST reads a JSON body into a request DTO, hands it
 * to the printing component for that document type, and returns that component's response object
 * unchanged, so the status is 200 unless a call throws. The PUT at /GetListFormPrintConfiguration
 * instead asks printingApiMgr for one local print server's form print configuration and turns a
 * missing result into 404. Label printing uses two calls on the same restLabelPrinting component:
 * one builds the print job, and /isPrintedOK runs the follow-up actions under a committing
 * transaction. The controller keeps no state beyond its component references.
 */
package obvatia.rest.printing.controllers;

import obvatia.bl.printing.ClientDeliveryNotePrinting;
import obvatia.bl.printing.ConsignmentNotePrinting;
import obvatia.bl.printing.ContainerStickerPrinting;
import obvatia.bl.printing.ECAPackingNotePrinting;
import obvatia.bl.printing.MatShipmentListPrinting;
import obvatia.bl.printing.PackingNotePrinting;
import obvatia.bl.printing.RestLabelPrinting;
import obvatia.bl.printing.WorkOrderPrinting;
import obvatia.bl.printing.delivery.BillOfLadingPrinting;
import obvatia.bl.printing.delivery.BufferContainerContentPrinting;
import obvatia.bl.printing.delivery.BundleStickerPrinting;
import obvatia.bl.printing.delivery.CleanReturnTicketPrinting;
import obvatia.bl.printing.delivery.ContainerLabelPrinting;
import obvatia.bl.printing.delivery.CorrectionNotePrinting;
import obvatia.bl.printing.delivery.InfinityBundleStickerPrinting;
import obvatia.bl.printing.delivery.InfinityCustomerBundleStickerPrinting;
import obvatia.bl.printing.delivery.SoilReceptionTicketPrinting;
import obvatia.bl.printing.delivery.TestReportForLPSPrinting;
import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dto.DTOActive;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.printing.dtos.LPSBasicDTO;
import obvatia.rest.printing.dtos.LPSBillOfLadingDTO;
import obvatia.rest.printing.dtos.LPSBufferContainerContentDTO;
import obvatia.rest.printing.dtos.LPSBundleStickerDTO;
import obvatia.rest.printing.dtos.LPSCleanReturnTicketDTO;
import obvatia.rest.printing.dtos.LPSClientDeliveryNoteDTO;
import obvatia.rest.printing.dtos.LPSConsignmentNoteDTO;
import obvatia.rest.printing.dtos.LPSContainerLabelDTO;
import obvatia.rest.printing.dtos.LPSContainerStickerDTO;
import obvatia.rest.printing.dtos.LPSCorrectionNoteDTO;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSInfinityBundleStickerDTO;
import obvatia.rest.printing.dtos.LPSInfinityCustomerBundleStickerDTO;
import obvatia.rest.printing.dtos.LPSMatShipmentListDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSSoilReceptionTicketDTO;
import obvatia.rest.printing.dtos.LabelPrintJobDTO;
import obvatia.rest.printing.dtos.LabelPrinterResponseDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Class-level annotation, so every endpoint below shares the same setting; only isPrintedOK, which
 * stores, declares its own commit.
 */
@RestController()
@RequestMapping("/printing")
@AbsTransactional
public class PrintingController implements GenericController {
	/**
	 * Each field backs the endpoints below that call it. Most are used by exactly one endpoint,
	 * restLabelPrinting by two, and printingApiMgr only by the configuration lookup.
	 */
	private PackingNotePrinting packingNotePrinting;
	private WorkOrderPrinting workOrderNotePrinting;
	private MatShipmentListPrinting matShipmentListPrinting;
	private RestLabelPrinting restLabelPrinting;
	/**
	 * getCDNPDF calls this field by its misspelled name, so rename both together.
	 */
	private ClientDeliveryNotePrinting clientDeliveryNotePrintitng;
	private ContainerStickerPrinting containerStickerPrinting;
	private ConsignmentNotePrinting consignmentNotePrinting;
	private BundleStickerPrinting bundleStickerPrinting;
	private CorrectionNotePrinting correctionNotePrinting;
	private BufferContainerContentPrinting bufferContainerContentPrinting;
	private BillOfLadingPrinting billOfLadingPrinting;
	private SoilReceptionTicketPrinting soilReceptionTicketPrinting;
	private TestReportForLPSPrinting testReportForLPSPrinting;
	private ECAPackingNotePrinting ecaPackingNotePrinting;
	private PrintingApiMgr printingApiMgr;
	private CleanReturnTicketPrinting cleanReturnTicketPrinting;
	private ContainerLabelPrinting containerLabelPrinting;
	private InfinityBundleStickerPrinting infinityBundleStickerPrinting;
	private InfinityCustomerBundleStickerPrinting infinityCustomerBundleStickerPrinting;

	/**
	 * The LocalPrintServerCode query parameter is required, so Spring rejects a request without it
	 * before this method runs. A null result from printingApiMgr becomes 404 with an empty body,
	 * and anything else becomes 200 with the configuration. A ServerArchipelException from the
	 * lookup is not caught here.
	 */
	@PutMapping(path = "/GetListFormPrintConfiguration")
	public ResponseEntity<DTOListFormPrintConfiguration> getListFormPrintConfiguration(
			@RequestParam(value = "LocalPrintServerCode", required = true) String LocalPrintServerCode)
			throws ServerArchipelException {
		DTOListFormPrintConfiguration response = printingApiMgr.getListFormPrintConfiguration(LocalPrintServerCode);

		if (response == null) {
			return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<>(response, HttpStatus.OK);

	}

	/**
	 * Returns 200 with an empty string and calls no component, so it only shows that the
	 * controller is reachable.
	 */
	@PutMapping(path = "/Test")
	public ResponseEntity<String> test() {
		return new ResponseEntity<>("", HttpStatus.OK);
	}

	/**
	 * The body is deserialized into LPSPackingNoteDTO, and the PrinterResponseDTO from getPDF is
	 * serialized as it is. Every get...PDF endpoint below follows the same pattern.
	 */
	@PostMapping(path = "/getPackingNotePDF")
	public PrinterResponseDTO getPackingNotePDF(@RequestBody LPSPackingNoteDTO pnDTO) {
		return packingNotePrinting.getPDF(pnDTO);
	}

	/**
	 * The mapped path /getCdnPDF differs in case from the method name, and clients must send the
	 * path exactly as mapped.
	 */
	@PostMapping(path = "/getCdnPDF")
	public PrinterResponseDTO getCDNPDF(@RequestBody LPSClientDeliveryNoteDTO cdnDTO) {
		return clientDeliveryNotePrintitng.getPDF(cdnDTO);
	}

	/**
	 * Work orders take the generic LPSBasicDTO, as does the test report endpoint further down, so
	 * both accept the same body shape.
	 */
	@PostMapping(path = "/getWorkOrderPDF")
	public PrinterResponseDTO getWorkOrderPDF(@RequestBody LPSBasicDTO woDTO) {
		return workOrderNotePrinting.getPDF(woDTO);
	}

	/**
	 * Returns LabelPrinterResponseDTO rather than PrinterResponseDTO, and the path keeps the
	 * lowercase l of the delegate's method name.
	 */
	@PostMapping(path = "/getlabelPrintJob")
	public LabelPrinterResponseDTO getlabelPrintJob(@RequestBody LabelPrintJobDTO labelPrintDTO) {
		return restLabelPrinting.getlabelPrintJob(labelPrintDTO);
	}

	/**
	 * The path and the method name differ: /isPrintedOK runs actionsAfterPrintLabels on the same
	 * restLabelPrinting component that builds label jobs. It takes a DTOActive body instead of a
	 * document DTO.
	 */
	@PostMapping(path = "/isPrintedOK")
	@AbsTransactional(doCommit = true)
	public PrinterResponseDTO actionsAfterPrintLabels(@RequestBody DTOActive printOK) {
		return restLabelPrinting.actionsAfterPrintLabels(printOK);
	}

	@PostMapping(path = "/getMatShipmentListPDF")
	public PrinterResponseDTO getMatShipmentListPDF(@RequestBody LPSMatShipmentListDTO msl) {
		return matShipmentListPrinting.getPDF(msl);
	}

	@PostMapping(path = "/getContainerStickerPDF")
	public PrinterResponseDTO getContainerStickerPDF(@RequestBody LPSContainerStickerDTO containerSticker) {
		return containerStickerPrinting.getPDF(containerSticker);
	}

	@PostMapping(path = "/getConsignmentNotePDF")
	public PrinterResponseDTO getConsignmentNotePDF(@RequestBody LPSConsignmentNoteDTO consignmentNote) {
		return consignmentNotePrinting.getPDF(consignmentNote);
	}

	@PostMapping(path = "/getBundleStickerPDF")
	public PrinterResponseDTO getBundleStickerPDF(@RequestBody LPSBundleStickerDTO bundleStickerDTO) {
		return bundleStickerPrinting.getPDF(bundleStickerDTO);
	}

	@PostMapping(path = "/getCorrectionNotePDF")
	public PrinterResponseDTO getCorrectionNotePDF(@RequestBody LPSCorrectionNoteDTO correctionNoteDTO) {
		return correctionNotePrinting.getPDF(correctionNoteDTO);
	}

	@PostMapping(path = "/getBufferContainerContentPDF")
	public PrinterResponseDTO getBufferContainerContentPDF(@RequestBody LPSBufferContainerContentDTO bufferContainerContentDTO) {
		return bufferContainerContentPrinting.getPDF(bufferContainerContentDTO);
	}

	@PostMapping(path = "/getBillOfLadingPDF")
	public PrinterResponseDTO getBillOfLadingPDF(@RequestBody LPSBillOfLadingDTO billOfLading) {
		return billOfLadingPrinting.getPDF(billOfLading);
	}

	@PostMapping(path = "/getSoilReceptionTicketPDF")
	public PrinterResponseDTO getSoilReceptionTicketPDF(@RequestBody LPSSoilReceptionTicketDTO soilReceptionTicketDTO) {
		return soilReceptionTicketPrinting.getPDF(soilReceptionTicketDTO);
	}

	/**
	 * Shares LPSBasicDTO with the work order endpoint, so the delegate alone decides which
	 * document is produced.
	 */
	@PostMapping(path = "/getTestReportForLPSPDF")
	public PrinterResponseDTO getTestReportForLPSPDF(@RequestBody LPSBasicDTO lpsBasicDTO) {
		return testReportForLPSPrinting.getPDF(lpsBasicDTO);
	}

	@PostMapping(path = "/getECAPackingNotePDF")
	public PrinterResponseDTO getECAPackingNotePDF(@RequestBody LPSECAPackingNoteDTO pnDTO) {
		return ecaPackingNotePrinting.getPDF(pnDTO);
	}

	@PostMapping(path = "/getCleanReturnTicketPDF")
	public PrinterResponseDTO getCleanReturnTicketPDF(@RequestBody LPSCleanReturnTicketDTO cleanReturnTicketDTO) {
		return cleanReturnTicketPrinting.getPDF(cleanReturnTicketDTO);
	}
	@PostMapping(path = "/getContainerLabelPDF")
	public PrinterResponseDTO getContainerLabelPDF(@RequestBody LPSContainerLabelDTO containerLabelDTO) {
		return containerLabelPrinting.getPDF(containerLabelDTO);
	}
	/**
	 * The two Infinity sticker endpoints take separate DTO types and call separate components.
	 */
	@PostMapping(path = "/getInfinityBundleStickerPDF")
	public PrinterResponseDTO getInfinityBundleStickerPDF(@RequestBody LPSInfinityBundleStickerDTO infinityBundleStickerDTO) {
		return infinityBundleStickerPrinting.getPDF(infinityBundleStickerDTO);
	}
	@PostMapping(path = "/getInfinityCustomerBundleStickerPDF")
	public PrinterResponseDTO getInfinityCustomerBundleStickerPDF(@RequestBody LPSInfinityCustomerBundleStickerDTO infinityCustomerBundleStickerDTO) {
		return infinityCustomerBundleStickerPrinting.getPDF(infinityCustomerBundleStickerDTO);
	}

}
