/*
 * Models one line of a packing note: the item by product, size and finishing method code with
 * their descriptions, an optional custom code and description, delivered and to-be-delivered
 * quantities, and a location, packing instructions and sequence. It is Serializable and holds only
 * stored values; no method computes or checks anything.
 */
package obvatia.rest.gateway.dtos;

import java.io.Serializable;

/**
 * This class represents a Packing Note line within the Packing note object
 *
 */
public class PackingNoteLineDTO implements Serializable
{
	private String		productCode;
	private String		sizeCode;
	private String		finishingMethodCode;
	/**
	 * qtyDelivered and qtyToBeDelivered are independent; neither setter changes or compares the
	 * other, so a line may carry either without the other.
	 */
	private Integer		qtyDelivered;
	private String		location;
	private String		packInstructions;
	/**
	 * Boxed, so null means no sequence was given; code that orders lines by it must handle null
	 * before comparing.
	 */
	private Integer		packSequence;
	private String		prodDescription;
	private String		sizeDescription;
	private String		fmDescription;
	/**
	 * customCode and customDescription are stored apart from productCode, and nothing here ties
	 * them together.
	 */
	private String		customCode;
	private String		customDescription;
	/**
	 * Boxed like qtyDelivered, so null stands for an unknown amount rather than zero.
	 */
	private Integer     qtyToBeDelivered;
	
	public String getProductCode ()
	{
		return productCode;
	}
	public void setProductCode (String productCode)
	{
		this.productCode = productCode;
	}
	public String getSizeCode ()
	{
		return sizeCode;
	}
	public void setSizeCode (String sizeCode)
	{
		this.sizeCode = sizeCode;
	}
	public String getFinishingMethodCode ()
	{
		return finishingMethodCode;
	}
	public void setFinishingMethodCode (String finishingMethodCode)
	{
		this.finishingMethodCode = finishingMethodCode;
	}
	public Integer getQtyDelivered ()
	{
		return qtyDelivered;
	}
	public void setQtyDelivered (Integer qtyDelivered)
	{
		this.qtyDelivered = qtyDelivered;
	}
	public String getLocation ()
	{
		return location;
	}
	public void setLocation (String location)
	{
		this.location = location;
	}
	public String getPackInstructions ()
	{
		return packInstructions;
	}
	public void setPackInstructions (String packInstructions)
	{
		this.packInstructions = packInstructions;
	}
	public Integer getPackSequence ()
	{
		return packSequence;
	}
	public void setPackSequence (Integer packSequence)
	{
		this.packSequence = packSequence;
	}
	public String getProdDescription ()
	{
		return prodDescription;
	}
	public void setProdDescription (String prodDescription)
	{
		this.prodDescription = prodDescription;
	}
	public String getSizeDescription ()
	{
		return sizeDescription;
	}
	public void setSizeDescription (String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}
	public String getFmDescription ()
	{
		return fmDescription;
	}
	public void setFmDescription (String fmDescription)
	{
		this.fmDescription = fmDescription;
	}
	public String getCustomCode ()
	{
		return customCode;
	}
	public void setCustomCode (String customCode)
	{
		this.customCode = customCode;
	}
	public String getCustomDescription ()
	{
		return customDescription;
	}
	public void setCustomDescription (String customDescription)
	{
		this.customDescription = customDescription;
	}
	public Integer getQtyToBeDelivered ()
	{
		return qtyToBeDelivered;
	}
	public void setQtyToBeDelivered (Integer qtyToBeDelivered)
	{
		this.qtyToBeDelivered = qtyToBeDelivered;
	}
}
