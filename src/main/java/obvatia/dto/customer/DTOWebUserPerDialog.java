package obvatia.dto.customer;

import java.io.Serializable;

/** A web user linked to a web menu dialog. */
public class DTOWebUserPerDialog implements Serializable {

    private static final long serialVersionUID = 1L;
}
