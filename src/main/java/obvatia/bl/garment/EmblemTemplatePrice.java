/*
 * A persistent price link for a whole emblem template, holding that template and its start date.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.util.Date;

public class EmblemTemplatePrice extends PersistentObject {

	private EmblemTemplate emblemTemplate;
	/**
	 * Uses java.util.Date, unlike the java.sql.Date of the wearer default prices.
	 */
	private Date startDate;

	public EmblemTemplatePrice() {
		super();
	}

	public EmblemTemplatePrice(final long id) {
		super(id);
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(final EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}
}
