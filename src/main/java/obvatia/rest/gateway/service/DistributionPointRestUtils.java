/*
 * Static helpers for distribution-point REST requests, all of which report failures as REST
 * exceptions carrying a message code. They check the mandatory fields of a unique product-list
 * request and validate the yearly and year-week temporary delivery stop ranges before copying them
 * onto the stop entity. They also pick a proof-of-visit barcode with a fallback and find a
 * standard delivery line ID through two chained lookups in HelperService. The private constructor
 * keeps the class from being instantiated.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.HelperService;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.DeliveryStopTypeDTO;
import obvatia.rest.gateway.dtos.UniqueProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;

import java.sql.Date;

public class DistributionPointRestUtils {

	private DistributionPointRestUtils() {
		// private
	}

	/**
	 * Checks run in a fixed order, so the first missing field decides the code. The three code
	 * strings must also be non-empty.
	 */
	public static void validateMandatoryFieldsForUniquePLPDPType(UniqueProductListPerDistributionPointTypeDTO plpdType)
			throws RestBadRequestException {
		if (plpdType.getCustomerNumber() == null) {
			throw new RestBadRequestException("WRR064");
		}
		if (plpdType.getDepartmentNumber() == null) {
			throw new RestBadRequestException("CUS112");
		}
		if (plpdType.getDistributionPointNumber() == null) {
			throw new RestBadRequestException("CUS113");
		}
		if (plpdType.getProductCode() == null || plpdType.getProductCode().isEmpty()) {
			throw new RestBadRequestException("PRD001");
		}
		if (plpdType.getSizeDefinitionCode() == null || plpdType.getSizeDefinitionCode().isEmpty()) {
			throw new RestBadRequestException("PRD002");
		}
		if (plpdType.getFinishingMethodCode() == null || plpdType.getFinishingMethodCode().isEmpty()) {
			throw new RestBadRequestException("PRD003");
		}
	}

	/**
	 * Validate and set Temporary delivery stop fields for DelStopType = YEARLY.
	 * 
	 * @param dsType
	 *            delivery stop type which holds specified fields
	 * @param tds
	 *            temporary delivery stop entity
	 * @throws RestPreconditionFailedException
	 *             in case of validation errors
	 */
	public static void validateAndSetTDSForTypeYearly(final DeliveryStopTypeDTO dsType, final TemporaryDeliveryStop tds)
			throws RestPreconditionFailedException {
		// A missing start week means no yearly stop was given, and the entity is left untouched.
		// Once a start week is present, the stop and return weeks are required.
		if (dsType.getYearlyStartWeek() == null) {
			return;
		}
		if (dsType.getYearlyStopWeek() == null) {
			throw new RestPreconditionFailedException("ABS010", "<YearlyStopWeek> !");
		}
		if (dsType.getReturnWeek() == null) {
			throw new RestPreconditionFailedException("ABS010", "<ReturnWeek> !");
		}
		int yearlyStartWeek = dsType.getYearlyStartWeek().intValue();
		int yearlyStopWeek = dsType.getYearlyStopWeek().intValue();
		int returnWeek = dsType.getReturnWeek().intValue();
		// All three weeks must lie in 1 to 53; the return week is not compared with the others.
		if (yearlyStartWeek < 1 || yearlyStartWeek > 53 || yearlyStopWeek < 1
				|| yearlyStopWeek > 53 || returnWeek < 1 || returnWeek > 53) {
			throw new RestPreconditionFailedException("CPL066");
		}
		// No wrap across the year end: start 50 with stop 2 fails with CPL067.
		if (yearlyStopWeek < yearlyStartWeek) {
			throw new RestPreconditionFailedException("CPL067");
		}
		// Fields are written only after every check has passed, so a failed validation leaves the
		// entity unchanged.
		tds.setTemporaryStopStartWeek(yearlyStartWeek);
		tds.setTemporaryStopEndWeek(yearlyStopWeek);
		tds.setYearlyStopReturnWeek(returnWeek);
		tds.setTempRentStopWeek(dsType.isStopRentForWeek());
	}

	/**
	 * Validate and set Temporary delivery stop fields for DelStopType = YEARWEEK.
	 * 
	 * @param dsType
	 *            delivery stop type which holds specified fields
	 * @param tds
	 *            temporary delivery stop entity
	 * @throws RestPreconditionFailedException
	 *             in case of validation errors
	 */
	public static void validateAndSetTDSForTypeYearWeek(final DeliveryStopTypeDTO dsType, final TemporaryDeliveryStop tds)
			throws RestPreconditionFailedException {
		// A missing start year means no year-week stop was given; once it is present, end year,
		// start week and end week are all required.
		if (dsType.getStartYear() == null) {
			return;
		}
		if (dsType.getEndYear() == null) {
			throw new RestPreconditionFailedException("ABS010", "<EndYear> !");
		}
		if (dsType.getStartWeek() == null) {
			throw new RestPreconditionFailedException("ABS010", "<StartWeek> !");
		}
		if (dsType.getEndWeek() == null) {
			throw new RestPreconditionFailedException("ABS010", "<EndWeek> !");
		}
		int startWeek = dsType.getStartWeek();
		int endWeek = dsType.getEndWeek();
		if (startWeek < 1 || startWeek > 53 || endWeek < 1 || endWeek > 53) {
			throw new RestPreconditionFailedException("CPL066");
		}
		int startYear = dsType.getStartYear();
		final int endYear = dsType.getEndYear();
		// Compares (year, week) pairs in order. Start week 50 with end week 2 passes if the end
		// year is later, but fails with CPL067 in the same year.
		if (endYear < startYear || (endYear == startYear && endWeek < startWeek)) {
			throw new RestPreconditionFailedException("CPL067");
		}
		tds.setTemporaryStopStartYearWeek(startWeek);
		tds.setTemporaryStopStartYear(startYear);
		tds.setTemporaryStopEndYearWeek(endWeek);
		tds.setTemporaryStopEndYear(endYear);
		tds.setTempRentStopYearWeek(dsType.isStopRentForYearWeek());
	}

	/**
	 * A non-empty explicit barcode wins; otherwise a non-null default is used, even an empty one;
	 * otherwise the barcode is left as it is.
	 */
	public static void setProofOfVisitBarcode(String proofOfVisitBarcode, DistributionPoint distributionPoint,
			String defaultProofOfVisitBarcode) {
		if (proofOfVisitBarcode != null && !proofOfVisitBarcode.isEmpty()) {
			distributionPoint.setProofOfVisitBarcode(proofOfVisitBarcode);
		} else if (defaultProofOfVisitBarcode != null) {
			distributionPoint.setProofOfVisitBarcode(defaultProofOfVisitBarcode);
		}
	}

	public static long getStandardDeliveryLineID(ProductListPerDistributionPoint plpdp, DeliveryScheme delScheme,
			Date dateActive) throws RestPreconditionFailedException {

		long standardDeliveryID;
		long standardDeliveryLineID;
		try {
			// First finds the standard delivery with sequence number 1 for the distribution point.
			// The count argument matches the number of column and value pairs.
			standardDeliveryID = HelperService.getIDByCode("STANDARDDELIVERY", "STANDARDDELIVERY_ID", 2,
						new String[] {"DISTRIBUTIONPOINT_ID", "SEQUENCENUMBER"}, new Object[] {plpdp.getDistributionPoint().getID(), 1});
			// Then finds the line matching that delivery, the product list, the active date and
			// the scheme. A failure in either lookup becomes CUS117.
			standardDeliveryLineID = HelperService.getIDByCode("STANDARDDELIVERYLINE", "STANDARDDELIVERYLINE_ID",
						4, new String[] { "STANDARDDELIVERY_ID", "PRODUCTLISTPERDISTRIBPOINT_ID", "DATEACTIVE", "DELIVERYSCHEME_ID" },
						new Object[] { standardDeliveryID, plpdp.getID(), dateActive, delScheme.getID() });
		} catch (ServerArchipelException ex) {
			throw new RestPreconditionFailedException("CUS117");
		}

		return standardDeliveryLineID;
	}
}
