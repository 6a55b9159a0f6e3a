/*
 * Base for RFID screens: it initialises the reader on a worker thread at creation and closes it on
 * destroy, keeps location updates running only between resume and pause, and routes hardware
 * trigger keys to triggerPressed.
 */
package in.syvator.assettracker;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseRfidActivity extends AppCompatActivity {
    protected RfidManager rfid=new RfidManager();
    protected boolean rfidReady=false;
    protected abstract void triggerPressed();
    /**
     * rfidReady is set from the worker thread; only a failed init is shown to the user.
     */
    @Override protected void onCreate(Bundle s){ super.onCreate(s); new Thread(()->{ rfidReady=rfid.init(BaseRfidActivity.this); runOnUiThread(()->{ if(!rfidReady) Toast.makeText(BaseRfidActivity.this,"UHF reader initialization failed",Toast.LENGTH_LONG).show(); }); }).start(); }
    @Override protected void onResume(){ super.onResume(); LocationUtil.start(BaseRfidActivity.this); }
    @Override protected void onPause(){ LocationUtil.stop(BaseRfidActivity.this); super.onPause(); }
    // Hardware scan trigger key codes; only the first press (no auto-repeat) counts.
    @Override public boolean onKeyDown(int keyCode, KeyEvent e){ if((keyCode==139||keyCode==280||keyCode==293)&&e.getRepeatCount()==0){ triggerPressed(); return true; } return super.onKeyDown(keyCode,e); }
    @Override protected void onDestroy(){ rfid.close(); super.onDestroy(); }
}
