/*
 * Callback interface a SIP client transaction uses to report a provisional, successful or failed
 * response, each with its message, or a timeout with no message.
 */
package com.obviza.app.ui;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

public interface SipTransReceiver
{
	void onTransProvisionalResponse(TransactionClient prev, Message m);
	void onTransSuccessResponse(TransactionClient prev, Message m);
	void onTransFailureResponse(TransactionClient prev, Message m);
	void onTransTimeout(TransactionClient prev);
}
