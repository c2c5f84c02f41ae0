/*
 * Transfers files to and from an SFTP server, lists a remote directory and checks that a login
 * works, each call opening its own JSch session with password authentication and closing it before
 * returning. Upload and download share one private routine that connects, optionally changes into
 * the remote directory, then moves the files one at a time on a single channel. Any JSch or SFTP
 * failure is rethrown as AbsSftpException with the same message. Errors while closing the channel
 * or session are only logged, so they never hide the exception that ended the transfer.
 */
package obvatia.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A toolbox class for handling SFTP file transmissions. This implementation
 * sends or receives the files one by one.
 */
public class SftpUtils {

	/**
	 * Used only to record failures while closing channels and sessions.
	 */
	private static final Logger logger = LogManager.getLogger();

	static {
		// Runs once when the class loads, so JSch logging goes through SftpLogger before any
		// session is created here.
		JSch.setLogger(new SftpLogger());
	}

	/**
	 * Connects to given host with given credentials and copies the files
	 * specified through <code>filesToTransmitt</code>. Returns only when all
	 * files has been transferred. If any error occurs it wraps it into an
	 * exception and throws.
	 *
	 * @param filesToTransmitt array of files should be transferred.
	 */
	public static void uploadFiles(String sftpHost, int sftpPort, String remotePath, String sftpUserName, String sftpPassword, File[] filesToTransmitt) throws AbsSftpException {
		// Each file's absolute local path is sent into the remote directory, keeping the local
		// file name.
		executeCommandOnFiles("put", sftpHost, sftpPort, remotePath, sftpUserName, sftpPassword, filesToTransmitt, null);
	}

	/**
	 * Connects to given host with given credentials and copies the files
	 * specified through <code>filesToTransmitt</code>. Returns only when all
	 * files has been transferred. If any error occurs it wraps it into an
	 * exception and throws.
	 *
	 * @param filesToTransmitt array of files should be transferred.
	 */
	public static void downloadFiles(String sftpHost, int sftpPort, String remotePath, String sftpUserName, String sftpPassword, File[] filesToTransmitt, File destinationFolder) throws AbsSftpException {
		// Only the name of each File is used, resolved against remotePath on the server, and each
		// file lands in destinationFolder.
		executeCommandOnFiles("get", sftpHost, sftpPort, remotePath, sftpUserName, sftpPassword, filesToTransmitt, destinationFolder);
	}

