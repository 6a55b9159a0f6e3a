package in.syvator.assettracker;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen for permanently deleting one asset record by its code, after a confirmation dialog.
 */
public class RemoveAssetActivity extends AppCompatActivity {
    DbHelper db; EditText code;
    @Override protected void onCreate(Bundle b){super.onCreate(b);db=new DbHelper(this);LinearLayout root=Ui.root(this,"Remove Asset Master");LinearLayout card=Ui.card(this);card.addView(Ui.cardTitle(this,"PERMANENT REMOVE"));card.addView(Ui.text(this,"Enter the exact Asset Code. Removal is permanent on this handheld and cannot be undone."));code=Ui.edit(this,"Unique alphanumeric Asset Code");card.addView(code);Button remove=Ui.coloredButton(this,"REMOVE ASSET MASTER",Ui.RED);remove.setOnClickListener(v->confirm());card.addView(remove);root.addView(card);setContentView(root);}
    /**
     * The trimmed code must find an asset (ignoring case) before the dialog opens. The delete uses
     * the stored code of the asset found here, so editing the field while the dialog is open does
     * not change which asset is removed.
     */
    void confirm(){String x=code.getText().toString().trim();if(x.isEmpty()){Toast.makeText(this,"Enter Asset Code",Toast.LENGTH_SHORT).show();return;}Models.Asset a=db.findAssetByCode(x);if(a==null){Toast.makeText(this,"Asset Code not found",Toast.LENGTH_LONG).show();return;}new AlertDialog.Builder(this).setTitle("Remove Asset Master Permanently?").setMessage("Asset Code: "+a.assetCode+"\nAsset Name: "+a.assetName+"\nEPC: "+a.epc+"\n\nThis action cannot be undone.").setNegativeButton("Cancel",null).setPositiveButton("REMOVE",(d,w)->{boolean ok=db.deleteAssetByCode(a.assetCode);Toast.makeText(this,ok?"Asset Master removed permanently":"Unable to remove Asset Master",Toast.LENGTH_LONG).show();if(ok)code.setText("");}).show();}
}
