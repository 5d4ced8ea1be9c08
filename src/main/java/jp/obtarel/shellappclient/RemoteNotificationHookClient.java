package jp.obtarel.shellappclient;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ralnevan.android.social.common.RemoteNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RemoteNotificationHookClient extends
    RemoteNotification.RemoteNotificationClient
{
    @Override
    public boolean handleRegistration( Context context, String uid )
    {
        return false;
    }

    @Override
    public boolean handleMessage( Context context, Intent intent )
    {
        String message = intent.getExtras().getString( "message" );

        if ( isSilentRemoteNotification(message) )
        {   // Notification silent

            return true;
        }

        if ( parseMultiTokenSendNotify( context , message) )
        { // Token

            return true;
        }

        if ( NotifyPool.parseJson(context, message) )
        {   // Json notify

            return true;
        }

        return false;
    }

    @Override
    public void tweakNotification( Notification notification,
        Context context, Intent intent )
    {
    }

    private static boolean isSilentRemoteNotification( String message )
    {
        // Check the value of the message part of the intent, return true for the case assuming a silent notification.Appropriate judgment criterion message has not come.
        return TextUtils.isEmpty(message);
    }

    // Sorting multiple tokens of remote notifications
    private boolean parseMultiTokenSendNotify( Context context, String Notifications)
    {
        boolean ret = false;

        // Not a sect separated by a ;
        String strNotify[] = Notifications.split(";");

        // Loop the number of sect Notification
        for(String nowNotify : strNotify){

            if( parseTokenSendNotify( context, nowNotify ) ){
                ret = true;
            }
            //Allow set the same ID
            //Set even if the flag the return value is false
        }

        return ret;
    }

    // Decomposition on remote notifications
    private boolean parseTokenSendNotify( Context context, String Notification){

        // begins with a blank or a comma if Notification
        if( Notification == null || Notification.isEmpty() || Notification.startsWith(",") ){
            // Continue processing
        }
        else{
            return false;
        }

        // -1 keeps trailing empty fields, so an empty date (now) still counts as seven fields.
        String strval[] = Notification.split(",", -1);

        // Judgment to how sect?
        if( 7 == strval.length || 2 == strval.length){
            // Continue processing
        }
        else{
            // Is not token
            return false;
        }

        // ID
        int intID;
        if(0<strval[1].length()){
            try{
                intID = Integer.parseInt(strval[1]);
            }
            catch(NumberFormatException e){
                return false;
            }
        }
        else{
            intID = 0;
        }

        // Erase alert
        if( 2 == strval.length ){
            NotifyPool pool = new NotifyPool();
            pool.read(context);
            NotifyPool.cancelAlert(context,intID);
            pool.deleteByID(intID);
            pool.write(context);

            return true;
        }

        // Title
        String strTitle;
        if(0<strval[2].length())
         strTitle = strval[2];
        else
         strTitle = "グラブル";

        // Details
        String strComment;
        if(0<strval[3].length())
         strComment = strval[3];
        else
         strComment = "グラブル";

         // Notice tickerText
        String strTickerText;
        if(0<strval[4].length())
         strTickerText = strval[4];
        else
         strTickerText = "現在開発中の機能です";

        // Related to Notice sound and vibration
        int intSoundType;
        if(0<strval[5].length()){
            try{
                intSoundType = Integer.parseInt(strval[5]);
            }
            catch(NumberFormatException e){
                return false;
            }
        }
        else{
            intSoundType = 0;
        }

        // Date and time
        Date jdDate;
        if(0<strval[6].length()){

            jdDate = parseStrDate(strval[6]);

            if( jdDate == null )
            {
              return false;
            }
        }
        else{
            jdDate = new Date();
        }
        // Notice when it is zero seconds
        Calendar calDate = Calendar.getInstance();
        calDate.setTime( jdDate );
        calDate.add(Calendar.SECOND,0);

        // Notification
        NotifyPool pool = new NotifyPool();

        pool.read(context);

        NotifyPool.sendAlert(context,intID,strTitle,strComment,strTickerText,calDate,intSoundType);
        pool.add(intID,strTitle,strComment,strTickerText,calDate,intSoundType);

        pool.write(context);

        return true;
    }

    // Parsing the date
    public Date parseStrDate( String strDate )
    {
        TimeZone timezone = TimeZone.getTimeZone("Asia/Tokyo");
        String pattern = _arFORMAT[0];
        Locale locale = Locale.JAPAN;

        int slen = strDate.length();

        // If only numbers and 8?
        if( !strDate.matches("[0-9]+") || 8 != slen ){
            // Pattern matches

            SimpleDateFormat sdf = null;
            Date newdate = null;

            sdf = new SimpleDateFormat( pattern );

            try {
                newdate = new Date(sdf.parse(strDate).getTime());
            } catch ( ParseException e ) {
                try {
                    sdf = new SimpleDateFormat( _arFORMAT[1] );
                    newdate = new Date(sdf.parse(strDate).getTime());
                } catch ( ParseException ee ) {
                    Log.d("RemoteNotify", "Date parse error.(" + strDate + ")");
                }

            }

            return newdate;                 // return

        }

        Calendar calNow = Calendar.getInstance(timezone, locale);
        Calendar calGive = Calendar.getInstance(timezone, locale);

        calNow.setTimeZone(timezone);
        calGive.setTimeZone(timezone);

        // If it starts with 0, will discard.
        if(strDate.startsWith("0")){
            strDate = strDate.substring(1);
            if(strDate.startsWith("0")){
                // 0 is, 0 is not cut to an error.
                return null;
            }
        }

        int intGive;
        try{
            intGive = Integer.parseInt(strDate);
        }
        catch(NumberFormatException e){
            return null;
        }

        //Set the origin of the value
        int intMonth = intGive / 1000000;
        int intDay   = intGive / 10000 % 100;
        int intHour  = intGive / 100 % 100;
        int intMin   = intGive % 100;

        if( ( 0 <= intGive ) && ( 12 >= intMonth ) && ( 0 < intDay && 31 >= intDay ) && ( 23 >= intHour ) && ( 59 >= intMin ) ){
            // Validity check
        }
        else{
            return null;
        }

        calGive.set( Calendar.MONTH,       intMonth - 1 );
        calGive.set( Calendar.DAY_OF_MONTH,     intDay  );
        calGive.set( Calendar.HOUR_OF_DAY,      intHour );
        calGive.set( Calendar.MINUTE,           intMin  );

        long ldiff = calGive.getTimeInMillis() - calNow.getTimeInMillis();

        // Passed less than a day ago: notify now
        if( ldiff < 0 && -DateUtils.DAY_IN_MILLIS < ldiff ){
            return calNow.getTime();
        }

        if( ldiff < 0 ){
            // Passed a day or more ago: move it to next year
            calGive.set( Calendar.YEAR, calGive.get(Calendar.YEAR) + 1 );
        }

        return calGive.getTime();
  }

    // Date formats accepted in a remote notification
    public static final String _arFORMAT[] = {
        "yyyy-MM-dd'T'HH:mm:ss_Z",
        "yyyy-MM-dd'T'HH:mm_Z",
    };
}
