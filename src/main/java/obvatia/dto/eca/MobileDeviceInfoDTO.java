/*
 * Implements Serializable, so Java serialization of it also writes the nested DTOMobileDeviceInfo.
 * That object must itself be Serializable, or writing fails with NotSerializableException.
 */
package obvatia.dto.eca;

import java.io.Serializable;

import obvatia.dto.DTOMobileDeviceInfo;
import lombok.Getter;
import lombok.Setter;

/** The device part of an Exchange Cart Assistant request: app version, business unit, user and the device's session info. */
@Getter
@Setter
public class MobileDeviceInfoDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appVersion;
	private String businessUnitCode;
	private String systemUser;
	private DTOMobileDeviceInfo mobileDeviceInfo;
}
