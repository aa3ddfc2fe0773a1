// STAND-IN for the pay library's configuration (app.pay, not rebuilt here), Game.config.
package app.pay;

public class PayConfig {
	/** The last order of each pay kind. */
	public PayRecords payRecords = new PayRecords();
}
