/*
 * Reports what is known about one item code: whether it is a container tag, whether a matching
 * unique item exists, and whether the code matched a primary or a secondary ID. All flags default
 * to false and idCode to null until they are set.
 */
package obvatia.dto.uhf;


public class UniqueItemDTO {

	private boolean containerTag;
	private boolean existsUniqueItem;
	private boolean hasMatchInPrimaryId;
	private boolean hasMatchInSecondaryId;
	private String idCode;

	public boolean isContainerTag() {
		return containerTag;
	}

	public void setContainerTag(final boolean containerTag) {
		this.containerTag = containerTag;
	}

	public boolean isExistsUniqueItem() {
		return existsUniqueItem;
	}

	public void setExistsUniqueItem(final boolean existsUniqueItem) {
		this.existsUniqueItem = existsUniqueItem;
	}

	public boolean isHasMatchInPrimaryId() {
		return hasMatchInPrimaryId;
	}

	public void setHasMatchInPrimaryId(final boolean hasMatchInPrimaryId) {
		this.hasMatchInPrimaryId = hasMatchInPrimaryId;
	}

	public boolean isHasMatchInSecondaryId() {
		return hasMatchInSecondaryId;
	}

	public void setHasMatchInSecondaryId(final boolean hasMatchInSecondaryId) {
		this.hasMatchInSecondaryId = hasMatchInSecondaryId;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(final String idCode) {
		this.idCode = idCode;
	}
}
