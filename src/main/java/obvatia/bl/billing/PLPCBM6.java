/*
 * Holds the billing method 6 settings of one customer product as a persistent object. The long
 * constructor hands the ID to PersistentObject, and the no-argument one leaves it unset. Every
 * field is read and written only through its getter and setter, with no checks or derived values.
 * The delivery day rows sit in a list that starts empty, so a new object never returns null from
 * getPlpcBM6DelDays unless a caller sets null.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

/**
 * The billing method 6 settings of a customer product (same ID): weekly usage, inventory maintenance and delivery quantity.
 */
public class PLPCBM6 extends PersistentObject {

	private int weeklyUsage;
	/**
	 * This is only a flag that callers set. setWeeklyUsage does not touch it, so changing the
	 * usage leaves it as it was.
	 */
	private boolean changedWeeklyUsage;
	private double inventoryMaintPerc;
	private boolean variableDeliveryQuantity;
	private String messageQMG;
	/**
	 * Boxed so it can be null when no multiplier is set, unlike the primitive percentage, which
	 * defaults to 0.
	 */
	private Double oneOffPriceMultiplier;
	/**
	 * The getter returns this list itself, so adding to what it returns changes this object. The
	 * setter replaces the reference and accepts null.
	 */
	private List<PLPCBM6DelDays> plpcBM6DelDays = new ArrayList<>();

	public PLPCBM6() {
	}

	public PLPCBM6(long id) {
		super(id);
	}

	public int getWeeklyUsage() {
		return weeklyUsage;
	}

	public void setWeeklyUsage(int weeklyUsage) {
		this.weeklyUsage = weeklyUsage;
	}

	public boolean isChangedWeeklyUsage() {
		return changedWeeklyUsage;
	}

	public void setChangedWeeklyUsage(boolean changedWeeklyUsage) {
		this.changedWeeklyUsage = changedWeeklyUsage;
	}

	public double getInventoryMaintPerc() {
		return inventoryMaintPerc;
	}

	public void setInventoryMaintPerc(double inventoryMaintPerc) {
		this.inventoryMaintPerc = inventoryMaintPerc;
	}

	public boolean isVariableDeliveryQuantity() {
		return variableDeliveryQuantity;
	}

	public void setVariableDeliveryQuantity(boolean variableDeliveryQuantity) {
		this.variableDeliveryQuantity = variableDeliveryQuantity;
	}

	public String getMessageQMG() {
		return messageQMG;
	}

	public void setMessageQMG(String messageQMG) {
		this.messageQMG = messageQMG;
	}

	public Double getOneOffPriceMultiplier() {
		return oneOffPriceMultiplier;
	}

	public void setOneOffPriceMultiplier(Double oneOffPriceMultiplier) {
		this.oneOffPriceMultiplier = oneOffPriceMultiplier;
	}

	public List<PLPCBM6DelDays> getPlpcBM6DelDays() {
		return plpcBM6DelDays;
	}

	public void setPlpcBM6DelDays(List<PLPCBM6DelDays> plpcBM6DelDays) {
		this.plpcBM6DelDays = plpcBM6DelDays;
	}
}
