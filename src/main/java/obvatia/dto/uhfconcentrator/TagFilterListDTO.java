package obvatia.dto.uhfconcentrator;


public class TagFilterListDTO {

	private String errorCode;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final String errorCode) {
		this.errorCode = errorCode;
	}
}
