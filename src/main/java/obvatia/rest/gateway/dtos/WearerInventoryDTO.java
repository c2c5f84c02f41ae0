package obvatia.rest.gateway.dtos;

import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: wearer inventory. */
@Getter
@Setter
public class WearerInventoryDTO {
	private long customerNumber;
	private long wearerNumber;
	private long sequenceNumber;
	private String productCode;
	private String sizeCode;
	private Date dateActive;
	private Date dateInactive;
	private String finishingMethodCode;
	private String emblemTemplate;
	private String specialGrade;
	private String seasonCode;
	private long maxInventory;
	private String remark;
	private long dispenseCredit;
	private int changesPerWeek;
	private String modifications;
	private long wearerInventoryID;
	private long customerID;
	private long wearerID;
	private long wearerEmploymentID;
	private long productID;
	private long sizeID;
	private long finishingMethodID;
	private long emblemTemplateID;
	private int maxInv;
	private int circInv;
	private int freeOfChargeQty;
	private long replacementPrice;
	private long specialGradeId;
	private String wearerInvModifications;
	private boolean suppressStateTaxLoss;
}
