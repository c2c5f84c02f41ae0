/*
 * Serves each pallet management call straight from the database through DbUtils and stamps the
 * current session's system user on every write. Scanned codes are resolved by a few shared
 * lookups: the carry unit row, the mat's item and product, and the carry unit a mat is on. assign
 * and clearUsageIfEmpty keep the contents and usage of carry units consistent. The business unit
 * is kept only as a code in the user's preference, so position calls need saveConfiguration first.
 * A carry unit exists only once its container has been scanned through scanInfo, and the
 * ERR_PAL_007 and ERR_PAL_008 answers lead to the two follow-up assign calls.
 */
package obvatia.bl.webservices.pal;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatSortPositionContents;
import obvatia.dto.pal.PALMatSortPositionDTO;
import obvatia.dto.pal.request.AssignFromDifferentCarryUnitRequestDTO;
import obvatia.dto.pal.request.AssignMatAndChangeUsageRequestDTO;
import obvatia.dto.pal.request.LinkCarryUnitAndPositionRequestDTO;
import obvatia.dto.pal.request.MarkReadyForShipmentRequestDTO;
import obvatia.dto.pal.request.MergeCheckScannedCodeRequestDTO;
import obvatia.dto.pal.request.MergeMatCarryUnitRequestDTO;
import obvatia.dto.pal.request.PALBasicRequestDTO;
import obvatia.dto.pal.request.PALConfigurationRequestDTO;
import obvatia.dto.pal.request.PALLoginRequestDTO;
import obvatia.dto.pal.request.RemoveAllMatsFromCarryUnitRequestDTO;
import obvatia.dto.pal.request.RemoveMatFromCarryUnitRequestDTO;
import obvatia.dto.pal.request.ScanInfoRequestDTO;
import obvatia.dto.pal.request.ScanMatCarryUnitPALRequestDTO;
import obvatia.dto.pal.request.ScanMatForCarryUnitRequestDTO;
import obvatia.dto.pal.request.ScanPositionRequestDTO;
import obvatia.dto.pal.response.AssignFromDifferentCarryUnitResponseDTO;
import obvatia.dto.pal.response.AssignMatAndChangeUsageResponseDTO;
import obvatia.dto.pal.response.CleanMatSortPositionsResponseDTO;
import obvatia.dto.pal.response.MergeCheckScannedCodeResponseDTO;
import obvatia.dto.pal.response.MergeMatCarryUnitResponseDTO;
import obvatia.dto.pal.response.PALBasicResponseDTO;
import obvatia.dto.pal.response.PALConfigurationResponseDTO;
import obvatia.dto.pal.response.PALLoginResponseDTO;
import obvatia.dto.pal.response.RemoveMatFromCarryUnitResponseDTO;
import obvatia.dto.pal.response.ScanInfoResponseDTO;
import obvatia.dto.pal.response.ScanMatCarryUnitPALResponseDTO;
import obvatia.dto.pal.response.ScanMatForCarryUnitResponseDTO;
import obvatia.dto.pal.response.ScanPositionResponseDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The work of the pallet management assistant, run in the session and transaction of
 * PalletManagementMgr. A mat carry unit (pallet, MATCARRYUNIT) is a container, scanned by its
 * PRIMARYID; its mats are unique items, scanned by their PRIMARYID (MATCARRYUNITCONTENTS); it stands
 * on at most one clean mat sort position of the configured business unit (MATSORTPOSITIONCONTENTS).
 * Its usage is the mat product it carries (PRODUCT_ID), taken from its first mat and cleared when it
 * is emptied. Error codes: OK; ERR_PAL_001 unknown business unit; ERR_PAL_002 no business unit
 * configured; ERR_PAL_003 unknown code; ERR_PAL_004 unknown carry unit; ERR_PAL_005 unknown mat;
 * ERR_PAL_006 mat already on this carry unit; ERR_PAL_007 mat on another carry unit; ERR_PAL_008 mat
 * of another usage; ERR_PAL_009 mat on no carry unit; ERR_PAL_010 same carry unit; ERR_PAL_011
 * unknown position; ERR_PAL_012 position holds another carry unit; ERR_PAL_013 carry unit empty.
 */
