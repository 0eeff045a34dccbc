package com.belbelio.libs.jif.cm;

/**
 * The state of the CM's link checker, which checks the external URLs the contents link to.
 */
public class LinkCheckerStatus {

	private final boolean _running;

	private final int _countOfExternalUrls;

	private final int _countOfCheckedExternalUrls;

	private final String _startedAt;

	LinkCheckerStatus(boolean running, int countOfExternalUrls, int countOfCheckedExternalUrls,
			String startedAt) {
		_running = running;
		_countOfExternalUrls = countOfExternalUrls;
		_countOfCheckedExternalUrls = countOfCheckedExternalUrls;
		_startedAt = startedAt;
	}

	/**
	 * Tells whether a check is running.
	 */
	public boolean isRunning() {
		return _running;
	}

	/**
	 * Returns the number of external URLs.
	 */
	public int getCountOfExternalUrls() {
		return _countOfExternalUrls;
	}

	/**
	 * Returns how many external URLs the current (or last) check has checked.
	 */
	public int getCountOfCheckedExternalUrls() {
		return _countOfCheckedExternalUrls;
	}

	/**
	 * Returns when the current (or last) check started, formatted for the user; "" if none.
	 */
	public String getStartedAt() {
		return _startedAt;
	}
}
