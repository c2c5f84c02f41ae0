/*
 * One sales note line: product, size and codeUniquely, price, quantity, discount percentage,
 * instructions, emblems and modifications as lists, finishing method, grade, sales employee and
 * emblem template code; all numbers are nullable wrappers.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: sales note line. */
@Getter
@Setter
public class SalesNoteLineDTO {
	private String productCode;
	private String sizeCode;
	private String codeUniquely;
	private Double salesPrice;
	private Integer quantity;
	private Double discountPercentage;
	private String instructions;
	private List<EmblemDTO> emblems;
	private List<ModificationDTO> modifications;
	private String finishingMethodCode;
	private String gradeCode;
	private String salesEmployee;
	private String emblemTemplateCode;
}
