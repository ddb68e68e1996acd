/*
 * Runs the driver's main screen: a map that follows the GPS fix, polling loops that talk to a web
 * service through WebServiceMap, and three status buttons that move the driver between the states
 * shown by liber, ocupat and liber_true. Two Timers started in onCreate poll GetRequests every 2 s
 * and GetStatusRequest with GetMessagesFromDispatchRequest every 5 minutes, and public methods
 * such as ShowRequests, SetStatus, SetLiber and DoLogout take a response string and update the
 * screen. An incoming order opens ShowRequest and then ShowWaiting, and onActivityResult turns the
 * accepted order into a panel with an ETA countdown, a route and a navigation button. The freeze
 * flag keeps ShowRequests from opening another order while one is in progress, and IsFree reads
 * the free or busy state from the visibility of liber_true. Status changes retry every 3 s until
 * their answer flag is set, and the SharedPreferences file USER carries a pending order and the
 * logged-out mark across resumes.
 */
package com.fenrelix.drivertaximondial;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Timer body posts to the UI thread with runOnUiThread before it touches fields or views, so
 * the state below is read and written on the main thread, shared by UI callbacks, poll results and
 * retry loops.
 */
public class Map extends FragmentActivity implements LocationListener, OnMapReadyCallback {
	
	private GeoPoint p;
	RouteOverlay routeOverlay;
	/**
	 * The one wake lock held at a time: a dim lock while idle or on an order, a full lock while a
	 * new order is being opened by ShowRequests.
	 */
	PowerManager.WakeLock wl;
	
	String last_command = "0";
	String imei = "0";
	
	/**
	 * Request codes for startActivityForResult: MY_REQUEST_CODE is used for ShowRequest and
	 * MY_WAITING_CODE for ShowWaiting; onActivityResult branches on these and also handles
	 * MY_REQUEST_LOADED_CODE.
	 */
	public static final int MY_REQUEST_CODE = 1;
	public static final int MY_WAITING_CODE = 2;
	public static final int MY_REQUEST_LOADED_CODE = 3;
	
	Timer TimerRequests;
	TimerTask TimerTaskRequests;
	Timer TimerMessagesFromDispatch;
	
	private LocationManager lm_Gps = null;
	private LocationManager lm_Network = null;
	private Boolean gps_enabled = false;
	private Boolean network_enabled = false;
	/**
	 * Last fix from onLocationChanged, null until the first one arrives; while null, GetRequests
	 * sends no position and onActivityResult hides the navigation button and draws no route.
	 */
	private Location current_location = null;
	Boolean online = false;
	
	private Boolean am_activat_gps = false;
	/**
	 * When true, ShowRequests ignores polled orders and only hides the panel. It is set while
	 * ShowRequest or ShowWaiting is open and while the driver is busy, and cleared by the cancel
	 * branches of onActivityResult, SetLiber and SetLiber2.
	 */
	private Boolean freeze = false;
	/**
	 * Mirrors whether the comenzi panel is GONE, so the show and hide animations run only when the
	 * state changes, not on every 2 s poll.
	 */
	private Boolean hidden = false;
	String from_web = "";
	
	private RelativeLayout comanda_acceptata_layout = null;
	private Button liber = null;
	private Button ocupat = null;
	private Button liber_true = null;
	private Button inactiv_button = null;
	private Button meniu = null;
	
	Integer total_seconds = 0;
	/**
	 * Stops the ETA countdown started in onActivityResult at its next tick; set by SetToLiber1 and
	 * DoLogout, and reset to false before each new countdown.
	 */
	Boolean cancel_timer = false;
	
	String WEB_SERVICE_URL;
	
	ProgressDialog dialog;
	ProgressDialog dialogGlobal;
	
	Dialog dialog_info;
	Dialog dialog_raspuns;
	Dialog dialog_mesaj;
	Dialog dialog_cant_send;
	Dialog dialog_blocat_window;
	Dialog dialog_meniu;
	
	Integer minutes_all = 0;
	Integer seconds_all = 0;
	Integer seconds = 59;
	Integer seconds_all_time = 0;
	
	TextView eta_tv;
	
	LinearLayout comenzi;
	
	GoogleMap map;
	
	public Float bearing;
	
	private Animation animShow;
	private Animation animHide;
	
	Boolean isInBackground = false;
	/**
	 * True while the block dialog is up, so SetStatus builds it only once per block and afterwards
	 * just refreshes the remaining time.
	 */
	Boolean blocat_window = false;
	/**
	 * True while the last status answer was a block; the 2 s order poll and the dispatch message
	 * fetch are skipped while it holds.
	 */
	Boolean blocat = false;
	
	Integer minutes_all_t = 0;
	Integer seconds_all_t = 0;
	Integer seconds_t = 59;
	Integer seconds_all_time_t = 0;
	String add_minutes = "";
	String add_seconds = "";
	
	public boolean Activ = true;
	Boolean FreezeScreen = false;
	
	/**
	 * Each status change has a received flag, a tick counter, a TimerTask and a Timer; the retry
	 * loop counts ticks and stops when the matching Set method sets the flag.
	 */
	Boolean receivedLiber1 = false;
	Integer TotalSecondsLiber1 = 0;
	TimerTask countdownTimerTaskLiber1;
	Timer countdownTimerLiber1;
	
	Boolean receivedOcupat = false;
	Integer TotalSecondsOcupat = 0;
	TimerTask countdownTimerTaskOcupat;
	Timer countdownTimerOcupat;
	
	Boolean receivedLiber2 = false;
	Integer TotalSecondsLiber2 = 0;
	TimerTask countdownTimerTaskLiber2;
	Timer countdownTimerLiber2;
	
	Integer TotalSecondsInchide = 0;
	TimerTask countdownTimerTaskInchide;
	Timer countdownTimerInchide;
	Boolean receivedInchide = false;
	
	/**
	 * Id of the last order MakeSound announced, so repeated polls of the same order make no new
	 * sound.
	 */
	String ID_ULTIMA_COMANDA = "";
	String ultima_comanda = "";
	
	private final View.OnClickListener buttonLiber = new View.OnClickListener() {
		public void onClick(View v) {
			SetToLiber1();
		}
	};
	
	private final View.OnClickListener buttonOcupat = new View.OnClickListener() {
		public void onClick(View v) {
			SetToLiber2();
		}
	};
	
