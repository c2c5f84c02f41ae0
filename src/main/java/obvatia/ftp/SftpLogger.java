/*
 * Routes JSch's log output into Log4j. JSch calls isEnabled before it builds a message and then
 * calls log, and both calls turn JSch's integer level into a Log4j Level through toLevel.
 */
package obvatia.ftp;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Writes the messages of the SFTP library (JSch) to the server's log. */
public class SftpLogger implements com.jcraft.jsch.Logger {

	private static final Logger logger = LogManager.getLogger();

	@Override
	public boolean isEnabled(int level) {
		return logger.isEnabled(toLevel(level));
	}

	@Override
	public void log(int level, String message) {
		logger.log(toLevel(level), message);
	}

	private static Level toLevel(int level) {
		switch (level) {
		case DEBUG: return Level.DEBUG;
		case INFO: return Level.INFO;
		case WARN: return Level.WARN;
		case ERROR: return Level.ERROR;
		// Any other level, which includes JSch's FATAL, maps to FATAL, so no message is dropped
		// for lack of a mapping.
		default: return Level.FATAL;
		}
	}
}
