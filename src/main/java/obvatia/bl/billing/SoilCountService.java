/*
 * Serves the soil count entry screen. getOrCreateSoilCount finds or builds the count for a
 * distribution point and date and returns its lines as DTOs. saveCounts writes each workstation's
 * counts and non-conformities and recomputes the line totals. processCounts saves and then
 * completes every count it touched. toDTO is the single place where a line becomes a DTO for one
 * workstation, so all three return the same shape.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.RejectReason;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.garment.PDRejectReason;
import obvatia.entities.billing.SoilCountLineNonConf;
import obvatia.entities.billing.SoilCountLineWS;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SoilCountLineWSDTO;
import obvatia.rest.client.entities.SoilCountLineNonConfResource;
import obvatia.rest.client.mappers.FinishingMethodMapper;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.ProductMapper;
import obvatia.rest.client.mappers.SizeDefinitionMapper;
import obvatia.rest.client.mappers.SoilCountLineNonConfMapper;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtilsJavaScript;
import org.springframework.stereotype.Service;

/**
 * The soil counts that the client enters per distribution point and date: their lines as the REST client
 * shows them, saving the counts and processing the completed count.
 */
@Service
public class SoilCountService implements MethodObject, IABSInjectable {

	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDRejectReason pdRejectReason;
	private ProductMapper productMapper;
	private SizeDefinitionMapper sizeDefinitionMapper;
	private FinishingMethodMapper finishingMethodMapper;
	private SoilCountLineNonConfMapper soilCountLineNonConfMapper;

	/**
	 * Lines keep the order of the given IDs and are mapped for the current session's workstation.
	 */
	public List<SoilCountLineWSDTO> loadAndMapSoilCountLinesToDTOs(List<Long> soilCountLineIDs) throws ServerArchipelException {
		List<SoilCountLineWSDTO> result = new ArrayList<>();
		for (Long id : soilCountLineIDs) {
			SoilCountLine line = new SoilCountLine(id);
			pdSoilCountLine.load(line);
			result.add(toDTO(line, ServerSessionMgr.getCurrentSession().getWorkstationID()));
		}
		return result;
	}

