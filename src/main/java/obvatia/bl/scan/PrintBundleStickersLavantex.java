/*
 * Takes each ID code in turn, finds the lowest bundle ID with that primary ID in the business
 * unit, and asks the bundle sticker printing for that bundle's PDF. Progress goes through a proxy
 * around the caller's callback, which is started, sized to the list, advanced once per code and
 * ended.
 */
package obvatia.bl.scan;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import obvatia.bl.printing.delivery.BundleStickerPrinting;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSBundleStickerDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Prints the stickers of the bundles with the ID codes, in the business unit, through the bundle
 * sticker printing; an unknown ID code or a failed sticker is reported to the caller's progress.
 */
@Service
public class PrintBundleStickersLavantex {

	@Autowired
	private BundleStickerPrinting bundleStickerPrinting;

	public void printStickers(CallbackObject pl, List<String> idList, long buID) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		proxyPL.setNoOfUnitsBar(idList.size());
		// Looked up once before the loop; with no business unit row the code is null, and every
		// sticker request then carries a null code.
		String buCode = DbUtils.queryRows("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", buID).stream()
				.map(r -> (String) r[0]).findFirst().orElse(null);
		for (String idCode : idList) {
			// Any result of zero or below counts as not found, and the ID code alone becomes the
			// error message.
			long bundleID = DbUtils.queryLong(-1L, "select min(UNIQUEBUNDLE_ID) from UNIQUEBUNDLE where PRIMARYID = ? and BUSINESSUNIT_ID = ?", idCode, buID);
			if (bundleID <= 0) {
				proxyPL.setErrorMessage(idCode);
			} else {
				LPSBundleStickerDTO dto = new LPSBundleStickerDTO();
				dto.setUniqueBundleID(bundleID);
				dto.setBuCode(buCode);
				PrinterResponseDTO response = bundleStickerPrinting.getPDF(dto);
				if (response.getErrorCode() != PrinterResponseDTO.ErrorCode.OK) {
					proxyPL.setErrorMessage(idCode + ": " + response.getDetailMessage());
				}
			}
			// Advanced for found and unknown codes alike, so the bar always ends at idList.size().
			proxyPL.incrementBar();
		}
		proxyPL.endProcess(null);
	}
}
