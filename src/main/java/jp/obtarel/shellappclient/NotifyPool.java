/*
 * Turns JSON command strings into Android alarms that broadcast to AlarmNotifier, and keeps a
 * file-backed pool of the alarms still pending so they can be registered again later through
 * rethrowAllNotify. parseJson drives the flow: it makes a pool, loads it with read, then for each
 * entry schedules or cancels an alarm with the static sendAlert or cancelAlert and mirrors that in
 * the pool with add or deleteByID, and finally calls write. The pool lives in jsonAll, an object
 * whose "param" array holds one object per alarm; null stands for an empty pool. Alarms are told
 * apart by an intent action built from the package name and id, so reusing an id replaces or
 * cancels the earlier alarm.
 */
package jp.obtarel.shellappclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance methods all read and replace the one jsonAll field and are not synchronized, so one
 * instance should stay on one thread.
 */
public class NotifyPool
{
    /**
     * The defaults apply only in parseJson, for set entries that leave a key out; DEFAULT_AFTER
     * also shifts an explicit date by one second.
     */
    public static final int DEFAULT_GROUPID = 0;
    public static final String DEFAULT_TICKER = "グラブル";
    public static final String DEFAULT_TITLE = "グラブル";
    public static final String DEFAULT_TEXT = "現在開発中の機能です";
    public static final int DEFAULT_AFTER = 1;
    public static final int DEFAULT_ID = 0;
    public static final int DEFAULT_SECOND = 0;
    public static final String NOTIFY_POOL_FILENAME = "notifypool";
    public static final String TAG_COMMAND = "command";
    public static final String TAG_COMMAND_SET = "set_alert";
    public static final String TAG_COMMAND_CANCEL = "cancel_alert";
    public static final String TAG_PARAM = "param";
    public static final String TAG_ID = "id";
    public static final String TAG_GROUPID = "groupid";
    public static final String TAG_TEXT = "text";
    public static final String TAG_TICKER = "ticker";
    public static final String TAG_TITLE = "title";
    /**
     * TAG_DATE is the incoming key for the fire time; stored pool entries keep their formatted
     * fire time under TAG_TIMEZONE instead.
     */
    public static final String TAG_DATE = "date";
    public static final String TAG_AFTER = "after";
    public static final String TAG_TIMEZONE = "timezone";
    
    /**
     * A literal T sits between date and time, and an underscore precedes the numeric zone offset
     * (Z pattern, such as +0900); DATEFORMAT_NOSEC is the same without seconds.
     */
    public static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss_Z";
    public static final String DATEFORMAT_NOSEC = "yyyy-MM-dd'T'HH:mm_Z";

    /**
     * Holds the loaded pool; most failure paths set it back to null, and write then deletes the
     * file.
     */
    private JSONObject jsonAll = null;
    private SimpleDateFormat dateformat = null;
    
    /**
     * Empties the pool by nulling jsonAll rather than storing an empty "param" array.
     */
    private void generateEmpty() {
        jsonAll = null;
    }
    
    /**
     * Loads the pool from the first line of the private file and returns true only if that line
     * parses as JSON and has a "param" key; a missing file, a parse error or a missing key leaves
     * the pool empty and returns false.
     */
    public boolean read(Context context) {
        try (InputStream is = context.openFileInput(NOTIFY_POOL_FILENAME)) {
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String str = br.readLine();
            // An empty file gives a null first line, which is treated like a read failure.
            if( str == null ) throw new IOException("file read error");
            try {
                jsonAll = new JSONObject(str);
            } catch (JSONException e) {
                throw new IOException("file parse error");
            }
            if( ! jsonAll.has(TAG_PARAM)){
                throw new IOException("json not has PARAM");
            }
            br.close();
            isr.close();
            is.close();
            return true;
        } catch (FileNotFoundException e) {
            generateEmpty();
            return false;
        } catch (UnsupportedEncodingException e) {
            generateEmpty();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            generateEmpty();
            return false;
        }
    }