@Service
public class PalletManagementService {

	/**
	 * The error code of every successful answer.
	 */
	static final String OK = "OK";
	/** The system user preference that holds the code of the business unit the assistant works in. */
	static final String PREF_BUSINESSUNIT = "PALBUSINESSUNIT";

	/** Code, ready flag, container, position code and usage of a carry unit. */
	private static final String CARRYUNIT = "select c.PRIMARYID, m.READYFORSHIPMENT, m.CONTAINER_ID, p.CODE, m.PRODUCT_ID"
			+ " from MATCARRYUNIT m join CONTAINER c on c.CONTAINER_ID = m.CONTAINER_ID"
			+ " left join MATSORTPOSITIONCONTENTS pc on pc.MATCARRYUNIT_ID = m.MATCARRYUNIT_ID"
			+ " left join MATSORTPOSITION p on p.MATSORTPOSITION_ID = pc.MATSORTPOSITION_ID where m.MATCARRYUNIT_ID = ?";
	/** Positions with the carry unit that stands on them. */
	private static final String POSITIONS = "select p.MATSORTPOSITION_ID, p.CODE, p.DESCRIPTION, m.MATCARRYUNIT_ID, c.PRIMARYID, m.READYFORSHIPMENT"
			+ " from MATSORTPOSITION p left join MATSORTPOSITIONCONTENTS pc on pc.MATSORTPOSITION_ID = p.MATSORTPOSITION_ID"
			+ " left join MATCARRYUNIT m on m.MATCARRYUNIT_ID = pc.MATCARRYUNIT_ID left join CONTAINER c on c.CONTAINER_ID = m.CONTAINER_ID";

	/**
	 * Writes the business unit preference; reads go through the static preference lookup.
	 */
	private PDSystemUserPreference pdSystemUserPreference;
	private PDMatCarryUnit pdMatCarryUnit;
	/**
	 * Tells whether a position already holds a carry unit.
	 */
	private PDMatSortPositionContents pdMatSortPositionContents;

	/** The logged-in system user with the assistant's configuration. */
	public PALLoginResponseDTO login(PALLoginRequestDTO request) throws ServerArchipelException {
		// The user comes from the session; a user without the preference gets a null business unit
		// code and still OK.
		SysUserProfile user = ServerSessionMgr.getCurrentSession().getSysUserProfile();
		PALLoginResponseDTO response = new PALLoginResponseDTO();
		response.setSystemUser(user.getName());
		response.setFullUserName(user.getFullName());
		SystemUserPreference pref = PDSystemUserPreference.getSystemUserPreferences(user.getID()).get(PREF_BUSINESSUNIT);
		response.setBusinessUnitCode(pref == null ? null : pref.getValue());
		response.setErrorCode(OK);
		return response;
	}

	/** Saves the business unit the assistant works in for the system user. */
	public PALConfigurationResponseDTO saveConfiguration(PALConfigurationRequestDTO request) throws ServerArchipelException {
		PALConfigurationResponseDTO response = new PALConfigurationResponseDTO();
		// The code is checked against BUSINESSUNIT first, with 0 meaning not found; only the code
		// is stored, and configuredBusinessUnitID resolves it again on each use.
		if (DbUtils.queryLong(0, "select BUSINESSUNIT_ID from BUSINESSUNIT where CODE = ?", request.getBusinessUnitCode()) <= 0) {
			response.setErrorCode("ERR_PAL_001");
			return response;
		}
		long userID = userID();
		SystemUserPreference pref = PDSystemUserPreference.getSystemUserPreferences(userID).get(PREF_BUSINESSUNIT);
		// Creates the preference on the first save, otherwise overwrites its value.
		if (pref == null) {
			pref = new SystemUserPreference();
			pref.setCode(PREF_BUSINESSUNIT);
			pref.setSystemUserID(userID);
			pref.setValue(request.getBusinessUnitCode());
			pdSystemUserPreference.create(pref);
		} else {
			pref.setValue(request.getBusinessUnitCode());
			pdSystemUserPreference.store(pref);
		}
		response.setBusinessUnitCode(request.getBusinessUnitCode());
		response.setErrorCode(OK);
		return response;
	}

