package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import obvatia.util.ABSFileUtils;

class PrintJobTest {

	@Test
	void parsesTheNamesOfTheTemporaryPrintFilesOnceRenamed() {
		String temp = ABSFileUtils.getReportFileNameTemp("PRINTERTEST", "WS_01");
		String fileName = temp.replace(".~~~", ".TXT");
		PrintJob job = new PrintJob(fileName);
		assertEquals("PRINTERTEST", job.getJobtype());
		assertEquals("WS_01", job.getOwnerCode());
		assertNotNull(job.getTimestamp());
	}

	@Test
	void otherNamesAreNoPrintJobs() {
		PrintJob job = new PrintJob("readme.txt");
		assertNull(job.getJobtype());
		assertNull(job.getTimestamp());
		assertNull(job.getOwnerCode());
		assertNull(new PrintJob("A_20261399250000000_WS.TXT").getTimestamp());
	}
}
