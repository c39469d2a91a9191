package com.raldanix.youtube;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity
{
	
	private ProgressBar mProgressBar;
	private VideoView mVideoView;    


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);
        
        UserDefault.sharedInstance();
        // Without initialized preferences, go to the splash screen and close this screen.
        if( !UserDefault.isInit() ) {
			Intent i = new Intent(this, SplashScreenActivity.class);
			startActivity(i);
			finish();
        } else {
	        mProgressBar = (ProgressBar)findViewById(R.id.videoprogressbar);

	        mVideoView = (VideoView)findViewById(R.id.videoview); 

	        Intent i = getIntent();
	        
	        mVideoView.setMediaController(new MediaController(this));
	        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Hiding the bar marks the video as prepared; onBackPressed depends on this.
					mProgressBar.setVisibility(View.INVISIBLE);
				}
	        });
	        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// A video that fails to prepare hides the bar too, so back works again. The
					// view still shows its own error message.
					mProgressBar.setVisibility(View.INVISIBLE);
					return false;
				}
	        });
	        
	        mVideoView.setVideoURI(Uri.parse(i.getStringExtra("com.raldanix.isharing.Uri")));
	        mVideoView.requestFocus();
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		mVideoView.stopPlayback();
		mVideoView.setMediaController(null);
	}
	
	@Override
	public void onBackPressed() {
		
		// Back is ignored while the progress bar is still visible, that is, until the video is
		// prepared or has failed.
		if(mProgressBar.getVisibility()!= View.VISIBLE)
			super.onBackPressed();   
	}
}
