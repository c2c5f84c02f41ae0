package obvatia.dto.id;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: item dispense syncronize request. */
@Getter
@Setter
public class ItemDispenseSyncronizeRequestDTO {
}
