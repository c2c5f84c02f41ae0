package obvatia.dto.uhfconcentrator;

import obvatia.bl.delivery.Status;
import java.util.List;

public class UhfReaderConfigurationStatusDTO {

	private Status status;
	private List<Long> uhfReaderConfigurationList;

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	public List<Long> getUhfReaderConfigurationList() {
		return uhfReaderConfigurationList;
	}

	public void setUhfReaderConfigurationList(final List<Long> uhfReaderConfigurationList) {
		this.uhfReaderConfigurationList = uhfReaderConfigurationList;
	}
}
