/*
 * Blocking HTTP helpers for the app. The static methods call the streaming server over
 * HttpURLConnection with a bearer token, copy a URL into a file, and look up elevation through the
 * Apache client. The instance methods send DELETE, GET, POST and PUT through OkHttp, adding Basic
 * authentication only for a non-empty user name. Streaming calls answer "" and OkHttp calls answer
 * null when a caught exception stops them, fetchElevation answers NaN, and transfer throws. Every
 * call blocks, so Android requires it to run off the main thread.
 */
package app.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.NetworkOnMainThreadException;
import android.util.Base64;

import com.calvivex.app.InitialPages.CalvivexApplication;
import com.calvivex.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient {
    // "<app name>/<version code> <system http agent>"
    public static String buildUserAgent(Context context) {
        String appName = context.getResources().getString(R.string.calvivex);
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        // When the lookup failed, the null version becomes the literal text null, so the agent
        // reads "<app name>/null <http.agent>".
        String versionCode = packageInfo != null ? String.valueOf(packageInfo.versionCode) : null;
        return appName +
                "/" + versionCode + " " +
                System.getProperty("http.agent");
    }
    /** The streaming server's API: its host (from the sign-in reply, SessionManager) + "/api/golive". */
    public static String streamingApi(Context context) {
        return "https://" + SessionManager.getInstance(context).getStreamingServer() + "/api/golive";
    }

    /**
     * Sends DELETE for "<id>.mp4" under the recordings path, finding the host through the
     * application instance so no context is passed. The reply lines are joined without line
     * breaks. Any exception, including the one getInputStream throws on an error status, gives "".
     * No user agent is set, unlike in fetchIncomingStream.
     */
    public static String deleteRecording(String id, String token) {
        String ret = "";
        try {
            String url = streamingApi(CalvivexApplication.instance) + "/recordings/" + id +".mp4";
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
            httpURLConnection.setRequestMethod("DELETE");
            // getInputStream sends the request, so the method and headers must be set before it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; builder.append(line));
            ret = builder.toString();
            reader.close();
        } catch (Exception e) {
        }
        return ret;
    }

    // feeds: saving a report's media
    /** Copies what the source URL (file: or http:) holds into the target file. */
    public static void transfer(String source, String target) throws IOException {
        // Both streams close even when a read or write fails, and the exception still reaches the
        // caller; an existing target file is overwritten.
        try (InputStream in = new URL(source).openStream();
             java.io.OutputStream out = new java.io.FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks, writing only the n bytes read each time, until read returns
            // -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * GETs the incoming stream entry for id with the bearer token, the app user agent and a JSON
     * content type. It returns the reply lines joined without breaks, or "" on any exception, such
     * as the one raised for an error status.
     */
    public static String fetchIncomingStream(Context context, String id, String token) {
        String ret = "";
        try {
            String url = streamingApi(context) + "/incoming/streams/" + id;
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
            httpURLConnection.setRequestProperty("User-Agent", buildUserAgent(context));
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; builder.append(line));
            ret = builder.toString();
            reader.close();
        } catch (Exception e) {
        }
        return ret;
    }
    // Reads the value between <elevation> tags of the XML reply; NaN when unavailable
    public static double fetchElevation(double longitude, double latitude) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        double elvedtion = Double.NaN;
        try {
            // The query puts latitude first although the parameters take longitude first:
            // (longitude 10.5, latitude 47.2) asks for "47.2,10.5".
            String url = "https://maps.googleapis.com/maps/api/elevation/" +
                    "xml?locations=" +
                    String.valueOf(latitude) +
                    "," +
                    String.valueOf(longitude) +
                    "&sensor=true&key="+ApiConstants.apiKey;

            HttpEntity httpEntity = httpClient.execute(new HttpGet(url)).getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                StringBuffer sb = new StringBuffer();
                int x;
                // Each byte becomes one char, which keeps the ASCII tags and digits parsed below
                // intact.
                while ((x = is.read()) != -1) {
                    sb.append((char) x);
                }
                String string = sb.toString();
                if (string.indexOf("<elevation>") != -1) {
                    // 11 is the length of "<elevation>", so the value starts right after it and
                    // ends at the closing tag: "<elevation>123.4</elevation>" gives 123.4. Only
                    // the first such element is read.
                    String s_elevation = string.substring(string.indexOf("<elevation>") + 11, string.indexOf("</elevation>"));
                    elvedtion = Double.parseDouble(s_elevation);
                    double res = Double.parseDouble(s_elevation);
                }
                is.close();
            }
        } catch (IOException e) {
        } catch (NetworkOnMainThreadException ne) {
        }
        // NaN means no value was found: there was no entity or no elevation tag, an I/O error
        // occurred, or the call ran on the main thread.
        return elvedtion;
    }


    /**
     * Sends DELETE and returns the reply body, or null if any exception occurs during the call. A
     * non-empty user_name adds "Basic " plus the Base64 of "user_name:authToken" without line
     * wrapping. An empty one sends no Authorization header, and a null one throws before anything
     * is sent.
     */
    public String deleteRequest(String requestURL, String user_name, String authToken) {
        String encoded = user_name + ":" + authToken;
        Request request = user_name.isEmpty() == false ?
                new Request.Builder()
                        .header("Authorization", new StringBuilder("Basic ").append(Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP)).toString())
                        .url(requestURL)
                        .delete()
                        .build() :
                new Request.Builder()
                        .url(requestURL)
                        .delete()
                        .build();
        OkHttpClient client = new OkHttpClient();
        // This configured client replaces the default one just made, giving 60-second connect,
        // read and write timeouts.
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        try {
            Response response = client.newCall(request).execute();
            // OkHttp does not throw on an HTTP error status, so an error reply's body is returned
            // just like a success.
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same auth rule as deleteRequest, with GET. Only IllegalArgumentException, thrown
     * for example for a malformed URL, and IOException turn into null; other runtime exceptions
     * reach the caller.
     */
    public String getRequest(String url, String user_name, String authToken) {
        String encoded = user_name + ":" + authToken;
        try {
            OkHttpClient client = new OkHttpClient();
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            Request.Builder builder = user_name.isEmpty() == false ?
                    new Request.Builder()
                            .header("Authorization", "Basic " + Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP)) :
                    new Request.Builder();
            Request request = builder
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            return response.body().string();

        } catch (IllegalArgumentException | IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Pairs are URL-encoded and joined as key=value with & between them, and sent under a JSON
     * media type: (a,1),(b,2) becomes "a=1&b=2"; an empty list sends an empty body.
     */
    public String postFormRequest(String url, String user_name, String authToken, List formUrlEncoded) {
        String encoded = user_name + ":" + authToken;
        RequestBody body = null;
        JSONObject bodyParams = new JSONObject();
        StringBuilder res = new StringBuilder();
        try {
            // A & inside a key or value is encoded as %26, so it cannot be mistaken for the
            // separator.
            for (int i = 0; i < formUrlEncoded.size(); i++) {
                String key = ((NameValuePair)formUrlEncoded.get(i)).getName();
                String value =((NameValuePair)formUrlEncoded.get(i)).getValue();
                bodyParams.put(key, value);
                res.append(URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));

                // The & goes only between pairs: for three pairs it follows indexes 0 and 1, and a
                // single pair gets none.
                if (formUrlEncoded.size() > 1) {
                    if (i + 1 != formUrlEncoded.size()) {
                        res.append("&");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalResponseString = res.toString();
        body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),finalResponseString) ;
        // Same Authorization rule as deleteRequest.
        Request.Builder builder = user_name.isEmpty() == false ?
                new Request.Builder()
                        .header("Authorization", new StringBuilder("Basic ").append(Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP)).toString())
                :
                new Request.Builder();
        Request request = builder.url(url).post(body).build();
        try {
            OkHttpClient client = new OkHttpClient();

            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            // Only IllegalArgumentException and IOException from the call give null here; other
            // exceptions reach the caller.
            Response response = client.newCall(request).execute();
            return response.body().string();

        } catch (IllegalArgumentException | IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * PUT twin of postFormRequest with the same encoding: (name, "a b") becomes "name=a+b", since
     * URLEncoder turns spaces into +. Any exception during the call gives null.
     */
    public String putFormRequest(String url, String user_name, String authToken, List formUrlEncoded) {
        String encoded = user_name + ":" + authToken;
        RequestBody body = null;
        JSONObject bodyParams = new JSONObject();
        StringBuilder res = new StringBuilder();
        try {
            for (int i = 0; i < formUrlEncoded.size(); i++) {
                String key = ((NameValuePair)formUrlEncoded.get(i)).getName();
                String value =((NameValuePair)formUrlEncoded.get(i)).getValue();
                bodyParams.put(key, value);
                res.append(URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));

                if (formUrlEncoded.size() > 1) {
                    if (i + 1 != formUrlEncoded.size()) {
                        res.append("&");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalResponseString = res.toString();
        body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),finalResponseString) ;
        Request.Builder builder = user_name.isEmpty() == false ?
                new Request.Builder()
                        .header("Authorization", new StringBuilder("Basic ").append(Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP)).toString())
                :
                new Request.Builder();
        Request request = builder.url(url).put(body).build();
        OkHttpClient client = new OkHttpClient();
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        try {
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Credentials come before the URL here, unlike in the other instance methods. The json string
     * is posted as given under the JSON media type, and the reply body is returned, or null on any
     * exception during the call.
     */
    public String postJsonRequest(String user_name, String authToken, String url, String json) {
        String encoded = user_name + ":" + authToken;
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request.Builder builder = user_name.isEmpty() == false ?
                new Request.Builder()
                        .header("Authorization", new StringBuilder("Basic ").append(Base64.encodeToString(encoded.getBytes(), Base64.NO_WRAP)).toString()) :
                new Request.Builder();
        Request request = builder.url(url).post(body).build();
        OkHttpClient client = new OkHttpClient();
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        try {
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
