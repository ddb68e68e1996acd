/*
 * Answer tests getCommands, then CheckRequest, then Cancel, and calls the method of the first one
 * that is set; with none set, the answer is dropped.
 */
package com.fenrelix.drivertaximondial;

/**
 * ShowWaiting's requests: get_command (getCommands), check_request4 (CheckRequest) and
 * cancel_request (Cancel).
 */
public class WebServiceShowWaiting extends WebService<ShowWaiting> {
	public boolean getCommands;
	public boolean CheckRequest;
	public boolean Cancel;

	@Override
	protected void Answer(ShowWaiting activity, String result) {
		if (getCommands) {
			activity.CommandReceived(result);
		} else if (CheckRequest) {
			activity.GetRequestInfo(result);
		} else if (Cancel) {
			activity.CancelRequest(result);
		}
	}

	@Override
	protected void NoAnswer(ShowWaiting activity) {
		// Lost get_command and check_request4 requests stay silent.
		if (Cancel) {
			activity.ShowNoNetError();
		}
	}
}
