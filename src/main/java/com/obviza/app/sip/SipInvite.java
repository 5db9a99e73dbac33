/*
 * Runs a SIP voice call. The constructor halts any earlier shared provider and creates a new one.
 * makeCall builds an SDP offer listing every codec plus DTMF, adds device and account headers, and
 * starts an ExtendedCall with this object as listener. On progress or acceptance, launchMedia
 * picks the codec from the remote SDP, answers with a single-codec SDP and starts one audio stream
 * whose transport follows mparam. Bye, cancel, close and refusal stop the stream and report
 * status. hangup, rejectIncoming and sendDTMF act on currentCall, so a call must exist before they
 * are used.
 */
package com.obviza.app.sip;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.media.Bluetooth;
import com.obviza.app.media.GenericAudio;
import com.obviza.app.media.codecs.Codec;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.media.tcp.SSlAudio;
import com.obviza.app.media.udp.UdpAudio;
import com.obviza.app.media.udp_sp.UdpSpAudio;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.Utils;
import com.obviza.app.utils.ZeoAppContext;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.OfferAnswerModel;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListenerAdapter;
import org.zoolu.sip.call.CallWatcher;
import org.zoolu.sip.call.CallWatcherListener;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Parser;

public class SipInvite extends CallListenerAdapter implements CallWatcherListener {
    Logger logger = LoggerFactory.getLogger(SipRegister.class);
    /**
     * Static and shared by every instance; each new SipInvite halts the previous provider before
     * creating its own.
     */
    public static SipProvider sipProvider;
    protected ExtendedCall currentCall = null;
    /**
     * Set by the first launchMedia and never cleared here, so the audio stream starts at most once
     * per instance.
     */
    boolean mediaStarted = false;
    Context context = null;
    /**
     * Build code sent in the headers when the package version cannot be read.
     */
    String buildCode = "5010";
    GenericAudio media = null;
    String sessionDescriptor;
    String userName;
    String authUser;
    String domain;
    String proxy;
    String opcode;
    SipCallBack callback;
    String mparam;
    String displayName;
    NameAddress localAddress;
    NameAddress callerAddress;

    public SipInvite(String userName, String authUser, String domain, String proxy, String opcode, SipCallBack callback, Context context) {
        Locale locale;
        this.userName = userName;
        this.authUser = authUser;
        this.domain = domain;
        this.proxy = proxy;
        this.opcode = opcode;
        this.callback = callback;
        this.context = context;
        // mparam decides both the media transport in launchMedia and the header layout in
        // setOpcode.
        mparam = DataObject.getDataObjectInstance().getMparam();
        callerAddress = new NameAddress(userName + "@" + domain);
        localAddress = new NameAddress(userName + "@" + domain);
        // The display name is the user name with every "OTP" removed, e.g. "OTP1234" shows as
        // "1234".
        displayName = userName.replace("OTP", "");
        localAddress.setDisplayName(displayName);
        try {
            locale = new Locale("en", "us");
            Locale.setDefault(locale);
        } catch (Exception e) {
            // keep the current default locale
        }
        if (sipProvider != null) {
            sipProvider.halt();
        }
        // The local SIP port is random in 3000–60000, and requests go out through proxy.
        sipProvider = new SipProvider(Utils.getIPAddress(true), Utils.getRandomPortNumber(3000, 60000));
        sipProvider.setOutboundProxy(new SipURL(proxy));
        initSessionDescriptor(null);
    }

