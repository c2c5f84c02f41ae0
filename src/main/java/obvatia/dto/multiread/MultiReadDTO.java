/*
 * Bundles one multi-read scan: the batch it goes into, the scanned ID codes, string options, two
 * flags and the UHF reader configuration ID. The getters return the stored set and map themselves,
 * so a caller that edits them changes this object's data. Unlike many holders here, it does not
 * implement Serializable.
 */
package obvatia.dto.multiread;

import java.util.Map;
import java.util.Set;
import obvatia.bl.scan.MultiReadScanBatch;

/** The tags read by a multi-read scan, with the batch they go into and the options of the scan. */
public class MultiReadDTO {

	private MultiReadScanBatch batch;
	/**
	 * A set, so a tag that is read twice is held only once.
	 */
	private Set<String> idcodes;
	private Map<String, String> params;
	private boolean container;
	private boolean virtualBundles;
	private long uhfReaderConfigurationID;

	public MultiReadScanBatch getBatch() {
		return batch;
	}

	public void setBatch(final MultiReadScanBatch batch) {
		this.batch = batch;
	}

	public Set<String> getIdcodes() {
		return idcodes;
	}

	public void setIdcodes(final Set<String> idcodes) {
		this.idcodes = idcodes;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(final Map<String, String> params) {
		this.params = params;
	}

	public boolean isContainer() {
		return container;
	}

	public void setContainer(final boolean container) {
		this.container = container;
	}

	public boolean isVirtualBundles() {
		return virtualBundles;
	}

	public void setVirtualBundles(final boolean virtualBundles) {
		this.virtualBundles = virtualBundles;
	}

	public long getUhfReaderConfigurationID() {
		return uhfReaderConfigurationID;
	}

	public void setUhfReaderConfigurationID(final long uhfReaderConfigurationID) {
		this.uhfReaderConfigurationID = uhfReaderConfigurationID;
	}
}
