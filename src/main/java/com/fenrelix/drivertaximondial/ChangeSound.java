/*
 * SUNETE and BUTOANE are matched by index: the listener on the n-th button stores n + 1 and plays
 * the n-th sound.
 */
package com.fenrelix.drivertaximondial;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

/**
 * The eight alarms. Choosing one stores "1" to "8" under "alarma", the key that MakeSound,
 * StartSound and ShowRequest read, and plays it once.
 */
public class ChangeSound extends Activity {
	/**
	 * Must stay the same length as BUTOANE and in the same order.
	 */
	private static final int[] SUNETE = { R.raw.alarm, R.raw.alarm2, R.raw.alarm3, R.raw.alarm4,
			R.raw.alarm5, R.raw.alarm6, R.raw.alarm7, R.raw.alarm8 };
	private static final int[] BUTOANE = { R.id.sunet1, R.id.sunet2, R.id.sunet3, R.id.sunet4,
			R.id.sunet5, R.id.sunet6, R.id.sunet7, R.id.sunet8 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_sound);
		for (int n = 0; n < BUTOANE.length; n++) {
			// A final copy of the loop index for the listener, stored one-based: the third button
			// (n = 2) stores "3".
			final int alarma = n;
			findViewById(BUTOANE[n]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					getSharedPreferences("USER", MODE_PRIVATE).edit()
							.putString("alarma", String.valueOf(alarma + 1)).commit();
					MediaPlayer mp = MediaPlayer.create(ChangeSound.this, SUNETE[alarma]);
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							// Each player is released as soon as it finishes playing.
							mp.release();
						}
					});
					mp.start();
				}
			});
		}
	}
}
