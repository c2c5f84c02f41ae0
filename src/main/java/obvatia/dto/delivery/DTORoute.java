package obvatia.dto.delivery;

import java.io.Serializable;

/** A route as the route screens list it. */
public class DTORoute implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTORoute() {
    }
}