	/**
	 * The carry unit of a scanned container (made a carry unit on its first scan) or of a scanned mat.
	 */
	public ScanInfoResponseDTO scanInfo(ScanInfoRequestDTO request) throws ServerArchipelException {
		String code = request.getScannedCode();
		// Tries the code in turn as the container of a carry unit, as a container that is not a
		// carry unit yet, and then as a mat.
		long carryUnitID = carryUnitID(code);
		if (carryUnitID == 0) {
			long containerID = DbUtils.queryLong(0, "select CONTAINER_ID from CONTAINER where PRIMARYID = ?", code);
			if (containerID > 0) {
				// The ID is drawn from the sequence first, so it can be inserted and then
				// answered.
				carryUnitID = DbUtils.queryLong(0, "select SEQ_MATCARRYUNIT.nextval from DUAL");
				// A new carry unit starts not loaded, not ready and without usage, stamped with
				// the current user.
				DbUtils.update("insert into MATCARRYUNIT (MATCARRYUNIT_ID, CONTAINER_ID, LOADED, READYFORSHIPMENT, SYSTEMUSER_ID, TIMESTAMP)"
						+ " values (?, ?, 'N', 'N', ?, current_timestamp)", carryUnitID, containerID, userID());
			} else {
				Object[] mat = mat(code);
				// A mat resolves to the carry unit it is on, 0 when it is on none.
				carryUnitID = mat == null ? 0 : carryUnitOfMat(DbUtils.asLong(mat[0]));
				if (carryUnitID == 0) {
					ScanInfoResponseDTO response = new ScanInfoResponseDTO();
					// ERR_PAL_003 when the code matches nothing, ERR_PAL_009 for a mat on no carry
					// unit.
					response.setErrorCode(mat == null ? "ERR_PAL_003" : "ERR_PAL_009");
					return response;
				}
			}
		}
		return scanInfo(carryUnitID);
	}

	public ScanMatCarryUnitPALResponseDTO loadCarryUnitDetails(ScanMatCarryUnitPALRequestDTO request) throws ServerArchipelException {
		ScanMatCarryUnitPALResponseDTO response = new ScanMatCarryUnitPALResponseDTO();
		Object[] carryUnit = carryUnit(request.getMatCarryUnitID());
		if (carryUnit == null) {
			response.setErrorCode("ERR_PAL_004");
			return response;
		}
		response.setMatCarryUnitID(request.getMatCarryUnitID());
		response.setCarryUnitCode((String) carryUnit[0]);
		response.setReadyForShipment("Y".equals(carryUnit[1]));
		// The left joins leave the position code null when the carry unit stands on no position.
		response.setPositionCode((String) carryUnit[3]);
		List<String> mats = new ArrayList<>();
		// Mat codes come sorted by PRIMARYID.
		for (Object[] row : DbUtils.queryRows("select u.PRIMARYID from MATCARRYUNITCONTENTS mc join UNIQUEITEM u on u.UNIQUEITEM_ID = mc.UNIQUEITEM_ID"
				+ " where mc.MATCARRYUNIT_ID = ? order by u.PRIMARYID", request.getMatCarryUnitID())) {
			mats.add((String) row[0]);
		}
		response.setMats(mats);
		response.setErrorCode(OK);
		return response;
	}

