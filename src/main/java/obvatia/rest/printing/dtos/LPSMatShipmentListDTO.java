/*
 * MatShipmentList request: the shared LPS values plus a system user and a printer name, both null
 * until set.
 */
package obvatia.rest.printing.dtos;

public class LPSMatShipmentListDTO extends LPSBasicDTO {

	private String sysUser;
	private String printerName;

	public String getSysUser() {
		return sysUser;
	}

	public void setSysUser(String sysUser) {
		this.sysUser = sysUser;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}
}
