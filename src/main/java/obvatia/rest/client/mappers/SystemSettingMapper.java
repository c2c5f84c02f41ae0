/*
 * Copies a system setting's name, data type and value, plus system user id and timestamp, between
 * the object and its resource, the same five fields in each direction.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SystemSettingResource;

import org.springframework.stereotype.Service;

/**
 * Maps system settings by name, data type and value.
 */
@Service
public class SystemSettingMapper implements GenericMapper<SystemSettingResource, SystemSetting> {

	@Override
	public void updateResourceFromPO(SystemSettingResource res, SystemSetting po) throws ServerArchipelException {
		res.setName(po.getName());
		res.setDataType(po.getDataType());
		// The value is copied as it stands; nothing here parses it or checks that it fits the data
		// type.
		res.setValue(po.getValue());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(SystemSetting po, SystemSettingResource res) throws ServerArchipelException {
		po.setName(res.getName());
		po.setDataType(res.getDataType());
		// Same in reverse: a value that does not match the data type still reaches the object.
		po.setValue(res.getValue());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
