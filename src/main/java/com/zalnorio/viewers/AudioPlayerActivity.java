/*
 * Reads a serialized song list, an index and a collection name from the launching intent, shows
 * the two names and plays the chosen song's file with a MediaPlayer that lives until the activity
 * is destroyed.
 */
package com.zalnorio.viewers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zalnorio.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays songs[current] and shows its name and the collection's.
 */
public class AudioPlayerActivity extends Activity {

    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        ArrayList<Song> songs = (ArrayList<Song>) getIntent().getSerializableExtra("songs");
        // current defaults to 0, the first song; an index outside the list throws.
        Song song = songs.get(getIntent().getIntExtra("current", 0));
        ((TextView) findViewById(R.id.songName)).setText(song.getName());
        ((TextView) findViewById(R.id.collectionName)).setText(getIntent().getStringExtra("collectionName"));
        player = new MediaPlayer();
        try {
            player.setDataSource(song.getPath());
            // prepare is synchronous, so playback begins as soon as the file is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            // On a read error the names stay on screen and nothing plays.
            Log.e("AudioPlayerActivity", "cannot play " + song.getPath(), e);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources when the screen goes away.
        player.release();
        super.onDestroy();
    }
}
