/*
 * Static Java methods and an aggregate class that H2 can register as SQL functions, each one
 * mirroring a database function that the application's SQL calls; a null argument gives a null
 * result.
 */
package obvatia.dal;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringJoiner;

import org.h2.api.AggregateFunction;

/**
 * Stand-in, for H2, for the database functions that the code's SQL calls and H2 does not have (aliases and an
 * aggregate in db/schema.sql): Oracle's TO_NUMBER and DBMS_LOB.GETLENGTH, and the Oracle schema's ISNUMERIC,
 * CASTVARCHARASNUMBER, GET_TABLE_NEXT_ID_FOR_MERGE_CASE and STRAGG.
 */
public final class DatabaseFunctions {

	private DatabaseFunctions() {
	}

	/** TO_NUMBER and CASTVARCHARASNUMBER: the number that the text writes. */
	public static BigDecimal toNumber(String text) {
		// Leading and trailing blanks are trimmed, so " 12.50 " gives 12.50; text that BigDecimal
		// rejects, such as "abc", throws NumberFormatException.
		return text == null ? null : new BigDecimal(text.trim());
	}

	/** ISNUMERIC: 1 when the text writes a number, else 0. */
	public static int isNumeric(String text) {
		try {
			// null gives 0 because toNumber returns null for it; e.g. "3e2" gives 1, since
			// BigDecimal accepts exponents, and "abc" gives 0.
			return toNumber(text) == null ? 0 : 1;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** GET_TABLE_NEXT_ID_FOR_MERGE_CASE: the next value of the sequence named, the ID of the row that a merge inserts. */
	public static long getTableNextIdForMergeCase(java.sql.Connection con, String sequence) throws SQLException {
		// The sequence name is concatenated into the SQL text; DUAL has one row, so exactly one
		// value is read.
		try (var rs = con.createStatement().executeQuery("select " + sequence + ".nextval from DUAL")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** DBMS_LOB.GETLENGTH: the length of the blob in bytes. */
	public static Long getLength(Blob blob) throws SQLException {
		return blob == null ? null : blob.length();
	}

	/** STRAGG: the values of the group (nulls left out) joined with commas. */
	public static class Stragg implements AggregateFunction {

		private final StringJoiner values = new StringJoiner(",");

		@Override
		public int getType(int[] inputTypes) {
			// The result is VARCHAR whatever the input types are.
			return Types.VARCHAR;
		}

		@Override
		public void add(Object value) {
			if (value != null) {
				values.add(value.toString());
			}
		}

		@Override
		public Object getResult() {
			// An empty joiner, meaning the group had no non-null values, gives SQL NULL; e.g. "a",
			// null, "b" gives "a,b".
			return values.length() == 0 ? null : values.toString();
		}
	}
}
