package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA scan hive location responset. */
@Getter
@Setter
public class BPAScanHiveLocationResponsetDTO {
}
