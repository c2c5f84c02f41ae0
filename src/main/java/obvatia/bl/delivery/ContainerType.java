/*
 * Persistent container type with a code, descriptions from PersistentObjectDesc, weight figures, a
 * transport article and two retare scheduling values. Besides accessors, it has one helper that
 * replaces all descriptions with a single one.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.PersistentObjectDesc;

public class ContainerType extends PersistentObjectDesc {

	private String code;
	/**
	 * Container keeps its own tareWeight, and nothing here copies this default into it.
	 */
	private double defaultTareWeight;
	private double maxTheoreticalWeight;
	private boolean disinfectBeforeDelivery;
	private boolean active;
	private TransportArticle transportArticle;
	private boolean excludeFromTruckCapaCalc;
	/**
	 * Two independent ints that default to 0, with no rule linking them here.
	 */
	private int scheduledReTareDays;
	private int scheduledReTareCleanings;

	public ContainerType() {
	}

	public ContainerType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public double getDefaultTareWeight() {
		return defaultTareWeight;
	}

	public void setDefaultTareWeight(double defaultTareWeight) {
		this.defaultTareWeight = defaultTareWeight;
	}

	public double getMaxTheoreticalWeight() {
		return maxTheoreticalWeight;
	}

	public void setMaxTheoreticalWeight(double maxTheoreticalWeight) {
		this.maxTheoreticalWeight = maxTheoreticalWeight;
	}

	public boolean isDisinfectBeforeDelivery() {
		return disinfectBeforeDelivery;
	}

	public void setDisinfectBeforeDelivery(boolean disinfectBeforeDelivery) {
		this.disinfectBeforeDelivery = disinfectBeforeDelivery;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public boolean isExcludeFromTruckCapaCalc() {
		return excludeFromTruckCapaCalc;
	}

	public void setExcludeFromTruckCapaCalc(boolean excludeFromTruckCapaCalc) {
		this.excludeFromTruckCapaCalc = excludeFromTruckCapaCalc;
	}

	public int getScheduledReTareDays() {
		return scheduledReTareDays;
	}

	public void setScheduledReTareDays(int scheduledReTareDays) {
		this.scheduledReTareDays = scheduledReTareDays;
	}

	public int getScheduledReTareCleanings() {
		return scheduledReTareCleanings;
	}

	public void setScheduledReTareCleanings(int scheduledReTareCleanings) {
		this.scheduledReTareCleanings = scheduledReTareCleanings;
	}

	/** Replaces the descriptions with the one description in the given language. */
	public void setAllDescriptions(Language language, String description) {
		// Starts a fresh list, so earlier descriptions are dropped rather than merged, and a call
		// with one language and "Crate" leaves exactly one entry. It passes 'X' as the first
		// argument, the same letter the dbFlag fields in this package start with.
		List<DescriptionObject> descriptions = new ArrayList<>();
		descriptions.add(new DescriptionObject('X', language, description));
		setAllDescriptions(descriptions);
		// Also sets the plain description, so it matches the single entry without a reload.
		setDescription(description);
	}
}
