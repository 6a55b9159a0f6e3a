/*
 * Builds a scrolling screen with one card per master-value category, each holding a text field and
 * an ADD button, followed by a summary card that lists the values stored so far. An ADD click
 * writes through db.addMasterValue, then rebuilds the summary and rewrites that card's count
 * label. The db helper and the listArea summary card are shared across these steps, so listArea
 * must exist before the first summary refresh.
 */
package in.syvator.assettracker;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

public class MasterValuesActivity extends AppCompatActivity {
    private DbHelper db;
    private LinearLayout listArea;
    /**
     * These keys are passed unchanged to DbHelper, and their order sets both the card order and
     * the summary order.
     */
    private final String[] TYPES = {"NAME","ASSET_TYPE","MAKE","MODEL","BUILDING","FLOOR","ROOM","RACK"};

    @Override protected void onCreate(Bundle b){
        super.onCreate(b); db=new DbHelper(this);
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(Ui.BG);
        LinearLayout r=Ui.root(this,"Register Master Values");
        LinearLayout note=Ui.card(this);
        note.addView(Ui.cardTitle(this,"REUSABLE ASSET MASTERS"));
        note.addView(Ui.text(this,"Register each value once. These values will appear in dropdowns while registering an asset."));
        r.addView(note);
        for(String t:TYPES) r.addView(masterRow(t));
        // listArea is assigned before refreshSummary runs because refreshSummary returns early
        // while it is null.
        listArea=Ui.card(this); r.addView(listArea); refreshSummary();
        sv.addView(r,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(sv);
    }

    private LinearLayout masterRow(String type){
        LinearLayout card=Ui.card(this); TextView title=Ui.cardTitle(this,type); card.addView(title);
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        EditText value=Ui.edit(this,"Enter "+friendly(type));
        LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(0,Ui.dp(this,54),1); ep.setMargins(0,0,Ui.dp(this,8),0); value.setLayoutParams(ep);
        Button add=new Button(this); add.setText("ADD"); add.setTextColor(Color.WHITE); add.setTextSize(13); add.setTypeface(null,Typeface.BOLD); add.setAllCaps(false); add.setBackground(Ui.buttonBackground(Ui.BLUE));
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(Ui.dp(this,78),Ui.dp(this,54)); add.setLayoutParams(bp);
        // Input is trimmed and blank input is rejected; a false result from addMasterValue is
        // shown as a duplicate. The field is cleared only on success, so a rejected value stays in
        // place for editing.
        add.setOnClickListener(v->{String x=value.getText().toString().trim(); if(x.isEmpty()){Toast.makeText(this,"Enter "+friendly(type),Toast.LENGTH_SHORT).show();return;} boolean ok=db.addMasterValue(type,x); Toast.makeText(this,ok?friendly(type)+" registered":"Value already exists",Toast.LENGTH_SHORT).show(); if(ok)value.setText(""); refreshSummary(); ((TextView)card.findViewWithTag("count_"+type)).setText(db.masterValueCount(type)+" registered");});
        row.addView(value); row.addView(add); card.addView(row);
        // The count is read when the row is built and again after each ADD, which looks this view
        // up by its "count_"+type tag.
        TextView count=Ui.text(this,db.masterValueCount(type)+" registered"); count.setTextSize(12); count.setTextColor(Ui.MUTED); count.setTag("count_"+type); card.addView(count);
        return card;
    }

    private void refreshSummary(){
        // Clears the card and rebuilds every category line on each call, so it always reflects the
        // current database contents.
        if(listArea==null)return; listArea.removeAllViews(); listArea.addView(Ui.cardTitle(this,"MASTER VALUE SUMMARY"));
        for(String t:TYPES){ArrayList<String>vals=db.getMasterValues(t); TextView tv=Ui.text(this,friendly(t)+"  ·  "+vals.size()+(vals.isEmpty()?"":"\n"+join(vals))); tv.setTextSize(13); tv.setPadding(Ui.dp(this,4),Ui.dp(this,7),Ui.dp(this,4),Ui.dp(this,7)); listArea.addView(tv);}  }

    /**
     * Shows at most six values: with seven or more, the loop stops after index 5 and appends an
     * ellipsis. With exactly six values, all six are shown with no ellipsis.
     */
    private String join(ArrayList<String>values){StringBuilder s=new StringBuilder(); for(int i=0;i<values.size();i++){if(i>0)s.append("  •  "); s.append(values.get(i)); if(i>=5&&values.size()>6){s.append("  …"); break;}} return s.toString();}
    /**
     * Capitalises only the first character, so "ASSET_TYPE" becomes "Asset_type"; the input must
     * be non-empty or substring throws.
     */
    private String friendly(String t){return t.substring(0,1)+t.substring(1).toLowerCase(Locale.US);}
}
