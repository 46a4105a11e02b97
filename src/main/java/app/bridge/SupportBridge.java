/*
 * Talks to a support-chat backend over HttpURLConnection. sendIntro posts the website and session
 * ids to /public/intro. fetchGreeting reads /public/greeting and, when the greeting is enabled and
 * has text, schedules a PostedAction carrying the text on the main thread after a clamped delay.
 * baseUrl and websiteId are shared volatile settings that SupportEventsListener reads before
 * queuing work on requestExecutor.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.PostedAction;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * 客服会话桥：会话加载后向服务端报备会话 id，并拉取欢迎语。
 */
public abstract class SupportBridge {

    /**
     * An empty value makes SupportEventsListener skip the session report.
     */
    public static volatile String websiteId = "";
    public static volatile String baseUrl = "";
    public static boolean visibilityEnsured;

    /** 网络调用专用线程，串行化本桥的请求。 */
    public static final ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
    /** 主线程 Handler：欢迎语在主线程投递。 */
    public static final Handler mainHandler = new Handler( Looper.getMainLooper() );

    /** 客服 SDK 事件回调。 */
    public static final SupportEventsListener s_eventsListener = new SupportEventsListener();

    /** body 为 null 时发 GET，否则以 JSON POST；仅 2xx 返回响应文本，其余返回 null。 */
    public static String request( String url, String body ) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
        try
        {
            // A 5 s connect timeout and an 8 s read timeout bound each call, so the single request
            // thread cannot stay blocked indefinitely.
            connection.setConnectTimeout( 5000 );
            connection.setReadTimeout( 8000 );
            if ( body != null )
            {
                connection.setRequestMethod( "POST" );
                connection.setDoOutput( true );
                connection.setRequestProperty( "Content-Type", "application/json" );
                try ( OutputStream outputStream = connection.getOutputStream() )
                {
                    outputStream.write( body.getBytes( Charsets.UTF_8 ) );
                }
            }
            int responseCode = connection.getResponseCode();
            // A non-2xx status returns null without reading the body; the finally block still
            // disconnects.
            if ( responseCode < 200 || responseCode >= 300 )
                return null;
            try ( BufferedReader reader = new BufferedReader(
                    new InputStreamReader( connection.getInputStream(), Charsets.UTF_8 ), 8192 ) )
            {
                return TextStreamsKt.readText( reader );
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    public static void sendIntro( String baseUrl, String websiteId, String sessionId ) throws IOException, JSONException
    {
        String body = new JSONObject().put( "website_id", websiteId ).put( "session_id", sessionId ).toString();
        // Trailing slashes are trimmed first, so "api/" becomes "api/public/intro". The response
        // text is ignored.
        request( StringsKt.trimEnd( baseUrl, '/' ) + "/public/intro", body );
    }

    public static void fetchGreeting( String baseUrl, String websiteId ) throws IOException, JSONException
    {
        String response = request( StringsKt.trimEnd( baseUrl, '/' ) + "/public/greeting?website_id="
                + URLEncoder.encode( websiteId, "UTF-8" ), null );
        // A non-2xx reply, a disabled greeting or empty text each end the call without scheduling
        // anything.
        if ( response == null )
            return;
        JSONObject object = new JSONObject( response );
        if ( !object.optBoolean( "enabled", false ) )
            return;
        String text = object.optString( "text", "" );
        if ( text.length() == 0 )
            return;
        // 延迟限制在 0～30 秒之间
        long delayMs = (long) ( object.optDouble( "delay_sec", 3.0 ) * 1000 );
        if ( delayMs < 0L )
            delayMs = 0L;
        else if ( delayMs > 30000L )
            delayMs = 30000L;
        // Posting through the main-looper Handler runs the action on the UI thread.
        mainHandler.postDelayed( new PostedAction( 19, text ), delayMs );
    }
}
