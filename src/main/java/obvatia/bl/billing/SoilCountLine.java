/*
 * Ties a soil line to the soil count it belongs to by an object reference, which is null until
 * set.
 */
package obvatia.bl.billing;


/**
 * A line of a soil count.
 */
public class SoilCountLine extends SoilLine {

	private SoilCount soilCount;

	public SoilCountLine() {
	}

	public SoilCountLine(long id) {
		super(id);
	}

	public SoilCount getSoilCount() {
		return soilCount;
	}

	public void setSoilCount(SoilCount soilCount) {
		this.soilCount = soilCount;
	}

}
