package com.galvelin.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Affichage des vidéos
 * Cette activité permet de visionner convenablement les vidéos jointes aux fiches
 *
 */
public class VideoActivity extends Activity{
	
	/** Lien de la vidéo **/
	private String videoUrl = "";

	/**
	 * Création de l'activité pour le visionnage des vidéos
	 * @param savedInstanceState
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is requested before setContentView. Playback starts at once, with the
        // controller overlay for pausing and seeking.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_view);

        // The URL comes from the "videoUrl" extra set by the caller.
        videoUrl = this.getIntent().getStringExtra("videoUrl");
        VideoView videoView = (VideoView)findViewById(R.id.videoView);        
        MediaController controller = new MediaController(this);

        videoView.setVideoPath(videoUrl);
        videoView.setMediaController(controller);
        videoView.start();
    }
}
