package obvatia.dto.uhfconcentrator;


public class MultiReadScanBatchDTO {

	private long id;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}
}
