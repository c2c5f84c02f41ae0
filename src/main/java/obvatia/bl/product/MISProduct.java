package obvatia.bl.product;


/**
 * A product class of the management information reports.
 */
public class MISProduct extends DescribedPersistentObject {

	private String code;

	public MISProduct() {
	}

	public MISProduct(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
