/*
 * The object cannot change once built. The three values are set only by the full constructor, and
 * the class has no setters.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/** A customer as the search screens list it. */
public class DTOCustomerInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private long number;
    private String name;


    /**
     * Leaves the ID and number at 0 and the name null, and nothing can change them afterwards.
     */
    public DTOCustomerInfo() {
    }

    public DTOCustomerInfo(long id, long number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public long getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
