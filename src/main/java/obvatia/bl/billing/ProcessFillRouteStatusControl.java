/*
 * Runs the stored procedure FILLROUTESTATUSCONTROL for the plant of the given process. It uses the
 * connection from Transaction, passes SQL errors to ExceptionHandlerServer, and always closes the
 * statement.
 */
package obvatia.bl.billing;

import java.sql.CallableStatement;
import java.sql.SQLException;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Fills the route status control of the plant: the database procedure FILLROUTESTATUSCONTROL does it.
 */
@Service
public class ProcessFillRouteStatusControl implements MethodObject, IABSInjectable {

	public void callFillRouteStatusControl(PlantProcess plantProcess) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// Uses the JDBC escape call syntax with one parameter.
			stmt = Transaction.getConnection().prepareCall("{call FILLROUTESTATUSCONTROL(?)}");
			// The plant's ID is the procedure's only argument.
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.execute();
		} catch (SQLException e) {
			// A SQL failure is passed to the handler instead of being thrown directly.
			ExceptionHandlerServer.handle(e);
		} finally {
			// In finally, so the statement is closed whether or not the call failed.
			DbUtils.close(stmt);
		}
	}
}
