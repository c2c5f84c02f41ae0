/*
 * Holds one point of an influx/outflux graph: a timestamp with the count of items that came in and
 * the count that went out. It is filled either by the full constructor or by the setters after the
 * empty one.
 */
package obvatia.dto.uhf;

/** The items that entered and left a buffer in the hour (epoch millis). */
public class InfluxOutfluxGraphValueDTO {

	private long timestamp;
	private int influx;
	private int outflux;

	public InfluxOutfluxGraphValueDTO() {
	}

	public InfluxOutfluxGraphValueDTO(final long timestamp, final int influx, final int outflux) {
		this.timestamp = timestamp;
		this.influx = influx;
		this.outflux = outflux;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public int getInflux() {
		return influx;
	}

	public void setInflux(final int influx) {
		this.influx = influx;
	}

	public int getOutflux() {
		return outflux;
	}

	public void setOutflux(final int outflux) {
		this.outflux = outflux;
	}

}
