/*
 * A process reports to it by starting, setting each bar's total and then its current position,
 * appending messages and ending, and asks it whether the user has cancelled.
 */
package obvatia.util;

import obvatia.callback.CallbackObject;

import java.util.ArrayList;
import java.util.List;

/** What shows the progress of a server process to a user: bars, messages and the end or cancel of the process. */
public interface IProgressListener {

	void startProcess();

	void endProcess();

	void setNoOfUnitsBar(int noOfUnits);

	void setNoOfSubunitsBar(int noOfSubunits);

	void setCurrentNoOfUnitsBar(int noOfUnits);

	void setCurrentNoOfSubunitsBar(int noOfSubunits);

	boolean isProcessCancelled();

	boolean isProcessStarted();

	boolean isProcessEnded();

	void appendMessagesToWindow(ArrayList messages);

	void setProcessedObjects(List processedObjects);

	/**
	 * In JABSProgressBar, this is the object that a cancel is forwarded to.
	 */
	void setCallbackObject(CallbackObject callbackObject);

	CallbackObject getCallbackObject();
}
