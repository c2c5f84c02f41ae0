/*
 * A stored link between one plant and one predefined contact note, so one note can be tied to
 * several plants through several such records.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/** A plant for which a predefined contact note applies. */
public class PlantPredefinedContactNotes extends PersistentObject {

    private Plant plant;
    /**
     * Held as the whole object, not as its ID, and null until set.
     */
    private PredefinedContactNotes predefinedContactNotes;

    public PlantPredefinedContactNotes() {
    }

    public PlantPredefinedContactNotes(long id) {
        super(id);
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public PredefinedContactNotes getPredefinedContactNotes() {
        return predefinedContactNotes;
    }

    public void setPredefinedContactNotes(PredefinedContactNotes predefinedContactNotes) {
        this.predefinedContactNotes = predefinedContactNotes;
    }
}
