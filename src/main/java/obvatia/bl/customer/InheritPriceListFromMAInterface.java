/*
 * Runs the master-account price list propagation for a customer price list. inheritPriceListMA
 * picks add, update and/or delete from its flags and opens a scheduled-process log for each chosen
 * step. It hands each step to the matching annotated method, which passes the work to
 * PDPriceListPerCustomer along with a resource bundle. An optional callback is wrapped in a
 * progress listener that is started before the steps and ended, together with the log, in the
 * finally block.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class InheritPriceListFromMAInterface implements MethodObject {

	private PDPriceListPerCustomer pdPriceListPerCustomer;

	/**
	 * Builds the server message bundle from the current language code, lowercased, paired with the
	 * country of the JVM default locale.
	 */
	public ABSResourceBundle getResourceBundle() {
		return ABSResourceBundle.getBundle("ServerMessages_Res",
				new Locale(getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
	}

	/**
	 * The flags are checked in the fixed order add, update, delete, so when several are true they
	 * all run in that sequence; plpOld is used only by the update step.
	 */
	public void inheritPriceListMA(boolean add, boolean update, boolean delete, CallbackObject pl,
			PriceListPerCustomer plpOld, PriceListPerCustomer plpc) throws ServerArchipelException {
		ScheduledProcessLogFile log = null;
		ProxyCallbackProgressListener proxyPL = null;

		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}

		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			if (add) {
				log = new ScheduledProcessLogFile("CreatePriceListsOfMasterAccount",
						ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), "",
						3,
						ScheduledProcessLogFile.getSettingLogDestination(getCurrentPlant()));
				// Invoked via runThroughProxy(this) rather than a direct self-call, the same route
				// the update and delete steps take to reach their AbsTransactional methods.
				runThroughProxy(this).addPriceListOfMA(plpc, log, proxyPL);
			}
			if (update) {
				log = new ScheduledProcessLogFile("UpdatePriceListsOfMasterAccount",
						ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), "",
						3,
						ScheduledProcessLogFile.getSettingLogDestination(getCurrentPlant()));
				runThroughProxy(this).updatePriceListOfMA(plpOld, plpc, log, proxyPL);
			}
			if (delete) {
				log = new ScheduledProcessLogFile("DeletePriceListsOfMasterAccount",
						ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), "",
						3,
						ScheduledProcessLogFile.getSettingLogDestination(getCurrentPlant()));
				runThroughProxy(this).deletePriceListOfMA(plpc, log, proxyPL);
			}
			// The closing blank line goes to the log of the last chosen step; with no flag set,
			// log stays null and nothing is written or ended.
			if (log != null) {
				log.addMessageLine("");
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Cleanup has its own try, so an error while ending the log or the progress listener
			// is handled here rather than leaving the method.
			try {
				if (log != null) {
					log.end();
				}

				if (proxyPL != null) {
					proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Each of the three step methods is annotated to commit under REQUIRES_NEW propagation. Each
	 * only forwards its arguments, plus the bundle from getResourceBundle, to the data-layer
	 * method of the same name.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void addPriceListOfMA(PriceListPerCustomer plpc, ScheduledProcessLogFile log,
			ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		pdPriceListPerCustomer.addPriceListOfMA(getResourceBundle(), log, proxyPL, plpc);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updatePriceListOfMA(PriceListPerCustomer plpOld, PriceListPerCustomer plpc, ScheduledProcessLogFile log,
			ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		pdPriceListPerCustomer.updatePriceListOfMA(getResourceBundle(), log, proxyPL, plpOld, plpc);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void deletePriceListOfMA(PriceListPerCustomer plpc, ScheduledProcessLogFile log,
			ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		pdPriceListPerCustomer.deletePriceListOfMA(getResourceBundle(), log, proxyPL, plpc);
	}
}
