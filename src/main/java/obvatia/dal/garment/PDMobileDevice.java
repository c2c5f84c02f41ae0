/*
 * Loads a mobile device's code and description by ID through the shared lookup query, with read
 * copying the two selected columns in order.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.MobileDevice;
import obvatia.dal.PDLookup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/** The mobile devices (MOBILEDEVICE), read with the employees that use them. */
@Repository
public class PDMobileDevice extends PDLookup<MobileDevice> {

	public PDMobileDevice() {
		super("select CODE, DESCRIPTION from MOBILEDEVICE where MOBILEDEVICE_ID = ?");
	}

	@Override
	protected void read(ResultSet rs, MobileDevice po) throws SQLException {
		po.setCode(rs.getString(1));
		po.setDescription(rs.getString(2));
	}
}
