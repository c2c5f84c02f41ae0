/*
 * The full product record from a product lookup: descriptions, codes of linked groups and schemes,
 * logistics and packing settings, sterile and lot handling, plus nested emblem specification and
 * image. Nearly every scalar is a primitive, so absent values read 0, 0.0 or false and cannot be
 * told apart from real zeros.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: get product. */
@Getter
@Setter
public class GetProductDTO {
	private String code;
	private String description;
	private String longDescription;
	private String shortDescription;
	private boolean active;
	private String legacyCode;
	/**
	 * Lombok keeps the capitals of the field name, so its accessors are getEANNumber and
	 * setEANNumber.
	 */
	private long EANNumber;
	private String registrationUnitCode;
	private String productGroupCode;
	private String weighingCategoryCode;
	private int typeOfMerchandize;
	private String colorCode;
	private String fabricCode;
	private String washingProcessCode;
	private long supplierNumber;
	/**
	 * autoReplacement, minimumTurnAround, squareMeters and weight are float, so they keep only
	 * about seven significant digits.
	 */
	private float autoReplacement;
	private float minimumTurnAround;
	private String taxGroupCode;
	private int invoiceColumn;
	private long packingSequence;
	private double volumeUnits;
	private int exchangeMethod;
	private String finishingCode;
	private int soilCountMethod;
	private int putUpType;
	private int maxWashes;
	private String treatmentCheckSchemeCode;
	private boolean recordPassiveStock;
	private boolean occupancyRelated;
	private boolean uniquePoolAllowed;
	private String sizeTypeCode;
	private boolean specialSizeAllowed;
	private float squareMeters;
	private boolean alternativeSizeReservation;
	private String modificationGroup1Code;
	private String modificationGroup2Code;
	private String modificationGroup3Code;
	private float weight;
	private int packType;
	private long packingAmount;
	private String returnGradeCode;
	private long fulfillmentGroup;
	private int confirmProductOnPDA;
	private int packingProductType;
	private int orPackContentAllowed;
	private boolean lotNumberRequired;
	private boolean sterile;
	private String expirationCode;
	private String orPackLabelLayoutCode;
	private int minActiveStockLevel;
	private boolean allowOrPackAsPackContent;
	private String productRankingCode;
	/**
	 * The two nested objects are the only non-string reference fields, and they stay null unless
	 * set.
	 */
	private EmblemSpecificationDTO emblemSpecification;
	private ImageTypeDTO imageType;
}
