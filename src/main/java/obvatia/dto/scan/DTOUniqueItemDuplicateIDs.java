/*
 * Pairs one PersistentObject with a list of UniqueItem objects. The setter stores the given list
 * itself, so later changes to that list show through getUiList.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;
import java.util.List;

public class DTOUniqueItemDuplicateIDs {

	private PersistentObject obj;
	private List<UniqueItem> uiList;

	public PersistentObject getObj() {
		return obj;
	}

	public void setObj(final PersistentObject obj) {
		this.obj = obj;
	}

	public List<UniqueItem> getUiList() {
		return uiList;
	}

	public void setUiList(final List<UniqueItem> uiList) {
		this.uiList = uiList;
	}
}