	/** Puts the scanned mat on the carry unit, unless it is on another one or of another usage. */
	public ScanMatForCarryUnitResponseDTO scanMatForCarryUnit(ScanMatForCarryUnitRequestDTO request) throws ServerArchipelException {
		ScanMatForCarryUnitResponseDTO response = new ScanMatForCarryUnitResponseDTO();
		Object[] carryUnit = carryUnit(request.getMatCarryUnitID());
		Object[] mat = mat(request.getMatCode());
		// The carry unit is checked before the mat, so when both are unknown the answer is
		// ERR_PAL_004.
		String error = carryUnit == null ? "ERR_PAL_004" : mat == null ? "ERR_PAL_005" : null;
		if (error == null) {
			long current = carryUnitOfMat(DbUtils.asLong(mat[0]));
			// The checks run in order: already on this unit (ERR_PAL_006), on another unit
			// (ERR_PAL_007, answered with that unit's ID and code), other usage (ERR_PAL_008);
			// only then is the mat assigned.
			if (current == request.getMatCarryUnitID()) {
				error = "ERR_PAL_006";
			} else if (current > 0) {
				response.setCurrentMatCarryUnitID(current);
				response.setCurrentCarryUnitCode((String) carryUnit(current)[0]);
				error = "ERR_PAL_007";
			} else if (otherUsage(carryUnit, mat)) {
				error = "ERR_PAL_008";
			} else {
				// Without a usage change, a carry unit without usage takes the mat's product and a
				// carry unit with usage keeps its own.
				response.setNumberOfMats(assign(request.getMatCarryUnitID(), mat, false));
				error = OK;
			}
		}
		response.setErrorCode(error);
		return response;
	}

	public PALBasicResponseDTO removeAllMatsFromCarryUnit(RemoveAllMatsFromCarryUnitRequestDTO request) throws ServerArchipelException {
		PALBasicResponseDTO response = new PALBasicResponseDTO();
		if (carryUnit(request.getMatCarryUnitID()) == null) {
			response.setErrorCode("ERR_PAL_004");
			return response;
		}
		DbUtils.update("delete from MATCARRYUNITCONTENTS where MATCARRYUNIT_ID = ?", request.getMatCarryUnitID());
		// Once every mat is gone the usage is cleared too.
		clearUsageIfEmpty(request.getMatCarryUnitID());
		response.setErrorCode(OK);
		return response;
	}

	/** Moves all mats of the source carry unit onto the target carry unit. */
	public MergeMatCarryUnitResponseDTO mergeMatCarryUnit(MergeMatCarryUnitRequestDTO request) throws ServerArchipelException {
		MergeMatCarryUnitResponseDTO response = new MergeMatCarryUnitResponseDTO();
		long source = request.getSourceMatCarryUnitID();
		long target = request.getTargetMatCarryUnitID();
		Object[] sourceUnit = carryUnit(source);
		// Both units must exist (ERR_PAL_004) before the same-unit check (ERR_PAL_010) runs.
		if (sourceUnit == null || carryUnit(target) == null) {
			response.setErrorCode("ERR_PAL_004");
			return response;
		}
		if (source == target) {
			response.setErrorCode("ERR_PAL_010");
			return response;
		}
		// Moves every content row at once, stamped with the current user.
		DbUtils.update("update MATCARRYUNITCONTENTS set MATCARRYUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp where MATCARRYUNIT_ID = ?",
				target, userID(), source);
		// The target keeps its own usage and takes the source's only when it has none; sourceUnit
		// was read before the move. E.g. a target without usage and a source with usage 15 leave
		// the target with usage 15.
		DbUtils.update("update MATCARRYUNIT set PRODUCT_ID = coalesce(PRODUCT_ID, ?) where MATCARRYUNIT_ID = ?", sourceUnit[4], target);
		// The source is now empty, so its usage is cleared.
		clearUsageIfEmpty(source);
		response.setNumberOfMats(numberOfMats(target));
		response.setErrorCode(OK);
		return response;
	}

