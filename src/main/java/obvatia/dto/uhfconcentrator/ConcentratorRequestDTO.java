/*
 * Identifies a concentrator in a request by its code, together with the host name and port it is
 * reached at. All three are plain settable fields.
 */
package obvatia.dto.uhfconcentrator;


public class ConcentratorRequestDTO {

	private String code;
	private String hostName;
	private int port;

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(final String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(final int port) {
		this.port = port;
	}
}
