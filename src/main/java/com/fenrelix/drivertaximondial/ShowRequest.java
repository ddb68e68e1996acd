/*
 * Shows an incoming ride request to the driver for a few seconds and hands the driver's answer
 * back to the calling activity through setResult. On a fresh start it clears the stored Not* keys
 * and plays an alarm chosen by the alarma preference. It then fills the screen from the Intent
 * extras and starts a one-second countdown that polls the server whenever the remaining count is
 * divisible by three. Each exit path cancels the countdown task and finishes. RESULT_OK carries Id
 * and the chosen minutes; RESULT_CANCELED carries an indicativ of 0, x, y or a value taken from a
 * server reply. Server calls go through WebServiceShowRequest, with a flag on the task marking
 * which kind of call it is.
 */
package com.fenrelix.drivertaximondial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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

public class ShowRequest extends Activity{
	String WEB_SERVICE_URL;
	String NumeClient;
	TextView timer;
	String Adresa,Timp,Distanta;
	String Id,myimei;
	/**
	 * Ticks left on the countdown. The first tick fires at once and decrements before drawing, so
	 * the screen first shows 8.
	 */
	Integer Seconds=9;
	Integer TotalSeconds=0;
	Timer Timer2;
	TimerTask TimerTask2;
	TimerTask countdownTask;
	Timer countdown;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Putting a null value removes each Not* key from the USER preferences, so no stored
		// values for these keys remain once this screen opens.
		SavePreferences("NotNumeClient", null);
		SavePreferences("NotAdresa", null);
		SavePreferences("NotAdresaNr", null);
		SavePreferences("NotCladire", null);
		SavePreferences("NotDetalii", null);
		SavePreferences("NotDistanta", null);
		SavePreferences("NotTimp", null);
		SavePreferences("NotId", null);
		setContentView(R.layout.show_request);
		WEB_SERVICE_URL = getString(R.string.WEB_URL);
		// The alarm plays only when the Intent has no from_back extra; any value for that extra
		// skips the sound.
		if (getIntent().getStringExtra("from_back") == null) {
		int alarma =  R.raw.alarm;
			
		// Values 1 to 8, compared ignoring case, pick one of eight sounds. A missing key or any
		// other value keeps the default set just above. Each check reads the preference again.
		if (LoadPreferences("alarma")!=null)
		{
			if (LoadPreferences("alarma").equalsIgnoreCase("1"))
				alarma =  R.raw.alarm;
			if (LoadPreferences("alarma").equalsIgnoreCase("2"))
				alarma =  R.raw.alarm2;
			if (LoadPreferences("alarma").equalsIgnoreCase("3"))
				alarma =  R.raw.alarm3;
			if (LoadPreferences("alarma").equalsIgnoreCase("4"))
				alarma =  R.raw.alarm4;
			if (LoadPreferences("alarma").equalsIgnoreCase("5"))
				alarma =  R.raw.alarm5;
			if (LoadPreferences("alarma").equalsIgnoreCase("6"))
				alarma =  R.raw.alarm6;
			if (LoadPreferences("alarma").equalsIgnoreCase("7"))
				alarma =  R.raw.alarm7;
			if (LoadPreferences("alarma").equalsIgnoreCase("8"))
				alarma =  R.raw.alarm8;
		}			
		
		// The player is held only in this local variable; its completion listener releases it
		// after the sound has played once.
		MediaPlayer mp = MediaPlayer.create(this, alarma);
		mp.setVolume(1.0f, 1.0f);
		mp.setOnCompletionListener(new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
			
			}
		});
		mp.start();
		}
		
		// All answer buttons get listeners before the extra ones are hidden, so they already
		// respond when buttonMinuteAlte reveals them.
		findViewById(R.id.refuza).setOnClickListener(buttonRefuza);
		findViewById(R.id.minute2).setOnClickListener(buttonMinute2);
		findViewById(R.id.minute4).setOnClickListener(buttonMinute4);
		findViewById(R.id.minute1).setOnClickListener(buttonMinute1);
		findViewById(R.id.minute3).setOnClickListener(buttonMinute3);
		findViewById(R.id.minute5).setOnClickListener(buttonMinute5);
		findViewById(R.id.minute6).setOnClickListener(buttonMinute6);
		findViewById(R.id.minute7).setOnClickListener(buttonMinute7);
		findViewById(R.id.minute8).setOnClickListener(buttonMinute8);
		findViewById(R.id.minute9).setOnClickListener(buttonMinute9);
		findViewById(R.id.minute10).setOnClickListener(buttonMinute10);
		findViewById(R.id.minute11).setOnClickListener(buttonMinute11);
		findViewById(R.id.minute12).setOnClickListener(buttonMinute12);
		findViewById(R.id.minute13).setOnClickListener(buttonMinute13);
		findViewById(R.id.minute14).setOnClickListener(buttonMinute14);
		findViewById(R.id.minute15).setOnClickListener(buttonMinute15);
		findViewById(R.id.minute16).setOnClickListener(buttonMinute16);
		findViewById(R.id.minute17).setOnClickListener(buttonMinute17);
		findViewById(R.id.minute18).setOnClickListener(buttonMinute18);
		findViewById(R.id.minuteAlte).setOnClickListener(buttonMinuteAlte);
		
		// Only minute2, minute4, minuteAlte and refuza stay visible at first; the sixteen other
		// minute buttons wait for buttonMinuteAlte.
		Button button1= (Button) findViewById(R.id.minute1);
		button1.setVisibility(View.INVISIBLE);
		Button button3= (Button) findViewById(R.id.minute3);
		button3.setVisibility(View.INVISIBLE);
		Button button5= (Button) findViewById(R.id.minute5);
		button5.setVisibility(View.INVISIBLE);
		Button button6= (Button) findViewById(R.id.minute6);
		button6.setVisibility(View.INVISIBLE);
		Button button7= (Button) findViewById(R.id.minute7);
		button7.setVisibility(View.INVISIBLE);
		Button button8= (Button) findViewById(R.id.minute8);
		button8.setVisibility(View.INVISIBLE);
		Button button9= (Button) findViewById(R.id.minute9);
		button9.setVisibility(View.INVISIBLE);
		Button button10= (Button) findViewById(R.id.minute10);
		button10.setVisibility(View.INVISIBLE);
		Button button11= (Button) findViewById(R.id.minute11);
		button11.setVisibility(View.INVISIBLE);
		Button button12= (Button) findViewById(R.id.minute12);
		button12.setVisibility(View.INVISIBLE);
		Button button13= (Button) findViewById(R.id.minute13);
		button13.setVisibility(View.INVISIBLE);
		Button button14= (Button) findViewById(R.id.minute14);
		button14.setVisibility(View.INVISIBLE);
		Button button15= (Button) findViewById(R.id.minute15);
		button15.setVisibility(View.INVISIBLE);
		Button button16= (Button) findViewById(R.id.minute16);
		button16.setVisibility(View.INVISIBLE);
		Button button17= (Button) findViewById(R.id.minute17);
		button17.setVisibility(View.INVISIBLE);
		Button button18= (Button) findViewById(R.id.minute18);
		button18.setVisibility(View.INVISIBLE);
		
		// Each extra is copied only when present, so a missing one leaves its field null.
		if (getIntent().getStringExtra(
				"NumeClient") != null) {

			NumeClient = getIntent()
					.getStringExtra("NumeClient");
		}
		if (getIntent().getStringExtra(
				"Id") != null) {

			Id = getIntent()
					.getStringExtra("Id");
		}
		
		TextView nume_client = (TextView) findViewById(R.id.numeClient);
		nume_client.setText(NumeClient);

		if (getIntent().getStringExtra(
				"Adresa") != null) {

			Adresa = getIntent()
					.getStringExtra("Adresa");
		}
		// Optional parts are appended only when present and non-empty, in the order number,
		// building, details. For example, Adresa "Main St", AdresaNr "5" and an empty Cladire give
		// "Main St, nr. 5".
		if (getIntent().getStringExtra(
				"AdresaNr") != null) {
			if (getIntent().getStringExtra(
					"AdresaNr").length()>0){
				Adresa = Adresa + ", nr. " + getIntent().getStringExtra(
						"AdresaNr");
			}
		}
		if (getIntent().getStringExtra(
				"Cladire") != null) {
			if (getIntent().getStringExtra(
					"Cladire").length()>0){
				Adresa = Adresa + ", bloc " + getIntent().getStringExtra(
						"Cladire");
			}
		}
		if (getIntent().getStringExtra(
				"Detalii") != null) {
			if (getIntent().getStringExtra(
					"Detalii").length()>0){
				Adresa = Adresa + ", " + getIntent().getStringExtra(
						"Detalii");
			}
		}
		// Long addresses are cut to their first 65 characters plus "...", so a 70-character
		// address is shown as 68 characters.
		if (Adresa.length()>65){
			Adresa = Adresa.substring(0, 65) + "...";
		}
		TextView adresa = (TextView) findViewById(R.id.adresa);
		adresa.setText(Adresa);
		
		if (getIntent().getStringExtra(
				"Timp") != null) {

			Timp = getIntent()
					.getStringExtra("Timp");
		}
		TextView timp = (TextView) findViewById(R.id.textView2);
		timp.setText(Timp);
		if (getIntent().getStringExtra(
				"Distanta") != null) {

			Distanta = getIntent()
					.getStringExtra("Distanta");
		}
		TextView distanta = (TextView) findViewById(R.id.textView1);
		distanta.setText(Distanta);


		timer = (TextView) findViewById(R.id.textView3);
		// Counts down once per second, polling the server every third second
		countdownTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// Traced from Seconds 9: the first tick shows 8 and polls run when the
						// value reaches 6 and 3. The ninth tick, about eight seconds in, finds 1
						// and ends the screen through Cancel.
						if (Seconds==1)
						{
							Cancel("ceva");
							}
						else
						{
							Seconds = Seconds -1;
							if (Seconds%3 == 0)
							{
								CheckForRequest();
							}
						}
						// This also runs on the final tick, after Cancel has already called
						// finish.
						timer.setText(Seconds.toString());
					}
				});
			}
		};

		countdown = new Timer();
		// The first run has delay 0, then one every 1000 ms. The task body only posts to the UI
		// thread, so Seconds and the views change only on the main thread.
		countdown.schedule(countdownTask, 0, 1000);
	}

	boolean received = false;

