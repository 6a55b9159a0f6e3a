package in.syvator.assettracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The UPLOAD WEB button of the Local Assets, Scan, Search and Audit screens: all pending rows of a
 * table, or those of one date, sent through HttpSync with a progress dialog.
 */
public final class UploadUi {
    private UploadUi(){}

    /**
     * Enabled at full alpha only while web upload is on in Settings.
     */
    public static void configureButton(Activity a,Button b){ boolean on=Prefs.enabled(a); b.setEnabled(on); b.setAlpha(on?1f:.4f); }

    public static void upload(Activity a,String table){
        if(!Prefs.enabled(a)){ Toast.makeText(a,"Web Application Upload is disabled in Settings",Toast.LENGTH_LONG).show(); return; }
        // A null date sends every pending row; otherwise only the rows of that yyyy-MM-dd day.
        Consumer<String> send=date->{
            LinearLayout box=new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(a,22),Ui.dp(a,12),Ui.dp(a,22),Ui.dp(a,12));
            TextView t=Ui.text(a,"Preparing upload..."); ProgressBar bar=new ProgressBar(a,null,android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
            box.addView(t); box.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(a,18)));
            AlertDialog dialog=new AlertDialog.Builder(a).setTitle(date==null?"Uploading pending records":"Uploading records of "+date).setView(box).setCancelable(false).create(); dialog.show();
            HttpSync.ProgressCallback cb=new HttpSync.ProgressCallback(){
                @Override public void progress(int done,int total,int ok,int fail){ bar.setProgress(total<=0?100:(done*100/total)); t.setText(done+" / "+total+"   Uploaded: "+ok+"   Failed: "+fail); }
                @Override public void done(int ok,int fail,String last){ dialog.dismiss(); Toast.makeText(a,"Uploaded: "+ok+"   Failed: "+fail+(fail>0&&last!=null&&!last.isEmpty()?"\n"+last:""),Toast.LENGTH_LONG).show(); }
            };
            if(date==null) HttpSync.uploadAsyncProgress(a,table,cb); else HttpSync.uploadAsyncDateProgress(a,table,date,cb);
        };
        new AlertDialog.Builder(a).setTitle("Upload Web").setItems(new String[]{"All pending records","Pending records of one date"},(d,which)->{
            if(which==0){ send.accept(null); return; }
            Calendar c=Calendar.getInstance();
            new DatePickerDialog(a,(v,y,m,day)->{ c.set(y,m,day); send.accept(new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(c.getTime())); },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();
        }).setNegativeButton("Cancel",null).show();
    }
}
