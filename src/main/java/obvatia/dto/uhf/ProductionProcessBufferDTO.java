/*
 * Bundles a production process buffer with its size trend points, its current item count and its
 * reader status. Only the buffer itself has a setter. The other three fields are fixed by the
 * four-argument constructor and stay null or zero when the empty constructor is used.
 */
package obvatia.dto.uhf;

import obvatia.bl.scan.ProductionProcessBuffer;
import java.util.List;

public class ProductionProcessBufferDTO {

	private List<BufferSizeTrendGraphValueDTO> graphValues;
	private int numberOfItemsInBuffer;
	/**
	 * Status value of the buffer's reader, passed through unchanged.
	 */
	private int readerStatus;

	public ProductionProcessBufferDTO() {
	}

	public ProductionProcessBufferDTO(final ProductionProcessBuffer productionProcessBuffer,
			final List<BufferSizeTrendGraphValueDTO> graphValues, final int numberOfItemsInBuffer, final int readerStatus) {
		this.productionProcessBuffer = productionProcessBuffer;
		this.graphValues = graphValues;
		this.numberOfItemsInBuffer = numberOfItemsInBuffer;
		this.readerStatus = readerStatus;
	}

	public List<BufferSizeTrendGraphValueDTO> getGraphValues() {
		return graphValues;
	}

	public int getNumberOfItemsInBuffer() {
		return numberOfItemsInBuffer;
	}

	public int getReaderStatus() {
		return readerStatus;
	}


	private ProductionProcessBuffer productionProcessBuffer;

	public ProductionProcessBuffer getProductionProcessBuffer() {
		return productionProcessBuffer;
	}

	public void setProductionProcessBuffer(final ProductionProcessBuffer productionProcessBuffer) {
		this.productionProcessBuffer = productionProcessBuffer;
	}
}
