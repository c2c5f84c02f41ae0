/*
 * Carries a system user's Packing Assistant settings: employee link and name, handedness, pieces
 * or bundles, parked sheet printing, default plant department and an int paMode.
 */
package obvatia.dto.pa;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The Packing Assistant settings of a system user. */
@Getter
@Setter
public class PASystemUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long employeeID;
    private String employeeName;
    private boolean leftHandedOperation;
    private boolean piecesNotBundles;
    private boolean printParkedSheet;
    private long defaultPlantDepartmentId;
    private int paMode;
}
