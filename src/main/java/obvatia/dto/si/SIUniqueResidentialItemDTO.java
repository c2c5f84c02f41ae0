package obvatia.dto.si;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: siunique residential item. */
@Getter
@Setter
public class SIUniqueResidentialItemDTO {
}
