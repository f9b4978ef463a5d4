/*
 * Started and finished queries shared by RunnableTask and RunnableWrapper.
 */
package ua.taltetec.openfiledialog.misc;

public interface Startable {

	boolean isStarted();
	boolean isFinished();

}
