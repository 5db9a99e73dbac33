package com.obviza.app.sip;

import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.ui.generic.SettingsActivity;
import com.obviza.app.utils.Utils;
import com.obviza.app.utils.ZeoAppContext;

import java.util.Locale;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Sends one OPCODE request and reports through udpFethCallback. A success response gives 3000 with
 * the header values, a failure response gives 3001 and a timeout gives 3002, both with every value
 * null. A success response that lacks one of the seven settings headers also gives 3002.
 */
@SuppressWarnings("unused")
public class SipFetch implements TransactionClientListener {
    Logger logger = LoggerFactory.getLogger(SipFetch.class);
    SipCallBack callback;
    SipProvider provider;
    NameAddress opcodeAddress = new NameAddress("opcode@sip.example");

    public SipFetch(SipCallBack callback) {
        Locale locale;
        this.callback = callback;
        try {
            // Locale.setDefault changes the default for the whole process, not just this class.
            locale = new Locale("en", "us");
            Locale.setDefault(locale);
        } catch (Exception e) {
            // keep the current default locale
        }
        // The local SIP port is random in 3000–3999.
        provider = new SipProvider(Utils.getIPAddress(true), Utils.getRandomPortNumber(3000, 3999));
    }

    @Override
    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        if (SettingsActivity.enableLogger) {
            logger.e("********************************", "-  onTransFailureResponse ");
        }
        callback.udpFethCallback(ZeoAppContext.SIG_FETCH_FAIL, null, null, null, null, null, null, null, null, null);
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
    }

    @Override
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
        // Unlike outreg and btype, these seven headers have no fall-back: without one of them the
        // response is reported as no answer.
        if (!resp.hasHeader("out") || !resp.hasHeader("bal") || !resp.hasHeader("si") || !resp.hasHeader("hd") || !resp.hasHeader("ft") || !resp.hasHeader("dp") || !resp.hasHeader("ptime")) {
            callback.udpFethCallback(ZeoAppContext.SIG_FETCH_TIMEOUT, null, null, null, null, null, null, null, null, null);
            return;
        }
        String out = resp.getHeader("out").getValue();
        String bal = resp.getHeader("bal").getValue();
        String si = resp.getHeader("si").getValue();
        String header = resp.getHeader("hd").getValue();
        String footer = resp.getHeader("ft").getValue();
        String dp = resp.getHeader("dp").getValue();
        String omsSettings = resp.getHeader("ptime").getValue();
        String outreg;
        try {
            // fall back to the "out" header when "outreg" is missing or empty
            if (resp.hasHeader("outreg")) {
                outreg = resp.getHeader("outreg").getValue();
                // The literal text "null" counts as missing, just like null and "".
                if (outreg != null && !"null".equals(outreg) && !"".equals(outreg)) {
                } else {
                    outreg = resp.getHeader("out").getValue();
                }
            } else {
                outreg = resp.getHeader("out").getValue();
            }
        } catch (Exception e) {
            // Any failure while reading outreg also falls back to the "out" value.
            outreg = resp.getHeader("out").getValue();
        }
        String btype;
        try {
            if (resp.hasHeader("btype")) {
                btype = resp.getHeader("btype").getValue();
                if (btype == null || "null".equals(btype) || "".equals(btype)) {
                    btype = "na";
                }
            } else {
                // btype is "na" when the header is absent, empty or "null", or reading it throws.
                btype = "na";
            }
        } catch (Exception e) {
            btype = "na";
        }
        if (SettingsActivity.enableLogger) {
            logger.e("Fetch ********************************", "-" + out + " / " + bal + " / " + si + " / " + header + "/ " + footer + " / " + dp + " / " + outreg);
        }
        callback.udpFethCallback(ZeoAppContext.SIG_FETCH_SUCCESS, out, bal, si, header, footer, dp, omsSettings, outreg, btype);
    }

    @Override
    public void onTransTimeout(TransactionClient tc) {
        callback.udpFethCallback(ZeoAppContext.SIG_FETCH_TIMEOUT, null, null, null, null, null, null, null, null, null);
    }

    public void send(String proxy, String userName) {
        SipURL remoteTarget = new SipURL(userName.trim(), proxy.trim().replace(" ", ""));
        // From is always the fixed opcodeAddress, and the "obver" header always carries "out0".
        Message message = MessageFactory.createMessageRequest(provider, new NameAddress(remoteTarget), opcodeAddress, "OPCODE", "text/plain", "opcode");
        message.addHeader(new Header("obver", "out0"), false);
        new TransactionClient(provider, message, this).request();
    }

    /**
     * The provider is created only in the constructor, so call this once the instance is finished.
     */
    public void shutdown() {
        provider.halt();
    }

}
