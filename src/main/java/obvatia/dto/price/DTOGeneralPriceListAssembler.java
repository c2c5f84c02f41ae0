/*
 * Copies a GeneralPriceList into a DTOGenericPriceList for display, flattening each linked object
 * to a single text. It has only a static method and a private constructor, so it is never
 * instantiated.
 */
package obvatia.dto.price;

import obvatia.bl.price.GeneralPriceList;

/**
 * Builds the list form (DTOGenericPriceList) of general price lists.
 */
public class DTOGeneralPriceListAssembler {


	private DTOGeneralPriceListAssembler() {
	}

	/**
	 * Requires gpl to be non-null, since getID is called first. Currency, user group and
	 * authorised user are optional: when one is null, its text field on the DTO stays null instead
	 * of throwing.
	 */
	public static DTOGenericPriceList createDTOGeneralPriceList(GeneralPriceList gpl) {
		DTOGenericPriceList dto = new DTOGenericPriceList(gpl.getID());
		dto.setCode(gpl.getCode());
		dto.setDescription(gpl.getDescription());
		dto.setPriceType(gpl.getPriceType());
		dto.setActive(gpl.isActive());
		dto.setDefaultPriceList(gpl.isDefaultPriceList());
		dto.setPriceUpdateLockDate(gpl.getPriceUpdateLockDate());
		if (gpl.getCurrency() != null) {
			dto.setCurrencyCode(gpl.getCurrency().getCode());
		}
		if (gpl.getUserGroup() != null) {
			dto.setUserGroupDescription(gpl.getUserGroup().getDescription());
		}
		if (gpl.getAuthorisedUser() != null) {
			dto.setAuthorisedUserName(gpl.getAuthorisedUser().getName());
		}
		// Copied through setters that DTOGenericPriceList inherits, as it declares none of its
		// own.
		dto.setSystemUserID(gpl.getSystemUserID());
		dto.setTimestamp(gpl.getTimestamp());
		return dto;
	}
}
