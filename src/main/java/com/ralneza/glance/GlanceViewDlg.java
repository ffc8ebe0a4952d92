/*
 * Shows an always-on clock dialog while the device dozes, and runs its whole life cycle from
 * alarms, broadcasts and sensors. onCreate picks a path by the wake-up reason read from a system
 * setting. On an active wake it starts dozing on the first draw, fills in the time, date, alarm,
 * battery and notification counts, and arms a timeout alarm and a minute-aligned update alarm. On
 * an inactive wake it stops dozing shortly after and waits for a rising gesture. Refresh requests
 * pass through mHandler to handleMessage and updateUi, which gathers data on the shared executor
 * and posts the view changes back; disableGlance hides the view but keeps the dialog, while
 * dismiss tears everything down and clears the static instance that queued tasks check.
 */
package com.ralneza.glance;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.UserManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralneza.glance.data.IndicatorData;
import com.ralneza.glance.notification.PopupDataProvider;
import com.ralneza.glance.utils.Executor;
import com.ralneza.glance.utils.LogTool;
import com.ralneza.glance.utils.SysUtils;
import com.ralneza.glance.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The dialog is itself the SensorEventListener, so the light, proximity and rising sensors all
 * report to onSensorChanged, which tells them apart by sensor type.
 */
public class GlanceViewDlg extends Dialog implements SensorEventListener {
    private final static String TAG = GlanceViewDlg.class.getSimpleName();
    /**
     * Timer type codes passed to setTimer and getTimerPendingIntent; each maps to one of the ACT_
     * actions below, and any other code is handled as an update.
     */
    private final static int TYPE_TIMER_UPDATE = 1;
    private final static int TYPE_TIMER_TIMEOUT = 2;
    private final static int TYPE_CHECK_PROXIMITY_SENSOR = 3;
    private final static int TYPE_STOP_DOZING_FOR_INACTIVE = 4;
    /**
     * Shared across instances and created once in initGlance; it is never released, so a later
     * dialog reuses the same executor.
     */
    private static volatile Executor sExecutor = null;
    /**
     * Actions the dialog sends to itself through AlarmManager and receives in mReceiver; they are
     * registered in initGlance and unregistered only in dismiss.
     */
    private final static String ACT_UPDATE = "com.ralneza.glance.ACT_UPDATE";
    private final static String ACT_TIMEOUT = "com.ralneza.glance.ACT_TIMEOUT";
    private final static String ACT_CHECK = "com.ralneza.glance.ACT_CHECK";
    private final static String ACT_STOP_DOZING = "com.ralneza.glance.ACT_STOP_DOZING";
    /**
     * Sent to other components by sendGlanceEnabledBroadcast, with the display switches packed in
     * a bundle under EXTRA_GLANCE.
     */
    private final static String ACT_GLANCE_ENABLED = "android.app.action.GLANCE_ENABLED";
    private final static String ACT_GLANCE_DISABLED = "android.app.action.GLANCE_DISABLED";
    private final static String EXTRA_GLANCE_TIME_OUT = "extra_glance_time_out";
    private final static String EXTRA_MISSED_CALL = "extra_missed_call";
    private final static String EXTRA_UNREAD_MAIL = "extra_unread_mail";
    private final static String EXTRA_UNREAD_MESSAGE = "extra_unread_message";
    private final static String EXTRA_ALARM = "extra_alarm";
    private final static String EXTRA_CALENDAR = "extra_calendar";
    private final static String EXTRA_GLANCE = "Glance";
    /**
     * Value of mGlanceTimeOut meaning no timeout; setTimer skips the timeout alarm for any
     * negative value, and the ACT_UPDATE handler never treats it as expired because it first
     * checks for a positive timeout.
     */
    private final static int NO_TIME_OUT = -1;
    /**
     * Spacing of the update alarm; setTimer adds it to the current minute with its seconds
     * cleared.
     */
    private final static int ONE_MINUTE = 60000;
    private final static int SENSOR_TYPE_GESTURE_RISE = 33171030;
    private final static int VALUE_WAKE_UP = 1;
    /**
     * Labels used by getSensorName for log output; enableWakeUpEvent also finds the rising sensor
     * by the name EVENT_NAME_RISING.
     */
    private final static String EVENT_NAME_PROXIMITY = "Proximity";
    private final static String EVENT_NAME_LIGHT = "Light";
    private final static String EVENT_NAME_RISING = "Rising";
    private final static String EVENT_NAME_OTHER = "Other";
    /**
     * Lux thresholds and matching backlight levels for onLightSensorChanged;
     * initAutoBacklightConfig replaces these starting values from integer resources each time a
     * dialog is set up.
     */
    private static float sLuxDarkness = 150;
    private static float sLuxIndoorOffice = 1000;
    private static float sLuxOutdoorsOvercast = 5000;
    private static int sBacklightDarkness = 20;
    private static int sBacklightIndoorOffice = 62;
    private static int sBacklightOutdoorsOvercast = 94;
    private static int sBacklightOutdoorsSunny = 126;
    /**
     * Set in initGlance and cleared at the end of dismiss; executor tasks and handler messages
     * check it, so work queued before dismiss does nothing afterwards.
     */
    private static volatile GlanceViewDlg sInstance = null;
    private final Context mContext;
    /**
     * Wall-clock time in milliseconds at which the glance should end, or negative for none, as
     * returned by Utils.getGlanceModeTimeOut.
     */
    private long mGlanceTimeOut;
    /**
     * Time of the last switch to the hidden state; onSensorChanged ignores rising events that
     * arrive within 500 ms of it.
     */
    private long mSuspendTime;
    private TextView mAlarmText;
    private TextView mBatteryText;
    private TextView mTime;
    private TextView mDate;
    private TextView mMissCallText;
    private TextView mMailText;
    private TextView mMsgText;
    private TextView mCalendarEvent;
    private LinearLayout mAlarmLayout;
    private LinearLayout mBatteryLayout;
    private LinearLayout mMissCallLayout;
    private LinearLayout mMailLayout;
    private LinearLayout mMsgLayout;
    private View mDivider1;
    private View mDivider2;
    private SharedPreferences mPref;
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    private Sensor mRisingSensor;
    private Sensor mLightSensor;
    /**
     * Last backlight sent to the doze screen; it starts at 0, so the first light reading sets the
     * brightness unless the computed level is also 0.
     */
    private int mCurrentBrightness;
    /**
     * Makes the pre-draw listener start dozing only once, on the first frame.
     */
    private boolean mIsFirstDraw = true;
    /**
     * True while the glance content is meant to be visible; it gates proximity handling, rising
     * events and the view update that updateUi posts.
     */
    private boolean mIsGlanceViewShown = true;
    /**
     * Written from sensor callbacks and read when the ACT_CHECK alarm fires.
     */
    private volatile boolean mIsNear = false;
    /**
     * Set by updateUi after it fills the views and cleared by the draw listener, which asks for
     * one more redraw when it finds it set.
     */
    private volatile boolean mNeedLockBuffer = false;
    private boolean mIs24HourFormat = false;
    /**
     * Taken once from UserManager in initGlance; while false, the calendar event, the divider
     * above the counts and the call, mail and message rows stay hidden.
     */
    private boolean mIsUnlocked = true;
    /**
     * -100 means no level is known yet; the battery receiver stores the first positive level it
     * gets, and only later changes trigger a refresh.
     */
    private int mGlanceBatteryLevel = -100;
    private long mDelayEnterDoze = 0;
    /**
     * Pending messages and runnables on it are dropped in disableGlance and in dismiss.
     */
    private GlanceViewDlgHandler mHandler = null;
    /**
     * Message codes sent through mHandler and handled in handleMessage.
     */
    private static final int WHAT_PRE_UPDATE_UI = 1000;
    private static final int WHAT_UPDATE_UI = 1001;
    private static final int WHAT_LOCK_BUFFER = 1002;

