package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * Persistent tag filter with one flag, containerTag, which is false until set; both constructors
 * defer to PersistentObject.
 */
public class UHFTagFilter extends PersistentObject {

	private boolean containerTag;

	public UHFTagFilter() {
		super();
	}

	public UHFTagFilter(final long id) {
		super(id);
	}

	public boolean isContainerTag() {
		return containerTag;
	}

	public void setContainerTag(final boolean containerTag) {
		this.containerTag = containerTag;
	}
}
