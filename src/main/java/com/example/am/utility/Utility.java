/*
 * Gathers shared Android helpers for an activity-backed context. These cover preferences stored
 * under the app-name file, gender label mapping, HTML-to-text conversion, date and pixel maths,
 * Base64, resolving a content Uri to a name or path, and a background file download. An instance
 * caches the context and resources and writes the static display metrics in its constructor. The
 * static helpers read the display metrics directly, so an instance is built first. Failures in the
 * Base64 and save helpers are logged through setException and turn into a null or a silent return.
 * Other helpers let their exceptions reach the caller.
 */
package com.example.am.utility;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.example.am.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Utility {
    private final Context context;
    private final Resources resources;
    /**
     * Static, so each initSettings call replaces it for every instance; it is reset at the start
     * of both getSettings and setSettings.
     */
    private static SharedPreferences settings;
    private static DisplayMetrics displayMetrics;

    public Utility(Context context) {
        this.context = context;
        // Uses the system display metrics, not the context's, and overwrites the shared static
        // field each time an instance is made.
        displayMetrics = Resources.getSystem().getDisplayMetrics();
        resources = context.getResources();
    }

    // get/set settings

    private void initSettings() {
        // The preferences file is named after the app-name string, so every caller reads and
        // writes the same file.
        String appName = resources.getString(R.string.appName);
        settings = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
    }
    public Map<String, String> getSettings(String[] keys) {
        initSettings();
        Map<String, ?> source = settings.getAll();
        Map<String, String> target = new HashMap<String, String>();
        // An empty key array means return every stored entry. Each value is converted with
        // toString whatever type it was stored as.
        if (keys.length == 0) {
            for (Map.Entry<String, ?> entry : source.entrySet()) {
                target.put(entry.getKey(), entry.getValue().toString());
            }
        } else {
            for (String key : keys) {
                // A requested key that is not stored makes requireNonNull throw a
                // NullPointerException instead of leaving the key out.
                target.put(key, Objects.requireNonNull(source.get(key)).toString());
            }
        }
        return target;
    }
    public Map<String, String> setSettings(Map<String, ?> data) {
        initSettings();
        SharedPreferences.Editor editor = settings.edit();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            String key = entry.getKey();
            // Every value is stored as a String through toString, so a number saved here comes
            // back from getSettings as text.
            String value = entry.getValue().toString();
            editor.putString(key, value);
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the getSettings call below already sees the new values.
        editor.apply();
        return getSettings(new String[]{});
    }

    // translate

    public String transformGender(String value, boolean toKey) {
        String male = resources.getString(R.string.male);
        String female = resources.getString(R.string.female);
        String target = "";
        // With toKey, a localized label becomes the stored key, for example the male label becomes
        // "male". Otherwise a key becomes its label. Any other input returns an empty string.
        if (toKey) {
            if (value.equals(female)) {
                target = "female";
            } else if (value.equals(male)) {
                target = "male";
            }
        } else {
            if (value.equals("female")) {
                target = female;
            } else if (value.equals("male")) {
                target = male;
            }
        }
        return target;
    }

    public List getGenderList() {
        List<String> items = new ArrayList<>();
        // Index 0 is a placeholder made of the gender label wrapped in dashes, so real choices
        // start at index 1.
        items.add("- " + resources.getString(R.string.gender) + " -");
        items.add(resources.getString(R.string.male));
        items.add(resources.getString(R.string.female));
        return items;
    }

    // text

    public static String extractLinkFileName(String strLink) {
        String target = "";
        int index;
        // Keeps only the text after the last slash and then drops any query. For example,
        // "dir/a.pdf?x=1" gives "a.pdf". Input without a slash gives an empty string, even
        // "a.pdf".
        index = strLink.lastIndexOf('/');
        if (index != -1) {
            target = strLink.substring(index + 1);
        }
        index = target.lastIndexOf('?');
        if (index != -1) {
            target = target.substring(0, index);
        }
        return target;
    }

    public static Spanned getSpanned(String html) {
        Spanned spanned;
        // Raw newlines are turned into <br> first because HTML parsing would otherwise collapse
        // them into spaces.
        html = html.replace("\n", "<br>");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              // On API 24 and later, compact mode with the list separator flags puts list items on
              // single line breaks; older versions use the one-argument parser.
              spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM);
        } else {
              spanned = Html.fromHtml(html);
        }
        return spanned;
    }

    public static String stripHtml(String html) {
        html = html.replace("\n", "<br>");
        String text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Converting the parsed Spanned to a String drops all styling, leaving plain text with
            // the newlines restored from the <br> tags.
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            text = Html.fromHtml(html).toString();
        }
        return text;
    }

    public TextView getTextView(String text) {
        TextView textView = new TextView(this.context);
        // Size is in scaled pixels, so it follows the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        return textView;
    }

    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // Save file

    public void saveFile(String name) {
        String sDir = Environment.getExternalStorageDirectory().toString();
        File file = new File(sDir, name);
        try {
            // Opening the stream creates the file, or truncates an existing one, under the
            // external storage root before it is handed to MediaStore.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.flush();
            fileOutputStream.close();
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
        } catch (Exception exeption) {
            setException(exeption);
        }
    }

    /**
     * Only the first permission in the array is checked. The whole array is requested when the app
     * is not granted it.
     */
    public boolean checkPermission(String[] permissions, int requestCode) {
        boolean permissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionGranted = true;
                } else {
                    // The context must be an Activity here; the result of the request arrives
                    // later in that activity's callback, so this call still returns false.
                    Activity activity = (Activity) this.context;
                    activity.requestPermissions(permissions, requestCode);
                }
            } else {
                // Already granted, or below API 23 where permissions are granted at install time.
                permissionGranted = true;
            }
        } else {
            permissionGranted = true;
        }         
        return permissionGranted;
    }
 
    // date

    public static String getDate(String timestamp) {
        // The input is in seconds, like getTimestamp's output. For example, "90" becomes 90000 ms.
        // A non-numeric string throws NumberFormatException.
        long timestampLong = Long.parseLong(timestamp) * 1000l;
        Date date = (Date) new Date(timestampLong);
        // Formats in the default locale and time zone, so the same timestamp can print differently
        // on other devices.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        String time = formatDate.format(date);
        return time;
    }

    // display

    public int getWidthPercent(float percent) {
        // For example, a width of 1080 px and 50 percent gives 540. Fractions are truncated.
        return (int) (Utility.displayMetrics.widthPixels / 100f * percent);
    }
    public int getHeightPercent(float percent) {
        return (int) (Utility.displayMetrics.heightPixels / 100f * percent);
    }
    public int toDpPx(int pxValue){
        // Converts pixels to dp. For example, 300 px at density 2.0 gives 150 dp, truncated toward
        // zero.
        float dpValue = pxValue / displayMetrics.density;
        return (int) dpValue;
    }
    public int toPxDp(int dpValue){
        float scale = displayMetrics.density;
        // Converts dp to pixels. For example, 16 dp at density 2.625 gives 42.0, so 42 px.
        int pxValue  = (int) (dpValue * scale);
        return pxValue;
    }   

    // binary

    // Always URL-safe without padding; an empty wrap mode also disables line wrapping.
    public static String base64Encode(byte[] buffer, String wrapMode) {
        String value = null;
        try {
            int flags = Base64.URL_SAFE | Base64.NO_PADDING;
            // Any non-empty wrap mode keeps the default wrapping, which breaks output into lines
            // of 76 characters.
            if (wrapMode.equals("")) {
                flags = flags | Base64.NO_WRAP;
            }
            // The output uses '-' and '_' in place of '+' and '/', so base64Decode expects the
            // same alphabet.
            value = Base64.encodeToString(buffer, flags);
        } catch (Exception exeption) {
            setException(exeption);
        }  
        return value;
    }

    public static byte[] base64Decode(String buffer, String wrapMode) {
        byte[] value = null;
        try {
            int flags = Base64.URL_SAFE | Base64.NO_PADDING;
            if (wrapMode.equals("")) {
                flags = flags | Base64.NO_WRAP;
            }
            // Malformed input throws IllegalArgumentException, which is logged, and null is
            // returned.
            value = Base64.decode(buffer, flags);
        } catch (Exception exeption) {
            setException(exeption);
        }  
        return value;
    }

    /**
     * Reads in 4 KB chunks until end of stream and returns everything read. The stream is left
     * open for the caller to close.
     */
    public static byte[] toBytesInputStream(InputStream inputStream) throws Exception {
        int maxBufferSize = 1024 * 4;
        byte[] buffer = new byte[maxBufferSize];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (true) {
            int readBytes = inputStream.read(buffer, 0, buffer.length);
            if (readBytes == -1) break;
            stream.write(buffer, 0, readBytes);
        }
        return stream.toByteArray();
    }

    public String getFileName(Uri uri) {
        String result = null;
        // For content Uris the provider's display name is tried first; cursor.close in finally
        // runs even if reading the row throws.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        boolean hasName = index >= 0;
                        if (hasName) {
                            result = cursor.getString(index);
                        } 

                    }
                } finally {
                    cursor.close();
                }  
            }
        } 
        if (result == null) {
            // Falls back to the last path segment of the resolved file path, with any query
            // stripped.
            result = Utility.extractLinkFileName(fetchFilePath(this.context, uri));
        }
        return result;
    }

    public static String fetchFilePath(Context context, Uri uri) {
        String filePath = null;
        // Document Uris from the system picker are resolved by provider authority; other Uris go
        // by scheme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            switch (authority) {
                case "com.android.externalstorage.documents":
                    String docId = DocumentsContract.getDocumentId(uri);
                    // A document id like "primary:Download/a.txt" becomes the external storage
                    // root plus "/Download/a.txt". Other volumes leave the path null.
                    String[] split = docId.split(":");
                    String type = split[0];
                    if (type.equalsIgnoreCase("primary")) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    break;
                case "com.android.providers.media.documents":
                    docId = DocumentsContract.getDocumentId(uri);
                    split = docId.split(":");
                    type = split[0];
                    Uri contentUri = null;
                    // A media id like "image:42" queries _id=42 in the images table. Another type,
                    // such as "document", queries the files table.
                    switch(type) {
                        case "audio":
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "video":
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "image":
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        default:
                            contentUri = MediaStore.Files.getContentUri("external");
                    }
                    filePath = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    break;
                case "com.android.providers.downloads.documents":
                    docId = DocumentsContract.getDocumentId(uri);
                    // Download document ids are numeric, "raw:" and the path, or "msf:" and a media id.
                    if (docId.startsWith("raw:")) {
                        filePath = docId.substring(4);
                        break;
                    } else if (docId.startsWith("msf:")) {
                        filePath = getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{docId.substring(4)});
                        break;
                    }
                    // A plain numeric id is appended to the public downloads Uri, and that row's
                    // data column is read.
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),  Long.parseLong(docId));
                    filePath = getDataColumn(context, contentUri, null, null);
                    break;
            }
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            // A non-document content Uri is queried directly for its data column.
            filePath = getDataColumn(context, uri, null, null);
        } else if (uri.getScheme().equalsIgnoreCase("file")) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first matching row is read. No cursor or no rows gives null, and the
            // finally block closes the cursor even on the early return.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    // download file

    public void downloadFile(String url, Object crypt) throws Exception {
        boolean isExternalStorageWritable = false;
        if (Build.VERSION.SDK_INT <= 21) {
            String state = Environment.getExternalStorageState();
            isExternalStorageWritable = Environment.MEDIA_MOUNTED.equals(state);
        
            // A removable storage volume is treated as writable regardless of its mount state.
            if (Environment.isExternalStorageRemovable()) {
                isExternalStorageWritable = true;
            }
        } else {
            isExternalStorageWritable = true;
        }
        if(!isExternalStorageWritable) {
            throw new Exception(resources.getString(R.string.error));
        }
        showToast(resources.getString(R.string.fileDownloadStart));        
        // The array order is URL, file name taken from the URL, and optional Crypt object;
        // downloadFileSave reads it by these positions.
        Object[] arguments = {
            url, 
            extractLinkFileName(url),
            crypt
        };
        // Passes the names of the two methods below together with the argument array to Async;
        // their signatures match those names.
        new Async<>(this).execute("downloadFileSave", "downloadFileSaveResult", arguments);        
    }
        public void downloadFileSave(Object[] arguments) throws Exception {
            String fileUrl = (String) arguments[0];
            String fileName = (String) arguments[1];
            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // The body is read from url.openStream. When a Crypt object was given, the stream is
            // replaced with the one returned by its decryptFile.
            InputStream inputStream = url.openStream();
            if (arguments[2] != null) {
                Crypt crypt = (Crypt) arguments[2];
                inputStream = crypt.decryptFile(inputStream);
            }
            File folder = new File(Environment.getExternalStorageDirectory() + "/Download");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String resultFile = folder + "/" + fileName;
            File file = new File(resultFile);
            // An existing file gets a name with a "0-" prefix instead, for example "a.pdf" becomes
            // "0-a.pdf".
            if (file.exists() && file.isDirectory() == false) {
                resultFile = folder + "/0-" + fileName;
            }
            // FileOutputStream truncates any existing file at this path before the copy loop
            // writes the body in 1 KB chunks.
            FileOutputStream fileOutput = new FileOutputStream(resultFile);
            byte[] buffer = new byte[1024];
            while (true) {
                int readBytes = inputStream.read(buffer);
                if (readBytes == -1) {
                    break;
                }
                fileOutput.write(buffer, 0, readBytes);
            }
            inputStream.close();
            fileOutput.close();
        }
        public void downloadFileSaveResult(Object[] arguments, Object result) {
            showToast(resources.getString(R.string.fileDownloadEnd));
        } 

    // other

    public static String getTimestamp() {
        // Returns Unix time in whole seconds, the scale that getDate expects.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static void setException(Throwable exeption) {
        // Logged at debug level with the stack trace, so the exception is recorded without being
        // rethrown.
        Log.d("AmInfo", "Exeption:", exeption);
    }

    public static void d(String strData, String what) {
        // The second argument goes into the tag, so log output can be filtered per caller.
        Log.d("AmInfo (" + what + ") ", strData);
    }

    public static void dMap(Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Each value is printed via toString, so a null value in the map throws
            // NullPointerException.
            Log.d("AmInfoMap", entry.getKey() + ": " + entry.getValue().toString());
        }
    }


}
