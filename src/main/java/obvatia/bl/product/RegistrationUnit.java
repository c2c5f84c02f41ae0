package obvatia.bl.product;


/**
 * A unit (piece, kg ...) in which quantities are registered.
 */
public class RegistrationUnit extends DescribedPersistentObject {

	private String code;

	public RegistrationUnit() {
	}

	public RegistrationUnit(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
