package obvatia.dto.bpa.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: bpafully pack product request. */
@Getter
@Setter
public class BPAFullyPackProductRequestDTO {
}
