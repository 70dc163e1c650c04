/*
 * Home screen: lets the user pick a video through the system content picker and starts
 * MainActivity with the picked Uri as its intent data, which the editor reads in onCreate; the
 * other two buttons open MyCreation and FollowUsActivity.
 */
package com.ixvivio.addtexttovideos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvivio.twitter.FollowUsActivity;

/**
 * Home screen: choose a video for the editor, open My Album, or open Follow us.
 */
public class SelectVideoActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult recognise the reply to the video picker.
     */
    static final int REQUEST_PICK_VIDEO = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video);

        findViewById(R.id.select_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Only video MIME types are offered by the picker.
                intent.setType("video/*");
                startActivityForResult(intent, REQUEST_PICK_VIDEO);
            }
        });
        findViewById(R.id.my_album_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelectVideoActivity.this, MyCreation.class));
            }
        });
        findViewById(R.id.follow_us_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelectVideoActivity.this, FollowUsActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a reply with no Uri starts nothing.
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity reads this Uri with getIntent().getData() and resolves it to a file
            // path.
            intent.setData(data.getData());
            startActivity(intent);
        }
    }
}
