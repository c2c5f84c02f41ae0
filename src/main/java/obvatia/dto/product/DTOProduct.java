/*
 * Serializable product row whose ID, code, first description and flags are set at construction,
 * while color, product group, activity and ranking are attached later as code and description
 * pairs. Descriptions go into a list that can hold several entries, added one at a time through
 * addDescription.
 */
package obvatia.dto.product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.DescriptionObject;
import obvatia.dto.DTOCodeDesc;

/** A product as the product lists per customer show it: code, descriptions and what it is grouped under. */
public class DTOProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not final, but without a setter, so only the constructors assign it.
	 */
	private long id;
	private String code;
	/**
	 * Final and created here, so getDescriptions never returns null; the getter returns the list
	 * itself, so changes through it affect this product.
	 */
	private final List<DescriptionObject> descriptions = new ArrayList<>();
	private int typeOfMerchandise;
	private boolean pack;
	private boolean model;
	private DTOCodeDesc dtoColor;
	private DTOCodeDesc dtoProductGroup;
	private DTOCodeDesc dtoActivity;
	private DTOCodeDesc dtoProductRanking;

	/**
	 * Sets only the ID, leaving code null, the description list empty and the flags false.
	 */
	public DTOProduct(long id) {
		this.id = id;
	}

	public DTOProduct(long id, String code, DescriptionObject description, int typeOfMerchandise, boolean pack, boolean model) {
		this.id = id;
		this.code = code;
		// Goes through addDescription, so a null description leaves the list empty instead of
		// holding null.
		addDescription(description);
		this.typeOfMerchandise = typeOfMerchandise;
		this.pack = pack;
		this.model = model;
	}

	public long getID() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public List<DescriptionObject> getDescriptions() {
		return descriptions;
	}

	/**
	 * Ignores null, so entries added here are never null; duplicates are kept.
	 */
	public void addDescription(DescriptionObject description) {
		if (description != null) {
			descriptions.add(description);
		}
	}

	public int getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public boolean isPack() {
		return pack;
	}

	public boolean isModel() {
		return model;
	}

	public DTOCodeDesc getDTOColor() {
		return dtoColor;
	}

	public void setDTOColor(DTOCodeDesc dtoColor) {
		this.dtoColor = dtoColor;
	}

	public DTOCodeDesc getDTOProductGroup() {
		return dtoProductGroup;
	}

	public void setDTOProductGroup(DTOCodeDesc dtoProductGroup) {
		this.dtoProductGroup = dtoProductGroup;
	}

	public DTOCodeDesc getDTOActivity() {
		return dtoActivity;
	}

	public void setDTOActivity(DTOCodeDesc dtoActivity) {
		this.dtoActivity = dtoActivity;
	}

	public DTOCodeDesc getDtoProductRanking() {
		return dtoProductRanking;
	}

	public void setDtoProductRanking(DTOCodeDesc dtoProductRanking) {
		this.dtoProductRanking = dtoProductRanking;
	}
}
