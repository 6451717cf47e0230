/*
 * Two string fields, each empty rather than null by default.
 */
package cz.raltaria.profesak.json;

import java.io.Serializable;

public class ServerResponse implements Serializable {
	public String vysledek = "";
	public String duvod = "";
}
