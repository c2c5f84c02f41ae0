/*
 * Serializable group of the web order lines that belong to one web order and one distribution
 * point, filled and read through accessors. Nothing here checks that the lines match either.
 */
package obvatia.bl.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;

import java.io.Serializable;
import java.util.List;

/** The lines of a web order for one distribution point. */
public class WebOrderLinesPerDistribPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private WebOrder webOrder;
	private DistributionPoint distributionPoint;
	/**
	 * The list is stored and returned by reference, so changes a caller makes to it show through
	 * here. It is null until set.
	 */
	private List<WebOrderLine> webOrderLines;

	public WebOrder getWebOrder() {
		return webOrder;
	}

	public void setWebOrder(WebOrder webOrder) {
		this.webOrder = webOrder;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public List<WebOrderLine> getWebOrderLines() {
		return webOrderLines;
	}

	public void setWebOrderLines(List<WebOrderLine> webOrderLines) {
		this.webOrderLines = webOrderLines;
	}
}
