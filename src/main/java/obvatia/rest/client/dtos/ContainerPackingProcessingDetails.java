/*
 * Plain bean joining two results into one object: the consignment note generation info and the
 * packing note processing response.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ProcessPackingNoteResponse;

/**
 * Result of confirming the packing of a container.
 */
public class ContainerPackingProcessingDetails {
	/**
	 * Either part may be null when its setter was never called, so readers should check both.
	 */
	private ConsignmentNoteGenerationInfoDTO consignmentNoteGenerationInfo;
	private ProcessPackingNoteResponse processPackingNoteResponse;

	public ConsignmentNoteGenerationInfoDTO getConsignmentNoteGenerationInfo() {
		return consignmentNoteGenerationInfo;
	}

	public void setConsignmentNoteGenerationInfo(ConsignmentNoteGenerationInfoDTO consignmentNoteGenerationInfo) {
		this.consignmentNoteGenerationInfo = consignmentNoteGenerationInfo;
	}

	public ProcessPackingNoteResponse getProcessPackingNoteResponse() {
		return processPackingNoteResponse;
	}

	public void setProcessPackingNoteResponse(ProcessPackingNoteResponse processPackingNoteResponse) {
		this.processPackingNoteResponse = processPackingNoteResponse;
	}
}
