/*
 * Shows an incoming ride offer to the driver for a short countdown and returns the driver's choice
 * to the calling activity. onCreate clears the stored Not* preferences, plays an alarm unless the
 * intent carries from_back, fills the name, address, time and distance views from intent extras,
 * and starts a once-a-second timer. That timer polls with check_request every third tick and sends
 * skip_request when it runs out; GetRequestInfo handles a poll reply. The screen ends through
 * GetCommand with RESULT_OK and a minutes value, or through CancelRequest, CancelRequestOther or
 * Cancel with RESULT_CANCELED and an indicativ extra.
 */
package com.fenrelix.drivertaximondial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRequestMin extends Activity
{	
	TextView timer;
	/**
	 * Countdown value shown in timer: starting at 16, the first tick shows 15, and the skip is
	 * sent on the tick after the display reaches 1, about 15 seconds after start.
	 */
	Integer Seconds = 16;
	TimerTask countdownTask;
	Timer countdown;
	String NumeClient;
	String WEB_SERVICE_URL;
	String Adresa;
	String Timp;
	String Distanta;
	String Id;
	/**
	 * Device id saved by CheckForRequest for GetRequestInfo to compare with driver_uuid; before
	 * the first poll it is null, and equalsIgnoreCase(null) returns false, so a parsed reply would
	 * then count as another driver's.
	 */
	String myimei;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Writing null through putString removes the key, so values left from an earlier offer are
		// cleared before this one is shown.
		SavePreferences("NotNumeClient", null);
		SavePreferences("NotAdresa", null);
		SavePreferences("NotAdresaNr", null);
		SavePreferences("NotCladire", null);
		SavePreferences("NotDetalii", null);
		SavePreferences("NotDistanta", null);
		SavePreferences("NotTimp", null);
		SavePreferences("NotId", null);
		
		Log.d("TEST_ENTER", "Am intrat");
		setContentView(R.layout.show_request_min);
		
		WEB_SERVICE_URL = getString(R.string.WEB_URL);
		
		Intent i = getIntent();
		// An intent carrying from_back does not replay the alarm; only one without it plays the
		// sound.
		if (i.getStringExtra("from_back") == null)
		{
			MediaPlayer mp = MediaPlayer.create(ShowRequestMin.this,R.raw.alarm);
			// Each player releases itself when the sound ends, so no field has to hold it.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {     
					mp.release();
				}

			});
		
			mp.setVolume(100, 100);
			mp.start();
		}
				
		//Getting the component
		findViewById(R.id.refuza).setOnClickListener(buttonRefuza);
	    
	    findViewById(R.id.minute2).setOnClickListener(buttonMinute3);
		
		if (getIntent().getStringExtra("NumeClient") != null)
		{
			NumeClient = getIntent().getStringExtra("NumeClient");
		}
		
		if (getIntent().getStringExtra("Id") != null)
		{
			Id = getIntent().getStringExtra("Id");
		}
		
		TextView nume_client = (TextView) findViewById(R.id.numeClient);
		nume_client.setText(NumeClient);
		
		
		if (getIntent().getStringExtra("Adresa") != null)
		{
			Adresa = getIntent().getStringExtra("Adresa");
		}
		
		//Adresa
		if (getIntent().getStringExtra("AdresaNr") != null && (getIntent().getStringExtra("AdresaNr")).length() > 0)
		{
			Adresa = Adresa + ", nr. " + getIntent().getStringExtra("AdresaNr");
		}
		
		if (getIntent().getStringExtra("Cladire") != null && (getIntent().getStringExtra("Cladire")).length() > 0)
		{
			Adresa = Adresa + ", bloc " + getIntent().getStringExtra("Cladire");
		}
		
		if (getIntent().getStringExtra("Detalii") != null && (getIntent().getStringExtra("Detalii")).length() > 0)
		{
			Adresa = Adresa + ", " + getIntent().getStringExtra("Detalii");
		}
		
		// Long addresses are cut to the first 65 characters plus "...", so a 70-character text is
		// shown as 68 characters.
		if (Adresa.length() > 65)
		{
			Adresa = Adresa.substring(0, 65) + "...";
		}
		
		TextView adresa = (TextView) findViewById(R.id.adresa);
		adresa.setText(Adresa);
		
       	if (getIntent().getStringExtra("Timp") != null)
		{
			Timp = getIntent().getStringExtra("Timp");
		}
		
		TextView timp = (TextView) findViewById(R.id.textView2);
		timp.setText(Timp);
		
		
       	if (getIntent().getStringExtra("Distanta") != null)
		{
			Distanta = getIntent().getStringExtra("Distanta"); 
		}
		
		TextView distanta = (TextView) findViewById(R.id.textView1);
		distanta.setText(Distanta);
		
		
		timer = (TextView) findViewById(R.id.textView3);
		        
		// The timer runs on its own thread, so the body is posted to the UI thread, where Seconds,
		// the views and the web tasks are touched.
		countdownTask = new TimerTask()
        {
               public void run()
                {
                	runOnUiThread(new Runnable() 
                	{
                        public void run()
                        {
                        	// Tick trace: 16 to 15 (poll), 14, 13, 12 (poll) and so on down to 3
                        	// (poll), 2, 1; the next tick sees 1 and sends the skip, giving five
                        	// polls in all while the view stays at 1.
                        	if (Seconds == 1)
                        	{
                        		CancelWebService();
                        	}
    
                        	else
                        	{
                        		Seconds--;
                        		// poll the server every third second
                        		if (Seconds % 3 == 0)
                        		{
                        			CheckForRequest();
                        		}
                        	}
                        	
               	    		timer.setText(Seconds.toString());
                        }    
                	});
                }
        };
		            
        countdown = new Timer();
        // Delay 0 makes the first tick run at once, then one every 1000 ms.
        countdown.schedule(countdownTask, 0, 1000);
		
	}
	
	/**
	 * Reads the device id, keeps it in myimei and sends check_request with imei and the offer Id;
	 * CheckRequest marks the task as a poll, where the skip requests set Cancel instead.
	 */
	public void CheckForRequest()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		myimei = imei;
		
		WebServiceShowRequestMin webServiceTask = new WebServiceShowRequestMin();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "check_request"));
		nameValuePairs.add(new BasicNameValuePair("imei", imei));
		nameValuePairs.add(new BasicNameValuePair("id", Id));
		webServiceTask.CheckRequest = true;
		webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs); 
	}
	       
    /**
     * Matches case-insensitively: "anulata" closes the screen through CancelRequest("0"), the
     * literal "null" means nothing new and is ignored, and anything else is read as a JSON object.
     */
    public void GetRequestInfo(String result)
	{				
		Log.d("REQUEST_LINK", result);
		if (result.equalsIgnoreCase("anulata"))
		{
			CancelRequest("0");
		}
		else
		{
			if (!result.equalsIgnoreCase("null"))
			{
				//Request given
				try 
				{
					// The countdown stops only for another driver's reply. A driver_uuid equal to
					// this device, or text that fails to parse, leaves it running to its end.
					JSONObject jObject_userdata = new JSONObject(result);
					
					if (!jObject_userdata.getString("driver_uuid").equalsIgnoreCase(myimei))
					{
						countdownTask.cancel();
						CancelRequestOther(jObject_userdata.getString("indicativ"));
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
    
    public void CancelRequest(String result)
	{
		countdownTask.cancel();
		
		Intent data = new Intent();
		data.putExtra("indicativ", result);
		// The caller tells outcomes apart by "indicativ": "0" for a server cancel, the other
		// driver's code here, and "x" from Cancel.
		setResult(RESULT_CANCELED,data);
		finish();
	}
    
    /**
     * Same result as CancelRequest, but indicativ carries the code read from the reply.
     */
    public void CancelRequestOther(String result)
	{
		countdownTask.cancel();
		
		Intent data = new Intent();
		data.putExtra("indicativ", result);
		setResult(RESULT_CANCELED,data);
		finish();
	}
    
    /**
     * Runs when the countdown ends: it stops the countdown first so no further tick fires, then
     * sends skip_request; it does not finish the activity itself.
     */
    public void CancelWebService()
    {
    	countdownTask.cancel();
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		
		WebServiceShowRequestMin webServiceTask = new WebServiceShowRequestMin();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "skip_request"));
		nameValuePairs.add(new BasicNameValuePair("imei", imei));
		nameValuePairs.add(new BasicNameValuePair("id", Id));
		webServiceTask.Cancel = true;
		webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs); 
    }
    
    /**
     * Sends the same skip_request as CancelWebService but leaves the countdown running, so polls
     * and the final skip can still follow.
     */
    public void RefuzaWebService()
    {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		
		WebServiceShowRequestMin webServiceTask = new WebServiceShowRequestMin();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "skip_request"));
		nameValuePairs.add(new BasicNameValuePair("imei", imei));
		nameValuePairs.add(new BasicNameValuePair("id", Id));
		webServiceTask.Cancel = true;
		webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs); 
    }
    
    private final OnClickListener buttonRefuza = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			RefuzaWebService();
		}
		
    };
    
    private final OnClickListener buttonMinute1 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("1");
		}
    	
    };
    
    private final OnClickListener buttonMinute2 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("2");
		}
    	
    };
    
    private final OnClickListener buttonMinute3 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("3");
		}
    	
    };
    
    
    private final OnClickListener buttonMinute4 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("4");
		}
    	
    };
    
    /**
     * Reveals the buttons minute1, minute3 and minute5 through minute18 by setting each to
     * VISIBLE; it assigns them no listeners.
     */
    private final OnClickListener buttonMinuteAlte = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			Button minute1 = (Button) findViewById(R.id.minute1);
			minute1.setVisibility(View.VISIBLE);
			Button minute3 = (Button) findViewById(R.id.minute3);
			minute3.setVisibility(View.VISIBLE);
			
			Button minute5 = (Button) findViewById(R.id.minute5);
			minute5.setVisibility(View.VISIBLE);
			Button minute6 = (Button) findViewById(R.id.minute6);
			minute6.setVisibility(View.VISIBLE);
			
			Button minute7 = (Button) findViewById(R.id.minute7);
			minute7.setVisibility(View.VISIBLE);
			Button minute8 = (Button) findViewById(R.id.minute8);
			minute8.setVisibility(View.VISIBLE);
			
			Button minute9 = (Button) findViewById(R.id.minute9);
			minute9.setVisibility(View.VISIBLE);
			Button minute10 = (Button) findViewById(R.id.minute10);
			minute10.setVisibility(View.VISIBLE);
			
			Button minute11 = (Button) findViewById(R.id.minute11);
			minute11.setVisibility(View.VISIBLE);
			Button minute12 = (Button) findViewById(R.id.minute12);
			minute12.setVisibility(View.VISIBLE);
			
			Button minute13 = (Button) findViewById(R.id.minute13);
			minute13.setVisibility(View.VISIBLE);
			Button minute14 = (Button) findViewById(R.id.minute14);
			minute14.setVisibility(View.VISIBLE);
			
			Button minute15 = (Button) findViewById(R.id.minute15);
			minute15.setVisibility(View.VISIBLE);
			Button minute16 = (Button) findViewById(R.id.minute16);
			minute16.setVisibility(View.VISIBLE);
			
			Button minute17 = (Button) findViewById(R.id.minute17);
			minute17.setVisibility(View.VISIBLE);
			Button minute18 = (Button) findViewById(R.id.minute18);
			minute18.setVisibility(View.VISIBLE);
		}
    	
    };
    
    private final OnClickListener buttonMinute5 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("5");
		}
    	
    };
    
    private final OnClickListener buttonMinute6 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("6");
		}
    	
    };
    
    
    private final OnClickListener buttonMinute7 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("7");
		}
    	
    };
    
    private final OnClickListener buttonMinute8 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("8");
		}
    	
    };
    
    private final OnClickListener buttonMinute9 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("9");
		}
    	
    };
    
    
    private final OnClickListener buttonMinute10 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("10");
		}
    	
    };
    
    private final OnClickListener buttonMinute11 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("11");
		}
    	
    };
    
    
    private final OnClickListener buttonMinute12 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("12");
		}
    	
    };
    
    private final OnClickListener buttonMinute13 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("13");
		}
    	
    };
    
    
    private final OnClickListener buttonMinute14 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("14");
		}
    	
    };
    
    private final OnClickListener buttonMinute15 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("15");
		}
    	
    };
    
    
    private final OnClickListener buttonMinute16 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("16");
		}
    	
    };
    
    private final OnClickListener buttonMinute17 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("17");
		}
    	
    };
    
    
    private final OnClickListener buttonMinute18 = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			GetCommand("18");
		}
    	
    };
    
    /**
     * Accepts the offer: stops the countdown and returns RESULT_OK with the offer Id and the
     * chosen minutes as a string, e.g. "3" from buttonMinute3.
     */
    public void GetCommand(String minutes)
    {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.getDeviceId();
		
		countdownTask.cancel();
		Intent data = new Intent();
		data.putExtra("Id", Id);
		data.putExtra("minutes", minutes);
		setResult(RESULT_OK,data);
		finish();
    }
    
    public void GetCommandsInit(String result)
	{				
		
	}
    
    /**
     * Unlike the other cancel paths it also returns Id, and it leaves countdownTask as it is.
     */
    public void Cancel(String result)
    {
    	Intent data = new Intent();
		data.putExtra("Id", Id);
		data.putExtra("indicativ", "x");
		setResult(RESULT_CANCELED,data);
		finish();
    }
    
	/**
	 * A plain error dialog whose only button dismisses it; the activity stays open and the
	 * countdown keeps running.
	 */
	public void ShowNoNetError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Add the buttons
		builder.setMessage(getResources().getString(R.string.NoInternetConnection));
		builder.setTitle(getResources().getString(R.string.Error));
	
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) 
               {                    	  
            	 dialog.dismiss();
               }
            });
	    
	    AlertDialog dialog = builder.create();	    
	    dialog.show();
	}
	
	/**
	 * Each call opens the USER preferences and commits one key synchronously, so the eight clears
	 * in onCreate make eight separate writes.
	 */
	private void SavePreferences(String key, String value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("USER", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
	}
	
	/**
	 * The empty override swallows the back key, so the screen closes only through one of the
	 * result paths.
	 */
	@Override
	public void onBackPressed() 
	{
		
	}
		
}
