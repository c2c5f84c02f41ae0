/*
 * Holds the header of a plant's sort batch: its number and date, an int status, the export
 * timestamp and the count of garments scanned in. SortBatchContents rows point to it, one per
 * garment with its position. No logic lives here.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A sort batch of a plant: the garments scanned in for sorting, closed (status 2) and exported
 * to the sorting system.
 */
public class SortBatch extends PersistentObject {

	private long batchNumber;
	private Date batchDate;
	/**
	 * A bare int, and the setter accepts any value without checking it against known states.
	 */
	private int status;
	/**
	 * Null on a new batch until an export time is set.
	 */
	private Timestamp exportTime;
	/**
	 * The garment count is stored as given; it is not derived from SortBatchContents here.
	 */
	private long numberOfGarmentsInscan;
	private Plant plant;

	public SortBatch() {
	}

	public SortBatch(long id) {
		super(id);
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getExportTime() {
		return exportTime;
	}

	public void setExportTime(Timestamp exportTime) {
		this.exportTime = exportTime;
	}

	public long getNumberOfGarmentsInscan() {
		return numberOfGarmentsInscan;
	}

	public void setNumberOfGarmentsInscan(long numberOfGarmentsInscan) {
		this.numberOfGarmentsInscan = numberOfGarmentsInscan;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}
