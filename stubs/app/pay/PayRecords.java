// STAND-IN for the pay library's order records (app.pay, not rebuilt here): the text last written for
// each pay kind, kept while the program runs.
package app.pay;

import java.util.Hashtable;

public class PayRecords {
	private final Hashtable records = new Hashtable();

	/** The text last written for the kind, "" when none was. */
	public String read(int kind) {
		String text = (String) this.records.get(new Integer(kind));
		return text == null ? "" : text;
	}

	public void write(int kind, String text) {
		this.records.put(new Integer(kind), text);
	}
}
