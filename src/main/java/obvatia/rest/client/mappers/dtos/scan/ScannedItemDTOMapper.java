/*
 * Plugs the concrete ScannedItemDTO type into AbstractScannedItemDTOMapper; the single override
 * hands back a new, empty ScannedItemDTO each time the base class asks for one.
 */
package obvatia.rest.client.mappers.dtos.scan;

import obvatia.rest.client.dtos.scan.AbstractScannedItemDTOMapper;
import obvatia.rest.client.dtos.scan.ScannedItemDTO;

import org.springframework.stereotype.Service;

@Service
public class ScannedItemDTOMapper extends AbstractScannedItemDTOMapper<ScannedItemDTO>{

	@Override
	protected ScannedItemDTO createScannedItemDTO() {
		return new ScannedItemDTO();
	}

}
