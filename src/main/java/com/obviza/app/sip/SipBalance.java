/*
 * Queries an account balance over SIP. send builds a custom BALANCE request that carries the
 * balance URL in a "burl" header, then sends it in a client transaction with this object as
 * listener. The response lands in one of the listener methods, and each of them reports once to
 * the callback with a success, failure or timeout signal. On success the "balance" header is cut
 * down to its first number and shown as dollars with four decimals. Text that looks like an error
 * gives an empty balance.
 */
package com.obviza.app.sip;

import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.utils.Helper;
import com.obviza.app.utils.Utils;
import com.obviza.app.utils.ZeoAppContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

@SuppressWarnings("unused")
public class SipBalance implements TransactionClientListener {
    Logger logger = LoggerFactory.getLogger(SipFetch.class);
    /**
     * Static, so the transport last passed to any instance's send is shared by all instances.
     */
    public static String transmode = "tcp";
    public static String[] protocols = {"tls", "udp", "tcp"};
    NameAddress localAddress = null;
    SipProvider provider;
    SipCallBack callback;
    /**
     * Matches an optionally signed decimal with an optional exponent, such as "12.5", ".5" or
     * "-3e2".
     */
    String numberPattern = "[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?";

    public SipBalance(SipCallBack callback) {
        this.callback = callback;
        // The provider binds the device's IP address on a random port and uses tcp until send
        // picks a transport.
        provider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        provider.setDefaultTransport("tcp");
    }

    /**
     * Rounds a decimal string half-up. For example,
     * round("12.34565", 4) gives "12.3457" and round("3.2", 4) gives "3.2000". Text that is not a
     * number throws NumberFormatException.
     */
    public static String round(String value, int places) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.toPlainString();
    }

    /**
     * Returns the first number found in code, or "" when there is none; for example "credit 12.5
     * USD" gives "12.5".
     */
    public String matches(String code) {
        Matcher mat = Pattern.compile(numberPattern).matcher(code);

        if (mat.find())
            return mat.group();
        else
            return "";
    }

    @Override
    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        callback.udpBalanceCallback(ZeoAppContext.SIG_BALANCE_FAIL, null);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {

    }

    @Override
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
        // Stays "" when the header is absent or rejected, and is still reported under the success
        // signal.
        String balance = "";
        try {
            if (resp.hasHeader("balance")) {
                balance = resp.getHeader("balance").getValue();
                // server error pages and failure texts are not a balance
                if (balance.toLowerCase().contains("html") || balance.contains("<") || balance.toLowerCase().contains("not") || balance.toLowerCase().contains("invalid") || balance.toLowerCase().contains("error") || balance.toLowerCase().contains("timeout")) {
                    balance = "";
                } else {
                    // Example: "12.5 USD" becomes "12.5", then "$ 12.5000" after rounding to four
                    // places.
                    balance = matches(balance);
                    if (!balance.equals("")) {
                        balance = "$ " + round(balance, 4);
                    } else {
                        balance = "";
                    }
                }
            }
        } catch (Exception ed) {
            // the balance keeps the value parsed so far
        }
        // Reached whether or not parsing threw, so a success response always yields exactly one
        // callback.
        callback.udpBalanceCallback(ZeoAppContext.SIG_BALANCE_SUCCESS, balance);
    }

    @Override
    public void onTransTimeout(TransactionClient tc) {
        callback.udpBalanceCallback(ZeoAppContext.SIG_BALANCE_TIMEOUT, null);
    }

    public void send(String userName, String proxy, String balanceAPI, String transmode) {
        try {
            SipBalance.transmode = transmode;
            String[] list = new String[1];
            list[0] = SipBalance.transmode;
            // The check is case-sensitive: "TCP" is not in protocols, so it falls back to udp.
            if (!Arrays.asList(protocols).contains(SipBalance.transmode)) {
                list[0] = "udp";
            }
            provider.setDefaultTransport(list[0]);
        } catch (Exception ex) {
            // keep the current transport
        }
        // A proxy that fails the IP pattern is replaced by a fixed fall-back address and port
        // before any address is built.
        if (!Helper.validateIpAddress.matcher(proxy).matches()) {
            proxy = "8.8.8.8:443";
        }
        // The From address is userName@proxy, the same host the request targets.
        localAddress = new NameAddress(userName + "@" + proxy);
        SipURL remoteTarget = new SipURL(userName.trim(), proxy.trim().replace(" ", ""));
        NameAddress to = new NameAddress(remoteTarget);
        String subject = "balance";
        String contentType = "text/plain";
        Message message = MessageFactory.createMessageRequest(provider, to, localAddress, "BALANCE", contentType, subject);
        message.addHeader(new Header("burl", balanceAPI.trim().replace(" ", "")), false);
        // The transaction reports back through the onTrans* methods of this instance.
        new TransactionClient(provider, message, this).request();
    }

}
