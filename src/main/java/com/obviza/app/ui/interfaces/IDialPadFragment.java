/*
 * Contract for a dial pad screen: handling key clicks, color changes, status text updates and
 * balance requests.
 */
package com.obviza.app.ui.interfaces;

import android.view.View;

public interface IDialPadFragment {
	void numberOnClick(View v);

    void dialPadColorChange();

	void statusChange(String text);

    public void getBalance();
}
