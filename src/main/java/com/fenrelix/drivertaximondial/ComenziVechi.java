package com.fenrelix.drivertaximondial;

import org.json.JSONException;
import org.json.JSONObject;

/** The driver's past orders (comenzi_vechi), newest first as dispatch sends them. */
public class ComenziVechi extends Lista {
	public ComenziVechi() {
		super("comenzi_vechi", R.string.NuAvetiComenzi);
	}

	@Override
	String Linie(JSONObject comanda) throws JSONException {
		return comanda.getString("data") + " - " + comanda.getString("first_name") + ", "
				+ comanda.getString("street") + ", nr. " + comanda.getString("street_no");
	}
}
