/*
 * Returned by BM6Service.loadValuesFromDatabase; refreshDeliveryDaysNoFromDBIfEndDateModified
 * updates its day count in place.
 */
package obvatia.bl.billing.bm6;

import java.io.Serializable;
import java.util.List;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.PLPCBM6DelDays;

/**
 * The billing method 6 values of a product of a customer as the database holds them.
 */
public class DTOPLPCBM6Values implements Serializable {

	/**
	 * Null when the customer's product line has no PLPCBM6 row.
	 */
	private PLPCBM6 plpcBM6;
	/**
	 * Neither BM6Service load fills this, so it stays null unless a caller sets it.
	 */
	private List<PLPCBM6DelDays> delDaysPerWeek;
	/**
	 * The number of standard delivery lines active today, as BM6Service counts them.
	 */
	private int deliveryDaysNo;

	public PLPCBM6 getPlpcBM6() {
		return plpcBM6;
	}

	public void setPlpcBM6(PLPCBM6 plpcBM6) {
		this.plpcBM6 = plpcBM6;
	}

	public List<PLPCBM6DelDays> getDelDaysPerWeek() {
		return delDaysPerWeek;
	}

	public void setDelDaysPerWeek(List<PLPCBM6DelDays> delDaysPerWeek) {
		this.delDaysPerWeek = delDaysPerWeek;
	}

	public int getDeliveryDaysNo() {
		return deliveryDaysNo;
	}

	public void setDeliveryDaysNo(int deliveryDaysNo) {
		this.deliveryDaysNo = deliveryDaysNo;
	}

}
