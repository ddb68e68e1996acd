/*
 * Waits for the server to confirm an accepted offer and returns the trip details to the caller.
 * onCreate keeps the screen on, reads Id and minutes from the intent and starts two timers: every
 * 3000 ms one sends get_command with the minutes until CommandReceived sees a reply other than
 * "null", and every 1000 ms the other sends check_request4. GetRequestInfo handles that poll's
 * reply, finishing with RESULT_OK when driver_uuid matches this device and with RESULT_CANCELED
 * otherwise. onDestroy cancels both timers.
 */
package com.fenrelix.drivertaximondial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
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

public class ShowWaiting extends Activity
{	
	TextView timer;
	Integer Seconds = 8;
	/**
	 * Counts ticks of the 1000 ms poll; the wait ends once it passes 3000.
	 */
	Integer seconds_now = 0;
	String my_imei = "";
	String WEB_SERVICE_URL;
	String Id;
	String minutes = "";
	/**
	 * Counts ticks of the submit timer and is only logged.
	 */
	Integer total_seconds = 0;
	Timer countdown = new Timer();
	/**
	 * Set by CommandReceived; the submit task checks it on each tick so that it stops resending
	 * get_command.
	 */
	Boolean receivedCommand = false;
	
	TimerTask countdownTask;
	TimerTask countdownTaskSubmit;
	Timer countdownSubmit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_waiting);

		Window w = getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		WEB_SERVICE_URL = getString(R.string.WEB_URL);
		
		Button button = (Button) findViewById(R.id.button1);
		// The cancel button starts hidden, though its listener is still set.
		button.setVisibility(View.INVISIBLE);
		
		button.setOnClickListener(buttonAnuleaza);
	    
	    Intent i = getIntent();
	    Id = i.getStringExtra("Id");
		minutes = i.getStringExtra("minutes");
	    
		countdownTaskSubmit = new TimerTask()
	    {
	    	public void run()
	    	{
		    	runOnUiThread(new Runnable() 
		    	{
		            public void run()
		            {
		            	total_seconds = total_seconds + 1;
	            		Log.d("InfoDriverTaxi", "Secunde pretioase:" + total_seconds);
		            	// cancel() here resolves to the enclosing TimerTask, since Runnable has
		            	// none, so the submit task stops itself.
		            	if (receivedCommand)
		            	{
		            		cancel();
		            		Log.d("InfoDriverTaxi", "Am anulat in 2");
		            	}
		            	
		            	// The flag is checked again instead of returning, so a tick that has just
		            	// cancelled sends nothing.
		            	if (!receivedCommand)
		            	{
		            		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							String imei = tm.getDeviceId();
							
			        		WebServiceShowWaiting webServiceTask = new WebServiceShowWaiting();
			        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			        		nameValuePairs.add(new BasicNameValuePair("action", "get_command"));
			        		nameValuePairs.add(new BasicNameValuePair("imei", imei));
			        		nameValuePairs.add(new BasicNameValuePair("id", Id));
			        		nameValuePairs.add(new BasicNameValuePair("minutes", minutes));
			        		webServiceTask.getCommands = true;
			        		webServiceTask.execute(WEB_SERVICE_URL, ShowWaiting.this, nameValuePairs);
		            	}
		            }
		    	});
	    	}
    	};
	    
    	countdownSubmit = new Timer();
    	// The first submit goes out at once, then one every 3 seconds.
    	countdownSubmit.schedule(countdownTaskSubmit, 0, 3000);
		
		timer = (TextView) findViewById(R.id.textView3);
		
		countdownTask = new TimerTask()
        {
               public void run()
                {
                	runOnUiThread(new Runnable() 
                	{
                        public void run()
                        {
                        	seconds_now = seconds_now + 1;
                        		
                        	// With ticks one second apart, the 3001st tick, about 3000 seconds
                        	// after start, ends the wait with indicativ "null"; every earlier tick
                        	// sends a new check_request4.
                        	if (seconds_now > 3000)
                        	{
                        		cancel();
                        		CancelRequest("null");
                        		
                        	}
                        	else
                        	{
                        		CheckForRequest();
                        	}
                		}    
                    });
                }
        };
                        
        countdown.schedule(countdownTask, 0, 1000);
		
	}
	
	/**
	 * Same poll shape as in ShowRequestMin but with action check_request4; my_imei is refreshed on
	 * each call for GetRequestInfo to compare.
	 */
	public void CheckForRequest()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		my_imei = imei;
		
		WebServiceShowWaiting webServiceTask = new WebServiceShowWaiting();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "check_request4"));
		nameValuePairs.add(new BasicNameValuePair("imei", imei));
		nameValuePairs.add(new BasicNameValuePair("id", Id));
		webServiceTask.CheckRequest = true;
		webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs); 
	}
	       
    /**
     * Any reply other than the literal "null", in any case, counts as the command being taken;
     * cancelling the task stops later runs, and the flag also stops a run already posted to the UI
     * thread.
     */
    public void CommandReceived(String result)
	{
		if (!result.equalsIgnoreCase("null"))
		{
			receivedCommand = true;
			countdownTaskSubmit.cancel();
		}
	}
    
    public void ShowNoNetError()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Add the buttons
		builder.setMessage(getResources().getString(R.string.NoInternetConnection2));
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
    
    public void GetRequestInfo(String result)
	{				
    	Log.d("ProDispatch", "Raspuns:" + result);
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
					// Polling stops only once the reply is read. A JSONException from any getter
					// below, including a missing or non-numeric latitude, longitude or
					// car_estimated_time, is only logged, and the next poll asks again.
					JSONObject jObject_userdata = new JSONObject(result);
					
					// A match returns RESULT_OK with the client, address, coordinates, ETA, Id and
					// from_web values; any other driver_uuid closes the screen through
					// CancelRequestOther with that reply's indicativ.
					if (jObject_userdata.getString("driver_uuid").equalsIgnoreCase(my_imei))
					{
						Intent data = new Intent();
						data.putExtra("NumeClient", jObject_userdata.getString("first_name"));
						data.putExtra("Adresa", jObject_userdata.getString("street"));
						data.putExtra("AdresaNr", jObject_userdata.getString("street_no"));
						data.putExtra("Cladire", jObject_userdata.getString("building"));
						data.putExtra("Detalii", jObject_userdata.getString("details"));
						data.putExtra("Latitudine", jObject_userdata.getDouble("latitude"));
						data.putExtra("Longitudine", jObject_userdata.getDouble("longitude"));
						data.putExtra("ETA", jObject_userdata.getInt("car_estimated_time"));
						data.putExtra("Id", jObject_userdata.getString("id"));
						data.putExtra("from_web", jObject_userdata.getString("from_web"));
						
						// Only countdownTask is stopped here; if CommandReceived has not stopped
						// the submit timer, onDestroy does.
						countdownTask.cancel();
						setResult(RESULT_OK,data);
						finish();
					}
					else
					{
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
    
    /**
     * Sends cancel_request for this offer with the Cancel flag; it neither stops the polls nor
     * finishes the screen.
     */
    public void CancelWebService()
    {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		
		WebServiceShowWaiting webServiceTask = new WebServiceShowWaiting();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "cancel_request"));
		nameValuePairs.add(new BasicNameValuePair("imei", imei));
		nameValuePairs.add(new BasicNameValuePair("id", Id));
		webServiceTask.Cancel = true;
		webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs); 
    }
    
    private final OnClickListener buttonAnuleaza = new OnClickListener() 
    {

		@Override
		public void onClick(View v) 
		{
			CancelWebService();
		}
		
    };
    
    public void CancelRequest(String result)
	{
		countdownTask.cancel();
		
		Intent data = new Intent();
		data.putExtra("indicativ", result);
		// indicativ is "null" after the 3000-tick timeout and "0" for a server cancel.
		setResult(RESULT_CANCELED,data);
		finish();
	}
    
    /**
     * Same as CancelRequest, but with the code taken from the reply.
     */
    public void CancelRequestOther(String result)
	{
		countdownTask.cancel();
		
		Intent data = new Intent();
		data.putExtra("indicativ", result);
		setResult(RESULT_CANCELED,data);
		finish();
	}
    
    // Both timers end with the screen, however it closes, so no request outlives it.
    @Override
    public void onDestroy()
	{
		super.onDestroy();
		countdown.cancel();
		countdownSubmit.cancel();
	}
}
