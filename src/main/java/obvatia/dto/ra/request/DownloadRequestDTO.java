package obvatia.dto.ra.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: download request. */
@Getter
@Setter
public class DownloadRequestDTO extends RAGeneralRequestDTO {
}
