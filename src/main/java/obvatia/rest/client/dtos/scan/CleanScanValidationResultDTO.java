/*
 * Reports, as five independent flags, whether an auto-repair flag, an auto-rewash flag, a rewash
 * process, a variable service group and a variable service are defined. All start false, so any
 * flag the producer leaves unset reads as not defined.
 */
package obvatia.rest.client.dtos.scan;

public class CleanScanValidationResultDTO {

	/**
	 * No flag depends on another here; for example, the variable service flag can be true while
	 * the group flag is false.
	 */
	private boolean autoRepairFlagDefined;
	private boolean autoRewashFlagDefined;
	private boolean rewashProcessDefined;
	private boolean variableServiceGroupDefined;
	private boolean variableServiceDefined;

	public boolean isAutoRepairFlagDefined() {
		return autoRepairFlagDefined;
	}

	public void setAutoRepairFlagDefined(boolean autoRepairFlagDefined) {
		this.autoRepairFlagDefined = autoRepairFlagDefined;
	}

	public boolean isAutoRewashFlagDefined() {
		return autoRewashFlagDefined;
	}

	public void setAutoRewashFlagDefined(boolean autoRewashFlagDefined) {
		this.autoRewashFlagDefined = autoRewashFlagDefined;
	}

	public boolean isRewashProcessDefined() {
		return rewashProcessDefined;
	}

	public void setRewashProcessDefined(boolean rewashProcessDefined) {
		this.rewashProcessDefined = rewashProcessDefined;
	}

	public boolean isVariableServiceGroupDefined() {
		return variableServiceGroupDefined;
	}

	public void setVariableServiceGroupDefined(boolean variableServiceGroupDefined) {
		this.variableServiceGroupDefined = variableServiceGroupDefined;
	}

	public boolean isVariableServiceDefined() {
		return variableServiceDefined;
	}

	public void setVariableServiceDefined(boolean variableServiceDefined) {
		this.variableServiceDefined = variableServiceDefined;
	}

}
