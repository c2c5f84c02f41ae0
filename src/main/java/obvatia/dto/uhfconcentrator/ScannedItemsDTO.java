/*
 * Carries a list of scanned unique items for one batch, identified by the batch ID, together with
 * a sub-batch number. The item list is stored exactly as it is passed in.
 */
package obvatia.dto.uhfconcentrator;

import obvatia.dto.uhf.UniqueItemDTO;
import java.util.List;

public class ScannedItemsDTO {

	private long batchID;
	private List<UniqueItemDTO> itemsScanned;
	private int subBatchNr;

	public long getBatchID() {
		return batchID;
	}

	public void setBatchID(final long batchID) {
		this.batchID = batchID;
	}

	public List<UniqueItemDTO> getItemsScanned() {
		return itemsScanned;
	}

	public void setItemsScanned(final List<UniqueItemDTO> itemsScanned) {
		this.itemsScanned = itemsScanned;
	}

	public int getSubBatchNr() {
		return subBatchNr;
	}

	public void setSubBatchNr(final int subBatchNr) {
		this.subBatchNr = subBatchNr;
	}
}
