/*
 * Stores one saved header-field value of a grid view, keyed by component name, with one-line
 * accessors that do no checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A saved value of a miscellaneous filter component (a field of a grid's header, by component
 * name) of a grid view. dbFlag: 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
 */
public class ViewMiscFilter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private GridView gridView;
	private String componentName;
	private String value;
	/**
	 * Starts as ' ', so a new instance counts as unchanged until setDbFlag gives it 'I', 'U' or
	 * 'D'.
	 */
	private char dbFlag = ' ';

	public ViewMiscFilter() {
	}

	public ViewMiscFilter(long id) {
		super(id);
	}

	public GridView getGridView() { return gridView; }
	public void setGridView(GridView gridView) { this.gridView = gridView; }
	public String getComponentName() { return componentName; }
	public void setComponentName(String componentName) { this.componentName = componentName; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public char getDbFlag() { return dbFlag; }
	public void setDbFlag(char dbFlag) { this.dbFlag = dbFlag; }
}
