package obvatia.dto.bpa.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: bpashort pack2request. */
@Getter
@Setter
public class BPAShortPack2RequestDTO {
}