	/**
	 * The lines of the count of the distribution point on the date (as the client sends dates); a new count gets a
	 * line per counted product of the customer, committed in a transaction of its own (the client's load does not commit).
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List<SoilCountLineWSDTO> getOrCreateSoilCount(long distributionPointID, long customerID, long countDate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtilsJavaScript.fromLongToDate(countDate);
		long soilCountID = DbUtils.queryLong(0, "select SOILCOUNT_ID from SOILCOUNT where DISTRIBUTIONPOINT_LINK_ID = ? and COUNTDATE = ?", distributionPointID, date);
		// When a count already exists, its lines are returned as they are, even if the customer's
		// products changed since it was made.
		if (soilCountID == 0) {
			SoilCount soilCount = new SoilCount();
			soilCount.setCountDate(date);
			soilCount.setDistributionPoint(new DistributionPoint(distributionPointID));
			// create returns the new count's ID, which the line query at the end needs.
			soilCountID = pdSoilCount.create(soilCount);
			// Only products with SOILCOUNTMETHOD above 0 that are still active after the count
			// date get a line. A product whose DATEINACTIVE equals the count date is left out,
			// because the comparison is strict.
			for (Object[] row : DbUtils.queryRows("select PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER"
					+ " where CUSTOMER_ID = ? and SOILCOUNTMETHOD > 0 and (DATEINACTIVE is null or DATEINACTIVE > ?) order by PRODUCTLISTPERCUSTOMER_ID", customerID, date)) {
				SoilCountLine line = new SoilCountLine();
				line.setSoilCount(soilCount);
				line.setPlpc(new ProductListPerCustomer(DbUtils.asLong(row[0])));
				line.setProduct(new Product(DbUtils.asLong(row[1])));
				// Size and finishing method stay null when the product list row has none.
				line.setSizeDefinition(row[2] == null ? null : new SizeDefinition(DbUtils.asLong(row[2])));
				line.setFinishingMethod(row[3] == null ? null : new FinishingMethod(DbUtils.asLong(row[3])));
				pdSoilCountLine.create(line);
			}
		}
		return loadAndMapSoilCountLinesToDTOs(DbUtils.queryLongs("select SOILCOUNTLINE_ID from SOILCOUNTLINE where SOILCOUNT_ID = ? order by SOILCOUNTLINE_ID", soilCountID));
	}

	/**
	 * Stores each line's counts at its workstation (one row per line and workstation) with its non-conformities, which
	 * replace the row's earlier ones; the line's key pad and abused counts are the totals of its workstations' rows and
	 * its counted quantity is calculated from them.
	 */
	public List<SoilCountLineWSDTO> saveCounts(List<SoilCountLineWSDTO> dtos) throws ServerArchipelException {
		List<SoilCountLineWSDTO> result = new ArrayList<>();
		// The session's user is written as creator and as changer on every row touched in this
		// call.
		long userID = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
		for (SoilCountLineWSDTO dto : dtos) {
			SoilCountLine line = new SoilCountLine(dto.getSoilCountLineID());
			pdSoilCountLine.load(line);
			// now is taken per line, so rows of different lines saved in one call can carry
			// slightly different times.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			long wsID = DbUtils.queryLong(0, "select SOILCOUNTLINEWS_ID from SOILCOUNTLINEWS where SOILCOUNTLINE_ID = ? and WORKSTATION_ID = ?", line.getID(), dto.getWorkstationID());
			// The first save from a workstation inserts its row; later saves reuse it, so the
			// creation time and user are set only once.
			if (wsID == 0) {
				wsID = pdSoilCountLine.getSequenceNextVal("SEQ_SOILCOUNTLINEWS");
				DbUtils.update("insert into SOILCOUNTLINEWS (SOILCOUNTLINEWS_ID, SOILCOUNTLINE_ID, WORKSTATION_ID, CREATIONTIMESTAMP, CREATIONUSER_ID) values (?, ?, ?, ?, ?)",
						wsID, line.getID(), dto.getWorkstationID(), now, userID);
			}
			DbUtils.update("update SOILCOUNTLINEWS set COUNTKEYPAD = ?, COUNTABUSED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNTLINEWS_ID = ?",
					dto.getCountKeyPad(), dto.getCountAbused(), userID, now, wsID);
			// This workstation row's earlier non-conformities are deleted before the new list is
			// inserted. The list sent therefore replaces them, and a null list leaves none.
			DbUtils.update("delete from SOILCOUNTLINENONCONF where SOILCOUNTLINEWS_ID = ?", wsID);
			if (dto.getSoilCountLineNonConfList() != null) {
				for (SoilCountLineNonConfResource res : dto.getSoilCountLineNonConfList()) {
					SoilCountLineNonConf nonConf = soilCountLineNonConfMapper.getPOFromResource(res);
					DbUtils.update("insert into SOILCOUNTLINENONCONF (SOILCOUNTLINENONCONF_ID, SOILCOUNTLINEWS_ID, REJECTREASON_ID, QUANTITY, CREATIONTIMESTAMP, CREATIONUSER_ID,"
							+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", pdSoilCountLine.getSequenceNextVal("SEQ_SOILCOUNTLINENONCONF"), wsID,
							DbUtils.idOf(nonConf.getRejectReason()), nonConf.getQuantity(), now, userID, userID, now);
				}
			}
			Object[] totals = DbUtils.queryRows("select sum(COUNTKEYPAD), sum(COUNTABUSED) from SOILCOUNTLINEWS where SOILCOUNTLINE_ID = ?", line.getID()).get(0);
			line.setCountKeyPad((int) DbUtils.asLong(totals[0]));
			line.setCountAbused((int) DbUtils.asLong(totals[1]));
			// A temporary count holding only this line lets calculateSoilCountLines work on just
			// this line; the temporary count is not saved here.
			SoilCount soilCount = new SoilCount();
			soilCount.setAllSoilLines(List.of(line));
			getBean(BillingService.class).calculateSoilCountLines(soilCount, -1);
			// The DTO is built for the sender's workstation, so it shows that workstation's counts
			// rather than the line totals just computed.
			result.add(toDTO(line, dto.getWorkstationID()));
		}
		return result;
	}

