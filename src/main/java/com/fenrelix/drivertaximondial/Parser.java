package com.fenrelix.drivertaximondial;

/** Turns a directions answer into a Route; null when there is none. */
public interface Parser {
	Route parse();
}
