/*
 * Fetches an app's store details page over HTTP and pulls out the text shown after the "Current
 * Version" label. It returns null on a non-200 answer, when the label is not found, or on any
 * exception.
 */
package com.torraren.safex.andfcmpush;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketVersionChecker {

    // 스토어 상세 페이지 주소 (system property "market.url" 로 바꿀 수 있음)
    private static final String MARKET_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * Skips any tags (with spaces between) after the label and captures text up to the next tag;
     * for "Current Version</div><span><div><span>1.1</span>" it captures "1.1".
     */
    private static final Pattern CURRENT_VERSION = Pattern.compile("Current Version(?:\\s*<[^>]*>)*\\s*([^<\\s][^<]*)");

    /*
     * 스토어에 올라온 최신 버전, 알 수 없으면 null
     */
    public static String getMarketVersion(String packageName) {
        try {
            // The "market.url" system property replaces the default address, and the package name
            // is appended as is.
            URL url = new URL(System.getProperty("market.url", MARKET_URL) + packageName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // throws and ends in the catch below.
                Matcher matcher = CURRENT_VERSION.matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                return matcher.find() ? matcher.group(1).trim() : null;
            }
        } catch (Exception e) {
            Log.e("MarketVersionChecker", "error : " + e.getMessage());
            return null;
        }
    }
}
