/*
 * Stores a day count, an on/off flag and a weekday number in one private SharedPreferences file,
 * reached through a lazily created shared instance; each setter commits at once, synchronously,
 * before returning.
 */
package fortune.audiocutter.audioeditor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class AppSettings {
    private static AppSettings instance;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private String preferName = "videosettings";
    private String dayCountKey = "dayCount";
    private String enableKey = "enable";
    private String weekDayKey = "weekDay";

    /**
     * The first caller's context fixes the preferences for the whole process; later calls return
     * that same object whatever context they pass, and creation is not synchronized.
     */
    public static AppSettings getInstance(Context context){
        if(instance == null){
            instance = new AppSettings(context);
        }
        return instance;
    }

    public AppSettings(Context context) {
        // The file name is shared with any other code that reads "videosettings".
        sp = context.getSharedPreferences(preferName, Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public int getDayCount(){
        return sp.getInt(dayCountKey,0);
    }

    public void setDayCount(int i){
        editor.putInt(dayCountKey,i).commit();
    }

    public void setEnabled(boolean s) {
        editor.putBoolean(enableKey,s).commit();
    }
    public int getWeekDay(){
        Calendar calendar = Calendar.getInstance();//获取当前日期
        // With nothing stored, falls back to today's day counted from zero: Calendar reports
        // Sunday as 1, so Sunday yields 0 and Saturday yields 6.
        return sp.getInt(weekDayKey,calendar.get(Calendar.DAY_OF_WEEK)-1);
    }

    public void setWeekDay(int day){
        editor.putInt(weekDayKey,day).commit();
    }

    public boolean isEnabled(){
        return sp.getBoolean(enableKey,false);
    }

}
