/*
 * Lombok's @Getter and @Setter generate the accessors for the code, description, hostname, port
 * and plant fields, so none are written by hand.
 */
package obvatia.bl.peripheralagent;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/** A peripheral agent: the program on a host that connects scanners, scales and UHF readers to workstations of a plant. */
@Getter
@Setter
public class PeripheralAgent extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    private String hostname;
    /**
     * A long that is 0 until set; nothing here limits it to the 0–65535 range of network ports.
     */
    private long portNumber;
    private Plant plant;

    public PeripheralAgent() {
    }

    public PeripheralAgent(long id) {
        super(id);
    }
}
