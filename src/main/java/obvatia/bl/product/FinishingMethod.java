/*
 * Holds a finishing method with its code, color text, integer price factor, a flag telling whether
 * a product finishing method is defined, and a credit FOAPAL code. It is a persistent child record
 * through IPOChild, with a dbFlag for the persistence layer. It only stores values; no code here
 * applies the price factor.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import obvatia.bl.IPOChild;

/**
 * A finishing method (folded, on hanger ...) with its price factor.
 */
public class FinishingMethod extends PersistentObjectDesc implements IPOChild {

	/**
	 * New objects start with dbFlag 'X'; setDbFlag is the only way to change it.
	 */
	private char dbFlag = 'X';
	private String code;
	/**
	 * Color is free text here, not a link to the Color class.
	 */
	private String color;
	/**
	 * An int, so fractional factors cannot be stored; it reads 0 until set.
	 */
	private int priceFactor;
	/**
	 * Primitive boolean, false until set.
	 */
	private boolean productFinishingMethodDefined;
	private String creditFoapalCode;

	public FinishingMethod() {
	}

	public FinishingMethod(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getPriceFactor() {
		return priceFactor;
	}

	public void setPriceFactor(int priceFactor) {
		this.priceFactor = priceFactor;
	}

	public boolean isProductFinishingMethodDefined() {
		return productFinishingMethodDefined;
	}

	public void setProductFinishingMethodDefined(boolean productFinishingMethodDefined) {
		this.productFinishingMethodDefined = productFinishingMethodDefined;
	}

	public String getCreditFoapalCode() {
		return creditFoapalCode;
	}

	public void setCreditFoapalCode(String creditFoapalCode) {
		this.creditFoapalCode = creditFoapalCode;
	}
}
