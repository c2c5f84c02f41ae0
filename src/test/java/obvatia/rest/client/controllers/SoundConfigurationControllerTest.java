/*
 * Checks the sound endpoints: scanning sounds are keyed by event and sent Base64 encoded, flag
 * sounds are listed by flag ID, and the washing-process sound request answers 200.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class SoundConfigurationControllerTest extends ClientRestTestBase {

    /** The scanning sounds, Base64 encoded, by event, and the flags' sounds; an event without a sound gives an empty one. */
    @Test
    void sounds() throws Exception {
        // The sound is stored as raw bytes and linked to the Good Scan event in the Scanning
        // category.
        sql("insert into SOUND (SOUND_ID, SOUND) values (1000091, X'010203')",
            "insert into SOUNDCONFIGURATION (SOUNDCONFIGURATION_ID, CATEGORYDESCRIPTION, EVENTDESCRIPTION, SOUND_ID) values (1000091, 'Scanning', 'Good Scan', 1000091)");
        // The expected string is the Base64 form of the stored bytes; Error Scan has no sound set
        // up, so its field must be absent.
        rest().perform(get("/client/soundConfigurations/scanningSounds")).andExpect(status().isOk())
                .andExpect(jsonPath("$.internalSoundDataGoodScan").value("AQID")).andExpect(jsonPath("$.internalSoundDataErrorScan").doesNotExist());
        // a flag's sound
        sql("insert into FLAG (FLAG_ID, CODE, SOUND_ID) values (1000091, 'RSND', 1000091)");
        // The flag reuses sound 1000091, so its sound is the same encoded string.
        rest().perform(get("/client/soundConfigurations/flagSounds")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.flagID == 1000091)].sound").value("AQID"));
        rest().perform(get("/client/soundConfigurations/washingProcessSound")).andExpect(status().isOk());
    }
}
