/*
 * Carries only the scanned ID code string for a checkpoint scan; it is null until the setter is
 * called.
 */
package obvatia.rest.client.dtos.scan;

/**
 * Checkpoint scan request: the scanned ID code.
 */
public class CheckpointScanRequestDTO {

    private String idCode;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

}