    /**
     * Appends one audio m-line to the current SDP text. With no codec it offers every payload from
     * Codecs.getCodecs(), otherwise only the selected one, and in both cases it adds payload 101
     * for DTMF. For payloads 0 and 8 the format list becomes "0 8 101", each payload with an
     * rtpmap line naming the codec and its sample rate.
     */
    private void addMediaDescriptor(String medium, int port, Codecs.Map selectedCodec) {
        SessionDescriptor sdp = new SessionDescriptor(sessionDescriptor);
        Vector<String> formats = new Vector();
        Vector<AttributeField> rtpmaps = new Vector();
        if (selectedCodec == null) {
            for (int payload: Codecs.getCodecs()) {
                Codec codec = Codecs.get(payload);
                // Only payload 0 is initialised while the full offer is built.
                if (payload == 0) {
                    codec.init();
                }
                formats.add(String.valueOf(payload));
                rtpmaps.add(new AttributeField("rtpmap", String.format("%d %s/%d", Integer.valueOf(payload), codec.userName(), Integer.valueOf(codec.samp_rate()))));
            }
        } else {
            selectedCodec.codec.init();
            formats.add(String.valueOf(selectedCodec.number));
            rtpmaps.add(new AttributeField("rtpmap", String.format("%d %s/%d", Integer.valueOf(selectedCodec.number), selectedCodec.codec.userName(), Integer.valueOf(selectedCodec.codec.samp_rate()))));
        }
        // DTMF events (RFC 2833)
        formats.add("101");
        rtpmaps.add(new AttributeField("rtpmap", String.format("%d telephone-event/%d", Integer.valueOf(101), Integer.valueOf(8000))));
        // Payload 101 carries events 0–15: the digits, star, hash and A–D.
        rtpmaps.add(new AttributeField("fmtp", String.format("%d 0-15", Integer.valueOf(101))));
        sdp.addMedia(new MediaField(medium, port, 0, "RTP/AVP", formats), rtpmaps);
        // The result replaces sessionDescriptor, so the base SDP must be rebuilt first, as
        // initSessionDescriptor does.
        this.sessionDescriptor = sdp.toString();
    }

    /**
     * Answers the remote side and starts audio. The codec chosen from the remote SDP drives a
     * fresh local SDP, and the stream listens on the port actually sent in that answer.
     */
    private void launchMedia() {
        SessionDescriptor remoteSdp = new SessionDescriptor(this.currentCall.getRemoteSessionDescriptor());
        Codecs.Map selectedCodec = Codecs.getCodec(remoteSdp);
        // Rebuilding the SDP here means each launch answers on a new random port.
        initSessionDescriptor(selectedCodec);
        this.currentCall.accept(this.sessionDescriptor);
        SessionDescriptor localSdp = new SessionDescriptor(this.currentCall.getLocalSessionDescriptor());
        Codecs.Map localCodec = Codecs.getCodec(localSdp);
        int localPort = localSdp.getMediaDescriptor("audio").getMedia().getPort();
        // A connection line reads "IN IP4 address", so skipping two tokens leaves the remote
        // address.
        String remoteIp = new Parser(remoteSdp.getConnection().toString()).skipString().skipString().getString();
        Enumeration e = remoteSdp.getMediaDescriptors().elements();
        int remotePort = 0;
        // If the remote SDP holds several audio m-lines, the port of the last one is used; it
        // stays 0 if there is none.
        while (e.hasMoreElements()) {
            MediaField mf = ((MediaDescriptor) e.nextElement()).getMedia();
            if (mf.getMedia().equals("audio")) {
                remotePort = mf.getPort();
            }
        }
        if (!this.mediaStarted) {
            this.mediaStarted = true;
            // Same substring tests as setOpcode: "tcp" selects SSlAudio, "usp" selects UdpSpAudio,
            // and anything else selects UdpAudio.
            if (this.mparam.contains("tcp")) {
                this.media = new SSlAudio(this.context, remoteIp, remotePort, localPort, localCodec);
            } else if (this.mparam.contains("usp")) {
                this.media = new UdpSpAudio(this.context, remoteIp, remotePort, localPort, localCodec);
            } else {
                this.media = new UdpAudio(this.context, remoteIp, remotePort, localPort, localCodec);
            }
            this.media.startStream();
        }
    }

