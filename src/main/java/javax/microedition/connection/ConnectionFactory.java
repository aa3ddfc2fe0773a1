/*
 * Chooses the connection type from the URL's scheme.
 */
package javax.microedition.connection;

public class ConnectionFactory {
	public static Connection open(String url){
		if(url.startsWith("sms://"))
			return new SmsConnection(url.substring(6));
		else return new NullConnection();
	}
}
