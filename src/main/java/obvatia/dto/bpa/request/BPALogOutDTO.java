package obvatia.dto.bpa.request;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: bpalog out. */
@Getter
@Setter
public class BPALogOutDTO {
}
