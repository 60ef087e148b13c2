/*
 * Activity for the help screen. A text view and a button both open the tutorial video, and another
 * text view and button both start a feedback email.
 */
package com.zalterex.scannerapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalterex.scanner.R;

public class HelpFragment extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_help);
        TextView youTubeUrlTV = (TextView) findViewById(R.id.helpYouTubeUrl);
        Button youTubeButton = (Button) findViewById(R.id.btnHelpYouTubeUrl);
        Button emailButton = (Button) findViewById(R.id.btnHelpEmail);
        TextView sendEmailTextView = (TextView) findViewById(R.id.helpEmail);
        youTubeUrlTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTutorialVideo();

            }
        });
        sendEmailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();

            }
        });
        youTubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTutorialVideo();

            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();

            }
        });

    }

    void openTutorialVideo() {
        try {

            // With no app able to view the link, startActivity throws ActivityNotFoundException.
            // The catch prints it and nothing opens.
            Intent youtube_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=8Ukck77ucVc"));
            startActivity(youtube_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks Android for apps that send email rather than any share
        // target.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email_id)});

        // The subject is the app name and the query subject joined by a colon, both from string
        // resources.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ":" + getString(R.string.query_email_sub));


        // Starts only if some activity can handle the intent. Otherwise the click does nothing,
        // with no message.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

}
