/*
 * Serializable Lombok bean for one wearer, holding its employment, customer, department, function
 * and locker IDs, its names, and its dates as longs.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A wearer with its inventories and work orders, as sent to the Route Assistant. */
@Getter
@Setter
public class WearerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long wearerID;
    private long wearerEmploymentID;
    private long customerID;
    private long wearerNumber;
    private String fullName;
    private String firstName;
    private String emblemName;
    private String remark;
    private String adminNumber;
    private String gender;
    private long dateActive;
    private long dateInactive;
    private long departmentID;
    private long functionID;
    private long lockerID;
    private String bankCode;
    private String lockerCode;
    /**
     * Both lists start as empty ArrayLists, so items can be added to a fresh instance directly; a
     * setter can still replace either list with null.
     */
    private List<WearerInventoryDTO> wearerInventoriesList = new ArrayList<>();
    private List<WorkOrderDTO> workOrderList = new ArrayList<>();
}
