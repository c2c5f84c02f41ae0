/*
 * Serves the sounds the client plays during scanning. Scanning sounds come from one map keyed by
 * event name, and flag sounds are read per flag and Base64-encoded. The washing-process and
 * delivery-from-stock sounds are looked up by category and event name. Each result is wrapped in a
 * small DTO.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.garment.Flag;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDSoundConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.FlagSoundDTO;
import obvatia.rest.client.dtos.ScanningSoundDTO;
import obvatia.rest.client.dtos.SoundDTO;
import obvatia.rest.controllers.GenericController;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/soundConfigurations")
@AbsTransactional
public class SoundConfigurationController implements GenericController {

    private PDSoundConfiguration pdSoundConfiguration;
    private PDFlag pdFlag;

    @GetMapping("/scanningSounds")
    public ScanningSoundDTO getScanningSounds() throws ServerArchipelException {
        ScanningSoundDTO dto = new ScanningSoundDTO();
        // The event names below are exact map keys, and a name with no entry leaves that DTO field
        // null.
        Map<String,String> sounds = pdSoundConfiguration.getScanningSounds();
        dto.setInternalSoundDataGoodScan(sounds.get("Good Scan"));
        dto.setInternalSoundDataErrorScan(sounds.get("Error Scan"));
        return dto;
    }

    @GetMapping("/flagSounds")
    public List<FlagSoundDTO> getFlagSounds() throws ServerArchipelException {
        List<FlagSoundDTO> result = new ArrayList<>();
        List<Flag> flags = pdFlag.getFlagSounds();
        for (Flag flag : flags) {
            FlagSoundDTO dto = new FlagSoundDTO();
            dto.setFlagID(flag.getID());
            // The raw sound bytes are Base64-encoded so they travel as a JSON string. One
            // FlagSoundDTO is added per flag, in the order the data layer returns them.
            dto.setSound(Base64.getEncoder().encodeToString(flag.getSound().getSoundData()));
            result.add(dto);
        }
        return result;
    }

    @GetMapping("/washingProcessSound")
    public SoundDTO getWashingProcessSound() throws ServerArchipelException {
        SoundDTO washingProcessSound = new SoundDTO();
        // The category and event strings must match the stored sound configuration exactly. This
        // call and the one in getDeliveryFromStockSound differ only in the event name.
        washingProcessSound.setSound(pdSoundConfiguration.getSoundForCategoryAndEvent("Scanning", "Washing Process Change"));
        return washingProcessSound;
    }

    @GetMapping("/deliveryFromStockSound")
    public SoundDTO getDeliveryFromStockSound() throws ServerArchipelException {
        SoundDTO goodScanDeliveryFromStockSound = new SoundDTO();
        goodScanDeliveryFromStockSound.setSound(pdSoundConfiguration.getSoundForCategoryAndEvent("Scanning", "Good Scan, Delivery from Stock"));
        return goodScanDeliveryFromStockSound;
    }

}