    /**
     * launchMedia accepts with its single-codec SDP, whose port the stream listens on; that is the
     * only answer sent.
     */
    public void acceptIncoming() {
        initSessionDescriptor(null);
        SessionDescriptor localSdp = new SessionDescriptor(getSessionDescriptor());
        SessionDescriptor remoteSdp = new SessionDescriptor(this.currentCall.getRemoteSessionDescriptor());
        new SessionDescriptor(localSdp.getOrigin(), remoteSdp.getSessionName(), localSdp.getConnection(), remoteSdp.getTime()).addMediaDescriptors(localSdp.getMediaDescriptors());
        SessionDescriptor sessionDescriptorProduct = OfferAnswerModel.makeSessionDescriptorProduct(localSdp, remoteSdp);
        // launchMedia rebuilds the SDP with the codec picked from the caller's offer before
        // accepting.
        launchMedia();
    }

    public String getSessionDescriptor() {
        return this.sessionDescriptor;
    }

    /**
     * Requires currentCall, set by makeCall; the stream is stopped after the hang-up is sent.
     */
    public void hangup() {
        this.currentCall.hangup();
        stopMedia();
    }

    /**
     * Rebuilds the base SDP with owner userName@domain and the device IP, then adds an audio
     * m-line on a random port in 10000–50000.
     */
    public void initSessionDescriptor(Codecs.Map selectedCodec) {
        this.sessionDescriptor = new SessionDescriptor(this.userName + "@" + this.domain, Utils.getIPAddress(true)).toString();
        addMediaDescriptor("audio", Utils.getRandomPortNumber(10000, 50000), selectedCodec);
    }

    public boolean isActiveCall() {
        // A call counts as live while it is active, incoming or outgoing; with no call object it
        // never does.
        if (this.currentCall == null || (!this.currentCall.isActive() && !this.currentCall.isIncoming() && !this.currentCall.isOutgoing())) {
            return false;
        }
        return true;
    }

    /**
     * The SDP offer must exist before the INVITE is built because it becomes the request body, and
     * setOpcode must add its headers before call sends the message.
     */
    public void makeCall(String address) {
        Bluetooth.init(context);
        String sourceUri = this.sipProvider.getContactAddress(this.localAddress.getAddress().getUserName());
        NameAddress contactAddress = new NameAddress(sourceUri);
        SipURL remoteTarget = new SipURL(address, this.domain);
        NameAddress to = new NameAddress(address + "@" + this.domain);
        initSessionDescriptor(null);
        @SuppressWarnings("deprecation")
        Message message = MessageFactory.createInviteRequest(this.sipProvider, remoteTarget, to, this.localAddress, contactAddress, getSessionDescriptor());
        this.currentCall = new ExtendedCall(this.sipProvider, this.localAddress, this.userName, null, this.authUser, this);
        setOpcode(message);
        this.currentCall.call(message);
    }