	/** Takes the scanned mat off the carry unit it is on. */
	public RemoveMatFromCarryUnitResponseDTO removeMatFromCurrentMatCarryUnit(RemoveMatFromCarryUnitRequestDTO request) throws ServerArchipelException {
		RemoveMatFromCarryUnitResponseDTO response = new RemoveMatFromCarryUnitResponseDTO();
		Object[] mat = mat(request.getMatCode());
		// current is 0 both for an unknown mat and for a mat on no carry unit; mat == null tells
		// the two apart.
		long current = mat == null ? 0 : carryUnitOfMat(DbUtils.asLong(mat[0]));
		if (current == 0) {
			response.setErrorCode(mat == null ? "ERR_PAL_005" : "ERR_PAL_009");
			return response;
		}
		DbUtils.update("delete from MATCARRYUNITCONTENTS where UNIQUEITEM_ID = ?", mat[0]);
		clearUsageIfEmpty(current);
		response.setMatCarryUnitID(current);
		// Answers the number of mats left on the carry unit the mat came off.
		response.setNumberOfMats(numberOfMats(current));
		response.setErrorCode(OK);
		return response;
	}

	/** Moves the mat from the carry unit it is on to this one (after ERR_PAL_007). */
	public AssignFromDifferentCarryUnitResponseDTO assignFromDifferentMatCarryUnit(AssignFromDifferentCarryUnitRequestDTO request) throws ServerArchipelException {
		AssignFromDifferentCarryUnitResponseDTO response = new AssignFromDifferentCarryUnitResponseDTO();
		Object[] carryUnit = carryUnit(request.getMatCarryUnitID());
		Object[] mat = mat(request.getMatCode());
		if (carryUnit == null || mat == null) {
			response.setErrorCode(carryUnit == null ? "ERR_PAL_004" : "ERR_PAL_005");
		} else if (otherUsage(carryUnit, mat)) {
			response.setErrorCode("ERR_PAL_008");
		} else {
			response.setNumberOfMats(assign(request.getMatCarryUnitID(), mat, false));
			response.setErrorCode(OK);
		}
		return response;
	}

	/** Puts the mat on the carry unit, which takes the mat's product as its usage (after ERR_PAL_008). */
	public AssignMatAndChangeUsageResponseDTO assignMatAndChangeUsage(AssignMatAndChangeUsageRequestDTO request) throws ServerArchipelException {
		AssignMatAndChangeUsageResponseDTO response = new AssignMatAndChangeUsageResponseDTO();
		Object[] carryUnit = carryUnit(request.getMatCarryUnitID());
		Object[] mat = mat(request.getMatCode());
		if (carryUnit == null || mat == null) {
			response.setErrorCode(carryUnit == null ? "ERR_PAL_004" : "ERR_PAL_005");
			return response;
		}
		// changeUsage overwrites the carry unit's usage with the mat's product, whatever the mats
		// already on it are.
		response.setNumberOfMats(assign(request.getMatCarryUnitID(), mat, true));
		response.setErrorCode(OK);
		return response;
	}

	/** Checks that the scanned code is another carry unit to merge with; writes nothing. */
	public MergeCheckScannedCodeResponseDTO mergeMatCarryUnitCheckScannedCode(MergeCheckScannedCodeRequestDTO request) throws ServerArchipelException {
		MergeCheckScannedCodeResponseDTO response = new MergeCheckScannedCodeResponseDTO();
		long other = carryUnitID(request.getScannedCode());
		// ERR_PAL_004 when the code is no carry unit, ERR_PAL_010 when it is the current one.
		if (other == 0 || other == request.getMatCarryUnitID()) {
			response.setErrorCode(other == 0 ? "ERR_PAL_004" : "ERR_PAL_010");
			return response;
		}
		response.setMatCarryUnitID(other);
		response.setCarryUnitCode(request.getScannedCode());
		response.setNumberOfMats(numberOfMats(other));
		response.setErrorCode(OK);
		return response;
	}

