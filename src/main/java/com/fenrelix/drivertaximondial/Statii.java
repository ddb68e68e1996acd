package com.fenrelix.drivertaximondial;

import org.json.JSONException;
import org.json.JSONObject;

/** The taxi stations (statii) with the free cars at each. */
public class Statii extends Lista {
	public Statii() {
		super("statii", R.string.NuSuntStatii);
	}

	@Override
	String Linie(JSONObject statie) throws JSONException {
		return statie.getString("nume") + ": " + statie.getString("masini") + " "
				+ getString(R.string.MasiniLibere);
	}
}
