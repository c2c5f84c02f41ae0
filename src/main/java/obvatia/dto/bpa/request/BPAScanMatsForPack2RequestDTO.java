package obvatia.dto.bpa.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: bpascan mats for pack2request. */
@Getter
@Setter
public class BPAScanMatsForPack2RequestDTO {
}
