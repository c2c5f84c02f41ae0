/*
 * Extends DecliningCreditCardGateway and gives it its gateway name. Exporting hands the new
 * transactions to the inherited processCreditCardTransactions, and importing only logs that there
 * is nothing to read.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Processes credit card transactions through the Orbital gateway, which takes them in batch files. The
 * gateway is outside code that is not available: as a billing stand-in it answers every request as declined.
 */
@Service
public class ProcessCreditCardTransactionOrbital extends DecliningCreditCardGateway implements IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	public ProcessCreditCardTransactionOrbital() {
		// The name goes to the superclass and comes back as the gateway field used in the log line
		// below.
		super("Orbital");
	}

	/** Hands the new transactions to the gateway; they come back declined. */
	public void exportTransactions(PlantProcess plantProcess) throws ServerArchipelException {
		// Both steps of the batch exchange depend on this one; the import step adds nothing after
		// it.
		processCreditCardTransactions(plantProcess);
	}

	/** Reads the gateway's answers: the declines were booked when the transactions were handed over. */
	public void importTransactions(PlantProcess plantProcess) throws ServerArchipelException {
		logger.info("{}: no answers to import", gateway);
	}
}
