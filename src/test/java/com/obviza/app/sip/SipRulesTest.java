/*
 * Calls the sip classes' callbacks directly with handmade messages and reads the outcome from
 * Last, which keeps the status and text of whichever callback fired last. SipRegister maps failure
 * reasons to codes and reports 3010 with a balance. SipBalance reports 4000 with a rounded number
 * or nothing, 4001 on failure and 4002 on timeout. SipFetch reports 3000, with outreg and btype
 * falling back to out and na. SipInvite's headers are checked for each mparam mode, and an
 * incoming call must be accepted once.
 */
package com.obviza.app.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obviza.app.service.DataObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.message.Message;

/** The rules the sip package holds: failure mapping, balance parsing and rounding, fetch fall-backs, INVITE headers, answering. */
@RunWith(RobolectricTestRunner.class)
public class SipRulesTest {
    /** Keeps the last status and text given to it. */
    static class Last implements SipCallBack {
        /**
         * Integer rather than int, so null shows that no callback has fired since it was cleared.
         */
        Integer status;
        String text;

        public void callStatusCallback(int callStatus, int sigStatus, String reason) {
        }

        public void registrationCallback(int s, String reason, String sipBal) {
            status = s;
            text = sipBal;
        }

        public void connectedTime(long time) {
        }

        public void udpBalanceCallback(int s, String balance) {
            status = s;
            text = balance;
        }

        /**
         * outreg and btype are joined with a space so one string checks both fall-backs.
         */
        public void udpFethCallback(int code, String out, String bal, String si, String hd, String ft, String dp, String oms, String outreg, String btype) {
            status = code;
            text = outreg + " " + btype;
        }
    }

    private final Last last = new Last();

    /**
     * A 200 response with the given header lines and an empty body.
     */
    private static Message ok(String headers) {
        return new Message("SIP/2.0 200 OK\r\n" + headers + "Content-Length: 0\r\n\r\n");
    }

    @Test
    public void registerMapsFailuresAndParsesTheBalance() {
        DataObject.getDataObjectInstance().setMparam("udp:001:nnrrsg:16:001");
        SipRegister register = new SipRegister("alice", "pw", "127.0.0.1:9", "127.0.0.1:9", "7001", last, "1");
        // "404 Update 524" maps to 3011, not 524, although its text holds 524. 487 and a plain
        // Timeout both give 3012.
        String[][] failures = {{"403 Forbidden", "3011"}, {"404 Not Found", "3011"}, {"404 Update 524", "3011"}, {"520 Contact Admin", "520"},
                {"521 Reset", "521"}, {"522 Limit Exceed", "522"}, {"524 Update", "524"}, {"487 Request Terminated", "3012"},
                {"Timeout", "3012"}, {"500 Server Error", "3020"}, {"486 Busy Here", "3021"}};
        for (String[] f : failures) {
            register.onRegistrationFailure(null, null, null, f[0]);
            assertEquals(f[0], Integer.valueOf(f[1]), last.status);
        }
        // The balance comes from Total-Limit= or from a Balance header, and the Balance header
        // wins when both are present. -7.5 shows up as 7.5, and a message with neither gives an
        // empty balance.
        String[][] balances = {{"iTelSwitchPlus: a b Total-Limit=12.50\r\n", "$ 12.50"}, {"Balance:  -7.5 USD\r\n", "$ 7.5"},
                {"iTelSwitchPlus: a b Total-Limit=12.50\r\nBalance: 3\r\n", "$ 3"}, {"iTelSwitchPlus: a b\r\n", ""}, {"", ""}};
        for (String[] b : balances) {
            register.onRegistrationSuccess(null, null, null, "200 OK", ok(b[0]));
            assertEquals(b[0], "3010 " + b[1], last.status + " " + last.text);
        }
        // After shutdown a failure reaches no callback, so status stays null.
        register.shutdown();
        last.status = null;
        register.onRegistrationFailure(null, null, null, "403 Forbidden");
        assertNull(last.status);
    }

    @Test
    public void balanceKeepsOnlyANumberRoundedToFourPlaces() {
        // 12.34565 rounds up at the fourth place to 12.3457, and 3.2 is padded to 3.2000.
        assertEquals("12.3457", SipBalance.round("12.34565", 4));
        assertEquals("3.2000", SipBalance.round("3.2", 4));
        SipBalance balance = new SipBalance(last);
        // The number is found among other words, keeps its sign and may use an exponent, so 1e2
        // gives 100.0000. Markup, the words shown here, or no number at all give an empty balance.
        String[][] cases = {{"balance: Bal: 12.34565 USD\r\n", "$ 12.3457"}, {"balance: -3.2\r\n", "$ -3.2000"}, {"balance: 1e2\r\n", "$ 100.0000"},
                {"balance: <b>5</b>\r\n", ""}, {"balance: HTML 5\r\n", ""}, {"balance: Invalid 5\r\n", ""}, {"balance: not 5\r\n", ""},
                {"balance: Error 5\r\n", ""}, {"balance: Timeout 5\r\n", ""}, {"balance: none\r\n", ""}, {"", ""}};
        for (String[] c : cases) {
            balance.onTransSuccessResponse(null, ok(c[0]));
            assertEquals(c[0], "4000 " + c[1], last.status + " " + last.text);
        }
        balance.onTransFailureResponse(null, null);
        // Failure and timeout give 4001 and 4002 with a null balance.
        assertEquals("4001 null", last.status + " " + last.text);
        balance.onTransTimeout(null);
        assertEquals("4002 null", last.status + " " + last.text);
    }

