package obvatia.license;

import java.util.List;

/** The check that the server runs on a computer that its licence key was given for. */
public interface LicenseKeyCheck {

    /** Throws, with the reason, when this computer has no valid licence key. */
    void doKeyCheck() throws Exception;

    /** The hardware keys (network hardware addresses) of this computer. */
    List<String> getHardwareKeys() throws Exception;
}
