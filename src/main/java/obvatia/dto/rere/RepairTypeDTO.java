/*
 * Holds one repair type as a serializable Lombok bean, and builds lists of them from a JDBC result
 * set, one object per row in cursor order.
 */
package obvatia.dto.rere;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A repair type selectable in the residential repair registration. */
@Getter
@Setter
public class RepairTypeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String description;
    private String code;
    private byte[] image;
    private boolean autoAddOnRepairScan;
    private int sequenceNumber;
    private double defaultTime;
    private boolean allowManualPrice;

    /**
     * Reads the rows of: ID, description in the user language, description in the plant language,
     * code, image, auto add on repair scan (Y/N), sequence number, default time, allow manual price
     * (Y/N). The description falls back to the plant language, then to the code.
     */
    public static List<RepairTypeDTO> getAllRepairTypesFromResultSet(ResultSet rs) throws SQLException {
        List<RepairTypeDTO> list = new ArrayList<>();
        // Consumes the whole cursor, so an empty result set gives an empty list, never null.
        while (rs.next()) {
            RepairTypeDTO dto = new RepairTypeDTO();
            dto.setId(rs.getLong(1));
            String description = rs.getString(2);
            // A null or empty user-language description is replaced by the plant-language one from
            // column 3.
            if (description == null || description.isEmpty()) {
                description = rs.getString(3);
            }
            dto.setCode(rs.getString(4));
            // If both description columns are null or empty, the code becomes the description;
            // e.g. a row of (7, "", null, "RP1", ...) gets description "RP1".
            dto.setDescription(description == null || description.isEmpty() ? dto.getCode() : description);
            dto.setImage(rs.getBytes(5));
            // Only an exact "Y" gives true; "y", "N" and null all give false, and the same holds
            // for allowManualPrice.
            dto.setAutoAddOnRepairScan("Y".equals(rs.getString(6)));
            dto.setSequenceNumber(rs.getInt(7));
            dto.setDefaultTime(rs.getDouble(8));
            dto.setAllowManualPrice("Y".equals(rs.getString(9)));
            list.add(dto);
        }
        return list;
    }
}
