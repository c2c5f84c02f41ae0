/*
 * Declares what every anniversary price updater supplies for a price type T. That is a prepared
 * update statement, filling a T from a result row and finding a stored row's ID. It also covers
 * writing progress to a log file and a message text.
 */
package obvatia.dal.priceupdate;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface  IAnniversaryPriceUpdater<T>
{
	 public void updateLog(ScheduledProcessLogFile pLogFile, double pPerc, String pMessage) throws ServerArchipelException;
	 /**
	  * The three IDs are passed separately from the row; each implementation decides which of them
	  * it uses.
	  */
	 public abstract void setFieldsFromResultSet(ResultSet rs, T pPrice, long firstID, long secondID, long thirdID) throws SQLException;
	 public abstract long getIdByCode(T pPrice) throws ServerArchipelException;
	 public abstract PreparedStatement getSqlStmtForPriceUpdate(Connection pConn) throws SQLException;
	 /**
	  * Implementations that don't override this report an empty message.
	  */
	 default public String getMessage() {
		 return "";
	 }
}