    @Override
    public void onCallAccepted(Call call, String sdp, Message resp) {
        this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_ACTIVE, ZeoAppContext.SIG_INV_SUCCESS, "Connected");
        // launchMedia starts the stream only if progress has not already done so; media must be
        // non-null for the is200OK flag set next.
        launchMedia();
        this.media.is200OK = true;
        super.onCallAccepted(call, sdp, resp);
    }

    @Override
    public void onCallBye(Call call, Message resp) {
        stopMedia();
        this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_INV_DISCONNECT, "bye");
        super.onCallBye(call, resp);
    }

    @Override
    public void onCallCancel(Call call, Message resp) {
        stopMedia();
        this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_INV_DISCONNECT, "Call Cancel");
        super.onCallCancel(call, resp);
    }

    @Override
    public void onCallClosed(Call call, Message resp) {
        stopMedia();
        this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_INV_DISCONNECT, "Call Closed");
        super.onCallClosed(call, resp);
    }

    @Override
    public void onCallProgress(Call call, Message resp) {
        this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_ACTIVE, ZeoAppContext.SIG_INV_RINGING, "Session in progress");
        SSlAudio.callID = call.getCallId();
        // Media is launched on progress, so audio can already be flowing before the call is
        // accepted.
        launchMedia();
        super.onCallProgress(call, resp);
    }

    @Override
    public void onCallRefused(Call call, String reason, Message resp) {
        stopMedia();
        // Reason text is checked before the status code, so a 524 response whose reason contains
        // "Reset" is reported as a server reset.
        if (reason.contains("Reset")) {
            this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_SERVER_RESET, reason);
        } else if (reason.contains("Limit Exceed")) {
            this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_LIMIT_EXCEED, reason);
        } else if (reason.contains("Contact Admin")) {
            this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_EXPIRED, reason);
        } else if (resp.getStatusLine().getCode() == 524) {
            this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_UPDTE_DIALER, reason);
        } else {
            this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_INV_REFUSED, reason);
        }
        super.onCallRefused(call, reason, resp);
    }

    @Override
    public void onCallRinging(Call call, Message resp) {
        this.callback.callStatusCallback(ZeoAppContext.SIG_CALL_ACTIVE, ZeoAppContext.SIG_INV_RINGING, "Ringing");
        SSlAudio.callID = call.getCallId();
        super.onCallRinging(call, resp);
    }

    @Override
    public void onNewIncomingCall(CallWatcher watcher, ExtendedCall call, NameAddress addressFrom, NameAddress addressTo, String sdp, Message reqInvite) {
    }

    public void rejectIncoming() {
        this.currentCall.refuse();
    }

    public void sendDTMF(String digit) {
        // Only the first character of digit is sent, with 160 as the second argument; digit must
        // not be empty.
        this.currentCall.info(digit.charAt(0), 160);
    }

    /**
     * Adds the build, opcode, mparam, setid and imei headers in that order. The imei is "" when
     * the device id cannot be read. The build keeps the current buildCode when the package lookup
     * fails.
     */
    public void setOpcode(Message message) {
        String imei = "";
        try {
            imei = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception er) {
            // device id not available, send it empty
        }
        int tcpPtime = DataObject.getDataObjectInstance().getTcpPtime();
        Header mparamHeader = null;
        Header imeiHeader = null;
        Header opcodeHeader = null;
        Header buildHeader = null;
        Header setHeader = null;
        try {
            buildCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (mparam.contains("tcp")) {
            // For tcp, mparam loses its first 4 and last 7 characters and gains "+tr" plus
            // tcpPtime times 20. A tcpPtime of 3 thus adds "+tr60:16:" before the opcode and
            // build. mparam must be at least 11 characters here.
            mparamHeader = new Header("mparam", mparam.substring(4, (mparam.length() - 7)) + "+tr" + tcpPtime * 20 + ":16:" + opcode + ":" + buildCode);
        } else if (mparam.contains("usp")) {
            mparamHeader = new Header("mparam", mparam.substring(4, (mparam.length() - 7)) + "+sp:16:" + opcode + ":" + buildCode);
        } else {
            // Without tcp or usp, only the first 4 and last 4 characters are dropped, and no "+tr"
            // or "+sp" part is added.
            mparamHeader = new Header("mparam", mparam.substring(4, (mparam.length() - 4)) + ":" + opcode + ":" + buildCode);
        }
        imeiHeader = new Header("imei", imei);
        opcodeHeader = new Header("opcode", opcode);
        // setid is the last three characters of mparam, the same value SipRegister passes to its
        // registration client.
        setHeader = new Header("setid", mparam.substring(mparam.length() - 3));
        buildHeader = new Header("build", buildCode);
        message.addHeader(buildHeader, false);
        message.addHeader(opcodeHeader, false);
        message.addHeader(mparamHeader, false);
        message.addHeader(setHeader, false);
        message.addHeader(imeiHeader, false);
    }

    public void shutdown() {
        sipProvider.halt();
    }

    public void stopMedia() {
        if (this.media != null) {
            this.media.stopStream();
            // Clearing media makes repeated stops, and the toggles after a stop, do nothing.
            this.media = null;
        }
    }

    public void toggleBluetooth() {
        if (this.media != null) {
            this.media.toggleBluetooth();
        }
    }

    public void toggleSpeakerMode() {
        if (this.media != null) {
            this.media.toggleSpeakerMode();
        }
    }
}
