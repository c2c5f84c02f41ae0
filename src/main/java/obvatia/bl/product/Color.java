package obvatia.bl.product;


/**
 * A product color.
 */
public class Color extends DescribedPersistentObject {

	private String code;

	public Color() {
	}

	public Color(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
