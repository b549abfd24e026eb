/*
 * Shows a read-only channel detail page built entirely from extras of the launching Intent: the
 * name, an optional description and whether the user is a member. The back button in the custom
 * action bar closes the activity.
 */
package com.calvivex.app.Channels;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivex.app.R;

public class ChannelDetailScreen extends AppCompatActivity {



    public ImageView backButton;
    public TextView actionBarTitle;
    public TextView channelTitle;
    public TextView channelDescription, membershipStatus;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_detail_screen);

        backButton = findViewById(R.id.action_bar_back);
        channelTitle = findViewById(R.id.channel_title);
        channelDescription = findViewById(R.id.channel_description);
        membershipStatus = findViewById(R.id.memberShipStatus);
        actionBarTitle = findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getResources().getString(R.string.channels));

        // getExtras() is used without a null check, so the launching Intent must carry an extras
        // bundle.
        channelTitle.setText(getIntent().getExtras().getString("channel_name"));

        String descriptionText = getIntent().getExtras().getString("channel_description");
        // A missing or empty description hides the view with GONE, so it takes no layout space.
        if(descriptionText != null && !descriptionText.isEmpty()){
            channelDescription.setText(descriptionText);
        } else {
            channelDescription.setVisibility(View.GONE);
        }

        // getBoolean returns false when "channel_member" is absent, so the user is then shown as
        // not a member.
        if(getIntent().getExtras().getBoolean("channel_member")){
            membershipStatus.setText(getResources().getString(R.string.you_are_member));
        } else {
            membershipStatus.setText(getResources().getString(R.string.you_are_not_member));
        }


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the activity returns to the screen that started it.
                finish();
            }
        });

    }

}
