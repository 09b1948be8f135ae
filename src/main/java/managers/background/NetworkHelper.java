/*
 * Wraps HttpURLConnection for JSON requests. Each public request method first calls
 * isNetworkOffline and, if offline, returns an error result without opening a connection. Most
 * methods return a String array whose first element is "success" or "error" and whose second is
 * the body or an error message. createJSONRequestWithHeaders adds the status code as a third
 * element and can cap the response size, while createGETWithInputStreamRequest returns the raw
 * body stream. GET requests build their connection through createHttpConnection and read it
 * through getResponseResult or getResponseError. Failures are caught rather than thrown, giving an
 * error array or, for the stream variant, null.
 */
package managers.background;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import objects.ResponseCap;

import org.json.JSONObject;

public class NetworkHelper {

    public static String TAG = NetworkHelper.class.getName();

    /**
     * Applied to every connection opened here; a timed-out connect or read surfaces as an
     * exception that the calling method catches.
     */
    private static final int READ_TIMEOUT_MS = 20000; // 20sec
    private static final int CONNECT_TIMEOUT_MS = 15000; // 15sec

    /**
     * Returns [status, message]; a non-null dataJson is written as the body by
     * createHttpConnection. If that helper returned null, getResponseCode throws and the catch
     * yields {"error", ""}.
     */
    public static String[] createGETRequest(final Context context, String requestURL, final String dataJson) {
        String[] result;

        try {
            // Check if network Offline
            if (isNetworkOffline(context)) {
                Log.d(TAG, "No Network");
                result = new String[]{
                        "error",
                        "Network Offline"
                };
                return result;
            } else {
                Log.d(TAG,"requestURL: " + requestURL);
                HttpURLConnection httpConn = createHttpConnection(requestURL, dataJson, false);
                int status = httpConn.getResponseCode();
                Log.d(TAG, "status: " + status);
                // Only 200 counts as success here; other 2xx codes such as 201 go through
                // getResponseError.
                if (status == HttpURLConnection.HTTP_OK) {
                    // Everything went well
                    result = getResponseResult(httpConn);
                } else {
                    Log.d(TAG,"status: " + status);
                    result = getResponseError(httpConn);
                }
            }
        } catch (Exception e) {
            result = new String[] {"error", ""};
        }
        return result;

    }