	/** The clean mat sort positions of the configured business unit, with their carry units. */
	public CleanMatSortPositionsResponseDTO loadCleanMatSortPositions(PALBasicRequestDTO request) throws ServerArchipelException {
		CleanMatSortPositionsResponseDTO response = new CleanMatSortPositionsResponseDTO();
		long businessUnitID = configuredBusinessUnitID();
		// ERR_PAL_002 when no preference is saved or its code no longer matches a business unit.
		if (businessUnitID <= 0) {
			response.setErrorCode("ERR_PAL_002");
			return response;
		}
		List<PALMatSortPositionDTO> positions = new ArrayList<>();
		// Only clean positions, sorted by code; the left joins keep positions without a carry unit
		// in the list.
		for (Object[] row : DbUtils.queryRows(POSITIONS + " where p.BUSINESSUNIT_ID = ? and p.CLEAN = 'Y' order by p.CODE", businessUnitID)) {
			PALMatSortPositionDTO position = new PALMatSortPositionDTO();
			position.setMatSortPositionID(DbUtils.asLong(row[0]));
			position.setCode((String) row[1]);
			position.setDescription((String) row[2]);
			position.setMatCarryUnitID(DbUtils.asLong(row[3]));
			position.setCarryUnitCode((String) row[4]);
			position.setReadyForShipment("Y".equals(row[5]));
			positions.add(position);
		}
		response.setPositions(positions);
		response.setErrorCode(OK);
		return response;
	}

	/** Marks every carry unit with mats on a clean position of the configured business unit ready. */
	public PALBasicResponseDTO markAllReadyForShipment(PALBasicRequestDTO request) throws ServerArchipelException {
		PALBasicResponseDTO response = new PALBasicResponseDTO();
		long businessUnitID = configuredBusinessUnitID();
		if (businessUnitID <= 0) {
			response.setErrorCode("ERR_PAL_002");
			return response;
		}
		// Marks only carry units that stand on a clean position of the business unit and hold at
		// least one mat.
		DbUtils.update("update MATCARRYUNIT set READYFORSHIPMENT = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp where MATCARRYUNIT_ID in"
				+ " (select pc.MATCARRYUNIT_ID from MATSORTPOSITIONCONTENTS pc join MATSORTPOSITION p on p.MATSORTPOSITION_ID = pc.MATSORTPOSITION_ID"
				+ " where p.BUSINESSUNIT_ID = ? and p.CLEAN = 'Y')"
				+ " and exists (select 1 from MATCARRYUNITCONTENTS mc where mc.MATCARRYUNIT_ID = MATCARRYUNIT.MATCARRYUNIT_ID)",
				userID(), businessUnitID);
		response.setErrorCode(OK);
		return response;
	}

	public PALBasicResponseDTO markReadyForShipment(MarkReadyForShipmentRequestDTO request) throws ServerArchipelException {
		PALBasicResponseDTO response = new PALBasicResponseDTO();
		if (carryUnit(request.getMatCarryUnitID()) == null) {
			response.setErrorCode("ERR_PAL_004");
		} else if (numberOfMats(request.getMatCarryUnitID()) == 0) {
			response.setErrorCode("ERR_PAL_013");
		} else {
			DbUtils.update("update MATCARRYUNIT set READYFORSHIPMENT = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp where MATCARRYUNIT_ID = ?",
					userID(), request.getMatCarryUnitID());
			response.setErrorCode(OK);
		}
		return response;
	}

	/** A scanned position (of the configured business unit, if any) or carry unit, with its counterpart; writes nothing. */
	public ScanPositionResponseDTO scanPositionOrCarryUnit(ScanPositionRequestDTO request) throws ServerArchipelException {
		ScanPositionResponseDTO response = new ScanPositionResponseDTO();
		long businessUnitID = configuredBusinessUnitID();
		// The business unit is bound twice: with none configured (0) the first test passes, and a
		// position of any business unit matches.
		List<Object[]> rows = DbUtils.queryRows(POSITIONS + " where p.CODE = ? and (? <= 0 or p.BUSINESSUNIT_ID = ?)",
				request.getScannedCode(), businessUnitID, businessUnitID);
		if (rows.isEmpty()) {
			// With no position of that code, the code is tried as a carry unit.
			long carryUnitID = carryUnitID(request.getScannedCode());
			if (carryUnitID == 0) {
				response.setErrorCode("ERR_PAL_003");
				return response;
			}
			// The position the carry unit stands on; without one there are no rows, and only the
			// carry unit is answered.
			rows = DbUtils.queryRows(POSITIONS + " where m.MATCARRYUNIT_ID = ?", carryUnitID);
			response.setMatCarryUnitID(carryUnitID);
			response.setCarryUnitCode(request.getScannedCode());
		}
		if (!rows.isEmpty()) {
			// Only the first row is used, and its carry unit columns replace the values set above.
			Object[] row = rows.get(0);
			response.setMatSortPositionID(DbUtils.asLong(row[0]));
			response.setPositionCode((String) row[1]);
			response.setMatCarryUnitID(DbUtils.asLong(row[3]));
			response.setCarryUnitCode((String) row[4]);
		}
		response.setErrorCode(OK);
		return response;
	}

