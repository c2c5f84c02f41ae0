/*
 * Builds and runs the search-field query for weighing tickets and turns each row into a
 * WeighingTicket with its status, customer and business units. dynamicGetCollectionForSearchField
 * joins a fixed from/where text with status and business-unit filters, then passes the remaining
 * SelectionCriteria to PersistenceDelegateHelper for the rest of the where clause and the final
 * SQL. Placeholders are bound in the order they were appended: statuses, business-unit filters,
 * then the criteria's own variables and row limits. The IDynamicSqlHelper methods map sort indexes
 * and property names to columns, and the row reader depends on the exact order of the fixed select
 * list.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each request for this bean, so each one
 * gets its own PersistenceDelegateHelper.
 */
@Service
@Scope("prototype")
public class WeighingTicketPDHelper implements IDynamicSqlHelper, MethodObject {
    Language language;
    /**
     * Built once per instance from this class. It supplies the where-clause text, the dynamic SQL
     * wrapper, the criteria bindings and the row-number column overrides.
     */
    private final PersistenceDelegateHelper persistenceDelegateHelper;

    private AppServerCache appServerCache;

    /**
     * The given Language is kept in a field, but the status descriptions in the query use the
     * session's current language instead.
     */
    public WeighingTicketPDHelper(Language language) {
        super();
        this.language = language;
        this.persistenceDelegateHelper = new PersistenceDelegateHelper(this.getClass());
    }

    /**
     * Maps a column position in the search list to the column used in SQL, where 0 is the ticket
     * number and 5 is the processing unit code. Any other index, negative ones included, returns
     * an empty string rather than null.
     */
    @Override
    public String getDBColumnNameByIndex(final int index) {
        String dbColumnName = "";
        switch (index) {
            case 0:
                dbColumnName = "WEIGHINGTICKET.TICKETNUMBER";
                break;
            case 1:
                dbColumnName = "CUSTOMER.NAME";
                break;
            case 2:
                dbColumnName = "WEIGHINGTICKET.DELIVERYDATE";
                break;
            case 3:
                dbColumnName = "STATUS.FACTORYDESCRIPTION";
                break;
            case 4:
                dbColumnName = "INTERNALBU.CODE";
                break;
            case 5:
                dbColumnName = "PROCBU.CODE";
                break;
        }
        return dbColumnName;
    }

    /**
     * Maps a criteria property name to its WEIGHINGTICKET column and returns null for any unknown
     * name. In the search method the "BUSSINESSUNIT_ID_Proc_or_Inv" condition is removed before
     * getSQLWhere runs, so its mapping here does not build that filter.
     */
    @Override
    public String getDBColumnByProperty(final String property) {

        if (property.equals("origin")) {
            return "WEIGHINGTICKET.ORIGIN";
        } else if (property.equals("weighingDate")) {
            return "WEIGHINGTICKET.WEIGHINGDATE";

        } else if (property.equals("BUSSINESSUNIT_ID_Proc_or_Inv")) {
            return "WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID";

        } else if (property.equals("soilTicket")) {
            return "WEIGHINGTICKET.SOILTICKET";

        } else if (property.equals("customer")) {
            return "WEIGHINGTICKET.CUSTOMER_ID";
        }
        return null;
    }

    @Override
    public Object[][] getAdditionalColumnsByRowNumOverride() {
        return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
    }

    @Override
    public int[][] getDuplicateColumnsByRowNumOverride() {
        return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
    }

