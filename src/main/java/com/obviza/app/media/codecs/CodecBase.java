package com.obviza.app.media.codecs;

/**
 * What every codec holds: its names, RTP payload number and default setting. A codec written in
 * Java calls setup() and is usable at once; one that needs a native library overrides setup() and
 * stays unloaded.
 */
abstract class CodecBase {

    String codecName;
    String codecUserName;
    String codecDescription;
    int codecNumber;
    String codecDefaultSetting;
    private boolean loaded;

    void setup() {
        loaded = true;
        update();
    }

    /** Hook for codecs whose state follows the settings; nothing to refresh for the ones here. */
    void update() {
    }

    boolean isLoaded() {
        return loaded;
    }

    public int number() {
        return codecNumber;
    }

    public String userName() {
        return codecUserName;
    }

    public int samp_rate() {
        return 8000;
    }
}
