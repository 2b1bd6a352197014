package com.nordedor.vivattv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The shared session state lives here: credentials loaded by initApi and lists filled by the
 * prepare and get methods. Getters return the live field objects rather than copies, so a later
 * refresh that clears and refills a list changes what earlier callers hold.
 */
public class VivatTV {
    private final String APIXXX_URL = "http://203.0.113.2/portal/api/";
    /**
     * These base endpoints are read once in the constructor from the preference keys api_url,
     * api2_url and state_url. Every query appends a script name straight onto them, so each one
     * must end with a slash, as the defaults do.
     */
    private final String API_URL;
    private final String API2_URL;
    private final String STATE_URL;


    /**
     * These action codes are sent as action_id by sendLog. They are strings because they are
     * concatenated directly into the query.
     */
    public final static String ACTION_ID_VIEW_TV = "1";
    public final static String ACTION_ID_VIEW_MENU = "2";
    public final static String ACTION_ID_VIEW_MEDIA = "3";
    public final static String ACTION_ID_RECEIVED_MESSAGE = "4";
    public final static String ACTION_ID_VIEW_ARC = "5";
    public final static String ACTION_ID_ENTER = "0";
    public final static String ACTION_ID_EXIT = "-5";
    public static final String ACTION_ID_TV_NO_STREAM = "11";
    public static final String ACTION_ID_MEDIA_NO_STREAM = "13";
    /**
     * CODENAME and DEALER_ID are used only to build the dealer_key hash and the dealer_id
     * parameter in initApi.
     */
    private final String CODENAME;
    private final String DEALER_ID;
    /**
     * This comes from the cached is_access preference (default -2) or the server's is_access
     * field. Most requests run only when it is exactly 1; the address, advertising and account
     * calls test Math.abs(access_level) == 1, so -1 also passes for them.
     */
    private int access_level;
    private String current_action_id = ACTION_ID_VIEW_MENU;
    private String current_content_id = "0";

    private String client_id;
    private String device_id;
    private String device_token;
    public String old_mac = "";
    /**
     * This is the millisecond time of the last authentication. initApi authenticates again once
     * 180000 ms have passed since it, and the timer task writes the current time into the stored
     * copy before each periodic log.
     */
    private long log_time;
    Logger logger;

    private String parent_lock_code;

    private String tarif_id;
    /**
     * The account fields hold the server strings verbatim and are overwritten only when
     * prepareAccountInfo finds the matching key.
     */
    private String balance;
    private String tarif_name;
    private String price;
    private String interval_price;
    private String end_money_date;
    private String count_channel;
    /**
     * All list fields below are cleared and refilled in place by their prepare methods, and only
     * after a reply of the expected JSON shape arrives.
     */
    private ArrayList<Last_payments> last_payments = new ArrayList<>();
    private ArrayList<Channel_list> channel_lists = new ArrayList<>();
    /**
     * This maps genre id to the genre's "ru" name, and the reverse map goes from name back to id.
     * TreeMap keeps both iterated in string key order, not server order.
     */
    private Map<String, String> genres_list = new TreeMap<>();
    private Map<String, String> genres_list_reverse = new TreeMap<>();
    /**
     * This flag is sent with get_channels as is_fav_list and may be overwritten by the server's
     * is_fav value in the same reply.
     */
    private boolean is_favorites_mode = false;
    /**
     * Both EPG lists mix programme entries with day-header entries; see EPG_list.
     */
    private ArrayList<EPG_list> epg_lists = new ArrayList<>();
    private ArrayList<EPG_list> epg_arc_lists = new ArrayList<>();
    /**
     * getFilmFilesList replaces this list with a new Gson result instead of clearing it.
     */
    ArrayList<FilmFileList> filmFileLists = new ArrayList<>();

    /**
     * getGenresList fills genreNames (id to name) and genreIndexes (name to id), and
     * getCountriesList fills the country pair the same way. These calls only put entries, so ids
     * from earlier calls stay unless the same key is written again. The arrays keep server order.
     */
    public HashMap<String, String> genreNames = new HashMap<>();
    public HashMap<String, String> genreIndexes = new HashMap<>();
    public HashMap<String, String> countryNames = new HashMap<>();
    public HashMap<String, String> countryIndexes = new HashMap<>();
    public String[] genreArray;
    public String[] countriesArray;

    ArrayList<Advertisement> advertisements = new ArrayList<>();
    /**
     * prepareAdvertisements sets this flag when any advertisement message carries the interstitial
     * marker, and is_show_google_ads reads it.
     */
    private boolean google_ads_interstitial = false;
    /**
     * This is the millisecond time of the last is_show_google_ads call, not of the last ad shown.
     */
    private long last_adv_show_time;
    /**
     * These are free-form key/value settings from preferences.php, read for example as
     * period_without_advertisement.
     */
    Map<String, String> clientProperties = new HashMap<>();

    private String last_channel_id;

    /**
     * serial_number and mac_addr stay null until initApi runs its authentication branch in this
     * instance, even when cached credentials exist.
     */
    private String serial_number = null;
    private String mac_addr = null;
    public String identificator;

    /**
     * A single message object is reused: sendLog overwrites its fields in place and clears isRead
     * when the server attaches a message.
     */
    private BillingMessage billingMessage = new BillingMessage();
    /**
     * checkState writes the exception text here when the state request fails.
     */
    private String error_msg;

    private List<String> area = new ArrayList<>();
    private List<String> city = new ArrayList<>();
    /**
     * street holds every terminal returned for the last city; getStreet filters it by provider.
     */
    private ArrayList<TerminalItem> street = new ArrayList<>();
    private ArrayList<String> providers = new ArrayList<>();

