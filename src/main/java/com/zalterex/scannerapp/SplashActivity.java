/*
 * Shows the launch layout, then a background thread waits one second, starts MainActivity and
 * finishes the splash so back does not return to it.
 */
package com.zalterex.scannerapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalterex.scanner.R;

public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
