package obvatia.bl.garment;

import obvatia.bl.scan.IScheduledProcessProcessor;

/** A garment dispenser interface that uploads (sends) data to the dispensers, run as a scheduled process. */
public interface GDUploader extends IScheduledProcessProcessor {
}
