/*
 * Keeps the SNMP hooks of the server without an agent: creating a timer only logs and returns
 * null, and stopping only logs. Callers must accept a null timer.
 */
package obvatia.util;

import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SNMP monitoring agent of the server. The agent is a separate part that this server does not
 * ship, so no agent timer is made and there is no agent to stop.
 */
public final class ABSSnmpUtils {

	private static final Logger logger = LogManager.getLogger();

	private ABSSnmpUtils() {
	}

	/** The timer that feeds the agent of the program, or null when no agent is available. */
	public static Timer createAndScheduleSNMPTimer(AbsSnmpAgentType type, Object server) {
		logger.info("No SNMP agent is available for {}", type);
		return null;
	}

	public static void stopSNMPAgent(AbsSnmpAgentType type) {
		logger.debug("No SNMP agent to stop for {}", type);
	}
}
