/*
 * Returns the bulk packing lines of a call as a list of nested Line beans, on top of the inherited
 * RestBasicResponseDTO members. The lines list stays null until set.
 */
package obvatia.dto.bpa.response;

import java.util.List;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: BPA bulk packing line reponse. */
@Getter
@Setter
public class BPABulkPackingLineReponseDTO extends RestBasicResponseDTO {
	private List<Line> lines;

	/** A line of a bulk packing note: what is to be packed, what is packed and how many mats are scanned onto it. */
	@Getter
	@Setter
	public static class Line {
		private long packingNoteLineID;
		private long packingNoteID;
		private String customerName;
		private long productID;
		private String productCode;
		private String productDescription;
		private long sizeDefinitionID;
		/**
		 * These are three independent counts: no code here keeps the packed or scanned quantity at
		 * or below quantityToPack.
		 */
		private int quantityToPack;
		private int quantityPacked;
		private int scannedQuantity;
	}
}
