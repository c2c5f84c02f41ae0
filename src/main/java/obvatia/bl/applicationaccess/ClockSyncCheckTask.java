/*
 * Checks how far the local clock is from an external server's clock and logs the result, as a
 * Runnable meant to be scheduled. It sends a HEAD request with 2-second connect and read timeouts
 * and notes local time before and after. It then compares the midpoint of those two times with the
 * response's Date header. An offset of 30 seconds or more in either direction is logged as a
 * warning. Failures, unusable status codes or a missing Date header are logged at info level and
 * end the run.
 */
package obvatia.bl.applicationaccess;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClockSyncCheckTask implements Runnable {

	private static final Logger log = LogManager.getLogger();
	private static final URI GOOGLE_URI = URI.create("https://clients3.google.com/generate_204");
	private static final Duration TIMEOUT = Duration.ofSeconds(2);
	private static final long THRESHOLD_SECONDS = 30;

	@Override
	public void run() {
		Long offset = null;
		HttpURLConnection conn = null;
		try {
			long serverRequestTime = System.currentTimeMillis();
			conn = (HttpURLConnection) GOOGLE_URI.toURL().openConnection();
			conn.setRequestMethod("HEAD");
			// Redirects are not followed, so a 3xx reply is used as is and its own Date header is
			// read.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout((int) TIMEOUT.toMillis());
			conn.setReadTimeout((int) TIMEOUT.toMillis());
			conn.setUseCaches(false);
			int code = conn.getResponseCode();
			long serverResponseTime = System.currentTimeMillis();
			// Any code from 200 to 499 is accepted, because even a 4xx reply carries a usable Date
			// header.
			if (code < 200 || code >= 500) {
				log.info("Clock synchronization check skipped: HTTP error");
				return;
			}
			long serverDateMillis = conn.getDate(); // header Date
			if (serverDateMillis <= 0) {
				log.info("Clock synchronization check skipped: response has no date header");
				return;
			}
			// Using the midpoint of send and receive assumes the server stamped its Date about
			// halfway through the round trip. For example, a request at 1000000 ms and a response
			// at 1000400 ms give 1000200. A Date of 970000 then gives (1000200 - 970000) / 1000.0
			// = 30.2, rounded to 30 seconds, which reaches the threshold.
			long midpointMillis = (serverRequestTime + serverResponseTime) / 2;
			offset = Math.round((midpointMillis - serverDateMillis) / 1000.0);
		} catch (UnknownHostException e) {
			log.info("Clock synchronization check skipped: Network is unavailable", e);
			return;
		} catch (SocketTimeoutException e) {
			log.info("Clock synchronization check skipped: Socket Timeout Exception", e);
			return;
		} catch (Exception e) {
			log.info("Clock synchronization check skipped: Unknown error", e);
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// offset is non-null here because every path that leaves it null returns earlier.
		if (Math.abs(offset) >= THRESHOLD_SECONDS) {
			log.warn("Clock desynchronization detected. offsetSeconds = {}. TFA may fail! Please, sync OS time!", offset);
		} else {
			log.info("Clock sync ok. Offset seconds = {}.", offset);
		}
	}
}
