/*
 * Shows a splash image that fades in while a login check runs, and leaves for the connection list
 * only after both have finished. The animation listener and the login callbacks each set their own
 * flag, `animationEnd` or `logincheck`, and then call `moveToServerList`. Only a call that finds
 * both flags true starts the next activity. That activity is looked up by reflection and falls
 * back to `ConnectionListActivity`. The splash finishes itself whenever it is paused.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galdevo.dvrviewer.Initiator;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;

public class Intro extends Activity {

	SharedPreferences prefs;
	SharedPreferences.Editor edit;

	/**
	 * Set only by the fade-in's end callback; `moveToServerList` needs it true together with
	 * `logincheck`.
	 */
	private boolean animationEnd = false;

	/**
	 * Simple class name appended to the application package name in `moveToServerList`; for
	 * package name p the class looked up is "p.ConnectionListActivity".
	 */
	private static final String  nextActivity = "ConnectionListActivity";

	Activity activity;

	/**
	 * Set once the login step has settled, whether it was skipped, succeeded or failed.
	 */
	private boolean logincheck = false;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Initiator.init(getApplication());

		activity = this;
		setContentView(R.layout.intro);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // The string resource is found by name at run time, so a missing "log1305" entry makes
        // `getIdentifier` return 0 and `getString` throw, outside the try below.
        Log.e("resource", "" + activity.getString(
                getResources().getIdentifier("log1305", "string", getPackageName())));

        // Image or animation failures are only logged, so the login check below still runs.
        try{
            ImageView introImage = findViewById(R.id.intro);
            int[] size = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro);

            introImage.setImageBitmap(bmp);

            Animation ani = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            // The fade is stretched to 1500 ms, which sets the shortest time the splash stays up.
            ani.setDuration(1500);
            ani.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }

                public void onAnimationEnd(Animation animation) {
                    animationEnd = true;
                    moveToServerList();
                }
            });
            introImage.startAnimation(ani);

        }catch(Exception e){
            Log.e("largeImg", "" + e);
        }

        // With no stored ID, or an empty one, login is skipped and `logincheck` is set at once, so
        // leaving waits only for the fade to end.
        if(activity.getSharedPreferences("PrefName", MODE_PRIVATE).getString("SequriID", "").equals("")){
            logincheck = true;
            moveToServerList();
        } else{
            // Both the success and the failure callback mark login as done, so a failed login
            // still moves on to the list.
            SequrinetLoginModule sequrinetLogin = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin(){
                public void funcAfterLogin() {
                    logincheck = true;
                    moveToServerList();
                }
                @Override
                public void failToLogin() {
                    logincheck = true;
                    moveToServerList();
                }
            });
            sequrinetLogin.sequrinetLogin();
        }
    }

    private void moveToServerList(){
        // Reached from the animation end and from the login outcome; whichever of the two comes
        // second finds both flags true and starts the next screen.
        if (animationEnd == true && logincheck == true) {
            Intent intent = new Intent();

            String packageName = getApplicationContext().getPackageName();
            try{
                Class<?> cls = Class.forName(packageName + "." + nextActivity);
                intent.setClass(Intro.this, cls);
                startActivity(intent);
            }catch (ClassNotFoundException e){
                Log.i("Intro", "Class Not Found " + packageName + "." + nextActivity);
                intent.setClass(Intro.this, ConnectionListActivity.class);
                startActivity(intent);
            }
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Starting the next activity pauses this one, so finishing here keeps the splash off the
		// back stack and Back cannot return to it.
		finish();
	}
}
