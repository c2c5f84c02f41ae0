package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: bpascan mats for pack2response. */
@Getter
@Setter
public class BPAScanMatsForPack2ResponseDTO {
}
