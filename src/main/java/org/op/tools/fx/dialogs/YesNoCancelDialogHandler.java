package org.op.tools.fx.dialogs;

/**
 * Answer callback of the yes/no(/cancel) dialogs.
 */
public interface YesNoCancelDialogHandler {
	int YES = 1;
	int NO = 0;

	/**
	 * answer is compared with YES and NO; any other value means neither.
	 */
	void handle(int answer);
}
