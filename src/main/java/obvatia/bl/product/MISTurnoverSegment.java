package obvatia.bl.product;


/**
 * A turnover segment of the management information reports.
 */
public class MISTurnoverSegment extends DescribedPersistentObject {

	private String code;

	public MISTurnoverSegment() {
	}

	public MISTurnoverSegment(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
