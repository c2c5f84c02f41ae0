package obvatia.bl.garment;

import obvatia.bl.scan.IScheduledProcessProcessor;

/** A garment dispenser interface that imports the dispensers' transactions, run as a scheduled process. */
public interface GDImporter extends IScheduledProcessProcessor {
}
