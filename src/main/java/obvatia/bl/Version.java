package obvatia.bl;

import obvatia.util.MessageQueueThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The versions of the parts of the server. The server, its API, common code and resources are
 * built together, so all have the version of the build (version.properties: version and hash);
 * the version given at the start (-version=) replaces it.
 */
public final class Version {

    /** The part number of the SNMP agent, which this server does not ship. */
    public static final int SNMP_AGENT = 13;

    /**
     * Created when the class loads, so the properties file is read exactly once.
     */
    private static final Version instance = new Version();

    private final VersionDto buildVersion;

    private Version() {
        Properties props = new Properties();
        // The leading slash resolves the resource from the class path root, not from this package.
        // A null stream means there is no file and leaves props empty. try-with-resources closes
        // the stream.
        try (InputStream in = Version.class.getResourceAsStream("/version.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException ex) {
            // no version file: version 0.0.0.0
        }
        buildVersion = VersionDto.parse(props.getProperty("version", "0.0.0.0"), props.getProperty("hash"));
    }

    public static Version getInstance() {
        return instance;
    }

    /** The version given in the arguments of the start, or null. */
    public VersionDto getVersionManualArgument() {
        return ServerConfig.getManualAbsVersion();
    }

    public List<VersionDto> fillServerVersion(MessageQueueThread errorLog, VersionEnum part) {
        List<VersionDto> list = new ArrayList<>();
        // The list always holds this one entry, whichever part is passed.
        list.add(buildVersion);
        return list;
    }

    public VersionDto fillResourcesVersion(MessageQueueThread errorLog) {
        return buildVersion;
    }

    /** The version of another part, by its number; null (in the list) for a part that is not installed. */
    public List<VersionDto> fillVersion(MessageQueueThread errorLog, int part) {
        List<VersionDto> list = new ArrayList<>();
        // Example: part 13 gives a list with one null element, not an empty list, so callers must
        // check the element itself.
        list.add(part == SNMP_AGENT ? null : buildVersion);
        return list;
    }
}
