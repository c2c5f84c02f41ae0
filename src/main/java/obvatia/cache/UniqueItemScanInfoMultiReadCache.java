/*
 * Holds scan info by ID code in a plain HashMap with no added behaviour; it is not synchronized.
 */
package obvatia.cache;

import obvatia.bl.scan.UniqueItemScanInfo;

import java.util.HashMap;

/**
 * The scan information of the unique items read by the multi-read scans of a session, by ID
 * code, so that a tag read again is not looked up again; cleared when the batch is done.
 */
public class UniqueItemScanInfoMultiReadCache extends HashMap<String, UniqueItemScanInfo> {

	private static final long serialVersionUID = 1L;
}
