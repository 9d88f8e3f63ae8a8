/*
 * Runs an encrypted chat client in one Activity that builds most screens in code and swaps them
 * into layoutContent above a six-button menu. Every server call goes through sendRest, and replies
 * are delivered to setRestResult, which routes them by method name and, for login, list, dialog
 * and search replies, by a screen flag, so those replies are dropped once the user has left that
 * screen. Startup chains get_app_update, get_server_key, login or the application password,
 * setCrypt and the dialog list. Messages use a per-conversation AES key in cryptDialog, while two
 * Timers poll the list and the open dialog.
 */
package com.example.am;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.example.am.network.RequestMulti;
import com.example.am.network.Rest;
import com.example.am.storage.Database;
import com.example.am.utility.Async;
import com.example.am.utility.Crypt;
import com.example.am.utility.Notice;
import com.example.am.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen state lives in the fields below, and later steps read values set by earlier ones,
 * such as settings, serverKey, cryptRSA and dialogId. Callers must keep the startup order
 * described at the top of the file.
 */
public class Am extends Activity {
    // Доступные действия с файлами
    public static final int FILE_SELECT = 1;
    /**
     * These codes double as activity request codes and permission request codes. Callers act only
     * when utility.checkPermission returns true, and onRequestPermissionsResult switches on the
     * same code to resume the action after a grant.
     */
    public static final int FILE_SELECT_PHOTO = 2;
    /**
     * Used only by saveFile; on a grant the data string comes back at index 1 of the permissions
     * array.
     */
    public static final int FILE_ATTACHMENT = 3;


    // Скачивание файла на диск
    public static final int DOWNLOAD = 4;
    // Загрузка медиа в диалоге
    public static final int DIALOG_IMAGE = 5;
    // Обновление приложения
    private static final boolean updateRequired = true;
    /**
     * Taken from the build, sent as version_code with get_app_update, and stored under versionCode
     * in settings, where the multipart uploads read it again.
     */
    public static final String versionCode = String.valueOf(BuildConfig.VERSION_CODE);


    // Пароль от приложения если был задан пользователем
    private static boolean applicationPasswordCheck = true;

    // Ресурсы приложения
    private Resources resources;
    /**
     * Created in initApplication and used for settings storage, permission checks, toasts, file
     * helpers and dp and percent conversions everywhere after that.
     */
    private Utility utility;

    // Данные пользователя
    private Map<String, String> settings;
    /**
     * Interlocutor photos keyed by dialogId; setPhotoRestResult fills it for the "sender" target
     * and showDialog reads it, so a conversation's photo is fetched only once while the activity
     * lives.
     */
    private Map<String, Bitmap> senderPhotoData;
    /**
     * Photo of the open interlocutor, looked up from senderPhotoData when showDialog builds the
     * header and again four seconds later.
     */
    private Bitmap senderPhoto;
    /**
     * Set by setPhotoRestResult for the "userPhoto" target; showProfile shows it in the photo
     * container before the async load finishes.
     */
    private Bitmap userPhoto;

    /**
     * Session AES cipher. setAuthentication and setCrypt first key it with the base64 of the
     * password or of the rest token, then setCrypt rekeys it with the stored AES key;
     * protectDatabase uses whatever key it holds.
     */
    private Crypt crypt;
    /**
     * The user's RSA pair, set in setCrypt; it unwraps the stored AES key and each conversation
     * key sent by the server as aes_other or message_aes.
     */
    private Crypt cryptRSA;
    /**
     * Temporary pair made on registration; its public half goes out as rsa_public_reg, and
     * setAuthentication uses its private half to unwrap the token in register mode.
     */
    private Crypt cryptRSAReg;
    /**
     * Conversation AES cipher, created without keys in initApplication. prepareCryptResult and
     * each encrypted row in showDialogs replace its key, and every send, render and file upload in
     * the open dialog goes through it.
     */
    private Crypt cryptDialog;

    /**
     * Latest cancelable request. sendRest cancels it before starting a new one, so only the newest
     * request that is not in restMethodsSaving delivers its reply.
     */
    private Rest<Am> rest;
    /**
     * Shared by photo loads, file uploads and profile photo uploads; each new task overwrites the
     * reference, so prepareFinish can cancel only the latest one.
     */
    public Async<Am> asyncPhoto;

    /**
     * Pending action for the next prepare_crypt reply. prepareCryptResult reads its "method" key,
     * runs get_dialog or getSearchWriteSend, then clears it, so one reply consumes one action.
     */
    private Map<String, String> bufferData;

    // Запросы, которые меняют данные на сервере
    private static final List<String> restMethodsSaving = Arrays.asList("save_profile_crypt", "delete_dialog",
            "set_ban", "send_abuse", "send_message", "save_profile_status", "save_profile");
    // Такие запросы держим до ответа: Async хранит запрос лишь по слабой ссылке
    private final List<Rest<Am>> restsSaving = new ArrayList<>();

    /**
     * Non-null while a message sound is loaded. onRenderedMessageClick treats any non-null value
     * as a stop request, whichever play button was tapped.
     */
    public MediaPlayer myMediaPlayer;

    // Представления основной верстки
    private LinearLayout layoutMain;
    /**
     * Pieces of the dialog screen built by showDialog; setSmileWindow reassembles them in a fixed
     * order: header, messages, optional smiles, controls.
     */
    private LinearLayout layoutMessagesWrap;
    /**
     * Header row with interlocutor photo, status, name, online label and the ban or abuse menu.
     */
    private LinearLayout interlocutorLayoutAll;
    /**
     * Bottom row holding the attach button, smile button, input and send button; during an upload
     * the send button is swapped for progressBar here.
     */
    private LinearLayout layoutControl;
    /**
     * Smile panel built by showDialogSmiles; the tab handlers append a new ScrollView to it each
     * time they show content.
     */
    private LinearLayout layoutSmiles;

    /**
     * Attach button; disabled while an upload runs and enabled again in
     * showDialogFilesUploadResult.
     */
    private Button file;
    /**
     * Shows the number of selected files, or nothing when the selection is empty.
     */
    private TextView fileCount;

    /**
     * Content area above the menu; each screen clears its children and adds its own, so only one
     * screen is visible at a time.
     */
    private LinearLayout layoutContent;
    /**
     * Null until prepareOut runs; getMenu checks it so the menu and content area are attached to
     * layoutMain only once.
     */
    private LinearLayout layoutMenu;
    /**
     * One child per rendered message, or a single "no data" view; updateDialog compares its child
     * count with the size of the fresh message set.
     */
    private LinearLayout layoutMessages;
    /**
     * Scroll container of the open dialog, scrolled to the bottom after every render.
     */
    private ScrollView dialogs;

    /**
     * Message input of the open dialog; text phrase smiles are written into it instead of being
     * sent.
     */
    private EditText messageNew;
    /**
     * Send button; it sends text and starts the upload of selected files in one tap.
     */
    private Button messageNewSubmit;

    /**
     * Starts as a placeholder from initApplication and is replaced on each showProfile;
     * uploadUserPhotoResult loads the new photo into whichever instance it holds.
     */
    private ImageView userPhotoContainer;
    /**
     * Small spinner shown in place of the send button while files upload.
     */
    private ProgressBar progressBar;

    // Параметры спискоа статусов
    private LinkedHashMap<String, String> statusesData;
    /**
     * Keys pick the drawables named "smile" plus the key, and insertion order sets the order of
     * the image grid.
     */
    private LinkedHashMap<String, String> smilesImageData;

    // Настройки работы приложения
    private String restHost = "";
    /**
     * Default endpoint built from resources; getSettings compares it with the stored restUrl to
     * show an empty field while the default is in use.
     */
    String restUrl = "";
    /**
     * Upper-cased wordRandom plus "_SESSION", for example "ABC_SESSION" for "abc"; the uploads use
     * it as the form field name that carries the session id.
     */
    private String restSessionName = "";
    /**
     * Holds the stored application password after decrypting it with the base key, emptied when it
     * equals the base number; after a successful unlock or a settings save it holds the plain
     * password, which getSettings shows again.
     */
    private String applicationPasswordStore = "";
    /**
     * Decoded from a resource in initApplication and used as the host label and the session name
     * prefix.
     */
    private String wordRandom = "";
    /**
     * Language code of the device, sent as l with get_server_key.
     */
    private String locale = "";


    // Данные пользователя
    String userId;
    /**
     * Conversation currently open or last chosen. The dialog timer, send calls, uploads, the ban
     * menu and the photo cache all read it at the moment they run.
     */
    String dialogId;

    /**
     * Server public RSA key from get_server_key. Login, registration and profile saves encrypt
     * passwords with it, and getAuthentication attaches its button handlers only when it is set.
     */
    private String serverKey = "";
    /**
     * Agreement texts from get_server_key, shown together in the login checkbox dialog and the
     * info screen.
     */
    private String userAgreement = "";
    private String userAgreementPrivacy = "";

    /**
     * Login typed on the auth screen, kept to refill the field after a failure and to fill the
     * local user row on registration.
     */
    private String loginStore = "";
    /**
     * Plain password held only between the auth submit and setAuthentication, which derives crypt
     * from it and then blanks it.
     */
    private String passwordStore = "";
    /**
     * Status code of the user as last loaded or chosen; showProfile uses it to pick the status
     * icon and text.
     */
    private String userStatusStore = "";

    /**
     * True while a request is pending; the back key then only shows a wait toast. sendRest sets it
     * and setRestResult clears it.
     */
    private boolean isProcess = false;
    /**
     * Screen flags checked by setRestResult before showing a reply. stopOperations clears them
     * through disableFlags, and each screen sets its own again.
     */
    private boolean isAuthentication = false;
    private boolean isDialogs = false;
    private boolean isDialog = false;
    private boolean isSearch = false;
    /**
     * Whether the smile panel is open; showDialogSmiles toggles on it and sendMessageSmile closes
     * it.
     */
    private boolean isDialogSmile = false;
    /**
     * Set when a render meets an unread message; the next update then re-renders unless the reply
     * mode is "unread".
     */
    private boolean updateDialog = false;

    /**
     * Poll timers for the open dialog and the dialog list. Both setters call stopTimers first, so
     * at most one of them runs at any time.
     */
    private Timer timerDialog = null;
    private Timer timerDialogs = null;
    /**
     * List poll period: first run after 30 seconds, then every 30 seconds.
     */
    private final int periodUpdateDialogs = 30 * 1000;
    /**
     * Open dialog poll period: first run after 10 seconds, then every 10 seconds.
     */
    private final int periodUpdateDialog = 10 * 1000;

    // Кэш формы поиска
    private String searchStore = "";
    /**
     * Search form values kept between visits; cleared when a message is written to a found user.
     */
    private String searchCityStore = "";
    private String searchGenderStore = "";

    /**
     * Id of the last message in the latest render; updateDialog re-renders when a reply ends with
     * a different id.
     */
    private int lastMessageId = 0;

    // Файлы для сообщений
    private ArrayList<Uri> filesUris = new ArrayList<>();
    /**
     * Number of selected attachments; the send handler starts an upload only when it is not zero.
     */
    private int filesCount;

    // Смайлы
    private JSONObject smilesData;
    /**
     * Display names of the sound smile personages keyed like smilesData, where each value of
     * smilesData is a JSON string mapping smile codes to phrases.
     */
    private JSONObject smilesDataPersonages;
    /**
     * View id of the first personage tab from showDialogSmilesAudio, or 0 before one exists; the
     * smile panel clicks it to fill the sound grid at once.
     */
    private int viewIdSmilesAudioPersonagesFirst = 0;

    /**
     * All setup happens in initApplication; nothing here depends on savedInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initApplication();
    }

    /**
     * Returns true for every key code, so all key events stop here, including the system back
     * action; back and escape get the in-app navigation below and the volume keys are handled by
     * hand.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager myAudioManager = (AudioManager) getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Leaving during a request is blocked so a reply never arrives for a screen that
                // is gone.
                if (isProcess) {
                    utility.showToast(resources.getString(R.string.wait));
                } else {
                    // Inside a dialog, back returns to the dialog list; on any other screen it
                    // closes the activity.
                    if (isDialog) {
                        getDialogs();
                    } else {
                        finish();
                    }
                }

                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Because the event is consumed, the music stream volume is changed here and the
                // system volume panel is shown through FLAG_SHOW_UI.
                myAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);

                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                myAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);

                break;
        }


        return true;
    }

    /**
     * Действия после выбора файлов
     *
     * @param requestCode Номер действия
     * @param resultCode  Результат выбора файлов
     * @param data        Атрибуты выбора файлов
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on; a cancelled picker leaves the state set before it was
        // launched.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case FILE_SELECT:
                        // Multiple chosen files become attachments of the open dialog; a single
                        // chosen file for FILE_SELECT_PHOTO becomes the profile photo.
                        showDialogFilesAttach(data);

                        break;
                    case FILE_SELECT_PHOTO:
                        uploadUserPhotoIntent(data);

                        break;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Обработчик запроса прав
     *
     * @param requestCode  Код активности
     * @param permissions  Массив разрешений
     * @param grantResults Ответы
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result decides. The extra values read from the permissions array
        // line up with the arrays built by the callers; startDownload, for example, puts the link
        // at index 1 and the secure mode at index 2.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case FILE_SELECT:
                        showDialogFiles();
                        break;
                    case FILE_SELECT_PHOTO:
                        getProfilePhoto();
                        break;
                    case FILE_ATTACHMENT:
                        // The data string given to saveFile comes back at index 1.
                        saveFile(permissions[1]);
                        break;
                    case DOWNLOAD:
                        // Both attachment downloads and update downloads ask under DOWNLOAD, so
                        // after a grant either one resumes through startDownload.
                        startDownload(permissions[1], permissions[2]);
                        break;
                    case DIALOG_IMAGE:
                        // Indexes 1 to 6 carry link, secure mode, view id, message id, mode and
                        // message type as built in getDialogMedia.
                        getDialogMedia(permissions[1], permissions[2], permissions[3],
                                permissions[4], permissions[5],
                                permissions[6]);
                        break;
                }
            }
        }
    }

    /**
     * prepareFinish cancels the current request and photo task, stops both timers and closes the
     * database; it runs here and again in onDestroy.
     */
    @Override
    public void onStop() {
        // Останавливаем запросы и таймеры
        prepareFinish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        prepareFinish();
        super.onDestroy();
    }

