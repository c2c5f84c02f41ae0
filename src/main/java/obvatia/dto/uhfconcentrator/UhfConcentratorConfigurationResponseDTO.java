/*
 * Both fields start null and are filled only by their setters. Nothing here ties one field to the
 * other, so the reader list may be null whether or not an error code is set.
 */
package obvatia.dto.uhfconcentrator;

import obvatia.rest.client.dtos.peripheralagent.UHFDeviceDTO;

import java.util.List;

/** The configuration of a UHF concentrator: its UHF reader configurations, or an error code. */
public class UhfConcentratorConfigurationResponseDTO {

	private String errorCode;
	private List<UHFDeviceDTO> uhfReaderConfigurations;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final String errorCode) {
		this.errorCode = errorCode;
	}

	public List<UHFDeviceDTO> getUhfReaderConfigurations() {
		return uhfReaderConfigurations;
	}

	public void setUhfReaderConfigurations(final List<UHFDeviceDTO> uhfReaderConfigurations) {
		this.uhfReaderConfigurations = uhfReaderConfigurations;
	}
}
