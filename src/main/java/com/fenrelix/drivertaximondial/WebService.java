package com.fenrelix.drivertaximondial;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * One request to the dispatch server, started as execute(url, activity, nameValuePairs). The pairs
 * are posted form-encoded in UTF-8 off the UI thread; on the UI thread the answer, read as text,
 * goes to Answer, or NoAnswer is called when the server could not be reached.
 */
public abstract class WebService<A> extends AsyncTask<Object, Void, String> {
	A activity;

	@Override
	@SuppressWarnings("unchecked")
	protected String doInBackground(Object... params) {
		activity = (A) params[1];
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : (List<NameValuePair>) params[2]) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				if (pair.getValue() != null) {
					form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) Open((String) params[0]);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return Read(connection);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			NoAnswer(activity);
		} else {
			Answer(activity, result);
		}
	}

	protected abstract void Answer(A activity, String result);

	/** By default a request that got no answer is dropped; the timed polls simply ask again. */
	protected void NoAnswer(A activity) {
	}

	/** A connection that gives up after ten seconds, so one lost request holds up no other. */
	static URLConnection Open(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection;
	}

	/** The whole answer of a connection as UTF-8 text, without the blanks around it. */
	static String Read(URLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			text.write(buffer, 0, n);
		}
		in.close();
		return text.toString("UTF-8").trim();
	}
}
