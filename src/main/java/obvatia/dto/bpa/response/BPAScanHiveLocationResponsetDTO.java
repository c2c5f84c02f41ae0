package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: bpascan hive location responset. */
@Getter
@Setter
public class BPAScanHiveLocationResponsetDTO {
}
