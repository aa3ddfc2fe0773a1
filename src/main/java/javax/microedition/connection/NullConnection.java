package javax.microedition.connection;

/**
 * Returned for any non-sms URL; closing it does nothing.
 */
public class NullConnection implements Connection {
	@Override
	public void close() {
	}
}
