/*
 * Deletes one organization master dropdown value, chosen by a category spinner and an exact value
 * typed by the user. On confirm, the trimmed text is matched without regard to case against the
 * category's stored values from DbHelper.listMasterValues. The confirmation dialog opens only when
 * a matching row id is found, and its Remove button deletes that id through deleteMasterValue.
 */
package in.syvator.assettracker;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class RemoveOrganizationMasterActivity extends AppCompatActivity {
    private Spinner parameter; private EditText value; private DbHelper db;
    /**
     * The keys must stay in the same order as the spinner labels in onCreate, because confirm
     * indexes this array by the selected position; position 0 "Asset Type" gives "ASSET_TYPE" and
     * position 6 "Rack" gives "RACK".
     */
    private final String[] types={"ASSET_TYPE","MAKE","MODEL","BUILDING","FLOOR","ROOM","RACK"};
    @Override protected void onCreate(Bundle s){super.onCreate(s);db=new DbHelper(this);LinearLayout page=Ui.root(this,"Remove Organization Master");LinearLayout c=Ui.card(this);c.addView(Ui.cardTitle(this,"REMOVE ORGANIZATION MASTER"));TextView note=Ui.text(this,"Select the Parameter and enter the exact registered value. Existing Asset Masters will not be deleted.");note.setTextSize(13f);note.setTextColor(Ui.MUTED);c.addView(note);c.addView(Ui.label(this,"Parameter"));parameter=new Spinner(this);parameter.setBackground(Ui.inputBackground());ArrayAdapter<String>a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"Asset Type","Make","Model","Building","Floor","Room","Rack"});a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);parameter.setAdapter(a);LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,Ui.dp(this,54));pp.setMargins(0,0,0,Ui.dp(this,11));parameter.setLayoutParams(pp);c.addView(parameter);c.addView(Ui.label(this,"Exact Master Value"));value=Ui.edit(this,"Enter exact value");c.addView(value);Button remove=Ui.coloredButton(this,"−  REMOVE ORGANIZATION MASTER",Ui.RED);remove.setOnClickListener(v->confirm());c.addView(remove);page.addView(c);setContentView(page);}
    /**
     * The id is found before the dialog opens and captured by the Remove handler, so changing the
     * field or spinner while the dialog is open does not change what is deleted. The field is
     * cleared only when the delete reports success.
     */
    private void confirm(){String x=value.getText().toString().trim();if(x.isEmpty()){Toast.makeText(this,"Enter the exact Master value",Toast.LENGTH_SHORT).show();return;}String type=types[parameter.getSelectedItemPosition()];long id=findId(type,x);if(id<0){Toast.makeText(this,"Organization Master value not found",Toast.LENGTH_LONG).show();return;}new AlertDialog.Builder(this).setTitle("Remove Organization Master?").setMessage(friendly(type)+": "+x+"\n\nThis removes only the Organization Master dropdown value. Existing Asset Masters keep their current stored value.").setNegativeButton("Cancel",null).setPositiveButton("Remove",(d,w)->{boolean ok=db.deleteMasterValue(id);Toast.makeText(this,ok?"Organization Master removed":"Unable to remove Organization Master",Toast.LENGTH_LONG).show();if(ok)value.setText("");}).show();}
    /**
     * The first value that matches without regard to case returns its id, in cursor order, and -1
     * means none matched. The finally block closes the cursor on the early return too.
     */
    private long findId(String type,String x){Cursor c=db.listMasterValues(type);try{while(c.moveToNext()){String v=c.getString(c.getColumnIndexOrThrow("master_value"));if(x.equalsIgnoreCase(v))return c.getLong(c.getColumnIndexOrThrow("id"));}}finally{c.close();}return -1;}
    /**
     * ASSET_TYPE is handled separately because the general rule would give "Asset_type"; for other
     * keys the first letter is kept and the rest lowercased, so "BUILDING" becomes "Building",
     * with Locale.US keeping the result independent of the device locale.
     */
    private String friendly(String t){if("ASSET_TYPE".equals(t))return "Asset Type";return t.substring(0,1)+t.substring(1).toLowerCase(Locale.US);}
}
