/*
 * Activity for the about screen: it shows the app version and opens WebViewActivity for the
 * privacy policy or for a bundled licenses page.
 */
package com.zalterex.scannerapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalterex.scanner.R;

public class AboutUsFragment extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_about_us);
        TextView appVer = (TextView) findViewById(R.id.appVer);
        TextView privacyPolicyTV=(TextView)findViewById(R.id.privacyPolicy);
        String version = "";

        try {

            // If the lookup fails, the stack trace is printed and version stays empty, so the
            // label is shown followed by a lone space.
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        appVer.setText(getString(R.string.about_app_ver)+" "+version);

        // WebViewActivity reads the page to load from the "URL" extra. Here that is the policy
        // address from string resources.
        privacyPolicyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webActivity=new Intent(AboutUsFragment.this,WebViewActivity.class);
                webActivity.putExtra("URL", getString(R.string.privacy_policy_url) );
                startActivity(webActivity);
            }
        });
        TextView licensesTextView = (TextView) findViewById(R.id.thirdpartylicenses);
        licensesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webActivity=new Intent(AboutUsFragment.this,WebViewActivity.class);
                // Same target activity and extra key, pointed at an HTML file in the app's assets.
                webActivity.putExtra("URL", "file:///android_asset/licenses.html" );
                startActivity(webActivity);
            }
        });

    }

}
