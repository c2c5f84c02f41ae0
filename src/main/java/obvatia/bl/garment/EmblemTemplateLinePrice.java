/*
 * A persistent price link for an emblem template line, holding that line and the start date it
 * applies from.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.util.Date;

public class EmblemTemplateLinePrice extends PersistentObject {

	private EmblemTemplateLine emblemTemplateLine;
	/**
	 * Uses java.util.Date, unlike the java.sql.Date of the wearer default prices.
	 */
	private Date startDate;

	public EmblemTemplateLinePrice() {
		super();
	}

	public EmblemTemplateLinePrice(final long id) {
		super(id);
	}

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(final EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}
}
