package com.app.cellbry;

// The binder interface of SipService: the calls its mBinder answers.
interface ISipServiceInterface {
    void init();
    void fetchOpcode(String target, String opcode);
    void register(String username, String password, String apikey, String outdu, String apialias, String param);
    void loadSettings(String mparam, String ptime, int tcpPtime, int omsSockIncremrnt, int omsTcpCount, boolean splitAudio, boolean stun, boolean vad, int omsUdpPortount, int omsSpUdpPortount);
    void unRegister();
    void fetchBalance(String param);
    void makeCall(String calledNumber);
    void hangUp();
    void mute(boolean b);
    void speakerPhone(boolean b);
    void toggleBluetooth();
    void sendDTMF(String digit);
    boolean isActiveCall();
    void checkActiveCall();
    int getActiveTime();
    void clearnotify();
    void shutdown();
}
