/*
 * Pairs a numeric status with a list of reader configuration IDs held as Long values. Both are
 * plain settable fields with no checks.
 */
package obvatia.dto.uhfconcentrator;

import java.util.List;

public class UhfReaderConfigurationStatusDTO {

	private int status;
	private List<Long> uhfReaderConfigurationList;

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public List<Long> getUhfReaderConfigurationList() {
		return uhfReaderConfigurationList;
	}

	public void setUhfReaderConfigurationList(final List<Long> uhfReaderConfigurationList) {
		this.uhfReaderConfigurationList = uhfReaderConfigurationList;
	}
}