    /**
     * Writes one comparison as a subtraction, such as "(WEIGHINGTICKET.STATUS_ID - ? )". The
     * caller appends " = 0", so the test holds exactly when the column equals the value. With a
     * bind variable the value itself is ignored. Otherwise a PersistentObject contributes its ID,
     * and any type not listed contributes nothing.
     */
    protected String getSmallSql(final String idColumn, final Object possibleValue, final boolean useBindVariable) {

        String sqlOR = "(" + idColumn + " - ";

        if (useBindVariable) {
            sqlOR += "? ";
        } else if (possibleValue instanceof String) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof Long) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof Integer) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof Character) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof Double) {
            sqlOR += possibleValue;
        } else if (possibleValue instanceof PersistentObject) {
            sqlOR += ((PersistentObject) possibleValue).getID();
        }
        sqlOR += ")";
        return sqlOR;
    }

    /**
     * Joins one comparison per value with "or" inside one pair of brackets. For two values and
     * bind variables it gives " ( (C - ? ) = 0  or (C - ? ) = 0  ) ", which needs two bindings in
     * list order. A null or empty list returns null so the caller adds no clause at all.
     */
    protected String getEquivalentORStatement(final String idColumn, final List possibleValues,
            final boolean useBindVariable) {
        String sqlOR = "";
        if (possibleValues != null && !possibleValues.isEmpty()) {
            boolean firstTime = true;
            StringBuilder result = new StringBuilder(sqlOR);
            for (int i = 0; i < possibleValues.size(); i++) {
                if (firstTime) {
                    firstTime = false;
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {" ( "});
                } else {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {" or "});
                }
                ABSStringUtils.concatenateStringsToStringBuilder(result,
                        new String[] {getSmallSql(idColumn, possibleValues.get(i), useBindVariable)});
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {" = 0 "});
            }
            ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {" ) "});
            sqlOR = result.toString();

            return sqlOR;
        }
        return null;
    }

    /**
     * Builds a correlated sub-select for a row's description in a language. For
     * ("WEIGHINGTICKET.STATUS_ID", "STATUS", "7") it gives "(select DESCRIPTION from STATUS_DESC
     * where STATUS_DESC.STATUS_ID=WEIGHINGTICKET.STATUS_ID and LANGUAGE_ID = 7)". The language ID
     * is written into the text, not bound.
     */
    public static String getCFsDescriptionSubSelect(final String columnIDName, final String tableName,
            final String languageID) {
        return "(select DESCRIPTION from " + tableName + "_DESC where " + tableName + "_DESC." + tableName + "_ID="
                + columnIDName + " and LANGUAGE_ID = " + languageID + ")";
    }

    /**
     * Returns a list of WeighingTicket objects, or a single Long when the criteria ask for a
     * count. The SelectionCriteria passed in loses its business-unit conditions, because they are
     * removed here. A null criteria is replaced by an empty one.
     */
    public List dynamicGetCollectionForSearchField(SelectionCriteria sc, final List<String> possibleStatuses)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List lines = null;
        String filterProcessOrInternalBUId = "";
        try {
            if (sc == null) {
                sc = new SelectionCriteria();
            }

            String fromWhereClause = getFromWhereForSearchField();

            // The status clause is added first, so its placeholders take binding positions 1 to n,
            // where n is the number of possible statuses.
            final String sqlStatus = getEquivalentORStatement("WEIGHINGTICKET.STATUS_ID", possibleStatuses, true);
            if (sqlStatus != null) {
                fromWhereClause += " and " + sqlStatus;
            }

            SelectionCriteria.ConditionObject coProcessBU = sc.getConditionForField("processBU");
            SelectionCriteria.ConditionObject coInternalProcessBU = sc.getConditionForField("intenalProcessingBU");

            // This clause is added only when both conditions are present. Its two placeholders are
            // later bound to the session's current business unit, not to the values inside the
            // conditions.
            if (coProcessBU != null && coInternalProcessBU != null) {
                filterProcessOrInternalBUId =
                        " and ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? or  WEIGHINGTICKET.INTERNALPROCESSINGBU_ID = ? )\n";
                fromWhereClause = fromWhereClause.concat(filterProcessOrInternalBUId);
            }

            // Both conditions are removed even when only one is present, so getSQLWhere never
            // builds a clause for either of them.
            if (coProcessBU != null) {
                sc.removeCondition(coProcessBU);
            }
            if (coInternalProcessBU != null) {
                sc.removeCondition(coInternalProcessBU);
            }

            // -1 marks the filter as absent. A condition whose value is 0 or negative is still
            // removed but adds no clause. A value that is not a Long fails the cast and goes to
            // the catch block.
            long filterProcessOrInvoiceOrInternalBUId = -1;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("BUSSINESSUNIT_ID_Proc_or_Inv_or_Intern");
            if (co != null) {
                filterProcessOrInvoiceOrInternalBUId = (Long) co.getValue();
                sc.removeCondition(co);
            }

            long filterProcessOrInvoiceBUId = -1;
            co = sc.getConditionForField("BUSSINESSUNIT_ID_Proc_or_Inv");
            if (co != null) {
                filterProcessOrInvoiceBUId = (Long) co.getValue();
                sc.removeCondition(co);
            }

            if (filterProcessOrInvoiceOrInternalBUId > 0) {
                fromWhereClause +=
                        " and ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? or WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID = ? or WEIGHINGTICKET.INTERNALPROCESSINGBU_ID = ? )\n";
            }

            if (filterProcessOrInvoiceBUId > 0) {
                fromWhereClause +=
                        " and ( WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID = ? or WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID = ? )\n";
            }

            // Runs after all special conditions have been removed, so the generic where clause and
            // its bindings cover only what remains in the criteria.
            final String sqlWhere = persistenceDelegateHelper.getSQLWhere(sc, this);
            if (sqlWhere != null) {
                fromWhereClause += " and " + sqlWhere;
            }

            final String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhereClause,
                    getFixedColumnsForSearchField(), "WEIGHINGTICKET.WEIGHINGTICKET_ID", this);
            stmt = con.prepareStatement(sqlToExecute);

            // Binds the placeholders written above, in the same order they were added to the text,
            // and returns the next free position. The generic criteria bindings start there. For
            // two statuses and both processing conditions, positions 1 to 4 are used and 5 is
            // returned.
            final int startBindingPosition = doBindPossibleStatusesAndBU(possibleStatuses, stmt, filterProcessOrInternalBUId,
                    filterProcessOrInvoiceOrInternalBUId, filterProcessOrInvoiceBUId);
            persistenceDelegateHelper.doBindVariables(startBindingPosition, stmt, sc);

            // bind the row nums in case of any
            PersistenceDelegate.doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            // If the query is a count and returns no row, the code falls through to the row
            // reader, which finds nothing, and an empty list is returned.
            lines = new ArrayList(rs.getFetchSize());
            if (PersistenceDelegate.isCountSelect(sc)) {
                // if it is count selecta I will have to return that count otherwise I will
                // treat the result
                // as an iterator on entity instances
                if (rs.next()) {
                    lines.add(rs.getLong(1));
                    return lines;
                }
            }
            getAllWeighingTicketsFromResultSet(rs, lines);
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method still returns lines. That
            // value is null when the failure happened before the query ran.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    /**
     * Every status name is turned into an ID through appServerCache with the session locale. The
     * empty-string test on the filter text tells whether the processing-or-internal clause was
     * added. Each positive ID is bound once for each column it is compared with: three times for
     * the three-column filter and twice for the two-column one.
     */
    private int doBindPossibleStatusesAndBU(final List<String> possibleStatuses, final PreparedStatement stmt,
            final String sqlFilterProcessBUAndInternalBU,
            final long filterForProcessingOrInvoiceingOrInternalBusinessUnitId,
            final long filterForProcessingOrInvoiceingBusinessUnitId) throws SQLException, ServerArchipelException {
        int startBindingPosition = 1;
        if (possibleStatuses != null && !possibleStatuses.isEmpty()) {
            for (final Object status : possibleStatuses) {
                stmt.setLong(startBindingPosition++, appServerCache.getStatusID("WN", status.toString(),
                        ServerSessionMgr.getCurrentSession().getLocale()));
            }
        }

        if (!"".equals(sqlFilterProcessBUAndInternalBU)) {
            stmt.setLong(startBindingPosition++, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
            stmt.setLong(startBindingPosition++, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
        }

        if (filterForProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingOrInternalBusinessUnitId);

        }

        if (filterForProcessingOrInvoiceingBusinessUnitId > 0) {
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBusinessUnitId);
            stmt.setLong(startBindingPosition++, filterForProcessingOrInvoiceingBusinessUnitId);

        }
        return startBindingPosition;
    }

    /**
     * Ends with "where 0=0" so that every later filter can be appended as " and ...". Left outer
     * joins keep tickets that have no customer, status or business unit.
     */
    private static String getFromWhereForSearchField() {

        return " from WEIGHINGTICKET\n" + //
                "  left outer join CUSTOMER\n" + //
                "    on WEIGHINGTICKET.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID\n" + //
                "  left outer join BUSINESSUNIT PROCBU\n" + //
                "    on PROCBU.BUSINESSUNIT_ID = WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID\n" + //
                "  left outer join BUSINESSUNIT INTERNALBU\n" + //
                "    on INTERNALBU.BUSINESSUNIT_ID = WEIGHINGTICKET.INTERNALPROCESSINGBU_ID\n" + //
                "  left outer join BUSINESSUNIT INTVOICEBU\r\n" + //
                "    on INTVOICEBU.BUSINESSUNIT_ID = WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID\n" + //
                "  left outer join STATUS" + //
                "     on STATUS.STATUS_ID = WEIGHINGTICKET.STATUS_ID where 0=0\n";

    }

    /**
     * The order here is the order getAllWeighingTicketsFromResultSet reads back, positions 1 to
     * 20, so any change must be made in both places. The status description is read in the
     * session's current language.
     */
    private static String getFixedColumnsForSearchField() {
        return "WEIGHINGTICKET_ID, " + "WEIGHINGTICKET.TICKETNUMBER, " + "WEIGHINGTICKET.WEIGHINGDATE, "
                + "WEIGHINGTICKET.STATUS_ID, "
                + getCFsDescriptionSubSelect("WEIGHINGTICKET.STATUS_ID", "STATUS",
                        String.valueOf(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()))
                + ", " + "CUSTOMER.CUSTOMER_ID, " + "CUSTOMER.NAME, " + "WEIGHINGTICKET.ORIGIN, "
                + "WEIGHINGTICKET.SOILTICKET, " + "CUSTOMER.CUSTOMERNUMBER, " + "CUSTOMER.ACTIVE, "
                + "CUSTOMER.DATEINACTIVE, " + "WEIGHINGTICKET.PROCESSBUSINESSUNIT_ID, "
                + "WEIGHINGTICKET.INTERNALPROCESSINGBU_ID , " + "PROCBU.CODE PCODE, " + "INTERNALBU.CODE ICODE, "
                + "PROCBU.DESCRIPTION PDESC, " + "INTERNALBU.DESCRIPTION IDESC, "
                + "WEIGHINGTICKET.INVOICEBUSINESSUNIT_ID, " + "INTVOICEBU.CODE INVCODE ";
    }

    /**
     * Reads columns by position, not by alias. A NULL numeric column comes back as 0, so the
     * processing and invoice units are always created, possibly with ID 0.
     */
    private static void getAllWeighingTicketsFromResultSet(final ResultSet rs, final List lines) throws SQLException {

        while (rs.next()) {
            int idx = 1;
            final WeighingTicket weighingTicket = new WeighingTicket(rs.getLong(idx++));
            weighingTicket.setTicketNumber(rs.getLong(idx++));
            weighingTicket.setWeighingDate(rs.getDate(idx++));
            final Status status = new Status(rs.getLong(idx++));
            status.addDescription(new DescriptionObject('X', ServerSessionMgr.getCurrentSession().getCurrentLanguage(),
                    rs.getString(idx++)));
            weighingTicket.setStatus(status);
            final Customer customer = new Customer(rs.getLong(idx++));
            customer.setName(rs.getString(idx++));
            weighingTicket.setCustomer(customer);
            weighingTicket.setOrigin(rs.getInt(idx++));
            weighingTicket.setSoilTicket("Y".equals(rs.getString(idx++)));
            customer.setNumber(rs.getLong(idx++));
            customer.setActive("Y".equals(rs.getString(idx++)));
            customer.setDateInactive(rs.getDate(idx++));
            weighingTicket.setProcessBU(new BusinessUnit(rs.getLong(idx++)));

            // Only the internal unit is checked with wasNull and left unset when absent. Its code
            // and description are still read below so that idx stays aligned with the select list.
            long internalBUID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                weighingTicket.setInternalProcessingBu(new BusinessUnit(internalBUID));
            }
            weighingTicket.getProcessBU().setCode(rs.getString(idx++));
            final String internalProcessingBUCode = rs.getString(idx++);
            if (weighingTicket.getInternalProcessingBu() != null) {
                weighingTicket.getInternalProcessingBu().setCode(internalProcessingBUCode);
            }
            weighingTicket.getProcessBU().setDescription(rs.getString(idx++));
            final String internalProcessingBuDescription = rs.getString(idx++);
            if (weighingTicket.getInternalProcessingBu() != null) {
                weighingTicket.getInternalProcessingBu().setDescription(internalProcessingBuDescription);
            }
            weighingTicket.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
            // This is the last column (20), so idx is not incremented here.
            weighingTicket.getInvoiceBU().setCode(rs.getString(idx));
            lines.add(weighingTicket);
        }
    }

}
