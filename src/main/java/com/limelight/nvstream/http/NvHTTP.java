/*
 * request builds the URL from the host address, command and query, then returns the whole body as
 * UTF-8 text; the other methods parse that text with a pull parser. getXmlString and
 * getAppListByReader check status_code on meeting root, so each method that calls them throws
 * HostHttpResponseException for a failed reply. getComputerDetails and getPairState both fetch
 * serverinfo and pick fields from it. getPairingManager hands this client and the crypto provider
 * to a new PairingManager.
 */
package com.limelight.nvstream.http;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

/**
 * The client of a streaming host. Every request is a GET over HTTP that names this client by its
 * unique id; every reply is XML under a root element whose status_code attribute is 200 on
 * success. A 404 surfaces as a FileNotFoundException. All of it runs over plain HTTP, so the
 * HTTPS port and the pinned certificate that callers pass are not needed here.
 */
public class NvHTTP {
    /**
     * Connect timeout for a host that may not answer; requests marked likelyOnline wait 5000 ms
     * instead.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int LIKELY_ONLINE_CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    /**
     * AddressTuple.toString puts brackets around IPv6 addresses, so the tuple can go straight into
     * the URL.
     */
    private final ComputerDetails.AddressTuple address;
    private final String uniqueId;
    private final CryptoProvider cryptoProvider;

    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                  X509Certificate serverCert, CryptoProvider cryptoProvider) {
        this.address = address;
        this.uniqueId = uniqueId;
        this.cryptoProvider = cryptoProvider;
    }

    /** A reply whose status_code is not 200. */
    public static class HostHttpResponseException extends IOException {
        private final int errorCode;

        public HostHttpResponseException(int errorCode, String message) {
            super("Host replied " + errorCode + ": " + message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * query must already be URL-encoded, because it is appended as-is after uniqueid; a null query
     * adds nothing. The finally block disconnects even when the read throws.
     */
    String request(String command, String query, int readTimeoutMs, boolean likelyOnline) throws IOException {
        String url = "http://" + address + "/" + command + "?uniqueid=" + URLEncoder.encode(uniqueId, "UTF-8")
                + (query != null ? "&" + query : "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(likelyOnline ? LIKELY_ONLINE_CONNECT_TIMEOUT_MS : CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(readTimeoutMs);
        // getInputStream throws for an HTTP error status, such as FileNotFoundException for 404,
        // so only success bodies reach the parsers.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static XmlPullParser parser(Reader reader) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        return parser;
    }

    private static void checkStatus(XmlPullParser parser) throws HostHttpResponseException {
        String code = parser.getAttributeValue(null, "status_code");
        // A root without status_code counts as success. A code that is not a number makes parseInt
        // throw NumberFormatException.
        if (code != null && !code.equals("200")) {
            throw new HostHttpResponseException(Integer.parseInt(code), parser.getAttributeValue(null, "status_message"));
        }
    }

    /** The text of the first element of that name, or null; a failed reply throws. */
    static String getXmlString(String xml, String tagName) throws XmlPullParserException, IOException {
        XmlPullParser parser = parser(new StringReader(xml));
        // Scans start tags in document order and stops at the first match, so a later tag with the
        // same name is never seen. root opens the document, so its status is checked before any
        // field is returned.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("root")) {
                checkStatus(parser);
            } else if (parser.getName().equals(tagName)) {
                // nextText returns the text up to the matching end tag; trim drops surrounding
                // whitespace.
                return parser.nextText().trim();
            }
        }
        return null;
    }

    public String getServerInfo(boolean likelyOnline) throws IOException, XmlPullParserException {
        String info = request("serverinfo", null, READ_TIMEOUT_MS, likelyOnline);
        // Asking for root only runs the status check. The root branch is taken before the tagName
        // branch, so the scan runs to the end and returns null, or throws for a failed status.
        getXmlString(info, "root");
        return info;
    }

    public ComputerDetails getComputerDetails(boolean likelyOnline) throws IOException, XmlPullParserException {
        String info = getServerInfo(likelyOnline);
        ComputerDetails details = new ComputerDetails();
        // Each lookup parses the reply again from the start, and a missing tag leaves the field
        // null.
        details.name = getXmlString(info, "hostname");
        details.uuid = getXmlString(info, "uniqueid");
        String port = getXmlString(info, "HttpsPort");
        // A missing HttpsPort becomes 0, which ComputerDetails.update treats as unknown and does
        // not copy.
        details.httpsPort = port != null ? Integer.parseInt(port) : 0;
        details.pairState = pairStateOf(info);
        String game = getXmlString(info, "currentgame");
        // A missing currentgame becomes 0. update copies runningGameId whatever its value, so 0
        // replaces a stored game id.
        details.runningGameId = game != null ? Integer.parseInt(game) : 0;
        // Reaching this point means the host answered with a success status; any failure has
        // already thrown.
        details.state = ComputerDetails.State.ONLINE;
        return details;
    }

    private static PairingManager.PairState pairStateOf(String serverInfo) throws IOException, XmlPullParserException {
        // Only the exact text 1 counts as paired; a missing tag or any other value gives
        // NOT_PAIRED.
        return "1".equals(getXmlString(serverInfo, "PairStatus"))
                ? PairingManager.PairState.PAIRED : PairingManager.PairState.NOT_PAIRED;
    }

    public PairingManager.PairState getPairState() throws IOException, XmlPullParserException {
        // Fetches a fresh serverinfo, using the longer connect timeout.
        return pairStateOf(getServerInfo(true));
    }

    /**
     * Returned unparsed, so the caller can keep the text and parse it later with
     * getAppListByReader, which also checks its status.
     */
    public String getAppListRaw() throws IOException, XmlPullParserException {
        return request("applist", null, READ_TIMEOUT_MS, true);
    }

    public static List<NvApp> getAppListByReader(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParser parser = parser(reader);
        List<NvApp> apps = new LinkedList<>();
        String title = null;
        int id = 0;
        // title and id build up over one App element and are reset at its end, so an App with no
        // ID gets 0 and one with no AppTitle gets a null name.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "root": checkStatus(parser); break;
                    case "AppTitle": title = parser.nextText().trim(); break;
                    // An ID that is not a number throws NumberFormatException and aborts the whole
                    // list.
                    case "ID": id = Integer.parseInt(parser.nextText().trim()); break;
                    default: break;
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("App")) {
                apps.add(new NvApp(title, id));
                title = null;
                id = 0;
            }
        }
        return apps;
    }

    public PairingManager getPairingManager() {
        return new PairingManager(this, cryptoProvider);
    }

    public void unpair() throws IOException, XmlPullParserException {
        // The reply is only checked for its status; nothing else is read from it.
        getXmlString(request("unpair", null, READ_TIMEOUT_MS, true), "root");
    }
}
