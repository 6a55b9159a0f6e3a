/*
 * Wraps the handheld's UHF reader from the rscja device API. init obtains and initializes the
 * reader instance, start registers a callback that passes each tag's EPC and RSSI to a Listener,
 * stop ends the inventory, and close stops and then frees the reader. The volatile running flag is
 * changed only in the synchronized start and stop, so a second start is ignored. The static power
 * helpers obtain, initialize and free a reader within each call.
 */
package in.syvator.assettracker;

import android.content.Context;

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;

public class RfidManager {
    public interface Listener { void onTag(String epc, String rssi); void onError(String message); }
    private RFIDWithUHFUART reader; private volatile boolean running;
    public boolean init(){ try{reader=RFIDWithUHFUART.getInstance();return reader!=null&&reader.init();}catch(Exception e){return false;} }

    public boolean init(Context ctx){
        try{reader=RFIDWithUHFUART.getInstance();
            // A saved power is applied only when it lies in 1 to 30; any other saved value leaves
            // the reader's current power unchanged.
            if(reader!=null&&reader.init()){int saved=Prefs.uhfPower(ctx);if(saved>=1&&saved<=30){reader.setPower(saved);}return true;}
            return false;}catch(Exception e){return false;}
    }

    /**
     * Returns -1 when the reader cannot be obtained or initialized or an exception occurs; free
     * runs in finally whether or not the read succeeded.
     */
    public static int readPower(){RFIDWithUHFUART r=null;try{r=RFIDWithUHFUART.getInstance();return (r!=null&&r.init())?r.getPower():-1;}catch(Exception e){return -1;}finally{if(r!=null)try{r.free();}catch(Exception ignored){}}}
    public static boolean setPower(int power){RFIDWithUHFUART r=null;try{r=RFIDWithUHFUART.getInstance();return r!=null&&r.init()&&r.setPower(power);}catch(Exception e){return false;}finally{if(r!=null)try{r.free();}catch(Exception ignored){}}}

    /**
     * A missing tag or any exception, including a call before init, gives null.
     */
    public String single(){try{UHFTAGInfo i=reader.inventorySingleTag();return i!=null?i.getEPC():null;}catch(Exception e){return null;}}

    public synchronized void start(Listener l){
        if(reader==null||running)return;
        try{
            reader.setInventoryCallback(new IUHFInventoryCallback(){
                @Override public void callback(UHFTAGInfo tag){
                    if(!running||tag==null||tag.getEPC()==null)return;
                    String rssi="";
                    try{rssi=String.valueOf(tag.getRssi());}catch(Exception ignored){}
                    // An RSSI that is missing, blank or the text "null" is reported as "N/A".
                    if(rssi==null||rssi.trim().isEmpty()||"null".equalsIgnoreCase(rssi))rssi="N/A";
                    l.onTag(tag.getEPC(),rssi);
                }
            });
            // running becomes true only after startInventoryTag succeeds, so the callback above
            // drops any tag it receives before then.
            if(reader.startInventoryTag())running=true; else l.onError("Unable to start UHF inventory");
        }catch(Exception e){running=false;l.onError(e.getMessage()==null?"UHF read error":e.getMessage());}
    }

    public synchronized void stop(){
        if(!running)return;
        try{reader.stopInventory();}catch(Exception ignored){}
        running=false;
    }
    public void close(){stop();try{if(reader!=null)reader.free();}catch(Exception ignored){}}
    public boolean isRunning(){return running;}
}
