/*
 * Runs a background service that keeps an ongoing notification panel for switching the SRS
 * TruMedia audio effect on or off and picking one of three presets. onCreate reads the current
 * enable flag and preset from the AudioManager parameters, registers NoticeReceiver for the
 * panel's button broadcasts and the shared config-changed broadcast, then draws the panel. Each
 * button click broadcasts an action that the receiver turns into new state, writes back through
 * AudioSystemCFG_Set and redraws with SetupNotification. SRS_Enabled and SRS_Preset are the state
 * these methods share, and PulseNotice animates the icon level through the handler.
 */
package com.welnevan.trumedia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

public class NoticeService extends Service
{	
	/**
	 * Tag and ID together identify the one notification that notify replaces on each redraw and
	 * onDestroy cancels.
	 */
	static final String NotifTag = "SRS Media Panel";
 	static final int NotifID = 3791;
 	static final String IntentPowerToggle = "com.welnevan.trumedia.NoticeService.PowerToggle";
 	static final String IntentMusicToggle = "com.welnevan.trumedia.NoticeService.MusicToggle";
 	static final String IntentMovieToggle = "com.welnevan.trumedia.NoticeService.MovieToggle";
 	static final String IntentNewsToggle = "com.welnevan.trumedia.NoticeService.NewsToggle";
 	static final String IntentSRSCFG = "com.welnevan.trumedia.CFGChanged";
 	
 	NoticeReceiver NoticeRecv;
 	NotificationManager NotifManager;
 	
 	int Mode = 0;
 	
	Notification Notif = null;
	
 	boolean SRS_Enabled = true;
 	/**
 	 * Preset numbers map to panel labels: 0 music, 1 movie, 2 podcast; any other value shows a
 	 * blank label and no highlighted preset button. Both defaults stay if the audio parameters
 	 * omit their keys.
 	 */
 	int SRS_Preset = 1;
 	boolean SRS_WasMovie = false;
 	int SRS_AlertLevel = 0;	// 0-100 when blinking indicator
 	
 	String Last_Package = "";
 	
 	private Handler DelayCall = new Handler();
 	
 	/**
 	 * Created once and reused for every config write; onCreate adds the source extra that lets
 	 * this service's own receiver ignore its echo.
 	 */
 	Intent CFGBroadcast = new Intent(IntentSRSCFG);
 	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		CFGBroadcast.putExtra("SRSSource", NoticeService.class.getName());
		
		NoticeRecv = new NoticeReceiver();
		
		IntentFilter iF = new IntentFilter(IntentPowerToggle);
		iF.addAction(IntentMusicToggle);
		iF.addAction(IntentMovieToggle);
		iF.addAction(IntentNewsToggle);
		iF.addAction(IntentSRSCFG);
		registerReceiver(NoticeRecv, iF);
		
		AudioSystemCFG_Get();
		
