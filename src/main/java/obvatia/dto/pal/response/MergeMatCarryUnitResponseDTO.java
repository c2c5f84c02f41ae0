/*
 * Returns an error code and a mat count from the merge.
 */
package obvatia.dto.pal.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: merge mat carry unit response. */
@Getter
@Setter
public class MergeMatCarryUnitResponseDTO {
	private String errorCode;
	private int numberOfMats;
}
