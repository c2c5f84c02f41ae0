package obvatia.bl.applicationaccess;

/** Naming of the label print files that the server and the local print servers (LPS) write. */
public final class LabelPrintersManagerCommon {

	private LabelPrintersManagerCommon() {
	}

	/**
	 * The name of a print file of a label type for a workstation (station number): the file
	 * number and the current time keep files of the same label apart.
	 */
	public static String getLabelsFileNameLPS(int fileNumber, int labelType, String stationNumber) {
		return "LBL_" + (stationNumber == null ? "" : stationNumber.trim()) + "_" + labelType + "_" + fileNumber + "_" + System.currentTimeMillis() + ".txt";
	}
}