    	NotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		SetupNotification();
	}

	void AudioSystemCFG_Get()
	{
		AudioManager AudioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// The reply is parsed as semicolon-separated key=value pairs, e.g.
		// "srs_cfg:trumedia_enable=1;srs_cfg:trumedia_preset=2" gives enabled with preset 2. Pairs
		// without a value after '=' are skipped, and a preset value that is not a decimal integer
		// makes parseInt throw.
		String result = AudioMan.getParameters("srs_cfg:trumedia_enable;srs_cfg:trumedia_preset");
		String[] inKeys = result.split(";");
		for(int i=0;i<inKeys.length;i++)
		{
			String[] inParam = inKeys[i].split("=");
			if(inParam.length>=2)
			{
				// Any value not starting with '0' counts as enabled.
				if(inParam[0].equals("srs_cfg:trumedia_enable"))
					SRS_Enabled = !inParam[1].startsWith("0");
				if(inParam[0].equals("srs_cfg:trumedia_preset"))
					SRS_Preset = Integer.parseInt(inParam[1]);
			}
		}
	}
	
	void AudioSystemCFG_Set(boolean enable,int preset)
	{
		AudioManager AudioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
        // Both keys go in one setParameters call, preset first; the broadcast then tells other
        // listeners, tagged with this class's name as its source.
        AudioMan.setParameters("srs_cfg:trumedia_preset="+preset+
        						";srs_cfg:trumedia_enable="+(enable?"1":"0"));
        
        sendBroadcast(CFGBroadcast);
	}
	
	@Override
	public void onDestroy()
	{
		// The receiver is unregistered and pending pulse steps are dropped before the notification
		// is cancelled, so neither path can redraw and post it again afterwards.
		unregisterReceiver(NoticeRecv);
		DelayCall.removeCallbacksAndMessages(null);
		NotifManager.cancel(NotifTag,NotifID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so clients cannot bind to an interface; the service is used only through
		// startService.
		return null;
	}
	
    public class NoticeReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			if(intent.getAction().equals(IntentPowerToggle))
			{
				// Flips only the enable flag and keeps the current preset, so switching back on
				// restores the last preset.
				if(SRS_Enabled)
					SRS_Enabled = false;
				else
					SRS_Enabled = true;
				
				AudioSystemCFG_Set(SRS_Enabled,SRS_Preset);
				
				SetupNotification();
				
	        }
			else if(intent.getAction().equals(IntentMusicToggle))
			{
				// Each preset button selects its preset and also forces the effect on, even when
				// it was off.
				SRS_Preset = 0;
				SRS_Enabled = true;
				
				AudioSystemCFG_Set(SRS_Enabled,SRS_Preset);
				
				SetupNotification();
			}
			else if(intent.getAction().equals(IntentMovieToggle))
			{
				SRS_Preset = 1;
				SRS_Enabled = true;
				
				AudioSystemCFG_Set(SRS_Enabled,SRS_Preset);
				
				SetupNotification();
			}
			else if(intent.getAction().equals(IntentNewsToggle))
			{
				SRS_Preset = 2;
				SRS_Enabled = true;
				
				AudioSystemCFG_Set(SRS_Enabled,SRS_Preset);
				
				SetupNotification();
			}
			else if(intent.getAction().equals(IntentSRSCFG))
			{
				// Only reload when the change came from somewhere other than this service
				String src = intent.getStringExtra("SRSSource");
				// A missing extra yields null, which never equals the name, so broadcasts without
				// a source also trigger a reload.
				if(!NoticeService.class.getName().equals(src))
				{
					AudioSystemCFG_Get();
					SetupNotification();
				}
			}
			else
			{
				Intent resultIntent = new Intent(NoticeService.this,MainUI.class);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(resultIntent);
			}
        }
    }
    
    /**
     * Steps the notification icon level upward every 100 ms and then back to 0. Traced from level
     * 0: Start is forced, the level becomes 1 and then 11 is drawn; later calls draw 21 through
     * 91, then 101 capped to 100, and the following call resets to 0, redraws and posts no further
     * step. Passing true while a pulse runs restarts at 1 and posts another delayed step.
     */
    public void PulseNotice(boolean Start)
    {
    	if(SRS_AlertLevel==0)
    		Start = true;
    	
    	if(Start)
    		SRS_AlertLevel = 1;
    	
    	if(SRS_AlertLevel == 100)
    	{
    		SRS_AlertLevel = 0;
    		SetupNotification();
    	}
    	else
    	{
    		SRS_AlertLevel += 10;
    		if(SRS_AlertLevel>=100)
    			SRS_AlertLevel = 100;
    			
    		SetupNotification();
    		
    		DelayCall.postDelayed(new Runnable() {
                public void run() {
                	PulseNotice(false);
                }
            }, 100);
    	}
    	
    }
    
    
    RemoteViews contentView = null;
    public void SetupNotification()
    {
    	// The remote layout is rebuilt from scratch each call, so every label, visibility and
    	// click target below must be set again.
    	contentView = new RemoteViews(getPackageName(), R.layout.noticepanel);
    	
    	if(SRS_Enabled)
    	{
    		if(SRS_Preset==0)
    			contentView.setTextViewText(R.id.textView1, "SRS Music Enabled");
    		else if(SRS_Preset==1)
    			contentView.setTextViewText(R.id.textView1, "SRS Movie Enabled");
    		else if(SRS_Preset==2)
    			contentView.setTextViewText(R.id.textView1, "SRS Podcast Enabled");
    		else
    			contentView.setTextViewText(R.id.textView1, " ");
    	}
    	else
    		contentView.setTextViewText(R.id.textView1, "SRS Disabled");
    	
    	// Each button has On and Off variants, and each preset button also has disabled variants;
    	// exactly one variant per button is visible for the current flag and preset, e.g. enabled
    	// with preset 1 shows PowerOn, MusicOff, MovieOn and NewsOff.
    	contentView.setViewVisibility(R.id.PowerOn, (SRS_Enabled)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.PowerOff, (!SRS_Enabled)?View.VISIBLE:View.GONE);
    	Intent intentPower = new Intent(IntentPowerToggle);
    	// Request code 0 is shared, but the distinct actions keep the four PendingIntents apart,
    	// and every variant of a button sends the same broadcast.
    	PendingIntent pendingIntentPower = PendingIntent.getBroadcast(this, 0, intentPower, 0);
    	contentView.setOnClickPendingIntent(R.id.PowerOn, pendingIntentPower);
    	contentView.setOnClickPendingIntent(R.id.PowerOff, pendingIntentPower);
    	
    	contentView.setViewVisibility(R.id.MusicOn, (SRS_Enabled && SRS_Preset==0)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.MusicOff, (SRS_Enabled && SRS_Preset!=0)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.MusicOnDis, (!SRS_Enabled && SRS_Preset==0)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.MusicOffDis, (!SRS_Enabled && SRS_Preset!=0)?View.VISIBLE:View.GONE);
    	Intent intentMusic = new Intent(IntentMusicToggle);
    	PendingIntent pendingIntentMusic = PendingIntent.getBroadcast(this, 0, intentMusic, 0);
    	contentView.setOnClickPendingIntent(R.id.MusicOn, pendingIntentMusic);
    	contentView.setOnClickPendingIntent(R.id.MusicOff, pendingIntentMusic);
    	contentView.setOnClickPendingIntent(R.id.MusicOnDis, pendingIntentMusic);
    	contentView.setOnClickPendingIntent(R.id.MusicOffDis, pendingIntentMusic);

    	contentView.setViewVisibility(R.id.MovieOn, (SRS_Enabled && SRS_Preset==1)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.MovieOff, (SRS_Enabled && SRS_Preset!=1)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.MovieOnDis, (!SRS_Enabled && SRS_Preset==1)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.MovieOffDis, (!SRS_Enabled && SRS_Preset!=1)?View.VISIBLE:View.GONE);
    	Intent intentMovie = new Intent(IntentMovieToggle);
    	PendingIntent pendingIntentMovie = PendingIntent.getBroadcast(this, 0, intentMovie, 0);
    	contentView.setOnClickPendingIntent(R.id.MovieOn, pendingIntentMovie);
    	contentView.setOnClickPendingIntent(R.id.MovieOff, pendingIntentMovie);
    	contentView.setOnClickPendingIntent(R.id.MovieOnDis, pendingIntentMovie);
    	contentView.setOnClickPendingIntent(R.id.MovieOffDis, pendingIntentMovie);

    	contentView.setViewVisibility(R.id.NewsOn, (SRS_Enabled && SRS_Preset==2)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.NewsOff, (SRS_Enabled && SRS_Preset!=2)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.NewsOnDis, (!SRS_Enabled && SRS_Preset==2)?View.VISIBLE:View.GONE);
    	contentView.setViewVisibility(R.id.NewsOffDis, (!SRS_Enabled && SRS_Preset!=2)?View.VISIBLE:View.GONE);
    	Intent intentNews = new Intent(IntentNewsToggle);
    	PendingIntent pendingIntentNews = PendingIntent.getBroadcast(this, 0, intentNews, 0);
    	contentView.setOnClickPendingIntent(R.id.NewsOn, pendingIntentNews);
    	contentView.setOnClickPendingIntent(R.id.NewsOff, pendingIntentNews);
    	contentView.setOnClickPendingIntent(R.id.NewsOnDis, pendingIntentNews);
    	contentView.setOnClickPendingIntent(R.id.NewsOffDis, pendingIntentNews);

		// The Notification object is created once and reused, so later redraws only swap the
		// content view and icon level.
		if(Notif==null)
			Notif = new Notification(R.drawable.srseye_pulse_32px, null, System.currentTimeMillis());
		
		Notif.flags |= Notification.FLAG_ONGOING_EVENT;
		Notif.flags |= Notification.FLAG_NO_CLEAR;
		// Only-alert-once keeps the frequent redraws during a pulse from alerting again; ongoing
		// and no-clear keep the panel from being removed by a clear-all.
		Notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		
		Notif.contentView = contentView;

		Intent notificationIntent = new Intent(this, MainUI.class);
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	Notif.contentIntent = contentIntent;
    	// Carries the pulse level, 0 to 100, into the icon drawable on every redraw.
    	Notif.iconLevel = SRS_AlertLevel;
    	
    	NotifManager.notify(NotifTag,NotifID, Notif);
    }
    
}
