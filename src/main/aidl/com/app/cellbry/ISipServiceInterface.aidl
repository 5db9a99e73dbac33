package com.app.cellbry;

// The binder interface of SipService: the calls its mBinder answers.
interface ISipServiceInterface {
    void init();
    void fetchOpcode(String target, String opcode);
    void register(String username, String password, String opcode, String outbound, String sipHost, String param);
    void loadSettings(String mparam, String ptime, int tcpPtime, int omsSockIncremrnt, int omsTcpCount, boolean splitAudio, boolean stun, boolean vad, int omsUdpPortount, int omsSpUdpPortount);
    void unRegister();
    void fetchBalance(String param);
    void makeCall(String calledNumber);
    void hangUp();
    void mute(boolean on);
    void speakerPhone(boolean on);
    void toggleBluetooth();
    void sendDTMF(String digit);
    boolean isActiveCall();
    void checkActiveCall();
    int getActiveTime();
    void clearnotify();
    void shutdown();
}