    /*
     * Инициализация функционала приложения
     */
    private void initApplication() {
        // Every later step reads resources, so this comes first.
        resources = getResources();
        locale = Locale.getDefault().getLanguage();

        // Получаем свойства страницы
        Window window = getWindow();

        // Status and navigation bar colours take effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucency cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.parseColor("#d7cbe1"));
        window.setNavigationBarColor(Color.parseColor("#f9f7fc"));

        // requestWindowFeature must come before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // On API 26 and later the light navigation bar flag makes the navigation icons dark on the
        // light bar colour set above.
        View decorView = window.getDecorView();

        // При API 26+ устанавливаем светлую панель навигации
        if (Build.VERSION.SDK_INT >= 26)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // Верстка
        layoutMain = new LinearLayout(this);

        layoutMain.setGravity(Gravity.CENTER);
        layoutMain.setOrientation(LinearLayout.VERTICAL);
        // layoutMain is the root that every code-built screen returns to; XML screens such as
        // loading and login replace it until setContentView(layoutMain) is called again.
        layoutMain.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.background, null));

        // Gives uploadUserPhotoResult a target even before showProfile has run.
        userPhotoContainer = new ImageView(this);

        setContentView(layoutMain);

        // Настройки по умолчанию
        utility = new Utility(this);

        // An empty map means first launch and triggers the defaults below.
        settings = utility.getSettings(new String[0]);
        wordRandom = new String(Utility.base64Decode(resources.getString(R.string.wordRandom), ""));

        // Host is protocol, "://", wordRandom, ".", zone; it is also the prefix for update file
        // paths from get_app_update.
        restHost = resources.getString(R.string.restUrlProtocol) +
                "://" + wordRandom + "." + resources.getString(R.string.restUrlZone);
        restUrl = restHost + "/" + resources.getString(R.string.restUrlPath);
        restSessionName = wordRandom.toUpperCase() + "_SESSION";

        // Первый запуск, настройки ещё не сохранены
        if (settings.isEmpty()) {
            final String notificationPeriod = resources.getString(R.string.notificationPeriod);
            // Seeds every key later read without a null check, such as restToken in setServerKey
            // and notificationPeriod in getSettings.
            settings = utility.setSettings(new HashMap<String, String>() {{
                put("versionCode", versionCode);
                put("notificationTime", "0");
                put("notificationPeriod", notificationPeriod);
                put("restUrl", restUrl);
                put("restEncoding", resources.getString(R.string.restEncoding));
                put("restKey", resources.getString(R.string.restKey));
                put("restModule", resources.getString(R.string.restModule));
                put("restSessionName", restSessionName);
                // Empty session fields make setServerKey open the login screen on first launch.
                put("restSessionId", "");
                put("restToken", "");
                put("restTokenCipher", "");
                put("userId", "");
                put("storeToken", "");
                put("rsaPrivate", "");
                put("rsaPublic", "");
                put("aes", "");
                // This value marks "no application password"; getSettings writes the same value
                // back when the password field is left empty.
                put("applicationPassword", resources.getString(R.string.baseNumPlus));
                put("userStatus", "");
            }});
        }

        // Проверка на совпадение пароля с базовым кодом
        Crypt base = new Crypt(this, "AES");
        // The base cipher is keyed with the base64 of the baseNum resource, so the default stored
        // password decrypts to a value compared with baseNum below.
        base.setKeys(new Object[]{Utility.base64Encode(resources.getString(R.string.baseNum).getBytes(), ""), ""});

        applicationPasswordStore = base.decrypt(settings.get("applicationPassword"));
        // The check is false only when decryption gives an empty string; setServerKey then shows
        // the password screen.
        applicationPasswordCheck = !applicationPasswordStore.equals("");

        // A value equal to baseNum means no password was set, so the stored password becomes empty
        // and the unlock screen is skipped unless the check above failed.
        applicationPasswordStore = applicationPasswordStore.equals(resources.getString(R.string.baseNum)) ? "" : applicationPasswordStore;

        // Empty until a login succeeds and setAuthentication stores user_id.
        userId = settings.get("userId");

        // Криптоключи диалогов
        cryptDialog = new Crypt(this, "AES");

        // Загружаем с сервера в HashMap аватар собеседника
        senderPhotoData = new HashMap<>();

        // Проверка на наличие новой версии приложения
        getAppUpdate();

        // Статусы пользователя
        statusesData = new LinkedHashMap<String, String>() {{
            // Keys are the status codes the server stores and also pick the drawables named
            // "status" plus the key; insertion order sets the order on the status screen.
            put("0", "На связи");
            put("1", "Готов пообщаться");
            put("2", "Не в настроении");
            put("3", "Злюсь");
            put("4", "В депрессии");
            put("5", "Не на месте");
            put("6", "Не трогать");
            put("7", "Невидимка");
            put("8", "Встреча");
            put("9", "Думаю");
            put("10", "Устал");
            put("11", "Сижу дома");
            put("12", "С друзьями");
            put("13", "Кушаю");
            put("14", "За кофе");
            put("15", "Купаюсь");
            put("16", "Магазины");
            put("17", "Смотрю ТВ");
            put("18", "Слушаю музыку");
        }};

        // Карта картинок для смайлов
        smilesImageData = new LinkedHashMap<String, String>() {{
            put("0", "Улыбка");
            put("1", "Готов пообщаться");
            put("2", "Не в настроении");
            put("3", "Злюсь");
            put("4", "В депрессии");
            put("5", "Не на месте");
            put("6", "Не трогать");
            put("7", "Невидимка");
            put("8", "Встреча");
            put("9", "Думаю");
            put("10", "Устал");
            put("11", "Сижу дома");
            put("12", "С друзьями");
            put("13", "Кушаю");
            put("14", "За кофе");
            put("15", "Купаюсь");
            put("16", "Магазины");
            put("17", "Смотрю ТВ");
            put("18", "Слушаю музыку");
            put("19", "Слушаю музыку");
        }};
    }

    /**
     * Проверка версии приложения
     */
    private void getAppUpdate() {
        // The reply arrives in setRestResult and is handed to setAppUpdate as a file name; no
        // loading screen is shown.
        sendRest("get_app_update", "&version_code=" + versionCode, false);
    }

    /**
     * Метод проверки на совпадение версий, если версии приложения устарели
     *
     * @param fileName Имя файла обновления
     */
    private void setAppUpdate(String fileName) {
        // An empty reply means no update, so the chain goes on to get_server_key; any other reply
        // is a path appended to restHost.
        if (fileName.equals("")) {
            sendRest("get_server_key", "&l=" + locale, false);
        } else {
            setAppUpdateInfo();

            // Диалог подтверждения обновления приложения
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setTitle(resources.getString(R.string.appName));
            adb.setMessage(resources.getString(R.string.appUpdate) + "?");

            // Действие подтверждения обновления приложения
            adb.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                // Index 1 holds the URL and index 2 null, the layout the DOWNLOAD branch of
                // onRequestPermissionsResult reads.
                String[] p = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        restHost + fileName, null};

                if (utility.checkPermission(p, DOWNLOAD)) {
                    try {
                        // A null cipher means the update file is saved without decryption.
                        utility.downloadFile(restHost + fileName, null);
                    } catch (Exception e) {
                        Utility.setException(e);
                        utility.showToast(resources.getString(R.string.error));
                    }
                }
            });

            // Действие отмены обновления приложения
            adb.setNegativeButton(android.R.string.no, (dialog, which) -> {
                // Declining or cancelling closes the app, so it cannot be used on an outdated
                // version.
                finish();
            });

            adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            adb.show();
        }
    }

    /**
     * Верстка страницы информации по обновлению приложения
     */
    public void setAppUpdateInfo() {
        // Replaces the whole root with a logo and a notice while the update dialog is open.
        final TextView logo;
        final TextView info;

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.toPxDp(110),
                utility.toPxDp(110));

        param.setMargins(0, 0, 0, utility.toPxDp(10));
        logo = new TextView(this);
        logo.setLayoutParams(param);
        logo.setBackgroundResource(R.drawable.logo);

        info = new TextView(this);

        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        info.setGravity(Gravity.CENTER);
        info.setText(resources.getString(R.string.appUpdateInfo));

        // Содержимое
        layoutContent = new LinearLayout(this);

        layoutContent.setGravity(Gravity.CENTER);
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        layoutContent.setPadding(utility.getWidthPercent(1), 0, utility.getWidthPercent(1), 0);
        // Zero height with weight 12 gives this area all spare height; next to the menu, which
        // prepareOut gives weight 1, it takes 12 of 13 parts.
        layoutContent.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 12));

        layoutContent.addView(logo);
        layoutContent.addView(info);

        // layoutContent is reassigned here, so the one prepareOut builds later is a new view.
        layoutMain.removeAllViews();
        layoutMain.addView(layoutContent);
    }

    /**
     * Закачка обновления
     *
     * @param path - Путь обновления
     */
    public void startDownloadAppUpdate(String path) {
        // Same path as the update dialog's confirm button: index 2 null, file saved without a
        // cipher.
        String[] p = {Manifest.permission.WRITE_EXTERNAL_STORAGE, path, null};

        if (utility.checkPermission(p, DOWNLOAD)) {
            try {
                utility.downloadFile(path, null);
            } catch (Exception e) {
                Utility.setException(e);
                utility.showToast(resources.getString(R.string.error));
            }
        }
    }

    /**
     * Установка публичного ключа сервера
     *
     * @param serverKeyData Содержимое сообщения сервера
     */
    private void setServerKey(String serverKeyData) {
        // Парсим json и устанавливаем публичный ключ шифровальщика
        try {
            JSONObject serverKeyJson = new JSONObject(serverKeyData);

            // Each field is required; the first missing key throws and stops the parsing, leaving
            // the later fields as they were.
            serverKey = serverKeyJson.getString("server_key");
            userAgreement = serverKeyJson.getString("user_agreement");
            userAgreementPrivacy = serverKeyJson.getString("user_agreement_privacy");
            // Smile data arrives as JSON strings inside the reply and is parsed a second time into
            // objects.
            smilesData = new JSONObject(serverKeyJson.getString("smiles_data"));
            smilesDataPersonages = new JSONObject(serverKeyJson.getString("smiles_data_personages"));
        } catch (JSONException e) {
            // A parse failure shows the error, then still falls through to the token check below.
            Utility.setException(e);
            showError();
        }

        // Авторизация пользователя проверка наличия временного токена
        if (settings.get("restToken").equals("")) {
            // No stored session token means the user must log in; otherwise the saved session is
            // restored.
            getAuthentication();
        } else {
            // Первые действия aes ключи, планировщик, приветственная страница с меню или паролем
            setCrypt("", "");

            // setCrypt("", "") restores keys from settings and sends save_profile_crypt only when
            // it had to make new keys.
            scheduleNotification();

            // The password screen shows when the stored password did not decrypt to the base
            // value, as worked out in initApplication.
            if (!applicationPasswordCheck || !applicationPasswordStore.equals("")) {
                setContentView(R.layout.app_password);

                // 70 percent of screen width, height WRAP_CONTENT; the same params are shared by
                // the field and the button.
                final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.getWidthPercent(70), -2);
                param.setMargins(0, 0, 0, utility.toPxDp(10));

                final GradientDrawable data = new GradientDrawable();

                data.setColor(Color.WHITE);
                data.setCornerRadius(20);

                final EditText password = findViewById(R.id.passwordApplication);
                password.setLayoutParams(param);
                password.setBackground(data);

                Button submit = findViewById(R.id.submitProtect);
                submit.setLayoutParams(param);
                submit.setPadding(0, 0, 0, 0);

                submit.setOnClickListener(view -> {
                    Editable text = password.getText();

                    // Only an empty field is rejected; the decrypt comparison decides the rest.
                    if (password.length() < 1) {
                        utility.showToast(resources.getString(R.string.required));
                    } else {
                        String passwordUser = text.toString();

                        Crypt base = new Crypt(this, "AES");

                        // The typed password is the key and the expected plaintext, so only the
                        // original password decrypts the stored value back to itself.
                        base.setKeys(new Object[]{Utility.base64Encode(passwordUser.getBytes(), ""), ""});

                        if (passwordUser.equals(base.decrypt(applicationPasswordStore))) {
                            // Keeping the plain password lets getSettings show it and re-save it.
                            applicationPasswordStore = passwordUser;

                            // The password screen replaced the root, so layoutMain must come back
                            // before the menu is attached to it.
                            setContentView(layoutMain);

                            getMenu();
                        } else {
                            utility.showToast(resources.getString(R.string.authenticationError));
                        }
                    }
                });
            } else {
                getMenu();
            }
        }
    }

    /*
     * Уведомления о входящих сообщениях
     */
    public void scheduleNotification() {
        // Notice reads the notification settings from the current map; called after each
        // successful key setup.
        Notice notice = new Notice();

        notice.scheduleNotification(this, settings);
    }

    /**
     * Аутентификация пользователя
     */
    private void getAuthentication() {
        // Replaces the root with the XML login screen; setAuthentication brings layoutMain back on
        // success.
        setContentView(R.layout.authentication);

        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.getWidthPercent(70), -2);
        param.setMargins(0, 0, 0, utility.toPxDp(10));

        final GradientDrawable data = new GradientDrawable();

        data.setColor(Color.WHITE);
        data.setCornerRadius(20);

        EditText login = findViewById(R.id.login);
        // Refills the last typed login after a failed attempt or a logout.
        login.setText(loginStore);
        login.setLayoutParams(param);
        login.setBackground(data);

        EditText password = findViewById(R.id.password);
        password.setLayoutParams(param);
        password.setBackground(data);

        CheckBox agreement = findViewById(R.id.agreement);
        agreement.setLayoutParams(param);

        // Ticking the box opens the agreement and privacy texts; unticking shows nothing, and both
        // buttons require the tick.
        agreement.setOnClickListener(view -> {
            if (agreement.isChecked()) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);

                adb.setTitle(resources.getString(R.string.agreementSubmit));
                adb.setMessage(Utility.getSpanned(userAgreement + "\n\n\n---------\n\n\n" + userAgreementPrivacy));
                adb.setPositiveButton(android.R.string.yes, (dialog, which) -> {});
                adb.show();
            }
        });

        Button submit = findViewById(R.id.submit);
        submit.setLayoutParams(param);
        submit.setPadding(0, 0, 0, 0);

        Button register = findViewById(R.id.register);
        register.setLayoutParams(param);
        register.setPadding(0, 0, 0, 0);

        // Without a server key no click handlers are attached, so both buttons stay inert.
        if (!serverKey.equals("")) {
            Crypt aut = new Crypt(this, "RSA");

            // Only the public half is set, which is enough to encrypt the password for the server.
            aut.setKeys(new Object[]{"", serverKey});

            submit.setOnClickListener(view -> {
                Editable text = password.getText();

                // Login and password need at least 3 characters each and the agreement must be
                // ticked.
                if (login.getText().length() < 3 || text.length() < 3 || !agreement.isChecked()) {
                    utility.showToast(resources.getString(R.string.required));
                } else {
                    String loginUser = login.getText().toString();
                    String passwordUser = text.toString();

                    // Both are kept for setAuthentication, which uses the plain password as the
                    // key for the returned token.
                    loginStore = loginUser;
                    passwordStore = passwordUser;

                    // Only with this flag set does setRestResult pass a get_authentication reply
                    // on.
                    isAuthentication = true;

                    // Данные авторизации пользователя
                    String custom = "";

                    // Fields are appended as &name=value pairs and passed to Rest as the custom
                    // part of the request.
                    custom += "&login=" + loginUser;
                    custom += "&password=" + aut.encrypt(passwordUser);
                    custom += "&mode=login";
                    custom += "&version_android=" + String.valueOf(Build.VERSION.SDK_INT);

                    // No loading screen, so the form stays visible while the request runs.
                    sendRest("get_authentication", custom, false);

                    // Очищаем поле пароля через 1 секунду
                    new Handler().postDelayed(() -> password.setText(""), 1000);
                }
            });

            register.setOnClickListener(view -> {
                Editable text = password.getText();

                if (login.getText().length() < 3 || text.length() < 3 || !agreement.isChecked()) {
                    utility.showToast(resources.getString(R.string.required));
                } else {
                    String loginUser = login.getText().toString();
                    String passwordUser = text.toString();

                    loginStore = loginUser;
                    passwordStore = passwordUser;

                    isAuthentication = true;

                    // A fresh pair per registration attempt; the reply token is wrapped for this
                    // pair's public key.
                    cryptRSAReg = new Crypt(this, "RSA");

                    Object[] keys = cryptRSAReg.generateKeys();

                    String custom = "";

                    custom += "&login=" + loginUser;
                    custom += "&password=" + aut.encrypt(passwordUser);
                    custom += "&mode=register";
                    // keys[1] is the public half; index 0 stays here as the private key.
                    custom += "&rsa_public_reg=" + keys[1];
                    custom += "&version_android=" + String.valueOf(Build.VERSION.SDK_INT);

                    sendRest("get_authentication", custom, false);

                    // Clears the password field one second after submit.
                    new Handler().postDelayed(() -> password.setText(""), 1000);
                }
            });
        }
    }

    /**
     * Установка авторизации пользователя
     *
     * @param authenticationData Содержимое сообщения сервера
     */
    private void setAuthentication(String authenticationData) {
        try {
            JSONObject json = new JSONObject(authenticationData);

            // user_id is stored in the field before the token is checked, even when the login
            // fails.
            userId = json.getString("user_id");

            String mode = json.getString("mode");
            String password = json.getString("password");

            String token = json.getString("token");

            // An empty token means rejected credentials; the form is shown again with the login
            // kept.
            if (token.equals("")) {
                utility.showToast(resources.getString(R.string.authenticationErrorRequires));

                getAuthentication();
            } else {
                // Создаем шифровальщика для хранения данных на сервере, стираем пароль
                crypt = new Crypt(this, "AES");

                Object[] keys;

                // Keyed by the base64 of the plain password; passwordStore is blanked right after
                // so the password no longer stays in a field.
                keys = new Object[]{Utility.base64Encode(passwordStore.getBytes(), ""), ""};
                crypt.setKeys(keys);
                passwordStore = "";

                String restToken;

                // Создаем токен авторизации
                if (mode.equals("login")) {
                    // In login mode the token is the session token encrypted with the password,
                    // and it stays stored as the cipher.
                    restToken = crypt.decrypt(token);
                } else {
                    // In register mode the token is first unwrapped with the registration key,
                    // decrypted with the password, then encrypted again so tokenCipher has the
                    // same form as in login mode.
                    token = cryptRSAReg.decrypt(token);
                    restToken = crypt.decrypt(token);
                    token = crypt.encrypt(restToken);

                    String date = Utility.getTimestamp();

                    final String tokenCipher = token;

                    // Заполняем профиль пользователя данными
                    Database.insert(this, "user").data(new HashMap<String, String>() {{
                        put("login", loginStore);
                        put("password", password);
                        put("email", (loginStore + "@" + loginStore + ".ru").toLowerCase());
                        put("token", tokenCipher);
                        put("active", "1");
                        put("block", "0");
                        put("name", "");
                        put("created", date);
                        put("online", date);
                    }}).execute(null, null, null);
                }

                final String tokenCipher = token;

                // A JSONException from getString inside this initializer reaches the catch below.
                settings = utility.setSettings(new HashMap<String, String>() {{
                    put("userId", userId);
                    put("restSessionId", json.getString("session_id"));
                    put("restToken", restToken);
                    put("restTokenCipher", tokenCipher);
                }});

                // Устанавливаем шифровальщики, планировщик, остаемся на приветственной странице
                setCrypt(authenticationData, token);

                scheduleNotification();

                // The login screen replaced the root, so layoutMain returns before the menu.
                setContentView(layoutMain);

                // Показываем начальный экран
                getMenu();
            }
        } catch (JSONException e) {
            Utility.setException(e);
            showError();
        }
    }

    /**
     * Авторизация пользователя не прошла.
     */
    public void setAuthenticationError() {
        // Clears the stored session before showing the login form, so the next launch starts at
        // login too.
        logout();
        utility.showToast(resources.getString(R.string.authenticationError));
        getAuthentication();
    }

    /**
     * Подготавливаем содержимое и меню страницы для отображения
     */
    private void prepareOut() {
        // Built once by getMenu; content and menu are added to layoutMain there.
        layoutContent = new LinearLayout(this);

        layoutContent.setGravity(Gravity.CENTER);
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        layoutContent.setPadding(utility.getWidthPercent(1), 0, utility.getWidthPercent(1), 0);
        layoutContent.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 12));

        // Width 0, full height, weight 1 for each of the six buttons, giving six equal cells.
        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, -1, 1);

        // Находим раздел поиска
        Button search = new Button(this);

        search.setBackgroundColor(Color.parseColor("#ffffff"));
        search.setLayoutParams(param);
        search.setPadding(0, 0, 0, 0);
        search.setOnClickListener(view -> getSearch());
        search.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.search, null));

        // Находим раздел сообщений
        Button dialogs = new Button(this);

        dialogs.setBackgroundColor(Color.parseColor("#ffffff"));
        dialogs.setLayoutParams(param);
        dialogs.setPadding(0, 0, 0, 0);
        dialogs.setOnClickListener(view -> getDialogs());
        dialogs.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.dialogs, null));
        // Starts loading the dialog list while the menu is built; getMenu then calls getDialogs
        // again, and sendRest cancels the first request.
        dialogs.performClick();

        // Находим профиль пользователя
        Button profile = new Button(this);

        profile.setBackgroundColor(Color.parseColor("#ffffff"));
        profile.setLayoutParams(param);
        profile.setPadding(0, 0, 0, 0);
        profile.setOnClickListener(view -> getProfile());
        profile.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.profile, null));

        // Находим настройки
        Button settings = new Button(this);

        // This local Button shadows the settings map field inside this method.
        settings.setLayoutParams(param);
        settings.setPadding(0, 0, 0, 0);
        settings.setBackgroundColor(Color.parseColor("#ffffff"));
        settings.setOnClickListener(view -> getSettings());
        settings.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.settings, null));

        // Находим раздел с информацией о программе
        Button info = new Button(this);

        info.setLayoutParams(param);
        info.setPadding(0, 0, 0, 0);
        info.setBackgroundColor(Color.parseColor("#ffffff"));
        info.setOnClickListener(view -> getInfo());
        info.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.info, null));

        // Закрываем сеанс пользователя
        Button exit = new Button(this);

        exit.setLayoutParams(param);
        exit.setPadding(0, 0, 0, 0);
        exit.setBackgroundColor(Color.parseColor("#ffffff"));
        exit.setOnClickListener(view -> setExit());
        exit.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.exit, null));

        layoutMenu = new LinearLayout(this);

        layoutMenu.setOrientation(LinearLayout.HORIZONTAL);
        layoutMenu.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        layoutMenu.setBackgroundColor(Color.parseColor("#ffffff"));

        // Order of the buttons in the bottom bar; the dialog list comes first.
        layoutMenu.addView(dialogs);
        layoutMenu.addView(search);
        layoutMenu.addView(profile);
        layoutMenu.addView(settings);
        layoutMenu.addView(info);
        layoutMenu.addView(exit);
    }

    /**
     * Cоздание шифровальщиков сеанса
     *
     * @param savedData Даные для сохранения
     */
    private void setCrypt(String savedData, String tokenCipher) {
        // Получаем токен сеанса
        String restToken = settings.get("restToken");

        // A missing token falls back to an empty string so the base64 key step does not fail.
        restToken = restToken == null ? "" : restToken;

        // Устанавливаем шифровальщик для обеспечения безопасности данных между клиентом и сервером
        crypt = new Crypt(this, "AES");
        cryptRSA = new Crypt(this, "RSA");

        Object[] restTokenKeys = {Utility.base64Encode(restToken.getBytes(), ""), ""};
        Object[] aesKeys = new Object[2];
        Object[] rsaKeys = new Object[2];

        String request = "";

        // First stage: the cipher keyed by the session token wraps and unwraps the RSA private key
        // for storage.
        crypt.setKeys(restTokenKeys);

        // Шифроключи для сохранения их в базе данных
        String storeToken = settings.get("storeToken");
        String rsaPrivate = "";
        String rsaPublic = "";
        String aes = "";

        // storeToken records which session token the stored keys were made under.
        storeToken = storeToken == null ? "" : storeToken;

        // Если шифроключи пришли с сервера
        if (!savedData.equals("")) {
            // Present when the login reply carries keys saved earlier; a parse failure leaves aes
            // empty and moves on to the local branch.
            try {
                JSONObject json = new JSONObject(savedData);

                rsaPrivate = json.getString("rsa_private");
                rsaPublic = json.getString("rsa_public");

                aes = json.getString("aes");
            } catch (Exception e) {
                Utility.setException(e);
            }
        }

        if (!aes.equals("")) {
            // Keys from the server: the private key is decrypted with the token key, then it
            // unwraps the AES key.
            rsaKeys[0] = crypt.decrypt(rsaPrivate);
            rsaKeys[1] = rsaPublic;

            cryptRSA.setKeys(rsaKeys);

            aesKeys[0] = cryptRSA.decrypt(aes);
            aesKeys[1] = "";

            final String storeTokenF = restToken;
            final String privateF = rsaPrivate;
            final String publicF = rsaPublic;
            final String aesF = aes;

            // Keys from the server are stored locally and marked with the current token, so the
            // next start takes the reuse branch.
            settings = utility.setSettings(new HashMap<String, String>() {{
                put("storeToken", storeTokenF);
                put("rsaPrivate", privateF);
                put("rsaPublic", publicF);
                put("aes", aesF);
            }});
        } else {
            // New keys are made when none were stored or when the session token has changed since
            // they were stored.
            if (storeToken.equals("") || !storeToken.equals(restToken)) {
                Object[] keys = cryptRSA.generateKeys();

                // The new private key is stored encrypted with the token key and the new AES key
                // wrapped by the new RSA pair.
                rsaPrivate = crypt.encrypt((String) keys[0]);
                rsaPublic = (String) keys[1];

                aesKeys = crypt.generateKeys();
                aes = cryptRSA.encrypt((String) aesKeys[0]);


                // Ключи для сохранения на сервере шифруем паролем сеанса
                request += "&rsa_private=" + rsaPrivate;
                // The new key set is queued for the server so a later login on the same account
                // returns it.
                request += "&rsa_public=" + rsaPublic;
                request += "&aes=" + aes;

                final String storeTokenF = restToken;
                final String privateF = rsaPrivate;
                final String publicF = rsaPublic;
                final String aesF = aes;

                settings = utility.setSettings(new HashMap<String, String>() {{
                    put("storeToken", storeTokenF);
                    put("rsaPrivate", privateF);
                    put("rsaPublic", publicF);
                    put("aes", aesF);
                }});
            } else {
                // Same token as before: unwrap the stored keys instead of making new ones.
                rsaKeys[0] = crypt.decrypt(settings.get("rsaPrivate"));
                rsaKeys[1] = settings.get("rsaPublic");

                cryptRSA.setKeys(rsaKeys);

                aesKeys[0] = cryptRSA.decrypt(settings.get("aes"));
                aesKeys[1] = "";
            }
        }

        // Устанавливаем шифровальщик на сеанс
        crypt.setKeys(aesKeys);

        // Отправляем данные на сервер для сохранения пользователю, ключи шифруем токеном сеанса
        if (!request.equals("") || !tokenCipher.equals("")) {
            // Sent when new keys were made or a token cipher was given; a restart with an
            // unchanged token sends nothing.
            request += "&token_cipher=" + tokenCipher;

            // save_profile_crypt is in restMethodsSaving, so a following request does not cancel
            // it.
            sendRest("save_profile_crypt", request, false);
        }
    }

    /**
     * Преобразование для хранения базы данных в зашифрованном или расшифрованном виде
     *
     * @param action Действие
     */
    public void protectDatabase(String action) {
        try {
            // "encrypt" reads database and writes database_crypt; any other action reads
            // database_crypt and writes database.
            String storage = action.equals("encrypt") ? "database" : "database_crypt";

            String inputFile = getDatabasePath(storage).getAbsolutePath();

            try (InputStream inputStream = new FileInputStream(new File(inputFile))) {
                // The whole file is converted through the session AES cipher, so the same key must
                // be in crypt for both directions.
                InputStream inputStreamConverted = action.equals("encrypt") ? crypt.encryptFile(inputStream) :
                        crypt.decryptFile(inputStream);

                try (
                        FileOutputStream outputStream = new FileOutputStream(action.equals("encrypt") ? inputFile + "_crypt" :
                                inputFile.replace("_crypt", ""))) {
                    // Переносим данные в потоках
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    // 1024-byte chunks; the loop ends when read returns -1.
                    while ((bytesRead = inputStreamConverted.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            }

            // Исходный файл удаляем только после успешного преобразования
            new File(inputFile).delete();
        } catch (Exception e) {
            // Any failure skips the delete of the source, so the original file stays.
            Utility.setException(e);
        }
    }

    /**
     * Вывод меню пользователя
     */
    private void getMenu() {
        // Stops the timers and clears screen flags before the menu is shown.
        stopOperations();

        if (layoutMenu == null) {
            prepareOut();

            // Content is added before the menu so the menu sits at the bottom.
            layoutMain.addView(layoutContent);
            layoutMain.addView(layoutMenu);
        }

        getDialogs();
    }

    /**
     * Cписок диалогов пользователя
     */
    private void getDialogs() {
        stopOperations();

        // Set before the request so setRestResult shows the get_dialogs reply.
        isDialogs = true;

        // true shows the loading layout until the reply arrives.
        sendRest("get_dialogs", "", true);

        // Then polls the list every 30 seconds while this screen is open.
        setUpdateDialogs();
    }

    /*
     * Установка периодического обновления данных чата, обновление диалогов
     */
    private void setUpdateDialogs() {
        // Also cancels the dialog timer, so the two polls never run together.
        stopTimers();

        timerDialogs = new Timer();

        timerDialogs.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on their own thread, while sendRest changes views and fields, so
                // the call moves to the UI thread; polls pass false to avoid the loading screen.
                runOnUiThread(() -> sendRest("get_dialogs", "", false));
            }
        }, periodUpdateDialogs, periodUpdateDialogs);
    }

    /**
     * Вывод списка диалогов пользователю
     *
     * @param dialogsData Содержимое сообщения сервера
     */
    private void showDialogs(String dialogsData) {
        try {
            final LinearLayout layoutDialogs = new LinearLayout(this);

            layoutDialogs.setOrientation(LinearLayout.VERTICAL);
            layoutDialogs.setGravity(Gravity.CENTER);

            // One red circle drawable shared by every unread badge in the list.
            GradientDrawable gradientDrawableCircleRed = new GradientDrawable();

            gradientDrawableCircleRed.setColor(Color.parseColor("#ff7676"));
            gradientDrawableCircleRed.setCornerRadius(50);

            JSONObject json = new JSONObject(dialogsData);

            // Becomes true when one row is the user's own conversation.
            boolean isYou = false;

            if (json.length() != 0) {
                // Обрабатываем диалоги
                for (int i = 0; i < json.length(); i++) {
                    // Rows come in the key order of the reply object; each value is parsed again
                    // from its string form.
                    JSONArray names = json.names();
                    Objects.requireNonNull(names);
                    JSONObject object = new JSONObject(json.get(names.getString(i)).toString());

                    String type = object.getString("type");
                    String online = object.getString("online");
                    String read = object.getString("read");
                    String readAll = object.getString("readAll");
                    String id = object.getString("sender");
                    String senderLinkPhoto = object.getString("photo");
                    // The "message" field is the formatted preview; message_raw inside it is
                    // replaced by readable text below.
                    String senderName = object.getString("message");
                    String text = object.getString("message_raw");
                    String aesOther = object.getString("message_aes");
                    String secure = object.getString("secure");

                    // Строка замены для непрочитанных сообщений, показываем последние
                    if (type.equals("text")) {
                        // Each encrypted preview unwraps its row key with cryptRSA, so after the
                        // list renders cryptDialog holds the key of the last such row until
                        // prepareCryptResult sets a new one.
                        if (secure.equals("crypt") && !aesOther.equals("")) {
                            cryptDialog.setKeys(new Object[]{cryptRSA.decrypt(aesOther), ""});
                            text = cryptDialog.decrypt(text);
                        }

                        text = text.replace("\n", " ")
                                .replace("<br />", " ")
                                .replace("<br/>", " ")
                                .replace("<br>", " ");
                        // For example, 80 characters become the first 49 plus an ellipsis, 50 in
                        // all; text of up to 50 characters stays unchanged.
                        text = text.length() > 50 ? text.substring(0, 49) + "…" : text;

                        senderName = senderName.replace(object.getString("message_raw"), text);
                    } else if (type.equals("file")) {
                        // Text after the last dot; a name with no dot gives the whole name, since
                        // lastIndexOf returns -1.
                        String extension = text.substring(text.lastIndexOf('.') + 1);

                        // Images and audio are shown as a word; other files show the file name.
                        senderName = senderName.replace(object.getString("message_raw"),
                                checkIsImage(extension) ? resources.getString(R.string.image) :
                                        checkIsAudio(extension) ? resources.getString(R.string.audio) : text);
                    } else if (type.equals("smile")) {
                        // In sound smile previews the asterisk placeholder is replaced by the word
                        // for a sound smile.
                        senderName = senderName.replace("*", resources.getString(R.string.audioSmile));
                    } else if (type.equals("smile_image")) {
                        senderName = senderName.replace(object.getString("message_raw"),
                                resources.getString(R.string.smileImage));
                    }

                    // Сколько секунд назад был онлайн пользователь
                    long secondsOnline = (int) (new Date().getTime() / 1000) - Long.parseLong(online);

                    // Если мобильный был раньше чем 5 минут назад, то считаем, что пользователь оффлайн
                    String statusLastOnline = secondsOnline < 300 ? "online" : "offline";

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -2);
                    param.setMargins(0, utility.toPxDp(2), 0, utility.toPxDp(2));

                    LinearLayout layoutDialog = new LinearLayout(this);

                    layoutDialog.setOrientation(LinearLayout.HORIZONTAL);
                    layoutDialog.setGravity(Gravity.CENTER_VERTICAL);
                    layoutDialog.setPadding(utility.toPxDp(3), utility.toPxDp(3), utility.toPxDp(3), utility.toPxDp(3));
                    layoutDialog.setLayoutParams(param);
                    layoutDialog.setBackgroundColor(Color.parseColor("#e3daff"));
                    layoutDialog.setBackgroundResource(R.drawable.rectangle);
                    // Opening a row sets the flag and id first, then asks for the shared key; the
                    // get_dialog request starts from prepareCryptResult.
                    layoutDialog.setOnClickListener(view -> {
                        isDialog = true;
                        dialogId = id;

                        prepareCrypt(id);

                        // Set after the request starts; the AsyncTask reply arrives on the UI
                        // thread only after this handler returns, so prepareCryptResult finds it.
                        bufferData = new DialogRequest();
                    });

                    LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(0, -2, 1);

                    // Отметка онлайн или оффлайн
                    TextView status = new TextView(this);

                    status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    status.setText("•");
                    status.setGravity(Gravity.BOTTOM);
                    status.setTextColor(Color.parseColor(statusLastOnline.equals("online") ? "#2cab47" : "#aaaaaa"));
                    status.setLayoutParams(param1);

                    layoutDialog.addView(status);

                    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(utility.toPxDp(50),
                            utility.toPxDp(50));

                    param2.setMargins(utility.toPxDp(3), 0, utility.toPxDp(5), 0);

                    // Изображение собеседника
                    ImageView sender = new ImageView(this);

                    sender.setLayoutParams(param2);
                    // The "none" target rounds the downloaded photo into this row's ImageView.
                    getPhoto(sender, senderLinkPhoto, "none");

                    layoutDialog.addView(sender);

                    LinearLayout layoutMessage = new LinearLayout(this);

                    // In the row, weights give status 1, message 25 and delete 2 parts of the
                    // width left beside the fixed photo.
                    layoutMessage.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 25));

                    LinearLayout layoutInterlocutorCount = new LinearLayout(this);
                    LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(utility.toPxDp(18),
                            utility.toPxDp(18));

                    // Negative margins pull the unread badge over the corner of the preview.
                    param3.setMargins(-utility.toPxDp(17), -utility.toPxDp(5), 0, 0);
                    layoutInterlocutorCount.setLayoutParams(param3);

                    TextView message = new TextView(this);

                    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                    if (!type.equals("text")) {
                        message.setTextColor(Color.parseColor("#7eb0fd"));
                    } else {
                        message.setTextColor(Color.parseColor("#666666"));
                    }

                    message.setGravity(Gravity.START);
                    message.setText(Utility.getSpanned(senderName));
                    message.setPadding(utility.toPxDp(5), utility.toPxDp(2),
                            utility.toPxDp(5), utility.toPxDp(2));

                    // Прочитанные и непрочитанные сообщения различаются фоном
                    message.setBackgroundColor(Color.parseColor(read.equals("1") ? "#e3daff" : "#d3caef"));
                    message.setBackgroundResource(read.equals("1") ? R.drawable.rectangle_no_stroke :
                            R.drawable.rectangle_violet);
                    message.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 95));

                    layoutMessage.addView(message);

                    if (!readAll.equals("0")) {
                        // Иконка количества непрочитанных сообщений
                        TextView interlocutorUnread = new TextView(this);

                        interlocutorUnread.setGravity(Gravity.CENTER);
                        interlocutorUnread.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        // The badge caps at "99"; 150 unread shows as 99.
                        interlocutorUnread.setText((Integer.parseInt(readAll) > 99) ? "99" : readAll);
                        interlocutorUnread.setTextColor(Color.parseColor("#ffffff"));
                        interlocutorUnread.setTypeface(interlocutorUnread.getTypeface(), Typeface.BOLD);
                        interlocutorUnread.setBackground(gradientDrawableCircleRed);
                        interlocutorUnread.setLayoutParams(param3);

                        layoutMessage.addView(interlocutorUnread);
                    }

                    layoutDialog.addView(layoutMessage);

                    // Параметры удаления диалога с пользователем
                    LinearLayout.LayoutParams paramDelete = new LinearLayout.LayoutParams(0,
                            utility.toPxDp(50), 2);

                    TextView delete = new TextView(this);

                    delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
                    delete.setText("-");
                    delete.setGravity(Gravity.BOTTOM);
                    delete.setTextColor(Color.parseColor("#aaaaaa"));
                    delete.setPadding(utility.toPxDp(5), 0, utility.toPxDp(5), 0);
                    delete.setLayoutParams(paramDelete);
                    // Deleting asks for confirmation, sends delete_dialog, then reloads the list
                    // after 100 ms; delete_dialog is a saving request, so the reload does not
                    // cancel it.
                    delete.setOnClickListener(view -> {
                        AlertDialog.Builder adb = new AlertDialog.Builder(this);

                        adb.setTitle(resources.getString(R.string.deleteDialog));
                        adb.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            dialogId = id;

                            sendRest("delete_dialog", "&recipient=" + dialogId, false);

                            // Задержка в 100 милисекунд
                            new Handler().postDelayed(() -> sendRest("get_dialogs", "", true), 100);
                        });
                        adb.setNegativeButton(android.R.string.no, null);
                        adb.show();
                    });

                    layoutDialog.addView(delete);

                    layoutDialogs.addView(layoutDialog);

                    // Rows for the user's own id mark that a self conversation exists.
                    if (userId.equals(id)) {
                        isYou = true;
                    }
                }
            } else {
                // Нет данных
                layoutDialogs.addView(utility.getTextView(resources.getString(R.string.messagesEmpty)));
            }

            // Если пользователь не писал сам себе, то приглашаем написать
            if (!isYou) {
                // Without a self conversation a "favorites" message is sent to the user's own id
                // after the key exchange; this runs on every render, including timer polls, until
                // such a row appears.
                prepareCrypt(userId);

                String finalMessageText = resources.getString(R.string.favorites);

                // getSearchWriteSend reads messageText and talkerId from this map.
                bufferData = new HashMap<String, String>() {{
                    put("method", "getSearchWriteSend");
                    put("messageText", finalMessageText);
                    put("talkerId", userId);
                }};
            }

            final ScrollView layoutDialogsView = new ScrollView(this);

            layoutDialogsView.addView(layoutDialogs);

            // Scrolls to the top once the view is laid out.
            layoutDialogsView.post(() -> layoutDialogsView.fullScroll(ScrollView.FOCUS_UP));

            // Replaces whatever screen was showing, so a poll reply redraws the list.
            layoutContent.removeAllViews();
            layoutContent.addView(layoutDialogsView);
        } catch (JSONException e) {
            Utility.setException(e);
            showError();
        }
    }

    /**
     * Подготовка общего пароля для переписки
     */
    private void prepareCrypt(String userId) {
        // The reply goes to prepareCryptResult; the loading screen shows until then.
        sendRest("prepare_crypt", "&id=" + userId, true);
    }

    /**
     * Установка общего пароля для переписки
     *
     * @param data Общий секрет пользователя
     */
    private void prepareCryptResult(String data) {
        try {
            JSONObject json = new JSONObject(data);

            // aes_other is the user's wrapped copy of the shared key; empty means this pair has no
            // key yet.
            String aesOther = json.getString("aes_other");
            String id = json.getString("id");

            // No shared key yet: the interlocutor's login is recorded in userMap, and
            // prepareCryptResultLogin inserts it only when no row exists.
            if (aesOther.equals("")) {
                // Сохраняем логин собеседника, если его ещё нет
                Database.select(this, "userMap").where("login = ?", new String[]{json.getString("login")})
                        .execute("prepareCryptResultLogin", null, null);

                // Создаем общий пароль
                Object[] keys = cryptDialog.generateKeys();
                String aesCrypt = cryptRSA.encrypt((String) keys[0]);
                String aesCryptMy;
                Crypt temp;

                aesCryptMy = "";

                temp = new Crypt(this, "RSA");

                if (!json.getString("rsa_public").equals("")) {
                    temp.setKeys(new Object[]{"", json.getString("rsa_public")});

                    // Шифруем общий пароль публичным ключом собеседника
                    aesCryptMy = temp.encrypt((String) keys[0]);
                }

                String custom = "";

                custom += "&id=" + id;
                custom += "&aes_other=" + aesCryptMy;
                custom += "&aes_other_my=" + aesCrypt;

                // Sends both wrapped copies; save_profile_crypt is not canceled by later requests.
                sendRest("save_profile_crypt", custom, false);

                // Synchronous read of the user's own row; get(0) returns null when there is none.
                LinkedHashMap<String, String> userRow = ((LinkedHashMap<String, LinkedHashMap<String, String>>)
                        Database.select(this, "user").where("_id = ?", new String[]{userId}).
                                execute(null, null, "sync")).get(0);

                JSONObject userData;

                // Missing row or empty data starts a fresh JSON object.
                if (userRow == null || userRow.get("data").isEmpty()) {
                    userData = new JSONObject();
                } else {
                    userData = new JSONObject(userRow.get("data"));
                }

                // Ключи других собеседников сохраняются
                userData.put("aes_others", new JSONObject(userData.optString("aes_others", "{}")) {{
                    // aes_others is a JSON string inside data mapping interlocutor ids to wrapped
                    // keys; for example {"7":"X"} becomes {"7":"X","12":"Y"} after a key for 12,
                    // and an existing id is overwritten.
                    put(id, aesCrypt);
                }}.toString());

                Database.update(this, "user").data(new HashMap<String, String>() {{
                    put("data", userData.toString());
                }}).where("_id = ?", new String[]{userId}).execute(null, null, "sync");
            } else {
                // The shared key already exists, so the user's wrapped copy is unwrapped into
                // cryptDialog.
                cryptDialog.setKeys(new Object[]{cryptRSA.decrypt(aesOther), ""});
            }

            // Runs the pending action once the key is ready, then clears it so another
            // prepare_crypt reply does nothing.
            if (!bufferData.isEmpty()) {
                if (bufferData.get("method").equals("getDialog")) {
                    sendRest("get_dialog", "&recipient=" + id, true);
                } else if (bufferData.get("method").equals("getSearchWriteSend")) {
                    getSearchWriteSend();
                }

                bufferData.clear();
            }
        } catch (Exception e) {
            // Any failure here is only logged, so a pending action is not run.
            Utility.setException(e);
        }
    }

    /**
     * Потвержлаем использование логина у пользователя
     *
     * @param result Результат
     * @param args   Аргументы
     */
    public void prepareCryptResultLogin(Object result, Object[] args) {
        // Database callback; index 0 of the result is null when no userMap row has this login.
        LinkedHashMap<String, String> row = ((LinkedHashMap<String, LinkedHashMap<String, String>>) result).get(0);

        if (row == null) {
            // The login comes back in the arguments of the select, at index 3, as the where
            // values.
            String login = ((String[]) args[3])[0];

            Database.insert(this, "userMap").data(new HashMap<String, String>() {{
                put("login", login);
            }}).execute(null, null, null);
        }
    }

    /**
     * Вывод диалога с пользователем
     *
     * @param dialogData Содержимое сообщения сервера
     */
    private void showDialog(String dialogData) {
        try {
            // A new message list per open; renderMessages fills it and sets lastMessageId and
            // updateDialog.
            layoutMessages = new LinearLayout(this);
            layoutMessages.setOrientation(LinearLayout.VERTICAL);

            JSONObject json = new JSONObject(dialogData);

            renderMessages(json);

            GradientDrawable gradientDrawableText = new GradientDrawable();

            gradientDrawableText.setColor(Color.WHITE);
            gradientDrawableText.setCornerRadius(20);

            GradientDrawable gradientDrawableStatus = new GradientDrawable();

            String statusInterlocutor = json.getString("interlocutor_status");

            LinearLayout layoutInterlocutorStatus = new LinearLayout(this);

            // The status icon only appears when the interlocutor has a status; its drawable is
            // found by the name "status" plus the code.
            if (!statusInterlocutor.equals("")) {
                gradientDrawableStatus.setColor(Color.WHITE);
                gradientDrawableStatus.setCornerRadius(20);

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.toPxDp(30),
                        utility.toPxDp(30));
                param.setMargins(utility.toPxDp(5), utility.toPxDp(2), utility.toPxDp(5), utility.toPxDp(2));

                layoutInterlocutorStatus.setGravity(Gravity.CENTER);
                layoutInterlocutorStatus.setBackground(gradientDrawableStatus);
                layoutInterlocutorStatus.setLayoutParams(param);

                LinearLayout.LayoutParams paramImage = new LinearLayout.LayoutParams(utility.toPxDp(25),
                        utility.toPxDp(25));

                TextView interlocutorStatus = new TextView(this);

                @SuppressLint("DiscouragedApi")
                int resId = getResources().getIdentifier("com.example.am:drawable/status" + statusInterlocutor, null, null);

                interlocutorStatus.setLayoutParams(paramImage);
                interlocutorStatus.setBackgroundResource(resId);

                layoutInterlocutorStatus.addView(interlocutorStatus);

                // Tapping the icon shows the status name from statusesData.
                layoutInterlocutorStatus.setOnClickListener(view -> utility.showToast(statusesData.get(statusInterlocutor)));
            }

            final int maxNameSize = 25;

            // Имя собеседника по левому краю
            String name = json.getString("interlocutor_name");

            // For example, a 30-character name becomes its first 25 characters plus "..".
            name = name.length() > maxNameSize ? name.substring(0, maxNameSize) + ".." : name;

            // Сколько секунд назад был онлайн пользователь
            String onlineMobile = json.getString("interlocutor_online");
            int onlineNow = (int) (new Date().getTime() / 1000);

            Date date = new Date();
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // The day as an eight-digit yyyyMMdd number, so equal numbers mean the same calendar
            // day.
            int dateNow = Integer.parseInt(simpleDateFormat.format(date));

            date = new Date(Long.parseLong(onlineMobile) * 1000);
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            final String timeOnline = simpleDateFormat.format(date);

            simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            int dateLastOnline = Integer.parseInt(simpleDateFormat.format(date));

            // Older visits fall back to the full date from Utility.getDate.
            String statusContent = Utility.getDate(onlineMobile);

            // Same day shows "today" and the time; the next branch shows "yesterday" when the
            // number is exactly one less.
            if (dateLastOnline == dateNow) {
                statusContent = resources.getString(R.string.onlineToday) + " " + timeOnline;
            } else if ((dateLastOnline < dateNow) && ((dateNow - 1) <= dateLastOnline)) {
                statusContent = resources.getString(R.string.onlineYesterday) + " " + timeOnline;
            }

            final TextView interlocutorName = new TextView(this);

            interlocutorName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            interlocutorName.setTextColor(Color.parseColor("#555555"));
            interlocutorName.setGravity(Gravity.CENTER);
            interlocutorName.setText(name);

            final String[] statusLastOnline = new String[1];

            // Если мобильный был раньше чем 5 минут назад, то считаем, что пользователь оффлайн
            statusLastOnline[0] = onlineNow - Long.parseLong(onlineMobile) < 300 ? "online" : "offline";

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-2, utility.toPxDp(25));
            param.setMargins(0, -utility.toPxDp(8), utility.toPxDp(3), 0);

            final TextView status = new TextView(this);

            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            status.setGravity(Gravity.CENTER);
            status.setTextColor(Color.parseColor("#ffffff"));
            status.setLayoutParams(param);

            status.setText("•");
            status.setTextColor(Color.parseColor(statusLastOnline[0].equals("online") ? "#2cab47" : "#aaaaaa"));

            final TextView statusLabel = new TextView(this);

            statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            statusLabel.setGravity(Gravity.CENTER);
            statusLabel.setLayoutParams(new LinearLayout.LayoutParams(-2, utility.toPxDp(25)));
            statusLabel.setText(statusLastOnline[0].equals("online") ? resources.getString(R.string.userOnline) :
                    resources.getString(R.string.userOffline) + " " + statusContent);

            LinearLayout interlocutorLayout = new LinearLayout(this);

            interlocutorLayout.setOrientation(LinearLayout.HORIZONTAL);
            interlocutorLayout.setGravity(Gravity.CENTER);
            interlocutorLayout.addView(status);
            interlocutorLayout.addView(statusLabel);

            // Круглое изображение собеседника
            senderPhoto = senderPhotoData.get(dialogId);

            // Cache miss: the photo loads in the background into senderPhotoData under the current
            // dialogId.
            if (senderPhoto == null) {
                getPhoto(null, json.getString("sender_photo"), "sender");
            }

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(utility.toPxDp(40),
                    utility.toPxDp(40));

            param1.setMargins(utility.toPxDp(10), utility.toPxDp(5), 0, utility.toPxDp(5));

            final ImageView sender = new ImageView(this);

            sender.setLayoutParams(param1);

            // Reads the cache again after 4 seconds; a download that takes longer leaves the
            // header without a photo until the dialog is opened again.
            new Handler().postDelayed(() -> {
                senderPhoto = senderPhotoData.get(dialogId);

                if (senderPhoto != null) {
                    RoundedBitmapDrawable imageSender = RoundedBitmapDrawableFactory.create(resources,
                            senderPhoto);

                    imageSender.setCircular(true);
                    imageSender.setAntiAlias(true);
                    sender.setImageDrawable(imageSender);
                    sender.setBackgroundResource(R.drawable.oval);
                }
            }, 4000);

            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, -2, 1);

            param2.setMargins(0, 0, utility.toPxDp(60), 0);

            LinearLayout interlocutorInfo = new LinearLayout(this);

            interlocutorInfo.setOrientation(LinearLayout.VERTICAL);
            interlocutorInfo.setLayoutParams(param2);

            interlocutorInfo.setGravity(Gravity.CENTER);
            interlocutorInfo.addView(interlocutorName);
            interlocutorInfo.addView(interlocutorLayout);

            LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(utility.toPxDp(25),
                    utility.toPxDp(25));

            param3.setMargins(0, 0, utility.toPxDp(10), 0);

            final TextView settings = new TextView(this);

            settings.setLayoutParams(param3);
            settings.setBackgroundResource(R.drawable.menu_symbol);

            // "1" means the user has banned this interlocutor, so the first item offers unban.
            final String banUser = json.getString("ban");

            PopupMenu popupMenu = new PopupMenu(Am.this, settings);

            // Item ids 1 and 2 are the cases of the click switch below.
            popupMenu.getMenu().add(Menu.FIRST, 1, 1,
                    resources.getString(banUser.equals("1") ? R.string.menuUnban : R.string.menuBan));

            popupMenu.getMenu().add(Menu.FIRST, 2, 2,
                    resources.getString(R.string.menuAbuse));

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result = false;
                    String custom = "&id=" + dialogId;

                    switch (item.getItemId()) {
                        case 1:
                            // The action is chosen from the current title, then the title flips,
                            // so the menu toggles without reloading the dialog.
                            String mode = item.getTitle().toString().equals(resources.getString(R.string.menuUnban)) ?
                                    "unban" : "ban";

                            custom += "&mode=" + mode;

                            // set_ban is a saving request, so the dialog poll does not cancel it.
                            sendRest("set_ban", custom, false);

                            if (mode.equals("ban")) {
                                item.setTitle(resources.getString(R.string.menuUnban));
                                utility.showToast(resources.getString(R.string.banSuccess));
                            } else {
                                item.setTitle(resources.getString(R.string.menuBan));
                                utility.showToast(resources.getString(R.string.banCancel));
                            }

                            result = true;
                            break;

                        case 2:
                            // The abuse report carries only the interlocutor id.
                            sendRest("send_abuse", custom, false);

                            utility.showToast(resources.getString(R.string.abuseSuccess));

                            result = true;
                            break;
                    }

                    return result;
                }
            });

            // Показываем меню при щелчке
            settings.setOnClickListener(view -> popupMenu.show());

            GradientDrawable gradientDrawable = new GradientDrawable();

            gradientDrawable.setColor(Color.parseColor("#f5f5ff"));
            gradientDrawable.setCornerRadius(25);
            gradientDrawable.setStroke(3, Color.parseColor("#dddddddd"));

            interlocutorLayoutAll = new LinearLayout(this);

            interlocutorLayoutAll.setOrientation(LinearLayout.HORIZONTAL);
            interlocutorLayoutAll.setLayoutParams(new LinearLayout.LayoutParams(-1,
                    utility.toPxDp(50)));
            interlocutorLayoutAll.setGravity(Gravity.CENTER);
            interlocutorLayoutAll.setBackground(gradientDrawable);
            interlocutorLayoutAll.addView(sender);
            interlocutorLayoutAll.addView(layoutInterlocutorStatus);
            interlocutorLayoutAll.addView(interlocutorInfo);
            interlocutorLayoutAll.addView(settings);

            dialogs = new ScrollView(this);

            // Scrolls to the newest message once the list is laid out.
            dialogs.post(() -> dialogs.fullScroll(ScrollView.FOCUS_DOWN));

            dialogs.addView(layoutMessages);

            layoutMessagesWrap = new LinearLayout(this);

            layoutMessagesWrap.setOrientation(LinearLayout.VERTICAL);
            // Height 0 with weight 16 lets the messages take the spare height of the dialog
            // screen.
            layoutMessagesWrap.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 16));
            layoutMessagesWrap.setGravity(Gravity.CENTER);
            layoutMessagesWrap.addView(dialogs);

            LinearLayout.LayoutParams paramFilesWrap = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(30),
                    utility.toPxDp(23)));

            paramFilesWrap.setMargins(utility.toPxDp(5), 0, 0, 0);

            LinearLayout filesWrap = new LinearLayout(this);

            filesWrap.setOrientation(LinearLayout.HORIZONTAL);
            filesWrap.setLayoutParams(paramFilesWrap);
            filesWrap.setGravity(Gravity.CENTER);

            file = new Button(this);

            file.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.file, null));
            file.setGravity(Gravity.BOTTOM);
            file.setLayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(23), utility.toPxDp(23)));
            file.setOnClickListener(view -> showDialogFiles());

            filesWrap.addView(file);

            fileCount = new TextView(this);

            fileCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            fileCount.setGravity(Gravity.TOP);
            fileCount.setTextColor(Color.parseColor("#cc0000"));
            fileCount.setLayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(10), -2));
            fileCount.setTypeface(fileCount.getTypeface(), Typeface.BOLD);

            filesWrap.addView(fileCount);

            messageNew = new EditText(this);
            messageNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            messageNew.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            messageNew.setMaxHeight(utility.toPxDp(85));
            messageNew.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 5));
            messageNew.setHint(resources.getString(R.string.message));
            messageNew.setBackground(gradientDrawableText);

            // Прокручиваем диалог вниз при щелчке на поле ввода
            if (getCurrentFocus() != null) {
                // The click scroll is attached only if some view already has focus when the screen
                // is built.
                messageNew.setOnClickListener(view ->
                        dialogs.post(() -> dialogs.fullScroll(View.FOCUS_DOWN)));
            }

            messageNewSubmit = new Button(this);

            messageNewSubmit.setText(">");
            messageNewSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            messageNewSubmit.setTextColor(Color.parseColor("#cccccc"));
            messageNewSubmit.setBackground(null);
            messageNewSubmit.setGravity(Gravity.BOTTOM);
            messageNewSubmit.setLayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(45), -2));
            messageNewSubmit.setSoundEffectsEnabled(true);
            // Plays the click sound effect once while the screen is built.
            messageNewSubmit.playSoundEffect(0);

            // Прогресс отправки файла
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            progressBar.setVisibility(View.VISIBLE);

            // Text and files are independent: one tap can send a message and start an upload.
            messageNewSubmit.setOnClickListener(view -> {
                String messageNewText = messageNew.getText().toString().trim();

                if (messageNewText.length() >= 1) {
                    // HTML is stripped before encryption; the server receives only ciphertext
                    // marked secure=crypt.
                    messageNewText = Utility.stripHtml(messageNewText);

                    String text = cryptDialog.encrypt(messageNewText);
                    String custom = "";

                    custom += "&recipient=" + dialogId;
                    custom += "&message=" + text;
                    custom += "&secure=crypt";

                    // send_message is a saving request; its reply goes to updateDialog while the
                    // dialog is open.
                    sendRest("send_message", custom, false);

                    messageNew.setText("");

                    // The sent ciphertext is also stored in the local message table.
                    saveMessage(new DialogMessage(this, text));

                    // Убираем клавиатуру с экрана
                    View focusView = getCurrentFocus();

                    if (focusView != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    }
                }

                // Attach stays disabled and the send button is replaced by the progress bar until
                // showDialogFilesUploadResult undoes both.
                if (filesCount != 0) {
                    // Запрещаем нажимать на кнопку прикрепления файла при обработке предыдущего
                    file.setEnabled(false);

                    // Заменяем кнопку отправки на прогресс бар на время отправки файла
                    layoutControl.removeView(messageNewSubmit);
                    layoutControl.addView(progressBar);

                    // The upload keeps the current list; filesUris is then replaced, so a new
                    // selection does not change it.
                    Object[] arguments = new Object[]{filesUris};

                    asyncPhoto = new Async<>(this);
                    asyncPhoto.execute("showDialogFilesUpload", "showDialogFilesUploadResult", arguments);

                    filesUris = new ArrayList<>();
                    filesCount = 0;

                    fileCount.setText("");
                }

                // Sending always closes the smile panel.
                setSmileWindow(false);
            });

            layoutControl = new LinearLayout(this);

            layoutControl.setOrientation(LinearLayout.HORIZONTAL);
            layoutControl.setLayoutParams(new LinearLayout.LayoutParams(-1, utility.toPxDp(80)));
            layoutControl.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams paramSmilesWrap = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(30),
                    utility.toPxDp(25)));

            paramSmilesWrap.setMargins(0, 0, utility.toPxDp(5), 0);

            LinearLayout smilesWrap = new LinearLayout(this);

            smilesWrap.setOrientation(LinearLayout.HORIZONTAL);
            smilesWrap.setLayoutParams(paramSmilesWrap);

            Button smiles = new Button(this);

            smiles.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.smile, null));
            smiles.setGravity(Gravity.BOTTOM);
            smiles.setLayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(25), utility.toPxDp(25)));
            smiles.setOnClickListener(view -> showDialogSmiles());
            smiles.setGravity(Gravity.CENTER);

            smilesWrap.addView(smiles);

            layoutControl.addView(filesWrap);
            layoutControl.addView(smilesWrap);
            layoutControl.addView(messageNew);
            layoutControl.addView(messageNewSubmit);

            // Shows the dialog without smiles and restarts the 10-second poll, which also stops
            // the list poll.
            setSmileWindow(false);

            setUpdateDialog();
        } catch (JSONException e) {
            Utility.setException(e);
            showError();
        }
    }

    /**
     * Перестройка окна диалога с окном смайлов или без него
     */
    public void setSmileWindow(boolean isShowWindow) {
        // Needs the views from showDialog; layoutSmiles must be built before it is shown.
        layoutContent.removeAllViews();

        layoutContent.addView(interlocutorLayoutAll);
        layoutContent.addView(layoutMessagesWrap);

        if (isShowWindow) {
            layoutContent.addView(layoutSmiles);
        }

        layoutContent.addView(layoutControl);
    }

    /**
     * Отправка сообщения со смайлом
     */
    public void sendMessageSmile(String message, String type) {
        // Smiles travel as codes encrypted like text, with type "smile" or "smile_image".
        String text = cryptDialog.encrypt(message);
        String custom = "";

        custom += "&recipient=" + dialogId;
        custom += "&message=" + text;
        custom += "&secure=crypt";

        sendRest("send_message", custom + "&type=" + type, false);

        // Stored locally with the encrypted code as content.
        saveMessage(new LinkedHashMap<String, String>() {{
            put("sender", userId);
            put("recipient", dialogId);
            put("type", type);
            put("content", text);
        }});

        // Перезапускаем обновление диалога
        setUpdateDialog();

        // Убираем окно со смайлами
        setSmileWindow(false);

        // Restarting the poll delays the next update by a full 10 seconds; the panel is then
        // closed.
        isDialogSmile = false;
    }

    /**
     * Вывод смайлов
     */
    public void showDialogSmiles() {
        // Each open builds the panel from scratch; a second tap only hides it.
        if (!isDialogSmile) {
            final GradientDrawable gradientDrawableWhite = new GradientDrawable();

            gradientDrawableWhite.setColor(Color.WHITE);
            gradientDrawableWhite.setCornerRadius(20);

            final GradientDrawable gradientDrawable = new GradientDrawable();

            gradientDrawable.setColor(Color.WHITE);
            gradientDrawable.setCornerRadius(20);

            final GradientDrawable gradientDrawableSelected = new GradientDrawable();

            gradientDrawableSelected.setColor(Color.parseColor("#cfcfdc"));
            gradientDrawableSelected.setCornerRadius(20);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, utility.toPxDp(200));

            param.setMargins(utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5));

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(115),
                    -2));

            param1.setMargins(0, 0, utility.toPxDp(5), 0);

            // Блок смайлов со скроллом
            layoutSmiles = new LinearLayout(this);

            layoutSmiles.setOrientation(LinearLayout.VERTICAL);
            layoutSmiles.setGravity(Gravity.TOP);
            layoutSmiles.setLayoutParams(param);
            layoutSmiles.setBackground(gradientDrawableWhite);

            LinearLayout smilesPhrases = new LinearLayout(this);
            smilesPhrases.setGravity(Gravity.TOP);

            // One-element array so the tab listeners can swap the layout that shows the current
            // tab's content.
            LinearLayout[] promptPersonages = {new LinearLayout(this)};
            promptPersonages[0].setOrientation(LinearLayout.VERTICAL);
            promptPersonages[0].setGravity(Gravity.TOP);

            TextView audioPhrases = new TextView(this);
            audioPhrases.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            audioPhrases.setText(resources.getString(R.string.audioSmile));
            audioPhrases.setTextColor(Color.parseColor("#777777"));
            audioPhrases.setPadding(utility.toPxDp(5), utility.toPxDp(2),
                    utility.toPxDp(5), utility.toPxDp(2));
            audioPhrases.setLayoutParams(param1);
            smilesPhrases.addView(audioPhrases);

            // Окно смайлов со звуковыми дорожками
            promptPersonages[0] = showDialogSmilesAudio();
            // The sound tab starts selected, with its personage tabs as content.
            audioPhrases.setBackground(gradientDrawableSelected);

            // Clears every tab background, selects this tab and adds a new ScrollView with fresh
            // sound content to the panel.
            audioPhrases.setOnClickListener(view -> {
                for (int i = 0; i < smilesPhrases.getChildCount(); i++) {
                    TextView smilesPhrase = (TextView) smilesPhrases.getChildAt(i);
                    smilesPhrase.setBackground(gradientDrawable);
                }

                audioPhrases.setBackground(gradientDrawableSelected);
                promptPersonages[0].removeAllViews();
                promptPersonages[0] = showDialogSmilesAudio();

                final ScrollView layoutTextSmilesFinal = new ScrollView(this);

                layoutTextSmilesFinal.fullScroll(ScrollView.FOCUS_UP);
                layoutTextSmilesFinal.addView(promptPersonages[0]);
                layoutSmiles.addView(layoutTextSmilesFinal);

                setSmileWindow(true);

                // Clicking the first personage tab fills the grid with its phrases.
                if (viewIdSmilesAudioPersonagesFirst != 0) {
                    findViewById(viewIdSmilesAudioPersonagesFirst).performClick();
                }
            });

            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(119),
                    -2));

            param2.setMargins(0, 0, utility.toPxDp(5), 0);

            // Текстовые фразы
            TextView textPhrases = new TextView(this);

            textPhrases.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textPhrases.setText(resources.getString(R.string.textPhrase));
            textPhrases.setTextColor(Color.parseColor("#777777"));
            textPhrases.setPadding(utility.toPxDp(5), utility.toPxDp(2),
                    utility.toPxDp(5), utility.toPxDp(2));
            textPhrases.setLayoutParams(param2);
            smilesPhrases.addView(textPhrases);

            // The listener receives the tab row, the two backgrounds, this tab and the shared
            // array; onSmilesTabClick takes the same values plus the clicked view.
            textPhrases.setOnClickListener(new SmilesTabClickListener(this, smilesPhrases, gradientDrawable,
                    textPhrases, gradientDrawableSelected, promptPersonages));

            LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(utility.toPxDp(70),
                    -2));

            param3.setMargins(0, 0, utility.toPxDp(5), 0);

            TextView smilesImage = new TextView(this);

            smilesImage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            smilesImage.setText(resources.getString(R.string.smileImage));
            smilesImage.setTextColor(Color.parseColor("#777777"));
            smilesImage.setPadding(utility.toPxDp(5), utility.toPxDp(2),
                    utility.toPxDp(5), utility.toPxDp(2));
            smilesImage.setLayoutParams(param3);
            smilesPhrases.addView(smilesImage);

            // Same pattern for the image smiles tab, handled by onSmilesItemClick.
            smilesImage.setOnClickListener(new SmilesItemClickListener(this, smilesPhrases, gradientDrawable,
                    smilesImage, gradientDrawableSelected, promptPersonages));

            layoutSmiles.addView(smilesPhrases);

            final ScrollView layoutTextSmilesFinal = new ScrollView(this);

            layoutTextSmilesFinal.fullScroll(ScrollView.FOCUS_UP);
            // The first content is added only after the tab row, so the tabs stay on top.
            layoutTextSmilesFinal.addView(promptPersonages[0]);
            layoutSmiles.addView(layoutTextSmilesFinal);

            // Отображаем окно смайлов
            setSmileWindow(true);

            // The panel must be attached before the first personage tab can be found by id below.
            isDialogSmile = true;

            if (viewIdSmilesAudioPersonagesFirst != 0) {
                findViewById(viewIdSmilesAudioPersonagesFirst).performClick();
            }
        } else {
            // Скрываем окно смайлов
            setSmileWindow(false);

            isDialogSmile = false;
        }
    }

    /**
     * Вкладка текстовых фраз
     */
    public void onSmilesTabClick(LinearLayout smilesPhrases, GradientDrawable gradientDrawable, TextView tab,
                                 GradientDrawable gradientDrawableSelected, LinearLayout[] promptPersonages, View view) {
        // Builds fresh text phrase content and shows it as the selected tab.
        showSmilesTab(smilesPhrases, gradientDrawable, tab, gradientDrawableSelected, promptPersonages, showDialogSmilesText());
    }

    /**
     * Вкладка картинок смайлов
     */
    public void onSmilesItemClick(LinearLayout smilesPhrases, GradientDrawable gradientDrawable, TextView tab,
                                  GradientDrawable gradientDrawableSelected, LinearLayout[] promptPersonages, View view) {
        // Builds fresh image smile content and shows it as the selected tab.
        showSmilesTab(smilesPhrases, gradientDrawable, tab, gradientDrawableSelected, promptPersonages, showDialogSmilesImage());
    }

    /**
     * Выделение вкладки смайлов и вывод её содержимого
     */
    private void showSmilesTab(LinearLayout smilesPhrases, GradientDrawable gradientDrawable, TextView tab,
                               GradientDrawable gradientDrawableSelected, LinearLayout[] promptPersonages,
                               LinearLayout content) {
        // Every child of the tab row is one of the three TextView tabs.
        for (int i = 0; i < smilesPhrases.getChildCount(); i++) {
            TextView smilesPhrase = (TextView) smilesPhrases.getChildAt(i);
            smilesPhrase.setBackground(gradientDrawable);
        }

        tab.setBackground(gradientDrawableSelected);
        // The old content is emptied before the shared array points at the new one.
        promptPersonages[0].removeAllViews();
        promptPersonages[0] = content;

        final ScrollView layoutTextSmilesFinal = new ScrollView(this);

        layoutTextSmilesFinal.fullScroll(ScrollView.FOCUS_UP);
        layoutTextSmilesFinal.addView(promptPersonages[0]);
        layoutSmiles.addView(layoutTextSmilesFinal);

        // Rebuilds the dialog screen with the panel open.
        setSmileWindow(true);
    }

    /**
     * Вывод картинок смайлов
     */
    public LinearLayout showDialogSmilesImage() {
        LinearLayout.LayoutParams paramData = new LinearLayout.LayoutParams(-1, -2);
        paramData.setMargins(utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5));

        LinearLayout layoutWrap = new LinearLayout(this);

        LinearLayout.LayoutParams paramSmile = new LinearLayout.LayoutParams(utility.toPxDp(30),
                utility.toPxDp(30));

        paramSmile.setMargins(utility.toPxDp(5), utility.toPxDp(2), utility.toPxDp(5), utility.toPxDp(2));

        GridLayout smilesGrid = new GridLayout(this);

        // A 9 by 9 grid, room for 81 icons; the image map has 20 entries.
        smilesGrid.setRowCount(9);
        smilesGrid.setColumnCount(9);
        smilesGrid.setLayoutParams(paramData);

        for (Map.Entry<String, String> entry : smilesImageData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            TextView smilesImage = new TextView(this);

            @SuppressLint("DiscouragedApi")
            int resId = getResources().getIdentifier("com.example.am:drawable/smile" + key, null, null);

            smilesImage.setLayoutParams(paramSmile);
            smilesImage.setBackgroundResource(resId);

            // The key, not the label, is sent as a smile_image message.
            smilesImage.setOnClickListener(view -> sendMessageSmile(key, "smile_image"));
            smilesGrid.addView(smilesImage);
        }

        layoutWrap.removeAllViews();
        layoutWrap.addView(smilesGrid);

        return layoutWrap;
    }

    /**
     * Вывод смайлов фраз
     */
    public LinearLayout showDialogSmilesText() {
        LinearLayout.LayoutParams paramData = new LinearLayout.LayoutParams(-2, -2);
        paramData.setMargins(utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5));

        LinearLayout layoutSmiles = new LinearLayout(this);

        layoutSmiles.setOrientation(LinearLayout.VERTICAL);
        layoutSmiles.setGravity(Gravity.TOP);

        try {
            // One pass per personage in smilesData, in key order.
            for (int index = 0; index < smilesData.length(); index++) {
                JSONArray personages = smilesData.names();
                Objects.requireNonNull(personages);
                String personage = personages.getString(index);
                String personageName = smilesDataPersonages.get(personage).toString();
                String smilesString = smilesData.get(personage).toString();

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-2, -2);
                param.setMargins(utility.toPxDp(5), utility.toPxDp(10), utility.toPxDp(5), utility.toPxDp(5));

                GridLayout smilesGrid = new GridLayout(this);

                smilesGrid.setRowCount(2);
                smilesGrid.setColumnCount(2);

                try {
                    JSONObject smilesPhrases = new JSONObject(smilesString);
                    JSONArray smilesCodes = smilesPhrases.names();
                    Objects.requireNonNull(smilesCodes);

                    for (int indexPhrase = 0; indexPhrase < smilesPhrases.length(); indexPhrase++) {
                        // The phrase text is taken from each code's value.
                        String smilesCode = smilesPhrases.get(smilesCodes.getString(indexPhrase)).toString();

                        final TextView smilesPhrase = new TextView(this);

                        smilesPhrase.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        smilesPhrase.setText(smilesCode);
                        smilesPhrase.setTextColor(Color.parseColor("#888888"));
                        smilesPhrase.setLayoutParams(paramData);
                        // Text phrases are not sent; they replace the input text so the user can
                        // edit and send them.
                        smilesPhrase.setOnClickListener(view -> messageNew.setText(smilesCode));

                        smilesGrid.addView(smilesPhrase);
                    }
                } catch (JSONException e) {
                    Utility.setException(e);
                }

                // The container is cleared before each grid is added.
                layoutSmiles.removeAllViews();
                layoutSmiles.addView(smilesGrid);
            }
        } catch (JSONException e) {
            Utility.setException(e);
        }

        return layoutSmiles;
    }

    /**
     * Вывод ссылок на аудио дорожки
     */
    public LinearLayout showDialogSmilesAudio() {
        final GradientDrawable gradientDrawable = new GradientDrawable();

        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(20);

        final GradientDrawable gradientDrawableSelected = new GradientDrawable();

        gradientDrawableSelected.setColor(Color.parseColor("#cfcfdc"));
        gradientDrawableSelected.setCornerRadius(20);

        LinearLayout.LayoutParams paramData = new LinearLayout.LayoutParams(-2, -2);
        paramData.setMargins(utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5));

        LinearLayout layoutSmiles = new LinearLayout(this);

        layoutSmiles.setOrientation(LinearLayout.VERTICAL);
        layoutSmiles.setGravity(Gravity.TOP);

        LinearLayout layoutSmilesPersonage = new LinearLayout(this);

        layoutSmilesPersonage.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        layoutSmilesPersonage.setGravity(Gravity.TOP);

        // Widths by position: 70, 80 and 80 dp for the first three personages.
        int[] sizes = {utility.toPxDp(70), utility.toPxDp(80), utility.toPxDp(80)};

        try {
            for (int index = 0; index < smilesData.length(); index++) {
                JSONArray personages = smilesData.names();
                Objects.requireNonNull(personages);
                String personage = personages.getString(index);
                String personageName = smilesDataPersonages.get(personage).toString();
                String smilesString = smilesData.get(personage).toString();

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(sizes[index], -2);
                param.setMargins(utility.toPxDp(5), utility.toPxDp(10), utility.toPxDp(5), utility.toPxDp(5));

                final TextView smilesPersonage = new TextView(this);

                smilesPersonage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                smilesPersonage.setText(personageName);
                smilesPersonage.setTextColor(Color.parseColor("#888888"));
                smilesPersonage.setLayoutParams(param);
                smilesPersonage.setPadding(utility.toPxDp(5), utility.toPxDp(2),
                        utility.toPxDp(5), utility.toPxDp(2));
                smilesPersonage.setBackground(gradientDrawable);
                layoutSmilesPersonage.addView(smilesPersonage);

                // The listener receives everything onSmilesAudioItemClick needs to show this
                // personage's phrases.
                smilesPersonage.setOnClickListener(new SmilesAudioClickListener(this, layoutSmilesPersonage,
                        gradientDrawable, smilesPersonage, gradientDrawableSelected, smilesString, paramData, layoutSmiles));

                if (index == 0) {
                    // Only the first tab gets an id, which the panel clicks to preselect it.
                    smilesPersonage.setId(viewIdSmilesAudioPersonagesFirst = View.generateViewId());
                }
            }

            // The personage row is the first child; onSmilesAudioItemClick rebuilds the panel with
            // this row and a grid.
            layoutSmiles.addView(layoutSmilesPersonage);
        } catch (JSONException e) {
            Utility.setException(e);
        }

        return layoutSmiles;
    }

    /**
     * Выбор персонажа звуковых смайлов
     */
    public void onSmilesAudioItemClick(LinearLayout layoutSmilesPersonage, GradientDrawable gradientDrawable,
                                       TextView smilesPersonage, GradientDrawable gradientDrawableSelected,
                                       String smilesString, LinearLayout.LayoutParams paramData,
                                       LinearLayout layoutSmiles, View view) {
        // Every child of the personage row is a TextView tab.
        for (int i = 0; i < layoutSmilesPersonage.getChildCount(); i++) {
            TextView smilesPersonageTemp = (TextView) layoutSmilesPersonage.getChildAt(i);
            smilesPersonageTemp.setBackground(gradientDrawable);
        }

        smilesPersonage.setBackground(gradientDrawableSelected);

        GridLayout smilesGrid = new GridLayout(this);

        smilesGrid.setRowCount(2);
        smilesGrid.setColumnCount(2);

        try {
            JSONObject smilesPhrases = new JSONObject(smilesString);
            JSONArray smilesCodes = smilesPhrases.names();
            Objects.requireNonNull(smilesCodes);

            for (int indexPhrase = 0; indexPhrase < smilesPhrases.length(); indexPhrase++) {
                // The code is sent while the phrase is shown; the receiver plays the sound found
                // by the code.
                String smilesCode = smilesCodes.getString(indexPhrase);
                String smilesCodeText = smilesPhrases.get(smilesCode).toString();

                final TextView smilesPhrase = new TextView(this);

                smilesPhrase.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                smilesPhrase.setText(smilesCodeText);
                smilesPhrase.setTextColor(Color.parseColor("#888888"));
                smilesPhrase.setLayoutParams(paramData);
                // A tap sends the smile at once as type "smile".
                smilesPhrase.setOnClickListener(smileView -> sendMessageSmile(smilesCode, "smile"));

                smilesGrid.addView(smilesPhrase);
            }
        } catch (JSONException e) {
            Utility.setException(e);
        }

        // Rebuilt as the personage row followed by the new grid.
        layoutSmiles.removeAllViews();
        layoutSmiles.addView(layoutSmilesPersonage);
        layoutSmiles.addView(smilesGrid);
    }

    /**
     * Вывод сообщений диалога пользователю
     *
     * @param json Масив диалога
     */
    private void renderMessages(JSONObject json) {
        try {
            // Messages arrive as an object of objects; rows come in key order.
            JSONObject messages = json.getJSONObject("messages");

            int messageCount = messages.length();

            if (messageCount != 0) {
                // Обрабатываем сообщения
                for (int index = 0; index < messageCount; index++) {
                    JSONArray names = messages.names();

                    Objects.requireNonNull(names);

                    JSONObject message = new JSONObject(messages.get(names.getString(index)).toString());

                    String id = message.getString("id");
                    String type = message.getString("type");
                    String link = message.getString("link");
                    String read = message.getString("read");
                    String initiator = message.getString("initiator");
                    String text = message.getString("message");
                    String textFormat = message.getString("message_raw");
                    String secure = message.getString("secure");

                    // "interlocutor" is chosen when the initiator is not "recipient", otherwise
                    // "crypt"; the value is passed on to downloads.
                    String secureType = !initiator.equals("recipient") && cryptDialog != null ? "interlocutor" : "crypt";

                    // The last row in key order sets lastMessageId for updateDialog.
                    if (index == messageCount - 1) {
                        lastMessageId = Integer.parseInt(id);
                    }

                    // Расшифровываем сообщение
                    if (type.equals("text") || type.equals("smile") || type.equals("smile_image")) {
                        // Encrypted text and smiles are decrypted; in the formatted message the
                        // raw ciphertext is replaced by plaintext, and for smile_image by nothing,
                        // since the icon is drawn below.
                        textFormat = secure.equals("crypt") ? cryptDialog.decrypt(textFormat) : textFormat;

                        if (type.equals("smile_image")) {
                            text = text.replace(message.getString("message_raw"), "");
                        } else {
                            text = text.replace(message.getString("message_raw"), textFormat);
                        }
                    }

                    // Any unread message marks the dialog for a full re-render on the next update.
                    if (read.equals("0")) {
                        updateDialog = true;
                    }

                    // Параметры таблицы, движение сообщения влево и вправо
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -2);

                    // Sender bubbles sit at 5 dp left and 55 dp right; others are pushed in by 55
                    // dp on the left.
                    param.setMargins(initiator.equals("sender") ? utility.toPxDp(5) : utility.toPxDp(55),
                            utility.toPxDp(2), initiator.equals("sender") ? utility.toPxDp(55) : 0,
                            utility.toPxDp(2));

                    LinearLayout layoutMessage = new LinearLayout(this);

                    layoutMessage.setOrientation(LinearLayout.VERTICAL);
                    layoutMessage.setGravity(Gravity.CENTER_VERTICAL);
                    layoutMessage.setLayoutParams(param);
                    layoutMessage.setBackgroundColor(Color.parseColor("#e3daff"));
                    layoutMessage.setBackgroundResource(initiator.equals("recipient") ? R.drawable.rectangle :
                            R.drawable.rectangle_interlocutor_two);

                    LinearLayout.LayoutParams paramData = new LinearLayout.LayoutParams(-1, -2);
                    paramData.setMargins(utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5), utility.toPxDp(5));

                    // Inflated without a parent; the bubble gets its own layout params below.
                    View v = LayoutInflater.from(this).inflate(R.layout.message_widget, null);
                    TextView data = v.findViewById(R.id.messageWidget);

                    data.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    data.setText(Utility.getSpanned(text));
                    data.setPadding(utility.toPxDp(5), utility.toPxDp(2), utility.toPxDp(5), utility.toPxDp(2));
                    data.setTextColor(Color.parseColor(type.equals("smile_image") ? "#000000" : "#111111"));
                    // Unread messages are violet; read ones use the shape of their side.
                    data.setBackgroundResource(read.equals("1") ? initiator.equals("recipient") ? R.drawable.rectangle : R.drawable.rectangle_interlocutor_two : R.drawable.rectangle_violet);
                    data.setLayoutParams(paramData);
                    data.setTextIsSelectable(true);

                    String extension = "";

                    // Изображение или аудио файл
                    if (!link.equals("")) {
                        // Expects a query after the extension: ".../a.JPG?x=1" gives "jpg?x=1"
                        // from getFileExt and "jpg" after the cut. With no "?", indexOf gives -1
                        // and substring throws.
                        extension = getFileExt(link);

                        extension = extension.substring(0, extension.indexOf("?"));

                        // Tapping a file message downloads it through startDownload.
                        data.setOnClickListener(view -> startDownload(link, secureType));
                    }

                    // Tapping a bubble hides the soft keyboard.
                    layoutMessage.setOnClickListener(view -> {
                        // Убираем клавиатуру с экрана
                        View focusView = getCurrentFocus();

                        if (focusView != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                        }
                    });

                    layoutMessage.addView(data);

                    if (type.equals("smile_image")) {
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(utility.toPxDp(30),
                                utility.toPxDp(30));
                        param1.setMargins(utility.toPxDp(5), utility.toPxDp(2), utility.toPxDp(5), utility.toPxDp(2));

                        TextView smilesImage = new TextView(this);

                        @SuppressLint("DiscouragedApi")
                        int resId = getResources().getIdentifier("com.example.am:drawable/smile" + textFormat, null, null);

                        smilesImage.setLayoutParams(param1);
                        smilesImage.setBackgroundResource(resId);

                        layoutMessage.addView(smilesImage);
                    }

                    // Image previews load only for the last 30 messages: with 100 messages,
                    // indexes 70 to 99.
                    if (checkIsImage(extension) && (messageCount - 30) <= index) {
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(-2, -2);

                        param1.setMargins(utility.toPxDp(5), 0, utility.toPxDp(5), utility.toPxDp(5));

                        LinearLayout layoutImage = new LinearLayout(this);

                        layoutImage.setLayoutParams(param1);

                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(utility.toPxDp(327),
                                utility.toPxDp(203));

                        ImageView image = new ImageView(this);

                        int viewId = View.generateViewId();
                        image.setId(viewId);
                        image.setLayoutParams(param2);
                        layoutImage.addView(image);
                        layoutMessage.addView(layoutImage);

                        // The generated view id travels as a string so the async result can find
                        // this ImageView.
                        getDialogMedia(link, secureType, String.valueOf(viewId),
                                id, "image", type);
                    } else if (checkIsAudio(extension) || type.equals("smile")) {
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(utility.toPxDp(30),
                                utility.toPxDp(30));

                        param1.setMargins(utility.toPxDp(10), utility.toPxDp(10), utility.toPxDp(10),
                                utility.toPxDp(10));

                        LinearLayout layoutPlayer = new LinearLayout(this);

                        layoutPlayer.setLayoutParams(param1);

                        ImageView player = new ImageView(this);

                        int viewId = View.generateViewId();
                        player.setId(viewId);
                        player.setImageResource(R.drawable.player_play);
                        player.setOnClickListener(new RenderedMessageClickListener(this, player, textFormat, type, link,
                                secureType, viewId, id));

                        layoutPlayer.addView(player);

                        final TextView audio = new TextView(this);

                        audio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        audio.setTextColor(Color.parseColor("#555555"));
                        audio.setText(type.equals("smile") ? resources.getString(R.string.audioSmile) :
                                resources.getString(R.string.audio));

                        LinearLayout layoutAudio = new LinearLayout(this);

                        layoutAudio.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
                        layoutAudio.setGravity(Gravity.CENTER);
                        layoutAudio.addView(audio);

                        LinearLayout layoutAudioWrap = new LinearLayout(this);

                        layoutAudioWrap.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                        layoutAudioWrap.addView(layoutPlayer);
                        layoutAudioWrap.addView(layoutAudio);
                        layoutMessage.addView(layoutAudioWrap);
                    }

                    layoutMessages.addView(layoutMessage);
                }
            } else {
                // An empty message object shows a single no-data line.
                layoutMessages.addView(utility.getTextView(resources.getString(R.string.noData)));
            }

            layoutMessages.setOnClickListener(view -> {
                // Убираем клавиатуру с экрана
                View focusView = getCurrentFocus();

                if (focusView != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            });
        } catch (JSONException e) {
            Utility.setException(e);
            showError();
        }
    }

    /**
     * Воспроизведение или остановка аудио сообщения
     */
    public void onRenderedMessageClick(ImageView player, String textFormat, String type, String link,
                                       String secureType, int viewId, String id, View view) {
        // Останавливаем воспроизведение
        if (myMediaPlayer != null) {
            // Any loaded player is stopped and dropped, whichever message owns it.
            if (myMediaPlayer.isPlaying()) {
                myMediaPlayer.stop();
                myMediaPlayer.release();
            }

            myMediaPlayer = null;

            player.setImageResource(R.drawable.player_play);
        } else {
            String smilesPhrasePersonage = getSmilePersonageByCode(textFormat);

            String linkSoundTrack = type.equals("smile") ?
                    link.replace("*", smilesPhrasePersonage + "/" + textFormat) : link;

            // Mode "audio" makes the download result start playback.
            getDialogMedia(linkSoundTrack, secureType, String.valueOf(viewId),
                    id, "audio", type);

            // The icon returns to play when playback completes or the next tap stops it.
            player.setImageResource(R.drawable.player_stop);
        }
    }

    /**
     * Правила использования файлов
     */
    public void showDialogFiles() {
        String[] p = {Manifest.permission.READ_EXTERNAL_STORAGE};

        // Without storage permission the picker opens after a grant through
        // onRequestPermissionsResult.
        if (utility.checkPermission(p, FILE_SELECT)) {
            // The previous selection is dropped before the picker opens.
            filesUris = new ArrayList<>();
            filesCount = 0;

            fileCount.setText("");

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picker may return several files, handled by showDialogFilesAttach.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            startActivityForResult(Intent.createChooser(intent,
                    resources.getString(R.string.selectFiles)), FILE_SELECT);
        }
    }

    /**
     * Получение файлов в массив
     *
     * @param data Файлы для загрузки
     */
    public void showDialogFilesAttach(Intent data) {
        filesUris = new ArrayList<>();

        if (data != null) {
            // Several picked files arrive in ClipData, a single one in getData; null data leaves
            // the list empty.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();

                    filesUris.add(uri);
                }
            } else {
                Uri uri = data.getData();

                filesUris.add(uri);
            }
        }

        int countFiles = filesUris.size();

        filesCount = countFiles;

        // The counter shows the number of files or stays blank for none.
        if (filesCount != 0) {
            fileCount.setText(String.valueOf(countFiles));
        } else {
            fileCount.setText("");
        }

        // Restarts the 10-second poll of the open dialog.
        setUpdateDialog();
    }

    /**
     * Получение расширения файла
     *
     * @param link Ссылка на файл
     * @return Расширение файла*
     */
    public String getFileExt(String link) {
        // Text after the last dot, lowercased; a name without a dot returns the whole name
        // lowercased.
        return link.substring(link.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Проверка, что путь файла находится внутри папки
     *
     * @param folder Папка
     * @param path   Путь файла
     */
    private static void checkInsideFolder(File folder, String path) throws IOException {
        // The separator stops a sibling folder whose name only starts with the same text from
        // passing.
        String base = folder.getCanonicalPath() + File.separator;

        // Canonical paths resolve "..": folder ".../-" with name "../../a" ends outside and throws
        // IOException.
        if (!new File(path).getCanonicalPath().startsWith(base)) {
            throw new IOException("File path outside of folder: " + path);
        }
    }

    /**
     * Обработка файлов для загрузки
     *
     * @param objects аргументы на обработку.
     * @return Ответ сервера
     */
    public String showDialogFilesUpload(Object[] objects) {
        // Runs as an Async worker; returns the server reply, or "" on any failure.
        String result = "";

        try {
            RequestMulti multi = new RequestMulti(settings.get("restUrl"), settings.get("restEncoding"));

            // The same session fields a normal request carries, sent as multipart form fields.
            multi.addFormField("version_code", settings.get("versionCode"));
            multi.addFormField("key", settings.get("restKey"));
            multi.addFormField("module", settings.get("restModule"));
            multi.addFormField(settings.get("restSessionName"), settings.get("restSessionId"));
            multi.addFormField("token", settings.get("restTokenCipher"));
            multi.addFormField("method", "send_message");
            multi.addFormField("recipient", dialogId);
            multi.addFormField("secure", "crypt");

            InputStream inputStream = null;

            // Удаляем после загрузки
            File fileTemp;

            String width = "";
            String height = "";

            // The list passed from the send handler; each file becomes part file_i.
            ArrayList<Uri> array = (ArrayList<Uri>) objects[0];

            for (int i = 0; i < array.size(); i++) {
                Uri uri = array.get(i);

                inputStream = getContentResolver().openInputStream(uri);

                String fileName = utility.getFileName(uri);

                // Локальная папка для сохранения файла сообщения
                File folder = new File(getFilesDir() + "/message/" + userId + "/-/");

                boolean status = folder.exists();

                if (!status) {
                    // When the folder cannot be made, the local copy and message row are skipped
                    // but the upload goes on.
                    status = folder.mkdirs();
                }

                // Files go to a "-" folder first; saveMessageIdResult renames it to the local
                // message id.
                String fileLocalName = folder + "/" + fileName;

                checkInsideFolder(folder, fileLocalName);

                String extension = getFileExt(fileName);

                // Images are copied to a temp file, shrunk, and read back before encryption.
                if (checkIsImage(extension)) {
                    // Путь до локальной папки с изображением
                    File folderTemp = new File(getFilesDir() + "/message/" + userId + "/files/temp/");

                    boolean statusTemp = folderTemp.exists();

                    if (!statusTemp) {
                        statusTemp = folderTemp.mkdirs();
                    }

                    if (statusTemp) {
                        String fileTempName = folderTemp + "/" + fileName;

                        checkInsideFolder(folderTemp, fileTempName);

                        try (FileOutputStream outputStream = new FileOutputStream(fileTempName)) {
                            // Переносим данные в потоках
                            byte[] buffer = new byte[1024];
                            int bytesRead;

                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }

                        // The temp file is opened for reading before it is deleted; on Linux an
                        // open file stays readable after removal.
                        fileTemp = new File(fileTempName);

                        // Уменьшаем изображение
                        String[] fileSizes = compressImageFile(fileTemp, 2, extension);

                        // Открываем для чтения сжатое изображение
                        inputStream = new FileInputStream(fileTempName);

                        // Убираем временный файл из внутренней памяти
                        fileTemp.delete();

                        width = fileSizes[0];
                        height = fileSizes[1];
                    }
                }

                // Every file is encrypted with the conversation key before it is stored or
                // uploaded.
                inputStream = cryptDialog.encryptFile(inputStream);

                if (status) {
                    try (FileOutputStream outputStream = new FileOutputStream(fileLocalName)) {
                        // Переносим данные в потоках
                        byte[] buffer = new byte[1024];
                        int bytesRead;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    // Stores the local path; saveMessage then renames the folder once the row id
                    // is known.
                    saveMessage(new LinkedHashMap<String, String>() {{
                        put("sender", userId);
                        put("recipient", dialogId);
                        put("type", "file");
                        put("content", fileLocalName);
                    }});
                }

                // When the stream supports mark and reset, it is rewound before the upload part
                // reads it.
                if (inputStream.markSupported()) {
                    inputStream.reset();
                }

                if (!width.equals("")) {
                    // Image sizes travel as meta_i in "width|height" form, for example "640|480".
                    multi.addFormField("meta_" + i, width + "|" + height);
                }

                multi.addFilePart("file_" + i, inputStream, fileName);
            }

            // finish sends the request and returns the reply text.
            result = multi.finish();
        } catch (Exception e) {
            Utility.setException(e);
        }

        return result;
    }

    /**
     * Уменьшение размера изображения
     *
     * @param fileTemp  временное хранилище
     * @param sampleFor коэффициент сжатия
     * @return Ширина и высота изображения
     */
    public String[] compressImageFile(File fileTemp, int sampleFor, String extension) {
        try {
            // Определяем размеры изображения
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Bounds-only pass: fills outWidth and outHeight without decoding pixels.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 128;

            FileInputStream inputStream = new FileInputStream(fileTemp);

            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Вычисляем коэффициент уменьшения размера
            int inSampleSize = 1;

            // Doubles the sample size while half the reduced size still reaches sampleFor on both
            // sides; with sampleFor 2 and reported bounds 40 by 24, size 8 gives 5 and 3, halved
            // to 2 and 1, so the loop stops at 8.
            while ((options.outWidth / inSampleSize) / 2 >= sampleFor &&
                    (options.outHeight / inSampleSize) / 2 >= sampleFor) {
                inSampleSize *= 2;
            }

            // Создаем размер сжатия и преобразуем изображение
            BitmapFactory.Options optionsSample = new BitmapFactory.Options();

            optionsSample.inSampleSize = inSampleSize;

            // Кодируем изображение в виде потока
            inputStream = new FileInputStream(fileTemp);

            // Decodes at 1/inSampleSize in each dimension.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, optionsSample);

            inputStream.close();

            // Запись сжатого изображения в файл, jpeg или png
            FileOutputStream outputStream = new FileOutputStream(fileTemp);
            // PNG stays PNG; every other extension is written as JPEG.
            Bitmap.CompressFormat compressFormat = extension.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

            // Quality 50 applies to JPEG; PNG is lossless and ignores it. The temp file is
            // overwritten in place.
            bitmap.compress(compressFormat, 50, outputStream);
            outputStream.close();

            String[] fileSizes = new String[2];

            // After decoding, outWidth and outHeight are the size of the reduced bitmap.
            fileSizes[0] = String.valueOf(optionsSample.outWidth);
            fileSizes[1] = String.valueOf(optionsSample.outHeight);

            return fileSizes;
        } catch (OutOfMemoryError | Exception e) {
            // Memory errors are caught too; the empty pair makes the upload skip the meta field.
            Utility.setException(e);
        }

        return new String[]{"", ""};
    }

    /**
     * Обновление диалога после загрузки файлов
     *
     * @param result   Ответ сервера
     * @param object   Файлы для загрузки
     */
    public void showDialogFilesUploadResult(Object[] object, Object result) {
        // Undoes the send handler's changes to the control row before the reply is shown.
        file.setEnabled(true);

        layoutControl.removeView(progressBar);
        layoutControl.addView(messageNewSubmit);

        // The upload reply goes through the same handler as send_message; an empty reply from a
        // failed upload fails JSON parsing there and shows the error.
        updateDialog((String) result);
    }

    /**
     * Начало закачки файла
     *
     * @param link   ссылка на скачиваемый файл
     * @param secure вид шифрования сообщения
     */
    public void startDownload(String link, String secure) {
        // Index 1 holds the link and index 2 the secure mode, as the DOWNLOAD handler reads them.
        String[] p = {Manifest.permission.WRITE_EXTERNAL_STORAGE, link, secure};

        if (utility.checkPermission(p, DOWNLOAD)) {
            try {
                // The file is saved through the conversation cipher in cryptDialog.
                utility.downloadFile(link, cryptDialog);
            } catch (Exception e) {
                Utility.setException(e);
                utility.showToast(resources.getString(R.string.error));
            }
        }
    }

    /**
     * Подготовка для получения сообщения
     *
     * @param link     ссылка на сообщение
     * @param secure   вид шифрования сообщения
     * @param view     элемент представлений для установки изображения
     * @param id       id сообщения
     * @param mode     режим сообщения
     * @param messageType Тип сообщения, строка или файл
     */
    public void getDialogMedia(String link, String secure, String view, String id, String mode,
                               String messageType) {
        // Both arrays carry the media details at indexes 1 to 6 for the DIALOG_IMAGE handler.
        String[] p1 = {Manifest.permission.WRITE_EXTERNAL_STORAGE, link, secure, view, id, mode,
                messageType};
        String[] p2 = {Manifest.permission.READ_EXTERNAL_STORAGE, link, secure, view, id, mode,
                messageType};

        // The read check runs only after the write check passes, both under the same request code.
        if (utility.checkPermission(p1, DIALOG_IMAGE) && utility.checkPermission(p2, DIALOG_IMAGE)) {
            try {
                getDialogMediaDownload(link, cryptDialog, view, id, mode, messageType);
            } catch (Exception e) {
                Utility.setException(e);
            }
        }
    }

    /**
     * Сохранение медиа в памяти устройства, предварительно проверяем доступность хранилища
     *
     * @param link     ссылка на сообщение
     * @param crypt    шифровальщик сообщения
     * @param view     элемент представлений для установки изображения
     * @param id       id сообщения
     * @param mode     режим сообщения
     * @param messageType Тип сообщения, строка или файл
     */
    public void getDialogMediaDownload(String link, Object crypt, String view, String id,
                                       String mode, String messageType) throws Exception {
        boolean isExternalStorageWritable = true;

        // On API 21 and older, storage counts as usable when removable or mounted; newer versions
        // skip the check.
        if (Build.VERSION.SDK_INT <= 21) {
            String state = Environment.getExternalStorageState();

            isExternalStorageWritable = Environment.isExternalStorageRemovable() || state.equals(Environment.MEDIA_MOUNTED);
        }

        if (isExternalStorageWritable) {
            // Index order read by the worker and result: link, file name, cipher, view id, message
            // id, mode, message type.
            Object[] arguments = new Object[]{
                    link,
                    Utility.extractLinkFileName(link),
                    crypt,
                    view,
                    id,
                    mode,
                    messageType
            };

            Async<Am> asyncFile = new Async<>(this);

            // The download runs in the background; the result method fills the view or plays the
            // sound.
            asyncFile.execute("getDialogMediaDownloadSave", "getDialogMediaDownloadSaveResult", arguments);
        }
    }

    /**
     * Сохранение медиа
     *
     * @param data данные для сохранения в папку
     * @return путь к сохранённому файлу
     */
    public String getDialogMediaDownloadSave(Object[] data) throws Exception {
        // Runs as an Async worker; any exception propagates to Async.
        String link = (String) data[0];
        String fileName = (String) data[1];

        Crypt crypt = (Crypt) data[2];
        String id = (String) data[4];
        String mode = (String) data[5];
        String messageType = (String) data[6];

        URL url = new URL(link);
        URLConnection connection = url.openConnection();

        connection.connect();

        InputStream inputStream = url.openStream();

        // Sound smiles are stored plainly; every other file is decrypted with the conversation
        // key.
        if (crypt != null && !messageType.equals("smile")) {
            inputStream = crypt.decryptFile(inputStream);
        }

        // Получаем папку
        File folder = new File(getFilesDir() + "/message/" + userId + "/" + mode + "/");
        boolean status = folder.exists();

        if (!status) {
            status = folder.mkdirs();
        }

        // Files land in message/<userId>/<mode>/ under app storage, where mode is "image" or
        // "audio".
        fileName = folder + "/" + fileName;

        // Stops a name from the link from leaving the folder.
        checkInsideFolder(folder, fileName);

        File file = new File(fileName);

        // An existing file of the same name is replaced.
        if (file.exists() && !file.isDirectory()) {
            file.delete();
        }

        FileOutputStream outputStream = new FileOutputStream(fileName);

        // Переносим данные в потоках
        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }

        inputStream.close();
        outputStream.close();

        // Для отображения звуковой дорожки или для просмотра картинки
        return fileName;
    }

    /**
     * Получаем изображение
     *
     * @param data   данные о месте сохранения изображения
     * @param result путь к сохранённому файлу
     */
    public void getDialogMediaDownloadSaveResult(Object[] data, Object result) {
        // A null result, such as from a failed worker, becomes "" and nothing is shown.
        String destinationImage = result == null ? "" : (String) result;
        String mode = (String) data[5];
        // For audio the id points to the play button, which completion resets.
        ImageView image = findViewById(Integer.parseInt((String) data[3]));

        if (!destinationImage.equals("") && image != null) {
            if (mode.equals("image")) {
                File file = new File(destinationImage);

                if (file.exists()) {
                    // Уменьшаем изображение до ширины 512px
                    final Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                    final int width = 512;
                    // Scales to 512 px wide keeping the ratio: 2048 by 1536 gives ratio 1.333 and
                    // 384 px height.
                    float aspectRatio = myBitmap.getWidth() /
                            (float) myBitmap.getHeight();

                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(myBitmap, width,
                            Math.round(width / aspectRatio), true);

                    RoundedBitmapDrawable imageSender = RoundedBitmapDrawableFactory.create(resources,
                            resizedBitmap);

                    // Corner radius 10 px for previews.
                    imageSender.setCornerRadius(10.0f);
                    imageSender.setAntiAlias(true);

                    image.setImageDrawable(imageSender);
                }
            } else {
                try {
                    // A new player per play; myMediaPlayer stays set after completion, so the next
                    // tap on any play button takes the stop branch.
                    myMediaPlayer = new MediaPlayer();

                    myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer myMediaPlayer) {
                            image.setImageResource(R.drawable.player_play);
                        }
                    });

                    File file = new File(destinationImage);

                    InputStream mediaIn = new FileInputStream(file);

                    myMediaPlayer.setDataSource(this, Uri.fromFile(file));

                    mediaIn.close();

                    // prepare is synchronous; the file is local, so playback starts at once.
                    myMediaPlayer.prepare();
                    myMediaPlayer.start();
                } catch (IOException e) {
                    Utility.setException(e);
                }
            }
        }
    }

    /**
     * Сохраняем сообщение
     *
     * @param data данные сообщения
     */
    public void saveMessage(LinkedHashMap<String, String> data) {
        // Only file messages get a callback, which moves their folder to the new row id.
        String callback = data.get("type").equals("file") ? "saveMessageId" : null;

        Database.insert(this, "message").data(new HashMap<String, String>() {{
            put("sender", data.get("sender"));
            put("recipient", data.get("recipient"));
            put("recipients", "");
            put("data", "");
            put("created", Utility.getTimestamp());
            put("type", data.get("type"));
            put("length", "0");
            put("content", data.get("content"));
        }}).execute(callback, null, null);
    }

    public void saveMessageId(Object result, Object[] args) {
        // The insert result is the new row id.
        final String messageId = String.valueOf(result);

        // Reads back the id and content path to rename the folder.
        Database.select(this, "message").data(new HashMap<String, String>() {{
            put("0", "_id");
            put("1", "content");
        }}).where("_id = ?", new String[]{messageId}).execute("saveMessageIdResult", null,
                null);
    }

    public void saveMessageIdResult(Object row, Object[] args) {
        LinkedHashMap<String, String> rowMap = ((LinkedHashMap<String, LinkedHashMap<String, String>>)
                row).get(0);
        String messageId = rowMap.get("_id");
        String folder = "/" + messageId + "/";
        String oldLink = rowMap.get("content");
        // For example, ".../message/5/-/a.jpg" with id 42 becomes ".../message/5/42/a.jpg".
        String newLink = oldLink.replace("/-/", folder);

        // Переименуем каталог
        String oldFolder = oldLink.substring(0, oldLink.lastIndexOf("/-/") + 3);
        File old = new File(oldFolder);

        // The whole "-" folder is renamed to the id folder, and the row then stores the new path.
        old.renameTo(new File(oldFolder.replace("/-/", folder)));

        Database.update(this, "message").data(new HashMap<String, String>() {{
            put("content", newLink);
        }}).where("_id = ?", new String[]{messageId}).execute(null, null, null);
    }

    /*
     * Установка периодического обновления данных чата, обновление диалога
     */
    private void setUpdateDialog() {
        // Also stops the list poll, so only the dialog poll runs.
        stopTimers();

        timerDialog = new Timer();

        timerDialog.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // dialogId is read on each tick, so the poll follows the dialog that is open at
                // that moment.
                String custom = "&recipient=" + dialogId;

                runOnUiThread(() -> sendRest("update_dialog", custom, false));
            }
        }, periodUpdateDialog, periodUpdateDialog);
    }

    /**
     * Вывод новых сообщений в диалоге
     *
     * @param dataUpdate Новые сообщения диалога
     */
    private void updateDialog(String dataUpdate) {
        try {
            JSONObject json = new JSONObject(dataUpdate);

            String recipient = json.getString("id");


            // Replies for another conversation are ignored.
            if (dialogId.equals(recipient)) {
                JSONObject dataNew = json.getJSONObject("messages");
                String dataMode = json.getString("mode");
                // Compared with the size of the fresh set to notice added or removed messages.
                int messageCount = layoutMessages.getChildCount();

                // Определяем id последнего сообщения
                int messageId = 0;
                int messageNewCount = dataNew.length();

                if (messageNewCount != 0) {
                    JSONArray names = dataNew.names();

                    Objects.requireNonNull(names);

                    // The last key of the reply gives the id compared with lastMessageId.
                    JSONObject message = new JSONObject(dataNew.get(names.getString(messageNewCount - 1)).toString());

                    messageId = Integer.parseInt(message.getString("id"));
                }

                // Re-render when an unread message was seen and this is not an unread-only reply,
                // when the counts differ, or when the last id changed.
                if ((updateDialog && !dataMode.equals("unread")) || (messageCount != dataNew.length()) ||
                        lastMessageId != messageId) {
                    updateDialog = false;

                    // The whole list is rebuilt, not appended.
                    layoutMessages.removeAllViews();
                    renderMessages(json);

                    // Показываем в самом конце
                    dialogs.post(() -> dialogs.fullScroll(ScrollView.FOCUS_DOWN));
                }
            }
        } catch (JSONException e) {
            Utility.setException(e);
            showError();
        }
    }

    /**
     * Поиск друзей
     */
    private void getSearch() {
        // Clears screen flags and timers, then sets isSearch so the search reply is shown.
        stopOperations();

        isSearch = true;

        LinearLayout layoutSearch = new LinearLayout(this);

        layoutSearch.setOrientation(LinearLayout.VERTICAL);
        layoutSearch.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.getWidthPercent(80), -2);

        param.setMargins(0, utility.toPxDp(3), 0, utility.toPxDp(3));

        GradientDrawable gradientDrawableDialogs = new GradientDrawable();

        gradientDrawableDialogs.setColor(Color.WHITE);
        gradientDrawableDialogs.setCornerRadius(20);

        final TextView title = new TextView(this);

        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(resources.getString(R.string.titleSearch));

        final EditText search = new EditText(this);

        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setText(searchStore);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        search.setHint(resources.getString(R.string.searchPlaceholder));
        search.setLayoutParams(param);
        search.setBackground(gradientDrawableDialogs);

        final EditText searchCity = new EditText(this);

        searchCity.setInputType(InputType.TYPE_CLASS_TEXT);
        searchCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        searchCity.setHint(resources.getString(R.string.city));
        searchCity.setLayoutParams(param);
        searchCity.setText(searchCityStore);
        searchCity.setBackground(gradientDrawableDialogs);

        final Spinner searchGender = new Spinner(this);

        searchGender.setPadding(0, 0, 0, 0);
        searchGender.setLayoutParams(param);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(Am.this, R.layout.spinner_item,
                utility.getGenderList());

        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        searchGender.setAdapter(arrayAdapter);

        if (!searchGenderStore.equals("")) {
            // The stored label is found again by its position in the adapter.
            searchGender.setSelection(arrayAdapter.getPosition(searchGenderStore));
        }

        final Button searchButton = new Button(this);

        searchButton.setLayoutParams(param);
        searchButton.setText(resources.getString(R.string.find));
        searchButton.setPadding(0, 0, 0, 0);
        searchButton.setBackground(gradientDrawableDialogs);
        searchButton.setOnClickListener(view -> {
            String searchString = search.getText().toString().trim();
            String cityString = searchCity.getText().toString().trim();
            String genderString = searchGender.getSelectedItem().toString();

            // The label becomes the server code; an empty code means no gender filter, so the
            // cache is cleared too.
            genderString = utility.transformGender(genderString, true);
            searchStore = searchString;
            searchCityStore = cityString;
            searchGenderStore = genderString.equals("") ? "" : searchGender.getSelectedItem().toString();

            String custom = "";

            custom += "&search=" + searchString;
            custom += "&city=" + cityString;
            custom += "&gender=" + genderString;

            // The reply goes to showSearch while isSearch is set.
            sendRest("search", custom, true);
        });

        layoutSearch.addView(title);
        layoutSearch.addView(search);
        layoutSearch.addView(searchCity);
        layoutSearch.addView(searchGender);
        layoutSearch.addView(searchButton);

        layoutContent.removeAllViews();
        layoutContent.addView(layoutSearch);
    }

    /**
     * Вывод результатов поиска
     *
     * @param searchData Данные поиска
     */
    private void showSearch(String searchData) {
        try {
            // Выводим форму поиска
            getSearch();

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.getWidthPercent(80), -2);

            param.setMargins(0, utility.toPxDp(20), 0, 0);

            LinearLayout searchResults = new LinearLayout(this);

            searchResults.setOrientation(LinearLayout.VERTICAL);
            searchResults.setGravity(Gravity.CENTER);

            JSONObject json = new JSONObject(searchData);

            if (json.length() != 0) {
                // Обрабатываем результаты
                for (int i = 0; i < json.length(); i++) {
                    JSONArray names = json.names();
                    Objects.requireNonNull(names);
                    JSONObject dialog = new JSONObject(json.get(names.getString(i)).toString());
                    String dialogId = dialog.getString("id");
                    String dialogName = dialog.getString("name");

                    final TextView searchResult = new TextView(this);

                    searchResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    searchResult.setText(Utility.getSpanned(dialogName));
                    // Tapping a result opens a one-line message form for that user.
                    searchResult.setOnClickListener(view -> getSearchWrite(dialogId, dialogName));
                    searchResult.setPadding(utility.toPxDp(3), 0, utility.toPxDp(3), 0);

                    GradientDrawable gradientDrawableDialogs = new GradientDrawable();

                    gradientDrawableDialogs.setColor(Color.WHITE);
                    gradientDrawableDialogs.setCornerRadius(20);

                    searchResult.setBackground(gradientDrawableDialogs);

                    searchResults.addView(searchResult);
                }
            } else {
                searchResults.addView(utility.getTextView(resources.getString(R.string.noData)));
            }

            final ScrollView searchResultsWrapFinal = new ScrollView(this);

            searchResultsWrapFinal.fullScroll(ScrollView.FOCUS_UP);
            searchResultsWrapFinal.addView(searchResults);
            searchResultsWrapFinal.setLayoutParams(param);
            layoutContent.addView(searchResultsWrapFinal);
        } catch (JSONException e) {
            Utility.setException(e);
            showError();
        }
    }

    /**
     * Написать сообщение пользователю
     *
     * @param searchId   Идентификатор отвечающего
     * @param searchName Имя отвечающего
     */
    private void getSearchWrite(String searchId, String searchName) {
        final GradientDrawable gradientDrawableText = new GradientDrawable();

        gradientDrawableText.setColor(Color.WHITE);
        gradientDrawableText.setCornerRadius(20);

        final TextView searchTitle = new TextView(this);

        searchTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        searchTitle.setGravity(Gravity.CENTER);
        searchTitle.setTypeface(searchTitle.getTypeface(), Typeface.BOLD);
        searchTitle.setText(searchName);

        LinearLayout layoutWriteAll = new LinearLayout(this);

        layoutWriteAll.setOrientation(LinearLayout.HORIZONTAL);
        layoutWriteAll.setGravity(Gravity.CENTER_VERTICAL);
        layoutWriteAll.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, -2, 6.5f);

        param.setMargins(utility.toPxDp(10), 0, 0, 0);

        final EditText messageData = new EditText(this);

        messageData.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageData.setHint(resources.getString(R.string.message));
        messageData.setLayoutParams(param);
        messageData.setBackground(gradientDrawableText);

        final Button messageDataSubmit = new Button(this);

        messageDataSubmit.setText(">");
        messageDataSubmit.setBackgroundColor(Color.parseColor("#fefefe"));
        messageDataSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        messageDataSubmit.setTextColor(Color.parseColor("#cccccc"));
        messageDataSubmit.setBackground(null);
        messageDataSubmit.setGravity(Gravity.BOTTOM);
        messageDataSubmit.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        messageDataSubmit.setOnClickListener(view -> {
            // Убираем пробелы с краев
            String messageDataTemp = messageData.getText().toString().trim();

            // Empty messages are ignored.
            if (messageDataTemp.length() >= 1) {
                messageDataTemp = Utility.stripHtml(messageDataTemp);

                // Очищаем кэш формы поиска
                searchStore = "";
                searchCityStore = "";
                // The cache is cleared so the next search starts blank.
                searchGenderStore = "";

                // The message is sent from prepareCryptResult once the shared key is ready.
                prepareCrypt(searchId);

                bufferData = new SearchWriteRequest(messageDataTemp, searchId);
            }
        });

        layoutWriteAll.addView(messageData);
        layoutWriteAll.addView(messageDataSubmit);

        layoutContent.removeAllViews();
        layoutContent.addView(searchTitle);
        layoutContent.addView(layoutWriteAll);
    }

    /**
     * Отправка сообщения пользователю и переход к списку диалогов
     */
    private void getSearchWriteSend() {
        // Values are copied now because prepareCryptResult clears bufferData right after this
        // returns.
        final String messageText = bufferData.get("messageText");
        final String talkerId = bufferData.get("talkerId");

        // Задержка перед отправкой в 500 милисекунд
        new Handler().postDelayed(() -> {
            // Encrypts after 500 ms with whatever key cryptDialog then holds.
            String text = cryptDialog.encrypt(messageText);
            String custom = "";

            custom += "&recipient=" + talkerId;
            custom += "&message=" + text;
            custom += "&secure=crypt";

            sendRest("send_message", custom, false);

            // Stores the sent ciphertext locally through TalkerMessage.
            saveMessage(new TalkerMessage(this, talkerId, text));

            // Переходим к списку диалогов
            isSearch = false;
            // Flags are set so the following get_dialogs reply renders the list.
            isDialogs = true;

            // Задержка в 500 милисекунд
            new Handler().postDelayed(() -> sendRest("get_dialogs", "", true), 500);
        }, 500);
    }

    /**
     * Получение фото друга
     *
     * @param target       ImageView контейнер для изображения, на которое можно щелкнуть
     * @param link         Источник изображения
     * @param targetSender Цель для установки изображения
     */
    public void getPhoto(ImageView target, String link, String targetSender) {
        // The target decides in setPhotoRestResult where the bitmap goes.
        Object[] arguments = new Object[]{target, link, targetSender};

        asyncPhoto = new Async<>(this);

        asyncPhoto.execute("sendPhotoRest", "setPhotoRestResult", arguments);
    }

    /**
     * Загрузка фото по ссылке
     *
     * @param data указание места для картинки
     * @return Готовое изображение
     */
    public Bitmap sendPhotoRest(Object[] data) {
        Bitmap result;

        String link = (String) data[1];

        try {
            // Runs in the background; any failure yields null.
            result = BitmapFactory.decodeStream(new URL(link).openStream());
        } catch (Exception e) {
            Utility.setException(e);

            result = null;
        }

        return result;
    }

    /**
     * Установка фото друга
     *
     * @param data  указание места для картинки
     * @param image Готовое изображение
     */
    public void setPhotoRestResult(Object[] data, Object image) {
        Bitmap bitmap = (Bitmap) image;

        // "userPhoto" stores the bitmap, "none" rounds it into the given view, "sender" caches it
        // by dialogId.
        switch ((String) data[2]) {
            case "userPhoto":
                userPhoto = bitmap;
                break;
            case "none":
                ImageView container = (ImageView) data[0];
                RoundedBitmapDrawable imageSender = RoundedBitmapDrawableFactory.create(resources, bitmap);

                imageSender.setCircular(true);
                imageSender.setAntiAlias(true);

                container.setImageDrawable(imageSender);
                container.setBackgroundResource(R.drawable.oval);
                break;
            case "sender":
                // Stored under the dialogId current when the result arrives.
                if (senderPhotoData.isEmpty()) {
                    senderPhotoData = new HashMap<String, Bitmap>() {{
                        put(dialogId, bitmap);
                    }};
                } else {
                    senderPhotoData.put(dialogId, bitmap);
                }
                break;
        }

        asyncPhoto = null;
    }

    /**
     * Переходим на страницу пользователя
     */
    private void getProfile() {
        // get_profile replies are shown without a screen flag, so one arriving later still opens
        // the profile.
        stopOperations();

        sendRest("get_profile", "", true);
    }

    /**
     * Вывод списка статусов для выбора
     */
    private void setStatuses() {
        final TextView title = new TextView(this);

        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(resources.getString(R.string.statusChange));

        layoutContent.removeAllViews();
        layoutContent.addView(title);

        final ScrollView statusesListMain = new ScrollView(this);

        LinearLayout statusesList = new LinearLayout(this);

        statusesList.setOrientation(LinearLayout.VERTICAL);
        statusesList.setGravity(Gravity.CENTER);

        GradientDrawable gradientDrawableStatus = new GradientDrawable();

        gradientDrawableStatus.setColor(Color.WHITE);
        gradientDrawableStatus.setCornerRadius(20);

        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(-1, utility.toPxDp(30));

        param2.setMargins(utility.toPxDp(5), utility.toPxDp(2), utility.toPxDp(5), utility.toPxDp(2));

        LinearLayout.LayoutParams paramImage = new LinearLayout.LayoutParams(utility.toPxDp(30),
                utility.toPxDp(30));

        paramImage.setMargins(utility.toPxDp(5), utility.toPxDp(2), utility.toPxDp(5), utility.toPxDp(2));

        // One row per status in insertion order of statusesData.
        for (Map.Entry<String, String> status : statusesData.entrySet()) {
            String key = status.getKey();
            String value = status.getValue();

            final TextView statusImage = new TextView(this);

            @SuppressLint("DiscouragedApi")
            int resId = getResources().getIdentifier("com.example.am:drawable/status" + key, null, null);

            statusImage.setLayoutParams(paramImage);
            statusImage.setBackgroundResource(resId);
            final TextView statusText = new TextView(this);

            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            statusText.setText(value);

            LinearLayout statusesImageWrap = new LinearLayout(this);

            statusesImageWrap.setGravity(Gravity.CENTER_VERTICAL);
            statusesImageWrap.setBackground(gradientDrawableStatus);
            statusesImageWrap.addView(statusImage);
            statusesImageWrap.addView(statusText);
            statusesImageWrap.setLayoutParams(param2);
            // Choosing a status saves it and reloads the profile after 500 ms.
            statusesImageWrap.setOnClickListener(view -> {
                userStatusStore = key;

                sendRest("save_profile_status", "&status=" + userStatusStore, false);

                utility.showToast(resources.getString(R.string.success));

                // Задержка в 500 милисекунд для обновления страницы
                new Handler().postDelayed(this::getProfile, 500);
            });

            statusesList.addView(statusesImageWrap);
        }

        statusesListMain.addView(statusesList);

        layoutContent.addView(statusesListMain);
    }

    /**
     * Вывод профиля пользователя
     *
     * @param dataProfile Сообщение сервера
     */
    private void showProfile(String dataProfile) {
        try {
            JSONObject json = new JSONObject(dataProfile);

            final String idDatabase = json.getString("login_id");
            String name = json.getString("name");
            final String photo = json.getString("photo");
            // false turns the server code into the label the spinner shows.
            String gender = utility.transformGender(json.getString("gender"), false);
            String dateBirth = json.getString("date_birth");
            String city = json.getString("city");
            userStatusStore = json.getString("status");

            GradientDrawable gradientDrawable = new GradientDrawable();

            gradientDrawable.setColor(Color.WHITE);
            gradientDrawable.setCornerRadius(20);

            LinearLayout.LayoutParams paramUserPhotoContainer = new LinearLayout.LayoutParams(utility.toPxDp(130),
                    utility.toPxDp(130));

            paramUserPhotoContainer.setMargins(utility.toPxDp(5), utility.toPxDp(5), 0, utility.toPxDp(10));

            userPhotoContainer = new ImageView(this);

            userPhotoContainer.setLayoutParams(paramUserPhotoContainer);
            // The cached bitmap shows first; getPhoto replaces it when the download ends.
            userPhotoContainer.setImageBitmap(userPhoto);
            getPhoto(userPhotoContainer, photo, "none");
            userPhotoContainer.setOnClickListener(view -> getProfilePhoto());

            GradientDrawable gradientDrawableStatus = new GradientDrawable();

            gradientDrawableStatus.setColor(Color.WHITE);
            gradientDrawableStatus.setCornerRadius(20);

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(-2, utility.toPxDp(35));
            param1.setMargins(utility.toPxDp(5), utility.toPxDp(2), utility.toPxDp(5), utility.toPxDp(2));

            LinearLayout statusesWrap = new LinearLayout(this);

            statusesWrap.setGravity(Gravity.CENTER);
            statusesWrap.setBackground(gradientDrawableStatus);
            statusesWrap.setLayoutParams(param1);

            // No status yet shows an invitation to choose one.
            if (userStatusStore.equals("")) {
                final TextView statusChange = new TextView(this);

                statusChange.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                statusChange.setText(resources.getString(R.string.statusChange));
                statusChange.setGravity(Gravity.CENTER);
                statusChange.setPadding(utility.toPxDp(5), 0, utility.toPxDp(5), 0);

                statusesWrap.addView(statusChange);
                statusesWrap.setOnClickListener(view -> setStatuses());
            } else {
                LinearLayout.LayoutParams paramImage = new LinearLayout.LayoutParams(utility.toPxDp(30),
                        utility.toPxDp(30));

                paramImage.setMargins(utility.toPxDp(5), utility.toPxDp(2), utility.toPxDp(5), utility.toPxDp(2));

                final TextView statusImage = new TextView(this);

                @SuppressLint("DiscouragedApi")
                int resId = getResources().getIdentifier("com.example.am:drawable/status" + userStatusStore,
                        null, null);

                statusImage.setLayoutParams(paramImage);
                statusImage.setBackgroundResource(resId);
                final TextView statusText = new TextView(this);

                statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                statusText.setText(statusesData.get(userStatusStore));
                statusText.setPadding(utility.toPxDp(5), 0, utility.toPxDp(5), 0);
                statusText.setGravity(Gravity.CENTER);

                statusesWrap.addView(statusImage);
                statusesWrap.addView(statusText);
                statusesWrap.setOnClickListener(view -> setStatuses());
            }

            final TextView login = new TextView(this);

            login.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            login.setText(idDatabase);
            login.setTextColor(Color.BLACK);
            login.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.getWidthPercent(80), -2);

            param.setMargins(0, utility.toPxDp(3), 0, utility.toPxDp(3));

            final EditText nameEditText = new EditText(this);

            nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            nameEditText.setText(name);
            nameEditText.setHint(resources.getString(R.string.name));
            nameEditText.setLayoutParams(param);
            nameEditText.setBackground(gradientDrawable);

            Calendar myCalendar = Calendar.getInstance();

            final EditText dateEditText = new EditText(this);

            dateEditText.setLayoutParams(param);
            dateEditText.setHint(resources.getString(R.string.dateBirth));
            // Not focusable, so the keyboard never opens; the text comes from the date picker.
            dateEditText.setFocusable(false);
            dateEditText.setText(dateBirth);
            dateEditText.setBackground(gradientDrawable);

            DatePickerDialog.OnDateSetListener dateEditListener = (view, year, month, day) -> {
                // Picker months are 0-based, as Calendar.MONTH expects.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);

                String myFormat = "dd.MM.yyyy";
                // Saved as dd.MM.yyyy.
                SimpleDateFormat simpleDateFormat =
                        new SimpleDateFormat(myFormat, new Locale("ru"));

                dateEditText.setText(simpleDateFormat.format(myCalendar.getTime()));
            };

            dateEditText.setOnClickListener(view -> new DatePickerDialog(this, dateEditListener,
                    myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show());

            final EditText cityEditText = new EditText(this);

            cityEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            cityEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            cityEditText.setHint(resources.getString(R.string.city));
            cityEditText.setLayoutParams(param);
            cityEditText.setText(city);
            cityEditText.setBackground(gradientDrawable);

            final Spinner genderSpinner = new Spinner(this);

            genderSpinner.setPadding(0, 0, 0, 0);
            genderSpinner.setLayoutParams(param);

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(Am.this, R.layout.spinner_item,
                    utility.getGenderList());

            arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            genderSpinner.setAdapter(arrayAdapter);

            // The label is found again by its position in the adapter.
            if (!gender.equals("")) {
                genderSpinner.setSelection(arrayAdapter.getPosition(gender));
            }

            final EditText passwordEditText = new EditText(this);

            passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            passwordEditText.setHint(resources.getString(R.string.passwordNew));
            passwordEditText.setLayoutParams(param);
            passwordEditText.setBackground(gradientDrawable);

            final EditText passwordOldEditText = new EditText(this);

            passwordOldEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            passwordOldEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            passwordOldEditText.setHint(resources.getString(R.string.passwordOld));
            passwordOldEditText.setLayoutParams(param);
            passwordOldEditText.setBackground(gradientDrawable);

            final Button submitButton = new Button(this);

            submitButton.setLayoutParams(param);
            submitButton.setText(resources.getString(R.string.save));
            submitButton.setPadding(0, 0, 0, 0);
            submitButton.setBackground(gradientDrawable);
            // The listener calls onProfileSaveClick with these views.
            submitButton.setOnClickListener(new ProfileSaveClickListener(this, nameEditText, passwordEditText,
                    passwordOldEditText, dateEditText, cityEditText, genderSpinner));

            final ScrollView profileWrap = new ScrollView(this);

            LinearLayout profile = new LinearLayout(this);

            profile.setOrientation(LinearLayout.VERTICAL);
            profile.setGravity(Gravity.CENTER);
            profile.addView(userPhotoContainer);
            profile.addView(statusesWrap);
            profile.addView(login);
            profile.addView(nameEditText);
            profile.addView(dateEditText);
            profile.addView(cityEditText);
            profile.addView(genderSpinner);
            profile.addView(passwordEditText);
            profile.addView(passwordOldEditText);
            profile.addView(submitButton);
            profileWrap.addView(profile);

            layoutContent.removeAllViews();
            layoutContent.addView(profileWrap);
        } catch (JSONException e) {
            Utility.setException(e);
        }
    }

    /**
     * Сохранение профиля по кнопке
     */
    public void onProfileSaveClick(EditText nameEditText, EditText passwordEditText,
                                   EditText passwordOldEditText, EditText dateEditText,
                                   EditText cityEditText, Spinner genderSpinner, View view) {
        String name = nameEditText.getText().toString();
        String passwordNew = passwordEditText.getText().toString();
        String passwordOld = passwordOldEditText.getText().toString();
        String dateBirthString = dateEditText.getText().toString();
        String cityString = cityEditText.getText().toString();
        String gender = genderSpinner.getSelectedItem().toString();

        String tokenCipher = "";

        gender = utility.transformGender(gender, true);

        // A new password of 6 characters or more re-encrypts the session token with it, sent as
        // token_cipher; a shorter one sends an empty cipher.
        if (passwordEditText.getText().length() > 5) {
            Crypt base = new Crypt(this, "AES");

            base.setKeys(new Object[]{Utility.base64Encode(passwordNew.getBytes(), ""), ""});

            // Шифруем временный токен сессии новым паролем
            tokenCipher = settings.get("restToken");
            tokenCipher = tokenCipher == null ? "" : tokenCipher;
            tokenCipher = base.encrypt(tokenCipher);
        }

        // Пароли шифруем публичным ключом сервера
        Crypt aut = new Crypt(this, "RSA");

        // Both passwords are encrypted with the server key, even when empty.
        aut.setKeys(new Object[]{"", serverKey});

        String custom = "";

        custom += "&name=" + name;
        custom += "&password=" + aut.encrypt(passwordNew);
        custom += "&password_old=" + aut.encrypt(passwordOld);
        custom += "&date_birth=" + dateBirthString;
        custom += "&city=" + cityString;
        custom += "&gender=" + gender;
        custom += "&token_cipher=" + tokenCipher;

        // save_profile is a saving request; its reply goes to saveProfile.
        sendRest("save_profile", custom, false);

        new Handler().postDelayed(() -> {
            // Очищаем поля паролей
            passwordEditText.setText("");
            // Clears both password fields one second after save.
            passwordOldEditText.setText("");
        }, 1000);
    }

    /**
     * Обработка сохранения учетных данных
     *
     * @param dataSave Сообщение сервера
     */
    public void saveProfile(String dataSave) {
        try {
            JSONObject json = new JSONObject(dataSave);

            // Обновляем зашифрованный токен
            if (json.getString("response").equals("1")) {
                // "1" means saved; the reply then carries the new token cipher and profile values.
                utility.showToast(resources.getString(R.string.success));

                final String tokenCipher = json.getString("token");

                // The stored cipher follows the new password so later requests use the right
                // token.
                settings = utility.setSettings(new HashMap<String, String>() {{
                    put("restTokenCipher", tokenCipher);
                }});

                // Обновляем информацию в базе данных
                Database.update(this, "user").data(new HashMap<String, String>() {{
                    // The local user row mirrors the saved profile.
                    put("password", json.getString("password"));
                    put("name", json.getString("name"));
                    put("date_birth", json.getString("date_birth"));
                    put("city", json.getString("city"));
                    put("gender", json.getString("gender"));
                }}).where("_id = ?", new String[]{userId}).execute(null, null, null);
            } else {
                // Any other response shows the required-fields message.
                utility.showToast(resources.getString(R.string.required));
            }
        } catch (JSONException e) {
            Utility.setException(e);
        }
    }

    /**
     * Получение фото пользователя
     */
    public void getProfilePhoto() {
        String[] p1 = {Manifest.permission.READ_EXTERNAL_STORAGE};

        // Without permission the picker opens after a grant through onRequestPermissionsResult.
        if (utility.checkPermission(p1, FILE_SELECT_PHOTO)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(Intent.createChooser(intent,
                    resources.getString(R.string.selectFiles)), FILE_SELECT_PHOTO);
        }
    }

    /**
     * Передаем на сервер файл фото пользователя
     *
     * @param data Данные путей доступа к файлу
     */
    public void uploadUserPhotoIntent(Intent data) {
        Uri uri = data.getData();

        String fileName = utility.getFileName(uri);
        String extension = getFileExt(fileName);

        // Only jpg, jpeg, png and gif files are uploaded; others show an error.
        if (checkIsImage(extension)) {
            Object[] arguments = new Object[]{uri};

            asyncPhoto = new Async<>(this);
            asyncPhoto.execute("uploadUserPhoto", "uploadUserPhotoResult", arguments);
        } else {
            utility.showToast(resources.getString(R.string.error));
        }
    }

    /**
     * @param data данные для отправки на сервер
     * @return Ответ сервера
     */
    public String uploadUserPhoto(Object[] data) {
        // Runs as an Async worker; the reply is the new photo link, or "" on failure.
        String result = "";

        try {
            RequestMulti multi = new RequestMulti(settings.get("restUrl"), settings.get("restEncoding"));

            multi.addFormField("version_code", settings.get("versionCode"));
            multi.addFormField("key", settings.get("restKey"));
            multi.addFormField("module", settings.get("restModule"));
            multi.addFormField(settings.get("restSessionName"), settings.get("restSessionId"));
            multi.addFormField("token", settings.get("restTokenCipher"));
            multi.addFormField("method", "upload_photo");

            Uri uri = (Uri) data[0];

            // Streams the picked file as the photo part.
            multi.addFilePart("photo", getContentResolver().openInputStream(uri), utility.getFileName(uri));

            result = multi.finish();
        } catch (Exception e) {
            Utility.setException(e);
        }

        return result;
    }

    /**
     * Ответ по загрузке фото на сервер
     *
     * @param result результат
     */
    public void uploadUserPhotoResult(Object[] data, Object result) {
        String link = (String) result;

        // A non-empty link is loaded into the current profile photo view.
        if (!link.equals("")) {
            getPhoto(userPhotoContainer, link, "none");
        } else {
            utility.showToast(resources.getString(R.string.error));
        }
    }

    /**
     * Открывает настройки пользователя для приложения
     */
    private void getSettings() {
        stopOperations();

        final GradientDrawable gradientDrawableSettings = new GradientDrawable();

        gradientDrawableSettings.setColor(Color.WHITE);
        gradientDrawableSettings.setCornerRadius(20);

        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.getWidthPercent(80), -2);
        param.setMargins(0, utility.toPxDp(3), 0, utility.toPxDp(3));

        TextView title = new TextView(this);

        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(resources.getString(R.string.titleSettings));

        final EditText applicationPassword = new EditText(this);

        applicationPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        applicationPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        applicationPassword.setHint(resources.getString(R.string.applicationPassword));
        applicationPassword.setLayoutParams(param);
        // Shows the plain password kept in memory.
        applicationPassword.setText(applicationPasswordStore);
        applicationPassword.setBackground(gradientDrawableSettings);

        final EditText urlData = new EditText(this);

        urlData.setInputType(InputType.TYPE_CLASS_TEXT);
        urlData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        urlData.setHint(resources.getString(R.string.serverUrl));
        urlData.setLayoutParams(param);
        // Shows an empty field while the default URL is in use.
        urlData.setText(Objects.equals(settings.get("restUrl"), restUrl) ? "" : settings.get("restUrl"));
        urlData.setBackground(gradientDrawableSettings);

        final EditText notificationTime = new EditText(this);

        notificationTime.setInputType(InputType.TYPE_CLASS_NUMBER);
        notificationTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        notificationTime.setHint(resources.getString(R.string.notificationPeriodSettings));
        notificationTime.setLayoutParams(param);
        String notificationPeriod = settings.get("notificationPeriod");
        Objects.requireNonNull(notificationPeriod);
        // Stored in milliseconds, shown in seconds: 60000 shows as 60.
        notificationTime.setText(String.valueOf(Integer.parseInt(notificationPeriod) / 1000));
        notificationTime.setBackground(gradientDrawableSettings);

        Button submitButton = new Button(this);

        submitButton.setText(resources.getString(R.string.save));
        submitButton.setPadding(0, 0, 0, 0);
        submitButton.setBackground(gradientDrawableSettings);
        submitButton.setLayoutParams(param);
        submitButton.setOnClickListener(view -> {
            String urlDataTemp = urlData.getText().toString().trim();
            String notificationTimeTemp = notificationTime.getText().toString();
            String applicationPasswordTemp = applicationPassword.getText().toString();

            // AND binds before OR: a URL of 1 or 2 characters or an empty period is rejected,
            // while an empty URL is allowed.
            if (urlDataTemp.length() != 0 && urlDataTemp.length() <= 2 || notificationTimeTemp.length() <= 0) {
                utility.showToast(resources.getString(R.string.required));
            } else {
                // The plain password is kept for the unlock check and the form.
                applicationPasswordStore = applicationPasswordTemp;
                applicationPasswordTemp = "";

                // Включены ли настройки защиты приложения паролем
                if (!applicationPasswordStore.equals("")) {
                    Crypt base = new Crypt(this, "AES");

                    // The password is its own key, the form the unlock screen checks.
                    base.setKeys(new Object[]{Utility.base64Encode(applicationPasswordStore.getBytes(), ""), ""});
                    applicationPasswordTemp = base.encrypt(applicationPasswordStore);
                } else {
                    // An empty password stores the no-password value.
                    applicationPasswordTemp = resources.getString(R.string.baseNumPlus);
                }

                // SettingsValues builds the map of the changed settings.
                settings = utility.setSettings(new SettingsValues(this, applicationPasswordTemp, urlDataTemp,
                        notificationTimeTemp));

                utility.showToast(resources.getString(R.string.success));
            }
        });

        layoutContent.removeAllViews();
        layoutContent.addView(title);
        layoutContent.addView(applicationPassword);
        layoutContent.addView(urlData);
        layoutContent.addView(notificationTime);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        String packageName = getPackageName();

        // The battery entry appears only on API 23 and later and only while the app is still
        // optimized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            TextView battery = new TextView(this);

            battery.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            battery.setGravity(Gravity.CENTER);
            battery.setText(resources.getString(R.string.batterySafe));
            battery.setBackground(gradientDrawableSettings);
            battery.setLayoutParams(param);
            battery.setOnClickListener(view -> {
                // Checked again on tap, since the state may have changed.
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    Intent intent = new Intent();

                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + packageName));

                    startActivity(intent);
                }
            });

            layoutContent.addView(battery);
        }

        layoutContent.addView(submitButton);
    }

    /**
     * Информация о приложении и лицензионное соглашении соответствующей версии
     */
    private void getInfo() {
        stopOperations();

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(utility.toPxDp(110),
                utility.toPxDp(110));

        param.setMargins(0, 0, 0, utility.toPxDp(10));

        TextView logo = new TextView(this);

        logo.setLayoutParams(param);
        logo.setBackgroundResource(R.drawable.logo);

        // The year comes from the device clock.
        final String copyright = "(c) " + Calendar.getInstance().get(Calendar.YEAR);

        final TextView copyrightText = new TextView(this);

        copyrightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        copyrightText.setGravity(Gravity.CENTER);
        copyrightText.setText(copyright);

        TextView slogan = new TextView(this);

        slogan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        slogan.setGravity(Gravity.CENTER);
        slogan.setText(resources.getString(R.string.aboutSlogan));

        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(-2, -2);

        param2.setMargins(0, utility.toPxDp(15), 0, utility.toPxDp(15));

        TextView agreement = new TextView(this);

        agreement.setLayoutParams(param2);
        agreement.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        agreement.setGravity(Gravity.CENTER);
        agreement.setText(resources.getString(R.string.agreement));
        agreement.setPaintFlags(agreement.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        agreement.setOnClickListener(view -> {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setTitle(resources.getString(R.string.agreementSubmit));
            adb.setMessage(Utility.getSpanned(userAgreement + "\n\n\n---------\n\n\n" + userAgreementPrivacy));
            adb.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            });
            adb.show();
        });

        TextView version = new TextView(this);

        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        version.setGravity(Gravity.CENTER);
        // Version name and code from the build.
        version.setText(resources.getString(R.string.versionCode) + ": " + BuildConfig.VERSION_NAME +
                " (" + versionCode + ")");

        layoutContent.removeAllViews();
        layoutContent.addView(logo);
        layoutContent.addView(copyrightText);
        layoutContent.addView(slogan);
        layoutContent.addView(agreement);
        layoutContent.addView(version);
    }

    /**
     * Выход пользователя из приложения с подтверждением
     */
    private void setExit() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle(resources.getString(R.string.exitMessage));
        // Confirming clears the session, stops timers and shows the login form.
        adb.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            logout();

            stopOperations();

            getAuthentication();
        });
        adb.setNegativeButton(android.R.string.no, null);
        adb.show();
    }

    /**
     * Очищаем данные пользователя
     */
    private void logout() {
        // Resets the session and key fields; applicationPassword is not part of this map.
        settings = utility.setSettings(new HashMap<String, String>() {{
            put("versionCode", versionCode);
            put("notificationTime", "0");
            put("notificationPeriod", resources.getString(R.string.notificationPeriod));
            put("restUrl", restUrl);
            put("restEncoding", resources.getString(R.string.restEncoding));
            put("restKey", resources.getString(R.string.restKey));
            put("restModule", resources.getString(R.string.restModule));
            put("restSessionName", restSessionName);
            put("restSessionId", "");
            put("restToken", "");
            put("restTokenCipher", "");
            put("userId", "");
            put("storeToken", "");
            put("rsaPrivate", "");
            put("rsaPublic", "");
            put("aes", "");
        }});
    }

    /**
     * Вывод сообщения об ошибке
     */
    private void showError() {
        utility.showToast(resources.getString(R.string.error));

        // Returns to the menu, which reloads the dialog list.
        getMenu();
    }

    /**
     * Останавливаем все процессы
     */
    private void stopOperations() {
        // Останавливаем таймер
        stopTimers();

        // Timers stop before flags clear, so no poll starts for a screen being left.
        disableFlags();
    }

    /**
     * Останавка таймеров
     */
    private void stopTimers() {
        // Cancelling and nulling lets the setters check for a timer by null.
        if (timerDialog != null) {
            timerDialog.cancel();

            timerDialog = null;
        }

        if (timerDialogs != null) {
            timerDialogs.cancel();
            timerDialogs = null;
        }
    }

    /**
     * Отключаем флаги состояний
     */
    private void disableFlags() {
        // Only the four screen flags are reset here.
        isAuthentication = false;
        isDialogs = false;
        isDialog = false;
        isSearch = false;
    }

    /**
     * Скачать и сохранить файл на устройство
     *
     * @param data - Данные для сохранения файла
     */
    private void saveFile(String data) {
        String[] p = {Manifest.permission.WRITE_EXTERNAL_STORAGE, data};

        // Without permission, saving resumes after a grant.
        if (utility.checkPermission(p, FILE_ATTACHMENT)) {
            utility.saveFile(data);
        }
    }

    /**
     * Отправка данных запроса на сервер
     *
     * @param method Метод запроса
     * @param custom Произвольные данные запроса
     */
    private void sendRest(String method, String custom, boolean isSetLoading) {
        // Set before the request starts; setRestResult clears it.
        isProcess = true;

        if (rest != null) {
            // Cancelling the AsyncTask stops its reply from being delivered.
            rest.async.cancel(true);
            rest = null;
        }

        Map<String, String> restData = new HashMap<>();

        restData.put("restMethod", method);
        restData.put("custom", custom);
        // isWait travels with the request and comes back at index 1, beside the method at index 0.
        restData.put("isWait", String.valueOf(isSetLoading));

        rest = new Rest<>(this, settings, restData, "setRestResult");

        // Запрос, меняющий данные на сервере, должен дойти до него: следующий запрос не отменяет этот
        if (restMethodsSaving.contains(method)) {
            // Finished saving requests are dropped; pending ones stay referenced until they
            // finish.
            restsSaving.removeIf(saving -> saving.async.getStatus() == AsyncTask.Status.FINISHED);
            restsSaving.add(rest);
            rest = null;
        }

        if (isSetLoading) {
            // The loading layout replaces the root until the reply restores layoutMain.
            setContentView(R.layout.loading);
        }
    }

    /**
     * Обработка результата отправки запроса на сервер
     *
     * @param restResult Результат
     */
    public void setRestResult(Object[] restData, Object restResult) {
        String result = (String) restResult;
        String method = (String) restData[0];
        boolean isWait = ((String) restData[1]).equals("true");

        // A waiting request had replaced the root with the loading screen.
        if (isWait) {
            setContentView(layoutMain);
        }

        // The literal string "null" marks a failed request.
        if (result.equals("null")) {
            utility.showToast(resources.getString(R.string.noInternet));

            isProcess = false;

            // Повторный запрос списка диалогов без сети шёл бы по кругу
            if (!method.equals("get_dialogs")) {
                getMenu();
            }

            return;
        } else if (result.equals("authentication_error")) {
            // An authentication error from any method logs out and opens login.
            setAuthenticationError();
        } else if (method.equals("get_authentication") && isAuthentication) {
            setAuthentication(result);
        } else if (isDialogs && method.equals("get_dialogs")) {
            showDialogs(result);
        } else if (method.equals("get_dialog") && isDialog) {
            showDialog(result);
        } else if ((method.equals("update_dialog") || method.equals("send_message")) && isDialog) {
            updateDialog(result);
        } else if (method.equals("search") && isSearch) {
            showSearch(result);
        } else if (method.equals("get_profile")) {
            showProfile(result);
        } else if (method.equals("save_profile")) {
            saveProfile(result);
        } else if (method.equals("prepare_crypt")) {
            prepareCryptResult(result);
        } else if (method.equals("get_server_key")) {
            setServerKey(result);
        } else if (method.equals("get_app_update")) {
            setAppUpdate(result);
        }

        // Cleared after handling, except in the no-network branch, which clears it itself before
        // returning.
        isProcess = false;
    }

    /**
     * Завершение работы активности
     */
    private void prepareFinish() {
        // Останавливаем канал
        if (rest != null && rest.async != null) {
            // Only the latest cancelable request is stopped; requests in restsSaving keep running.
            rest.async.cancel(true);
        }

        rest = null;

        if (asyncPhoto != null) {
            asyncPhoto.cancel(true);
            asyncPhoto = null;
        }

        // Останавливаем таймер
        stopTimers();

        // Closes the database after requests and timers stop.
        Database.close();
    }

    public boolean checkIsImage(String extension) {
        // Expects a lowercased extension without the dot, as getFileExt returns.
        return extension.equals("jpg") ||
                extension.equals("jpeg") ||
                extension.equals("png") ||
                extension.equals("gif");
    }

    public boolean checkIsAudio(String extension) {
        // Expects a lowercased extension, as getFileExt returns.
        return extension.equals("mp3") ||
                extension.equals("wav");
    }

    /*
     * Поиск person смайла
     */
    public String getSmilePersonageByCode(String phrase) {
        // Returns the first personage whose code map holds this code, or "" when none does.
        String personage = "";

        try {
            for (int index = 0; index < smilesData.length(); index++) {
                JSONArray personages = smilesData.names();
                Objects.requireNonNull(personages);
                String personageTemp = personages.getString(index);
                String smilesString = smilesData.get(personageTemp).toString();
                JSONObject smilesPhrases = new JSONObject(smilesString);
                JSONArray smilesCodes = smilesPhrases.names();
                Objects.requireNonNull(smilesCodes);

                for (int indexPhrase = 0; indexPhrase < smilesPhrases.length(); indexPhrase++) {
                    String smilesCode = smilesCodes.getString(indexPhrase);

                    if (smilesCode.equals(phrase)) {
                        personage = personageTemp;

                        // Leaves the inner loop; the check below then leaves the outer one.
                        break;
                    }
                }

                if (!personage.equals("")) {
                    break;
                }
            }
        } catch (JSONException e) {
            Utility.setException(e);
            showError();
        }

        return personage;
    }

    /**
     * Вывод отладочной информации
     *
     * @param message Данные для отладки
     */
    public static void d(String message, String title) {
        // Debug log with the tag "AmInfo (title) ".
        Log.d("AmInfo (" + title + ") ", message);
    }
}
