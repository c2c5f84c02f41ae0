/*
 * Spring service that plugs SoilScannedItemDTO into the generic scanned-item mapper by supplying
 * the instance that the mapper fills.
 */
package obvatia.rest.client.dtos.scan;

import org.springframework.stereotype.Service;

/**
 * Builds soil scan item DTOs: the base scanned-item mapping.
 */
@Service
public class SoilScannedItemDTOMapper extends AbstractScannedItemDTOMapper<SoilScannedItemDTO> {

    /**
     * Returns a new object on each call, so mapped items never share one instance.
     */
    @Override
    protected SoilScannedItemDTO createScannedItemDTO() {
        return new SoilScannedItemDTO();
    }
}
