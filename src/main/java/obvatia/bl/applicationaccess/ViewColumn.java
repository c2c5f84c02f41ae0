/*
 * Places one grid column in one grid view with its position, width, sort settings and a dbFlag.
 * Lombok generates the getters and setters of the four annotated fields, and the rest are written
 * out by hand.
 */
package obvatia.bl.applicationaccess;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;

/**
 * A visible column of a grid view, in its order.
 */
public class ViewColumn extends PersistentObject implements IPOSequence {

	/**
	 * A short, so values above 32767 cannot be stored; it is kept apart from position, and nothing
	 * here keeps the two in step.
	 */
	@Getter @Setter private short sequenceNumber;
	@Getter @Setter private int columnWidth;
	@Getter @Setter private int sortingPriority;
	@Getter @Setter private int sortingOrder;

	private static final long serialVersionUID = 1L;

	private GridView gridView;
	private GridColumn gridColumn;
	private int position;
	private char dbFlag = 'X';

	public ViewColumn() {
	}

	public ViewColumn(long id) {
		super(id);
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public GridColumn getGridColumn() {
		return gridColumn;
	}

	public void setGridColumn(GridColumn gridColumn) {
		this.gridColumn = gridColumn;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
