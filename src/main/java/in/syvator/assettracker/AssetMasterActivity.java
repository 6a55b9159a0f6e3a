/*
 * Forwards straight to the registration screen and finishes itself, so Back does not return here.
 */
package in.syvator.assettracker;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Immediately redirects to Register New Asset.
 */
public class AssetMasterActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        startActivity(new Intent(this, RegisterAssetActivity.class));
        finish();
    }
}
