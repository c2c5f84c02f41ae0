package obvatia.dto.tla.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA merge containers request. */
@Getter
@Setter
public class TLAMergeContainersRequestDTO {
}
