/*
 * Keeps SIP account details and media and transport settings in one object for the whole process.
 * SipService writes these values and reads them back. getDataObjectInstance creates the single
 * instance on its first call and then keeps returning it, so a value set by one caller is seen by
 * every later caller in the same process. The fields are package-private and also exposed through
 * plain getters and setters; nothing here validates or derives a value.
 */
package com.obviza.app.service;

import java.io.Serializable;

public class DataObject implements Serializable {

    /**
     * Shared instance, null until the first getDataObjectInstance call.
     */
    static DataObject instance;
    /**
     * Private, so instances come only from getDataObjectInstance.
     */
    private DataObject(){


    }

    /**
     * The first call creates the object, so every field starts at its Java default (null, 0 or
     * false). Each later call returns that same object.
     */
    public static DataObject getDataObjectInstance() {
        if(instance==null){
            instance=new DataObject();
        }
        return instance;
    }
    /**
     * SipService.register writes the account values here, and SipService.reloadConfig copies them
     * back into the service.
     */
    String outbound;
    String opcode;
    String password;
    String check;
    String sipHost;
    String userName;
    /**
     * SipService.loadSettings writes ptime, mparam, tcpPtime, the oms counts, splitAudio, stun and
     * vad. SipService.fetchBalance writes transportMode.
     */
    String ptime;
    String liteagent;
    String trimmedMparam;
    String mparam;
    String transportMode;
    boolean vad;
    /**
     * Boxed, so getSplitAudio returns null until it is set, while the primitive boolean fields
     * default to false.
     */
    Boolean  splitAudio;
    int tcpPtime;
    int outboundPort;
    int omsUdpPortount;
    int omsSpUdpPortount;
    int omsTcpCount;
    int omsSockIncremrnt;
    int liteagentPort;
    boolean stun;

    public boolean isVad() {
        return vad;
    }

    public void setVad(boolean vad) {
        this.vad = vad;
    }

    public int getLiteagentPort() {
        return liteagentPort;
    }

    public void setLiteagentPort(int liteagentPort) {
        this.liteagentPort = liteagentPort;
    }

    public int getOutboundPort() {
        return outboundPort;
    }

    public void setOutboundPort(int outboundPort) {
        this.outboundPort = outboundPort;
    }

    public int getOmsSockIncremrnt() {
        return omsSockIncremrnt;
    }

    public void setOmsSockIncremrnt(int omsSockIncremrnt) {
        this.omsSockIncremrnt = omsSockIncremrnt;
    }

    public int getOmsTcpCount() {
        return omsTcpCount;
    }

    public void setOmsTcpCount(int omsTcpCount) {
        this.omsTcpCount = omsTcpCount;
    }

    public int getOmsUdpPortount() {
        return omsUdpPortount;
    }

    public void setOmsUdpPortount(int omsUdpPortount) {
        this.omsUdpPortount = omsUdpPortount;
    }

    public int getOmsSpUdpPortount() {
        return omsSpUdpPortount;
    }

    public void setOmsSpUdpPortount(int omsSpUdpPortount) {
        this.omsSpUdpPortount = omsSpUdpPortount;
    }

    public int getTcpPtime() {
        return tcpPtime;
    }

    public void setTcpPtime(int tcpPtime) {
        this.tcpPtime = tcpPtime;
    }

    public String getTrimmedMparam() {
        return trimmedMparam;
    }

    public void setTrimmedMparam(String trimmedMparam) {
        this.trimmedMparam = trimmedMparam;
    }


    public String getMparam() {

        return mparam;
    }

    public void setMparam(String mparam) {
        this.mparam = mparam;
    }

    public String getLiteagent() {
        return liteagent;
    }

    public void setLiteagent(String liteagent) {
        this.liteagent = liteagent;
    }


    public Boolean getSplitAudio() {
        return splitAudio;
    }

    public void setSplitAudio(Boolean splitAudio) {
        this.splitAudio = splitAudio;
    }

    public String getPtime() {
        return ptime;
    }

    public void setPtime(String ptime) {
        this.ptime = ptime;
    }

    public boolean isStun() {
        return stun;
    }

    public void setStun(boolean stun) {
        this.stun = stun;
    }

    public String getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(String transportMode) {
        this.transportMode = transportMode;
    }



    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public String getOutbound() {
        return outbound;
    }

    public void setOutbound(String outbound) {
        this.outbound = outbound;
    }

    public String getOpcode() {
        return opcode;
    }

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSipHost() {
        return sipHost;
    }

    public void setSipHost(String sipHost) {
        this.sipHost = sipHost;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
