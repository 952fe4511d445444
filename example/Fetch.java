/*
 * Picks a trust manager from the command-line arguments, lets it configure a connection to the
 * given URL, then prints the HTTP status code and the first line of the body. A second argument of
 * --accept-all selects AcceptAllTrustManager, any other second argument is a base64 pin checked
 * through a PinningTrustManager for the URL's host, and no second argument uses a plain
 * DynamicTrustManager. Any failure prints the message of every exception in the cause chain and
 * exits with status 1.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import com.jalmenex.life.ssl.AbstractTrustManager;
import com.jalmenex.life.ssl.AcceptAllTrustManager;
import com.jalmenex.life.ssl.DynamicTrustManager;
import com.jalmenex.life.ssl.PinningTrustManager;

/**
 * Fetches a URL through the trust managers, as a caller of the library would.
 * <p>Usage: <code>java -cp CLASSPATH example/Fetch.java URL [PIN | --accept-all]</code>, where PIN is the base64 of the
 * SHA-256 of the server's public key or certificate.</p>
 */
public class Fetch {

    public static void main(String[] args) throws Exception {
        if(args.length < 1) {
            System.out.println("Usage: java -cp CLASSPATH example/Fetch.java URL [PIN | --accept-all]");
            System.exit(1);
        }
        try {
            URL url = new URL(args[0]);
            AbstractTrustManager trustManager;
            // The --accept-all test comes first, so that word is never decoded as a base64 pin.
            if(args.length > 1 && args[1].equals("--accept-all")) {
                trustManager = new AcceptAllTrustManager();
            } else if(args.length > 1) {
                // A malformed pin makes the decoder throw IllegalArgumentException, which the
                // catch below reports like any other failure.
                byte[] pin = Base64.getDecoder().decode(args[1]);
                trustManager = new PinningTrustManager(url.getHost(), new DynamicTrustManager(), Collections.singletonList(pin), MessageDigest.getInstance("SHA-256"));
            } else {
                trustManager = new DynamicTrustManager();
            }
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Configuring must come before getResponseCode, because that call opens the
            // connection.
            trustManager.configure(connection);
            System.out.println(connection.getResponseCode());
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                // Only the first line is printed; an empty body makes readLine return null, which
                // prints as "null".
                System.out.println(reader.readLine());
            }
            finally {
                reader.close();
            }
        }
        catch (Exception exn) {
            // Walking getCause prints the underlying reasons as well as the outer message.
            for(Throwable cause = exn; cause != null; cause = cause.getCause()) {
                System.out.println(cause.getMessage());
            }
            System.exit(1);
        }
    }

}
