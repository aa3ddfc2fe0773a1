/*
 * Declares close as the sole operation every connection must support.
 */
package javax.microedition.connection;

public interface Connection {

	void close()
			;
}
