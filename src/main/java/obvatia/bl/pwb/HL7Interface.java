package obvatia.bl.pwb;

import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Service;

@Service
public class HL7Interface {

	public void initialize(Plant plant) throws ServerArchipelException {
		//BODY initialize
		throw new UnsupportedOperationException("HL7Interface.initialize");
	}

	public void doImport() throws ServerArchipelException {
		//BODY doImport
		throw new UnsupportedOperationException("HL7Interface.doImport");
	}
}
