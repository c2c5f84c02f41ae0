package obvatia.dal.product;

import java.util.List;
import obvatia.bl.billing.DTOExportData;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDWeekStatistics {

	public void fillWeekStatistics(List<InvoiceHeader> invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException {
		//BODY fillWeekStatistics
		throw new UnsupportedOperationException("PDWeekStatistics.fillWeekStatistics");
	}

	public DTOExportData getRecordsForExportWeekStatistics(List<BusinessUnit> allBuIDs, long minBillTo, long maxBillTo, int rWeek, int year) throws ServerArchipelException {
		//BODY getRecordsForExportWeekStatistics
		throw new UnsupportedOperationException("PDWeekStatistics.getRecordsForExportWeekStatistics");
	}

	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(List<BusinessUnit> allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear) throws ServerArchipelException {
		//BODY getRecordsForExportWeekStatisticsPerWeek
		throw new UnsupportedOperationException("PDWeekStatistics.getRecordsForExportWeekStatisticsPerWeek");
	}
}
