/*
 * Answer checks the flags in the order CheckRequest, Cancel, Refuza and calls the first one that
 * is set; with none set, the answer is dropped.
 */
package com.fenrelix.drivertaximondial;

/** ShowRequest's requests: check_request4 (CheckRequest) and skip_request (Cancel, Refuza). */
public class WebServiceShowRequest extends WebService<ShowRequest> {
	public boolean CheckRequest;
	public boolean Cancel;
	public boolean Refuza;

	@Override
	protected void Answer(ShowRequest activity, String result) {
		if (CheckRequest) {
			activity.GetRequestInfo(result);
		} else if (Cancel) {
			activity.Cancel(result);
		} else if (Refuza) {
			activity.Refuza(result);
		}
	}

	@Override
	protected void NoAnswer(ShowRequest activity) {
		// A lost check_request4 stays silent.
		if (Cancel || Refuza) {
			activity.ShowNoNetError();
		}
	}
}
