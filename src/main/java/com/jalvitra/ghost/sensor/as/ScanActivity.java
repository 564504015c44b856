/*
 * Repeatedly compares the battery temperature with a stored calibration value and shows the
 * outcome as a flashing background color, a status text and a beep. onCreate prepares the ad
 * banner, the sound and the volume, then scannedF registers the first battery receiver and starts
 * the loop three seconds later. Each scanned call swaps in a new receiver, computes result from
 * the shared temp field and hands off to one code method. That method flashes, beeps, turns the
 * screen black after a delay and schedules the next scanned call. onPause clears every pending
 * callback, which ends the chain.
 */
package com.jalvitra.ghost.sensor.as;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class ScanActivity extends Activity {
	
	   public static final String MYPREFS = "mySharedPreferences";
	  public static String TAG = "TAG";
	  public RelativeLayout rl;
	 //Handler  
       
     private Handler mHandler = new Handler();
     /**
      * mHandler runs the colored-to-black step, nHandler runs the black-to-next-scan step, and
      * sHandler only runs the initial start. All three are created on the main thread, so their
      * runnables run there too.
      */
     private Handler nHandler = new Handler();
     private Handler sHandler = new Handler();
     
     //battery
     private TextView batteryText;
     // The one battery receiver registered now; each scan swaps it for a new one.
     private BroadcastReceiver batteryReceiver;
     /**
      * Battery receivers overwrite these four fields; each stays -1 until a broadcast arrives.
      */
     int scale = -1;
     int level = -1;
     int voltage = -1;
     int temp = -1;
     /**
      * This is the calibration temperature in tenths of a degree. It is read once per activity
      * instance, so a new calibration needs a new instance.
      */
     int baseline = -1;
     int result = -1;
     
     
	//**************************************************************
	 public SharedPreferences settings;
	 
	 public SoundPool soundPool;
	 public AudioManager audioManager;
	 /**
	  * The -1 assignment is left as is because the call at 85 replaces it with the handle that
	  * play() needs.
	  */
	 int soundID = 1;
	 float actualVolume = 1;	
	 float maxVolume = 1;
	 float volume = 1;
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan);
        
     // Create the adView
   	      AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
           // Lookup the layout that holds the ad
          RelativeLayout layout = findViewById(R.id.rlColor);
   		// Add the adView to it
   		layout.addView(adView);
   		// Initiate a generic request to load it with an ad
   		adView.loadAd(new AdRequest());
   		      
		 // Keep the screen on while scanning
		 rl = findViewById(R.id.rlColor);
    	 rl.setKeepScreenOn(true);

        batteryText = findViewById(R.id.TextToChange);
		 // A missing key gives 0, so any real temperature such as 300 yields -300 and the cyan
		 // branch.
		 baseline = getSharedPreferences(MYPREFS, Context.MODE_PRIVATE).getInt("cResult", 0);
           
       //Sound related      
      	  soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
      	  // Loading is asynchronous. The first play comes at least three seconds later, once the
      	  // first scan runs.
      	  soundID = soundPool.load(this,R.raw.beep, 1);
      	  
			 audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			 actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		     maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			 // Both fields are floats, so 7 of 15 gives about 0.47 rather than 0. That ratio is
			 // used as both channel volumes.
			 volume = actualVolume / maxVolume;
			 
			 scannedF();
			 
			
    }
    
    /**
     * Runs one scan cycle. It depends on scannedF having already registered batteryReceiver,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private void scanned(){
   	 unregisterReceiver(batteryReceiver);
   	 batteryReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				level = intent.getIntExtra("level", -1);
				scale = intent.getIntExtra("scale", -1);
				temp = intent.getIntExtra("temperature", -1);//0.1 C
				voltage = intent.getIntExtra("voltage", -1);
				Log.d(TAG, "BatteryManager level is " + level + "/" + scale + ", temp is " + temp + ", voltage is " + voltage);	
			}
		};
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// The battery intent is sticky, so the new receiver soon gets the current value. That
		// delivery runs on the main thread only after this method returns, so result below uses
		// the temp stored by the previous receiver.
		registerReceiver(batteryReceiver, batteryFilter);
		
		/*
		 * CODES
		 * 
		 * CYAN: ambient temperature increased, recalibration needed
		 * GREEN: nothing unusual
		 * YELLOW: something unusual
		 * RED: cold spot found
		 */
		result = baseline - temp;

		// Values are in tenths of a degree. With baseline 300, temp 320 gives -20 (cyan), 310 gives
		// -10 (green), 290 gives 10 (yellow) and 280 gives 20 (red). Any result from 1 to 19 gives
		// yellow; 20 and above take the red branch.
		if (result <= -20) {
			codeCYAN();
		}		
		else if (result <= 0 && result > -20) {
			codeGREEN();
		}
		else if (result < 20) {
			codeYELLOW();
		}
		else if (result == 20) {
			codeRED();
		} else {
			codeRED();
		}
    }//private void scanned
    /**
     * Cyan is shown for 1000 ms and black for 1000 ms, so it rescans about every 2 s.
     */
    private void codeCYAN(){
    	batteryText.setText("Ambient temperature increased. Plz press the RESET button for recalibration.");
    	rl.setBackgroundColor(Color.CYAN);
    	
    	soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
      	 mHandler.postDelayed(new Runnable() {
                public void run() {
               	 rl.setBackgroundColor(Color.BLACK);
               	 nHandler.postDelayed(new Runnable() {
                         public void run() {
                        	scanned();//recursively call the scan
                         }
                     }, 1000);
             }
         }, 1000);
    }
    private void codeGREEN(){
    	batteryText.setText("Nothing unusual");
    	rl.setBackgroundColor(Color.GREEN);
      	soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
      	 mHandler.postDelayed(new Runnable() {
                public void run() {
               	 rl.setBackgroundColor(Color.BLACK);
               	 nHandler.postDelayed(new Runnable() {
                         public void run() {
                        	scanned();//recursively call the scan
                         }
                     }, 1000);
             }
         }, 1000);
    }
    /**
     * Yellow uses 850 ms per phase, so it rescans about every 1.7 s.
     */
    private void codeYELLOW(){
    	batteryText.setText("Detecting something unusual");
    	rl.setBackgroundColor(Color.YELLOW);
      	soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
      	 mHandler.postDelayed(new Runnable() {
                public void run() {
               	 rl.setBackgroundColor(Color.BLACK);
               	 nHandler.postDelayed(new Runnable() {
                         public void run() {
                        	scanned();
                         }
                     }, 850);
             }
         }, 850);
    }
    /**
     * Red uses 500 ms per phase, so it rescans about every 1 s; the beeps speed up as the result
     * rises.
     */
    private void codeRED(){
    	batteryText.setText("COLD SPOT FOUND!");
    	rl.setBackgroundColor(Color.RED);
      	soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
      	 mHandler.postDelayed(new Runnable() {
                public void run() {
               	 rl.setBackgroundColor(Color.BLACK);
               	 nHandler.postDelayed(new Runnable() {
                         public void run() {
                        	scanned();
                         }
                     }, 500);
             }
         }, 500);
    }
    
    /**
     * Returns to MainActivity and finishes this instance, which triggers onPause and onDestroy to
     * stop the loop.
     */
    public void resetBT(View v){ 
    	Intent resetI = new Intent(this, MainActivity.class);
		startActivity(resetI);
		finish();
  } 
	 
 	@Override
 	protected void onPause() {
 	super.onPause();
 	// Stop the scan loop
 	mHandler.removeCallbacksAndMessages(null);
 	nHandler.removeCallbacksAndMessages(null);
 	sHandler.removeCallbacksAndMessages(null);
 	soundPool.release();
 	// Finishing here means this instance never resumes; leaving the foreground always ends it.
 	finish();
 	}
 
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	  MenuInflater mi = getMenuInflater();
    	  	  mi.inflate(R.menu.menu, menu);
    	  return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    // Both cases fall through to the super call, which decides the returned value.
    switch (item.getItemId()){
    case R.id.how:
  	 new AlertDialog.Builder(this)
       .setTitle("How it works")
       .setIcon(android.R.drawable.ic_menu_help)
       .setMessage(R.string.wtf)
       .show();
    	break;
    case R.id.ads:
    	String url = "http://store.example/apps/ad-free-edition";
		// ACTION_VIEW lets whatever installed app handles the URL scheme open the page.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
    	break;
	 }
	return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
		// This unregisters only the receiver now held in the field, which is the one registered
		// most recently.
		unregisterReceiver(batteryReceiver);
	}
	 
	 
	/*
	 * First scan: registers the battery receiver and starts the scan loop after a delay
	 */
    public void scannedF(){
      	 // This is the only place that registers a receiver without first unregistering one, so it
      	 // must run once, before any scanned call.
      	 batteryReceiver = new BroadcastReceiver() {
   			public void onReceive(Context context, Intent intent) {
   				level = intent.getIntExtra("level", -1);
   				scale = intent.getIntExtra("scale", -1);
   				temp = intent.getIntExtra("temperature", -1);//0.1 C
   				voltage = intent.getIntExtra("voltage", -1);
   				Log.d(TAG, "BatteryManager level is " + level + "/" + scale + ", temp is " + temp + ", voltage is " + voltage);	
   			}
   		};
   		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
   		registerReceiver(batteryReceiver, batteryFilter);
   		
 		// This still runs inside onCreate, before any broadcast is delivered, so temp is -1 and
 		// result is baseline + 1.
 		result = baseline - temp;
		// The 3000 ms delay gives the sticky battery broadcast time to reach the first receiver,
		// so the first scanned call sees a real temp value.
		sHandler.postDelayed(new Runnable() {
			   public void run(){
				   scanned();
			   }
		   }, 3000);
		
   }

}
