/*
 * Holds one weighing category ID and its theoretical weight, with Lombok getters and setters.
 */
package obvatia.bl.webservices.eca.dto;

import lombok.Getter;
import lombok.Setter;

/** The theoretical weight counted for one weighing category, from which weighing ticket lines are made. */
@Getter
@Setter
public class WeighingCategoryDTO {
	private long weighingCategoryID;
	private double theoreticalWeight;
}
