/*
 * Persistent screen template holding a code, description, remark and access mode, the Dialogs
 * value it belongs to, and its list of ScreenTemplateLine entries. Each line points back to its
 * template through its own field.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import java.util.List;

public class ScreenTemplate extends PersistentObject {

	private int accessMode;
	private String code;
	private String description;
	private Dialogs dialog;
	private String remark;
	/**
	 * Kept by reference and null until set; adding a line to this list does not set that line's
	 * screenTemplate, so callers must link both sides.
	 */
	private List<ScreenTemplateLine> screenTemplateLines;

	public ScreenTemplate() {
		super();
	}

	public ScreenTemplate(final long id) {
		super(id);
	}

	public int getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(final int accessMode) {
		this.accessMode = accessMode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(final Dialogs dialog) {
		this.dialog = dialog;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public List<ScreenTemplateLine> getScreenTemplateLines() {
		return screenTemplateLines;
	}

	public void setScreenTemplateLines(final List<ScreenTemplateLine> screenTemplateLines) {
		this.screenTemplateLines = screenTemplateLines;
	}
}
