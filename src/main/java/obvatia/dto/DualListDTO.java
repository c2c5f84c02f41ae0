/*
 * Bundles an ID with two lists of any element type; the class does not say what each list holds,
 * so readers must know it and cast the elements.
 */
package obvatia.dto;

import java.util.List;

/** Two lists with an ID (the errors and the customer departments of a generation ...). */
public class DualListDTO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Kept as the list passed in, not copied, so later changes to that list show here.
	 */
	private List<?> list1;
	private List<?> list2;

	public DualListDTO() {
	}

	public DualListDTO(long id, List<?> list1, List<?> list2) {
		this.id = id;
		this.list1 = list1;
		this.list2 = list2;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<?> getList1() {
		return list1;
	}

	public void setList1(List<?> list1) {
		this.list1 = list1;
	}

	public List<?> getList2() {
		return list2;
	}

	public void setList2(List<?> list2) {
		this.list2 = list2;
	}
}
