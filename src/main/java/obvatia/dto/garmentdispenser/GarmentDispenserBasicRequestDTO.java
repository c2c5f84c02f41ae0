/*
 * Serves as the Serializable base for dispenser requests and carries only the plant code, which is
 * null until set.
 */
package obvatia.dto.garmentdispenser;

import java.io.Serializable;

/** A request of the garment dispensers' message broker for a plant. */
public class GarmentDispenserBasicRequestDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String plantCode;

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}
}
