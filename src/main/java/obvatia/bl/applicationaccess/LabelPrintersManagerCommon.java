/*
 * Builds the label file names that LabelPrintersManager writes. A process-wide stamp keeps the
 * names unique even when several files are made in the same millisecond.
 */
package obvatia.bl.applicationaccess;

import java.util.concurrent.atomic.AtomicLong;

/** Naming of the label print files that the server and the local print servers (LPS) write. */
public final class LabelPrintersManagerCommon {

	/**
	 * The last stamp handed out, shared by all threads; it only ever increases.
	 */
	private static final AtomicLong lastStamp = new AtomicLong();

	private LabelPrintersManagerCommon() {
	}

	private static long uniqueStamp() {
		long now = System.currentTimeMillis();
		// Takes the current time unless that is not above the last stamp, and then takes last + 1.
		// Two calls at millisecond 1000 give 1000 and 1001, and under a burst of calls the stamp
		// can run ahead of the clock.
		return lastStamp.updateAndGet(prev -> Math.max(prev + 1, now));
	}

	/**
	 * The name of a print file of a label type for a workstation (station number): the file
	 * number and a stamp taken from the current time keep files of the same label apart.
	 */
	public static String getLabelsFileNameLPS(int fileNumber, int labelType, String stationNumber) {
		// Station "ST1 ", label type 6 and file 1 give "LBL_ST1_6_1_<stamp>.txt"; the station is
		// trimmed, and a null station leaves it empty, giving "LBL__6_1_<stamp>.txt".
		return "LBL_" + (stationNumber == null ? "" : stationNumber.trim()) + "_" + labelType + "_" + fileNumber + "_" + uniqueStamp() + ".txt";
	}
}
