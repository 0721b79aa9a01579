package com.miritia.market.fragment;

/**
 * The states of StateViewController, as BaseActivity.showState / BaseFragment.setState take them.
 */
public final class LoadState {

	/** the content is shown */
	public static final int LOAD_STATE_COMPLETE = 1;
	/** loading: a spinner instead of the content */
	public static final int LOAD_STATE_LOADING = 2;
	/** loading failed: a message with a retry button */
	public static final int LOAD_STATE_RETRYLOADNING = 3;
	/** nothing to show */
	public static final int LOAD_STATE_EMPTY = 4;

	private LoadState() {
	}
}