	/** Puts the carry unit on the position (off any other), unless another carry unit stands there. */
	public ScanInfoResponseDTO linkMatCarryUnitAndPosition(LinkCarryUnitAndPositionRequestDTO request) throws ServerArchipelException {
		long carryUnitID = request.getMatCarryUnitID();
		long positionID = request.getMatSortPositionID();
		// ERR_PAL_004 for an unknown carry unit is checked before ERR_PAL_011 for an unknown
		// position.
		String error = carryUnit(carryUnitID) == null ? "ERR_PAL_004"
				: DbUtils.queryLong(0, "select count(*) from MATSORTPOSITION where MATSORTPOSITION_ID = ?", positionID) == 0 ? "ERR_PAL_011" : null;
		// A carry unit already on this position writes nothing and only answers its info.
		if (error == null && DbUtils.queryLong(0, "select count(*) from MATSORTPOSITIONCONTENTS where MATSORTPOSITION_ID = ? and MATCARRYUNIT_ID = ?",
				positionID, carryUnitID) == 0) {
			// Any content here belongs to another carry unit, so the link is refused with
			// ERR_PAL_012.
			if (pdMatSortPositionContents.existsContentForMatSortPosition(positionID)) {
				error = "ERR_PAL_012";
			} else {
				// Taking the carry unit off any earlier position first keeps it on at most one
				// position.
				DbUtils.update("delete from MATSORTPOSITIONCONTENTS where MATCARRYUNIT_ID = ?", carryUnitID);
				DbUtils.update("insert into MATSORTPOSITIONCONTENTS (MATSORTPOSITIONCONTENTS_ID, MATSORTPOSITION_ID, MATCARRYUNIT_ID, SYSTEMUSER_ID, TIMESTAMP)"
						+ " values (SEQ_MATSORTPOSITIONCONTENTS.nextval, ?, ?, ?, current_timestamp)", positionID, carryUnitID, userID());
			}
		}
		if (error != null) {
			ScanInfoResponseDTO response = new ScanInfoResponseDTO();
			response.setErrorCode(error);
			return response;
		}
		return scanInfo(carryUnitID);
	}

	/**
	 * Callers pass an ID that exists or was just created, so carryUnit does not return null here.
	 */
	private ScanInfoResponseDTO scanInfo(long carryUnitID) throws ServerArchipelException {
		Object[] carryUnit = carryUnit(carryUnitID);
		ScanInfoResponseDTO response = new ScanInfoResponseDTO();
		response.setMatCarryUnitID(carryUnitID);
		// The columns of CARRYUNIT are 0 code, 1 ready flag, 2 container, 3 position code and 4
		// usage.
		response.setCarryUnitCode((String) carryUnit[0]);
		response.setReadyForShipment("Y".equals(carryUnit[1]));
		// Whether the unit is loaded is asked of its container, not read from the LOADED column.
		response.setLoaded(pdMatCarryUnit.isPalletLoaded(DbUtils.asLong(carryUnit[2])));
		response.setPositionCode((String) carryUnit[3]);
		response.setNumberOfMats(numberOfMats(carryUnitID));
		response.setErrorCode(OK);
		return response;
	}

