/*
 * Builds Oracle SQL text that counts outgoing delivery scans, incoming soil-count variations and
 * clean-count deliveries, and binds the parameters for parts of that text on a PreparedStatement.
 * The four scan and count builders reference aliases they do not define, such as STOP, CUSTOMER,
 * DIP, DELP, view1 or V_DLVDISTRIBDEPART, so each must be embedded as a correlated subquery in an
 * enclosing statement. Which aliases that statement must supply depends on useInlineViews and
 * perCustomer. The plant-department filter text from getSqlForPlantDepartmentFilter is paired with
 * bindVariablesForPlantDepartmentFilter, and both must get the same flags, ids and selection so
 * the placeholder count and order match. A separate helper removes and returns the scan-and-count
 * entry with a given product, size definition and finishing method.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanAndCount;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless holder of static methods. Callers must bind values in the order the "?" placeholders
 * appear in the text each builder returns.
 */
public class PDUniqueItemHelper {

	/**
	 * Binds the values for the placeholders that getSqlForPlantDepartmentFilter emits for the same
	 * hasInternalCalc, department ids and plantDepartmentSelection, starting at index. It returns
	 * the next free parameter index so the caller can keep binding after the filter.
	 */
	public static final int bindVariablesForPlantDepartmentFilter(PreparedStatement stmt, int index,
			int plantDepartmentSelection, boolean hasInternalCalc, long internalPlantDepartmentID,
			long processingPlantDepartmentID, long processingPlantID, long internalPlantID, long currentPlantId)
			throws SQLException {
		// Working copy of the parameter position, advanced once per bound value.
		int indexN = index;
		if (hasInternalCalc) {
			// A positive department id takes precedence over plantDepartmentSelection. This
			// mirrors the single "column = ?" text, so exactly one value is bound.
			if (internalPlantDepartmentID > 0) {
				stmt.setLong(indexN++, internalPlantDepartmentID);
			} else {
				// Each case binds as many values as the matching SQL case has placeholders.
				// Selection 3, and any value not listed here, binds nothing, which matches the
				// blank or empty SQL. For example, index 5 with selection 1 binds
				// processingPlantID at 5 and internalPlantID at 6.
				switch (plantDepartmentSelection) {
				case 0:
				case 1:
				case 2:
					stmt.setLong(indexN++, processingPlantID);
					stmt.setLong(indexN++, internalPlantID);
					break;
				case 4:
					stmt.setLong(indexN++, internalPlantID);
					break;
				case 5:
					stmt.setLong(indexN++, processingPlantID);
					break;
				// Cases 6 and 7 both bind currentPlantId. In the SQL, 6 tests equality and 7 tests
				// inequality against the department's plant.
				case 6:
					stmt.setLong(indexN++, currentPlantId);
					break;
				case 7:
					stmt.setLong(indexN++, currentPlantId);
					break;
				}
			}
		} else {
			if (processingPlantDepartmentID > 0) {
				stmt.setLong(indexN++, processingPlantDepartmentID);
			} else {
				// Selection 3 has no placeholder in the non-internal SQL. Every other selection,
				// including 7, whose SQL uses "!=", binds processingPlantID.
				if (plantDepartmentSelection != 3) {
					stmt.setLong(indexN++, processingPlantID);
				}
			}
		}

		// Example: index 5, hasInternalCalc true, no internal department and selection 2 binds two
		// values and returns 7.
		return indexN;
	}

	/**
	 * Returns a WHERE fragment that starts with "and", so it must be appended after an existing
	 * condition. The column name is concatenated into the text, not bound. The text is blank for
	 * selection 3, and with hasInternalCalc it stays empty for selections outside 0..7, so no
	 * placeholder is added.
	 */
	public static final String getSqlForPlantDepartmentFilter(String plantDepartmentColumnName, boolean hasInternalCalc,
			long internalPlantDepartmentID, long processingPlantDepartmentID, int plantDepartmentSelection) {
		String sql = "";
		if (hasInternalCalc) {
			// A specific internal department restricts the column directly and ignores the
			// selection.
			if (internalPlantDepartmentID > 0) {
				sql = "\n       and ( " + plantDepartmentColumnName + " = ?) \n           ";
			} else {
				// Cases 0 and 1 produce identical text: the department's plant must be one of two
				// bound values. Case 2 uses the same list negated.
				// bindVariablesForPlantDepartmentFilter supplies processingPlantID and
				// internalPlantID for these two slots.
				switch (plantDepartmentSelection) {
				case 0:
					sql = "\n and ((select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = "
							+ plantDepartmentColumnName + ") in (  " + PDUniqueItem.getParams(2) + "  )) ";
					break;
				case 1:
					sql = "\n and ((select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = "
							+ plantDepartmentColumnName + ") in (  " + PDUniqueItem.getParams(2) + "  )) ";
					break;
				case 2:
					sql = "\n and ((select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = "
							+ plantDepartmentColumnName + ") not in (  " + PDUniqueItem.getParams(2) + "  )) ";
					break;
				case 3:
					sql = " ";
					break;
				case 4:
				case 5:
				case 6:
					// Cases 4 to 6 share one equality test. Only the bind method decides whether
					// internalPlantID, processingPlantID or currentPlantId fills the slot.
					sql = "\n and (? = (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = "
							+ plantDepartmentColumnName + "))";
					break;
				case 7:
					sql = "\n and (? != (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = "
							+ plantDepartmentColumnName + "))";
					break;
				}
			}

		} else {
			if (processingPlantDepartmentID > 0) {
				sql = "\n       and " + plantDepartmentColumnName + " = ? ";
			} else {
				// Without internal calculation, selection 7 excludes the bound plant, selection 3
				// adds no filter, and every other selection requires the department's plant to
				// equal the bound value.
				if (plantDepartmentSelection == 7) {
					sql = "\n       and (? != (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = "
							+ plantDepartmentColumnName + "))";
				} else if (plantDepartmentSelection == 3) {
					sql = "\n";
				} else {
					sql = "\n       and (? = (select PD.PLANT_ID from PLANTDEPARTMENT PD where PD.PLANTDEPARTMENT_ID = "
							+ plantDepartmentColumnName + "))";
				}
			}
		}

		return sql;
	}

