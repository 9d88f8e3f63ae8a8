/*
 * Sends one form-encoded POST and hands the response text back to a caller object by reflection.
 * The constructor starts the work through Async at once, so creating a Rest is the whole call.
 * sendRest takes connection settings from settings and the method and extra fields from
 * parameters; setRestResult then calls contextMain's method named by method.
 */
package com.example.am.network;

import com.example.am.utility.Async;
import com.example.am.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

public class Rest<T> {
    public Async<Rest> async;
    private final String method;
    private final Map<String, String> settings;
    private final Map<String, String> parameters;
    private final T contextMain;

    public Rest(T contextMain, Map<String, String> settings, Map<String, String> parameters, String method) {

        this.contextMain = contextMain;
        this.method = method;
        this.settings = settings;
        this.parameters = parameters;
        // The two strings match this class's worker and result method names; the array of
        // restMethod and isWait is what arrives as methodData in both.
        this.async = new Async<>(this);
        this.async.execute(
            "sendRest",
            "setRestResult",
            new Object[] {
                this.parameters.get("restMethod"),
                this.parameters.get("isWait")
            }
        );
    }

    public String sendRest(final Object[] methodData) {
        // Stays the text "null", not a null reference, when the status is not 200 or any step
        // throws, so callers must compare against that string.
        String result = "null";
        String url;
        String postParam;

        try {
            // Values are appended as given with no URL encoding; the session field's name itself
            // comes from restSessionName.
            postParam = "version_code=" + settings.get("versionCode");
            postParam += "&key=" + settings.get("restKey");
            postParam += "&module=" + settings.get("restModule");
            postParam += "&" + settings.get("restSessionName") + "=" + settings.get("restSessionId");
            postParam += "&token=" + settings.get("restTokenCipher");
            postParam += "&method=" + parameters.get("restMethod");
            // custom is appended with no separator, so it must begin with & to add fields; an
            // absent entry appends the text null.
            postParam += parameters.get("custom");

            url = settings.get("restUrl");
            HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
            httpUrlConnection.setRequestMethod("POST");// use post method
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setRequestProperty("Content-Length", "" + postParam.getBytes().length);

            OutputStream output = httpUrlConnection.getOutputStream();
            output.write(postParam.getBytes(Objects.requireNonNull(settings.get("restEncoding"))));
            httpUrlConnection.connect();

            int code = httpUrlConnection.getResponseCode();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // Only status 200 reads the body, collected in 8 KB chunks and decoded with
            // restEncoding, the charset used to send.
            if (code == 200) {
                InputStream stream = httpUrlConnection.getInputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) != -1) {
                    content.write(buffer, 0, bytesRead);
                }
                result = new String(content.toByteArray(), Objects.requireNonNull(settings.get("restEncoding")));
            }
        } catch (Exception e) {
            Utility.setException(e);
        }
        Utility.d(result, "restResult");

        return result;
    }

    public void setRestResult(Object[] methodData, Object result) {
        try {
            // The target must be a public method taking (Object[], Object), since getMethod sees
            // only public ones; any failure, a missing method included, goes to
            // Utility.setException.
            contextMain
                .getClass()
                .getMethod(method, new Class[] {Object[].class, Object.class})
                .invoke(contextMain, methodData, result);

        } catch (Throwable e) { Utility.setException(e); }
    }
}
