/*
 * Looks up a contact person function by ID through the PDLookup base, which runs the one-parameter
 * select passed to super; read copies the only selected column, CODE, into the object.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContactPersonFunction;
import obvatia.dal.PDLookup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/** The functions of contact persons (CONTACTPERSONFUNCTION), read with the contact persons. */
@Repository
public class PDContactPersonFunction extends PDLookup<ContactPersonFunction> {

	public PDContactPersonFunction() {
		super("select CODE from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ?");
	}

	@Override
	protected void read(ResultSet rs, ContactPersonFunction po) throws SQLException {
		po.setCode(rs.getString(1));
	}
}
