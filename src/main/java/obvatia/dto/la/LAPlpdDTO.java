/*
 * Built once through Lombok's all-arguments constructor in declaration order and read only through
 * getters. countSequence is a short.
 */
package obvatia.dto.la;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A line of a distribution point's product list (PRODUCTLISTPERDISTRIBPOINT), in its count sequence. */
@Getter
@AllArgsConstructor
public class LAPlpdDTO {
	private long id;
	private long distributionPointID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private short countSequence;
}