	/**
	 * Connects to given host with given credentials. If any error occurs it
	 * wraps it into an exception and throws.
	 */
	public static void testConnection(String sftpHost, int sftpPort, String sftpUserName, String sftpPassword) throws AbsSftpException {
		// A fresh JSch per call means nothing is shared between calls or threads.
		JSch jsch = new JSch();
		Session session = null;

		try {
			session = jsch.getSession(sftpUserName, sftpHost, sftpPort);
			session.setPassword(sftpPassword);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			// The check passes only if connect returns; the session is then closed in the finally
			// block at once, so nothing stays open.
			session.connect();
        } catch (JSchException e) {
            // The cause is kept, so callers can still inspect the original JSchException.
            throw new AbsSftpException(e.getMessage(), e);
        } finally {
            try {
                if (session != null) {
                    session.disconnect();
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Connects to given host with given credentials and tries to list the
     * files. If any error occurs it wraps it into an exception and throws.
     * <br><br>
     * <p/>
     * Folders are listed also when <code>includeFolders</code> is set.
     *
     * @return The list of file names.
     */
    public static List<String> listFiles(String sftpHost, int sftpPort, String remotePath, String sftpUserName, String sftpPassword,
                                         String filePrefix, String fileSuffix, boolean includeFolders) throws AbsSftpException {

        JSch jsch = new JSch();
        Session session = null;
        Channel channel = null;
        ChannelSftp channelSftp = null;

        List<String> fileNames = new ArrayList<String>();

        try {

            // Default folder is current folder
            String path = remotePath;

            if (path == null) {
                path = ".";
            }

            String filePattern = "*";

            // A prefix or suffix that is "*" after trimming adds nothing, so the pattern stays a
            // plain wildcard. For example prefix "rep" and suffix ".csv" give "rep*.csv".
            if (filePrefix != null && !"*".equals(filePrefix.trim())) {
                filePattern = filePrefix + filePattern;
            }

            if (fileSuffix != null && !"*".equals(fileSuffix.trim())) {
                filePattern = filePattern + fileSuffix;
            }


            session = jsch.getSession(sftpUserName, sftpHost, sftpPort);
            session.setPassword(sftpPassword);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();

            channelSftp = (ChannelSftp) channel;

            // With a real pattern the path becomes a glob, such as "/data" becoming
            // "/data/rep*.csv". With only "*" the directory itself is listed.
            path += ("*".equals(filePattern) ? "" : "/" + filePattern);

            SftpATTRS attr = null;

            ChannelSftp.LsEntry ls = null;

            // The result is read only when it is not null; skipped entries and names are left out
            // rather than failing the call.
            Vector<ChannelSftp.LsEntry> entries = channelSftp.ls(path);

            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    Object obj = entries.elementAt(i);

                    if (obj == null) {
                        continue;
                    }

                    ls = (ChannelSftp.LsEntry) obj;

                    if (ls.getFilename() == null) {
                        continue;
                    }

                    attr = ls.getAttrs();

                    // Child folder will be included based on includeFolders flag
                    boolean isDir = attr != null && attr.isDir();

                    if (!includeFolders && isDir) {
                        // If child folder item requested to not included in output list
                        // of strings, and current item is a child folder don't add it to
                        // the list of strings
                        continue;
                    }

                    // The "." and ".." entries are always dropped, whatever includeFolders says.
                    if (ls.getFilename() == null || ".".equalsIgnoreCase(ls.getFilename()) || "..".equalsIgnoreCase(ls.getFilename())) {
                        continue;
                    }

                    fileNames.add(ls.getFilename());
                }
            }

        } catch (JSchException | SftpException e) {
            throw new AbsSftpException(e.getMessage(), e);
        } finally {

            try {
                if (channelSftp != null) {
                    // Closing happens even if ls failed, so the channel and session never outlive
                    // the call.
                    channelSftp.quit();
                    channelSftp.exit();
                }
            } catch (Exception e) {
                logger.error("", e);
            }
            try {
                if (session != null) {
                    session.disconnect();
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        // The order follows the server's listing, and the list is empty when nothing matches.
        return fileNames;
    }

    /**
     * Connects to given host with given credentials and copies files
     */
    private static void executeCommandOnFiles(String cmd, String sftpHost,
            int sftpPort, String remotePath, String sftpUserName,
            String sftpPassword, File[] filesToTransmitt, File destinationFolder)
            throws AbsSftpException {

        // An empty or null array returns before any connection is made.
        if (filesToTransmitt == null || filesToTransmitt.length == 0) {
            return;
        }

        JSch jsch = new JSch();
        Session session = null;
        Channel channel = null;
        ChannelSftp channelSftp = null;

        try {

            // Default folder is current folder
            String path = remotePath;

            // A blank path counts as no path, so the session stays in the login directory instead
            // of calling cd with an empty string.
            if (path != null && path.trim().isEmpty()) {
                path = null;
            }

            session = jsch.getSession(sftpUserName, sftpHost, sftpPort);
            session.setPassword(sftpPassword);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();

            channelSftp = (ChannelSftp) channel;

            if (path != null) {
                // A cd failure throws SftpException, which is wrapped below, so no file is moved
                // into the wrong directory.
                channelSftp.cd(path);
            }

            SftpProgressMonitor monitor = null;

            // Zero is ChannelSftp.OVERWRITE. Only the "-resume" and "-append" command variants
            // choose another mode; plain "put" and "get" overwrite existing files.
            int mode = 0;

            if (cmd.startsWith("get")) {
                if ("get-resume".equals(cmd)) {
                    mode = com.jcraft.jsch.ChannelSftp.RESUME;
                } else if ("get-append".equals(cmd)) {
                    mode = com.jcraft.jsch.ChannelSftp.APPEND;
                }
            } else {
                if ("put-resume".equals(cmd)) {
                    mode = com.jcraft.jsch.ChannelSftp.RESUME;
                } else if ("put-append".equals(cmd)) {
                    mode = com.jcraft.jsch.ChannelSftp.APPEND;
                }
            }

            // Files go in array order. The first failure stops the loop, so earlier files stay
            // transferred and later ones are skipped.
            for (File file : filesToTransmitt) {
                if (cmd.startsWith("get")) {
                    String fileName = file.getName();
                    channelSftp.get(fileName, destinationFolder.getAbsolutePath(), monitor, mode);
                } else {
                    String localPath = file.getAbsolutePath();
                    // "." is the directory set by cd above, so uploads land in remotePath, or in
                    // the login directory when no path is given.
                    String remoteDir = ".";
                    channelSftp.put(localPath, remoteDir, monitor, mode);
                }
            }

        } catch (JSchException | SftpException e) {
            throw new AbsSftpException(e.getMessage(), e);
        } finally {

            try {
                if (channelSftp != null) {
                    channelSftp.quit();
                    channelSftp.exit();
                }
            } catch (Exception e) {
                logger.error("", e);
            }
            try {
                if (session != null) {
                    session.disconnect();
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }
}
