package obvatia.bl.ors;

/** The type of the sterilization confirmation processing (the bean ConfirmSterilizationProcessing). */
public interface IConfirmSterilizationProcessing {

}
