package obvatia.dto.eca;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: ECA live search item line. */
@Getter
@Setter
public class ECALiveSearchItemLineDTO {
}