public void CheckForRequest(){
	// Each poll stores the device id in myimei, which GetRequestInfo compares replies against.
	// Before the first poll myimei is null, and equalsIgnoreCase(null) returns false.
	TelephonyManager mngr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
	String imei = mngr.getDeviceId();
	myimei = imei;
	
	WebServiceShowRequest webServiceTask = new WebServiceShowRequest();
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	nameValuePairs.add(new BasicNameValuePair("action", "check_request4"));

	nameValuePairs.add(new BasicNameValuePair("imei", imei));

	nameValuePairs.add(new BasicNameValuePair("id", Id));

	

	// The CheckRequest flag marks this task as a poll, as opposed to the Cancel and Refuza flags
	// set by the two skip_request senders.
	webServiceTask.CheckRequest = true;
	webServiceTask.execute(WEB_SERVICE_URL, this,
			nameValuePairs);

}

/**
 * Handles a poll reply. Either "anulata" ends the screen with indicativ 0, or the literal text
 * "null" leaves the countdown running, both compared ignoring case. Anything else is parsed as
 * JSON with driver_uuid and indicativ fields.
 */
public void GetRequestInfo(String result){
	
	Log.d("DriverTaxiFan", "raspuns:"+result);
	if (result.equalsIgnoreCase("anulata"))
	{
		CancelRequest("0");
	}
	else
	{
		if (!result.equalsIgnoreCase("null"))
		{
			JSONObject jObject_userdata;
			try {
				// The countdown stops only for another driver's reply; one whose driver_uuid
				// matches this device, or one that fails to parse, leaves it running to its timeout.
				jObject_userdata = new JSONObject(result);
				if (!jObject_userdata.getString("driver_uuid").equalsIgnoreCase(myimei))
				{
					countdownTask.cancel();
					CancelRequestOther(jObject_userdata.getString("indicativ"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
}
/**
 * CancelRequest and CancelRequestOther both return RESULT_CANCELED with only an indicativ extra;
 * unlike Cancel and Refuza they add no Id.
 */
public void CancelRequest(String Cancel){
	countdownTask.cancel();
	Intent data = new Intent();
	data.putExtra("indicativ",
			Cancel);
	setResult(
			Activity.RESULT_CANCELED, data);
	finish();
}

/**
 * Here indicativ carries the value read from a reply whose driver_uuid did not match this device,
 * not a fixed code.
 */
public void CancelRequestOther(String Cancel){
	countdownTask.cancel();
	Intent data = new Intent();
	data.putExtra("indicativ",
			Cancel);
	setResult(
			Activity.RESULT_CANCELED, data);
	finish();
}
/**
 * Sends the same skip_request action and fields as RefuzaWebService; only the Cancel flag on the
 * task differs.
 */
public void CancelWebService() {
	TelephonyManager mngr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
	String imei = mngr.getDeviceId();
	
	WebServiceShowRequest webServiceTask = new WebServiceShowRequest();
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	nameValuePairs.add(new BasicNameValuePair("action", "skip_request"));
	nameValuePairs.add(new BasicNameValuePair("imei", imei));
	nameValuePairs.add(new BasicNameValuePair("id", Id));
	webServiceTask.Cancel = true;
	webServiceTask.execute(WEB_SERVICE_URL, this,
			nameValuePairs);

}

/**
 * Retry closes the dialog and sends skip_request again through CancelWebService.
 */
private void ShowNetError()
{
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(getResources().getString(
			R.string.NoInternetConnection));
	builder.setTitle(getResources().getString(
			R.string.Error));

	builder.setPositiveButton(getResources().getString(
			R.string.Retry),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					dialog.cancel();
					CancelWebService();
				}
			});


	AlertDialog dialog = builder.create();

	dialog.show();
	
}
/**
 * Sends skip_request for this Id with the Refuza flag. This method does not finish the screen, so
 * the countdown keeps running until another path ends it.
 */
public void RefuzaWebService() {
	TelephonyManager mngr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
	String imei = mngr.getDeviceId();
	
	WebServiceShowRequest webServiceTask = new WebServiceShowRequest();
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	nameValuePairs.add(new BasicNameValuePair("action", "skip_request"));
	nameValuePairs.add(new BasicNameValuePair("imei", imei));
	nameValuePairs.add(new BasicNameValuePair("id", Id));
	webServiceTask.Refuza = true;
	webServiceTask.execute(WEB_SERVICE_URL, this,
			nameValuePairs);

}

/**
 * The only exit with RESULT_OK. The caller gets the request Id and the minutes string of the
 * pressed button, from 1 to 18.
 */
public void GetCommand(String minutes) {
	TelephonyManager mngr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
	mngr.getDeviceId();
	countdownTask.cancel();
	Intent data = new Intent();
	data.putExtra("Id",
			Id);
	data.putExtra("minutes",
			minutes);
	setResult(
			Activity.RESULT_OK, data);
	finish();
}
public void GetCommandsInit(String result) {
	
}

/**
 * Timeout exit, reached from the countdown when Seconds is 1. It returns indicativ x together with
 * Id.
 */
public void Cancel(String result){
	countdownTask.cancel();
	Intent data = new Intent();
	data.putExtra("Id",
			Id);
	data.putExtra("indicativ",
			"x");
	setResult(
			Activity.RESULT_CANCELED, data);
	finish();
}

/**
 * Same as Cancel except that indicativ is y, so the two results can be told apart.
 */
public void Refuza(String result){
	countdownTask.cancel();
	Intent data = new Intent();
	data.putExtra("Id",
			Id);
	data.putExtra("indicativ",
			"y");
	setResult(
			Activity.RESULT_CANCELED, data);
	finish();
}

/**
 * Unlike ShowNetError, OK only dismisses the dialog and sends nothing.
 */
public void ShowNoNetError()
{
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(getResources().getString(
			R.string.NoInternetConnection));
	builder.setTitle(getResources().getString(
			R.string.Error));

	builder.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					dialog.dismiss();
				}
			});


	AlertDialog dialog = builder.create();

	dialog.show();
	
}


/**
 * A refusal first goes to the server through RefuzaWebService; the click itself does not close the
 * screen.
 */
private final OnClickListener buttonRefuza = new OnClickListener() {

	@Override
	public void onClick(View v) {
		RefuzaWebService();
	}
};

/**
 * Each minute listener passes its own number as a string to GetCommand, which ends the screen at
 * once.
 */
private final OnClickListener buttonMinute2 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("2");
	}
};
private final OnClickListener buttonMinute1 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("1");
	}
};
private final OnClickListener buttonMinute3 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("3");
	}
};
private final OnClickListener buttonMinute4 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("4");
	}
};
/**
 * Reveals the sixteen minute buttons hidden in onCreate. A second press changes nothing, since
 * they are already visible.
 */
