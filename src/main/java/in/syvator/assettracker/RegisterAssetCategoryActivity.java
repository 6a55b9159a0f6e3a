/*
 * Registers one master value at a time: the user picks a category label and types a value, and
 * save() maps the spinner position to a TYPES key before calling db.addMasterValue. The result is
 * shown in a status notice, green on success and orange for a duplicate. A counts card lists the
 * per-category totals, built once when the screen is created.
 */
package in.syvator.assettracker;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class RegisterAssetCategoryActivity extends AppCompatActivity {
    private DbHelper db;
    private Spinner type;
    private EditText value;
    private TextView status;
    /**
     * The order must match the spinner labels after the placeholder: position 1, "Asset Type",
     * maps to TYPES[0].
     */
    private static final String[] TYPES={"ASSET_TYPE","MAKE","MODEL","BUILDING","FLOOR","ROOM","RACK"};

    @Override protected void onCreate(Bundle b){super.onCreate(b); db=new DbHelper(this);
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(Ui.BG);
        LinearLayout page=Ui.root(this,"Register Organization Master");
        LinearLayout card=Ui.card(this); card.addView(Ui.cardTitle(this,"REGISTER DROPDOWN VALUE"));
        TextView help=Ui.text(this,"Create reusable values for Asset Type, Make, Model and physical Location. These values appear as dropdown selections while registering an Asset Master.");
        help.setTextSize(13); help.setTextColor(Ui.MUTED); card.addView(help);
        card.addView(Ui.label(this,"Parameter")); type=new Spinner(this); type.setBackground(Ui.inputBackground());
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-1,Ui.dp(this,54)); tp.setMargins(0,0,0,Ui.dp(this,12)); type.setLayoutParams(tp);
        ArrayAdapter<String>ta=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"-- Select Parameter --","Asset Type","Make","Model","Building","Floor","Room","Rack"}); ta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); type.setAdapter(ta); card.addView(type);
        card.addView(Ui.label(this,"Value")); value=Ui.edit(this,"Enter value"); card.addView(value);
        Button add=Ui.coloredButton(this,"＋  REGISTER VALUE",Ui.PURPLE); add.setOnClickListener(v->save()); card.addView(add); status=Ui.notice(this,"Select a Parameter and enter the Value to register.",Ui.BLUE); card.addView(status); page.addView(card);
        // counts() runs only here, so these totals do not change after a save until the screen is
        // recreated.
        LinearLayout info=Ui.card(this); info.addView(Ui.cardTitle(this,"REGISTERED COUNTS")); info.addView(Ui.text(this,counts())); page.addView(info);
        sv.addView(page,new FrameLayout.LayoutParams(-1,-2)); setContentView(sv);}

    private void save(){if(!StorageGuard.canWrite(this)){Toast.makeText(this,"Storage critically low. Free device storage before saving Organization Masters.",Toast.LENGTH_LONG).show();return;}
        // Example: position 3 ("Model") gives TYPES[2], "MODEL". A false result is treated as a
        // duplicate; on success the field is cleared and refocused for the next entry.
        int position=type.getSelectedItemPosition(); if(position<=0){Toast.makeText(this,"Select Parameter",Toast.LENGTH_SHORT).show();return;} String v=value.getText().toString().trim(); if(v.isEmpty()){Toast.makeText(this,"Enter a value",Toast.LENGTH_SHORT).show();return;} String t=TYPES[position-1]; boolean ok=db.addMasterValue(t,v); if(ok){status.setText(friendly(t)+" registered successfully: "+v); status.setTextColor(Ui.GREEN); value.setText(""); value.requestFocus();} else {status.setText("This "+friendly(t).toLowerCase(Locale.US)+" already exists."); status.setTextColor(Ui.ORANGE);}
    }
    /**
     * Produces one line per category, in the form "Name   count", separated by newlines.
     */
    private String counts(){StringBuilder s=new StringBuilder(); for(int i=0;i<TYPES.length;i++){if(i>0)s.append("\n"); s.append(friendly(TYPES[i])).append("   ").append(db.masterValueCount(TYPES[i]));} return s.toString();}
    /**
     * Special-cases ASSET_TYPE as "Asset Type"; other keys keep only their first letter upper
     * case, so "RACK" becomes "Rack".
     */
    private String friendly(String t){return"ASSET_TYPE".equals(t)?"Asset Type":t.substring(0,1)+t.substring(1).toLowerCase(Locale.US);}
}
