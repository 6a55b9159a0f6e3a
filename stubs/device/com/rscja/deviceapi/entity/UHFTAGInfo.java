// Stand-in for the handheld vendor's UHF reader SDK (a device that is not here): one tag read.
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private final String epc, rssi;
    public UHFTAGInfo(String epc, String rssi) { this.epc = epc; this.rssi = rssi; }
    public String getEPC() { return epc; }
    public String getRssi() { return rssi; }
}