    /**
     * Counts the stored alarms; if "param" is not an array the whole pool is dropped and 0 is
     * returned.
     */
    public int getPoolNum()
    {
        if(jsonAll==null) return 0;
        int count;
        try {
            count = (jsonAll.getJSONArray(TAG_PARAM)).length();
        } catch (JSONException e) {
            jsonAll = null;
            return 0;
        }
        return count;
    }
    
    /**
     * Saves the pool as one line of JSON, the layout read expects; with a null pool it deletes the
     * file, so the next read returns false.
     */
    public void write(Context context) {
        if(jsonAll==null) {
            Log.d("Notify", "write: Notify Pool is empty.");
            context.deleteFile(NOTIFY_POOL_FILENAME);
            return;
        }
        try {
            OutputStream os = context.openFileOutput(NOTIFY_POOL_FILENAME, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            PrintWriter pw = new PrintWriter(osw);
            pw.write(jsonAll.toString());
            pw.close();
            osw.close();
            os.close();
        } catch (FileNotFoundException e) {
            Log.d("Notify", "write: Notify Pool File can not open.");
        } catch (UnsupportedEncodingException e) {
            Log.d("Notify", "write: Encoding error.");
        } catch (IOException e) {
            Log.d("Notify", "write: close error.");
        }
    }
    
    /**
     * Adds one entry whose fire time is already formatted in dateStr form; expired entries are
     * pruned first and any entry with the same id is removed, so each id ends up stored once.
     */
    private boolean add(int id, String ticker, String title, String text, String timezone, int groupid) {
        if(jsonAll!=null && !jsonAll.has(TAG_PARAM)){
        }
        deleteOld();
        deleteByID(id);
        JSONObject json_extra = new JSONObject();
        try {
            json_extra.put(TAG_ID, id);
            json_extra.put(TAG_GROUPID, groupid);
            json_extra.put(TAG_TICKER, ticker);
            json_extra.put(TAG_TITLE, title);
            json_extra.put(TAG_TEXT, text);
            json_extra.put(TAG_TIMEZONE, timezone);
        } catch (JSONException e) {
            Log.d("Notify", "add err");
            return  false;
        }
        // deleteOld and deleteByID can null jsonAll, so the container is rebuilt here before the
        // entry is appended.
        if( jsonAll==null ){
            jsonAll = new JSONObject();
        }
        JSONArray json_array;
        if(!jsonAll.has(TAG_PARAM)){
            json_array = new JSONArray();
        }else{
            try {
                json_array = jsonAll.getJSONArray(TAG_PARAM);
            } catch (JSONException e) {
                return false;
            }
        }
        json_array.put(json_extra);
        try {
            jsonAll.put(TAG_PARAM, json_array);
        } catch (JSONException e) {
            Log.d("Notify", "add: unknown.");
            jsonAll = null;
            return false;
        }
        return true;
    }
    /**
     * The long is epoch milliseconds, as taken by Date.
     */
    public boolean add(int alartid, String ticker, String title, String text, long date, int groupid)
    {
        return add(alartid, ticker, title, text, (new Date(date)), groupid);
    }
    /**
     * Fire time is the current time plus after seconds, so after 0 means now and a negative value
     * gives a past time that the next deleteOld discards.
     */
    public boolean add(int alartid, String ticker, String title, String text, int after, int groupid)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, after);
        return add(alartid, ticker, title, text, cal, groupid);
    }
    public boolean add(int alartid, String ticker, String title, String text, Date date, int groupid)
    {
        if( jsonAll==null || !jsonAll.has(TAG_PARAM)){
            Log.d("Notify", "add: Notify Pool has no param.");
            //memo not stop work
        }
        // The formatter uses the default zone and locale, and its Z output is what deleteOld and
        // rethrowAllNotify later parse back.
        dateformat = new SimpleDateFormat(DATEFORMAT);
        return add(alartid, ticker, title, text, dateformat.format(date), groupid);
    }
    public boolean add(int alartid, String ticker, String title, String text, Calendar date, int groupid)
    {
        if( jsonAll==null || !jsonAll.has(TAG_PARAM)){
            Log.d("Notify", "add: Notify Pool has no param.");
            //memo not stop work
        }
        dateformat = new SimpleDateFormat(DATEFORMAT);
        return add(alartid, ticker, title, text, dateformat.format(date.getTime()), groupid);
    }

    /**
     * Drops entries whose stored time is in the past or fails to parse, then rebuilds jsonAll
     * holding only the "param" array, so any other top-level keys are lost.
     */
    public void deleteOld() {
        if(jsonAll==null || !jsonAll.has(TAG_PARAM)){
            jsonAll=null;
            return;
        }
        try {
            JSONArray json_array = jsonAll.getJSONArray(TAG_PARAM);
            Date now = new Date();
            int length = json_array.length();
            int iter = 0;
            // The loop runs once per original element, but iter moves forward only when an element
            // is kept, because a removal shifts the next element into slot iter. Given [past,
            // future]: pass 0 removes index 0, pass 1 reads the future entry at index 0 and keeps
            // it.
            for(int n=0;n<length;n++)
            {
                JSONObject obj = json_array.getJSONObject(iter);
                // getString throws if an entry has no time; that JSONException ends the whole
                // prune and clears the pool.
                String tz = obj.getString(TAG_TIMEZONE);
                Date date;
                try {
                    dateformat = new SimpleDateFormat(DATEFORMAT);
                    date = new Date(dateformat.parse(tz).getTime());
                } catch (ParseException e) {
                    json_array = Utils.removeJSONArray(json_array, iter);
                    continue;
                }
                if( date.compareTo(now) < 0 ){
                    json_array = Utils.removeJSONArray(json_array, iter);
                } else {
                    iter++;
                }
            }
            jsonAll = new JSONObject();
            jsonAll.put(TAG_PARAM, json_array);
        } catch (JSONException e) {
            jsonAll = null;
            return;
        }
    }
    /**
     * Removes the entries whose "id" equals id; entries with no integer id are kept, and a failure
     * reading the array clears the pool.
     */
    public void deleteByID(int id)
    {
        if(jsonAll==null || !jsonAll.has(TAG_PARAM)){
            jsonAll=null;
            return;
        }
        try {
            JSONArray json_array = jsonAll.getJSONArray(TAG_PARAM);
            int iter = 0;
            for(int n=0;n<json_array.length();n++)
            {
                JSONObject obj = json_array.getJSONObject(iter);
                try {
                    int cid = obj.getInt(TAG_ID);
                    if( cid == id ){
                        json_array = Utils.removeJSONArray(json_array, iter);
                    }
                } catch (JSONException e) {
                }
                iter++;
            }
        } catch (JSONException e) {
            jsonAll = null;
            return;
        }
    }
    /**
     * Registers an alarm again for each stored entry, for example once alarms have been lost.
     * Entries missing any field or with an unparsable time are skipped, and times are not checked
     * against now here.
     */
    public void rethrowAllNotify(Context context)
    {
        if(jsonAll==null || !jsonAll.has(TAG_PARAM)){
            jsonAll=null;
            return;
        }
        try {
            JSONArray json_array = jsonAll.getJSONArray(TAG_PARAM);
            int length = json_array.length();
            for(int n=0;n<length;n++)
            {
                JSONObject obj = json_array.getJSONObject(n);
                int id;
                String ticker;
                String title;
                String text;
                String date_str;
                Date date;
                int groupid;
                try {
                    id = obj.getInt(TAG_ID);
                    ticker = obj.getString(TAG_TICKER);
                    title = obj.getString(TAG_TITLE);
                    text = obj.getString(TAG_TEXT);
                    date_str = obj.getString(TAG_TIMEZONE);
                    groupid = obj.getInt(TAG_GROUPID);
                } catch (JSONException e) {
                    continue;
                }
                try {
                    dateformat = new SimpleDateFormat(DATEFORMAT);
                    date = new Date(dateformat.parse(date_str).getTime());
                } catch (ParseException e) {
                    Log.d("Notify", e.toString());
                    continue;
                }
                // The PendingIntent is keyed by id, so an alarm still pending for the same id is
                // replaced, not duplicated.
                NotifyPool.sendAlert(context, id, ticker, title, text, date, groupid);
            }
        } catch (JSONException e) {
            jsonAll = null;
            return;
        }
    }
    
    /**
     * Intent matching compares the action but not the extras, so this per-id action is what keeps
     * alarms with different ids apart even though every request code is 0.
     */
    private static String getIntentActionWithIDString(Context context, int id){
        return context.getPackageName() + ".notification.id." + Integer.toString(id);
    }
    /**
     * Schedules a broadcast to AlarmNotifier at date, in epoch milliseconds of wall-clock time,
     * waking the device. The extras carry ticker, title, text and groupid as a JSON string under
     * "json"; the id is carried only by the action.
     */
    public static void sendAlert(Context context, int id, String ticker, String title, String text, long date, int groupid)
    {
        Intent intent = new Intent(context, AlarmNotifier.class);
        intent.setAction(NotifyPool.getIntentActionWithIDString(context, id));
        JSONObject json_extra = new JSONObject();
        try {
            json_extra.put(TAG_TICKER, ticker);
            json_extra.put(TAG_TITLE, title);
            json_extra.put(TAG_TEXT, text);
            json_extra.put(TAG_GROUPID, groupid);
            intent.putExtra("json", json_extra.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PendingIntent  pIntent;
        // On Android 12 and later a PendingIntent must state whether it is mutable;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one for the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without the exact-alarm permission only an inexact alarm can be set, so on these
            // versions the notification may arrive late.
            if (am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date, pIntent);
            }else {
                am.set(AlarmManager.RTC_WAKEUP, date, pIntent);
            }
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date, pIntent);
        }
    }
    public static void sendAlert(Context context, int id, String ticker, String title, String text, Date date, int groupid)
    {
        sendAlert(context, id, ticker, title, text, date.getTime(), groupid);
    }
    public static void sendAlert(Context context, int id, String ticker, String title, String text, Calendar date, int groupid)
    {
        sendAlert(context, id, ticker, title, text, date.getTimeInMillis(), groupid);
    }
    /**
     * Fires second seconds after the call, using the device clock at call time.
     */
    public static void sendAlert(Context context, int id, String ticker, String title, String text, int second, int groupid)
    {
        Log.d("Notify", "Alart id:" + Integer.toString(id) + " " + Integer.toString(second) + "秒後 グループ" + Integer.toString(groupid) + " title:" + title + " text:" + text);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, second);
        
        sendAlert(context, id, ticker, title, text, cal.getTimeInMillis(), groupid);
    }
    /**
     * Cancels by building an intent with the same component and action as sendAlert, which is all
     * that AlarmManager needs to match the PendingIntent; extras are not compared.
     */
    public static void cancelAlert(Context context, int id)
    {
        Log.d("Notify", "Alart cancel id:" + Integer.toString(id));
        Intent intent = new Intent(context, AlarmNotifier.class);
        intent.setAction(NotifyPool.getIntentActionWithIDString(context, id));
        PendingIntent  pIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pIntent);
    }

    /**
     * Runs a command object of the form {"command": ..., "param": [...]} and returns false for
     * malformed JSON, a missing "param" or an unknown command. Only set_alert and cancel_alert are
     * handled, and entries that fail on their own are skipped without failing the whole call.
     */
    public static boolean parseJson(Context context, String json)
    {
        JSONObject jsonObj;
        String commandStr;
        try {
            jsonObj = new JSONObject(json);
            commandStr = jsonObj.getString(TAG_COMMAND);
        } catch (JSONException e) {
            Log.d("Notify", "Alert:command" );
            e.printStackTrace();
            return false;
        }
        if(commandStr.equals(TAG_COMMAND_SET)){
            NotifyPool notifyPool = new NotifyPool();
            // A failed read just starts from an empty pool, so a missing file does not stop the
            // command.
            notifyPool.read(context);
            try {
                if( !jsonObj.has(TAG_PARAM) )
                {
                    Log.d("Notify", "Alert:No param" );
                    return false;
                }
                JSONArray jsonParam = jsonObj.getJSONArray(TAG_PARAM);
                for(int _i=0;_i<jsonParam.length();_i++) {
                    JSONObject obj = jsonParam.getJSONObject(_i);
                    // An entry with no id uses id 0, so several such entries overwrite each
                    // other's alarm.
                    int id = obj.optInt(TAG_ID, DEFAULT_ID);
                    // Inside a set command, an entry may carry its own cancel_alert command to
                    // cancel a single id.
                    if( obj.has(TAG_COMMAND) && TAG_COMMAND_CANCEL.equals(obj.getString(TAG_COMMAND)) ){
                        NotifyPool.cancelAlert(context, id);
                        notifyPool.deleteByID(id);
                    } else {
                        String ticker = obj.optString(TAG_TICKER, DEFAULT_TICKER);
                        String title = obj.optString(TAG_TITLE, DEFAULT_TITLE);
                        String text = obj.optString(TAG_TEXT, DEFAULT_TEXT);
                        int after = obj.optInt(TAG_AFTER, DEFAULT_AFTER);
                        int groupid = obj.optInt(TAG_GROUPID, DEFAULT_GROUPID);
                        // With a date, the fire time is date plus after seconds; without one it is
                        // now plus after seconds.
                        if(obj.has(TAG_DATE)) {
                            String date_str = obj.getString(TAG_DATE);
                            try
                            {
                                // The date arrives URL-encoded, so a plus sign in the offset has
                                // to be sent as %2B; a bare + decodes to a space and both formats
                                // below then fail to parse.
                                date_str = URLDecoder.decode(date_str, "UTF8");
                            }catch (UnsupportedEncodingException e){
                                continue;
                            }
                            SimpleDateFormat sdf;
                            Date date;
                            try
                            {
                                sdf = new SimpleDateFormat(DATEFORMAT);
                                date = new Date(sdf.parse(date_str).getTime());
                            } catch (ParseException e) {
                                // A date without seconds, such as T10:00_+0900, fails the first
                                // format and parses here; with the default after of 1 it fires at
                                // 10:00:01.
                                try
                                {
                                    sdf = new SimpleDateFormat(DATEFORMAT_NOSEC);
                                    date = new Date(sdf.parse(date_str).getTime());
                                } catch (ParseException e2) {
                                    Log.d("Notify", "Date parse error.(" + date_str + ")");
                                    continue;
                                }
                            }
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.add(Calendar.SECOND, after);
                            // Past times are logged and skipped, being neither scheduled nor
                            // stored.
                            if(cal.before(Calendar.getInstance())){
                                Log.d("Notify", "Past date has set. (" + date_str + " + " + Integer.toString(after) + " sec)");
                            }else{
                                NotifyPool.sendAlert(context, id, ticker, title, text, cal, groupid);
                                // The alarm is registered before the pool entry is stored; add
                                // prunes expired entries and any older entry with this id.
                                notifyPool.add(id, ticker, title, text, cal, groupid);
                            }
                        }
                        else
                        {
                            NotifyPool.sendAlert(context, id, ticker, title, text, after, groupid);
                            notifyPool.add(id, ticker, title, text, after, groupid);
                        }
                    }
                }
                // Written once after the whole list, so a JSONException partway through returns
                // false without saving, even though alarms already set stay set.
                notifyPool.write(context);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Notify", "Notify Command ERROR");
                return false;
            }
        }else if(commandStr.equals(TAG_COMMAND_CANCEL)){
            NotifyPool notifyPool = new NotifyPool();
            notifyPool.read(context);
            try {
                if( !jsonObj.has(TAG_PARAM) )
                {
                    Log.d("Notify", "Alert:No param" );
                    return false;
                }
                JSONArray jsonParam = jsonObj.getJSONArray(TAG_PARAM);
                for(int _i=0;_i<jsonParam.length();_i++) {
                    JSONObject obj = jsonParam.getJSONObject(_i);
                    // In a cancel command an entry with no id is skipped rather than falling back
                    // to id 0.
                    if( ! obj.has(TAG_ID)){
                        Log.d("Notify", "Alert:No id or text" );
                        continue;
                    }
                    int id = obj.getInt(TAG_ID);
                    NotifyPool.cancelAlert(context, id);
                    notifyPool.deleteByID(id);
                }
                // The pool is saved with the cancelled ids removed, so rethrowAllNotify will not
                // register them again.
                notifyPool.write(context);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }else{
            // Any other command string is rejected without reading or writing the pool.
            return false;
        }
        return true;
    }
}
