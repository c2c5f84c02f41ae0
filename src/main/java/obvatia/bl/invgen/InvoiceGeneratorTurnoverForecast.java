/*
 * Builds a week-by-week turnover forecast from simulated invoices. initializeFixedData picks the
 * weeks of the range that take part and gives each an empty sum map in amountsPerWeek. Each
 * doGenerate runs one customer through every kept week and adds the counted line amounts to the
 * shared maps, so the sums cover all customers. endOperations then stores each week's map.
 * doGenerate itself never returns invoices.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorForCorrections;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDTurnoverForecastHeader;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The turnover forecast of a business unit: for each week of the range, every given customer's
 * invoice of that week is simulated (nothing is saved or marked) and its line amounts are summed
 * per turnover group of their line type; the sums replace the week's forecast. With skip, weeks
 * that already have a forecast are left as they are.
 */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorTurnoverForecast extends AbstractInvoiceGenerator<Customer> {

	private PDTurnoverForecastHeader pdTurnoverForecastHeader;
	/** Per week, the forecast amount per turnover group ID. */
	private final Map<Integer, Map<Long, Double>> amountsPerWeek = new TreeMap<>();

	@Override
	protected void initializeFixedData(List<Customer> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Emptied so that a reused instance starts without the sums of an earlier run.
		amountsPerWeek.clear();
		InvoiceParametersForTurnoverDTO p = (InvoiceParametersForTurnoverDTO) param;
		for (int week = p.getFromWeekNo(); week <= p.getToWeekNo(); week++) {
			// Weeks are tested one at a time. With a range of weeks 10 to 12 and skip on, where
			// only week 11 already has turnover groups, the map gets weeks 10 and 12. With skip
			// off it gets all three.
			if (!p.isSkip() || !pdTurnoverForecastHeader.hasTurnoverGroups(p.getBusinessUnit(), p.getYear(), week, week)) {
				amountsPerWeek.put(week, new HashMap<>());
			}
		}
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(Customer customer) throws ServerArchipelException {
		InvoiceParametersForTurnoverDTO p = (InvoiceParametersForTurnoverDTO) invoiceParametersForGlobalUseDTO;
		pdCustomer.loadInfo(customer);
		for (Map.Entry<Integer, Map<Long, Double>> week : amountsPerWeek.entrySet()) {
			// Finds the ISO week's Monday. The fourth of January always lies in ISO week 1, so
			// setting the week number from there and moving to Monday gives the week's start. For
			// example, week 10 starts nine weeks after week 1's Monday.
			LocalDate monday = LocalDate.of(p.getYear(), 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week.getKey()).with(DayOfWeek.MONDAY);
			// A new parameter object for each week and customer, so the run's own parameters are
			// never changed.
			InvoiceParametersForPeriodicalInvoiceDTO weekParam = new InvoiceParametersForPeriodicalInvoiceDTO();
			weekParam.setCallbackobject(p.getCallbackobject());
			weekParam.setInvoiceBU(p.getBusinessUnit());
			weekParam.setFromDate(Date.valueOf(monday));
			// The period runs from Monday to Sunday, and the Sunday is also the invoice date.
			weekParam.setToDate(Date.valueOf(monday.plusDays(6)));
			weekParam.setInvoiceDate(Date.valueOf(monday.plusDays(6)));
			weekParam.setTgForecastGen(true);
			weekParam.setSimulationJob(true);
			InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
			custParams.setCustomer(customer);
			custParams.setInvoiceBU(p.getBusinessUnit());
			custParams.setInvoiceType(4);
			custParams.setStartDate(weekParam.getFromDate());
			custParams.setEndDate(weekParam.getToDate());
			CustomerInvoiceGeneratorForCorrections cig = Main.getBean(CustomerInvoiceGeneratorForCorrections.class);
			cig.setParentAbstractInvoiceGenerator(this);
			cig.setGlobalParam(weekParam);
			InvoiceHeader ih = cig.doGenerate(customer, invoiceEntities, custParams);
			if (ih != null && ih.getInvoiceLines() != null) {
				for (InvoiceLine line : ih.getInvoiceLines()) {
					// Only lines flagged by isExtend whose line type has a turnover group are
					// counted. Two lines of group 5 worth 10.0 and 2.5 add 12.5 to that group's
					// sum for the week, on top of what earlier customers added.
					if (line.isExtend() && line.getInvoiceLineType() != null && line.getInvoiceLineType().getTurnoverGroup() != null) {
						week.getValue().merge(line.getInvoiceLineType().getTurnoverGroup().getID(), line.getAmount(), Double::sum);
					}
				}
			}
		}
		// Always an empty list, so the simulated headers are never reported as created.
		return new ArrayList<>();
	}

	/** Stores the forecast of each week of the range that was not skipped. */
	@Override
	protected void endOperations(List<Customer> inputParams) throws ServerArchipelException {
		InvoiceParametersForTurnoverDTO p = (InvoiceParametersForTurnoverDTO) invoiceParametersForGlobalUseDTO;
		for (Map.Entry<Integer, Map<Long, Double>> week : amountsPerWeek.entrySet()) {
			// A kept week with no counted lines is stored with an empty map. Each store is stamped
			// with the current user's ID.
			pdTurnoverForecastHeader.storeForecast(p.getBusinessUnit(), p.getYear(), week.getKey(), week.getValue(),
					ServerSessionMgr.getCurrentSysUserID());
		}
	}

	@Override
	protected List<?> collect(Customer po, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(Customer obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(Customer obj) throws ServerArchipelException {
	}
}
