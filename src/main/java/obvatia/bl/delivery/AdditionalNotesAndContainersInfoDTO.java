/*
 * Serializable holder mapping a container key string to its list of packing note resources.
 */
package obvatia.bl.delivery;

import obvatia.rest.client.entities.PackingNoteResource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdditionalNotesAndContainersInfoDTO implements Serializable {
    /**
     * Starts as an empty HashMap, so the getter returns a map until the setter replaces it; the
     * setter keeps the reference it is given.
     */
    private Map<String, List<PackingNoteResource>> packingNoteListByContainer = new HashMap<>();

    public Map<String, List<PackingNoteResource>> getPackingNoteListByContainer() {
        return packingNoteListByContainer;
    }

    public void setPackingNoteListByContainer(Map<String, List<PackingNoteResource>> packingNoteListByContainer) {
        this.packingNoteListByContainer = packingNoteListByContainer;
    }
}
