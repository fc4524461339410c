/*
 * Shows a splash layout, gives PlaybackManager the application context, and then starts a
 * background thread. That thread waits two seconds, rebuilds local data through DataManager, opens
 * KathasActivity without animation and finishes.
 */
package com.ixvovex.kathasggs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.data.DataManager;
import com.ixvovex.kathasggs.data.PlaybackManager;

public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		//Starts PlaybackManager.
		PlaybackManager.getInstance().setContext(getApplicationContext());

		next();
	}

	private void next(){
		Thread t=new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				final DataManager dm=new DataManager(Splash.this);

				// Existing data is deleted on each launch before applyUpdates writes it again.
				if(dm.isExist()){
					dm.deleteData();
				}

				dm.applyUpdates();

				Intent i=new Intent(Splash.this, KathasActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				finish();			
			}
		});
		t.start();	
	}
}