    /**
     * Returns the open body stream of a 200 response, or null when offline, on any other status or
     * on any exception. The caller gets the stream unclosed and is responsible for closing it.
     */
    public static InputStream createGETWithInputStreamRequest(final Context context, String requestURL) {
        InputStream inputStream = null;

        try {
            // Check if network Offline
            if (isNetworkOffline(context)) {
                Log.d(TAG, "No Network");
            } else {
                Log.d(TAG,"requestURL: " + requestURL);
                HttpURLConnection httpConn = createHttpConnection(requestURL, null, false);

                int status = httpConn.getResponseCode();
                Log.d(TAG, "status: " + status);
                if (status == HttpURLConnection.HTTP_OK) {
                    // Everything went well
                    inputStream = httpConn.getInputStream();
                } else {
                    Log.d(TAG,"status: " + status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Posts dataJSON as a UTF-8 JSON body and returns [status, message] like createGETRequest; a
     * null dataJSON throws at getBytes and is reported as {"error", ""}.
     */
    public static String[] createPOSTRequest(final Context context, final String requestURL, final String dataJSON) {
        HttpURLConnection conn;
        String[] result;

        try {
            // Check if network Offline
            if (isNetworkOffline(context)) {
                Log.d(TAG, "createPOSTRequest No Network");
                result = new String[]{
                        "error",
                        "Network Offline"
                };
                return result;
            } else {
                URL url;

                Log.i(TAG,"createPOSTRequest dataJson: " + dataJSON);

                url = new URL(requestURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // send the POST out
                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                // The body is written and closed before getResponseCode, which completes the
                // request and reads the response.
                printout.write(dataJSON.getBytes(StandardCharsets.UTF_8));
                printout.flush();
                printout.close();

                // Get Response
                int statusCode = conn.getResponseCode();
                Log.i(TAG,"createPOSTRequest STATUS: " + String.valueOf(conn.getResponseCode()));
                Log.i(TAG,"createPOSTRequest MSG: " + conn.getResponseMessage());
                // As in createGETRequest, only 200 is success, and getResponseResult still checks
                // the body for an "error code" marker.
                if(statusCode == HttpURLConnection.HTTP_OK) {
                    result = getResponseResult(conn);
                    conn.disconnect();
                }
                else {
                    Log.d(TAG, "status: " + statusCode);
                    result = getResponseError(conn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new String[]{
                    "error",
                    ""
            };
        }
        return result;
    }


    public static String[] createJSONRequestWithHeaders(final Context context, final String method, final String requestURL,
                                                        final String dataJson, final Map<String, String> headers) {
        // A cap of 0 disables both the media-type rejection and the streamed size check, so the
        // whole body is read line by line.
        return createJSONRequestWithHeaders(context, method, requestURL, dataJson, headers, 0);
    }

    /**
     * Performs an HTTP request of the given method (GET, POST, PUT, DELETE) to requestURL
     * with headers set from the given map. The body, if any, is sent as UTF-8 JSON.
     *
     * @return array [status, responseBody, responseCode] — first element "success" or
     *         "error"; body may be empty. The numeric HTTP response code is returned as
     *         string at index 2 so callers can branch on it. When the network is offline
     *         or the request throws, the code string is "0".
     */
    public static String[] createJSONRequestWithHeaders(final Context context, final String method, final String requestURL,
                                                        final String dataJson, final Map<String, String> headers,
                                                        final int maxResponseBytes) {
        try {
            if (isNetworkOffline(context)) {
                Log.d(TAG, "createJSONRequestWithHeaders No Network");
                return new String[]{"error", "Network Offline", "0"};
            }

            Log.d(TAG, "createJSONRequestWithHeaders " + method + ": " + requestURL);

            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");

            // Caller headers are applied after the default Accept, so a map entry for Accept
            // replaces it; a null map adds nothing.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (dataJson != null) {
                // Set after the caller headers, so whenever a body is sent this Content-Type
                // overrides any the map supplied.
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(dataJson);
                writer.flush();
                writer.close();
                os.close();
            }

            int statusCode = conn.getResponseCode();
            Log.d(TAG, "createJSONRequestWithHeaders status: " + statusCode);

            // Success is 200 through 299. For example, 204 with an empty body gives {"success",
            // "", "204"}, while 404 gives "error" with the error body.
            boolean success = statusCode >= HttpURLConnection.HTTP_OK &&
                    statusCode < HttpURLConnection.HTTP_MULT_CHOICE;

            // An audio/video stream is never a useful JSON API response and can be
            // arbitrarily long. Reject before streaming it so caller-driven JSON
            // requests can never buffer media bodies into memory.
            if (maxResponseBytes > 0 && ResponseCap.isStreamType(conn.getContentType())) {
                // The connection is dropped before any body is read, so the result carries only
                // the status code.
                conn.disconnect();
                return new String[]{"error", "", String.valueOf(statusCode)};
            }

            // On error statuses the body comes from getErrorStream, which can be null when the
            // server sent none; the null check below then leaves the body empty.
            InputStream is = success ? conn.getInputStream() : conn.getErrorStream();

            // Read response. When a cap is set, enforce it while streaming because
            // Content-Length is absent or untrustworthy for chunked API responses.
            StringBuilder response = new StringBuilder();
            if (is != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                // Lengths here count decoded chars, not bytes. ResponseCap.exceeds is asked before
                // each chunk is appended, with the chars held so far, the chunk size and the cap.
                // When it reports true, none of the partial body is returned, only the status
                // code.
                if (maxResponseBytes > 0) {
                    char[] buffer = new char[8192];
                    int read;
                    while ((read = rd.read(buffer)) != -1) {
                        if (ResponseCap.exceeds(response.length(), read, maxResponseBytes)) {
                            rd.close();
                            conn.disconnect();
                            return new String[]{"error", "", String.valueOf(statusCode)};
                        }
                        response.append(buffer, 0, read);
                    }
                } else {
                    // readLine drops line terminators, so a multi-line body comes back joined
                    // without newlines, unlike the capped path above.
                    String line;
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }
                }
                rd.close();
            }

            return new String[]{success ? "success" : "error", response.toString(), String.valueOf(statusCode)};

        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"error", "", "0"};
        }
    }

    /**
     * Opens a connection with the shared timeouts and, when dataJSON is non-null, writes it as the
     * body before connect; forcePOST false leaves the connection's default method. Any exception
     * yields null, which callers notice only when their next call on the connection throws.
     */
    private static HttpURLConnection createHttpConnection(String requestURL, String dataJSON, boolean forcePOST) {
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL(requestURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpConn.setReadTimeout(READ_TIMEOUT_MS);
            if(forcePOST) {
                httpConn.setRequestMethod("POST");
            }
            if(dataJSON != null) {
                httpConn.setRequestProperty("Content-Type", "application/json");
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);

                BufferedOutputStream os = new BufferedOutputStream(httpConn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(dataJSON);
                writer.flush();
                writer.close();
                os.close();
            }
            httpConn.connect();
        } catch (Exception e)
        {
            return null;
        }
        return httpConn;
    }

    /**
     * Reads the 200 body line by line, dropping newlines and using the default charset, and
     * returns {"success", body}. If the body contains the text "error code", it returns {"error",
     * ""} despite the 200 status.
     */
    private static String[] getResponseResult(HttpURLConnection httpConn) {
        String [] result;
        try {
            BufferedReader reader =new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String resultOBJ = response.toString();

            Log.d(TAG, "Result - " + resultOBJ);

            if(resultOBJ.contains("error code")) {
                result = new String[]{
                        "error",
                        ""
                };
            } else {
                result = new String[]{"success", resultOBJ};
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new String[]{
                    "error",
                    ""
            };
        }
        return result;
    }

    /**
     * Expects a JSON object in the error stream and returns its status_error_details string, which
     * optString makes "" when the key is absent. A missing or non-JSON error body makes the reader
     * or constructor throw, giving {"error", ""}.
     */
    private static String[] getResponseError(HttpURLConnection httpConn) {
        String [] result;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getErrorStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String resultOBJ = response.toString();
            JSONObject errorBody = new JSONObject(resultOBJ);
            String errorMSG = errorBody.optString("status_error_details");
            result = new String[]{
                    "error",
                    errorMSG
            };
            Log.d(TAG, "Error - " + resultOBJ);
        } catch (Exception e) {
            result = new String[]{
                    "error",
                    ""
            };
        }
        return result;
    }

    /**
     * Helper to check network status before connecting.
     *
     * @return true if offline; else false
     */
    public static boolean isNetworkOffline(final Context context) {
        // Starts as offline; only a confirmed capability or a CONNECTED legacy network info
        // switches the answer to online.
        boolean status = true;
        try {
            ConnectivityManager cm;
            // The application context is preferred; if obtaining it throws, the given context
            // supplies the service instead.
            try {
                cm = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception e) {
                cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            if(cm != null) {
                // When the active network has no capabilities, the hasTransport call below throws
                // NullPointerException, and control moves to the legacy check in the outer catch.
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

                boolean wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                boolean cellular;
                try {
                    cellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                } catch (Exception ignored) {
                    cellular = false;
                }
                boolean ethernet;
                boolean internet;
                try {
                    ethernet = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    internet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                } catch (Exception ignored) {
                    internet = false;
                    ethernet = false;
                }

                // Any one of Wi-Fi, cellular, Ethernet or the internet capability counts as
                // online; if none holds, the legacy NetworkInfo checks below still get a chance.
                if (isOnlineByCapabilities(wifi, cellular, ethernet, internet)) {
                    return false;
                }
            }

            // Also reached when cm is null; the call then throws NullPointerException, and the
            // fallback retries with the application context's service.
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null && mobileNetwork.getState() == NetworkInfo.State.CONNECTED) {
                return false;
            }
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED) {
                status = false;
            }
            return status;
        } catch (NullPointerException npe) {
            // No usable capabilities; fall back to the legacy network info
            try {
                // Repeats the legacy mobile-then-Wi-Fi check; if this also throws, the method
                // reports offline.
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileNetwork != null && mobileNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    return false;
                }
                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    status = false;
                }
                return status;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } catch (Exception e) {
            // Any other failure is reported as offline, so request methods return their offline
            // error without connecting.
            return true;
        }
    }

    /**
     * A plain OR of the four flags, e.g. (false, false, true, false) for a wired link returns
     * true.
     */
    public static boolean isOnlineByCapabilities(boolean wifi, boolean cellular, boolean ethernet, boolean internet) {
        return (wifi || cellular || ethernet || internet);
    }

}
