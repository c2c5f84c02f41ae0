package obvatia.dto.customer;

import java.io.Serializable;

/** A web menu dialog as offered to a web user. */
public class DTOWebUserDialog implements Serializable {

    private static final long serialVersionUID = 1L;
}
