package obvatia.dto.id;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: item dispense web user. */
@Getter
@Setter
public class ItemDispenseWebUserDTO {
	private String errorCode;
}
