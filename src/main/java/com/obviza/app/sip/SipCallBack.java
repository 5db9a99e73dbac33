package com.obviza.app.sip;

/**
 * How the SIP classes report back to SipService: call progress, registration, connected time,
 * balance and operator-settings fetch results.
 */
public interface SipCallBack {

    void callStatusCallback(int callStatus, int sigStatus, String reason);

    void registrationCallback(int status, String reason, String sipBal);

    void connectedTime(long time);

    void udpBalanceCallback(int status, String sipBalance);

    void udpFethCallback(int respCode, String outbound, String balanceUrl, String sipHost,
                         String header, String footer, String distributionPercentage,
                         String omsSetup, String outdu, String balanceSetup);
}