	/**
	 * Selects unique items of one customer, status, product and finishing method, together with
	 * their wearer number. Binding order is customer, status, product, size definition (only when
	 * checkForSizeDefinition is true), finishing method, the value multiplied by 7 for the
	 * GETDATEDIFF test, then the two values of the last-issue-date test.
	 */
	public static String getSqlForUi(boolean checkForSizeDefinition) {
		// In "F.LASTISSUEDATE <= ? - ? * 7" the first value is a date and the second a count. With
		// Oracle date arithmetic, binding 2 moves the limit 14 days before the bound date.
		return "select A.UNIQUEITEM_ID, " + "\t\tA.PRIMARYID, " + "\t\tW.WEARERNUMBER " + "\tfrom UNIQUEITEM A, "
				+ "\t\tUNIQUEITEMNONPOOL B, " + "\t\tWEAREREMPLOYMENT C, " + "\t\tDISTRIBUTIONPOINT D, "
				+ "\t\tDEPARTMENT E, " + "\t\tUNIQUEITEMFIXEDINFO F, " + "\t\tWEARER W " + "\twhere A.UNIQUEITEM_ID = B.UNIQUEITEM_ID "
				+ "\t\tAND B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID "
				+ "\t\tAND C.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID " + "\t\tAND D.DEPARTMENT_ID = E.DEPARTMENT_ID "
				+ "\t\tAND A.UNIQUEITEM_ID = F.UNIQUEITEM_ID " + "\t\tAND C.WEARER_ID = W.WEARER_ID "
				+ "\t\tAND E.CUSTOMER_ID = ? " + "\t\tAND A.STATUS_ID = ? " + "\t\tAND A.PRODUCT_ID = ? "
				+ (checkForSizeDefinition ? "\t\tAND A.SIZEDEFINITION_ID = ? " : "")
				+ "\t\tAND A.FINISHINGMETHOD_ID = ? " + "\t\tAND GETDATEDIFF(SYSDATE, F.ENDDATEFULLRENT) > 7 * ?  "
				+ "  AND F.LASTISSUEDATE <= ? - ? * 7 ";
	}

	/**
	 * Same candidate search against V_AUTOREPLACEUNIQUEITEM, with binding order customer, product,
	 * optional size definition, then the multiplier value. The ORDER BY puts items with the most
	 * days in circulation first, then the most washes and repairs, with PRIMARYID as the
	 * tiebreaker.
	 */
	public static String getSqlForUiAndAutoReplacePerc(boolean checkForSizeDefinition) {
		return "select UNIQUEITEM_ID, " + "\t\t\tPRIMARYID, " + "\t\t\tSIZEDEFINITION_ID "
				+ " from V_AUTOREPLACEUNIQUEITEM " + " where CUSTOMER_ID = ? " + "  AND PRODUCT_ID = ?"
				+ (checkForSizeDefinition ? "   AND SIZEDEFINITION_ID = ?" : "")
				+ "   AND GETDATEDIFF(SYSDATE, ENDDATEFULLRENT) > 7 * ? "
				+ "ORDER BY DAYSINCIRC DESC, " + "\t\tNROFWASHES DESC, " + "\t\tNROFREPAIRS DESC, " + "\t\tPRIMARYID ";
	}

