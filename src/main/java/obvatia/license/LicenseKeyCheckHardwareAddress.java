/*
 * Implements the licence key check from the computer's network hardware addresses. doKeyCheck
 * first gathers the addresses with getHardwareKeys and then looks for the key file in the
 * configuration folder. It ends with a LicenseException whose message names the file and the
 * addresses, or "unknown" when the computer has none. getHardwareKeys lists each non-loopback
 * interface's address once, as uppercase hex, in sorted order.
 */
package obvatia.license;

import obvatia.exceptions.LicenseException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * The licence key check by the hardware (MAC) addresses of this computer. The licence key of a
 * computer is issued by the maker and kept in Config/license.key; its verification data is not
 * part of this code, so the check refuses every computer: no key exists for it and none is made.
 */
public class LicenseKeyCheckHardwareAddress implements LicenseKeyCheck {

    public static final String KEY_FILE = "license.key";

    @Override
    public void doKeyCheck() throws Exception {
        List<String> keys = getHardwareKeys();
        // The file name is appended with no separator, so the configuration folder string must
        // already end with one.
        File keyFile = new File(ABSFolders.getInstance().getConfigFolder() + KEY_FILE);
        // isFile is false both for a missing path and for a directory of that name.
        if (!keyFile.isFile()) {
            throw new LicenseException("Licence check failed: no licence key (" + keyFile + ") for this computer, hardware address "
                    + (keys.isEmpty() ? "unknown" : String.join(", ", keys)) + ". The server cannot start.");
        }
        // Reached when the key file exists. The message differs from the one above only in its
        // reason.
        throw new LicenseException("Licence check failed: the licence key " + keyFile + " was not issued for this computer, hardware address "
                + (keys.isEmpty() ? "unknown" : String.join(", ", keys)) + ". The server cannot start.");
    }

    @Override
    public List<String> getHardwareKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Interfaces without a hardware address return null or an empty array and are skipped,
            // as are loopback interfaces.
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length > 0 && !ni.isLoopback()) {
                // Bytes are written as two uppercase hex digits each with no separators, so the
                // bytes 0x0a, 0x1b give "0A1B".
                String key = HexFormat.of().withUpperCase().formatHex(mac);
                // The same address on several interfaces is listed only once.
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        // Sorting makes the result independent of the order in which the system lists its
        // interfaces.
        Collections.sort(keys);
        return keys;
    }
}
