/*
 * Creates unique-item flag records through PDUniqueItemFlag and turns them into DTOs, loading the
 * flag's full data through PDFlag and mapping it with FlagMapper.
 */
package obvatia.bl.garment;

import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemFlagDTO;
import obvatia.rest.client.mappers.FlagMapper;

import java.util.Date;

import org.springframework.stereotype.Service;

/** Puts flags on unique items for the client's flag dialog, and builds what the dialog shows of them. */
@Service
public class FlagService {

	private PDFlag pdFlag;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private FlagMapper flagMapper;

	/** Flags the item (from today, with the instruction as its text), unless it has the flag already; the item's flag. */
	public UniqueItemFlag createUniqueItemFlag(Flag flag, String flagInstruction, long uniqueItemID) throws ServerArchipelException {
		// The record takes the flag's ID as its own ID, which buildUniqueItemFlagDTO relies on to
		// load the flag back.
		UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
		uif.setUniqueItemID(uniqueItemID);
		uif.setStartDate(new Date());
		uif.setFreeText(flagInstruction);
		uif.setCode(flag.getCode());
		uif.setFlagType(flag.getFlagType());
		uif.setProhibitDelivery(flag.isProhibitDelivery());
		uif.setIncludeInCompletnessCheck(flag.isIncludeInCompletnessCheck());
		// When the item already has the flag, nothing is written, yet the new, unstored object is
		// still returned with today's date and the given text.
		if (!pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(), uniqueItemID)) {
			pdUniqueItemFlag.create(uif);
		}
		return uif;
	}

	public UniqueItemFlagDTO buildUniqueItemFlagDTO(UniqueItemFlag uif) throws ServerArchipelException {
		Flag flag = new Flag(uif.getID());
		pdFlag.loadInfo(flag);
		UniqueItemFlagDTO dto = new UniqueItemFlagDTO();
		dto.setFlag(flagMapper.getResourceFromPO(flag));
		// A missing start date becomes 0 in the DTO rather than null.
		dto.setStartDate(uif.getStartDate() == null ? 0 : uif.getStartDate().getTime());
		dto.setFreeText(uif.getFreeText());
		dto.setIncludeCompletnessCheck(uif.isIncludeInCompletnessCheck());
		return dto;
	}
}
