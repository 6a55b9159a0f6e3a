package in.syvator.assettracker;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by MainActivity on a device that is not activated. The key is checked by LicenseApi, and
 * only a successful answer stores it with the registered IMEI and opens the home screen.
 */
public class ActivationActivity extends AppCompatActivity {
    private EditText key; private Button activate; private TextView status;

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(Ui.BG);
        LinearLayout page=Ui.page(this,"Activate SWS Asset Management","Enter the App Key issued for this handheld");
        LinearLayout card=Ui.card(this); card.addView(Ui.cardTitle(this,"DEVICE ACTIVATION"));
        String imei=DeviceUtil.imeiSlot1(this);
        card.addView(Ui.label(this,"Device IMEI")); card.addView(Ui.valueBox(this,imei.isEmpty()?"Unavailable":imei));
        card.addView(Ui.label(this,"App Key")); key=Ui.edit(this,"Enter App Key"); card.addView(key);
        activate=Ui.coloredButton(this,"ACTIVATE",Ui.GREEN); activate.setOnClickListener(v->activate()); card.addView(activate);
        status=Ui.notice(this,"This handheld must be activated before use.",Ui.BLUE); card.addView(status);
        page.addView(card); sv.addView(page); setContentView(sv);
    }

    private void activate(){
        String k=AppKeyManager.normalizeKey(key.getText().toString());
        if(k.isEmpty()){ status.setText("Enter the App Key"); status.setTextColor(Ui.RED); return; }
        activate.setEnabled(false); activate.setAlpha(.4f); status.setText("Validating App Key..."); status.setTextColor(Ui.BLUE);
        LicenseApi.validateAsync(k,(success,message,imei)->{
            status.setText(message); status.setTextColor(success?Ui.GREEN:Ui.RED);
            if(success){ AppKeyManager.saveActivation(this,k,imei); startActivity(new Intent(this,MainActivity.class)); finish(); }
            else { activate.setEnabled(true); activate.setAlpha(1f); }
        });
    }
}
