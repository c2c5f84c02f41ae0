/*
 * Answers monitoring queries about one production process buffer in a plant, using rows of
 * UNIQUEITEMBUFFERINFO joined to UNIQUEITEM and PRODUCT, where a row with a null EXITTIMESTAMP is
 * an item still in the buffer. The current count and the top products are counted in SQL. The
 * trend, time-in-buffer and influx/outflux graphs instead load each item's entry and exit times
 * through stays and count them in Java over whole-hour points from windowStart. filterSql appends
 * its six bind values to the caller's list, so it must be called after the earlier values are
 * added, to keep them in placeholder order.
 */
package obvatia.dal.scan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.uhf.BufferSizeTrendGraphValueDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.InfluxOutfluxGraphValueDTO;
import obvatia.dto.uhf.ProductPerProcessBufferDTO;
import obvatia.dto.uhf.TimeInBufferGraphDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The unique items in the buffers of the production processes: an item is in a buffer
 * (UNIQUEITEMBUFFERINFO) from the read that put it there until a read takes it out (EXITTIMESTAMP).
 */
@Repository
public class PDUniqueItemBufferInfo implements IPersistenceDelegateBasic {

	/** The number of items now in the buffer of the plant, narrowed by the filter's product group, product and size (0: all). */
	public int getNumberOfItemsInBuffer(long productionProcessBufferID, long plantID, FilterOptionsMonitorSelectionDTO filter) throws ServerArchipelException {
		// A null filter or a value of 0 or less drops that condition, because each one reads (? <=
		// 0 or column = ?) with the same value bound to both placeholders.
		int productGroupID = filter == null ? 0 : filter.getProductGroupID();
		int productID = filter == null ? 0 : filter.getProductID();
		int sizeID = filter == null ? 0 : filter.getSizeDefinitionID();
		return (int) DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMBUFFERINFO B, UNIQUEITEM UI, PRODUCT P where B.PRODUCTIONPROCESSBUFFER_ID = ? and B.PLANT_ID = ?"
				+ " and B.EXITTIMESTAMP is null and UI.UNIQUEITEM_ID = B.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " and (? <= 0 or P.PRODUCTGROUP_ID = ?) and (? <= 0 or UI.PRODUCT_ID = ?) and (? <= 0 or UI.SIZEDEFINITION_ID = ?)",
				productionProcessBufferID, plantID, productGroupID, productGroupID, productID, productID, sizeID, sizeID);
	}

	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600_000L;

	/** The filter's conditions on UI (UNIQUEITEM) and P (PRODUCT), and their values. */
	private static String filterSql(FilterOptionsMonitorSelectionDTO filter, List<Object> values) {
		int productGroupID = filter == null ? 0 : filter.getProductGroupID();
		int productID = filter == null ? 0 : filter.getProductID();
		int sizeID = filter == null ? 0 : filter.getSizeDefinitionID();
		// Each value goes in twice, once per placeholder of its condition, in the same group,
		// product, size order as the returned SQL.
		values.add(productGroupID);
		values.add(productGroupID);
		values.add(productID);
		values.add(productID);
		values.add(sizeID);
		values.add(sizeID);
		return " and (? <= 0 or P.PRODUCTGROUP_ID = ?) and (? <= 0 or UI.PRODUCT_ID = ?) and (? <= 0 or UI.SIZEDEFINITION_ID = ?)";
	}

	/** The start of the hour window: the whole hour hours back (24 when hours <= 0). */
	private static long windowStart(int hours) {
		long now = System.currentTimeMillis();
		// Rounds now down to a whole hour of epoch millis and steps back: at 14:25 with hours 3
		// this gives 11:00.
		return (now - now % HOUR) - (hours <= 0 ? 24 : hours) * HOUR;
	}

	/** The entry and exit times (millis, exit 0 while in the buffer) of the filtered items in the buffer at some time since the start. */
	private List<long[]> stays(long plantID, long productionProcessBufferID, FilterOptionsMonitorSelectionDTO filter, long start) throws ServerArchipelException {
		// These three values fill the first three placeholders, ahead of filterSql's six. With
		// start bound, only stays that have not ended or ended at or after start are read.
		List<Object> values = new ArrayList<>(List.of(productionProcessBufferID, plantID, new java.sql.Timestamp(start)));
		String sql = "select B.ENTRYTIMESTAMP, B.EXITTIMESTAMP from UNIQUEITEMBUFFERINFO B, UNIQUEITEM UI, PRODUCT P where B.PRODUCTIONPROCESSBUFFER_ID = ? and B.PLANT_ID = ?"
				+ " and (B.EXITTIMESTAMP is null or B.EXITTIMESTAMP >= ?) and UI.UNIQUEITEM_ID = B.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID" + filterSql(filter, values);
		List<long[]> result = new ArrayList<>();
		for (Object[] r : DbUtils.queryRows(sql, values.toArray())) {
			// A null timestamp becomes 0, so exit 0 means still in the buffer and entry 0 means no
			// entry time.
			result.add(new long[] { r[0] == null ? 0 : ((java.util.Date) r[0]).getTime(), r[1] == null ? 0 : ((java.util.Date) r[1]).getTime() });
		}
		return result;
	}

	/** The number of filtered items in the buffer at each whole hour of the last hours (24 when <= 0); empty when none was in it. */
	public List<BufferSizeTrendGraphValueDTO> getTrendGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID,
			FilterOptionsMonitorSelectionDTO filter, int hours) throws ServerArchipelException {
		long start = windowStart(hours);
		List<long[]> stays = stays(plantID, productionProcessBufferID, filter, start);
		List<BufferSizeTrendGraphValueDTO> result = new ArrayList<>();
		// With no stays this returns no points at all, not a row of zeros.
		if (stays.isEmpty()) {
			return result;
		}
		// Points run from start up to now inclusive: at 14:25 with hours 3 they are 11:00, 12:00,
		// 13:00 and 14:00.
		for (long t = start; t <= System.currentTimeMillis(); t += HOUR) {
			int size = 0;
			for (long[] stay : stays) {
				// An item counts at t if it entered at or before t and had not left by t. One
				// leaving exactly at t is not counted, and one with entry 0 counts at every point.
				if (stay[0] <= t && (stay[1] == 0 || stay[1] > t)) {
					size++;
				}
			}
			result.add(new BufferSizeTrendGraphValueDTO(t, size));
		}
		return result;
	}

	/** The trend of an empty buffer: size 0 at each whole hour of the last hours (24 when <= 0). */
	public List<BufferSizeTrendGraphValueDTO> getTrendGraphValuesForProductionProcessBufferZeroScansInBuffer(long plantID, long productionProcessBufferID, int hours) {
		List<BufferSizeTrendGraphValueDTO> result = new ArrayList<>();
		// Produces the same hour points as the trend method, each with size 0.
		for (long t = windowStart(hours); t <= System.currentTimeMillis(); t += HOUR) {
			result.add(new BufferSizeTrendGraphValueDTO(t, 0));
		}
		return result;
	}

	/** The ten products with the most filtered items now in the buffer, most first. */
	public List<ProductPerProcessBufferDTO> findTopProductsPerProcessBuffer(long plantID, long productionProcessBufferID, FilterOptionsMonitorSelectionDTO filter)
			throws ServerArchipelException {
		obvatia.bl.session.Session session = obvatia.bl.session.ServerSessionMgr.getCurrentSession();
		// With no session or no user profile, -1 is bound as the language.
		long languageID = session != null && session.getSysUserProfile() != null ? session.getSysUserProfile().getLanguage().getID() : -1;
		// The language comes first because its placeholder is in the select list, ahead of the
		// buffer, plant and filter placeholders.
		List<Object> values = new ArrayList<>(List.of(languageID, productionProcessBufferID, plantID));
		// the product's description in the user's language (PRODUCT_DESC)
		String sql = "select P.PRODUCT_ID, P.CODE, (select min(PD.DESCRIPTION) from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?), count(*)"
				+ " from UNIQUEITEMBUFFERINFO B, UNIQUEITEM UI, PRODUCT P where B.PRODUCTIONPROCESSBUFFER_ID = ? and B.PLANT_ID = ?"
				+ " and B.EXITTIMESTAMP is null and UI.UNIQUEITEM_ID = B.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID" + filterSql(filter, values)
				+ " group by P.PRODUCT_ID, P.CODE order by count(*) desc, P.CODE";
		List<ProductPerProcessBufferDTO> result = new ArrayList<>();
		for (Object[] r : DbUtils.queryRows(sql, values.toArray())) {
			// The query returns every product group, and the loop keeps only the first ten. Ties
			// in count are ordered by product code.
			if (result.size() == 10) {
				break;
			}
			result.add(new ProductPerProcessBufferDTO(((Number) r[0]).longValue(), (String) r[1], (String) r[2], ((Number) r[3]).intValue()));
		}
		return result;
	}

	/** The filtered items now in the buffer by the whole hours they have been in it, fewest hours first. */
	public List<TimeInBufferGraphDTO> findTimeInBufferGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID, FilterOptionsMonitorSelectionDTO filter)
			throws ServerArchipelException {
		long now = System.currentTimeMillis();
		Map<Integer, Integer> perHours = new TreeMap<>();
		// Passing now as start reads only the items with no exit or with an exit at or after now.
		for (long[] stay : stays(plantID, productionProcessBufferID, filter, now)) {
			// Keeps only the items still in the buffer that have an entry time.
			if (stay[1] == 0 && stay[0] > 0) {
				// Integer division rounds down: an item in for 2h59m falls under 2.
				perHours.merge((int) ((now - stay[0]) / HOUR), 1, Integer::sum);
			}
		}
		List<TimeInBufferGraphDTO> result = new ArrayList<>();
		perHours.forEach((h, n) -> result.add(new TimeInBufferGraphDTO(h, n)));
		return result;
	}

	/** The filtered items that entered and left the buffer in each whole hour of the last hours (24 when <= 0). */
	public List<InfluxOutfluxGraphValueDTO> findInfluxOutfluxGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID,
			FilterOptionsMonitorSelectionDTO filter, int hours) throws ServerArchipelException {
		long start = windowStart(hours);
		Map<Long, InfluxOutfluxGraphValueDTO> perHour = new LinkedHashMap<>();
		for (long t = start; t <= System.currentTimeMillis(); t += HOUR) {
			perHour.put(t, new InfluxOutfluxGraphValueDTO(t, 0, 0));
		}
		for (long[] stay : stays(plantID, productionProcessBufferID, filter, start)) {
			// Maps a time to the hour point at or before it. With start 11:00, an entry at 12:40
			// goes to 12:00. Times before start, including exit 0, are skipped. So is a time past
			// the last point, because get returns null for it.
			InfluxOutfluxGraphValueDTO in = stay[0] >= start ? perHour.get(stay[0] - (stay[0] - start) % HOUR) : null;
			if (in != null) {
				in.setInflux(in.getInflux() + 1);
			}
			InfluxOutfluxGraphValueDTO out = stay[1] >= start ? perHour.get(stay[1] - (stay[1] - start) % HOUR) : null;
			if (out != null) {
				out.setOutflux(out.getOutflux() + 1);
			}
		}
		// The LinkedHashMap keeps insertion order, so the points come out in hour order.
		return new ArrayList<>(perHour.values());
	}
}
