/*
 * One counted line sent by the mobile assistant, with accessors supplied by Lombok.
 */
package obvatia.dto.eca;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: ECA count line. */
@Getter
@Setter
public class ECACountLineDTO {
	private long plpdID;
	private int actualCount;
	private long sizeDefinitionID;
	private long productID;
	private int normStockLevel;
	private int standardAmount;
	private long weighingCategoryID;
	private double theoreticalWeight;

	/**
	 * Lombok skips generating a setter whose name already exists, so this long version is the only
	 * setter. The int cast wraps values outside int range; for example 4294967301 becomes 5.
	 */
	public void setNormStockLevel(long normStockLevel) {
		this.normStockLevel = (int) normStockLevel;
	}
}
