/*
 * Holds the list of counted lines shared by soil counts and soil tickets; the list is stored and
 * returned as the same reference and stays null until set.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.PersistentObject;

/**
 * The header of a soil count or soil ticket: the lines counted.
 */
public class SoilHeader extends PersistentObject {

	private List<SoilCountLine> allSoilLines;

	public SoilHeader() {
	}

	public SoilHeader(long id) {
		super(id);
	}

	public List<SoilCountLine> getAllSoilLines() {
		return allSoilLines;
	}

	public void setAllSoilLines(List<SoilCountLine> allSoilLines) {
		this.allSoilLines = allSoilLines;
	}

}
