package obvatia.dto.bpa.request;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: BPA log out. */
@Getter
@Setter
public class BPALogOutDTO {
}
