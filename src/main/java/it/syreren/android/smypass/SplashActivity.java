/*
 * Shows the splash layout, initialises the shared AppDelegate and runs the DataManager migration
 * check, then after a 2000 ms delay starts LoginActivity.
 */
package it.syreren.android.smypass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.SmyPass.DataManager;

public class SplashActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        final AppDelegate appDelegate = AppDelegate.getInstance();
        // Initialisation and the migration check run before the delay, so both are done before the
        // login screen opens.
        appDelegate.init(this);

        // Check migrations

        DataManager.checkAndDeleteOnMigration();

        AltoUtil.delayRunnable(new Runnable() {
            @Override
            public void run() {
                goOn();
            }
        }, 2000);
    }



    @Override
    public void onDestroy() { super.onDestroy(); }



    private void goOn() {

        Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(loginIntent);
    }
}