private final OnClickListener buttonMinuteAlte = new OnClickListener() {

	@Override
	public void onClick(View v) {
		Button button= (Button) findViewById(R.id.minute1);
		button.setVisibility(View.VISIBLE);
		Button button3= (Button) findViewById(R.id.minute3);
		button3.setVisibility(View.VISIBLE);
		Button button5= (Button) findViewById(R.id.minute5);
		button5.setVisibility(View.VISIBLE);
		Button button6= (Button) findViewById(R.id.minute6);
		button6.setVisibility(View.VISIBLE);
		Button button7= (Button) findViewById(R.id.minute7);
		button7.setVisibility(View.VISIBLE);
		Button button8= (Button) findViewById(R.id.minute8);
		button8.setVisibility(View.VISIBLE);
		Button button9= (Button) findViewById(R.id.minute9);
		button9.setVisibility(View.VISIBLE);
		Button button10= (Button) findViewById(R.id.minute10);
		button10.setVisibility(View.VISIBLE);
		Button button11= (Button) findViewById(R.id.minute11);
		button11.setVisibility(View.VISIBLE);
		Button button12= (Button) findViewById(R.id.minute12);
		button12.setVisibility(View.VISIBLE);
		Button button13= (Button) findViewById(R.id.minute13);
		button13.setVisibility(View.VISIBLE);
		Button button14= (Button) findViewById(R.id.minute14);
		button14.setVisibility(View.VISIBLE);
		Button button15= (Button) findViewById(R.id.minute15);
		button15.setVisibility(View.VISIBLE);
		Button button16= (Button) findViewById(R.id.minute16);
		button16.setVisibility(View.VISIBLE);
		Button button17= (Button) findViewById(R.id.minute17);
		button17.setVisibility(View.VISIBLE);
		Button button18= (Button) findViewById(R.id.minute18);
		button18.setVisibility(View.VISIBLE);
	}
};
private final OnClickListener buttonMinute5 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("5");
	}
};
private final OnClickListener buttonMinute6 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("6");
	}
};
private final OnClickListener buttonMinute7 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("7");
	}
};
private final OnClickListener buttonMinute8 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("8");
	}
};
private final OnClickListener buttonMinute9 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("9");
	}
};
private final OnClickListener buttonMinute10 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("10");
	}
};
private final OnClickListener buttonMinute11 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("11");
	}
};
private final OnClickListener buttonMinute12 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("12");
	}
};
private final OnClickListener buttonMinute13 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("13");
	}
};
private final OnClickListener buttonMinute14 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("14");
	}
};
private final OnClickListener buttonMinute15 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("15");
	}
};
private final OnClickListener buttonMinute16 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("16");
	}
};
private final OnClickListener buttonMinute17 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("17");
	}
};
private final OnClickListener buttonMinute18 = new OnClickListener() {

	@Override
	public void onClick(View v) {
		GetCommand("18");
	}
};
	// Back is ignored while a request is shown
	@Override
	public void onBackPressed() {
	}
	// The countdown ends with the screen, so a finished or recreated screen leaves no ticks behind.
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timer.cancel stops the timer's thread, which cancelling countdownTask alone does not.
		countdown.cancel();
	}
	/**
	 * Writes to the private USER preferences with commit, which is synchronous. A null value
	 * removes the key.
	 */
	private void SavePreferences(String key, String value) {
		SharedPreferences sharedPreferences = getSharedPreferences("USER",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Returns null when the key is absent, which onCreate treats as no alarm choice.
	 */
	private String LoadPreferences(String key) {
		SharedPreferences sharedPreferences = getSharedPreferences("USER",
				Activity.MODE_PRIVATE);
		return sharedPreferences.getString(key, null);
	}
}
