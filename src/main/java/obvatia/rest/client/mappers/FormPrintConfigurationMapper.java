/*
 * Copies the form code and printer name, plus system user id and timestamp, between a form print
 * configuration and its resource, the same four fields in each direction.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.FormPrintConfigurationResource;

import org.springframework.stereotype.Service;

/**
 * Maps the printer that a workstation uses for a form.
 */
@Service
public class FormPrintConfigurationMapper implements GenericMapper<FormPrintConfigurationResource, FormPrintConfiguration> {

	@Override
	public void updateResourceFromPO(FormPrintConfigurationResource res, FormPrintConfiguration po) throws ServerArchipelException {
		// Only these four fields move; any other state of the configuration stays out of the
		// resource.
		res.setFormCode(po.getFormCode());
		res.setPrinterName(po.getPrinterName());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(FormPrintConfiguration po, FormPrintConfigurationResource res) throws ServerArchipelException {
		// The form code and printer name are taken as given, with no check that such a printer or
		// form exists.
		po.setFormCode(res.getFormCode());
		po.setPrinterName(res.getPrinterName());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