    /**
     * Both archive values come from get_settings, and tvarc_url is stored with a trailing slash
     * appended.
     */
    private String tvarc_time;
    private String tvarc_url;
    ArrayList<WebCamera> cameras = new ArrayList<>();
    ArrayList<RadioStation> radioStations = new ArrayList<>();
    ArrayList<Phone> phones = new ArrayList<>();
    private Context context;
    /**
     * The logger timer owns a background thread that calls timerTask until interruptLogger cancels
     * it.
     */
    private Timer timer = new Timer();
    /**
     * The value is 120000 ms, two minutes, and it is used both as the first delay and as the
     * period.
     */
    private Long timerTimeout = 120000L;
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Writing the current time into the stored log_time first means the initApi call
            // inside sendLog finds fresh credentials and does not authenticate again on this tick,
            // unless an id or token is missing.
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            preferences.edit().putLong("log_time", new Date().getTime()).apply();
            // Passing nulls makes sendLog resend the action and content last saved in preferences.
            sendLog(null,null);
        }
    };

    /**
     * The constructor only reads preferences; it makes no network call. The context is kept for
     * preferences, connectivity checks and the files directory.
     */
    public VivatTV(Context _context) {
        context = _context;
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The endpoints are fixed for the life of the object, so new values stored under these
        // keys take effect only for a new instance.
        API_URL = preferences.getString("api_url", "https://billing.iptv-portal.example/portal/api2/");
        API2_URL = preferences.getString("api2_url", "https://terminals.iptv-portal.example/");
        STATE_URL = preferences.getString("state_url", "http://203.0.113.2/");
        CODENAME = "CODENAME_PLACEHOLDER";
        DEALER_ID = "2";
    }

    public int getAccess_level() {
        return access_level;
    }

    public void setAccess_level(int access_level) {
        this.access_level = access_level;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getDevice_token() {
        return device_token;
    }

    public void setCurrent_action_id(String action_id) {
        current_action_id = action_id;
    }

    public String getBalance() {
        return balance;
    }

    public String getTarif_name() {
        return tarif_name;
    }

    public String getPrice() {
        return price;
    }

    public String getInterval_price() {
        return interval_price;
    }

    public String getEnd_money_date() {
        return end_money_date;
    }

    public String getCount_channel() {
        return count_channel;
    }

    public ArrayList<Last_payments> getLast_payments() {
        return last_payments;
    }

    public ArrayList<Channel_list> getChannel_lists() {
        return channel_lists;
    }

    public Map<String, String> getGenres_list() {
        return genres_list;
    }

    public Map<String, String> getGenres_list_reverse() {
        return genres_list_reverse;
    }

    public boolean getIs_favorites_mode() {
        return is_favorites_mode;
    }

    public void setIs_favorites_mode(boolean val) {
        is_favorites_mode = val;
    }

    public ArrayList<EPG_list> getEpg_lists() {
        return epg_lists;
    }

    public ArrayList<EPG_list> getEpg_arc_lists() {
        return epg_arc_lists;
    }

    /**
     * initApi runs first, so this getter may authenticate over the network and block before
     * returning the cached or refreshed code.
     */
    public String getParent_lock_code() {
        initApi();
        return parent_lock_code;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public String getMac_addr() {
        return mac_addr;
    }

    /**
     * This checks the state endpoint. The GET runs on a separate thread that is joined, so the
     * caller waits for a connect timeout of up to 5 s. The result is true only for HTTP 200;
     * without an active network it is false and no request is made.
     */
    boolean checkState() {
        // A one-element array lets the anonymous Runnable write the result, since captured locals
        // must be effectively final.
        final boolean[] result = new boolean[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL url = new URL(STATE_URL);
                    con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(5000);
                    con.setUseCaches(false);
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Charset", "UTF-8");
                    con.setDoInput(true);
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result[0] = true;
                    } else {
                        result[0] = false;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    result[0] = false;
                    error_msg = e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    result[0] = false;
                    error_msg = e.getMessage();
                }
                // The connection is released both after a response and after a caught exception.
                if (con != null) {
                    con.disconnect();
                }
            }
        });
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The thread is started only when a network is reported connected; otherwise the result
        // stays false.
        if (info != null && info.isConnected()) {
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                result[0] = false;
            }
        } else {
            result[0] = false;
        }

        return result[0];
    }

    /**
     * This unwraps a stream URL. It Base64-decodes the input, drops a prefix as long as the Base64
     * form of the token minus one, Base64-decodes the rest, and puts "<!>" in place of each copy
     * of the token. The token must not be null.
     */
    public String decodeURL(String url, String device_token) {
        String decoded = new String(Base64.decode(url.getBytes(), Base64.DEFAULT));

        // With Base64.DEFAULT the encoding ends with a line break that length() counts. For the
        // token "abc", the encoding is "YWJj" plus a newline, 5 characters, so the first 4
        // characters of the decoded text are dropped.
        String enc_token = Base64.encodeToString(device_token.getBytes(), Base64.DEFAULT).replace("=", "");
        // If the decoded text is shorter than that prefix, substring throws
        // StringIndexOutOfBoundsException to the caller.
        String replaced_str = decoded.substring(enc_token.length() - 1, decoded.length());
        byte[] data = Base64.decode(replaced_str, Base64.DEFAULT);
        String urlDecoded = new String(data);

        urlDecoded = urlDecoded.replace(device_token, "<!>");
        return urlDecoded;
    }

    /**
     * This fetches a film's playable files and sends them to the handler as message 2 with
     * index-aligned "urls" and "names" arrays. The HTTP call runs on the calling thread and IO
     * errors propagate. When access_level is not 1, no message is sent.
     */
    public void getFilmFilesList(int film_id, final Handler handler) throws IOException, MalformedJsonException {
        initApi();
        if (access_level == 1) {
            String query = API_URL + "get_filelist_move.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&movie_id=" + film_id;

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(5, TimeUnit.SECONDS);
            Request request = new Request.Builder()
                    .url(query)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();

            Gson gson = new GsonBuilder().create();

            String str = response.body().string();
            // A lenient JsonReader lets Gson accept slightly malformed JSON from the server.
            JsonReader reader = new JsonReader(new StringReader(str));
            reader.setLenient(true);
            Type type = new TypeToken<ArrayList<FilmFileList>>() {
            }.getType();
            filmFileLists = gson.fromJson(reader, type);
            String[] urls = new String[filmFileLists.size()];
            String[] names = new String[filmFileLists.size()];
            for (int i = 0; i < filmFileLists.size(); i++) {
                // Each file URL arrives wrapped in the same format as channel URLs and is
                // unwrapped with the current token.
                urls[i] = decodeURL(filmFileLists.get(i).file_url, device_token);
                names[i] = filmFileLists.get(i).display_name;
            }
            Bundle bundle = new Bundle();
            bundle.putStringArray("urls", urls);
            bundle.putStringArray("names", names);
            // Message code 2 is what the handler receives; urls[i] and names[i] describe the same
            // file.
            Message msg = handler.obtainMessage(2);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }


    /**
     * This loads one page of the film catalog: count items from position start, optionally only
     * favourites and optionally filtered by a search text. param must not be null. If the reply is
     * not a JSON object, the method forces re-authentication and returns an empty Films whose
     * lists are null and total_count is 0.
     */
    public Films getFilmsList(String param, int start, int count, boolean is_fav) throws IOException, OutOfMemoryError, JsonParseException {
        Films films = new Films();
        initApi();
        if (access_level == 1) {
            String query = API_URL + "get_videolist.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&all_info=1";
            query += "&start_item=" + start;
            query += "&count_item=" + count;
            if (is_fav)
                query += "&is_favorite=1";
            // Search text is sent only when it is longer than three characters: "abc" loads the
            // unfiltered list, while "abcd" is URL-encoded and sent.
            if (param.length() > 3)
                query += "&search_param=" + URLEncoder.encode(param, "UTF-8");

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(5, TimeUnit.SECONDS);
            Request request = new Request.Builder()
                    .url(query)
                    .get()
                    .header("Charset", "UTF-8")
                    .build();
            Response response = client.newCall(request).execute();
            String _str = response.body().string();

            JsonParser parser = new JsonParser();
            // JsonParser throws JsonSyntaxException, a JsonParseException, on malformed text; the
            // method's throws clause passes it to the caller.
            if (parser.parse(_str).isJsonObject()) {
                Gson gson = new GsonBuilder().create();
                films = gson.fromJson(_str, Films.class);
                // This caps paging at 300 items; a server total of 512 is reported as 300.
                if (films.total_count > 300)
                    films.total_count = 300;
            } else {
                // An unexpected reply shape is taken as stale credentials, so authentication is
                // forced before returning.
                initApi(true);
            }
        }
        return films;
    }

    /**
     * This loads the video genres and fills genreArray in server order plus the id/name maps. If
     * the reply is not a JSON array, it forces re-authentication and leaves the existing data
     * unchanged.
     */
    public void getGenresList() throws IOException, IllegalStateException {
        initApi();
        if (access_level == 1) {
            String query = API_URL + "get_video_genres_list.php?device_id=" + device_id;
            query += "&device_token=" + device_token;

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(5, TimeUnit.SECONDS);
            Request request = new Request.Builder()
                    .url(query)
                    .get()
                    .addHeader("Charset", "utf-8")
                    .build();
            Response response = client.newCall(request).execute();

            String _str = response.body().string();

            JsonParser parser = new JsonParser();
            if (parser.parse(_str).isJsonArray()) {
                Gson gson = new GsonBuilder().create();
                Type type = new TypeToken<ArrayList<FilmGenreList>>() {
                }.getType();
                ArrayList<FilmGenreList> genreLists = gson.fromJson(_str, type);
                genreArray = new String[genreLists.size()];
                for (int i = 0; i < genreLists.size(); i++) {
                    genreArray[i] = genreLists.get(i).name;
                    genreNames.put(genreLists.get(i).id, genreLists.get(i).name);
                    genreIndexes.put(genreLists.get(i).name, genreLists.get(i).id);
                }
            } else {
                initApi(true);
            }
        }
    }

    /**
     * This works like getGenresList but for countries, filling countriesArray and the countryNames
     * and countryIndexes maps.
     */
    public void getCountriesList() throws IOException, JsonSyntaxException {
        initApi();
        if (access_level == 1) {
            String query = API_URL + "get_video_countries_list.php?device_id=" + device_id;
            query += "&device_token=" + device_token;

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(5, TimeUnit.SECONDS);
            Request request = new Request.Builder()
                    .url(query)
                    .get()
                    .addHeader("Charset", "utf-8")
                    .build();
            Response response = client.newCall(request).execute();
            String _str = response.body().string();
            JsonParser parser = new JsonParser();
            if (parser.parse(_str).isJsonArray()) {
                Gson gson = new GsonBuilder().create();
                Type type = new TypeToken<ArrayList<FilmCountriesList>>() {
                }.getType();
                ArrayList<FilmCountriesList> countriesLists = gson.fromJson(_str, type);
                countriesArray = new String[countriesLists.size()];
                for (int i = 0; i < countriesLists.size(); i++) {
                    countriesArray[i] = countriesLists.get(i).name;
                    countryNames.put(countriesLists.get(i).id, countriesLists.get(i).name);
                    countryIndexes.put(countriesLists.get(i).name, countriesLists.get(i).id);
                }
            } else {
                initApi(true);
            }
        }
    }

    /**
     * The favourite flag is sent as given and the reply is ignored; closing the body releases the
     * connection. IO errors go to the caller.
     */
    public void setFilmIsFavorite(String film_id, String is_fav) throws IOException {
        initApi();
        if (access_level == 1) {
            String query = API_URL + "set_movie_favorite.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&movie_id=" + film_id;
            query += "&favorite=" + is_fav;
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(5, TimeUnit.SECONDS);
            Request request = new Request.Builder()
                    .url(query)
                    .get()
                    .header("Charset", "UTF-8")
                    .build();
            Response response = client.newCall(request).execute();
            // The body is closed without being read, because only the side effect on the server
            // matters.
            response.body().close();
        }
    }

    /**
     * This is fire and forget: the report is sent on a new thread that is not joined, so the
     * method returns at once, and network errors are only printed.
     */
    public void filmFeedBack(final String film, final String problem) {
        initApi();
        if (access_level == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

                    String query = API2_URL + "filmfeedback.php?client_id=" + client_id;
                    // The MAC comes from preferences, where initApi stores it after
                    // authenticating, with a fixed fallback when none is stored yet.
                    query += "&mac_addr=" + preferences.getString("mac_addr", "iptv-portal");
                    // The one-argument URLEncoder.encode uses the platform default charset.
                    query += "&film_name=" + URLEncoder.encode(film);
                    query += "&problem=" + URLEncoder.encode(problem);

                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(5, TimeUnit.SECONDS);
                    Request request = new Request.Builder()
                            .url(query)
                            .get()
                            .header("Charset", "UTF-8")
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * This loads the programme guide for one channel from seven days back, then splits it into an
     * archive list and a current list, with a day-header entry before each new day. It returns
     * true whenever a JSON array arrived, even an empty one. It returns false when there is no
     * access, no or wrong-shaped reply, or a missing field.
     */
    boolean prepareEPG(String channel_id, String start_time, boolean channel_have_arc) {
        initApi();
        if (access_level == 1) {
            last_channel_id = channel_id;

            Date date = new Date();
            // The start time is in Unix seconds, 604800 s back; for a current time of
            // 1,700,000,000 the query asks from 1,699,395,200.
            String load_start_time = String.valueOf(date.getTime() / 1000 - 7 * 24 * 3600);
            String query = API_URL + "get_epg.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&channel_id=" + channel_id;
            query += "&long=2";
            query += "&start_time=" + load_start_time;
            JSONArray array;
            try {
                array = (JSONArray) http_request(query, true);
                if (array != null) {
                    // Both lists are cleared only after a valid array arrives, so a failed request
                    // keeps the previous guide.
                    epg_lists.clear();
                    epg_arc_lists.clear();

                    // prev holds the day-of-year of the previous item. At 0 the first item always
                    // gets a header, and later items get one only when their day increases.
                    long prev = 0;
                    Calendar calendar = Calendar.getInstance();
                    // SimpleDateFormat here uses the default locale, so headers read like "Monday,
                    // 05 June" in English.
                    DateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM");
                    for (int i = 0; i < array.length(); i++) {
                        EPG_list epgItem = new EPG_list();
                        epgItem.start_time = array.getJSONObject(i).getString("start_time");
                        epgItem.end_time = array.getJSONObject(i).getString("end_time");
                        epgItem.title = array.getJSONObject(i).getString("title");
                        epgItem.detail = array.getJSONObject(i).getString("detail");
                        epgItem.channel_id = channel_id;

                        // Both day numbers are worked out again for every item, so a loop that
                        // crosses midnight uses the new current day.
                        calendar.setTime(new Date());
                        long curr_day = calendar.get(Calendar.DAY_OF_YEAR);
                        int curr_year = calendar.get(Calendar.YEAR);
                        calendar.setTime(new Date(Long.valueOf(epgItem.start_time) * 1000));
                        long startTime = calendar.get(Calendar.DAY_OF_YEAR);
                        int startYear = calendar.get(Calendar.YEAR);
                        // item from the previous year: move the current day past that year's days
                        if (curr_year > startYear) {
                            curr_day += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
                        }
                        // The loop stops at the first item more than one day after today, so
                        // nothing after it is read. With today as day 100, an item on day 102 ends
                        // the loop, while day 101 is still listed.
                        if (startTime > curr_day + 1) break;
                        // A new day gets a header in the archive list if it is today or earlier,
                        // and in the current list if it is today or later, so today's header goes
                        // into both.
                        if (startTime > prev) {
                            if (startTime <= curr_day) {
                                epg_arc_lists.add(new EPG_list(dateFormat.format(calendar.getTime())));
                            }
                            if (startTime >= curr_day) {
                                epg_lists.add(new EPG_list(dateFormat.format(calendar.getTime())));
                            }
                        }
                        prev = startTime;

                        // Items that started more than 1800 s (30 minutes) ago go to the archive,
                        // playable only if the channel has an archive.
                        if (Long.valueOf(epgItem.start_time) < (new Date().getTime() / 1000 - 1800)) {
                            epgItem.is_arc = channel_have_arc;
                            epg_arc_lists.add(epgItem);
                        }
                        // Today's and later items also go to the current list, where is_arc is
                        // false. A show that began an hour ago today therefore appears in both
                        // lists.
                        if (startTime >= curr_day) {
                            epgItem.is_arc = false;
                            epg_lists.add(epgItem);
                        }
                    }
                    return true;
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This returns true only when the server replies with a JSON object whose result is the string
     * "1"; every other outcome, including no access, gives false.
     */
    boolean add_to_favorites(String channel_id, String is_fav) {
        initApi();
        if (access_level == 1) {
            String query = API_URL + "set_fav_lock.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&channel_id=" + channel_id;
            query += "&is_fav=" + is_fav;
            JSONObject json;
            try {
                json = (JSONObject) http_request(query, true);

                if (json != null) {
                    if (!json.isNull("result")) {
                        if (json.getString("result").equals("1")) {
                            return true;
                        }
                    }
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        return false;
    }

    /**
     * This returns true only if the interstitial flag is set and at least
     * period_without_advertisement seconds have passed since the previous call. Every call
     * restarts the clock, even one that returns false. With a period of 600 and calls at 0 s, 300
     * s and 700 s, only the first returns true, because 700 minus 300 is below 600.
     */
    boolean is_show_google_ads() {
        boolean adv_enable = false;

        if(google_ads_interstitial) {
            adv_enable = true;
            // A missing property counts as 0, so with the flag set every call returns true. A
            // non-numeric value throws NumberFormatException.
            long period = Long.valueOf(getClientProperties().get("period_without_advertisement") == null ? "0" : getClientProperties().get("period_without_advertisement"));
            if (new Date().getTime() - last_adv_show_time < period * 1000) {
                adv_enable = false;
            }
        }
        last_adv_show_time = new Date().getTime();
        return adv_enable;
    }

    ArrayList<Advertisement> getAdvertisement() {
        return advertisements;
    }

    /**
     * The tariff id from prepareAccountInfo selects the ads, which is why initApi calls this after
     * that method. Messages carrying the interstitial marker only set the flag; the others become
     * Advertisement entries.
     */
    void prepareAdvertisements() {
        if(Math.abs(getAccess_level()) == 1) {
            JSONArray json;
            String query = API2_URL + "adv_str.php?tariff=" + tarif_id;
            try {
                json = (JSONArray) http_request(query, true);
                if (json != null) {
                    advertisements.clear();
                    for (int i = 0; i < json.length(); i++) {
                        if (json.getJSONObject(i).getString("message").contains("google_ads_interstitial")) {
                            // This flag is only ever set to true here; a later list without the
                            // marker does not clear it.
                            google_ads_interstitial = true;
                        } else {
                            advertisements.add(new Advertisement(json.getJSONObject(i).getString("message"), json.getJSONObject(i).getInt("duration")));
                        }
                    }
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This authenticates only when needed, meaning not forced.
     */
    public void initApi() {
        initApi(false);
    }

    /**
     * This loads the cached session from preferences and, when forced, incomplete or older than
     * 180 s, authenticates again. Afterwards it reloads settings, account data, client properties
     * and ads. Without a usable reply the cached values stay as they were.
     */
    public void initApi(boolean force) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        client_id = preferences.getString("client_id", null);
        device_id = preferences.getString("device_id", null);
        device_token = preferences.getString("device_token", null);
        log_time = preferences.getLong("log_time", 0);
        // The default of -2 marks a device that has never authenticated, so every access-gated
        // call is skipped until the server grants access.
        access_level = preferences.getInt("is_access", -2);
        parent_lock_code = preferences.getString("parent_lock_code", null);

        // Freshness example: with a stored log_time of 1,000,000 ms, any call at 1,180,000 ms or
        // later authenticates again.
        if ((force) || (client_id == null) || (device_id == null) || (device_token == null) || (log_time + 180000 <= new Date().getTime())) {
            // Without a stored identificator, the identity comes from a network interface's
            // hardware address; with one, both values are derived from it by hashing.
            if (!preferences.contains("identificator")) {
                Map<String, String> mac_addrs = new HashMap<>();

                try {
                    Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
                    while (ifs.hasMoreElements()) {
                        NetworkInterface netif = ifs.nextElement();
                        byte[] hardwareAddress = netif.getHardwareAddress();

                        // Only interfaces that are up, have a hardware address and are not
                        // loopback, virtual or point-to-point count.
                        if (hardwareAddress != null && netif.isUp() && !netif.isLoopback() &&
                                !netif.isVirtual() && !netif.isPointToPoint()) {
                            StringBuilder str_mac_addr = new StringBuilder("");
                            for (int i = 0; i < hardwareAddress.length; i++) {
                                // Each byte is masked to 0 to 255 and printed as two lowercase hex
                                // digits joined by colons, so the bytes 0x0A and 0xBC become
                                // "0a:bc".
                                str_mac_addr.append(String.format("%02x", hardwareAddress[i] & 0xff));
                                if (i < hardwareAddress.length - 1) {
                                    str_mac_addr.append(":");
                                }
                            }
                            // Names are lowercased so the lookups for wlan0 and eth0 below match
                            // whatever case the interface reports.
                            mac_addrs.put(netif.getName().toLowerCase(), str_mac_addr.toString());
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

                // Wi-Fi is preferred over Ethernet, and a fixed address is used when neither
                // interface was found.
                if (mac_addrs.containsKey("wlan0")) {
                    mac_addr = mac_addrs.get("wlan0");
                } else if (mac_addrs.containsKey("eth0")) {
                    mac_addr = mac_addrs.get("eth0");
                } else {
                    mac_addr = "00:00:00:00:00:01";
                }

                // The serial is the MAC with dashes, so "0a:bc" gives "0a-bc".
                serial_number = mac_addr.replaceAll(":", "-");
            } else {
                identificator = preferences.getString("identificator", "");
                // The CRC32 is not reset between updates, so the second value covers both hashes.
                // Both values are printed as unsigned 32-bit decimal numbers, from 0 to
                // 4294967295.
                CRC32 crc32 = new CRC32();
                crc32.update(md5java(identificator).getBytes());
                serial_number = String.valueOf(crc32.getValue());
                crc32.update(md5java(identificator + serial_number).getBytes());
                mac_addr = String.valueOf((crc32.getValue()));
            }
            // The dealer key is md5(md5(CODENAME) + DEALER_ID + serial), using lowercase hex
            // digests throughout.
            String soltHash = md5java(md5java(CODENAME) + DEALER_ID + serial_number);
            String query = API_URL + "auth_client.php?serial=" + serial_number + "&mac=" + mac_addr + "&dealer_id=" + DEALER_ID + "&dealer_key=" + soltHash;
            JSONObject json;
            try {
                json = (JSONObject) http_request(query, true);

                if (json != null) {
                    if ((!json.isNull("device_id")))
                        device_id = json.getString("device_id");
                    if ((!json.isNull("client_id")))
                        client_id = json.getString("client_id");
                    // A server log_time is read but replaced by the next line, so the freshness
                    // stamp is always the local clock at the moment authentication succeeds.
                    if ((!json.isNull("log_time")))
                        log_time = json.getLong("log_time");
                    log_time = new Date().getTime();
                    if ((!json.isNull("device_token")))
                        device_token = json.getString("device_token");
                    if ((!json.isNull("is_access")))
                        access_level = Integer.valueOf(json.getString("is_access"));

                    // Credentials are persisted before the follow-up requests, so the later calls
                    // in this chain, and any initApi on another thread, can read them.
                    preferences.edit()
                            .putString("client_id", client_id)
                            .putString("device_id", device_id)
                            .putString("device_token", device_token)
                            .putString("mac_addr", mac_addr)
                            .putString("serial_number", serial_number)
                            .putLong("log_time", log_time)
                            .putInt("is_access", access_level)
                            .apply();

                    // Order matters here: settings may replace parent_lock_code, and
                    // prepareAdvertisements needs the tarif_id that prepareAccountInfo sets.
                    prepareStbSettings();
                    prepareAccountInfo();
                    prepareClientPreferences();
                    prepareAdvertisements();

                    // The parent code is saved only after prepareStbSettings may have refreshed it
                    // from the server.
                    preferences.edit().putString("parent_lock_code", parent_lock_code).apply();
                }

            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The code is saved locally before the request is sent, and the server reply is ignored, so
     * the local value stands even if the update fails.
     */
    public void setParentCode(String code) {
        initApi();
        if (access_level == 1) {
            parent_lock_code = code;
            context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("parent_lock_code", code).apply();
            String query = API_URL + "set_settings.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&parent_lock_code=" + code;
            try {
                http_request(query, true);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    public Map<String, String> getClientProperties() {
        return clientProperties;
    }

    /**
     * This replaces clientProperties with the server's key/value pairs. The map is cleared only
     * when an array arrives, and entries are added in order, so a later duplicate key wins.
     */
    private void prepareClientPreferences() {
        JSONArray array;
        try {
            String query = API2_URL + "preferences.php";
            array = (JSONArray) http_request(query, true);
            if(array != null){
                clientProperties.clear();
                for(int i=0; i<array.length();i++){
                    JSONObject json = array.getJSONObject(i);
                    clientProperties.put(json.getString("key"), json.getString("value"));
                }
            }
        }catch (ClassCastException | JSONException e) {
            e.printStackTrace();
        }
    }

    public BillingMessage getBillingMessage() {
        return billingMessage;
    }

    /**
     * The flag is only set locally; nothing is sent to the server.
     */
    public void setAsReadBillingMessage() {
        billingMessage.isRead = true;
    }

    /**
     * This reports the current activity. A null action_id resends the last saved action and
     * content, defaulting to view TV and "0". A non-null one is saved for later timer ticks. A
     * reply carrying message_id replaces the billing message and marks it unread.
     */
    public void sendLog(String action_id, String content_id) {
        initApi();
        if (access_level == 1) {
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

            if(action_id == null){
                action_id = preferences.getString("ACTION_ID", ACTION_ID_VIEW_TV);
                content_id = preferences.getString("CONTENT_ID", "0");
            }else {
                preferences.edit().putString("ACTION_ID", action_id).putString("CONTENT_ID", content_id).apply();
            }

            String query = API_URL + "device_log.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&action_id=" + action_id;
            // A null content_id is left out of the query entirely rather than sent as text.
            query += content_id != null ? "&content_id=" + content_id : "";

            JSONObject json;
            try {
                json = (JSONObject) http_request(query, true);
                if (json != null) {
                    if (!json.isNull("message_id")) {
                        billingMessage.id = json.getString("message_id");
                        billingMessage.type = json.getString("message_type");
                        billingMessage.message = json.getString("message");
                        billingMessage.isRead = false;
                    }
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This returns a sorted copy, so sorting does not reorder the stored list. Strings sort by
     * UTF-16 code units, not by locale.
     */
    public String[] getArea() {
        String[] array = new String[area.size()];
        area.toArray(array);
        Arrays.sort(array);
        return array;
    }
    /**
     * This refills the region list. If the list is still empty afterwards, including after a
     * failed first request, a single placeholder entry is added, so getArea returns at least one
     * item once this has run with access.
     */
    public void prepareAreaList() {
        if(Math.abs(getAccess_level()) == 1) {
            JSONArray json;
            try {
                String query = API2_URL + "area.php";
                json = (JSONArray) http_request(query, true);
                if (json != null) {
                    area.clear();
                    for (int i = 0; i < json.length(); i++) {
                        area.add(json.getString(i));
                    }
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
            if (area.size() == 0) {
                area.add("Нет информации");
            }
        }
    }

    public String[] getCity() {
        String[] array = new String[city.size()];
        city.toArray(array);
        Arrays.sort(array);
        return array;
    }

    /**
     * Uri.encode percent-encodes the area as UTF-8. Its second argument lists characters to leave
     * unencoded, and those given are letters, a digit and a dash, which it already leaves as they
     * are.
     */
    public void prepareCityList(String area_str) {
        if(Math.abs(getAccess_level()) == 1) {
            JSONArray json;
            String query = API2_URL + "city.php?area=" + Uri.encode(area_str, "UTF-8");
            try {
                json = (JSONArray) http_request(query, true);
                if (json != null) {
                    city.clear();
                    for (int i = 0; i < json.length(); i++) {
                        city.add(json.getString(i));
                    }
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
            // As with areas, an empty result leaves one placeholder entry.
            if (city.size() == 0) {
                city.add("Нет информации");
            }
        }
    }

    /**
     * This returns a new list each call. A null provider gives null, "all" gives every terminal,
     * and any other value gives terminals whose provider matches exactly.
     */
    public ArrayList<TerminalItem> getStreet(String provider) {
        ArrayList<TerminalItem> terminals = null;
        if (provider == null) {
            return terminals;
        } else {
            terminals = new ArrayList<>();
            for (int i = 0; i < street.size(); i++) {
                if (provider.equals(street.get(i).provider) || provider.equals("all")) {
                    terminals.add(street.get(i));
                }
            }
            return terminals;
        }
    }


    /**
     * Providers are returned in server order, unsorted, unlike areas and cities.
     */
    public String[] getProviders() {
        String[] array = new String[providers.size()];
        providers.toArray(array);
        return array;
    }

    /**
     * Providers and terminals are both cleared when an object arrives. A key missing from that
     * object leaves its list empty rather than keeping the old entries.
     */
    public void prepareStreetList(String city_str) {
        if (Math.abs(getAccess_level()) == 1) {
            JSONObject json;
            String query = API2_URL + "street.php?city=" + Uri.encode(city_str, "UTF-8");
            try {
                json = (JSONObject) http_request(query, true);
                if (json != null) {
                    providers.clear();
                    street.clear();
                    if (!json.isNull("providers")) {
                        for (int i = 0; i < json.getJSONArray("providers").length(); i++) {
                            providers.add(json.getJSONArray("providers").getString(i));
                        }
                    }
                    if (!json.isNull("terminals")) {
                        for (int i = 0; i < json.getJSONArray("terminals").length(); i++) {
                            JSONObject obj = json.getJSONArray("terminals").getJSONObject(i);
                            TerminalItem terminal = new TerminalItem();
                            terminal.id = obj.getInt("id");
                            terminal.street = obj.getString("street");
                            terminal.status = obj.getInt("status");
                            terminal.provider = obj.getString("provider");
                            street.add(terminal);
                        }
                    }

                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This does not call initApi; it relies on the current credentials, which is why initApi calls
     * it right after authenticating. Only keys present in the reply overwrite fields.
     */
    public void prepareStbSettings() {
        if (access_level == 1) {
            String query = API_URL + "get_settings.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            JSONObject json;
            try {
                json = (JSONObject) http_request(query, true);
                if (json != null) {
                    if (!json.isNull("parent_lock_code"))
                        parent_lock_code = json.getString("parent_lock_code");
                    if (!json.isNull("tvarc_time"))
                        tvarc_time = json.getString("tvarc_time");
                    if (!json.isNull("tvarc_url"))
                        tvarc_url = json.getString("tvarc_url") + "/";
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This updates whichever account fields the reply contains. It returns true only if
     * last_payments was present, so fields may be updated even when the result is false.
     */
    public boolean prepareAccountInfo() {
        if (Math.abs(access_level) == 1) {
            String query = API_URL + "get_account_info.php?client_id=" + client_id;
            query += "&device_token=" + device_token;
            JSONObject json;
            try {
                json = (JSONObject) http_request(query, true);
                if (json != null) {
                    if (!json.isNull("balance"))
                        balance = json.getString("balance");
                    if (!json.isNull("tarif_id"))
                        tarif_id = json.getString("tarif_id");
                    if (!json.isNull("tarif_name"))
                        tarif_name = json.getString("tarif_name");
                    if (!json.isNull("price"))
                        price = json.getString("price");
                    if (!json.isNull("interval_price"))
                        interval_price = json.getString("interval_price");
                    if (!json.isNull("end_money_date"))
                        end_money_date = json.getString("end_money_date");
                    if (!json.isNull("count_channel"))
                        count_channel = json.getString("count_channel");
                    if (!json.isNull("last_payments")) {
                        JSONArray jsonArray = json.getJSONArray("last_payments");
                        last_payments.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Last_payments new_last_payments = new Last_payments();
                            new_last_payments.pay_date = jsonArray.getJSONObject(i).getString("pay_date");
                            new_last_payments.in_out = jsonArray.getJSONObject(i).getString("in_out");
                            new_last_payments.sum_pay = jsonArray.getJSONObject(i).getString("sum_pay");
                            new_last_payments.pay_sys = jsonArray.getJSONObject(i).getString("pay_sys");
                            new_last_payments.descript = jsonArray.getJSONObject(i).getString("descript");
                            last_payments.add(new_last_payments);
                        }

                        return true;
                    }
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This loads the channel list, optionally limited to favourites and a genre id. The server may
     * change favourites mode and the genre maps in the same reply. It returns true for any JSON
     * object reply, even one with no channel_list.
     */
    public boolean prepareChannelList(String genre_args) {
        initApi();
        if (access_level == 1) {
            String query = API_URL + "get_channels.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += getIs_favorites_mode() ? "&is_fav_list=1" : "";
            query += genre_args != null ? "&genre_id=" + genre_args : "";
            JSONObject json;
            try {
                json = (JSONObject) http_request(query, true);
                if (json != null) {
                    if (!json.isNull("is_fav"))
                        is_favorites_mode = json.getString("is_fav").equals("1");

                    if (!json.isNull("genres_list")) {
                        genres_list.clear();
                        genres_list_reverse.clear();

                        JSONArray jsonArray = json.getJSONArray("genres_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each genre name is itself JSON text inside a string, parsed a second
                            // time. For a name of {"ru":"News"}, the id maps to "News".
                            JSONTokener tokener = new JSONTokener(jsonArray.getJSONObject(i).getString("name"));
                            JSONObject jsonName = (JSONObject) tokener.nextValue();
                            genres_list.put(jsonArray.getJSONObject(i).getString("id"), jsonName.getString("ru"));
                            genres_list_reverse.put(jsonName.getString("ru"), jsonArray.getJSONObject(i).getString("id"));
                        }
                    }
                    if (!json.isNull("channel_list")) {
                        channel_lists.clear();
                        JSONArray array = json.getJSONArray("channel_list");
                        for (int i = 0; i < array.length(); i++) {
                            Channel_list chList = new Channel_list();
                            if (!array.getJSONObject(i).isNull("id"))
                                chList.id = array.getJSONObject(i).getString("id");
                            if (!array.getJSONObject(i).isNull("name"))
                                chList.name = array.getJSONObject(i).getString("name");
                            if (!array.getJSONObject(i).isNull("solution_name"))
                                chList.solution_name = array.getJSONObject(i).getString("solution_name");
                            if (!array.getJSONObject(i).isNull("url"))
                                chList.url = decodeURL(array.getJSONObject(i).getString("url"), device_token);
                            if (!array.getJSONObject(i).isNull("logo_url"))
                                chList.logo_url = array.getJSONObject(i).getString("logo_url");
                            if (!array.getJSONObject(i).isNull("description"))
                                chList.description = array.getJSONObject(i).getString("description");
                            if (!array.getJSONObject(i).isNull("is_parent_lock"))
                                chList.is_parent_lock = array.getJSONObject(i).getString("is_parent_lock");
                            if (!array.getJSONObject(i).isNull("is_fav"))
                                chList.is_fav = array.getJSONObject(i).getString("is_fav");
                            if (!array.getJSONObject(i).isNull("is_arc"))
                                chList.is_arc = array.getJSONObject(i).getString("is_arc");
                            if (!array.getJSONObject(i).isNull("tvarc_id"))
                                chList.tvarc_id = array.getJSONObject(i).getString("tvarc_id");
                            // Up to three genre ids fill fixed slots 0 to 2; a missing key leaves
                            // its slot null.
                            if (!array.getJSONObject(i).isNull("genre1"))
                                chList.genre[0] = array.getJSONObject(i).getString("genre1");
                            if (!array.getJSONObject(i).isNull("genre2"))
                                chList.genre[1] = array.getJSONObject(i).getString("genre2");
                            if (!array.getJSONObject(i).isNull("genre3"))
                                chList.genre[2] = array.getJSONObject(i).getString("genre3");
                            if (!array.getJSONObject(i).isNull("arc_template"))
                                chList.arc_template = array.getJSONObject(i).getString("arc_template");
                            if (!array.getJSONObject(i).isNull("arc_server"))
                                chList.arc_server = array.getJSONObject(i).getString("arc_server");
                            channel_lists.add(chList);
                        }
                    }

                    return true;
                }
            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public ArrayList<WebCamera> getCameras() {
        return cameras;
    }

    /**
     * The camera list is replaced only when an array arrives. Any missing field throws
     * JSONException, which is printed, and the list may then be partly filled.
     */
    public void prepareListCameras() {
        if (access_level == 1) {
            String query = API2_URL + "cameras.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&client_id=" + client_id;
            JSONArray json;
            try {
                json = (JSONArray) http_request(query, true);
                if (json != null) {
                    cameras.clear();
                    for (int i = 0; i < json.length(); i++) {
                        cameras.add(new WebCamera(json.getJSONObject(i).getInt("id"), json.getJSONObject(i).getString("url"), json.getJSONObject(i).getString("country"), json.getJSONObject(i).getString("city"), json.getJSONObject(i).getString("description")));
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This refreshes one camera by requesting its own url and storing the returned preview and
     * video list. position must be a valid index into cameras. The whole list is returned.
     */
    public ArrayList<WebCamera> updateCameras(int position) {
        JSONObject json;
        String query = cameras.get(position).url;
        try {
            json = (JSONObject) http_request(query, true);
            if (json != null) {
                if (!json.isNull("img")) {
                    cameras.get(position).preview = json.getString("img");
                }
                if (!json.isNull("video")) {
                    JSONArray array = json.getJSONArray("video");
                    // The video array is replaced, not appended to, whenever the reply has a video
                    // key.
                    cameras.get(position).video = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        cameras.get(position).video[i] = array.getString(i);
                    }
                }
            }
        } catch (ClassCastException | JSONException e) {
            e.printStackTrace();
        }
        return cameras;
    }

    public ArrayList<RadioStation> getRadioStations() {
        return radioStations;
    }

    public void prepareListRadioStations(boolean fav_on) {
        if (access_level == 1) {
            String query = API2_URL + "radiolist.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&client_id=" + client_id;
            // The boolean is appended as the text "true" or "false".
            query += "&fav=" + fav_on;
            JSONArray json;
            try {
                json = (JSONArray) http_request(query, true);
                if (json != null) {
                    radioStations.clear();
                    for (int i = 0; i < json.length(); i++) {
                        // A station counts as favourite for any fav value other than "0".
                        radioStations.add(new RadioStation(json.getJSONObject(i).getInt("id"), json.getJSONObject(i).getString("name"), json.getJSONObject(i).getString("url"), !(json.getJSONObject(i).getString("fav").equals("0"))));
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call makes a blocking network request first and has no access check, then returns the
     * same shared list.
     */
    public ArrayList<Phone> getPhones() {
        preparePhoneList();
        return phones;
    }

    private void preparePhoneList() {
        String query = API2_URL + "phonelist.php?device_id=" + device_id;
        query += "&device_token=" + device_token;
        query += "&client_id=" + client_id;
        JSONArray array;
        try {
            array = (JSONArray) http_request(query, true);
            // The list is cleared only after the reply has been cast, so a reply that is not an
            // array keeps the old list. From here on, the header row is always the first entry,
            // even when the request failed.
            phones.clear();
            Phone phone = new Phone();
            phone.country = "Страна";
            phone.city = "Город";
            phone.phone = "Телефон";
            phone.code = "доп. код";
            phones.add(phone);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Phone entry = new Phone();
                    entry.country = array.getJSONObject(i).getString("country");
                    entry.city = array.getJSONObject(i).getString("city");
                    entry.phone = array.getJSONObject(i).getString("phone");
                    entry.code = array.getJSONObject(i).getString("code");
                    phones.add(entry);
                }
            }
        } catch (ClassCastException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns true only for a result of "1". is_fav is sent as the text "true" or "false".
     */
    public boolean set_radio_favorites(int station_id, boolean is_fav) {
        if (access_level == 1) {
            String query = API2_URL + "setradiofav.php?device_id=" + device_id;
            query += "&device_token=" + device_token;
            query += "&client_id=" + client_id;
            query += "&station_id=" + station_id;
            query += "&is_fav=" + is_fav;
            JSONObject json;
            try {
                json = (JSONObject) http_request(query, true);
                if (json != null) {
                    if (!json.isNull("result")) {
                        if (json.getString("result").equals("1")) return true;
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This asks the registration endpoint about this device. The serial and MAC are sent as a
     * small JSON object in URL-safe Base64, plus a millisecond timestamp. It returns whatever JSON
     * value the server sends, or null, so the caller has to check its type.
     */
    public Object getRegisterData() {
        class Data {
            private String sn = "";
            private String mac = "";
            public Data(String sn, String mac) {
                this.sn = sn;
                this.mac = mac;
            }
            @Override
            public String toString() {
                // Before initApi has authenticated in this instance, both values are null and are
                // written as the text null inside the quotes.
                return "{\"serial\":\"" + sn + "\",\"mac\":\"" + mac + "\"}";
            }
        }
        Data data = new Data(serial_number, mac_addr);
        return http_request(API_URL + "../ajax/registration_api.php?timestamp=" + new Date().getTime() + "&data=" + Base64.encodeToString(data.toString().getBytes(), Base64.URL_SAFE), true);
    }

    /**
     * This submits a request form for this device and returns the server's JSON object reply, or
     * null. A reply of another JSON type throws ClassCastException to the caller.
     */
    public JSONObject sendRequest(String fio, String addr, String phone, String email, String descript, String country) {
        Log.d("XXX", "Send request " + descript);
        class RequestData {
            private Integer access_stb = 1;
            private String mac, serial, stbId, regStbId, fio, address, phone, email, description, country;

            RequestData(String mac, String serial, String stbId, String regStbId,
                 String fio, String address, String phone, String email, String description,
                 String country) {
                this.mac = mac;
                this.serial = serial;
                this.stbId = stbId;
                this.regStbId = regStbId;
                this.fio = fio;
                this.address = address;
                this.phone = phone;
                this.email = email;
                this.description = description;
                this.country = country;
            }

            @Override
            public String toString() {
                // fio, address, phone and email go through JSONObject.quote, which adds the quotes
                // and escapes the content. stbid and regstbid are written without quotes.
                return "{" +
                        "\"mac\":\"" + mac + "\"," +
                        "\"serial\":\"" + serial + "\"," +
                        "\"stbid\":" + stbId + "," +
                        "\"regstbid\":" + regStbId + "," +
                        "\"fio\":" + JSONObject.quote(fio) + "," +
                        "\"address\":" + JSONObject.quote(address) + "," +
                        "\"phone\":" + JSONObject.quote(phone) + "," +
                        "\"email\":" + JSONObject.quote(email) + "," +
                        "\"description\":\"" + description + "\"," +
                        "\"country\":\"" + country + "\"," +
                        "\"access_stb\":" + access_stb + "" +
                        "}";
            }
        }
        RequestData requestData = new RequestData(mac_addr,
                serial_number,
                device_id,
                client_id,
                fio,
                addr,
                phone,
                email,
                descript,
                country);
        String urlData = "";
        try {
            // The whole JSON text is URL-encoded as UTF-8 so it can travel as a single query
            // parameter.
            urlData = URLEncoder.encode(requestData.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return (JSONObject) http_request(API_URL + "../ajax/newrequest.php?data=" + urlData, true);
    }

    /**
     * This starts the periodic log after one period. The activity argument is not used. Call it
     * once per instance: a TimerTask can be scheduled only once, and after interruptLogger the
     * timer is null.
     */
    void initLogger(Activity activity) {
        timer.schedule(timerTask, timerTimeout, timerTimeout);
    }

    /**
     * Cancelling stops future ticks, and both references are dropped, so the logger cannot be
     * restarted on this instance.
     */
    void interruptLogger() {
        if(timer != null) {
            timer.cancel();
            timerTask = null;
        }
        timer = null;
    }

    /**
     * This performs a GET and returns the first JSON value of the body: a JSONObject, a JSONArray
     * or a plain value. It returns null when offline, on any error or non-2xx status, on an empty
     * body, or when the body contains the error marker. With wait_result false it returns null at
     * once, because the thread is not joined.
     */
    private Object http_request(final String urlString, boolean wait_result) {
        final Object[] obj = new Object[1];

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    // Each host check is passed straight to OkHttp's own verifier.
                    client.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    });
                    // A fresh client is built per call with a 5 s connect timeout.
                    client.setConnectTimeout(5, TimeUnit.SECONDS);
                    Request request = new Request.Builder()
                            .addHeader("Charset", "UTF-8")
                            .url(urlString)
                            .build();
                    Response response = client.newCall(request).execute();
                    String http_result = response.body().string();

                    if (response.isSuccessful()) {
                        JSONTokener tokener = new JSONTokener(http_result);
                        if (!http_result.contains("Error!!!")) {
                            if (tokener.more()) {
                                obj[0] = tokener.nextValue();
                            }
                        } else {
                            log_time = 0;
                        }
                    }
                } catch (OutOfMemoryError | IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The request runs only with an active connection; otherwise the method returns null
        // without contacting the server.
        if (info != null && info.isConnected()) {
            thread.start();
            if (wait_result) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return obj[0];
    }

    /**
     * This shows an image in img, using a per-height file cache. A cached file is decoded on the
     * calling thread. Otherwise an AsyncTask downloads the image, scales it to height by height
     * pixels, saves it as PNG and then shows it. Any failure is printed and leaves the view
     * unchanged.
     */
    public void getImageFromUrl(ImageView img, String image_url, int height, boolean dont_cache) {
        try {
            String urlString;
            if (Uri.parse(image_url).getScheme().startsWith("http")) {
                urlString = image_url;
            } else {
                urlString = "http" + image_url;
            }
            // The cache directory sits beside the app files directory, named after it with "_" and
            // the height, for example "<filesDir>_120". Files are named by the URL's last path
            // segment, so two URLs with the same last segment share one file.
            File file = new File(context.getFilesDir() + "_" + height, Uri.parse(urlString).getLastPathSegment());
            // dont_cache forces a fresh download, which overwrites any cached file.
            if (file.exists() && (!dont_cache)) {
                img.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                File dir = new File(context.getFilesDir() + "_" + height);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                class LoadImage extends AsyncTask<String, Void, File> {
                    ImageView img;
                    int size;
                    File file;

                    public LoadImage(ImageView img, int size, File file) {
                        this.img = img;
                        this.size = size;
                        this.file = file;
                    }

                    @Override
                    protected File doInBackground(String... params) {
                        HttpURLConnection con = null;
                        try {
                            URL url = new URL(params[0]);
                            con = (HttpURLConnection) url.openConnection();
                            // The image download uses a 1 s connect timeout.
                            con.setConnectTimeout(1000);
                            con.setRequestMethod("GET");
                            con.setDoInput(true);
                            con.setRequestProperty("Content-type", "image/*");
                            con.setUseCaches(false);
                            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream is = con.getInputStream();
                                if (is != null) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                                    is.close();

                                    // Data that is no image leaves no file behind.
                                    if (bitmap != null) {
                                        FileOutputStream outputStream = new FileOutputStream(this.file);
                                        // The image is scaled to a square of size by size without
                                        // filtering, whatever its aspect ratio. The quality value
                                        // has no effect for PNG.
                                        Bitmap.createScaledBitmap(bitmap, size, size, false).compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                                        outputStream.flush();
                                        outputStream.close();
                                    }
                                }
                            }
                        } catch (IOException | NullPointerException | OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                        // The file is returned even when the download failed. onPostExecute then
                        // shows an older cached copy if one exists, or decodes to null and clears
                        // the view.
                        return this.file;
                    }

                    @Override
                    protected void onPostExecute(File f) {
                        try {
                            this.img.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                        } catch (OutOfMemoryError | Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                LoadImage loadImage = new LoadImage(img, height, file);
                loadImage.execute(urlString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, or null if the
     * message is null.
     */
    public static String md5java(String message) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(message.getBytes("UTF-8"));

            //converting byte array to Hexadecimal String
            StringBuilder sb = new StringBuilder(2 * hash.length);
            for (byte b : hash) {
                // Masking with 0xff makes negative bytes print correctly, so -1 becomes "ff"
                // rather than a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }

            digest = sb.toString();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | NullPointerException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * id, url and the location fields come from prepareListCameras; preview and video stay null
     * until updateCameras fetches them from url.
     */
    public static class WebCamera {
        int id;
        String url;
        String country;
        String city;
        String description;
        String preview;
        String[] video;

        public WebCamera(int id, String url, String country, String city, String description) {
            super();
            this.id = id;
            this.url = url;
            this.country = country;
            this.city = city;
            this.description = description;
        }
    }

    public static class RadioStation {
        int id;
        String name;
        String url;
        /**
         * isfav is false only when the server sent fav "0".
         */
        boolean isfav;

        public RadioStation(int id, String name, String url, boolean isfav) {
            super();
            this.id = id;
            this.name = name;
            this.url = url;
            this.isfav = isfav;
        }
    }

    /**
     * These are rows of the support phone table. preparePhoneList puts a header row of column
     * titles first.
     */
    public static class Phone {
        String country;
        String city;
        String phone;
        String code;
    }

    /**
     * The defaults, id "0" and isRead true, mean there is no unread message until sendLog receives
     * one.
     */
    public static class BillingMessage {
        String id = "0";
        String type = "";
        String message = "";
        boolean isRead = true;
    }

    public static class TerminalItem {
        int id;
        String street;
        /**
         * status and provider are copied from the server as they are; getStreet filters on
         * provider.
         */
        int status;
        String provider;
    }

    /**
     * Each entry holds one text advertisement and the server's integer duration; interstitial
     * markers never become entries.
     */
    static class Advertisement {
        String message;
        int duration;

        public Advertisement(String message, int duration){
            this.message = message;
            this.duration = duration;
        }
    }

    private class LoadImage implements Runnable {
        String image_url;

        public LoadImage(String image_url) {
            this.image_url = image_url;
        }

        @Override
        public void run() {
            try {
                String filename = Uri.parse(image_url).getLastPathSegment();
                String dir = context.getFilesDir() + "/cached_images";
                File file = new File(dir, filename);
                File filedir = new File(dir);
                if ((filedir.exists()) || (filedir.mkdir())) {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder().url(image_url).build();
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.body().contentType().toString().contains("image")) {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(response.body().bytes());
                        fos.flush();
                        fos.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    class Logger extends Thread {
        boolean isStop = false;
        WeakReference<Activity> myActivity;

        Logger(String threadName, Activity activity) {
            super(threadName);
            myActivity = new WeakReference<>(activity);
        }

        public void setStop(boolean stop) {
            this.isStop = stop;
        }

        public void run() {
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                }
            };
        }
    }

    /**
     * prepareChannelList fills each entry field by field, leaving fields null when the server
     * omits them or sends null. url already holds the unwrapped stream address.
     */
    public class Channel_list {
        String id;
        String name;
        String solution_name;
        String url;
        String logo_url;
        String description;
        String is_parent_lock;
        String is_fav;
        String is_arc;

        String tvarc_id;
        String[] genre = new String[3];
        String arc_template;
        String arc_server;

        @Override
        public String toString() {
            return "Channel_list {" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", solution_name='" + solution_name + '\'' +
                    ", url='" + url + '\'' +
                    ", logo_url='" + logo_url + '\'' +
                    ", description='" + description + '\'' +
                    ", is_parent_lock='" + is_parent_lock + '\'' +
                    ", is_fav='" + is_fav + '\'' +
                    ", is_arc='" + is_arc + '\'' +
                    ", tvarc_id='" + tvarc_id + '\'' +
                    ", genre=" + Arrays.toString(genre) +
                    ", arc_template='" + arc_template + '\'' +
                    ", arc_server='" + arc_server + '\'' +
                    '}';
        }
    }

    /**
     * Gson fills this by matching field names to JSON keys, so renaming a field breaks that
     * mapping. Lists the server omits stay null.
     */
    public class Films {
        public class GenreList {
            String id;
            String name;
        }

        public class MovieList {
            String id;
            String name;
            String longtime;//1:51:07
            String year;
            String rating;
            String genres;
            String description;
            String country;
            String director;
            String actors;
            String poster_url;
            String country_2code;
            String quality;
            String parent;
            String favorite;
        }

        /**
         * getFilmsList caps total_count at 300 after parsing.
         */
        int total_count;
        int start_item;
        int is_favorite;
        ArrayList<GenreList> movie_genres;
        ArrayList<MovieList> movie_list;
    }

    /**
     * Gson fills each element of the genre array by field name, and getGenresList turns them into
     * genreArray and the two maps.
     */
    public class FilmGenreList {
        String id;
        String name;
    }

    /**
     * This is the country equivalent of FilmGenreList, used by getCountriesList.
     */
    public class FilmCountriesList {
        String id;
        String name;
    }

    /**
     * file_url arrives wrapped and is unwrapped with decodeURL before being handed to the handler.
     */
    public class FilmFileList {
        String number;
        String movie_id;
        String display_name;
        String file_url;
    }

    /**
     * One payment row from the account info reply, with every value copied as a string.
     */
    public class Last_payments {
        String pay_date;
        String in_out;
        String sum_pay;
        String pay_sys;
        String descript;
    }

    /**
     * This has two kinds of entry. A programme has times, title, detail and channel; a day header
     * has only title set to the formatted date, so a null start_time marks a header.
     */
    public class EPG_list {
        String start_time;
        String end_time;
        String title;
        String detail;
        boolean is_arc;
        String channel_id;

        public EPG_list() {
        }

        /**
         * This builds a day header whose title is the formatted date and whose other fields stay
         * null or false.
         */
        public EPG_list(String header_text) {
            title = header_text;
        }

        @Override
        public String toString() {
            return "EPG_list {" +
                    "start_time='" + start_time + '\'' +
                    ", end_time='" + end_time + '\'' +
                    ", title='" + title + '\'' +
                    ", detail='" + detail + '\'' +
                    ", is_arc=" + is_arc +
                    ", channel_id='" + channel_id + '\'' +
                    '}';
        }
    }
}
