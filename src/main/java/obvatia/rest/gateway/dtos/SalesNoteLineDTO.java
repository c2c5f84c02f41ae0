package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: sales note line. */
@Getter
@Setter
public class SalesNoteLineDTO {
	private String productCode;
	private String sizeCode;
	private String codeUniquely;
	private String salesPrice;
	private long quantity;
	private String discountPercentage;
	private String instructions;
	private String emblems;
	private String modifications;
	private String finishingMethodCode;
	private String gradeCode;
	private String salesEmployee;
	private String emblemTemplateCode;
}
