/*
 * One emblem on a sales note line: its product and size, a lettering field plus up to three
 * lettering lines, quantity per item, placement and sales price; every number is a nullable
 * wrapper.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: emblem. */
@Getter
@Setter
public class EmblemDTO {
	private String emblemProductCode;
	private String emblemSizeCode;
	private Integer attachmentBy;
	private String embroideryLettering;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private Integer qtyPerItem;
	private String placementCode;
	private Double emblemSalesPrice;
}
