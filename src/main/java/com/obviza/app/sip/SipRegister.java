/*
 * Keeps a SIP account registered and turns the outcomes into callback signals. The constructor
 * creates a provider on a random port in 2000–2999 that sends through the outbound proxy. It gives
 * that provider to a RegistrationClient for userName@domain, and start begins the repeating
 * registration. Each success reports a balance taken from the response headers, and each failure
 * maps its result text to a signal. shutdown and unregister clear the registered flag, so later
 * failures are no longer reported.
 */
package com.obviza.app.sip;

import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.Utils;
import com.obviza.app.utils.ZeoAppContext;

import java.util.Locale;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.RegistrationClient;
import org.zoolu.sip.call.RegistrationClientListener;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

@SuppressWarnings({"unused", "deprecation"})
public class SipRegister implements RegistrationClientListener {
    Logger logger = LoggerFactory.getLogger(SipRegister.class);
    SipProvider provider;
    RegistrationClient registrationClient;
    String userName;
    String password;
    String domain;
    String tag;
    String mparam;
    String proxy;
    String opcode;
    SipCallBack callback;
    // Starts true; once false, onRegistrationFailure returns without a callback, while successes
    // are still reported.
    boolean registered = true;

    public SipRegister(String userName, String password, String domain, String proxy, String opcode, SipCallBack callback, String tag) {
        Locale locale;
        this.userName = userName;
        this.password = password;
        this.domain = domain;
        this.tag = tag;
        mparam = DataObject.getDataObjectInstance().getMparam();
        this.proxy = proxy;
        this.opcode = opcode;
        this.callback = callback;
        // The domain is the registrar and also the host of both the address and the contact.
        SipURL registrar = new SipURL(domain);
        NameAddress localAddress = new NameAddress(userName + "@" + domain);
        NameAddress localContact = new NameAddress(userName + "@" + domain);
        try {
            locale = new Locale("en", "us");
            Locale.setDefault(locale);

        } catch (Exception e) {
            // keep the current default locale
        }
        provider = new SipProvider(Utils.getIPAddress(true), Utils.getRandomPortNumber(2000, 2999));
        provider.setOutboundProxy(new SipURL(proxy));
        registrationClient = new RegistrationClient(provider, registrar, localAddress, localContact, userName, null, password, this);
        // The last argument is the final three characters of mparam, the same setid value that
        // SipInvite sends.
        registrationClient.setOpcode(opcode, tag, mparam.substring(mparam.length() - 3));
    }

    @Override
    public void onRegistrationFailure(RegistrationClient rc, NameAddress target, NameAddress contact, String result) {
        logger.v("onRegistrationFailure " + result + "--" + registered);
        if (!registered) {
            return;
        }
        // The checks run in this order and match anywhere in the text. So "487 Request Terminated"
        // gives REG_TIMEOUT, "500 Server Error" gives REG_SERVER_ERROR, and a text with both 403
        // and 500 counts as forbidden.
        if (result.contains("403") || result.startsWith("403") || result.startsWith("404") || result.contains("404")) {
            callback.registrationCallback(ZeoAppContext.SIG_REG_FORBIDDEN, result, "");
        } else if (result.contains("520")) {
            callback.registrationCallback(ZeoAppContext.SIG_EXPIRED, result, "");
        } else if (result.contains("521")) {
            callback.registrationCallback(ZeoAppContext.SIG_SERVER_RESET, result, "");
        } else if (result.contains("522")) {
            callback.registrationCallback(ZeoAppContext.SIG_LIMIT_EXCEED, result, "");
        } else if (result.contains("524")) {
            callback.registrationCallback(ZeoAppContext.SIG_UPDTE_DIALER, result, "");
        } else if (result.contains("487") || result.contains("Timeout") || result.contains("timeout")) {
            callback.registrationCallback(ZeoAppContext.SIG_REG_TIMEOUT, result, "");
        } else if (result.contains("500")) {
            callback.registrationCallback(ZeoAppContext.SIG_REG_SERVER_ERROR, result, "");
        } else {
            callback.registrationCallback(ZeoAppContext.SIG_REG_UNKNOWN, result, "");
        }
    }

    @Override
    public void onRegistrationSuccess(RegistrationClient rc, NameAddress target, NameAddress contact, String result, Message resp) {
        String balance = "";
        try {
            // The balance stays "" unless a 200 OK carries one of the two balance headers.
            if (resp.toString().contains("200 OK")) {
                if (resp.hasHeader("iTelSwitchPlus")) {
                    String pack = resp.getHeader("iTelSwitchPlus").getValue().trim();
                    String[] status = pack.split(" ");
                    // With the value "a b Total-Limit=12.50", token 2 becomes "12.50" and the
                    // balance is "$ 12.50". Fewer than three tokens give no balance here.
                    if (status.length > 2 && status[2].contains("Total-Limit=")) {
                        status[2] = status[2].replaceAll("[^.0-9]", "");
                        balance = "$ " + status[2];
                    }
                }
            }
            // Checked after iTelSwitchPlus, so a Balance header wins when both are present; " 7.25
            // USD " becomes "$ 7.25".
            if (resp.toString().contains("200 OK")) {
                if (resp.hasHeader("Balance")) {
                    balance = "$ " + resp.getHeader("Balance").getValue().trim().replace(" ", "").replaceAll("[^.0-9]", "");
                }
            }
        } catch (Exception ed) {
            // balance stays as parsed so far
        }
        // Called even if parsing threw, with whatever balance was set before the exception.
        callback.registrationCallback(ZeoAppContext.SIG_REG_SUCCESS, result, balance);
    }

    public void shutdown() {
        registered = false;
        // The flag is cleared before the provider halts, so failure callbacks from then on are
        // dropped.
        provider.halt();
    }

    public void start() {
        // Starts repeated registration with both arguments set to 90; results arrive through the
        // two listener methods.
        registrationClient.loopRegister(90, 90);
    }

    public void unregister() {
        registered = false;
        // The registration loop is halted before the unregister request is sent.
        registrationClient.halt();
        registrationClient.unregister();
    }
}
