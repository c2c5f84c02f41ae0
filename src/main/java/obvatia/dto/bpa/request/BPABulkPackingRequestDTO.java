package obvatia.dto.bpa.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: bpabulk packing request. */
@Getter
@Setter
public class BPABulkPackingRequestDTO {
}
