/*
 * Groups the four data series of one buffer: size trend points, influx/outflux points, per-product
 * counts and the time-in-buffer distribution. It has no constructor of its own, so every list
 * starts null until its setter is called. Each setter stores the list reference it is given, so
 * later changes to that list also show through this object.
 */
package obvatia.dto.uhf;

import java.util.List;

public class ProductionProcessBufferDetailsDTO {

	private List<BufferSizeTrendGraphValueDTO> bufferSizeTrendValues;
	private List<InfluxOutfluxGraphValueDTO> influxOutfluxGraphValues;
	private List<ProductPerProcessBufferDTO> productsPerProcessBuffer;
	private List<TimeInBufferGraphDTO> timeInBufferGraphValues;

	public List<BufferSizeTrendGraphValueDTO> getBufferSizeTrendValues() {
		return bufferSizeTrendValues;
	}

	public void setBufferSizeTrendValues(final List<BufferSizeTrendGraphValueDTO> bufferSizeTrendValues) {
		this.bufferSizeTrendValues = bufferSizeTrendValues;
	}

	public List<InfluxOutfluxGraphValueDTO> getInfluxOutfluxGraphValues() {
		return influxOutfluxGraphValues;
	}

	public void setInfluxOutfluxGraphValues(final List<InfluxOutfluxGraphValueDTO> influxOutfluxGraphValues) {
		this.influxOutfluxGraphValues = influxOutfluxGraphValues;
	}

	public List<ProductPerProcessBufferDTO> getProductsPerProcessBuffer() {
		return productsPerProcessBuffer;
	}

	public void setProductsPerProcessBuffer(final List<ProductPerProcessBufferDTO> productsPerProcessBuffer) {
		this.productsPerProcessBuffer = productsPerProcessBuffer;
	}

	public List<TimeInBufferGraphDTO> getTimeInBufferGraphValues() {
		return timeInBufferGraphValues;
	}

	public void setTimeInBufferGraphValues(final List<TimeInBufferGraphDTO> timeInBufferGraphValues) {
		this.timeInBufferGraphValues = timeInBufferGraphValues;
	}
}
