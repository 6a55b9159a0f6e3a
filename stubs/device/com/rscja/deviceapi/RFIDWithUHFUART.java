// Stand-in for the handheld vendor's UHF reader SDK (a device that is not here). Its input is
// FIELD, the tags in the reader's field (EPC to RSSI), which a test or a try fills.
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RFIDWithUHFUART {
    /** The tags in the reader's field: EPC to RSSI. */
    public static final Map<String, String> FIELD = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final RFIDWithUHFUART READER = new RFIDWithUHFUART();
    private int power = 30;
    private IUHFInventoryCallback callback;
    private Thread inventory;

    public static RFIDWithUHFUART getInstance() { return READER; }
    public boolean init() { return true; }
    public synchronized void free() { stopInventory(); }
    public synchronized int getPower() { return power; }
    public synchronized boolean setPower(int power) { if (power < 1 || power > 30) return false; this.power = power; return true; }

    public UHFTAGInfo inventorySingleTag() { List<UHFTAGInfo> tags = field(); return tags.isEmpty() ? null : tags.get(0); }

    public synchronized void setInventoryCallback(IUHFInventoryCallback callback) { this.callback = callback; }

    /** Reports every tag in the field, round after round, until stopInventory. */
    public synchronized boolean startInventoryTag() {
        if (inventory != null) return false;
        IUHFInventoryCallback target = callback;
        inventory = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    for (UHFTAGInfo tag : field()) { if (Thread.currentThread().isInterrupted()) return; if (target != null) target.callback(tag); }
                    Thread.sleep(50);
                }
            } catch (InterruptedException ignored) {}
        });
        inventory.start();
        return true;
    }

    public synchronized boolean stopInventory() {
        if (inventory == null) return false;
        inventory.interrupt();
        try { inventory.join(1000); } catch (InterruptedException ignored) {}
        inventory = null;
        return true;
    }

    private static List<UHFTAGInfo> field() {
        List<UHFTAGInfo> tags = new ArrayList<>();
        synchronized (FIELD) { for (Map.Entry<String, String> e : FIELD.entrySet()) tags.add(new UHFTAGInfo(e.getKey(), e.getValue())); }
        return tags;
    }
}
