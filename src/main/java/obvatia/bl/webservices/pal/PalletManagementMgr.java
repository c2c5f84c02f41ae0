/*
 * Exposes the pallet-management web operations as a Spring service: every public method forwards
 * its request DTO unchanged to the matching method of palService and returns that method's
 * response. All scanning, assignment, merge and shipment logic therefore lives in the service, and
 * this class only fixes the transaction setting for each call. The class-level AbsTransactional
 * covers all sixteen operations. Eleven of them redeclare it with doCommit = true, while login,
 * the two load methods, the scanned-code check for merges and the position-or-carry-unit scan keep
 * the plain class-level setting. ServerArchipelException from the service passes through
 * untouched.
 */
package obvatia.bl.webservices.pal;

import obvatia.bl.webservices.rest.RestApiMgr;
import obvatia.dal.AbsTransactional;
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

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service with a class-based (CGLIB) scoped proxy instead of a JDK
 * interface proxy; the class-level AbsTransactional without doCommit is the default for any method
 * that does not redeclare it.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PalletManagementMgr extends RestApiMgr implements IPalletManagementMgr {

	/**
	 * The only collaborator: each method is a one-line delegation to it, so this field must be set
	 * before any operation is called, or every call fails with a NullPointerException.
	 */
	private PalletManagementService palService;

	/**
	 * Runs under the class-level transaction setting without doCommit; the login result is built
	 * entirely by the service.
	 */
	@Override
	public PALLoginResponseDTO login(PALLoginRequestDTO palLoginRequestDTO) throws ServerArchipelException {
		return palService.login(palLoginRequestDTO);
	}

	/**
	 * Redeclares the annotation with doCommit = true; the same override appears on ten more
	 * operations below.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public PALConfigurationResponseDTO saveConfiguration(PALConfigurationRequestDTO configurationRequestDTO)
			throws ServerArchipelException {
		return palService.saveConfiguration(configurationRequestDTO);
	}
	
	/**
	 * Committing call that returns a ScanInfoResponseDTO, the same response type that
	 * linkMatCarryUnitAndPosition returns at the end of this class.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public ScanInfoResponseDTO scanInfo(ScanInfoRequestDTO scanInfoRequest) throws ServerArchipelException {
		return palService.scanInfo(scanInfoRequest);
	}

	@Override
	public ScanMatCarryUnitPALResponseDTO loadCarryUnitDetails(ScanMatCarryUnitPALRequestDTO scanMatCarryUnitRequest)
			throws ServerArchipelException {
		return palService.loadCarryUnitDetails(scanMatCarryUnitRequest);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public ScanMatForCarryUnitResponseDTO scanMatForCarryUnit(ScanMatForCarryUnitRequestDTO scanMatForCarryUnitRequest)
			throws ServerArchipelException {
		return palService.scanMatForCarryUnit(scanMatForCarryUnitRequest);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public PALBasicResponseDTO removeAllMatsFromCarryUnit(
			RemoveAllMatsFromCarryUnitRequestDTO removeAllMatsFromCarryUnitRequest) throws ServerArchipelException {
		return palService.removeAllMatsFromCarryUnit(removeAllMatsFromCarryUnitRequest);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public MergeMatCarryUnitResponseDTO mergeMatCarryUnit(MergeMatCarryUnitRequestDTO mergeMatCarryUnitRequest)
			throws ServerArchipelException {
		return palService.mergeMatCarryUnit(mergeMatCarryUnitRequest);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public RemoveMatFromCarryUnitResponseDTO removeMatFromCurrentMatCarryUnit(RemoveMatFromCarryUnitRequestDTO removeMatFromCurrentMatCarryUnitRequest)
			throws ServerArchipelException {
		return palService.removeMatFromCurrentMatCarryUnit(removeMatFromCurrentMatCarryUnitRequest);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public AssignFromDifferentCarryUnitResponseDTO assignFromDifferentMatCarryUnit(AssignFromDifferentCarryUnitRequestDTO assignFromDifferentMatCarryUnitRequest)
			throws ServerArchipelException {
		return palService.assignFromDifferentMatCarryUnit(assignFromDifferentMatCarryUnitRequest);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public AssignMatAndChangeUsageResponseDTO assignMatAndChangeUsage(AssignMatAndChangeUsageRequestDTO assignMatAndChangeUsageRequestDTO)
			throws ServerArchipelException {
		return palService.assignMatAndChangeUsage(assignMatAndChangeUsageRequestDTO);
	}

	/**
	 * Keeps the class-level setting without doCommit, unlike mergeMatCarryUnit above, so checking
	 * a scanned code is a separate, non-committing call from the merge itself.
	 */
	@Override
	public MergeCheckScannedCodeResponseDTO mergeMatCarryUnitCheckScannedCode(
			MergeCheckScannedCodeRequestDTO mergeCheckScannedCodeRequest) throws ServerArchipelException {
		return palService.mergeMatCarryUnitCheckScannedCode(mergeCheckScannedCodeRequest);
	}

	/**
	 * The clean-sort-position lookup takes only the basic request DTO and uses the class-level
	 * setting without doCommit.
	 */
	@Override
	public CleanMatSortPositionsResponseDTO loadCleanMatSortPositions(
			PALBasicRequestDTO cleanMatSortPositionsRequest) throws ServerArchipelException {
		return palService.loadCleanMatSortPositions(cleanMatSortPositionsRequest);
	}

	/**
	 * markAllReadyForShipment takes only the basic request DTO, while markReadyForShipment below
	 * takes its own request type; both redeclare doCommit = true.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public PALBasicResponseDTO markAllReadyForShipment(PALBasicRequestDTO markAllReadyForShipmentRequest)
			throws ServerArchipelException {
		return palService.markAllReadyForShipment(markAllReadyForShipmentRequest);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public PALBasicResponseDTO markReadyForShipment(MarkReadyForShipmentRequestDTO markReadyForShipmentRequest)
			throws ServerArchipelException {
		return palService.markReadyForShipment(markReadyForShipmentRequest);
	}

	/**
	 * Non-committing scan; the linking call that follows is its committing counterpart and takes a
	 * LinkCarryUnitAndPositionRequestDTO.
	 */
	@Override
	public ScanPositionResponseDTO scanPositionOrCarryUnit(ScanPositionRequestDTO scanPositionRequestDTO)
		throws ServerArchipelException {
		return palService.scanPositionOrCarryUnit(scanPositionRequestDTO);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public ScanInfoResponseDTO linkMatCarryUnitAndPosition(LinkCarryUnitAndPositionRequestDTO linkCarryUnitAndPositionrequestDTO)
			throws ServerArchipelException {
		return palService.linkMatCarryUnitAndPosition(linkCarryUnitAndPositionrequestDTO);
	}
}