	/** Puts the mat (off any other carry unit) on the carry unit; the number of mats on it. */
	private int assign(long carryUnitID, Object[] mat, boolean changeUsage) throws ServerArchipelException {
		// The previous carry unit is read before the mat's row is deleted, so that unit's usage
		// can be cleared afterwards.
		long previous = carryUnitOfMat(DbUtils.asLong(mat[0]));
		// Deleting before inserting keeps one content row per mat; assigning a mat again to its
		// own unit leaves the count unchanged.
		DbUtils.update("delete from MATCARRYUNITCONTENTS where UNIQUEITEM_ID = ?", mat[0]);
		DbUtils.update("insert into MATCARRYUNITCONTENTS (MATCARRYUNITCONTENTS_ID, MATCARRYUNIT_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (SEQ_MATCARRYUNITCONTENTS.nextval, ?, ?, ?, current_timestamp)", carryUnitID, mat[0], userID());
		// The value is either ? (overwrite) or coalesce(PRODUCT_ID, ?) (set only when empty); the
		// parameters are the mat's product, the user and the carry unit.
		DbUtils.update("update MATCARRYUNIT set PRODUCT_ID = " + (changeUsage ? "?" : "coalesce(PRODUCT_ID, ?)")
				+ ", SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp where MATCARRYUNIT_ID = ?", mat[1], userID(), carryUnitID);
		// Skipped for the same unit, which has just received the mat.
		if (previous > 0 && previous != carryUnitID) {
			clearUsageIfEmpty(previous);
		}
		return numberOfMats(carryUnitID);
	}

	private void clearUsageIfEmpty(long carryUnitID) throws ServerArchipelException {
		// The not exists condition leaves a carry unit that still holds mats unchanged.
		DbUtils.update("update MATCARRYUNIT set PRODUCT_ID = null where MATCARRYUNIT_ID = ?"
				+ " and not exists (select 1 from MATCARRYUNITCONTENTS mc where mc.MATCARRYUNIT_ID = MATCARRYUNIT.MATCARRYUNIT_ID)", carryUnitID);
	}

	private static boolean otherUsage(Object[] carryUnit, Object[] mat) {
		// A carry unit without usage accepts any mat, otherwise the product IDs must match; e.g.
		// usage 15 and a mat of product 16 is other usage.
		return carryUnit[4] != null && DbUtils.asLong(carryUnit[4]) != DbUtils.asLong(mat[1]);
	}

	private static Object[] carryUnit(long carryUnitID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows(CARRYUNIT, carryUnitID);
		// The first row, or null when the carry unit does not exist.
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static long carryUnitID(String code) throws ServerArchipelException {
		// 0 when the code is not the container of a carry unit.
		return DbUtils.queryLong(0, "select m.MATCARRYUNIT_ID from MATCARRYUNIT m join CONTAINER c on c.CONTAINER_ID = m.CONTAINER_ID where c.PRIMARYID = ?", code);
	}

	/** The mat's UNIQUEITEM_ID and PRODUCT_ID, or null. */
	private static Object[] mat(String code) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select UNIQUEITEM_ID, PRODUCT_ID from UNIQUEITEM where PRIMARYID = ?", code);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static long carryUnitOfMat(long uniqueItemID) throws ServerArchipelException {
		// 0 when the mat is on no carry unit.
		return DbUtils.queryLong(0, "select MATCARRYUNIT_ID from MATCARRYUNITCONTENTS where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	private static int numberOfMats(long carryUnitID) throws ServerArchipelException {
		// Counted in the database and narrowed to int.
		return (int) DbUtils.queryLong(0, "select count(*) from MATCARRYUNITCONTENTS where MATCARRYUNIT_ID = ?", carryUnitID);
	}

	private static long configuredBusinessUnitID() throws ServerArchipelException {
		SystemUserPreference pref = PDSystemUserPreference.getSystemUserPreferences(userID()).get(PREF_BUSINESSUNIT);
		// 0 without a saved preference or when its code names no business unit.
		return pref == null ? 0 : DbUtils.queryLong(0, "select BUSINESSUNIT_ID from BUSINESSUNIT where CODE = ?", pref.getValue());
	}

	private static long userID() {
		// The session's system user, which every write of this class stamps.
		return ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
	}
}
