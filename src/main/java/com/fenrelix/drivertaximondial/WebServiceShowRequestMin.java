/*
 * Answer sends the result to GetRequestInfo when CheckRequest is set, otherwise to Cancel when
 * Cancel is set, and otherwise drops it.
 */
package com.fenrelix.drivertaximondial;

/** ShowRequestMin's requests: check_request (CheckRequest) and skip_request (Cancel). */
public class WebServiceShowRequestMin extends WebService<ShowRequestMin> {
	public boolean CheckRequest;
	public boolean Cancel;

	@Override
	protected void Answer(ShowRequestMin activity, String result) {
		if (CheckRequest) {
			activity.GetRequestInfo(result);
		} else if (Cancel) {
			activity.Cancel(result);
		}
	}

	@Override
	protected void NoAnswer(ShowRequestMin activity) {
		// A lost check_request stays silent.
		if (Cancel) {
			activity.ShowNoNetError();
		}
	}
}
