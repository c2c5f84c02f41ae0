/*
 * Plain bean wrapping one int result code, which reads 0 when never set. The meanings of the codes
 * are not defined here.
 */
package obvatia.rest.client.dtos;

/**
 * The result code of the multi-read procedure of a scan batch.
 */
public class MultireadProcedureResultDTO {
	private int multireadProcedureResult;

	public int getMultireadProcedureResult() {
		return multireadProcedureResult;
	}

	public void setMultireadProcedureResult(int multireadProcedureResult) {
		this.multireadProcedureResult = multireadProcedureResult;
	}
}
