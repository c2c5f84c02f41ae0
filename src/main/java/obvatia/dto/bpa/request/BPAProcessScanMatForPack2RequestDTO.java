package obvatia.dto.bpa.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: bpaprocess scan mat for pack2request. */
@Getter
@Setter
public class BPAProcessScanMatForPack2RequestDTO {
}
