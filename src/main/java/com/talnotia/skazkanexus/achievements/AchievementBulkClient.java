/*
 * Sends one 17-digit steamId and a batch of app ids as JSON over HTTPS and turns the per-app
 * achievement lists in the reply into immutable Result objects. sync checks and de-duplicates the
 * input, opens the connection, adds headers and NodeIdentityCore authorization, writes the body,
 * reads a size-capped reply and maps each row. The active connection and the cancelled flag are
 * shared with cancel(), which may be called from another thread. check() runs between steps so
 * that cancellation, a thread interrupt or the deadline stops the work with an IOException.
 */
package com.talnotia.skazkanexus.achievements;

import android.content.Context;
import android.os.Build;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazkanexus.net.TransportAbort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AchievementBulkClient {
    private static final String ENDPOINT = "https://achievements-host.example/api/skazka-nexus/achievements-bulk";
    public static final int MAX_BATCH = 40;
    private final long deadline;
    private volatile HttpsURLConnection active;
    private volatile boolean cancelled;

    public AchievementBulkClient() { this(Long.MAX_VALUE); }
    /**
     * The deadline is an absolute System.nanoTime() value, not a duration. The no-argument
     * constructor passes Long.MAX_VALUE, so the time test in check() never trips.
     */
    public AchievementBulkClient(long nanoDeadline) { this.deadline = nanoDeadline; }
    /**
     * The flag is set first, so a cancel that arrives before the connection opens still makes the
     * next check() fail. active is read once into a local so that a concurrent clear cannot null
     * it between the test and the disconnect.
     */
    public void cancel() { cancelled = true; HttpsURLConnection c = active; active=null; if (c!=null) TransportAbort.disconnect(c); }
    private void check() throws IOException { if (cancelled || Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) throw new IOException("achievement_bulk_cancelled_or_deadline"); }

    public List<Result> sync(Context context, String steamId, List<Integer> appIds) throws Exception {
        // LinkedHashSet keeps the first-seen order, so [10, 10, null, -3, 20] becomes [10, 20]. No
        // valid id, or more than MAX_BATCH distinct ones, throws. active is published before
        // check() so that a cancel from this point on can abort the connection.
        check(); if (steamId == null || !steamId.matches("\\d{17}")) throw new IllegalArgumentException("steamId"); LinkedHashSet<Integer> unique = new LinkedHashSet<Integer>(); if (appIds != null) for (Integer id : appIds) if (id != null && id > 0) unique.add(id); if (unique.isEmpty() || unique.size() > MAX_BATCH) throw new IllegalArgumentException("appIds"); JSONObject body = new JSONObject().put("steamId", steamId); JSONArray ids = new JSONArray(); for(Integer id: unique) ids.put(id); body.put("appIds", ids); byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); HttpsURLConnection c = (HttpsURLConnection) new URL(ENDPOINT).openConnection(); active=c; check();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10_000); c.setReadTimeout(60_000); c.setUseCaches(false); c.setRequestMethod("POST"); c.setDoOutput(true);
        // Fixed-length streaming declares the exact UTF-8 byte count, so exactly bytes must be
        // written.
        c.setRequestProperty("Accept","application/json"); c.setRequestProperty("Content-Type","application/json; charset=utf-8"); c.setRequestProperty("X-Skazka-Client","skazka-nexus"); c.setRequestProperty("X-Skazka-Package", context.getPackageName()); c.setRequestProperty("X-Skazka-App-Version","0.8.85"); c.setRequestProperty("X-Skazka-App-Code",Integer.toString(95)); c.setRequestProperty("X-Skazka-Android-Api",Integer.toString(Build.VERSION.SDK_INT)); c.setRequestProperty("X-Skazka-Node-Core",Integer.toString(NodeIdentityCore.coreVersion())); NodeIdentityCore.authorizeConnection(context,c); c.setFixedLengthStreamingMode(bytes.length);
        try {
            // For a non-2xx status the error stream is drained instead. Any status other than 200,
            // including other 2xx codes, throws with the code in the message.
            check(); try(OutputStream out=c.getOutputStream()){ check(); out.write(bytes);} check(); int rc=c.getResponseCode(); String response=readText(rc>=200&&rc<300?c.getInputStream():c.getErrorStream()); if(rc!=200) throw new IOException("achievement_bulk_http_"+rc);
            JSONObject root=new JSONObject(response); JSONArray input=root.getJSONArray("results"); ArrayList<Result> out=new ArrayList<Result>(input.length());
            // Missing fields default to empty strings, false or 0. Rows whose appId is absent or
            // not positive are dropped. A single row with more than 5000 achievements aborts the
            // whole sync.
            for(int i=0;i<input.length();i++){ JSONObject row=input.getJSONObject(i); int id=row.optInt("appId",0); String status=row.optString("status","error"); ArrayList<AchievementItem> items=new ArrayList<AchievementItem>(); JSONArray a=row.optJSONArray("achievements"); if(a!=null&&a.length()>5_000) throw new IOException("achievement_count_limit"); if(a!=null) for(int j=0;j<a.length();j++){ JSONObject x=a.getJSONObject(j); items.add(new AchievementItem(x.optString("apiName",""),x.optString("name",""),x.optString("description",""),x.optBoolean("achieved",false),x.optLong("unlockTime",0L),x.optString("icon",""),x.optString("iconGray",""),x.optBoolean("hidden",false)));} if(id>0) out.add(new Result(id,status,List.copyOf(items))); }
            return List.copyOf(out);
        } finally { c.disconnect(); if(active==c) active=null; }
    }
    /**
     * A null stream gives "". The body is capped at 8 MiB: if out.size() plus the new chunk
     * exceeds 8388608, it throws. check() runs after every chunk, so a cancel interrupts a slow
     * read.
     */
    private String readText(InputStream input) throws Exception { if(input==null) return ""; try(InputStream in=input; ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] b=new byte[4096]; int r; while((r=in.read(b))>=0){ check(); if(out.size()+r>8*1024*1024) throw new IOException("achievement_bulk_too_large"); out.write(b,0,r);} return out.toString(StandardCharsets.UTF_8);} }
    /**
     * A null status becomes "error" and null items become an empty list, so callers never get null
     * from either field.
     */
    public static final class Result { public final int appId; public final String status; public final List<AchievementItem> items; Result(int id,String status,List<AchievementItem> items){ appId=id; this.status=status==null?"error":status; this.items=items==null?Collections.<AchievementItem>emptyList():items; } }
}