	/** Saves the counts and completes the counts that they belong to. */
	public void processCounts(List<SoilCountLineWSDTO> dtos) throws ServerArchipelException {
		List<Long> soilCountIDs = new ArrayList<>();
		// Saving comes first, so the completion below reads the new counts.
		for (SoilCountLineWSDTO dto : saveCounts(dtos)) {
			long id = DbUtils.queryLong(0, "select SOILCOUNT_ID from SOILCOUNTLINE where SOILCOUNTLINE_ID = ?", dto.getSoilCountLineID());
			// Each count is completed once, even if several of its lines were sent. A count ID of
			// 0 (not found) is skipped, and first-seen order is kept.
			if (id > 0 && !soilCountIDs.contains(id)) {
				soilCountIDs.add(id);
			}
		}
		for (Long id : soilCountIDs) {
			SoilCount soilCount = new SoilCount(id);
			pdSoilCount.load(soilCount);
			// The whole count is loaded, not just the lines sent, so completion is given every
			// line.
			soilCount.setAllSoilLines(pdSoilCountLine.loadAll(id));
			// as the touch screen's processing of the count, every line of it is processed as changed
			soilCount.getAllSoilLines().forEach(line -> line.setDbFlag('U'));
			getBean(BillingService.class).processCompleteSoilCount(soilCount, false, true, -1, null, -1);
		}
	}

	/** The line with its product, size and finishing method, and its counts and non-conformities at the workstation. */
	private SoilCountLineWSDTO toDTO(SoilCountLine line, long workstationID) throws ServerArchipelException {
		SoilCountLineWSDTO dto = new SoilCountLineWSDTO();
		dto.setSoilCountLineID(line.getID());
		dto.setWorkstationID(workstationID);
		dto.setProduct(productMapper.getResourceFromPO(line.getProduct(), LoadActions.LOAD));
		dto.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(line.getSizeDefinition(), LoadActions.LOAD));
		dto.setFinishingMethod(finishingMethodMapper.getResourceFromPO(line.getFinishingMethod(), LoadActions.LOAD));
		List<SoilCountLineNonConfResource> nonConfs = new ArrayList<>();
		// The left outer join yields one row per non-conformity, or one row with empty
		// non-conformity columns when there are none. With no workstation row at all, the DTO
		// keeps its default counts and an empty list.
		for (Object[] row : DbUtils.queryRows("select WS.SOILCOUNTLINEWS_ID, WS.COUNTKEYPAD, WS.COUNTABUSED, NC.SOILCOUNTLINENONCONF_ID, NC.REJECTREASON_ID, NC.QUANTITY,"
				+ " NC.SYSTEMUSER_ID, NC.TIMESTAMP from SOILCOUNTLINEWS WS left outer join SOILCOUNTLINENONCONF NC on NC.SOILCOUNTLINEWS_ID = WS.SOILCOUNTLINEWS_ID"
				+ " where WS.SOILCOUNTLINE_ID = ? and WS.WORKSTATION_ID = ? order by NC.SOILCOUNTLINENONCONF_ID", line.getID(), workstationID)) {
			// Every row repeats the workstation row's values, so setting them again on each row
			// gives the same result.
			dto.setSoilCountLineWSID(DbUtils.asLong(row[0]));
			dto.setCountKeyPad((int) DbUtils.asLong(row[1]));
			dto.setCountAbused((int) DbUtils.asLong(row[2]));
			if (row[3] != null) {
				SoilCountLineNonConf nonConf = new SoilCountLineNonConf(DbUtils.asLong(row[3]));
				nonConf.setSoilCountLineWS(new SoilCountLineWS(dto.getSoilCountLineWSID()));
				if (row[4] != null) {
					nonConf.setRejectReason(new RejectReason(DbUtils.asLong(row[4])));
					// The reject reason is loaded fully, so the mapper gets its data and not only
					// its ID.
					pdRejectReason.load(nonConf.getRejectReason());
				}
				nonConf.setQuantity((int) DbUtils.asLong(row[5]));
				nonConf.setSystemUserID(DbUtils.asLong(row[6]));
				nonConf.setTimestamp((Timestamp) row[7]);
				nonConfs.add(soilCountLineNonConfMapper.getResourceFromPO(nonConf));
				// The rejected count adds up the non-conformity quantities; for example, 2 and 3
				// add 5 to the DTO's starting value.
				dto.setCountRejected(dto.getCountRejected() + nonConf.getQuantity());
			}
		}
		dto.setSoilCountLineNonConfList(nonConfs);
		return dto;
	}
}
