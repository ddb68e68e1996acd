package com.fenrelix.drivertaximondial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Says why an order ended without being taken, from the extra "indicativ": "x" the time to answer
 * ran out, "y" the driver refused, "0" the order was cancelled, "null" dispatch did not give it in
 * time, and any other value is the number of the car that got it.
 */
public class RequestCanceled extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_canceled);
		String indicativ = getIntent().getStringExtra("indicativ");
		String motiv;
		if ("x".equals(indicativ)) {
			motiv = getString(R.string.TimpExpirat);
		} else if ("y".equals(indicativ)) {
			motiv = getString(R.string.AtiRefuzat);
		} else if ("0".equals(indicativ)) {
			motiv = getString(R.string.ComandaAnulata);
		} else if ("null".equals(indicativ)) {
			motiv = getString(R.string.DispeceratNuAdat);
		} else {
			motiv = getString(R.string.ComandaLaMasina) + " " + indicativ;
		}
		((TextView) findViewById(R.id.motiv)).setText(motiv);
		findViewById(R.id.inchide).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
}