	/**
	 * Returns a scalar expression counting distinct scanned unique items. With perCustomer it is
	 * one query correlated to DELP/DIP or V_DLVDISTRIBDEPART. Without it, the result is "(scans
	 * with a packing note of the stop) + (scans without one)", correlated to STOP/CUSTOMER or
	 * view1. The shared WHERE text is appended to both halves, so its placeholders must be bound
	 * twice.
	 */
	public static String getSqlScansOut(boolean perCustomer, boolean hasInternalCalc, long processingPlantDepartmentID,
			long internalPlantDepartmentID, int plantDepartmentSelection, boolean onlyScansOutAndIn,
			boolean useInlineViews) {
		StringBuilder sql = new StringBuilder("");
		StringBuilder sql2 = new StringBuilder("");
		if (perCustomer) {
			// Union of scans with no packing note and scans on selected packing notes. Because the
			// outer count is distinct, duplicates across the two branches do not change the
			// result.
			sql.append("select count(distinct DS3.UNIQUEITEM_LINK_ID) \n"
					+ "    from (select * \n            from DELIVERYSCAN DS1 \n           where DS1.PACKINGNOTE_ID is null \n          union \n          select * \n            from DELIVERYSCAN DS2 \n           where DS2.PACKINGNOTE_ID in ");
			// Inline views need no placeholders here. Otherwise the packing-note status and
			// delivery date are bound, in that order, before the WHERE placeholders.
			if (useInlineViews) {
				sql.append("  (select V_PACKINGNOTE.PACKINGNOTE_ID from V_PACKINGNOTE) ");
			} else {
				sql.append(
						"(select PN2.PACKINGNOTE_ID \n                                                  from PACKINGNOTE PN2 \n                                                 where PN2.ORIGIN = 2 \n                                                   and PN2.STATUS_ID = ? \n                                                   and PN2.DELIVERYDATE = ?)");
			}
			sql.append(") DS3 \n ");

		} else {
			// The route variant joins ROUTECONTROL so that the WHERE text can filter on the
			// driving date.
			sql.append("select count(distinct DS3.UNIQUEITEM_LINK_ID) \n"
					+ "   from DELIVERYSCAN DS3 \n" + "   join ROUTECONTROL RC on RC.ROUTECONTROL_ID = DS3.ROUTECONTROL_ID \n");
		}

		// Restricts the count to items whose previous stay has STAYNR of 30 or more. This is
		// appended before the copy into sql2, so both route halves get it.
		if (onlyScansOutAndIn) {
			sql.append(
					"    join UNIQUEITEM ui on UI.UNIQUEITEM_ID = DS3.UNIQUEITEM_LINK_ID \n" + "    join STAY STY on STY.STAY_ID = UI.PREVSTAY_ID and STY.STAYNR >= 30 \n");
		}

		// The base text, including the optional item join, is copied first, so the packing-note
		// join below goes only into the first half.
		if (!perCustomer) {

			// sql2 counts the scans without a packing note, sql those linked to a packing note of the stop
			sql2.append(sql.toString());

			if (useInlineViews) {
				// The inline form binds nothing in this half. The table form binds the
				// packing-note status before the shared WHERE values.
				sql.append("    join view4_packingnote PN2 on PN2.PACKINGNOTE_ID = nvl(DS3.PACKINGNOTE_ID, 0) \n"
						+ "   where PN2.STOP_ID = view1.STOP_ID \n");
			} else {
				sql.append(
						"    join PACKINGNOTE PN2 on PN2.PACKINGNOTE_ID = nvl(DS3.PACKINGNOTE_ID, 0) \n"
								+ "   where PN2.ORIGIN = 2 AND PN2.STATUS_ID = ? and PN2.STOP_ID = STOP.STOP_ID \n");
			}
			// This half opens its own WHERE clause, so the shared text that follows can start with
			// "and".
			sql2.append("   where nvl(DS3.PACKINGNOTE_ID, 0) = 0 \n");

		}

		// Built once and appended to every query half, so any change here changes both counts of
		// the route variant.
		StringBuilder sqlWhere = new StringBuilder("");
		if (perCustomer) {
			// The first placeholder replaces a missing planned delivery date. If the caller binds
			// the same date to both, scans without a planned date always pass.
			sqlWhere.append("  where DS3.DELIVERYPOINT_LINK_ID = "
					+ (useInlineViews ? " V_DLVDISTRIBDEPART.DELIVERYPOINT_ID " : " DELP.DELIVERYPOINT_ID ")
					+ "    and DS3.DISTRIBUTIONPOINT_LINK_ID = "
					+ (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID "
							: " DIP.DISTRIBUTIONPOINT_ID ")
					+ "    and nvl(DS3.PLANNEDDELIVERYDATE, ?) <= ? \n");

		} else {
			// The route conditions count scans only for stops with STATUS 0 or 3. A stop with no
			// delivery point takes scans for delivery points that have no stop of their own on the
			// route. The last NOT EXISTS keeps only the lowest STOP_ID for a route, customer and
			// delivery point, so a scan is not counted at several stops.
			if (useInlineViews) {
				sqlWhere.append("     and RC.DRIVINGDATE <= ? \n"
						+ "     and DS3.CUSTOMER_LINK_ID = view1.CUSTOMER_ID \n"
						+ "     and view1.STATUS in (0, 3) \n"
						+ "     and ((nvl(view1.DELIVERYPOINT_ID, 0) = 0  \n"
						+ "           and not exists \n"
						+ "              (select 1 \n"
						+ "                  from view6_stopAndRouteStop s2 \n"
						+ "                 where S2.ROUTECONTROL_ID = view1.ROUTECONTROL_ID \n"
						+ "                   and S2.CUSTOMER_LINK_ID = view1.CUSTOMER_LINK_ID \n"
						+ "                   and S2.DELIVERYPOINT_ID = DS3.DELIVERYPOINT_LINK_ID))  \n"
						+ "          or DS3.DELIVERYPOINT_LINK_ID = view1.DELIVERYPOINT_ID) \n"
						+ "     and not exists (select 1 \n"
						+ "             FROM view5_stop s3 \n"
						+ "           where S3.ROUTECONTROL_ID = view1.ROUTECONTROL_ID \n"
						+ "             and S3.CUSTOMER_LINK_ID = view1.CUSTOMER_LINK_ID \n"
						+ "             and ((view1.DELIVERYPOINT_ID is null and S3.DELIVERYPOINT_ID is null) or \n"
						+ "                 (view1.DELIVERYPOINT_ID = S3.DELIVERYPOINT_ID)) \n"
						+ "             and S3.STOP_ID < view1.STOP_ID) \n");
			} else {
				sqlWhere.append("     and RC.DRIVINGDATE <= ? \n"
						+ "     and DS3.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n"
						+ "     and STOP.STATUS in (0, 3) \n"
						+ "     and ((nvl(STOP.DELIVERYPOINT_ID, 0) = 0  \n"
						+ "           and not exists \n"
						+ "              (select 1 \n"
						+ "                  from STOP S2, ROUTESTOP RS2 \n"
						+ "                 where S2.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n"
						+ "                   and S2.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID \n"
						+ "                   and S2.ROUTESTOP_ID = RS2.ROUTESTOP_ID \n"
						+ "                   and S2.DELIVERYPOINT_ID = DS3.DELIVERYPOINT_LINK_ID))  \n"
						+ "          or DS3.DELIVERYPOINT_LINK_ID = STOP.DELIVERYPOINT_ID) \n"
						+ "     and not exists (select 1 \n"
						+ "            from STOP S2 \n"
						+ "           where S2.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n"
						+ "             and S2.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID \n"
						+ "             and ((STOP.DELIVERYPOINT_ID is null and S2.DELIVERYPOINT_ID is null) or \n"
						+ "                 (STOP.DELIVERYPOINT_ID = S2.DELIVERYPOINT_ID)) \n"
						+ "             and S2.STOP_ID < STOP.STOP_ID) \n");
			}
		}

		// Without onlyScansOutAndIn, only scans whose OUTSCANNODELIVERY is 0 or 2 count.
		if (!onlyScansOutAndIn) {
			sqlWhere.append("    and (DS3.OUTSCANNODELIVERY = 0 or DS3.OUTSCANNODELIVERY = 2) ");
		}

		// The plant-department fragment adds the same placeholders that
		// bindVariablesForPlantDepartmentFilter fills, placed after the date value(s).
		sqlWhere.append(getSqlForPlantDepartmentFilter("DS3.PLANTDEPARTMENT_ID", hasInternalCalc,
				internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection) + "\n");

		sqlWhere.append("    and DS3.BUSINESSUNIT_ID = ? \n");

		// The internal business unit is bound only when hasInternalCalc is true, as in
		// bindVariablesForRouteScanOutColumn.
		if (hasInternalCalc) {
			sqlWhere.append("    and DS3.INTERNALPROCESSINGBU_ID = ? \n");
		}

		sql.append(sqlWhere);
		if (!perCustomer) {
			sql2.append(sqlWhere);
			// Example non-inline route binding order: status, driving date, plant values, business
			// unit, optional internal unit for the first half, then driving date, plant values,
			// business unit and optional internal unit again for the second half.
			sql.insert(0, "(").append(") + (" + sql2 + ")");
		}

		return sql.toString();
	}

