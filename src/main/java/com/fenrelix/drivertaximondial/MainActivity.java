package com.fenrelix.drivertaximondial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. It clears the "inactiv" that DoLogout stores, which would make Map close at once,
 * marks the driver online and opens Map.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSharedPreferences("USER", MODE_PRIVATE).edit().remove("inactiv").putString("online", "true").commit();
		startActivity(new Intent(this, Map.class));
		finish();
	}
}
