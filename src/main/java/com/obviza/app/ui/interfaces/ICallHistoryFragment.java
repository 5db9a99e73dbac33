/*
 * Contract for a call history screen that can be told to reload its call log.
 */
package com.obviza.app.ui.interfaces;

public interface ICallHistoryFragment {
	void reloadCalllog();

}
