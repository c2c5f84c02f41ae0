package obvatia.bl.product;


import java.util.List;

/**
 * A group of modifications (repairs, alterations) with the repair types and flag that it sets.
 */
public class ModificationGroup extends DescribedPersistentObject {

	private String code;
	private List<ModificationsPerGroup> modifications;

	public ModificationGroup() {
	}

	public ModificationGroup(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<ModificationsPerGroup> getModifications() {
		return modifications;
	}

	public void setModifications(List<ModificationsPerGroup> modifications) {
		this.modifications = modifications;
	}
}
