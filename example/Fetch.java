/*
 * Fetches a URL through HttxURLConnection and prints the response code and the body.
 * Usage: java -cp target/classes example/Fetch.java URL [client-certificate-expiry yyyy-MM-dd]
 */
import java.net.URL;
import java.text.SimpleDateFormat;

import nl.weltelin.slcshttps.trust.HttxURLConnection;

public class Fetch {
    public static void main(String[] args) throws Exception {
        if (args.length > 1)
            HttxURLConnection.setClientExpireDate(new SimpleDateFormat("yyyy-MM-dd").parse(args[1]));

        HttxURLConnection conn = HttxURLConnection.openConnection(new URL(args[0]));
        conn.connect();
        System.out.println(conn.getResponseCode());
        System.out.println(new String(conn.getInputStream().readAllBytes()));
        conn.disconnect();
    }
}
