package obvatia.dto.eca;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: ecaproduct size. */
@Getter
@Setter
public class ECAProductSizeDTO {
}
