/*
 * Holds the settings for one antenna of a UHF reader: its number, whether it is active, and its
 * transmit power, receive sensitivity and cable loss. Transmit power and receive sensitivity each
 * come as a value plus a separate index, and power has both an actual and a calculated value. No
 * code here keeps these pairs consistent, so callers must set each one.
 */
package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;

/**
 * Container for Peripheral UHF Antenae Configuration
 */
public class UHFAntennaDTO implements Serializable {
	/**
	 * Plain int with no range check; an antenna left unset reads as number 0.
	 */
	private int antennaNumber;
	private boolean active;
	private int txPowerActual;
	private int txPowerCalculated;
	private int txPowerIndex;
	private int rxSensitivity;
	private int rxSensitivityIndex;
	private int cableLoss;

	public int getAntennaNumber() {
		return antennaNumber;
	}

	public void setAntennaNumber(int antennaNumber) {
		this.antennaNumber = antennaNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getTxPowerActual() {
		return txPowerActual;
	}

	public void setTxPowerActual(int txPowerActual) {
		this.txPowerActual = txPowerActual;
	}

	public int getTxPowerCalculated() {
		return txPowerCalculated;
	}

	public void setTxPowerCalculated(int txPowerCalculated) {
		this.txPowerCalculated = txPowerCalculated;
	}

	public int getTxPowerIndex() {
		return txPowerIndex;
	}

	public void setTxPowerIndex(int txPowerIndex) {
		this.txPowerIndex = txPowerIndex;
	}

	public int getRxSensitivity() {
		return rxSensitivity;
	}

	public void setRxSensitivity(int rxSensitivity) {
		this.rxSensitivity = rxSensitivity;
	}

	public int getRxSensitivityIndex() {
		return rxSensitivityIndex;
	}

	public void setRxSensitivityIndex(int rxSensitivityIndex) {
		this.rxSensitivityIndex = rxSensitivityIndex;
	}

	public int getCableLoss() {
		return cableLoss;
	}

	public void setCableLoss(int cableLoss) {
		this.cableLoss = cableLoss;
	}
}
