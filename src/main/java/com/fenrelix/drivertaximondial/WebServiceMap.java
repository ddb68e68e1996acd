package com.fenrelix.drivertaximondial;

/**
 * Map's requests to the dispatch server. The flag set before execute names the Map method that
 * gets the answer; with none set the request is the get_requests poll.
 */
public class WebServiceMap extends WebService<Map> {
	public boolean getStatus;
	public boolean getMessages;
	public boolean check_messages;
	public boolean trimite_mesaj;
	public boolean anuleaza_comanda;
	public boolean setLiber;
	public boolean setLiber2;
	public boolean setOcupat;
	public boolean DoLogout;

	@Override
	protected void Answer(Map map, String result) {
		if (getStatus) {
			map.SetStatus(result);
		} else if (getMessages) {
			map.ShowMessage(result);
		} else if (check_messages) {
			map.ShowMessages(result);
		} else if (trimite_mesaj) {
			map.CloseMessageWindow(result);
		} else if (anuleaza_comanda) {
			map.AnuleazaComandaRaspuns(result);
		} else if (setLiber) {
			map.SetLiber(result);
		} else if (setLiber2) {
			map.SetLiber2(result);
		} else if (setOcupat) {
			map.SetOcupat(result);
		} else if (DoLogout) {
			map.DoLogout(result);
		} else if (result.equalsIgnoreCase("dezactivat")) {
			// Dispatch has suspended the driver: the status buttons go once, until a normal answer.
			if (map.Activ) {
				map.Activ = false;
				map.Dezactivate();
			}
		} else {
			if (!map.Activ) {
				map.Activ = true;
				map.Activate();
			}
			map.ShowRequests(result);
		}
	}

	/** Only what the driver started with a button says so; the retry loops count their own ticks. */
	@Override
	protected void NoAnswer(Map map) {
		if (trimite_mesaj || anuleaza_comanda) {
			map.ShowNoNetError();
		}
	}
}