    @Test
    public void fetchFallsBackToOutAndNa() {
        SipFetch fetch = new SipFetch(last);
        String values = "out: 127.0.0.1:5060\r\nbal: b\r\nsi: s\r\nhd: h\r\nft: f\r\ndp: d\r\nptime: {}\r\n";
        // An absent, "null" or empty outreg falls back to out, and an absent or empty btype falls
        // back to na; values that are given are used as they are.
        String[][] cases = {{"", "127.0.0.1:5060 na"}, {"outreg: null\r\n", "127.0.0.1:5060 na"}, {"outreg: \r\nbtype: \r\n", "127.0.0.1:5060 na"},
                {"outreg: 127.0.0.2:5070\r\nbtype: tcp\r\n", "127.0.0.2:5070 tcp"}};
        for (String[] c : cases) {
            fetch.onTransSuccessResponse(null, ok(values + c[0]));
            assertEquals(c[0], "3000 " + c[1], last.status + " " + last.text);
        }
        fetch.onTransSuccessResponse(null, ok("out: 127.0.0.1:5060\r\n"));
        // With only out present, the response counts as failed: 3002 with nulls, the same code a
        // timeout gives, while a failure response gives 3001.
        assertEquals("3002 null null", last.status + " " + last.text);
        fetch.onTransFailureResponse(null, null);
        assertEquals("3001 null null", last.status + " " + last.text);
        fetch.onTransTimeout(null);
        assertEquals("3002 null null", last.status + " " + last.text);
        fetch.shutdown();
    }

    @Test
    public void inviteHeadersFollowTheMparamMode() {
        DataObject.getDataObjectInstance().setTcpPtime(3);
        // The first field picks the mode and is dropped. The middle three go to mparam, with tcp
        // adding +tr60 and usp adding +sp to the second, and the last becomes setid. So
        // "tcp:001:ccxxxx:16:002" gives mparam 001:ccxxxx+tr60:16:7001:<build> and setid 002.
        String[][] cases = {{"udp:001:nnrrsg:16:001", "001:nnrrsg:16", "001"}, {"tcp:001:ccxxxx:16:002", "001:ccxxxx+tr60:16", "002"},
                {"usp:001:ccstxx:16:003", "001:ccstxx+sp:16", "003"}};
        for (String[] c : cases) {
            DataObject.getDataObjectInstance().setMparam(c[0]);
            SipInvite invite = new SipInvite("alice", "pw", "127.0.0.1:9", "127.0.0.1:9", "7001", last, RuntimeEnvironment.getApplication());
            Message m = new Message("INVITE sip:5550001@127.0.0.1:9 SIP/2.0\r\n\r\n");
            // setOpcode adds the headers to the bare INVITE; the build value is read back because
            // the test does not know it.
            invite.setOpcode(m);
            String build = m.getHeader("build").getValue();
            assertEquals(c[1] + ":7001:" + build, m.getHeader("mparam").getValue());
            assertEquals(c[2], m.getHeader("setid").getValue());
            assertEquals("7001", m.getHeader("opcode").getValue());
            invite.shutdown();
        }
    }

    @Test
    public void anIncomingCallIsAnsweredOnce() {
        // The same DataObject settings that RecordingAudio.withMode writes.
        DataObject.getDataObjectInstance().setMparam("udp:001:nnrrsg:16:001");
        DataObject.getDataObjectInstance().setSplitAudio(false);
        DataObject.getDataObjectInstance().setPtime("20");
        SipInvite invite = new SipInvite("alice", "pw", "127.0.0.1:9", "127.0.0.1:9", "7001", last, RuntimeEnvironment.getApplication());
        final List<String> answers = new ArrayList<>();
        // The call's remote SDP offers only PCMU on port 4000, and accept records each answer
        // before doing the real accept.
        invite.currentCall = new ExtendedCall(SipInvite.sipProvider, null, "alice", null, "pw", invite) {
            public String getRemoteSessionDescriptor() {
                return "v=0\r\no=bob 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\n";
            }

            public void accept(String sdp) {
                answers.add(sdp);
                super.accept(sdp);
            }
        };
        invite.acceptIncoming();
        invite.stopMedia();
        invite.shutdown();
        // stopMedia and shutdown run first, so a second accept from either of them would also be
        // counted.
        assertEquals(1, answers.size());
    }
}
