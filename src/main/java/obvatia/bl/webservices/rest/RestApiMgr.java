/*
 * Gives REST manager beans a shared logger, a helper that fetches the Spring bean for an
 * instance's runtime class, and a committed write of one request log row. logRequest builds a
 * RestWebServiceLog, cuts its text fields to fixed lengths and stores it through pdWebServiceLog.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.Main;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@AbsTransactional
public abstract class RestApiMgr implements IRestApiMgr {

	protected final Logger logger = LogManager.getLogger();

	private PDWebServiceLog pdWebServiceLog;

	/**
	 * Creates a proper mgr instance for running the methods through Spring proxy,
	 * so that the transactional annotations are applied.
	 *
	 * @param <T> the generic type
	 * @param instance the instance
	 * @return the proxied instance
	 */
	protected <T extends RestApiMgr> T runThroughProxy(T instance) {
		// Returns whatever bean the container holds for the runtime class, not the instance passed
		// in. The cast to T is unchecked.
		return (T) Main.getBean(instance.getClass());
	}

	@AbsTransactional(doCommit=true)
	public void logRequest(Timestamp requestTimestamp, String transactionType, String fullUrl, String function, String message,
			RestApiStatusCode returnCode, String result) throws ServerArchipelException {
		RestWebServiceLog wsl = new RestWebServiceLog();
		wsl.setRequestTimestamp(requestTimestamp);
		// Transaction type, function, web user and URL are cut to 15, 40, 20 and 1000 characters
		// before being stored.
		wsl.setTransactionType( ABSStringUtils.truncate(transactionType, 15));
		wsl.setFunction(ABSStringUtils.truncate(function, 40));
		// The web user name is read from the current server session, so logRequest assumes a
		// session is already bound to the calling thread.
		wsl.setWebUser( ABSStringUtils.truncate(ServerSessionMgr.getCurrentSession().getSysUserProfile().getName(), 20));
		wsl.setData(result != null ? new StringBuilder(result) : null);

		// Both return code and code hold the numeric value of returnCode as text. The message
		// field is filled from fullUrl.
		wsl.setReturnCode(String.valueOf(returnCode.getValue()));
		wsl.setCode(String.valueOf(returnCode.getValue()));
		wsl.setMessage(ABSStringUtils.truncate(fullUrl, 1000));

		pdWebServiceLog.create(wsl);
	}


}