	private final View.OnClickListener buttonLiberTrue = new View.OnClickListener() {
		public void onClick(View v) {
			SetToOcupat();
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Keeps the screen on while the driver works. A new lock in wl replaces the one before, and
        // the last is released when Map closes.
        wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        wl.acquire();
        
        initMap();
        initLocation();
        initMeniu();
        initStatusButtons();
        initChatDialogs();
        initOtherStuff();
        // Asks for the block status once right away; the 5-minute timer started next also fires at
        // delay 0, so a second status request follows as soon as its task reaches the UI thread.
        GetStatusRequest();
        initMessagesFromDispatch();
        // Timer bodies post to the UI thread, so the first GetRequests runs after onCreate
        // returns, when imei, WEB_SERVICE_URL and liber_true, which it reads, are already set.
        initRequests();
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    isInBackground = false;
	    // "inactiv" is written by DoLogout. Once it is set, every resume stops both polls, releases
	    // the wake lock and the GPS updates that onCreate took, and closes the activity. The timers
	    // are set because onCreate runs before the first onResume.
	    if (LoadPreferences("inactiv") != null) {
	    	TimerRequests.cancel();
            TimerTaskRequests.cancel();
            TimerMessagesFromDispatch.cancel();
            wl.release();
            if (gps_enabled) {
            	lm_Gps.removeUpdates(this);
            }
    		this.finish();
	    }
	    else {
    		// NotId is written only by ShowRequests when an order arrives while Map is in the
    		// background; its presence reopens the order screen with the saved details and
    		// from_back set to "1".
    		if (LoadPreferences("NotId") != null) {
		    	meniu.setVisibility(View.INVISIBLE);
		    	// Set before starting ShowRequest so the 2 s poll does not open a second copy on
		    	// top of this one.
		    	freeze = true;
		    	Intent i = new Intent(Map.this,ShowRequest.class);
				i.putExtra("NumeClient", LoadPreferences("NotNumeClient"));
				i.putExtra("Adresa", LoadPreferences("NotAdresa"));
				i.putExtra("AdresaNr", LoadPreferences("NotAdresaNr"));
				i.putExtra("Cladire", LoadPreferences("NotCladire"));
				i.putExtra("Detalii", LoadPreferences("NotDetalii"));
				i.putExtra("Distanta", LoadPreferences("NotDistanta"));
				i.putExtra("Timp", LoadPreferences("NotTimp"));
				i.putExtra("Id", LoadPreferences("NotId"));
				i.putExtra("from_back", "1");
				startActivityForResult(i, MY_REQUEST_CODE);
    		}
	    }
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // isInBackground makes ShowRequests store an arriving order and alert with a sound instead
	    // of opening ShowRequest.
	    isInBackground = true;
	}
	
	private void initMap() {
		// Get a handle to the Map Fragment
    	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
    			.findFragmentById(R.id.map);
    	// onMapReady fills the map field later; until then map is null, which onLocationChanged
    	// checks before moving the camera.
    	mapFragment.getMapAsync(this);
	}
	
	@Override
	    public void onMapReady(GoogleMap map) {
	      // Fixed starting view at zoom 18, kept until the first location fix moves the camera.
	      LatLng start = new LatLng(44.4324205, 26.1006909);
	      this.map = map;
	      map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 18));
	}
	
	private void initLocation() {
		// Exceptions from the provider checks are swallowed and leave the flag false. Only the GPS
		// provider is subscribed below; the network result only feeds the outer test.
		if (lm_Network == null) lm_Network = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	try{ network_enabled=lm_Network.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
    	if (lm_Gps == null) lm_Gps = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    try{ gps_enabled=lm_Gps.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
	    if(gps_enabled || network_enabled)
		{
		    // With 0 ms and 0 m thresholds every GPS fix reaches onLocationChanged; DoLogout and
		    // onResume remove these updates only when gps_enabled is true, matching this
		    // condition.
		    if (gps_enabled) lm_Gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}	
	}
	
	private void MakeSound(String IdComanda) {
		
		// ShowRequests calls this on every 2 s poll while Map is in the background; a second call
		// with the same rid, e.g. "42" twice, returns here and plays nothing.
		if (ID_ULTIMA_COMANDA.equalsIgnoreCase(IdComanda)) return;
    	ID_ULTIMA_COMANDA = IdComanda;
    	int alarma = R.raw.alarm;
    	
    	// Preference alarma picks sound "1" to "8"; a missing key or any other value keeps
    	// R.raw.alarm. The checks are separate ifs, but at most one value can match.
    	if (LoadPreferences("alarma") != null) {
    		if (LoadPreferences("alarma").equalsIgnoreCase("1")) {
    			alarma = R.raw.alarm;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("2")) {
    			alarma = R.raw.alarm2;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("3")) {
    			alarma = R.raw.alarm3;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("4")) {
    			alarma = R.raw.alarm4;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("5")) {
    			alarma = R.raw.alarm5;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("6")) {
    			alarma = R.raw.alarm6;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("7")) {
    			alarma = R.raw.alarm7;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("8")) {
    			alarma = R.raw.alarm8;
    		}	
    	}
    	
    	// Each call creates a new player that releases itself once playback completes, so
    	// overlapping alerts each own their player.
    	MediaPlayer mp = MediaPlayer.create(Map.this, alarma);
		mp.setVolume(1, 1);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
		
		// Posted under id 1, the same id initNotification uses, so either one replaces the other;
		// tapping it opens Map and FLAG_AUTO_CANCEL clears it.
		Notification notification = new Notification(R.drawable.ic_launcher,
		         "Comanda noua", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent resultIntent = new Intent(Map.this, Map.class);
        PendingIntent pi = PendingIntent.getActivity(Map.this, 0,
        		resultIntent, 0);
        
        notification.setLatestEventInfo(getApplicationContext(), "Comanda noua",
        		"Comanda noua.", pi);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(1, notification);
	}
	
	private void initMeniu() {
		meniu = (Button) findViewById(R.id.buttonMeniu);
        
        // The menu dialog is built once here and reused; the menu button only shows it, and each
        // item dismisses it before opening its screen.
        dialog_meniu = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog_meniu.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        dialog_meniu.setCancelable(true);
        dialog_meniu.setContentView(R.layout.dialog_meniu);
        meniu.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
                dialog_meniu.show();
            }
        });
        
        Button inchide_meniu = (Button) dialog_meniu.findViewById(R.id.btnInchideMeniu);
        Button comenzi_vechi = (Button) dialog_meniu.findViewById(R.id.btnComenziVechi);
        Button inchide_app = (Button) dialog_meniu.findViewById(R.id.btnInchideAplicatia);
        // As wired below, btnReportAProblem opens ChangeSound and btnReportAProblem2 opens
        // ReportAProblem.
        Button change_sound = (Button) dialog_meniu.findViewById(R.id.btnReportAProblem);
        Button report_problem = (Button) dialog_meniu.findViewById(R.id.btnReportAProblem2);
        
        comenzi_vechi.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
            	dialog_meniu.dismiss();
                StartComenziVechi();
            }
        });
        
        inchide_meniu.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
            	dialog_meniu.dismiss();
            }
        });
        
        change_sound.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
            	dialog_meniu.dismiss();
                StartChangeSound();
            }
        });
        
        report_problem.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
            	dialog_meniu.dismiss();
                StartReportAProblem();
            }
        });
        
        inchide_app.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
            	dialog_meniu.dismiss();
                StartInchide();
            }
        });
        TextView ver = (TextView) dialog_meniu.findViewById(R.id.textView1);
        // The version label comes from getVersionName, which falls back to "0" when the package is
        // not found.
        ver.setText("V. "+Map.getVersionName(this));
	}
	
	private void initStatusButtons() {
		liber = (Button) findViewById(R.id.button1);
        ocupat = (Button) findViewById(R.id.button2);
        liber_true = (Button) findViewById(R.id.button3);
        // Only liber_true is left as laid out, so the driver starts in the state IsFree reports as
        // free; liber and ocupat appear only after an order or SetOcupat.
        liber.setVisibility(View.INVISIBLE);
        ocupat.setVisibility(View.INVISIBLE);
        
		// button1 (liber) ends an order through SetToLiber1, button2 (ocupat) frees a busy driver
		// through SetToLiber2, and button3 (liber_true) makes a free driver busy through SetToOcupat.
		findViewById(R.id.button1).setOnClickListener(buttonLiber);
		findViewById(R.id.button2).setOnClickListener(buttonOcupat);
		findViewById(R.id.button3).setOnClickListener(buttonLiberTrue);
	}
	
	private void initChatDialogs() {
		// dialog_info and dialog_raspuns start as empty dialogs so ShowMessages can call isShowing
		// on them before any message has arrived.
		dialog_info = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog_raspuns = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog_cant_send = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog_mesaj = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog_mesaj.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        dialog_mesaj.setCancelable(true);
        dialog_mesaj.setContentView(R.layout.dialog);
        Button btnCancel = (Button) dialog_mesaj.findViewById(R.id.btncancel);
        final Button btnTrimite = (Button) dialog_mesaj.findViewById(R.id.btntrimite);
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
                dialog_mesaj.dismiss();
            }
        });
        
        dialog_cant_send = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog_cant_send.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        dialog_cant_send.setCancelable(true);
        dialog_cant_send.setContentView(R.layout.dialog_cant_send);
        Button btnCloseCantSend = (Button) dialog_cant_send.findViewById(R.id.btncancel);
        btnCloseCantSend.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
            	dialog_cant_send.dismiss();
            }
        });
        
        btnTrimite.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
            	// The text box is cleared as soon as the send starts; CloseMessageWindow later
            	// closes this compose dialog and shows the sent confirmation.
            	EditText mesaj_edit = (EditText) dialog_mesaj.findViewById(R.id.etsearch);
            	String mesaj = mesaj_edit.getText().toString();
            	mesaj_edit.setText("");
            	String WEB_SERVICE_URL = getString(R.string.WEB_URL);
    	        TelephonyManager telephonyManager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	        String imei = telephonyManager.getDeviceId();
    	        WebServiceMap webServiceTask = new WebServiceMap();
    	        
    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
    	        nameValuePairs.add(new BasicNameValuePair("action", "send_message"));
    	        nameValuePairs.add(new BasicNameValuePair("imei", imei));
    	        nameValuePairs.add(new BasicNameValuePair("mesaj", mesaj));
    	        webServiceTask.trimite_mesaj = true;
    	        webServiceTask.execute(WEB_SERVICE_URL, Map.this, nameValuePairs);
            }
        });
        
        // The inactive button stays hidden until Dezactivate shows it; Activate hides it again.
        inactiv_button = (Button) findViewById(R.id.button4);
        inactiv_button.setVisibility(View.INVISIBLE);
	}
	
	private void initOtherStuff() {
		animShow = AnimationUtils.loadAnimation( this, R.anim.popup_show_down);
		animHide = AnimationUtils.loadAnimation( this, R.anim.popup_hide_down);
		
		// An empty dialog is set so HideBlocatWindow and UpdateTimeBlocat have an object to act on
		// before the first block arrives.
		dialog_blocat_window = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		comenzi = (LinearLayout) findViewById(R.id.linear);
        // The panel starts GONE with hidden true, the pairing ShowRequests keeps in step on every
        // change.
        comenzi.setVisibility(View.GONE);
        hidden = true;
		
        comanda_acceptata_layout = (RelativeLayout) findViewById(R.id.layoutComandaAcceptata);
        comanda_acceptata_layout.setVisibility(View.INVISIBLE);
        
        WEB_SERVICE_URL = getString(R.string.WEB_URL);
        TelephonyManager telephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // imei and WEB_SERVICE_URL are cached here for GetRequests; the other request builders
        // fetch both again on each call.
        imei = telephonyManager.getDeviceId();
	}
	
	private void initMessagesFromDispatch() {
		TimerTask TimerTaskMessagesFromDispatch = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                    	GetStatusRequest();
                    	if (!blocat) {
	                    	GetMessagesFromDispatchRequest();
                    	}
                    }
                });
            }
        };
        TimerMessagesFromDispatch = new Timer();
        // First run at once, then every 300000 ms, i.e. every 5 minutes. The status request always
        // goes out, so a block can be lifted; dispatch messages are fetched only while not
        // blocked.
        TimerMessagesFromDispatch.schedule(TimerTaskMessagesFromDispatch, 0, 300000);
	}
	
	private void initRequests() {
		TimerTaskRequests = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                    	if (!blocat) {
		            		GetRequests();
                    	}
                    }
                });
            }
        };
        TimerRequests = new Timer();
	    // First run at once, then every 2000 ms. While blocat is true no orders are polled, so
	    // none reach the driver until SetStatus or UpdateTimeBlocat clears it.
	    TimerRequests.schedule(TimerTaskRequests, 0, 2000);
	}
	
	private void initializeDialog2() {
	    // Shown before a retry loop starts; the loop or the matching Set method dismisses
	    // dialogGlobal when it ends.
	    dialogGlobal = ProgressDialog.show(this, "", getResources().getString(R.string.Loading), true);
	    dialogGlobal.show();
	}
	
	private void GetRequests() {
		// "0" is sent while liber_true is visible and "1" in every other state, including after
		// Dezactivate, which hides all status buttons.
		String status = "0";
		
		if (!IsFree()) {
			status = "1";
		}
		
		WebServiceMap webServiceTask = new WebServiceMap();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "get_requests"));
        nameValuePairs.add(new BasicNameValuePair("imei", imei));
        nameValuePairs.add(new BasicNameValuePair("versiune", getVersionName(this)));
        // Position, speed and app_active are sent only after a fix exists; the first polls carry
        // just action, imei, versiune and status.
        if (current_location != null) {
        	Double latitude = current_location.getLatitude();
        	Double longitude = current_location.getLongitude();
        	Float speed = current_location.getSpeed();
        	nameValuePairs.add(new BasicNameValuePair("latitude", latitude.toString()));
            nameValuePairs.add(new BasicNameValuePair("longitude", longitude.toString()));
        	nameValuePairs.add(new BasicNameValuePair("speed", speed.toString()));
        	// app_active reflects whether any process of this app is at foreground importance,
        	// which is not the same test as isInBackground, which follows only this activity's
        	// pause and resume.
        	if (!isAppForground()) {
        		nameValuePairs.add(new BasicNameValuePair("app_active", "0"));
        	}
        	else {
        		nameValuePairs.add(new BasicNameValuePair("app_active", "1"));
        	}
        }
        
        nameValuePairs.add(new BasicNameValuePair("status", status));
        webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs);
	}
	
	private void GetStatusRequest() {
		WEB_SERVICE_URL = getString(R.string.WEB_URL);
        TelephonyManager telephonyManager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        WebServiceMap webServiceTask = new WebServiceMap();
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "get_status"));
        nameValuePairs.add(new BasicNameValuePair("imei", imei));
        // Each request method creates a fresh WebServiceMap, since an AsyncTask can be executed
        // only once, and sets one flag on it before execute to pick the kind of request.
        webServiceTask.getStatus = true;
		webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs);
	}
	
	private void GetMessagesFromDispatchRequest() {
		WEB_SERVICE_URL = getString(R.string.WEB_URL);
        TelephonyManager telephonyManager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        WebServiceMap webServiceTask = new WebServiceMap();
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "getmessages"));
        nameValuePairs.add(new BasicNameValuePair("imei", imei));
        webServiceTask.getMessages = true;
		webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs);
	}
	
	public void ShowBlocatWindow(String result) {
        // A new dialog is built on each call; SetStatus calls this only while blocat_window was
        // false, so one block dialog is up at a time. It is not cancelable, so Back does not close
        // it.
        dialog_blocat_window = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog_blocat_window.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        dialog_blocat_window.setCancelable(false);
        dialog_blocat_window.setContentView(R.layout.dialog_blocat_window);
        
        JSONObject jObject_userdata;
        try {
        	
        	 // Expects the keys motiv and eta; if one is missing the JSONException is logged and
        	 // the dialog still shows with whatever text was set before the failure.
        	 jObject_userdata = new JSONObject(result);
        	 
        	 TextView tv = (TextView) dialog_blocat_window.findViewById(R.id.textView1);
             tv.setText(getResources().getString(R.string.Motiv)+"\n"+jObject_userdata.getString("motiv"));
             
             TextView tv2 = (TextView) dialog_blocat_window.findViewById(R.id.textView3);
             tv2.setText(getResources().getString(R.string.AuMaiRamas)+" "+jObject_userdata.getString("eta"));

         } catch (JSONException e) {
       	  e.printStackTrace();
         }

        dialog_blocat_window.show();
	}
	
	public void HideBlocatWindow() {
        dialog_blocat_window.dismiss();
	}
	
	public void UpdateTimeBlocat(String result) {
		JSONObject jObject_userdata;
		try {
        	
       	 	jObject_userdata = new JSONObject(result);
       	 	
       	 	// timp_ramas below 1.00, e.g. 0.5, clears both block flags and closes the dialog; a
       	 	// value such as 3 only refreshes the eta line.
       	 	if (jObject_userdata.getDouble("timp_ramas") < 1.00) {
	       		 blocat = false;
	       		 blocat_window = false;
	       		 dialog_blocat_window.dismiss();
        	}
       	 	else {
	       	 	TextView tv2 = (TextView) dialog_blocat_window.findViewById(R.id.textView3);
	            tv2.setText(getResources().getString(R.string.AuMaiRamas)+" "+jObject_userdata.getString("eta"));
        	}

        } catch (JSONException e) {
	       	  e.printStackTrace();
        }
	}
	
	public void SetStatus(String result) {
		
		// A response of "null", in any case, means no block; anything else is parsed as block JSON
		// by the methods below.
		if (!result.equalsIgnoreCase("null")) {
			blocat = true;
			
			if (!blocat_window) {
				blocat_window = true;  
				// The first block answer opens the dialog and at once applies the remaining time,
				// which closes it again when timp_ramas is already below 1.
				ShowBlocatWindow(result);
				UpdateTimeBlocat(result);
			 }
			 else {
				 // Update the remaining time, unblock once it has run out
				 UpdateTimeBlocat(result);
			 }
		}
		else {
			blocat = false;
			
			if (blocat_window) {
				blocat_window = false;
				HideBlocatWindow();
			}
		}
		
	}
	
	public void SetLiber(String response) {
		if (!response.equalsIgnoreCase(null)) {
			dialogGlobal.dismiss();
			receivedLiber1 = true;
			countdownTimerTaskLiber1.cancel();
			// Returns the screen to free: the accepted-order panel and both order buttons go,
			// liber_true shows so IsFree is true again, and freeze clears so ShowRequests may open
			// new orders.
			comanda_acceptata_layout.setVisibility(View.INVISIBLE);
			liber.setVisibility(View.INVISIBLE);
			ocupat.setVisibility(View.INVISIBLE);
			liber_true.setVisibility(View.VISIBLE);
			freeze = false;
			map.moveCamera(CameraUpdateFactory.zoomTo(18));
		} 
	}
	
	public void SetLiber2(String response) {
		if (!response.equalsIgnoreCase(null)) {
			dialogGlobal.dismiss();
			// This answers the "liber" request from SetToLiber2 and ends that retry loop.
			receivedLiber2 = true;
			countdownTimerTaskLiber2.cancel();
			// Leaves the busy state: ocupat hides and liber_true shows, so the next GetRequests
			// reports status "0".
			ocupat.setVisibility(View.INVISIBLE);
			liber_true.setVisibility(View.VISIBLE);
			freeze = false;
		}
	}
	
	public void SetOcupat(String response) {
		if (!response.equalsIgnoreCase(null)) {
			dialogGlobal.dismiss();
			// This answers the "ocupat" request from SetToOcupat. freeze stays true, so no new
			// orders are shown while busy.
			receivedOcupat = true;
			countdownTimerTaskOcupat.cancel();
			ocupat.setVisibility(View.VISIBLE);
			liber_true.setVisibility(View.INVISIBLE);
			freeze = true;
		}
	}
	
	public void DrawRoute(Double Latitudine, Double Longitudine) {
		// The route from the location fix is fetched off the main thread; onActivityResult calls
		// this only when current_location is set.
    	map.moveCamera(CameraUpdateFactory.zoomTo(18));
    	// A new task per call; it reads current_location as the route start off the main thread
    	// and draws the result on map in onPostExecute.
    	DownloadRouteTask routeTask = new DownloadRouteTask();
		routeTask.Latitudine = Latitudine;
	    routeTask.Longitudine = Longitudine;
	    routeTask.execute("");
	}
	
	private boolean IsFree() {
		// Free or busy is read from the screen: SetLiber, SetLiber2 and Activate show liber_true,
		// while accepting an order, SetOcupat and Dezactivate hide it.
		if (liber_true.getVisibility() == View.VISIBLE) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean isAppForground(){
		// Scans the running processes for one with this app's uid at IMPORTANCE_FOREGROUND and
		// returns false when none matches.
		ActivityManager mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		while(i.hasNext()){
		ActivityManager.RunningAppProcessInfo info = i.next();
		   if(info.uid == this.getApplicationInfo().uid && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
		       return true;
		   }
		}
		return false;
	}
	
	public void ShowMessage(String result) {
		
		// "null" means no message; otherwise the mesaj field is shown in a cancelable alert, and a
		// JSON error is only logged.
		if (!result.equalsIgnoreCase("null")) {
			 JSONObject jObject_userdata;
			 try {

	        	 jObject_userdata = new JSONObject(result);
	        	 
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		    	// set title
		    	alertDialogBuilder.setTitle(getResources().getString(R.string.MessageFromDispatch));
		    	
		    	// set dialog message
		    	alertDialogBuilder.setMessage(jObject_userdata.getString("mesaj"))
			    	.setCancelable(true)
			    	
			    	.setNegativeButton(getResources().getString(R.string.Close),new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog,int id) {
			    			dialog.cancel();
			    	    }
	    		});
		    	
		    		   
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			// show it
			alertDialog.show();

	        } catch (JSONException e) {
	       	  e.printStackTrace();
	        }
		}
		 
	}
	
	public void Dezactivate() {
		
		// With all three status buttons hidden, IsFree is false and GetRequests reports status "1"
		// until Activate shows liber_true again.
		liber.setVisibility(View.INVISIBLE);
		ocupat.setVisibility(View.INVISIBLE);
		liber_true.setVisibility(View.INVISIBLE);
		inactiv_button.setVisibility(View.VISIBLE);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    	// set title
    	alertDialogBuilder.setTitle(getResources().getString(R.string.MessageFromDispatch));
    	
    	// set dialog message
    	alertDialogBuilder
    		.setMessage(getResources().getString(R.string.ActivitySuspended))
    		.setCancelable(true)
    		
	    	.setNegativeButton(getResources().getString(R.string.Close),new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog,int id) {
	    			dialog.cancel();
	    	    }
    	});
    		   
		AlertDialog alertDialog = alertDialogBuilder.create();
			
		// show it
		alertDialog.show();
	}
	
	public void Activate() {
		
		// Puts the driver back in the free state; freeze and the accepted-order panel are left as
		// they are.
		inactiv_button.setVisibility(View.INVISIBLE);
		liber.setVisibility(View.INVISIBLE);
		ocupat.setVisibility(View.INVISIBLE);
		liber_true.setVisibility(View.VISIBLE);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    	// set title
    	alertDialogBuilder.setTitle(getResources().getString(R.string.MessageFromDispatch));
    	
    	// set dialog message
    	alertDialogBuilder
    		.setMessage(getResources().getString(R.string.ActivityEnabled))
    		.setCancelable(true)
    		 
    		
	    	.setNegativeButton(getResources().getString(R.string.Close),new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog,int id) {
	    			dialog.cancel();
	    	    }
    	});
    		   
		AlertDialog alertDialog = alertDialogBuilder.create();
			
		// show it
		alertDialog.show();
	}
	
	private void StartSound() {
		// Picks the sound the same way as MakeSound but has no repeat check and posts no
		// notification.
		int alarma = R.raw.alarm;
    	
    	if (LoadPreferences("alarma") != null) {
    		if (LoadPreferences("alarma").equalsIgnoreCase("1")) {
    			alarma = R.raw.alarm;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("2")) {
    			alarma = R.raw.alarm2;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("3")) {
    			alarma = R.raw.alarm3;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("4")) {
    			alarma = R.raw.alarm4;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("5")) {
    			alarma = R.raw.alarm5;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("6")) {
    			alarma = R.raw.alarm6;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("7")) {
    			alarma = R.raw.alarm7;
    		}
    		if (LoadPreferences("alarma").equalsIgnoreCase("8")) {
    			alarma = R.raw.alarm8;
    		}
    	}
    	
		MediaPlayer mp = MediaPlayer.create(Map.this, alarma);
		mp.setVolume(1, 1);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
	}
	
	public void ShowRequests(String result) {
		
		
			// Orders are handled only while no order flow is in progress; the frozen case is the
			// else branch at the end.
			if (!freeze) {
				JSONObject jObject_userdata;
		        try {
		       	  jObject_userdata = new JSONObject(result);
		       	  // total is compared as text: "0" goes to the outer else, which hides the panel;
		       	  // e.g. "3" shows the panel with "3 " followed by the WaitingOrders string.
		       	  if (!jObject_userdata.getString("total").equalsIgnoreCase("0")) {
			       	  if (jObject_userdata.getString("total").equalsIgnoreCase("0")) {
						if (!hidden) {
							hidden = true;
							animHide = AnimationUtils.loadAnimation( this, R.anim.popup_hide_down);
						    comenzi.startAnimation(animHide);
						    comenzi.setVisibility(View.GONE);
						}
					}
					else {
						if (hidden) {
							hidden = false;
							comenzi.setVisibility(View.VISIBLE);
							comenzi.startAnimation(animShow);
						}
					}
			       	  
			          TextView tv = (TextView) findViewById(R.id.textView1);
			          tv.setText(jObject_userdata.getString("total")+" "+getResources().getString(R.string.WaitingOrders));
			          
			          
			          // In the background nothing is opened: the order is stored for onResume and
			          // announced, and freeze stays false, so each poll repeats this until the
			          // driver returns, with MakeSound staying silent for the same rid.
			          if (isInBackground && !freeze) {
			        	  String id = jObject_userdata.getString("rid");
			        	  // onResume reopens ShowRequest from these once the driver is back.
			        	  SavePreferences("NotId", jObject_userdata.getString("id"));
			        	  SavePreferences("NotNumeClient", jObject_userdata.getString("first_name"));
			        	  SavePreferences("NotAdresa", jObject_userdata.getString("street"));
			        	  SavePreferences("NotAdresaNr", jObject_userdata.getString("street_no"));
			        	  SavePreferences("NotCladire", jObject_userdata.getString("building"));
			        	  SavePreferences("NotDetalii", jObject_userdata.getString("details"));
			        	  SavePreferences("NotDistanta", jObject_userdata.getString("distanta_reala"));
			        	  SavePreferences("NotTimp", jObject_userdata.getString("timp_real"));
			        	  MakeSound(id);
			          }
			          else {
			        	  // The lock held so far gives way to this one; after a logout none is held.
			        	  if (wl.isHeld()) wl.release();
			        	  // A full wake lock is taken while the incoming order is shown;
			        	  // onActivityResult swaps it back to a dim lock when ShowRequest returns.
			        	  wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK,"My Tag");
			    		  wl.acquire();
			        	  // Set before starting ShowRequest so the next 2 s poll does not open a
			        	  // second copy.
			        	  freeze = true;
			        	  meniu.setVisibility(View.INVISIBLE);
			        	  
			        	  Intent i = new Intent(Map.this,ShowRequest.class);
			        	  i.putExtra("NumeClient", jObject_userdata.getString("first_name"));
					   	  i.putExtra("Adresa", jObject_userdata.getString("street"));
						  i.putExtra("AdresaNr", jObject_userdata.getString("street_no"));
						  i.putExtra("Cladire", jObject_userdata.getString("building"));
						  i.putExtra("Detalii", jObject_userdata.getString("details"));
						  i.putExtra("Distanta", jObject_userdata.getString("distanta_reala"));
						  i.putExtra("Timp", jObject_userdata.getString("timp_real"));
						  i.putExtra("Id", jObject_userdata.getString("id"));
						  startActivityForResult(i, MY_REQUEST_CODE);
			         }
		       	  }
		       	  else {
		       		  if (!hidden) {
							hidden = true;
							comenzi.startAnimation(animHide);
						    comenzi.setVisibility(View.GONE);
						}
		       	  }
		        } catch (JSONException e) {
		       	  e.printStackTrace();
		        }
	        }
			// While frozen the waiting-orders panel is hidden.
			else if (!hidden) {
				hidden = true;
				comenzi.startAnimation(animHide);
			    comenzi.setVisibility(View.GONE);
			}
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent pData) {
		
		if (requestCode == MY_REQUEST_CODE) {
			// Whatever ShowRequest returned, the full lock taken in ShowRequests is replaced by a
			// dim one.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (wl.isHeld()) wl.release();
	        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			wl.acquire();
			if (resultCode == RESULT_OK) {
        		// Accepted: ShowWaiting receives the order Id and minutes, and freeze stays true
        		// through the waiting step.
        		meniu.setVisibility(View.INVISIBLE);
        		Intent i = new Intent(this, ShowWaiting.class);
        		i.putExtra("Id", pData.getExtras().getString("Id"));
        		i.putExtra("minutes", pData.getExtras().getString("minutes"));
        		startActivityForResult(i, MY_WAITING_CODE);
			}
			// Not accepted: RequestCanceled shows the indicativ and freeze clears, so polling can
			// offer the next order.
			if (resultCode == RESULT_CANCELED) {
        		Intent i = new Intent(this, RequestCanceled.class);
        		i.putExtra("indicativ", pData.getExtras().getString("indicativ"));
        		startActivity(i);
        		meniu.setVisibility(View.VISIBLE);
        		freeze = false;
			}
		}
		if (requestCode == MY_WAITING_CODE) {
			if (resultCode == RESULT_CANCELED) {
				// Back on ShowWaiting gives no data: the driver left the order and only polling
				// resumes.
				if (pData != null) {
					Log.d("RaspunsFane", "Indicativ: "+pData.getExtras().getString("indicativ"));
	        		Intent i = new Intent(this, RequestCanceled.class);
	        		i.putExtra("indicativ", pData.getExtras().getString("indicativ"));
	        		startActivity(i);
				}
        		meniu.setVisibility(View.VISIBLE);
        		freeze = false;
			}
			if (resultCode == RESULT_OK) {
				meniu.setVisibility(View.INVISIBLE);
				// Cleared so the new countdown is not stopped at its first tick by a cancel_timer
				// left true by an earlier SetToLiber1.
				cancel_timer = false;
				TextView nume_client = (TextView) findViewById(R.id.numeClient);
				nume_client.setText(pData.getExtras().getString("NumeClient"));
				// Builds one line from optional parts, skipping null or empty ones; e.g. Adresa
				// "Main St", AdresaNr "5", Cladire "" and Detalii "gate" give "Main St, nr. 5,
				// gate".
				String Adresa = "";
				from_web = pData.getStringExtra("from_web");
				if (pData.getStringExtra("Adresa") != null) {
					Adresa = pData.getStringExtra("Adresa");
				}
				if (pData.getStringExtra("AdresaNr") != null && pData.getStringExtra("AdresaNr").length()>0) {
					Adresa += ", nr. "+pData.getStringExtra("AdresaNr");
				}
				if (pData.getStringExtra("Cladire") != null && pData.getStringExtra("Cladire").length()>0) {
					Adresa += ", bloc "+pData.getStringExtra("Cladire");
				}
				if (pData.getStringExtra("Detalii") != null && pData.getStringExtra("Detalii").length()>0) {
					Adresa += ", "+pData.getStringExtra("Detalii");
				}
				TextView adresa = (TextView) findViewById(R.id.adresa);
				adresa.setText(Adresa);
				comanda_acceptata_layout.setVisibility(View.VISIBLE);
				liber.setVisibility(View.VISIBLE);
				liber.setText(getResources().getString(R.string.OnDuty));
				ocupat.setVisibility(View.INVISIBLE);
				liber_true.setVisibility(View.INVISIBLE);
				
				Button navigatie = (Button) findViewById(R.id.buttonNavigatie);
				navigatie.setVisibility(View.VISIBLE);
				
				// ETA is in minutes with default 0. Trace for 5: minutes_all_t is 4 and seconds_t
				// 59; the first tick runs at once and shows 04:58, and when seconds_t reaches 0
				// with minutes left it rolls to 59 with one minute less, so 04:01 is followed by
				// 03:59.
				Integer eta = pData.getIntExtra("ETA", 0);
				eta_tv = (TextView) findViewById(R.id.textView2);
				
				minutes_all_t = 0;
    			seconds_all_t = 0;
    			seconds_t = 59;
    			try {
    				minutes_all_t = (eta-1);
    		    	seconds_all_t = (minutes_all_t*60)+60;
    		    	
    		    	Log.d("Timp", "Minute:"+minutes_all_t+", Secunde:"+seconds_all_t);
    		    	TimerTask countdownTask_t = new TimerTask() {
    		            @Override
    		            public void run() {
    		                runOnUiThread(new Runnable() {
    		                    public void run() {
    		                    	// seconds_all_t counts down and is logged, but the display
    		                    	// uses only minutes_all_t and seconds_t.
    		                    	seconds_t--;
    		                    	seconds_all_t--;
    		                    	
    		                    	// cancel_timer is set by SetToLiber1 and DoLogout. cancel() only
    		                    	// prevents later runs, so the rest of this tick still executes.
    		                    	if (cancel_timer) cancel();
    		                    	
    		                    	
    		                    	Log.d("Timp", "Minute:"+minutes_all_t+", Secunde:"+seconds_all_t);
    		                    	
    		                    	// Roll over to the next minute unless the countdown has reached zero
    		                    	if (seconds_t == 0 && minutes_all_t != 0) {
    		                    		seconds_t = 59;
    		                    		minutes_all_t = minutes_all_t-1;
    		                    	}
    		                    	
    		                    	
    		                    	// Zero padding per field: 3 minutes and 7 seconds show as
    		                    	// 03:07.
    		                    	if (seconds_t < 10) {
    		                    		add_seconds = "0";
    		                    	}
    		                    	else {
    		                    		add_seconds = "";
    		                    	}
    		                    	
    		                    	if (minutes_all_t < 10) {
    		                    		add_minutes = "0";
    		                    	}
    		                    	else {
    		                    		add_minutes = "";
    		                    	}
    		                    	
    		                    	// Even values of seconds_t trigger CheckMessages, i.e. every
    		                    	// second tick, about every 2 s, for as long as the Timer runs.
    		                    	if (seconds_t % 2 == 0) {
    		                    		CheckMessages();
    			            		}
    		                    	
    		                    	// At minutes 0 the display ends at 00:00: the next tick makes
    		                    	// seconds_t -1, both tests fail and the text stays, while the
    		                    	// Timer keeps ticking until cancel_timer is set.
    		                    	if (seconds_t >= 0 || minutes_all_t != 0) {
    		                    		eta_tv.setText(add_minutes+minutes_all_t.toString()+":"+add_seconds+seconds_t.toString());
    		                    	}
    		                    }
    		                });
    		            }
    		        };
    		        // The Timer is a local, so only the cancel_timer flag can stop it.
    		        Timer countdownTimer_t = new Timer();
    				countdownTimer_t.schedule(countdownTask_t, 0, 1000);
    			}
    			catch (NumberFormatException e) {
    				Log.d("Error:", e.toString());
    			}
				
				// Without a fix there is no route start, so the navigation button is hidden and no
				// route or marker is drawn.
				if (current_location == null) {
					navigatie.setVisibility(View.GONE);
				}
				else {
					DrawRoute(pData.getExtras().getDouble("Latitudine"), pData.getExtras().getDouble("Longitudine"));
					ShowMan(pData.getExtras().getDouble("Latitudine"), pData.getExtras().getDouble("Longitudine"));
					
					final Double d_lat = pData.getExtras().getDouble("Latitudine");
					final Double d_lon = pData.getExtras().getDouble("Longitudine");
					
			    	navigatie.setOnClickListener(new View.OnClickListener() 
	        		{
	        		    public void onClick(View view)
	        		    {
	        		    	// Opens a google.navigation intent with the client position as
	        		    	// destination, in the form q=latitude,longitude.
	        		    	Intent navigation = new Intent(Intent.ACTION_VIEW, 
	        		                Uri.parse( 
        		                    "google.navigation:q="+String.valueOf(d_lat)+","+String.valueOf(d_lon))); 
	        		    	startActivity(navigation);
	        		    }
	        		});
				}
			}
			
		}
		if (requestCode == MY_REQUEST_LOADED_CODE) {
			if (resultCode == RESULT_CANCELED) {
				// A cancel from that screen unfreezes polling and brings the menu back.
				freeze = false;
				meniu.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a label item showing the version; it has no id, so onOptionsItemSelected reaches no
		// case for it.
		menu.add(getResources().getString(R.string.Version)+" "+Map.getVersionName(this));
		
		getMenuInflater().inflate(R.menu.meniu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public void CheckMessages() {
		String WEB_SERVICE_URL = getString(R.string.WEB_URL);
        TelephonyManager telephonyManager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        WebServiceMap webServiceTask = new WebServiceMap();
        
        // Called from the ETA countdown every two ticks; the request carries only imei and action.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("imei", imei));
        nameValuePairs.add(new BasicNameValuePair("action", "check_client_messages"));
        webServiceTask.check_messages = true;
		webServiceTask.execute(WEB_SERVICE_URL, this, nameValuePairs);
	}
	
	public void ShowMessages(String result) {
		
		// An empty result means no new message. Any open info or reply dialog is dismissed first
		// so only one message dialog is up.
		if (result.length()>0) {
			if (dialog_info.isShowing()) {
				dialog_info.dismiss();
			}
			if (dialog_raspuns.isShowing()) {
				dialog_raspuns.dismiss();
			}
			
			Log.d("Result", result);
			
			// Rebuilt for every message and not cancelable, so it closes only through its buttons.
			dialog_raspuns = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	        dialog_raspuns.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	        dialog_raspuns.setCancelable(false);
	        dialog_raspuns.setContentView(R.layout.dialog_mesaj_de_la_sofer);
	        
	        dialog_raspuns.show();
	        
	        TextView tv = (TextView) dialog_raspuns.findViewById(R.id.tv);
	        tv.setText(getResources().getString(R.string.MessageFromClient)+result);
	        
	        Button btnCancel = (Button) dialog_raspuns.findViewById(R.id.btncancel);
	        btnCancel.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View view)
	            {
	                dialog_raspuns.dismiss();
	            }
	        });
	        
	        Button btnRaspunde = (Button) dialog_raspuns.findViewById(R.id.btntrimite);
	        btnRaspunde.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View view)
	            {
	            	dialog_raspuns.dismiss();
	            	dialog_mesaj.show();
	            }
	        });
	        
	        // For this exact text the reply and close buttons are hidden and the text is enlarged;
	        // since the dialog is not cancelable, buttonAnuleazaComanda is the wired way out.
	        if (result.equalsIgnoreCase("Doresc anularea comenzii")) {
	        	btnRaspunde.setVisibility(View.GONE);
	        	btnCancel.setVisibility(View.GONE);
	        	tv.setTextSize(24);
	        }
	        
	        Button btnAnuleazaComanda = (Button) dialog_raspuns.findViewById(R.id.buttonAnuleazaComanda);
	        btnAnuleazaComanda.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View view)
	            {
	            	dialog_raspuns.dismiss();
	            	// AnuleazaComanda sends the cancel request; AnuleazaComandaRaspuns then frees
	            	// the driver through SetToLiber1.
	            	AnuleazaComanda();
	            }
	        });
		}
		
	}
	
	public void AnuleazaComanda() {
		String WEB_SERVICE_URL = getString(R.string.WEB_URL);
        TelephonyManager telephonyManager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        WebServiceMap webServiceTask = new WebServiceMap();
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("imei", imei));
        nameValuePairs.add(new BasicNameValuePair("action", "anuleaza_comanda_la_cerere"));
        webServiceTask.anuleaza_comanda = true;
		webServiceTask.execute(WEB_SERVICE_URL, Map.this, nameValuePairs);
	}
	
	public void AnuleazaComandaRaspuns(String response) {
		// The answer text is not checked: any response frees the driver through SetToLiber1.
		SetToLiber1();
	}
	
	/**
	 * Returns the versionName, or "0" if the package cannot be found.
	 */
	public static String getVersionName(Context context)  
    {  
        PackageManager pm = context.getPackageManager();  
        String sName = "0";  
        try   
        {  
        	PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
            sName = pi.versionName;  
        }  
        catch (PackageManager.NameNotFoundException ex)   
        {  
        }       
        return sName;  
    } 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	      // Each case opens its screen; every item, matched or not, is reported handled by
	      // returning true.
	      switch (item.getItemId()) {
	      case R.id.action_comenzi_vechi:
	         StartComenziVechi();
	         break;
	      case R.id.action_statii:
	         StartStatii();
	         break;
	      case R.id.action_schimbat_sunet:
	         StartChangeSound();
	         break;
	      case R.id.action_inchide:
	         StartInchide();
	         break;
	      }
	      return true;
	}
	
	public void ShowMan(Double lat, Double lng) {
		// Markers are only added here and none are removed in this class, so each accepted order
		// with a fix leaves one on the map.
		map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)));
	}
	
	public void SetToLiber1() {
		// Hides navigation, shows the menu and a progress dialog, and stops the ETA countdown
		// through cancel_timer before the retry loop begins.
		Button navigatie = (Button) findViewById(R.id.buttonNavigatie);
		navigatie.setVisibility(View.GONE);
		meniu.setVisibility(View.VISIBLE);
		initializeDialog2();
		
		cancel_timer = true;
		
		TotalSecondsLiber1 = 0;
		receivedLiber1 = false;
		// Retry loop: a tick at once and then every 3000 ms sends the request while receivedLiber1
		// is false. SetLiber sets the flag and cancels the task; with no answer, the sixth tick,
		// about 15 s in, cancels, dismisses and opens ShowNetErrorLiber1.
		countdownTimerTaskLiber1 = new TimerTask() {
			
			@Override
			public void run() {
				
				runOnUiThread(new Runnable() {
                    public void run() {
		
								TotalSecondsLiber1++;
				
								if (TotalSecondsLiber1 > 5) {
									// cancel() is TimerTask.cancel of the enclosing task, since
									// Runnable has no such method; it stops later ticks but the
									// rest of this tick still runs.
									cancel();
									dialogGlobal.dismiss();
									ShowNetErrorLiber1();
								}
				
								if (receivedLiber1) {
									cancel();
									dialogGlobal.dismiss();
								}
				
								if (!receivedLiber1) {
								
									WEB_SERVICE_URL = getString(R.string.WEB_URL);
					    	        TelephonyManager telephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					    	        String imei = telephonyManager.getDeviceId();
					    	        WebServiceMap webServiceTask = new WebServiceMap();
					    	        
					    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    	        nameValuePairs.add(new BasicNameValuePair("action", "liber"));
					    	        nameValuePairs.add(new BasicNameValuePair("imei", imei));
					    	        webServiceTask.setLiber = true;
					    	        webServiceTask.execute(WEB_SERVICE_URL, Map.this, nameValuePairs);
								}
				}
                });
            }
		};
		
		countdownTimerLiber1 = new Timer();
		countdownTimerLiber1.schedule(countdownTimerTaskLiber1, 0, 3000);
	}
	
	public void ShowNetErrorLiber1() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.NoInternetConnection));
        builder.setTitle(getResources().getString(R.string.Error));
        // Retry starts a fresh loop through SetToLiber1, which resets the tick count and
        // receivedLiber1; Close only dismisses.
        builder.setPositiveButton(getResources().getString(R.string.Retry), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	 dialog.cancel();
                	 SetToLiber1();
                 }
        });
        builder.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });

        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	public void SetToOcupat() {
		// Unlike SetToLiber1, this leaves cancel_timer alone, so a running ETA countdown keeps
		// ticking.
		Button navigatie = (Button) findViewById(R.id.buttonNavigatie);
		navigatie.setVisibility(View.GONE);
		meniu.setVisibility(View.VISIBLE);
		Log.d("InfoDriverTaxi", "Am apasat liber");
		initializeDialog2();
		
		receivedOcupat = false;
    	TotalSecondsOcupat = 0;
    	// Same retry loop as SetToLiber1, but it sends "ocupat"; SetOcupat sets receivedOcupat.
    	countdownTimerTaskOcupat = new TimerTask() {
			
			@Override
			public void run() {
				
				runOnUiThread(new Runnable() {
                    public void run() {
						TotalSecondsOcupat++;
		
						if (TotalSecondsOcupat > 5) {
							cancel();
							dialogGlobal.dismiss();
							ShowNetErrorOcupat();
						}
		
						if (receivedOcupat) {
							cancel();
							dialogGlobal.dismiss();
						}
		
						if (!receivedOcupat) {
						
				 	        WEB_SERVICE_URL = getString(R.string.WEB_URL);
				 	        TelephonyManager telephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				 	        String imei = telephonyManager.getDeviceId();
				 	        WebServiceMap webServiceTask = new WebServiceMap();
				 	        
				 	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				 	        nameValuePairs.add(new BasicNameValuePair("action", "ocupat"));
				 	        nameValuePairs.add(new BasicNameValuePair("imei", imei));
				 	        webServiceTask.setOcupat = true;
				 	        webServiceTask.execute(WEB_SERVICE_URL, Map.this, nameValuePairs);
						}
                    }
                });
            }
		};
		
		countdownTimerOcupat = new Timer();
		countdownTimerOcupat.schedule(countdownTimerTaskOcupat, 0, 3000);
	}
	
	public void ShowNetErrorOcupat() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.NoInternetConnection));
        builder.setTitle(getResources().getString(R.string.Error));
        // Retry reruns SetToOcupat, which resets receivedOcupat and the tick count before sending
        // again.
        builder.setPositiveButton(getResources().getString(R.string.Retry), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	 dialog.cancel();
                	 SetToOcupat();
                 }
        });
        builder.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });

        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	public void SetToLiber2() {
		// Like SetToOcupat, this does not touch cancel_timer.
		Button navigatie = (Button) findViewById(R.id.buttonNavigatie);
		navigatie.setVisibility(View.GONE);
		initializeDialog2();
		meniu.setVisibility(View.VISIBLE);
		TotalSecondsLiber2 = 0;
    	receivedLiber2 = false;	
    	
    	// Same retry loop, sending "liber" with setLiber2; SetLiber2 sets receivedLiber2.
    	countdownTimerTaskLiber2 = new TimerTask() {
			
			@Override
			public void run() {
				
				runOnUiThread(new Runnable() {
                    public void run() {
		    	
						TotalSecondsLiber2++;
		       
						if (TotalSecondsLiber2 > 5) {
							cancel();
							dialogGlobal.dismiss();
							ShowNetErrorLiber2();
						}
		       
						if (receivedLiber2) {
							cancel();
							dialogGlobal.dismiss();
						}
		       
						if (!receivedLiber2) {
							WEB_SERVICE_URL = getString(R.string.WEB_URL);
							TelephonyManager telephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
							String imei = telephonyManager.getDeviceId();
							WebServiceMap webServiceTask = new WebServiceMap();
        
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("action", "liber"));
							nameValuePairs.add(new BasicNameValuePair("imei", imei));
							webServiceTask.setLiber2 = true;
							webServiceTask.execute(WEB_SERVICE_URL, Map.this, nameValuePairs);
						}
                    }
                });
            }
		};
		
		countdownTimerLiber2 = new Timer();
		countdownTimerLiber2.schedule(countdownTimerTaskLiber2, 0, 3000);
	}
	
	public void ShowNetErrorLiber2() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.NoInternetConnection));
        builder.setTitle(getResources().getString(R.string.Error));
        // Retry reruns SetToLiber2 with a fresh counter and flag; Close only dismisses.
        builder.setPositiveButton(getResources().getString(R.string.Retry), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	 dialog.cancel();
                	 SetToLiber2();
                 }
        });
        builder.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });

        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * These screens are opened with startActivity, not for a result, so onActivityResult never
	 * sees their return.
	 */
	public void StartComenziVechi() {
		Intent i = new Intent(this, ComenziVechi.class);
		startActivity(i);
	}
	
	public void StartChangeSound() {
		Intent i = new Intent(this, ChangeSound.class);
		startActivity(i);
	}
	
	public void StartReportAProblem() {
		Intent i = new Intent(this, ReportAProblem.class);
		startActivity(i);
	}
	
	public void StartStatii() {
		Intent i = new Intent(this, Statii.class);
		startActivity(i);
	}
	
	public void StartInchide() {
		// Closing the app goes through a logout with the server; nothing closes until DoLogout
		// receives "ok".
		TryConnectionInchide();
	}
	
	private void TryConnectionInchide() {
		initializeDialog();
		
		// Same retry loop as SetToLiber1 with action logout; DoLogout sets receivedInchide and
		// cancels the task.
		TotalSecondsInchide = 0;
		receivedInchide = false;
		countdownTimerTaskInchide = new TimerTask() {
			
			@Override
			public void run() {
				
				runOnUiThread(new Runnable() {
                    public void run() {
		    	
						TotalSecondsInchide++;

						if (TotalSecondsInchide > 5) {
							cancel();
							dialogGlobal.dismiss();
							ShowNetErrorInchide();
						}

						if (receivedInchide) {
							cancel();
							dialogGlobal.dismiss();
						}

						if (!receivedInchide) {

							WEB_SERVICE_URL = getString(R.string.WEB_URL);
							TelephonyManager telephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				            String imei = telephonyManager.getDeviceId();
				            WebServiceMap webServiceTask = new WebServiceMap();
				            
				            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				            nameValuePairs.add(new BasicNameValuePair("action", "logout"));
				            nameValuePairs.add(new BasicNameValuePair("imei", imei));
				            webServiceTask.DoLogout = true;
							webServiceTask.execute(WEB_SERVICE_URL, Map.this, nameValuePairs);
						}
                    }
                });
            }
		};
		
		countdownTimerInchide = new Timer();
		countdownTimerInchide.schedule(countdownTimerTaskInchide, 0, 3000);
	}
	

	public void ShowNetErrorInchide() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.NoInternetConnection));
        builder.setTitle(getResources().getString(R.string.Error));
        builder.setPositiveButton(getResources().getString(R.string.Retry), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	 dialog.cancel();
                	 TryConnectionInchide();
                 }
        });
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        });

        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	private void initializeDialog() {
	    dialogGlobal = ProgressDialog.show(this, "", getResources().getString(R.string.Loading), true);
	    dialogGlobal.show();
	}
	
	public void DoLogout(String result) {
		// Only "ok", in any case, logs out; any other answer leaves the loop retrying until
		// ShowNetErrorInchide appears.
		if (result.equalsIgnoreCase("ok")) {
			dialogGlobal.dismiss();
			receivedInchide = true;
			countdownTimerTaskInchide.cancel();
			wl.release();
			if (gps_enabled) {
		        	lm_Gps.removeUpdates(this);
			}
			// inactiv makes every later onResume close Map at once; online is stored as the text
			// "false".
			SavePreferences("inactiv", "1");
			SavePreferences("online", "false");
			// finish() only schedules the close, so the timer cancels and the jump to the home
			// screen below still run in this call.
			Map.this.finish();
			TimerRequests.cancel();
            TimerTaskRequests.cancel();
            TimerMessagesFromDispatch.cancel();
            cancel_timer = true;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
		
		
	@Override
	public void onBackPressed() {
	    // Back goes to the home screen instead of finishing, so Map keeps its timers and location
	    // updates running behind other apps.
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}
	
	
	private void initNotification()
	{
		// Uses notification id 1, the same as MakeSound, so one replaces the other; tapping it
		// opens Map.
		Notification notification = new Notification(R.drawable.ic_launcher,
		         getResources().getString(R.string.app_name), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent resultIntent = new Intent(Map.this, Map.class);
        PendingIntent pi = PendingIntent.getActivity(Map.this, 0,
        		resultIntent, 0);
        
        notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name),
        		getResources().getString(R.string.WaitOrders), pi);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(1, notification);
	}
	
	// Geopoint parameters
		private Route directions(GeoPoint start, GeoPoint dest){
			// GeoPoint holds microdegrees; dividing by 1000000 turns e.g. 12345678 back into
			// 12.345678. The (int)(x*1E6) cast in DownloadRouteTask truncates, so 12.3456789
			// arrives here as 12.345678.
			String jsonURL = "http://maps.googleapis.com/maps/api/directions/json?";
			StringBuffer sBuf = new StringBuffer(jsonURL);
			sBuf.append("origin=");
			sBuf.append((double)start.getLatitudeE6()/1000000);
			sBuf.append(',');
			sBuf.append((double)start.getLongitudeE6()/1000000);
			sBuf.append("&destination=");
			sBuf.append((double)dest.getLatitudeE6()/1000000);
			sBuf.append(',');
			sBuf.append((double)dest.getLongitudeE6()/1000000);
			sBuf.append("&sensor=true&mode=driving");
			Log.d("URL", sBuf.toString());
			// Parsing fetches the route over the network, so this runs off the main thread, as in
			// DownloadRouteTask.
			Parser parser = new GoogleParser(sBuf.toString());
			Route r = parser.parse();
			return r;
		}
		
		

	@Override
	public void onLocationChanged(Location location) {
		if (location != null)
		{
			// The icon switches once, on the first fix from the gps provider; am_activat_gps keeps
			// later fixes from repeating it.
			if (!am_activat_gps && location.getProvider().equalsIgnoreCase("gps"))
			{
				ImageView iv = (ImageView) findViewById(R.id.imageView1);
				iv.setImageResource(R.drawable.gps_on);
				am_activat_gps = true;
			}
			// Later GetRequests calls send this fix, and DownloadRouteTask reads it as the route
			// start.
			current_location = location;

			LatLng CURRENT_POINT = new LatLng(location.getLatitude(), location.getLongitude());
			CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(CURRENT_POINT)          // Sets the center of the map to the user's location
			.zoom(18)                       // Sets the zoom
			.bearing(location.getBearing()) // Turns the camera to the direction of travel
			.build();                       // Creates a CameraPosition from the builder
			// Once the map is ready, the camera follows every fix at zoom 18, turned to the
			// direction of travel, over 1000 ms.
			if (map != null) map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);

		}
		
	}

	/**
	 * Provider changes are ignored; gps_enabled is read only once, in initLocation.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	private class DownloadRouteTask extends AsyncTask<String, Void, Route> {
		/**
		 * Destination set by DrawRoute before execute; the start comes from current_location when
		 * doInBackground runs.
		 */
		private Double Latitudine;
		private Double Longitudine;

	     protected Route doInBackground(String... params) {
	    	 
	    	 Route route = null;
	    	 
	    	 try {
	    	 
		    	// Any exception from the conversion or the fetch is caught and logged, and route
		    	// is returned as null.
		    	Double start_lat = current_location.getLatitude();
		    	Double start_lon = current_location.getLongitude();
		    	Double stop_lon = Longitudine;
		    	Double stop_lat = Latitudine;
	    	 
		    	route = directions(new GeoPoint((int) (start_lat*1E6), (int) (start_lon*1E6)), new GeoPoint((int) (stop_lat*1E6), (int) (stop_lon*1E6)));
	    	 
	    	 } catch (Exception e) {
	    		 e.printStackTrace();
	    	 }
	    	 
	    	 return route;
	     }

	     protected void onPostExecute(Route result) {
	    	 
	    	 // Builds a blue overlay from the result and draws it on map on the main thread.
	    	 routeOverlay = new RouteOverlay(result, Color.BLUE);
	    	 routeOverlay.draw(map);
	    	 
	     }
	 }

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onSensorChanged(SensorEvent event) {
		
	}
	
	public void ShowNoNetError() {
		
		// A one-button error alert with no retry, unlike the ShowNetError dialogs of the retry
		// loops.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.NoInternetConnection));
        builder.setTitle(getResources().getString(R.string.Error));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	 dialog.dismiss();
                 }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	public void CloseMessageWindow(String result) {
		// Closes the compose dialog and replaces dialog_info with the sent confirmation;
		// ShowMessages dismisses it if a client message arrives while it is open. result is only
		// logged.
		dialog_mesaj.dismiss();
		Log.d("Result", result);
		
		dialog_info = new Dialog(Map.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog_info.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog_info.setCancelable(true);
        dialog_info.setContentView(R.layout.dialog_mesaj_trimis);
        dialog_info.show();
        Button btnCancel = (Button) dialog_info.findViewById(R.id.btncancel);
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view)
            {
                dialog_info.dismiss();
            }
        });
	}
	
	private void SavePreferences(String key, String value){
		  // Writes to the private USER file with commit, which writes synchronously, so
		  // LoadPreferences sees the value right after.
		  SharedPreferences sharedPreferences = getSharedPreferences("USER", MODE_PRIVATE);
		  SharedPreferences.Editor editor = sharedPreferences.edit();
		  editor.putString(key, value);
		  editor.commit();
		 }
	
	private String LoadPreferences(String key){
		  SharedPreferences sharedPreferences = getSharedPreferences("USER", MODE_PRIVATE);
		  // Returns null for a key never written; callers treat null as unset, e.g. inactiv and
		  // NotId in onResume and alarma in MakeSound.
		  return sharedPreferences.getString(key, null);
		}
}
