/*
 * Persistent queue entry for generating the documents of one route control at one plant, for one
 * document type, on a planned day.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Plant;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A queued automatic generation of a route's documents: the route control, the document type and
 * the day it is planned for; the generated timestamp is set once the documents are made.
 */
public class RouteDocumentGenerationQ extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private RouteControl routeControl;
	/**
	 * The document type is a plain int. This class does not check which values are valid.
	 */
	private int documentType;
	/**
	 * A java.sql.Date, so only the day counts, not a time of day.
	 */
	private Date plannedGenerationDate;
	/**
	 * Starts null. Within this class it is the only field that tells a handled entry from a
	 * waiting one, so clearing it makes the entry look pending again.
	 */
	private Timestamp generatedTimestamp;

	public RouteDocumentGenerationQ() {
	}

	public RouteDocumentGenerationQ(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public Date getPlannedGenerationDate() {
		return plannedGenerationDate;
	}

	public void setPlannedGenerationDate(Date plannedGenerationDate) {
		this.plannedGenerationDate = plannedGenerationDate;
	}

	public Timestamp getGeneratedTimestamp() {
		return generatedTimestamp;
	}

	public void setGeneratedTimestamp(Timestamp generatedTimestamp) {
		this.generatedTimestamp = generatedTimestamp;
	}
}
