/*
 * Ties a BasicExecutor to one BasicOutputView. Starting an idle executor clears the view's refresh
 * request before the base start runs, and finishing calls resetExecutorData on the view, logging
 * any exception. isValid also requires a view to be set.
 */
package ua.taltetec.viewutils;

import ua.taltetec.common.ExHelper;

abstract public class BasicViewExecutor extends BasicExecutor {

	private BasicOutputView mView = null;

	protected BasicViewExecutor(BasicOutputView view) {
		super();
		mView = view;
	}

	@Override
	public void startExecutor(int priority) {
		if (isValid(isIdle())) {
			mView.setNeedToRefresh(false);
		}
		super.startExecutor(priority);
	}

	@Override
	protected void finished() {
		try {
			if (getView() != null) {
				getView().resetExecutorData();
			}
		}
		catch (Throwable ex) {
			ExHelper.processException(ex);
		}
	}

	public BasicOutputView getView() {
		return mView;
	}

	@Override
	public boolean isValid(boolean pre_condition) {
		return (mView != null && super.isValid(pre_condition));
	}
}
