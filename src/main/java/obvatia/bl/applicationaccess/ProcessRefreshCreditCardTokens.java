/*
 * Walks every stored card token of customers whose default business unit belongs to the plant and
 * asks the vault for a fresh token. A non-null answer replaces the token and stamps the row with
 * the current time. A null answer counts as declined and leaves the row untouched. Totals go to
 * the scheduled process log, which is ended even when a call throws.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import external.cardvault.CardTokenVault;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Refreshes the stored credit card tokens of the plant's customers at the payment gateway's token
 * vault (a stand-in under stubs/ that declines); a refreshed token replaces the stored one.
 */
@Service
public class ProcessRefreshCreditCardTokens {

	public void execute(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			CardTokenVault vault = new CardTokenVault();
			int refreshed = 0;
			int declined = 0;
			// Rows without a token are never sent to the vault.
			for (Object[] row : DbUtils.queryRows("select CC.CUSTOMERCREDITCARD_ID, CC.TOKEN from CUSTOMERCREDITCARD CC join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_ID"
					+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ? and CC.TOKEN is not null", plantProcess.getPlant().getID())) {
				String token = vault.refreshToken((String) row[1]);
				if (token == null) {
					declined++;
					continue;
				}
				// TIMESTAMP records the refresh time, so it changes only for refreshed cards.
				DbUtils.update("update CUSTOMERCREDITCARD set TOKEN = ?, TIMESTAMP = ? where CUSTOMERCREDITCARD_ID = ?", token,
						Timestamp.valueOf(LocalDateTime.now()), DbUtils.asLong(row[0]));
				refreshed++;
			}
			log.addMessageLinePlusNewLine("Credit card tokens refreshed: " + refreshed + ", declined: " + declined);
		} finally {
			runner.endLog(log);
		}
	}
}
