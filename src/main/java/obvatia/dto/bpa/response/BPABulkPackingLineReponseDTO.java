package obvatia.dto.bpa.response;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: BPA bulk packing line reponse. */
@Getter
@Setter
public class BPABulkPackingLineReponseDTO {
}
