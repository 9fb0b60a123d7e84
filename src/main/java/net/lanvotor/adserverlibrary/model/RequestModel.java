/*
 * Builds query URLs for the ad server endpoints and fetches each response body as one string.
 * Every public method swallows any exception and returns null, so a null result covers URL
 * building, encoding, network and read failures alike. The calls block on network I/O, so they
 * belong on a background thread.
 */
package net.lanvotor.adserverlibrary.model;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.lanvotor.adserverlibrary.util.Constants;

public class RequestModel {
    
    public static String fullScreenAdCheck(String appID, String ca, String installedApsUrl) {
        String response = null;
        try {
            // type=2 requests a full-screen ad and type=1 a banner. Only the carrier is
            // URL-encoded; installedApsUrl is appended verbatim, so it must already be an encoded
            // fragment beginning with an ampersand.
            URL url = new URL(Constants.GET_AD_URL + "app_id=" + appID + "&phone=2&type=2&ca=" + URLEncoder.encode(ca, "UTF-8") + installedApsUrl);
            response = makeRequest(url);
        }
        catch(Exception e) {
            response = null;
        }
        return response;
    }

    public static String getSchemesCheck(String appID) {
        String response = null;
        try {
            URL url = new URL(Constants.GET_SCHEME_URL + "app_id=" + appID + "&phone=2");
            response = makeRequest(url);
        }
        catch(Exception e) {
            response = null;
        }
        return response;
    }

    public static String getBannerAdCheck(String appID, String ca, String installedApsUrl) {
        String response = null;
        try {
            URL url = new URL(Constants.GET_AD_URL + "app_id=" + appID + "&phone=2&type=1&ca=" + URLEncoder.encode(ca, "UTF-8") + installedApsUrl);
            response = makeRequest(url);
        }
        catch(Exception e) {
            response = null;
        }
        return response;
    }

    public static String getAppDetailCheck(String appID) {
        String response = null;
        try {
            URL url = new URL(Constants.GET_APP_DETAIL_URL + "app_id=" + appID);
            response = makeRequest(url);
        }
        catch(Exception e) {
            response = null;
        }
        return response;
    }

    public static String getAllSchemesCheck() {
        String response = null;
        try {
            // This endpoint's host is written inline rather than taken from Constants.
            URL url = new URL("http://ads.adnetwork.example/getallschemes.php?phone=2");
            response = makeRequest(url);
        }
        catch(Exception e) {
            response = null;
        }
        return response;
    }

    private static String makeRequest(URL url) {
        String response = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            // The parameters travel in the query string; no body is written even though output is
            // enabled.
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.connect();

            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            // readLine drops line terminators, so a multi-line body comes back joined without
            // newlines.
            while((line = reader.readLine()) != null) {
                response += line;
            }
            
            is.close();
        }
        catch(Exception e) {
            // getInputStream throws on an HTTP error status, so error responses also end here as
            // null.
            return null;
        }
        return response;
    }

}
