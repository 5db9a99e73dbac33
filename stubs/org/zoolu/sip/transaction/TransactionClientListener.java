// Stand-in for the SIP stack the app was built with, written from the app's calls: how a client
// transaction ends.
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

public interface TransactionClientListener {
    void onTransProvisionalResponse(TransactionClient tc, Message resp);

    void onTransSuccessResponse(TransactionClient tc, Message resp);

    void onTransFailureResponse(TransactionClient tc, Message resp);

    void onTransTimeout(TransactionClient tc);
}
