package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: bpaprocess scan mat for pack2response. */
@Getter
@Setter
public class BPAProcessScanMatForPack2ResponseDTO {
}