	/**
	 * Returns a SUM of positive DELIVERYVARIATIONS amounts up to a bound delivery date for the
	 * origins chosen by the bound origin values. The result is correlated per distribution point
	 * (perCustomer) or per route stop. Placeholders follow text order: packing-note values (table
	 * forms only), delivery date, origins, optional subtypes, internal-calculation values, then
	 * plant values.
	 */
	public static String getSqlCountsIn(boolean perCustomer, boolean hasInternalCalc,
			long processingPlantDepartmentID, long internalPlantDepartmentID, String tableForCustomerIdColumn,
			boolean forInscan, boolean useInlineViews, int ssNODELIVERYOFREJECTS) {
		String sql = "";

		if (perCustomer) {
			sql = " SELECT SUM(DV.AMOUNT) \n" + " FROM DELIVERYVARIATIONS DV ";
			// A row counts either when it has no packing note and is unprocessed, or when its
			// packing note is in the selected set.
			sql = sql
					+ " WHERE ((case\r\n" + "               when NVL(DV.PACKINGNOTE_ID, 0) = 0 and DV.PROCESSED = 'N' then 1\n"
					+ "               when DV.PACKINGNOTE_ID in ";
			if (useInlineViews) {
				sql = sql
						+ "   (select V_PACKINGNOTE.PACKINGNOTE_ID \n" + " from V_PACKINGNOTE \n"
						+ "  where V_PACKINGNOTE.DISTRIBUTIONPOINT_ID =   V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID ) \n";

				// Appended right after the subquery, so "ln = 1" becomes part of the second WHEN
				// condition. Packing-note rows then count only on the enclosing row where ln is 1,
				// while unprocessed rows without a packing note count on every row.
				sql = sql
						+ " and V_DLVDISTRIBDEPART.ln = 1 ";
			} else {
				sql = sql
						+ "          (SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
						+ "          WHERE PN2.STATUS_ID = ? \n"
						+ "                AND PN2.ORIGIN = 2 \n"
						+ "                AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
						+ "                AND PN2.DELIVERYDATE = ?) \n";
			}

			// With forInscan, the first origin must also match a bound SOILCOUNTSUBTYPE: "((ORIGIN
			// = ? and SOILCOUNTSUBTYPE = ?) or ORIGIN = ?)" needs three values. Without forInscan
			// it needs two.
			sql = sql
					+ " then 1\n else  0\n end) > 0"
					+ "       )\n" + "       AND DV.DELIVERYDATE <= ? \n"
					+ "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? "
					+ (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "")
					+ " or DV.ORIGIN = ? ) \n";
			// Adds one more placeholder, after the origin values, only when ssNODELIVERYOFREJECTS
			// is 1 and the query is not for inscan.
			if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
				sql = sql + "       and DV.SOILCOUNTSUBTYPE <> ? \n";
			}
			sql = sql + " AND DV.DISTRIBUTIONPOINT_ID =  "
					+ (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID  "
							: "  DIP.DISTRIBUTIONPOINT_ID \n")
					+ "       AND DV.AMOUNT > 0 \n";

		} else {
			// The route forms accept rows without a packing note (via nvl to 0) or rows on packing
			// notes of the enclosing stop. They use the same stop and delivery-point matching as
			// getSqlScansOut.
			if (useInlineViews) {
				sql = "select SUM(DV.AMOUNT) /*+index(dv XSP3DELVAR)*/  \n"
						+ "          FROM DELIVERYVARIATIONS DV  \n"
						+ "          JOIN DISTRIBUTIONPOINT DIP  \n"
						+ "            ON DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
						+ "          JOIN DEPARTMENT DEP  \n"
						+ "            ON DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID \n"
						+ "         WHERE (nvl(DV.PACKINGNOTE_ID, 0) IN \n"
						+ "               (select 0 PACKINGNOTE_ID \n"
						+ "                   from dual  \n"
						+ "                 UNION ALL  \n"
						+ "                 select pn.packingnote_id \n"
						+ "                   from view4_packingnote pn  \n"
						+ "                  where PN.STOP_ID = view1.STOP_ID)) \n"
						+ "           AND DV.DELIVERYDATE <=  ? \n"
						+ "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? "
						+ (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "")
						+ " or DV.ORIGIN = ? ) \n";
				if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
					sql = sql + "       and DV.SOILCOUNTSUBTYPE <> ? \n";
				}
				sql = sql
						+ "           AND DV.AMOUNT > 0 \n"
						+ "           AND DEP.CUSTOMER_ID = view1.CUSTOMER_ID \n"
						+ "           AND view1.STATUS IN (0, 3) \n"
						+ "           AND ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 AND NOT EXISTS \n"
						+ "                (SELECT 1 \n"
						+ "                    FROM view6_stopAndRouteStop s2 \n"
						+ "                   WHERE s2.customer_link_id = view1.Customer_Link_Id \n"
						+ "                     AND s2.routecontrol_id = view1.ROUTECONTROL_ID \n"
						+ "                     AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)) OR \n"
						+ "               DIP.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n"
						+ "           and not exists \n"
						+ "         (select 1 \n"
						+ "                  FROM view5_stop s3 \n"
						+ "                 where s3.routecontrol_id = view1.ROUTECONTROL_ID \n"
						+ "                   and s3.customer_link_id = view1.Customer_Link_Id \n"
						+ "                   and ((view1.DELIVERYPOINT_ID is null and \n"
						+ "                       s3.DELIVERYPOINT_ID is null) or \n"
						+ "                       (view1.DELIVERYPOINT_ID = s3.deliverypoint_id)) \n"
						+ "                   AND s3.stop_id < view1.stop_id) \n";
			} else {
				sql = "  select /*+index(dv XSP3DELVAR)*/\n" + "   \n"
						+ "    SUM(DV.AMOUNT) \n" + " FROM DELIVERYVARIATIONS DV"
						+ "        JOIN DISTRIBUTIONPOINT DIP\n"
						+ "         ON DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
						+ "       JOIN DEPARTMENT DEP\n"
						+ "         ON DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n"
						+ " WHERE ( nvl(DV.PACKINGNOTE_ID, 0) IN \n"
						+ "         (select 0 from dual \n"
						+ "           UNION ALL \n"
						+ "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
						+ "          WHERE PN2.STATUS_ID = ? \n"
						+ "                AND PN2.ORIGIN = 2 \n"
						+ "                AND PN2.STOP_ID = STOP.STOP_ID) \n"
						+ "       ) \n" + "       AND DV.DELIVERYDATE <= ? \n"
						+ "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? "
						+ (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "")
						+ " or DV.ORIGIN = ? ) \n";
				if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
					sql = sql + "       and DV.SOILCOUNTSUBTYPE <> ? \n";
				}
				sql = sql
						+ "       AND DV.AMOUNT > 0 \n"
						+ "       AND DEP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n"
						+ "       AND STOP.STATUS IN (0, 3) \n"
						+ "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n"
						+ "              AND \n"
						+ "              NOT EXISTS (SELECT 1 FROM STOP s2, routestop rs2 \n"
						+ "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n"
						+ "                                AND s2.customer_link_id = stop.Customer_Link_Id \n"
						+ "                                AND s2.routestop_id = rs2.routestop_id \n"
						+ "                                AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID) \n"
						+ "             ) \n"
						+ "            OR \n"
						+ "           DIP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n"
						+ "       and not exists (select 1 FROM STOP s2  \n"
						+ "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n"
						+ "                                AND s2.customer_link_id = stop.Customer_Link_Id \n"
						+ "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n"
						+ "                                       or \n"
						+ "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n"
						+ "                                    ) \n"
						+ "                                AND s2.stop_id < stop.stop_id \n" + "                       )";
			}

		}
		// With internal calculation, the counted product must belong to a matching customer
		// activity. The inline per-customer check has no placeholder, the inline route check binds
		// the internal unit, and the table form binds the processing unit and then the internal
		// unit.
		if (hasInternalCalc) {
			sql = sql + " \n" + "";
			if (useInlineViews) {
				if (perCustomer) {
					sql = sql + " and exists   (select 1 "
					+ "    from V_CUSTACTPRODUCT CUSTACTPROD \n"
					+ "    where CUSTACTPROD.PRODUCT_ID= DV.PRODUCT_ID) ";
				} else {
					sql = sql + "  AND EXISTS (SELECT ca.processbusinessunit_id \n"
						+ "                  FROM view3_CustomerActivities ca \n"
						+ "                 WHERE ca.customer_id = view1.customer_id \n"
						+ "                    AND ca.product_id = dv.product_id  \n"
						+ "                   AND ca.internalprocessingbu_id = ?) \n";
				}
			} else {
				// The customer of the enclosing query is reached through tableForCustomerIdColumn,
				// which is used only in this branch.
				sql = sql
						+ "AND EXISTS (SELECT ca.processbusinessunit_id \n"
						+ "                   FROM customeractivities ca, productgroup pg, product p \n"
						+ "                   WHERE ca.customer_id = "
						+ tableForCustomerIdColumn
						+ ".customer_id \n"
						+ "                         AND ca.activity_id = pg.activity_id \n"
						+ "                         AND pg.productgroup_id = p.productgroup_id \n"
						+ "                         AND p.product_id = dv.product_id \n"
						+ "                         AND ca.processbusinessunit_id = ? \n"
						+ "                         AND ca.internalprocessingbu_id = ?) \n";
			}
			// This adds exactly one more placeholder: either the internal department or a plant id
			// compared to the row's department plant. No plantDepartmentSelection is involved
			// here.
			if (internalPlantDepartmentID > 0) {
				sql = sql + " \n" + "       AND DV.PLANTDEPARTMENT_ID = ? ";
			} else {
				sql = sql + " \n"
						+ " AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
			}
		}
		if (!hasInternalCalc) {
			// Without internal calculation, rows with no plant department always pass. Otherwise
			// they must match the bound department, or a bound plant id.
			if (processingPlantDepartmentID > 0) {
				sql = sql + " \n" + "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) ";
			} else {
				sql = sql + " \n" + " AND ( \n"
						+ "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n"
						+ "    OR \n"
						+ "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n"
						+ "     )";
			}
		}
		// Drops processed rows without a packing note. In the per-customer form the CASE already
		// excludes them, but the route forms would otherwise count them through the nvl(..., 0)
		// match.
		sql = sql + "\n and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n";
		
		return sql;
	}

	/**
	 * Returns the total of QUANTITY plus QUANTITYCOG from CLEANCOUNTDELIVERY for products the
	 * customer has an activity for. There is no plant-department filter. With no matching rows
	 * both SUMs are NULL, so the expression yields NULL rather than 0.
	 */
	public static String getSqlCountsOut(boolean perCustomer, boolean hasInternalCalc,
			String tableForCustomerIdColumn, boolean useInlineViews) {
		String sql = "";

		if (perCustomer) {
			sql = "\n SELECT SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) FROM CLEANCOUNTDELIVERY CCD \n"
					+ " WHERE  nvl(CCD.PACKINGNOTE_ID, 0) IN \n"
					+ "         (select 0 from dual \n"
					+ "          UNION ALL \n";
			// The inline form binds nothing before the delivery-date limit. Its "ln = 1" is
			// appended after the closing IN list, so it applies to the whole WHERE clause here.
			if (useInlineViews) {
				sql = sql + "   select V_PACKINGNOTE.PACKINGNOTE_ID \n"
						+ "  from V_PACKINGNOTE \n"
						+ "  where V_PACKINGNOTE.DISTRIBUTIONPOINT_ID =   V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID ) \n";

				sql = sql
						+ " and V_DLVDISTRIBDEPART.ln = 1 ";
			} else {
				// The table form binds the packing-note status and the packing-note delivery date,
				// then the CCD delivery-date limit.
				sql = sql + "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
						+ "          WHERE PN2.STATUS_ID = ? \n"
						+ "               AND PN2.ORIGIN = 2 \n"
						+ "               AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
						+ "               AND PN2.DELIVERYDATE = ?) \n";
			}

			sql = sql + "  \n" + "       AND CCD.DELIVERYDATE <= ? \n" + " AND CCD.DISTRIBUTIONPOINT_ID ="
					+ (useInlineViews ? "V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID " : " DIP.DISTRIBUTIONPOINT_ID ");
		} else {
			// The route forms take only packing notes of the same distribution point, limited to
			// the stop's delivery point when the stop has one. Stop matching is the same as in
			// getSqlScansOut.
			if (useInlineViews) {
				sql = "\n SELECT /*+index(ccd XSPCLEANCOUNTDELIVERY)*/  \n" + "         SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n"
						+ "          FROM CLEANCOUNTDELIVERY CCD \n" + "          join distributionpoint dip \n"
						+ "            on dip.distributionpoint_id = ccd.distributionpoint_id \n"
						+ "          join department dep \n" + "            on dep.department_id = dip.department_id \n"
						+ "         WHERE (nvl(CCD.PACKINGNOTE_ID, 0) IN \n" + "               (select 0 \n"
						+ "                   from dual \n" + "                 UNION ALL \n"
						+ "                 SELECT PN2.PACKINGNOTE_ID \n"
						+ "                   FROM view4_packingnote PN2 \n"
						+ "                  WHERE PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
						+ "                    AND (nvl(view1.DELIVERYPOINT_ID, 0) = 0 OR \n"
						+ "                        PN2.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n"
						+ "                    AND PN2.DELIVERYDATE = ? )) \n"
						+ "           AND CCD.DELIVERYDATE <= ? \n"
						+ "           AND DEP.CUSTOMER_ID = view1.CUSTOMER_ID \n"
						+ "           AND view1.STATUS IN (0, 3) \n"
						+ "           AND ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 AND NOT EXISTS \n"
						+ "                (SELECT 1 \n" + "                    FROM view6_stopAndRouteStop s2 \n"
						+ "                   WHERE s2.routecontrol_id = view1.ROUTECONTROL_ID \n"
						+ "                   and s2.customer_link_id = view1.Customer_Link_Id \n"
						+ "                     AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)) OR \n"
						+ "               DIP.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n"
						+ "          and not exists \n" + "         (select 1 \n"
						+ "                  FROM view5_stop s3 \n"
						+ "                 where s3.routecontrol_id = view1.ROUTECONTROL_ID \n"
						+ "                 and s3.customer_link_id = view1.Customer_Link_Id \n"
						+ "                   and ((view1.DELIVERYPOINT_ID is null and \n"
						+ "                       s3.DELIVERYPOINT_ID is null) or \n"
						+ "                       (view1.DELIVERYPOINT_ID = s3.deliverypoint_id)) \n"
						+ "                   AND s3.stop_id < view1.stop_id) ";
			} else {
				// Binding order here is status, packing-note delivery date and delivery-date
				// limit. DEP is tied to the customer of the enclosing query through
				// tableForCustomerIdColumn.
				sql = " SELECT /*+index(ccd XSPCLEANCOUNTDELIVERY)*/ \n"
					+ "        SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n"
					+ " FROM CLEANCOUNTDELIVERY CCD \n"
					+ "        join distributionpoint dip\n"
					+ "         on dip.distributionpoint_id = ccd.distributionpoint_id\n"
					+ "       join department dep\n"
					+ "         on dep.department_id = dip.department_id\n"
					+ " WHERE ( nvl(CCD.PACKINGNOTE_ID, 0) IN \n"
					+ "         (select 0 from dual \n"
					+ "           UNION ALL \n"
					+ "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
					+ "          WHERE PN2.STATUS_ID = ? \n"
					+ "               AND PN2.ORIGIN = 2 \n"
					+ "               AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
					+ "               AND (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 OR PN2.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n"
					+ "               AND PN2.DELIVERYDATE = ?) \n"
					+ "       )\n" + "       AND CCD.DELIVERYDATE <= ? \n"
					+ "       AND DEP.CUSTOMER_ID = " + tableForCustomerIdColumn + ".CUSTOMER_ID \n"
					+ "       AND STOP.STATUS IN (0, 3) \n"
					+ "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n"
					+ "              AND \n"
					+ "              NOT EXISTS(SELECT 1 FROM STOP s2, routestop rs2\n"
					+ "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n"
					+ "                                AND s2.customer_link_id = stop.Customer_Link_Id\n"
					+ "                                AND s2.routestop_id = rs2.routestop_id\n"
					+ "                                AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)             ) \n"
					+ "            OR \n" + "            DIP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n"
					+ "       and not exists (select 1 FROM STOP s2  \n"
					+ "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n"
					+ "                                AND s2.customer_link_id = stop.Customer_Link_Id \n"
					+ "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n"
					+ "                                       or \n"
					+ "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n"
					+ "                                    ) \n"
					+ "                                AND s2.stop_id < stop.stop_id \n"
					+ "                       )";
			}

		}

		sql = sql + " \n";

		// The inline per-customer check has no placeholder, so hasInternalCalc has no effect in
		// that form.
		if (useInlineViews) {
			if (perCustomer) {
				sql = sql + " and exists  (select 1 \n"
						+ "    from V_CUSTACTPRODUCT CUSTACTPROD  \n"
						+ "    where CUSTACTPROD.PRODUCT_ID= CCD.PRODUCT_ID) ";
			} else {
				sql = sql + "  AND EXISTS (SELECT ca.processbusinessunit_id \n"
					+ "                  FROM view3_CustomerActivities ca \n"
					+ "                 WHERE ca.customer_id = view1.customer_id \n"
					+ "                   AND ca.product_id = ccd.product_id  ";
				if (hasInternalCalc) {
					sql = sql + "\n  AND ca.internalprocessingbu_id = ? ";
				}
				sql = sql + ") ";
			}
		} else {
			// The table form always binds the processing business unit, then the internal unit
			// when hasInternalCalc is true.
			sql = sql
					+ "AND EXISTS (SELECT ca.processbusinessunit_id \n"
					+ "                   FROM customeractivities ca, productgroup pg, product p \n"
					+ "                   WHERE ca.customer_id = " + tableForCustomerIdColumn + ".customer_id \n"
					+ "                         AND ca.activity_id = pg.activity_id \n"
					+ "                         AND pg.productgroup_id = p.productgroup_id \n"
					+ "                         AND p.product_id = ccd.product_id \n"
					+ "                         AND ca.processbusinessunit_id = ? ";
			if (hasInternalCalc) {
				sql = sql + "\n"
						+ "                         AND ca.internalprocessingbu_id = ? ";
			}
			sql = sql + ") \n";
		}

		return sql;
	}

	/**
	 * Counts distinct pool items, meaning scans without a wearer employment link, for a delivery
	 * point and distribution point. It uses the same WHERE structure as the per-customer
	 * getSqlScansOut: optional status and delivery date, the two planned-date values, plant
	 * values, business unit and optional internal unit.
	 */
	public static String getSqlScansOutPool(boolean hasInternalCalc, long processingPlantDepartmentID,
			long internalPlantDepartmentID, int plantDepartmentSelection, boolean useInlineViews) {
		StringBuilder sql = new StringBuilder("");
		// UNION ALL can repeat a scan, but the outer distinct count collapses those repeats.
		sql.append("  select count(distinct DS3.UNIQUEITEM_LINK_ID)\n"
				+ "   from (select *\n"
				+ "           from DELIVERYSCAN DS1\n"
				+ "          where DS1.PACKINGNOTE_ID is null  AND DS1.WEAREREMPLOYMENT_LINK_ID is null \n"
				+ "         union all\n"
				+ "         select *\n"
				+ "           from DELIVERYSCAN DS2\n"
				+ "          where DS2.WEAREREMPLOYMENT_LINK_ID is null  AND nvl(DS2.PACKINGNOTE_ID, 0) in \n");

		if (useInlineViews) {
			sql.append(" ( select V_PACKINGNOTE.PACKINGNOTE_ID \n"
					+ " from V_PACKINGNOTE  ) \n");
		} else {
			sql.append("(select PN2.PACKINGNOTE_ID\n"
					+ "                   from PACKINGNOTE PN2\n"
					+ "                  where PN2.ORIGIN = 2\n"
					+ "                    and PN2.STATUS_ID = ?\n"
					+ "                    and PN2.DELIVERYDATE = ?\n"
					+ " )");
		}
		sql.append("  ) DS3\n");

		StringBuilder sqlWhere = new StringBuilder("");

		sqlWhere.append("  where DS3.DELIVERYPOINT_LINK_ID =  "
				+ (useInlineViews ? " V_DLVDISTRIBDEPART.DELIVERYPOINT_ID " : " DELP.DELIVERYPOINT_ID ")
				+ "    and DS3.DISTRIBUTIONPOINT_LINK_ID = "
				+ (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID "
						: "  DIP.DISTRIBUTIONPOINT_ID ")
				+ "\n");
		sqlWhere.append("   and nvl(DS3.PLANNEDDELIVERYDATE, ?) <= ? \n");
		sqlWhere.append("    and (DS3.OUTSCANNODELIVERY = 0 or DS3.OUTSCANNODELIVERY = 2) ");

		// Plant-department placeholders come after the planned-date pair, so they are bound in
		// that order.
		sqlWhere.append(getSqlForPlantDepartmentFilter("DS3.PLANTDEPARTMENT_ID", hasInternalCalc,
				internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection) + "\n");

		sqlWhere.append("    and DS3.BUSINESSUNIT_ID = ? \n");

		if (hasInternalCalc) {
			sqlWhere.append("    and DS3.INTERNALPROCESSINGBU_ID = ? \n");
		}
		sql.append(sqlWhere);
		return sql.toString();
	}

	/**
	 * Binds one route half of the non-per-customer getSqlScansOut in text order and returns the
	 * next index. Pass usePackingNoteStatus as true for the packing-note half and false for the
	 * half without one. Status is skipped with inline views because that text has no status
	 * placeholder.
	 */
	public static final int bindVariablesForRouteScanOutColumn(boolean usePackingNoteStatus, PreparedStatement stmt,
			int index, long statusPackingNoteInProgress, Date routeDate, long processingBusinessUnitID,
			long internalBusinessUnitID, int plantDepartmentSelection, boolean hasInternalCalc,
			long internalPlantDepartmentID, long processingPlantDepartmentID, long processingPlantID,
			long internalPlantID, long currentPlantId, boolean useInlineViews) throws SQLException {
		if (usePackingNoteStatus) {
			if (!useInlineViews) {
				stmt.setLong(index++, statusPackingNoteInProgress);
			}
		}
		// The route date fills the RC.DRIVINGDATE limit, which precedes the plant-department
		// filter in the shared WHERE text.
		stmt.setDate(index++, routeDate);
		index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection,
				hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID,
				internalPlantID, currentPlantId);
		// The business unit, then the internal unit when hasInternalCalc is true, matching the
		// last two lines of the shared WHERE text.
		stmt.setLong(index++, processingBusinessUnitID);
		if (hasInternalCalc) {
			stmt.setLong(index++, internalBusinessUnitID);
		}
		return index;
	}

	/**
	 * Returns the first entry whose product, size definition and finishing method equal those of
	 * plpcToFind, and removes it from the list. Repeated calls with the same key therefore return
	 * successive matching entries. The list must support Iterator.remove. equals is called on the
	 * entry's values, so those must be non-null.
	 */
	public static ScanAndCount getScanAndCountWithSamePLPC(List<ScanAndCount> scansAndCounts, ProductListPerCustomer plpcToFind) {
		// A null or empty list returns null before plpcToFind is read.
		if(scansAndCounts == null || scansAndCounts.isEmpty()) {
			return null;
		}
		Iterator<ScanAndCount> it = scansAndCounts.iterator();
		while (it.hasNext()) {
			ScanAndCount scanAndCount = it.next();
			if( ((scanAndCount.getProductListPerCustomer().getProduct().equals(plpcToFind.getProduct())
					&& scanAndCount.getProductListPerCustomer().getSizeDefinition().equals( plpcToFind.getSizeDefinition() )
					&& scanAndCount.getProductListPerCustomer().getFinishingMethod().equals(plpcToFind.getFinishingMethod() ) )) ){
				// Removing the entry means the same list entry cannot be matched by a later call.
				it.remove();
				return scanAndCount;
			}
		}
		return null;
	}
}