    /**
     * Read from the system setting STATUS_INACTIVEWAKEUP in initGlance; 0, also the default,
     * selects the active path and 1 the inactive path in onCreate, and any other value selects
     * neither.
     */
    private int mWakeUpReason = 0;
    private static final String STATUS_INACTIVEWAKEUP = "status_inactivewakeup";
    private static final int REASON_ACTIVE_WAKEUP = 0;
    private static final int REASON_INACTIVE_WAKEUP = 1;

    /**
     * Handles the four alarm actions the dialog schedules for itself.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive ( Context context , Intent intent ) {
            LogTool.d( TAG , "onReceive: " + intent.getAction() );
            if ( intent.getAction().equals( ACT_UPDATE ) ) {
                LogTool.d( TAG , "Glance timeout = " + getTimeString( mGlanceTimeOut )
                        + " ; Update time = " + getTimeString( System.currentTimeMillis() ) );
                // A positive timeout that has already passed means the glance is ending, so
                // neither the view is refreshed nor the next minute alarm set; with NO_TIME_OUT
                // the chain keeps running.
                if ( ( mGlanceTimeOut > 0 ) && ( System.currentTimeMillis() >= mGlanceTimeOut ) ) {
                    LogTool.d( TAG , "Glance time out, need not to update" );
                } else {
                    // Queues the refresh through the handler instead of calling updateUi here, so
                    // disableGlance can drop it if it is still pending.
                    mHandler.sendEmptyMessage( WHAT_PRE_UPDATE_UI );
                    LogTool.d( TAG , "onReceive: ACT_UPDATE-" );
                    // Update every 1 minute
                    setTimer( TYPE_TIMER_UPDATE );
                }
            } else if ( intent.getAction().equals( ACT_TIMEOUT ) ) {
                // Time out, enter standby mode
                disableGlance() ;
            } else if ( intent.getAction().equals( ACT_CHECK ) ) {
                // The ACT_CHECK alarm fires 5 seconds after a near proximity reading; the glance
                // is hidden only if the sensor still reports near, and a far reading in between
                // cancels the alarm.
                if ( mIsNear ) {
                    disableGlance();
                } else {
                    LogTool.d( TAG , "Not real in the pocket, skip the proximity event." );
                }
            } else if ( intent.getAction().equals( ACT_STOP_DOZING ) ) {
                // Arrives about one second after the first draw on an inactive wake; when
                // SysUtils.isSupportFihDozingApi returns false, AOD mode is switched off on the
                // executor before dozing stops.
                if ( !SysUtils.isSupportFihDozingApi() ) {
                    sExecutor.execute( new Runnable() {
                        @Override
                        public void run() {
                            Utils.enabledAodMode( false );
                        }
                    } );
                }
                LogTool.d( TAG , "Get alarm to stop dozing for inactive wake up" );
                SysUtils.stopDozing( Screensaver.getInstance() );
            }
        }
    };

    /**
     * Keeps mGlanceBatteryLevel current while the glance is shown; registering for the sticky
     * battery action delivers the current state at once, and that first delivery only sets the
     * level.
     */
    private final BroadcastReceiver mPowerConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive ( Context context , Intent intent ) {
            final String action = intent.getAction();
            LogTool.d( TAG , "Power action: " + action );

            switch ( action ) {
                case Intent.ACTION_BATTERY_CHANGED:
                    // Level as a percentage of the scale, for example 45 of a scale of 50 gives
                    // 90.
                    final int level = getBatteryLevel( intent );
                    LogTool.d( TAG , "Power battery change level: " + level );
                    // Only a change from one known positive level to a different one refreshes the
                    // view; a level of 0 or less is ignored.
                    if ( ( mGlanceBatteryLevel > 0 ) && ( level > 0 )
                            && ( level != mGlanceBatteryLevel ) ) {
                        LogTool.d( TAG , "Power update the latest battery level: " + level );
                        try {
                            mGlanceBatteryLevel = level;
                            mHandler.sendEmptyMessage( WHAT_PRE_UPDATE_UI );
                        } catch ( Exception e ) {
                            e.printStackTrace();
                            LogTool.e( TAG , "BATTERY_CHANGED, " + e.toString() );
                        }
                    } else if ( level > 0 ){
                        LogTool.d( TAG , "Power init the battery level" );
                        mGlanceBatteryLevel = level;
                    }
                    break;
            }
        }
    };

    /**
     * Notification changes from PopupDataProvider arrive through the local broadcast manager and
     * only queue a refresh.
     */
    private final BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive ( Context context , Intent intent ) {
            LogTool.d( TAG , "onNotice: " + intent.getAction() );
            try {
                mHandler.sendEmptyMessage( WHAT_PRE_UPDATE_UI );
            } catch ( Exception e ) {
                e.printStackTrace();
                LogTool.e( TAG , "onNotice, " + e.toString() );
            }
        }
    };

    /**
     * Only the themed constructor is public; each constructor keeps the context for system
     * services and resources.
     */
    private GlanceViewDlg ( Context context ) {
        super( context );
        mContext = context;
    }

    public GlanceViewDlg ( Context context , int themeResId ) {
        super( context , themeResId );
        mContext = context;
    }

    private GlanceViewDlg ( Context context , boolean cancelable ,
            DialogInterface.OnCancelListener cancelListener ) {
        super( context , cancelable , cancelListener );
        mContext = context;
    }

    /**
     * Hides the glance but keeps the dialog alive so a rising gesture can bring it back; it runs
     * on the timeout alarm and when the proximity check finds the sensor still covered.
     */
    private void disableGlance() {
        // Recorded first so that onSensorChanged can ignore a rising event within 500 ms of
        // hiding.
        mSuspendTime = System.currentTimeMillis();
        if ( mHandler != null ) {
            LogTool.d( TAG , "Enforce remove all Runnable and Message." );
            // Drops pending refresh messages so a queued update cannot redraw the hidden view.
            mHandler.removeCallbacksAndMessages( null );
        }
        killTimer(); // must be removed timer, because it's may occur ACT_UPDATE
        showAllUi( false );
        mIsGlanceViewShown = false;

        unregisterNotificationChangeReceiver();
        unregisterBatteryChangeReceiver();
        unregisterPocketEvent();
        // The rising sensor is armed only while hidden; onSensorChanged disarms it again when it
        // shows the glance.
        enableWakeUpEvent( true );
        sExecutor.execute( new Runnable() {
            @Override
            public void run() {
                LogTool.d( TAG , "Translate from U2 to U3 mode" );
                // The task checks sInstance, so it does nothing if dismiss ran before the executor
                // reached it.
                if ( sInstance != null ) {
                    if ( !SysUtils.isSupportFihDozingApi() ) {
                        Utils.enabledAodMode( false );
                    }
                    SysUtils.stopDozing( Screensaver.getInstance() );
                }
            }
        } );
        LogTool.d( TAG , "Send broadcast when glance disable" );
        sendGlanceEnabledBroadcast( false );
    }

    /**
     * Registers or unregisters the listener for the sensor named EVENT_NAME_RISING, found once by
     * scanning every sensor and then cached; when no sensor has that name, both calls do nothing.
     */
    private void enableWakeUpEvent( boolean isEnable ) {
        LogTool.d( TAG , "enableWakeUpEvent: " + isEnable );
        if ( mRisingSensor == null ) {
            List< Sensor > sensorList = mSensorManager.getSensorList( Sensor.TYPE_ALL );
            for ( Sensor s : sensorList ) {
                if ( s.getName().equals( EVENT_NAME_RISING ) ) {
                    mRisingSensor = s;
                    break;
                }
            }
        }

        if ( mRisingSensor != null ) {
            if ( isEnable ) {
                LogTool.d( TAG , "Register rising sensor event" );
                mSensorManager.registerListener( this , mRisingSensor ,
                        SensorManager.SENSOR_DELAY_FASTEST );
            } else {
                LogTool.d( TAG , "Unregister rising sensor event" );
                try {
                    mSensorManager.unregisterListener( this , mRisingSensor );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Formats the next system alarm clock as 24-hour HH:mm whatever the user's 12/24-hour setting;
     * with no alarm set, getNextAlarmClock returns null, the dereference throws and the empty
     * string comes back, which hides the alarm row in updateUi.
     */
    private String getAlarm() {
        String alarmTime = "";
        try {
            AlarmManager alarmManager =
                    ( AlarmManager ) mContext.getSystemService( Context.ALARM_SERVICE );
            alarmTime = new SimpleDateFormat( "HH:mm" , Locale.getDefault() )
                    .format( alarmManager.getNextAlarmClock().getTriggerTime() );
        } catch ( NullPointerException e ) {
            // No next alarm is set
        }
        return alarmTime;
    }

    /**
     * Asks BatteryManager for the current capacity percentage and falls back to
     * mGlanceBatteryLevel, which may still be -100, if the call throws.
     */
    private int getBatteryCapacity() {
        int batteryCapacity = mGlanceBatteryLevel;
        try {
            BatteryManager bm =
                    ( BatteryManager ) mContext.getSystemService( Context.BATTERY_SERVICE );
            batteryCapacity = bm.getIntProperty( BatteryManager.BATTERY_PROPERTY_CAPACITY );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }

    /**
     * Scales the raw level to a percentage; missing extras default to level 0 and scale 100,
     * giving 0.
     */
    private int getBatteryLevel( Intent intent ) {
        int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL , 0 );
        int battScale = intent.getIntExtra( BatteryManager.EXTRA_SCALE , 100 );
        return ( level * 100 ) / battScale;
    }

    /**
     * Picks the battery icon: charging wins over level, then 0 to 35, 36 to 50 and 51 to 99 map to
     * three icons, and 100 or more to the full one; for example 42 percent while not charging
     * gives the 50 icon.
     */
    private int getBatteryRes( boolean isCharging , int batteryLevel ) {
        if ( isCharging ) {
            return R.drawable.glance_bettery_charge_16;
        } else if ( batteryLevel <= 35 ) {
            return R.drawable.glance_bettery_35;
        } else if ( batteryLevel <= 50 ) {
            return R.drawable.glance_bettery_50;
        } else if ( batteryLevel <= 99 ) {
            return R.drawable.glance_bettery_85;
        } else {
            return R.drawable.glance_bettery_full;
        }
    }

    /**
     * Builds a locale-appropriate pattern from the skeleton that SysUtils.getDateFormat returns
     * and formats today's date with it; any exception leaves the empty string.
     */
    private String getDate() {
        String date = "";
        try {
            date = DateFormat.format( DateFormat.getBestDateTimePattern(
                    Locale.getDefault() , SysUtils.getDateFormat( mContext ) ) ,
                    Calendar.getInstance().getTime() ).toString();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns null before the first initGlance and after dismiss.
     */
    public static GlanceViewDlg getInstance() {
        return sInstance;
    }

    /**
     * Maps a sensor type to a label for logs only; unknown types give EVENT_NAME_OTHER.
     */
    private String getSensorName( int type ) {
        String name = null;
        switch ( type ) {
            case Sensor.TYPE_LIGHT:
                name = EVENT_NAME_LIGHT;
                break;
            case Sensor.TYPE_PROXIMITY:
                name = EVENT_NAME_PROXIMITY;
                break;
            case SENSOR_TYPE_GESTURE_RISE:
                name = EVENT_NAME_RISING;
                break;
            default:
                name = EVENT_NAME_OTHER;
        }
        return name;
    }

    /**
     * Chooses the 24- or 12-hour pattern from string resources by the setting read in initGlance,
     * so a later change of that setting shows only in a new dialog.
     */
    private String getTime() {
        SimpleDateFormat sdf;
        if ( mIs24HourFormat ) {
            sdf = new SimpleDateFormat(
                    mContext.getResources().getString( R.string.time_format_24hr ) ,
                    Locale.getDefault() );
        } else {
            sdf = new SimpleDateFormat(
                    mContext.getResources().getString( R.string.time_format_12hr ) ,
                    Locale.getDefault() );
        }
        return sdf.format( Calendar.getInstance().getTime() );
    }

    /**
     * Log helper that prints hour:minute:second:millisecond without zero padding, for example
     * 9:5:3:7; NO_TIME_OUT prints as text.
     */
    private String getTimeString( long time ) {
        if ( time == NO_TIME_OUT ) {
            return "No time out";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( time );
        return calendar.get( Calendar.HOUR_OF_DAY ) + ":" + calendar.get( Calendar.MINUTE )
                + ":" + calendar.get( Calendar.SECOND ) + ":" + calendar.get( Calendar.MILLISECOND );
    }

    /**
     * Every timer shares request code 0 and differs only by action, so each type gets its own
     * PendingIntent, and a rebuilt intent with the same action matches it for cancelling. Update
     * and timeout use flags 0, which returns a matching existing PendingIntent, while check and
     * stop-dozing replace any existing one with FLAG_CANCEL_CURRENT.
     */
    private PendingIntent getTimerPendingIntent( int type ) {
        Intent intent = new Intent();
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        switch ( type ) {
            case TYPE_TIMER_TIMEOUT:
                intent.setAction( ACT_TIMEOUT );
                break;
            case TYPE_CHECK_PROXIMITY_SENSOR:
                intent.setAction( ACT_CHECK );
                return PendingIntent.getBroadcast( mContext , 0 , intent ,
                        PendingIntent.FLAG_CANCEL_CURRENT );
            case TYPE_STOP_DOZING_FOR_INACTIVE:
                intent.setAction( ACT_STOP_DOZING );
                return PendingIntent.getBroadcast( mContext , 0 , intent ,
                        PendingIntent.FLAG_CANCEL_CURRENT );
            default:
                intent.setAction( ACT_UPDATE );
        }
        return PendingIntent.getBroadcast( mContext , 0 , intent , 0 );
    }

    /**
     * Loads the three lux thresholds and four backlight levels from integer resources into the
     * static fields read by onLightSensorChanged; the thresholds must rise from darkness to
     * overcast for the ladder there to pick the right step.
     */
    private void initAutoBacklightConfig() {
        sLuxDarkness =
                mContext.getResources().getInteger( R.integer.lux_darkness );
        sLuxIndoorOffice =
                mContext.getResources().getInteger( R.integer.lux_indoor_office );
        sLuxOutdoorsOvercast =
                mContext.getResources().getInteger( R.integer.lux_outdoors_overcast );
        sBacklightDarkness =
                mContext.getResources().getInteger( R.integer.backlight_darkness );
        sBacklightIndoorOffice =
                mContext.getResources().getInteger( R.integer.backlight_indoor_office );
        sBacklightOutdoorsOvercast =
                mContext.getResources().getInteger( R.integer.backlight_outdoors_overcast );
        sBacklightOutdoorsSunny =
                mContext.getResources().getInteger( R.integer.backlight_outdoors_sunny );

        LogTool.d( TAG , "Lux: darkness - " + sLuxDarkness
                + " ; office - " + sLuxIndoorOffice
                + " ; overcast - " + sLuxOutdoorsOvercast );
        LogTool.d( TAG , "backlight: darkness - " + sBacklightDarkness
                + " ; office - " + sBacklightIndoorOffice
                + " ; overcast - " + sBacklightOutdoorsOvercast
                + " ; sunny - " + sBacklightOutdoorsSunny );
    }

    /**
     * Must run before the views or timers are used: it publishes sInstance, which every queued
     * task and message checks, creates the executor and handler, and registers mReceiver for the
     * four self-addressed actions.
     */
    private void initGlance() {
        try {
            // If reading the setting throws, mWakeUpReason stays 0, the active path.
            mWakeUpReason = Settings.System.getInt(
                    mContext.getContentResolver() ,
                    STATUS_INACTIVEWAKEUP , 0 );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        LogTool.d( TAG , "Wake up reason: " + mWakeUpReason );

        initAutoBacklightConfig();
        setInstance( this );
        setPortraitOnly();
        SysUtils.setShowForAllUsers( getWindow() );

        if ( sExecutor == null ) {
            sExecutor = new Executor(); // should be keep alive (never release)
        }
        mHandler = new GlanceViewDlgHandler( this );
        mSensorManager = ( SensorManager ) mContext.getSystemService( Context.SENSOR_SERVICE );
        IntentFilter filter = new IntentFilter();
        filter.addAction( ACT_UPDATE );
        filter.addAction( ACT_TIMEOUT );
        filter.addAction( ACT_CHECK );
        filter.addAction( ACT_STOP_DOZING );
        mContext.registerReceiver( mReceiver , filter );
        mPref = Utils.getSharedPreferences( mContext );
        // Read once here; getTime uses it for every later refresh.
        mIs24HourFormat = DateFormat.is24HourFormat( mContext );

        UserManager um = ( UserManager ) mContext.getSystemService( Context.USER_SERVICE );
        mIsUnlocked = um.isUserUnlocked();
        LogTool.d( TAG , "mIsUnlocked: " + mIsUnlocked );
    }

    /**
     * Looks up the views once after setContentView; updateUi relies on all of them being found.
     */
    private void initUi() {
        mAlarmLayout = ( LinearLayout ) findViewById( R.id.alarm_layout );
        mBatteryLayout = ( LinearLayout ) findViewById( R.id.battery_layout );
        mMissCallLayout = ( LinearLayout ) findViewById( R.id.misscall_layout );
        mMailLayout = ( LinearLayout ) findViewById( R.id.mail_layout );
        mMsgLayout = ( LinearLayout ) findViewById( R.id.msg_layout );
        mDivider1 = findViewById( R.id.divider1 );
        mDivider2 = findViewById( R.id.divider2 );
        mAlarmText = ( TextView ) findViewById( R.id.alarm_text );
        mBatteryText = ( TextView ) findViewById( R.id.battery_text );
        mTime = ( TextView ) findViewById( R.id.time );
        mDate = ( TextView ) findViewById( R.id.date );
        mMissCallText = ( TextView ) findViewById( R.id.misscall_text );
        mMailText = ( TextView ) findViewById( R.id.mail_text );
        mMsgText = ( TextView ) findViewById( R.id.msg_text );
        mCalendarEvent = ( TextView ) findViewById( R.id.calendar_event );
    }

    /**
     * Reads the sticky battery intent without keeping a receiver. A status of full counts as
     * charging, and so does a null intent, which leaves the default status of full.
     */
    private boolean isCharging() {
        IntentFilter ifilter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
        Intent batteryStatus = mContext.registerReceiver( null , ifilter );
        int status = BatteryManager.BATTERY_STATUS_FULL;
        try {
            status = batteryStatus.getIntExtra( BatteryManager.EXTRA_STATUS , -1 );
        } catch ( NullPointerException e ) {
            e.printStackTrace();
        }
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        LogTool.d( TAG , "isCharging: isCharging=" + isCharging );
        return isCharging;
    }

    /**
     * Each of the five preference readers loads mPref lazily because sendGlanceEnabledBroadcast
     * calls them from onCreate before initGlance assigns it; every switch defaults to shown.
     */
    private boolean isShowAlarm() {
        if ( mPref == null ) {
            mPref = Utils.getSharedPreferences( mContext );
        }
        return mPref.getBoolean( "alarm_information" , true );
    }

    private boolean isShowCalendar() {
        if ( mPref == null ) {
            mPref = Utils.getSharedPreferences( mContext );
        }
        return mPref.getBoolean( "calendar_reminder" , true );
    }

    private boolean isShowMail() {
        if ( mPref == null ) {
            mPref = Utils.getSharedPreferences( mContext );
        }
        return mPref.getBoolean( "unread_mails" , true );
    }

    private boolean isShowMessage() {
        if ( mPref == null ) {
            mPref = Utils.getSharedPreferences( mContext );
        }
        return mPref.getBoolean( "unread_messages" , true );
    }

    private boolean isShowMissCall() {
        if ( mPref == null ) {
            mPref = Utils.getSharedPreferences( mContext );
        }
        return mPref.getBoolean( "missed_calls" , true );
    }

    /**
     * Cancels all four alarm types; the intents are rebuilt with the same actions, so the cancels
     * match what setTimer scheduled.
     */
    private void killTimer() {
        LogTool.d( TAG , "killTimer" );
        AlarmManager alarmManager = ( AlarmManager ) mContext.getSystemService(
                Context.ALARM_SERVICE );
        alarmManager.cancel( getTimerPendingIntent( TYPE_TIMER_UPDATE ) );
        alarmManager.cancel( getTimerPendingIntent( TYPE_TIMER_TIMEOUT ) );
        alarmManager.cancel( getTimerPendingIntent( TYPE_CHECK_PROXIMITY_SENSOR ) );
        alarmManager.cancel( getTimerPendingIntent( TYPE_STOP_DOZING_FOR_INACTIVE ) );
    }

    /**
     * Maps the first lux value to a backlight step, inclusive at each threshold: with the starting
     * values, 800 lux falls in the range above 150 up to 1000 and gives 62, while 6000 lux gives
     * the sunny level 126.
     */
    private void onLightSensorChanged ( float[] ambientLight ) {
        int backlight = 0;
        float lux = ambientLight[ 0 ];

        if ( lux <= sLuxDarkness ) {
            backlight = sBacklightDarkness;
        } else if ( lux <= sLuxIndoorOffice ) {
            backlight = sBacklightIndoorOffice;
        } else if ( lux <= sLuxOutdoorsOvercast ) {
            backlight = sBacklightOutdoorsOvercast;
        } else {
            backlight = sBacklightOutdoorsSunny;
        }

        // test code to get the backlight from the RD testing settings
        if ( Utils.isRdTestingOn( mContext ) ) {
            LogTool.d( TAG , "Rd testing is on!!!!!!!!!!!!" );
            // While the testing switch is on, the level from the settings replaces the computed
            // step entirely.
            backlight = Utils.getGlanceModeBacklight( mContext );
        }

        LogTool.d( TAG , "onLightSensorChanged: ambientLightValue=" + lux + " brightness="
                + backlight + " current=" + mCurrentBrightness );

        // Sends the brightness to the doze screen only when it differs from the last one sent.
        if ( mCurrentBrightness != backlight ) {
            mCurrentBrightness = backlight;
            SysUtils.setDozeScreenBrightness( Screensaver.getInstance() , backlight );
        }
    }

    /**
     * The sticky battery state is delivered on registration; mPowerConnectionReceiver uses that
     * first delivery only to set the level.
     */
    private void registerBatteryChangeReceiver() {
        LogTool.d( TAG , "registerBatteryChange" );
        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction( Intent.ACTION_BATTERY_CHANGED );
        mContext.registerReceiver( mPowerConnectionReceiver , powerFilter );
    }

    /**
     * Arms the light sensor for a single reading; onSensorChanged unregisters it after the first
     * event, so each call gives one brightness update.
     */
    private void registerLightEvent() {
        LogTool.d( TAG , "registerLightEvent" );
        if ( mLightSensor == null ) {
            mLightSensor = mSensorManager.getDefaultSensor( Sensor.TYPE_LIGHT );
        }

        try {
            if ( mSensorManager.registerListener( this , mLightSensor ,
                    SensorManager.SENSOR_DELAY_FASTEST ) ) {
                LogTool.d( TAG , "registerLightEvent: success" );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the local broadcast manager, so only broadcasts sent inside this process reach
     * onNotice.
     */
    private void registerNotificationChangeReceiver() {
        LogTool.d( TAG , "registerNotificationChangeReceiver" );
        IntentFilter filter = new IntentFilter();
        filter.addAction( PopupDataProvider.ACTION_NOTIFICATION_UPDATE );
        LocalBroadcastManager.getInstance( mContext ).registerReceiver( onNotice , filter );
    }

    /**
     * Arms the proximity sensor that drives pocket detection while the glance is shown;
     * disableGlance unregisters it.
     */
    private void registerPocketEvent() {
        LogTool.d( TAG , "Register Pocket Event" );
        if ( mProximitySensor == null ) {
            mProximitySensor = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_PROXIMITY );
        }
        mSensorManager.registerListener( this , mProximitySensor ,
                SensorManager.SENSOR_DELAY_FASTEST );
    }

    /**
     * Packs the five display switches and the timeout setting into a bundle under EXTRA_GLANCE and
     * broadcasts it with the enabled or disabled action.
     */
    private void sendGlanceEnabledBroadcast( boolean enable ) {
        LogTool.d( TAG , "Power sendGlanceEnabledBroadcast: " + enable );
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean( EXTRA_MISSED_CALL , isShowMissCall() );
        bundle.putBoolean( EXTRA_UNREAD_MAIL , isShowMail() );
        bundle.putBoolean( EXTRA_UNREAD_MESSAGE , isShowMessage() );
        bundle.putBoolean( EXTRA_ALARM , isShowAlarm() );
        bundle.putBoolean( EXTRA_CALENDAR , isShowCalendar() );
        LogTool.d( TAG , "Power Glance time out settings: "
                + getGlanceTimeOutSetting( isCharging() ) );
        bundle.putInt( EXTRA_GLANCE_TIME_OUT , getGlanceTimeOutSetting( isCharging() ) );

        intent.putExtra( EXTRA_GLANCE , bundle );
        if ( enable ) {
            intent.setAction( ACT_GLANCE_ENABLED );
        } else {
            intent.setAction( ACT_GLANCE_DISABLED );
        }
        mContext.sendBroadcast( intent );
    }

    /**
     * Synchronized setter for the volatile static; readers use the field directly.
     */
    private static synchronized void setInstance( GlanceViewDlg instance ) {
        sInstance = instance;
    }

    /**
     * Forces portrait orientation through the window attributes and does nothing if the dialog has
     * no window.
     */
    private void setPortraitOnly() {
        Window window = getWindow();
        if ( window != null ) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            window.setAttributes( params );
        }
    }

    /**
     * Schedules one exact wake-up alarm of the given type; on API 23 and later it uses the variant
     * allowed while idle, so the alarms still fire while the device dozes.
     */
    private void setTimer( int type ) {
        LogTool.d( TAG , "setTimer: " + type );
        AlarmManager alarmManager = ( AlarmManager ) mContext.getSystemService(
                Context.ALARM_SERVICE );
        long triggerTime = -1;
        switch ( type ) {
            case TYPE_TIMER_UPDATE:
            default:
                // Aligns updates to minute boundaries: at 10:15:42.300 the seconds are cleared to
                // 10:15:00.000 and one minute is added, giving 10:16:00.000, so the clock changes
                // as the minute turns.
                Calendar scheduleDate = Calendar.getInstance();
                Calendar currentDate = Calendar.getInstance();
                currentDate.set( Calendar.SECOND , 0 );
                currentDate.set( Calendar.MILLISECOND , 0 );

                LogTool.v( TAG , "Current time=" + currentDate.get( Calendar.HOUR_OF_DAY )
                        + ":" + currentDate.get( Calendar.MINUTE )
                        + ":" + currentDate.get( Calendar.SECOND ) + ":"
                        + currentDate.get( Calendar.MILLISECOND ) );

                long current_milliseconds = currentDate.getTimeInMillis();
                scheduleDate.setTimeInMillis( current_milliseconds + ONE_MINUTE );
                LogTool.v( TAG , "Schedule time=" + scheduleDate.get( Calendar.HOUR_OF_DAY )
                        + ":" + scheduleDate.get( Calendar.MINUTE )
                        + ":" + scheduleDate.get( Calendar.SECOND ) + ":"
                        + currentDate.get( Calendar.MILLISECOND ) );

                LogTool.v( TAG , "Time out=" + getTimeString( mGlanceTimeOut ) );
                triggerTime = scheduleDate.getTimeInMillis();
                break;
            case TYPE_TIMER_TIMEOUT:
                // No timeout alarm for NO_TIME_OUT or any other negative value; it returns before
                // any alarm is set.
                if ( mGlanceTimeOut < 0 ) {
                    LogTool.v( TAG , "Need not to set time out timer" );
                    return;
                }
                triggerTime = mGlanceTimeOut;
                LogTool.v( TAG , "Set time out timer = " + getTimeString( mGlanceTimeOut ) );
                break;
            case TYPE_CHECK_PROXIMITY_SENSOR:
                triggerTime = System.currentTimeMillis() + 5000; // 5 secs
                LogTool.v( TAG , "Check proximity time = " + getTimeString( triggerTime ) );
                break;
            case TYPE_STOP_DOZING_FOR_INACTIVE:
                triggerTime = System.currentTimeMillis() + 1000; // 1 secs
                LogTool.v( TAG , "Set time to stop dozing for inactive wake up = "
                        + getTimeString( triggerTime ) );
                break;
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            alarmManager.setExactAndAllowWhileIdle( AlarmManager.RTC_WAKEUP , triggerTime ,
                    getTimerPendingIntent( type ) );
        } else {
            alarmManager.setExact( AlarmManager.RTC_WAKEUP , triggerTime ,
                    getTimerPendingIntent( type ) );
        }
    }

    /**
     * Shows or hides the whole root layout at once, leaving each child's own visibility as
     * updateUi set it.
     */
    private void showAllUi ( boolean isShow ) {
        LinearLayout layout = ( LinearLayout ) findViewById( R.id.activity_glance_view );
        layout.setVisibility( isShow ? View.VISIBLE : View.GONE );
    }

    /**
     * Resets the level to the -100 sentinel so the first battery broadcast after the next
     * registration only sets the level.
     */
    private void unregisterBatteryChangeReceiver() {
        LogTool.d( TAG , "unregisterBatteryChangeReceiver" );
        try {
            mContext.unregisterReceiver( mPowerConnectionReceiver );
        } catch ( IllegalArgumentException e ) {
            e.printStackTrace();
        }
        mGlanceBatteryLevel = -100;
    }

    /**
     * Like unregisterPocketEvent, it looks up the default sensor first if none was found yet, so
     * unregistering before any registration still passes a sensor.
     */
    private void unregisterLightEvent() {
        LogTool.d( TAG , "unregisterLightEvent" );
        if ( mLightSensor == null ) {
            mLightSensor = mSensorManager.getDefaultSensor( Sensor.TYPE_LIGHT );
        }
        try {
            mSensorManager.unregisterListener( this , mLightSensor );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void unregisterNotificationChangeReceiver() {
        LogTool.d( TAG , "unregisterNotificationChangeReceiver" );
        try {
            LocalBroadcastManager.getInstance( mContext ).unregisterReceiver( onNotice );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void unregisterPocketEvent() {
        LogTool.d( TAG , "Unregister Pocket Event" );
        if ( mProximitySensor == null ) {
            mProximitySensor = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_PROXIMITY );
        }
        try {
            mSensorManager.unregisterListener( this , mProximitySensor );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the views in two steps: the executor task puts the screen in doze state, takes a
     * light reading and reads the indicator counts, then posts the view changes to mHandler; both
     * steps recheck sInstance, so nothing happens after dismiss.
     */
    private void updateUi() {
        if ( sInstance != null ) {
            sExecutor.execute( new Runnable() {
                @Override
                public void run() {
                    if ( sInstance != null ) {
                        LogTool.d( TAG , "Release frame buffer" );
                        SysUtils.setDozeScreenState( Screensaver.getInstance() ,
                                Display.STATE_DOZE );
                        registerLightEvent();
                        IndicatorData indicatorData;
                        // On API 26 and later the counts come from notification badges, otherwise
                        // from Utils.getIndicatorData.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                            indicatorData = Utils.getDataFromNotificationBadge( mContext );
                        } else {
                            indicatorData = Utils.getIndicatorData( mContext );
                        }

                        final int call = indicatorData.getCall();
                        final int mail = indicatorData.getMail();
                        final int message = indicatorData.getMessage();
                        final String calendarStr = indicatorData.getCalendarEvent();
                        LogTool.d( TAG , "updateUi:call = " + call
                                + " mail = " + mail
                                + " message = " + message
                                + "\ncalendarStr = " + calendarStr );
                        mHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                // disableGlance may run while this task is on the executor, so
                                // the view is drawn only while glance is still shown.
                                if ( ( sInstance != null ) && mIsGlanceViewShown ) {
                                    showAllUi( true );
                                    mTime.setText( getTime() );
                                    mDate.setText( getDate() );
                                    if ( isShowAlarm() ) {
                                        final String alarmTime = getAlarm();
                                        mAlarmLayout.setVisibility( ( alarmTime != null ) &&
                                                ( !alarmTime.isEmpty() ) ? View.VISIBLE : View.GONE );
                                        mAlarmText.setText( alarmTime );
                                    } else {
                                        mAlarmLayout.setVisibility( View.GONE );
                                    }

                                    // The battery row sits at the start when the alarm row is
                                    // visible and centres itself when it is alone.
                                    if ( mAlarmLayout.isShown() ) {
                                        mBatteryLayout.setGravity( Gravity.START );
                                    } else {
                                        mBatteryLayout.setGravity( Gravity.CENTER );
                                    }

                                    int batteryCapacity = getBatteryCapacity();
                                    LogTool.d( TAG , "Power batteryCapacity= " + batteryCapacity
                                            + " ; mGlanceBatteryLevel: " + mGlanceBatteryLevel );
                                    // A positive level from the battery receiver wins over
                                    // BatteryManager when the two differ, so the text follows the
                                    // last broadcast; before the first broadcast the capacity is
                                    // used as it is.
                                    if ( ( mGlanceBatteryLevel > 0 ) &&
                                            ( batteryCapacity != mGlanceBatteryLevel ) ) {
                                        batteryCapacity = mGlanceBatteryLevel;
                                    }
                                    mBatteryText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                            getBatteryRes( isCharging() , batteryCapacity ) ,
                                            0 , 0 , 0 );
                                    // For example a level of 87 shows as 87%.
                                    mBatteryText.setText( String.format( Locale.getDefault() ,
                                            "%d%%" , batteryCapacity ) );

                                    if ( isShowCalendar() ) {
                                        // The calendar event and its divider need the switch on,
                                        // the user unlocked and a non-empty string; otherwise both
                                        // are gone.
                                        mDivider1.setVisibility( mIsUnlocked && ( calendarStr != null ) &&
                                                ( !calendarStr.isEmpty() ) ? View.VISIBLE : View.GONE );
                                        mCalendarEvent.setVisibility( mIsUnlocked && ( calendarStr != null ) &&
                                                ( !calendarStr.isEmpty() ) ? View.VISIBLE : View.GONE );
                                        mCalendarEvent.setText( calendarStr );
                                    } else {
                                        mDivider1.setVisibility( View.GONE );
                                        mCalendarEvent.setVisibility( View.GONE );
                                    }

                                    // The divider above the counts shows when the user is unlocked
                                    // and at least one of the three count rows is switched on.
                                    mDivider2.setVisibility( mIsUnlocked && ( isShowMissCall()
                                            || isShowMail() || isShowMessage() ) ? View.VISIBLE : View.GONE );
                                    mMissCallLayout.setVisibility( mIsUnlocked && isShowMissCall() ?
                                            View.VISIBLE : View.GONE );

                                    // isShown is true only when the view and all its ancestors are
                                    // visible, so a count is written only for a row left visible
                                    // just above.
                                    if ( mMissCallText.isShown() ) {
                                        mMissCallText.setText( String.valueOf( call ) );
                                    }
                                    mMailLayout.setVisibility( mIsUnlocked && isShowMail() ?
                                            View.VISIBLE : View.GONE );

                                    if ( mMailText.isShown() ) {
                                        mMailText.setText( String.valueOf( mail ) );
                                    }
                                    mMsgLayout.setVisibility( mIsUnlocked && isShowMessage() ?
                                            View.VISIBLE : View.GONE );

                                    if ( mMsgText.isShown() ) {
                                        mMsgText.setText( String.valueOf( message ) );
                                    }
                                    // Tells the draw listener in onCreate that new content is
                                    // ready.
                                    mNeedLockBuffer = true;
                                    LogTool.d( TAG , "updateUi finished" );
                                }
                            }
                        } );
                    }
                }
            } );
        }
    }

    /**
     * Full teardown, unlike disableGlance: it also unregisters mReceiver and every sensor
     * listener, stops dozing, and clears sInstance last so queued tasks and messages find it null.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        LogTool.d( TAG , "dismiss" );
        if ( mHandler != null ) {
            mHandler.removeCallbacksAndMessages( null );
        }
        killTimer();
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // catching it lets dismiss finish even if the receiver is already gone.
        try {
            mContext.unregisterReceiver( mReceiver );
        } catch ( IllegalArgumentException e ) {
            e.printStackTrace();
        }
        unregisterNotificationChangeReceiver();
        unregisterBatteryChangeReceiver();
        if ( mSensorManager != null ) {
            mSensorManager.unregisterListener( this );
        }
        if ( !SysUtils.isSupportFihDozingApi() ) {
            sExecutor.execute( new Runnable() {
                @Override
                public void run() {
                    LogTool.d( TAG , "dismiss thread" );
                    Utils.enabledAodMode( false );
                }
            } );
        }
        SysUtils.stopDozing( Screensaver.getInstance() );
        LogTool.d( TAG , "Send broadcast when glance dismiss" );
        sendGlanceEnabledBroadcast( false );
        setInstance( null );
    }

    /**
     * Reads the time_out preference string and returns it as an int; if it does not parse, the
     * resource default is returned instead.
     */
    public int getGlanceTimeOutSetting( boolean isCharging ) {
        if ( mPref == null ) {
            mPref = Utils.getSharedPreferences( mContext );
        }
        String defValue = mContext.getResources().getString( R.string.default_time_out );
        String time = mPref.getString( "time_out" , defValue );
        int timeOut = Integer.parseInt( defValue );
        try {
            timeOut = Integer.parseInt( time );
        } catch ( NumberFormatException e ) {
            e.printStackTrace();
        }
        return timeOut;
    }

    /**
     * Accuracy changes are only logged.
     */
    public void onAccuracyChanged( Sensor sensor , int accuracy ) {
        LogTool.d( TAG , "onAccuracyChanged sensor name: " + getSensorName( sensor.getType() )
                + " ; accuracy: " + accuracy );
    }

    /**
     * Swallows the back key so the dialog cannot be closed that way.
     */
    @Override
    public void onBackPressed() {
        LogTool.d( TAG , "onBackPressed" );
		// Disable back key
		return;
    }

    /**
     * Sends the enabled broadcast before initGlance, then builds the window and takes the active
     * or inactive path by mWakeUpReason.
     */
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        LogTool.d( TAG , "onCreate" );
        LogTool.d( TAG , "Send broadcast when glance initialized" );
        sendGlanceEnabledBroadcast( true );
        initGlance();
        setContentView( R.layout.activity_glance_view );
        initUi();

        // test code to get the delay enter doze from the RD testing settings
        if ( Utils.isRdTestingOn( mContext ) ) {
            LogTool.d( TAG , "Rd testing is on!!!!!!!!!!!!" );
            mDelayEnterDoze = Utils.getGlanceModeDelay( mContext );
        }

        try {
            ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
            try {
                // Once the window attaches, a draw listener asks for one more redraw of the decor
                // view after each updateUi, clearing mNeedLockBuffer under the dialog's lock so it
                // happens once per update.
                vto.addOnWindowAttachListener( new ViewTreeObserver.OnWindowAttachListener() {
                    @Override
                    public void onWindowAttached() {
                        LogTool.d( TAG , "onWindowAttach" );
                        getWindow().getDecorView().getViewTreeObserver().addOnDrawListener( new ViewTreeObserver.OnDrawListener() {
                            @Override
                            public void onDraw() {
                                LogTool.d( TAG , "onDraw with no delay" );
                                synchronized ( GlanceViewDlg.this ) {
                                    if ( mNeedLockBuffer ) {
                                        getWindow().getDecorView().invalidate();
                                        mNeedLockBuffer = false;
                                    } else {
                                        LogTool.d( TAG , "Not need to lock buffer yet" );
                                    }
                                }
                            }
                        } );
                    }

                    @Override
                    public void onWindowDetached() {
                        LogTool.d( TAG , "onWindowDetach" );
                    }
                } );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            // Starts dozing on the first frame only; returning true lets every draw go ahead.
            vto.addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    LogTool.d( TAG , "onPreDraw" );
                    if ( mIsFirstDraw ) {
                        LogTool.d( TAG , "onPreDraw_startDozing" );
                        mIsFirstDraw = false;
                        if ( !SysUtils.isSupportFihDozingApi() ) {
                            sExecutor.execute( new Runnable() {
                                @Override
                                public void run() {
                                    Utils.enabledAodMode( true );
                                }
                            } );
                        }

                        SysUtils.startDozing( Screensaver.getInstance() );
                        // Active wake: the content is drawn right away through the handler.
                        if ( mWakeUpReason == REASON_ACTIVE_WAKEUP ) {
                            mHandler.sendEmptyMessageDelayed( WHAT_UPDATE_UI , 0 );
                        } else if ( mWakeUpReason == REASON_INACTIVE_WAKEUP ) {
                            // just use the dummy GlanceView, need to enter doze as soon as possible.
                            SysUtils.setDozeScreenState( Screensaver.getInstance() ,
                                    Display.STATE_DOZE );
                            setTimer( TYPE_STOP_DOZING_FOR_INACTIVE );
                        }
                    }
                    return true;
                }
            } );
        } catch ( NullPointerException e ) {
            e.printStackTrace();
        }

        // Active wake: arms the notification, battery, proximity and light inputs, then the
        // timeout alarm and the minute update chain.
        if ( mWakeUpReason == REASON_ACTIVE_WAKEUP ) {
            registerNotificationChangeReceiver();
            registerBatteryChangeReceiver();
            registerPocketEvent();
            registerLightEvent();

            // mGlanceTimeOut must be assigned before setTimer reads it for the timeout alarm.
            mGlanceTimeOut = Utils.getGlanceModeTimeOut( mContext , isCharging() );
            setTimer( TYPE_TIMER_TIMEOUT );
            setTimer( TYPE_TIMER_UPDATE );
        } else if ( mWakeUpReason == REASON_INACTIVE_WAKEUP ) {
            // Inactive wake: the glance counts as hidden from the start, and only the rising
            // sensor is armed to show it.
            LogTool.d( TAG , "Send broadcast when glance disable due to inactive wake up" );
            sendGlanceEnabledBroadcast( false );

            // re-register the rising sensor for next wake up.
            mSuspendTime = System.currentTimeMillis();
            mIsGlanceViewShown = false;
            enableWakeUpEvent( true );
        }
    }

    /**
     * Dispatches each sensor reading by type; all values are also joined into one string for the
     * logs.
     */
    public void onSensorChanged ( SensorEvent event ) {
        LogTool.d( TAG , "onSensorChanged"
                + " type: " + getSensorName( event.sensor.getType() )
                + " ; value: " + event.values[ 0 ] );
        int sensorType = event.sensor.getType();
        StringBuilder sb = new StringBuilder();

        for ( float val : event.values ) {
            sb.append( val );
            sb.append( " ; " );
        }

        String msg = sb.toString();

        switch ( sensorType ) {
            case Sensor.TYPE_LIGHT:
                // The light sensor is unregistered after its first reading, so brightness is set
                // once per registration.
                onLightSensorChanged( event.values );
                unregisterLightEvent();
                break;
            case Sensor.TYPE_PROXIMITY:
                // A distance within 0.01 of zero counts as near; any other value counts as far.
                if ( ( event.values[ 0 ] >= -0.01 )
                        && ( event.values[ 0 ] <= 0.01 ) ) {
                    LogTool.d( TAG , "PROXIMITY Near: " + msg );
                    mIsNear = true;
                    if ( !mIsGlanceViewShown ) {
                        LogTool.d( TAG , "Glance view is not shown and skip the proximity event." );
                    } else {
                        // Near while shown arms a 5-second check instead of hiding at once, so a
                        // short cover does not end the glance.
                        setTimer( TYPE_CHECK_PROXIMITY_SENSOR );
                    }
                } else {
                    LogTool.d( TAG , "PROXIMITY far: " + msg );
                    mIsNear = false;
                    AlarmManager alarmManager = ( AlarmManager ) mContext.getSystemService(
                            Context.ALARM_SERVICE );
                    // Far cancels any pending check.
                    alarmManager.cancel( getTimerPendingIntent( TYPE_CHECK_PROXIMITY_SENSOR ) );
                }
                break;
            case SENSOR_TYPE_GESTURE_RISE:
                // Rising events matter only while hidden; the sensor is also unregistered once the
                // glance shows.
                if ( mIsGlanceViewShown ) {
                    LogTool.d( TAG , "Glance view is shown and skip the rising up event." );
                    return;
                }

                // Only a value of exactly 1.0 wakes the glance; other values are logged and
                // ignored.
                if ( event.values[ 0 ] == 1.0f ) {
                    LogTool.d( TAG , "Detect rising up event: " + msg );
                    // Within 500 ms of mSuspendTime the event is dropped and the glance stays
                    // hidden.
                    if ( ( System.currentTimeMillis() - mSuspendTime ) < 500 ) {
                        LogTool.d( TAG , "Wake up too early, skip the rising up event: " + msg );
                        return;
                    }
                    AlarmManager alarmManager = ( AlarmManager ) mContext.getSystemService( Context.ALARM_SERVICE );
                    // Cancels the stop-dozing alarm left by an inactive wake so it cannot end the
                    // dozing started below.
                    alarmManager.cancel( getTimerPendingIntent( TYPE_STOP_DOZING_FOR_INACTIVE ) );

                    registerLightEvent();

                    if ( !SysUtils.isSupportFihDozingApi() ) {
                        sExecutor.execute( new Runnable() {
                            @Override
                            public void run() {
                                Utils.enabledAodMode( true );
                            }
                        } );
                    }

                    if ( sInstance != null ) {
                        SysUtils.startDozing( Screensaver.getInstance() );
                    }
                    mIsGlanceViewShown = true;
                    mGlanceTimeOut = Utils.getGlanceModeTimeOut( mContext , isCharging() );
                    setTimer( TYPE_TIMER_TIMEOUT );
                    // The broadcast reaches mReceiver, which queues a refresh and schedules the
                    // next minute alarm, restarting the chain that killTimer stopped.
                    final Intent intent = new Intent( ACT_UPDATE );
                    mContext.sendBroadcast( intent );
                    registerNotificationChangeReceiver();
                    registerBatteryChangeReceiver();
                    registerPocketEvent();
                    enableWakeUpEvent( false );
                    LogTool.d( TAG , "Send broadcast when glance detected rising sensor event" );
                    sendGlanceEnabledBroadcast( true );
                } else {
                    LogTool.d( TAG , "Detect disable rising up event: " + msg );
                }
                break;
            default:
                LogTool.d( TAG , "other type: " + sensorType + " ; value: " + msg );
                break;
        }
    }

    /**
     * Handles the message codes this class sends to mHandler; PRE_UPDATE is queued again as
     * UPDATE, so every refresh request passes through the queue and disableGlance can drop pending
     * ones.
     */
    public void handleMessage( Message msg ) {
        LogTool.d( TAG , "handleMessage: " + msg.what );
        switch ( msg.what ) {
            case WHAT_PRE_UPDATE_UI:
                if ( sInstance != null ) {
                    mHandler.sendEmptyMessageDelayed( WHAT_UPDATE_UI , 0 );
                }
                break;
            case WHAT_UPDATE_UI:
                if ( sInstance != null ) {
                    updateUi();
                }
                break;
            case WHAT_LOCK_BUFFER:
                if ( sInstance != null ) {
                    sExecutor.execute( new Runnable() {
                        @Override
                        public void run() {
                            if ( sInstance != null ) {
                                LogTool.d( TAG , "WHAT_LOCK_BUFFER thread" );
                            }
                        }
                    } );
                }
                break;
        }
    }
}
