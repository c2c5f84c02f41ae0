/*
 * Returns an active stock location ID, its section and a list of primary IDs, on top of the basic
 * response fields.
 */
package obvatia.dto.bpa.response;

import java.util.List;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA scan hive location responset. */
@Getter
@Setter
public class BPAScanHiveLocationResponsetDTO extends RestBasicResponseDTO {
	private long activeStockLocationID;
	private String section;
	private List<String> primaryIDs;
}
