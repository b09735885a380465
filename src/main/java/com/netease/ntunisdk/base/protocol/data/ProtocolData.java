package com.netease.ntunisdk.base.protocol.data;

/** The agreement as loaded: its version and its HTML text. */
public final class ProtocolData {
    /**
     * ProtocolProvider passes empty strings for keys its asset lacks.
     */
    private final String version;
    private final String text;

    public ProtocolData(String version, String text) {
        this.version = version;
        this.text = text;
    }

    public String getVersion() {
        return version;
    }

    public String getText() {
        return text;
    }
}
