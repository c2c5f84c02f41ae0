/*
 * Converts unique item flags between the business object and the REST DTO, in both directions,
 * either one at a time or as whole lists. In each direction the start date is carried as a long
 * through ABSDateUtilsJavaScript, and the flag reference is handled by the FlagMapper held in the
 * flagMapper field. Each list method loops over its single-item method and keeps the input order.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.bl.scan.UniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemFlagDTO;
import obvatia.rest.client.mappers.FlagMapper;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class UniqueItemFlagDTOMapper implements IABSInjectable {
	/**
	 * Must be non-null before mapUniqueItemFlagToDTO or mapDTOToUniqueItemFlag runs, since both
	 * dereference it directly.
	 */
	private FlagMapper flagMapper;

	/**
	 * Builds a new DTO each call: the start date becomes a long via fromDateToLong, and
	 * getResourceFromPO derives the flag resource from the whole UniqueItemFlag, not just one of
	 * its fields.
	 */
	public UniqueItemFlagDTO mapUniqueItemFlagToDTO(UniqueItemFlag uif)
			throws ServerArchipelException {
		UniqueItemFlagDTO uniqueItemFlagDTO = new UniqueItemFlagDTO();
		uniqueItemFlagDTO.setStartDate(ABSDateUtilsJavaScript.fromDateToLong(uif.getStartDate()));
		uniqueItemFlagDTO.setFreeText(uif.getFreeText());
		uniqueItemFlagDTO.setIncludeCompletnessCheck(uif.isIncludeInCompletnessCheck());
		uniqueItemFlagDTO.setFlag(flagMapper.getResourceFromPO(uif));
		return uniqueItemFlagDTO;
	}

	/**
	 * An empty list gives an empty ArrayList, and a null list throws NullPointerException in the
	 * for-each. If any element throws ServerArchipelException, it propagates and no partial list
	 * is returned.
	 */
	public List<UniqueItemFlagDTO> mapUniqueItemFlagListToDTOList(List<UniqueItemFlag> uniqueItemFlagList)
			throws ServerArchipelException {
		List<UniqueItemFlagDTO> uniqueItemFlagDTOList = new ArrayList<UniqueItemFlagDTO>();
		for (UniqueItemFlag uniqueItemFlag : uniqueItemFlagList) {
			uniqueItemFlagDTOList.add(mapUniqueItemFlagToDTO(uniqueItemFlag));
		}
		return uniqueItemFlagDTOList;
	}

	/**
	 * Builds a new UniqueItemFlag, then applies the flag last through updatePOFromResource, which
	 * changes that object in place instead of returning a value.
	 */
	public UniqueItemFlag mapDTOToUniqueItemFlag(UniqueItemFlagDTO uniqueItemFlagDTO)
			throws ServerArchipelException {
		UniqueItemFlag uniqueItemFlag = new UniqueItemFlag();
		uniqueItemFlag.setStartDate(ABSDateUtilsJavaScript.fromLongToDate(uniqueItemFlagDTO.getStartDate()));
		uniqueItemFlag.setFreeText(uniqueItemFlagDTO.getFreeText());
		uniqueItemFlag.setIncludeInCompletnessCheck(uniqueItemFlagDTO.isIncludeCompletnessCheck());
		this.flagMapper.updatePOFromResource(uniqueItemFlag, uniqueItemFlagDTO.getFlag());
		return uniqueItemFlag;
	}


	/**
	 * Same loop as the forward list method: it keeps the input order, and the first failing
	 * element aborts the whole conversion.
	 */
	public List<UniqueItemFlag> mapDTOListToUniqueItemFlagList(List<UniqueItemFlagDTO> uniqueItemFlagDTOList)
			throws ServerArchipelException {
		List<UniqueItemFlag> uniqueItemFlagList = new ArrayList<UniqueItemFlag>();
		for (UniqueItemFlagDTO uniqueItemFlagDTO : uniqueItemFlagDTOList) {
			uniqueItemFlagList.add(mapDTOToUniqueItemFlag(uniqueItemFlagDTO));
		}
		return uniqueItemFlagList;
	}

}
