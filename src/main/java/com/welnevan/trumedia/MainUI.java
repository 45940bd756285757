/*
 * An Activity that shows a sound-enhancement control screen. It has an on/off toggle, three
 * presets, a volume boost toggle, bass and treble sliders, and an optional graphic EQ options
 * menu. Every setting lives in the audio system's key=value parameter store: it is read with
 * AudioManager.getParameters and written with setParameters, and the Pref_ fields hold a local
 * copy. onCreate probes capabilities into the Feature_ flags. UIPull and SliderPull refresh the
 * copies, UISet pushes them into the widgets, and clicks write back through AudioSystemCFG_Set. A
 * receiver registered from onResume to onPause turns outside config broadcasts and headset plug
 * events into Handler messages that re-read the store and redraw.
 */
package com.welnevan.trumedia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainUI extends Activity { 

//Constants

	private static String TAG = "SRS_TruMedia_UI";
	/**
	 * Action used both for the config-changed broadcast this screen sends and for the one it
	 * listens for.
	 */
	static final String IntentSRSCFG = "com.welnevan.trumedia.CFGChanged";
	
	/**
	 * Message codes handled by NoticeHandler; for the headset message, arg1 carries the plug state
	 * from the intent.
	 */
	public static final int EVENT_HEADSET_CHANGED = 1;
	public static final int EVENT_SRSCFG_CHANGED = 2;
	
//feature flags	
	boolean Feature_GlobalOnOff = false;
	/**
	 * Set only by parsing the audio parameters queried in onCreate; UISpawn, UISet and the menu
	 * code branch on them.
	 */
	boolean Feature_TMHD = false;
	boolean Feature_GEQ = false;
	boolean Feature_Gaming = false;
	boolean Feature_MirrorSliders = false;

//system flags
	boolean Sys_HeadsetActive = false;
	
	    
//misc
	String BassSlideParamCore;
	/**
	 * Chosen by SliderPull from the preset and the headset state. The Core keys are read into the
	 * sliders and written from them; the Mirror keys name the other output and are written too
	 * when Feature_MirrorSliders is set.
	 */
	String BassSlideParamMirror;
	String TrebleSlideParamCore;
	String TrebleSlideParamMirror;

	/**
	 * One intent reused for every notification; onCreate adds this class name as "SRSSource" so
	 * NoticeReceiver can skip broadcasts sent from here.
	 */
	Intent CFGBroadcast = new Intent(IntentSRSCFG);
	
//Receivers

	Handler NoticeHandler;

	NoticeReceiver NoticeRecv;
	IntentFilter NoticeFilter;
	
	/**
	 * Runs on the main thread and only forwards work to NoticeHandler as messages.
	 */
	public class NoticeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(IntentSRSCFG))
			{
				String src = intent.getStringExtra("SRSSource");		
				// A broadcast without the extra gives src == null, which never equals the class
				// name, so it is treated as foreign and triggers a refresh.
				if (!MainUI.class.getName().equals(src))
				{
					//this wasn't fired from us so we need to update!
					Message message = Message.obtain(NoticeHandler, EVENT_SRSCFG_CHANGED, 0,0);
					NoticeHandler.sendMessage(message);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				// Missing "state" extra yields -1, which the handler treats like any nonzero
				// value, as plugged in.
				Message message = Message.obtain(NoticeHandler, EVENT_HEADSET_CHANGED, intent.getIntExtra("state", -1),0);
				NoticeHandler.sendMessage(message);
			}
		}
	}

//UI Variables
	LinearLayout ViewMain;

	
	ToggleButton BtnPowerIcon;
	ToggleButton BtnPreMusic;
	ToggleButton BtnPreMovie;
	ToggleButton BtnPreNews;
	ToggleButton BtnVolBoost;
	
	SeekBar DragBass;
	SeekBar DragTreble;
	
	TextView DragBassText;
	TextView DragTrebleText;
	
	TextView PreHeader;
	ImageView TechTitle;
	
	/**
	 * Shown on the SeekBar as progress = value * 175 + 15, so 0.0 maps to 15 and 1.0 to 190.
	 */
	float Pref_BassSlide; //0.0-1.0
	float Pref_TrebleSlide;
	
	/**
	 * 0 is music, 1 movie and 2 the third slot (news or game); SliderPull sends any value other
	 * than 0 or 1 to the third set of keys.
	 */
	int Pref_Preset;
	boolean Pref_TMEnabled;
	boolean Pref_VolBoosted;
	
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);

    
	// Tags the shared broadcast with this screen as its source before any write can send it.
	CFGBroadcast.putExtra("SRSSource", MainUI.class.getName());
	        
	NoticeRecv = new NoticeReceiver();
	NoticeFilter = new IntentFilter(IntentSRSCFG);
	NoticeFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	    
	// Starts the notice service by action name, limited to this package.
	startService(new Intent(NoticeService.class.getName()).setPackage(getPackageName()));
	    
    // Android requires this before setContentView, which comes later in this method.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	Feature_GlobalOnOff = false;
	Feature_TMHD = false;
	Feature_GEQ = false;
	Feature_MirrorSliders = false;
	
	Pref_TMEnabled = false;
	Pref_Preset = 0;
	Pref_VolBoosted = false;
	
	// Configuration and display metrics are only logged, not used.
	Configuration tConf = getResources().getConfiguration();
	Log.d("Conf Info", tConf.toString());
	Log.d("Conf Size", " " + tConf.screenLayout);
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	Log.d("DispM Info",dm.toString());
	Log.d("DispM Dense", " " + dm.densityDpi);

	//need to check parameters for the features enabled here (TM HD, GEQ)
	
	AudioManager AudioMan;
	AudioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	// The reply is parsed as "key=value" pairs joined by ';'.
	String inParams = AudioMan.getParameters("srs_cfg:lib_version;srs_cfg:ip_list;srs_processing_tags;srs_cfg:trumedia_skip" );
	String inKeys[] = inParams.split(";");
	for(int i=0;i<inKeys.length;i++)
	{
		String inParam[] = inKeys[i].split("=");
		// Entries with no '=' or an empty value are skipped, since split drops trailing empty
		// strings and leaves length 1.
		if (inParam.length >= 2)
		{
			if (inParam[0].equals("srs_cfg:lib_version"))
				Log.d("SRS UI - Library Version: ", inParam[1]);
			
			if (inParam[0].equals("srs_cfg:ip_list"))
			{
				Log.d("SRS UI - IPs Located: ", inParam[1]);
				// Comma-separated list: "geq" enables the EQ menu and "wowhdx" picks the HD title
				// image.
				String reqIPs[] = inParam[1].split(",");
				int j=0;
				for(j=0;j<reqIPs.length;j++)
				{
					if (reqIPs[j].equals("geq"))
						Feature_GEQ = true;
					if (reqIPs[j].equals("wowhdx"))
						Feature_TMHD = true;
				}
			}
			
			if (inParam[0].equals("srs_processing_tags"))
			{
				Log.d("SRS UI - Tags Located: ", inParam[1]);
				String reqTags[] = inParam[1].split(",");
				int j=0;
				for(j=0;j<reqTags.length;j++)
				{
					if (reqTags[j].equals("gaming"))
						Feature_Gaming = true;
					if (reqTags[j].equals("mirror_sliders"))
						Feature_MirrorSliders = true;
				}
			}
			
			if (inParam[0].equals("srs_cfg:trumedia_skip"))
			{
				// Any value not starting with "0" counts as true, for example "1" gives true and
				// "0" gives false; UISet then disables volume boost while enhancement is off.
				Feature_GlobalOnOff = inParam[1].startsWith("0") ? false : true;
			}
		}
	}

	// Only loads data, so it can run before the layout exists; UISpawn needs the layout and ends
	// with UISet.
	UIPull();
	   
	setContentView(R.layout.ui); 
	    
	UISpawn();
	    
	// Created on the main thread, so handleMessage runs there; the receiver feeding it is
	// registered in onResume, after onCreate has finished.
	NoticeHandler = new Handler() 
	{
  		@Override
  		public void handleMessage(Message msg) 
  		{
			switch(msg.what)
			{
				case EVENT_HEADSET_CHANGED:
					if (msg.arg1 == 0)
					{
						Log.d("SRSTruMedia", "Headset Message! - FALSE");
						Sys_HeadsetActive = false;
					}
					else
					{
						Log.d("SRSTruMedia", "Headset Message! - TRUE");
						Sys_HeadsetActive = true;
					}
					// PresetFlush re-sends the preset and re-picks the slider keys for the new
					// output before UISet redraws.
					PresetFlush(); //get ready for new sliders
					UISet();
					break;
				case EVENT_SRSCFG_CHANGED:
					// A change from elsewhere can touch any setting, so everything is re-read.
					UIPull();
					UISet();
					break;
			}
			super.handleMessage(msg);
		}
	};


   }

//UI Spawning and Interconnect

private void UISpawn() 
{
	// Looks up the widgets, wires their listeners and finishes with UISet, so it must run after
	// setContentView.
	ViewMain = (LinearLayout) findViewById(R.id.MainPage);
	int tNewsID = R.id.NewsBtn;
	int tHideID = R.id.GameBtn;
	
	// With gaming enabled, the Game button takes the third preset slot (preset 2) and the News
	// button is hidden; otherwise it is the reverse.
	if (Feature_Gaming)
	{
		tNewsID = R.id.GameBtn;
		tHideID = R.id.NewsBtn;
	}
	
	PreHeader = (TextView) findViewById(R.id.MediaTitle);
	
	BtnPowerIcon = (ToggleButton) findViewById(R.id.PowerIcon); 
	BtnPreMusic = (ToggleButton) findViewById(R.id.MusicBtn); 
	BtnPreMovie = (ToggleButton) findViewById(R.id.MovieBtn); 
	BtnPreNews = (ToggleButton) findViewById(tNewsID);
	
	if (BtnPreNews != null)
		BtnPreNews.setVisibility(View.VISIBLE);
	
	BtnVolBoost = (ToggleButton) findViewById(R.id.VolBoostBtn); 
	
	DragBass = (SeekBar) findViewById(R.id.BassSeek);
	DragBassText = (TextView) findViewById(R.id.BassLabel);
	DragTreble = (SeekBar) findViewById(R.id.TrebleSeek);
	DragTrebleText = (TextView) findViewById(R.id.TrebleLabel);
	
	TechTitle = (ImageView) findViewById(R.id.Title_Tech);
	if (Feature_TMHD) TechTitle.setImageResource(R.drawable.title_tmhd);
	else TechTitle.setImageResource(R.drawable.title_tm);
	
	ToggleButton tHideBtn = (ToggleButton) findViewById(tHideID);
	if (tHideBtn != null)
		tHideBtn.setVisibility(View.GONE);
	
	//link up callbacks
	
	android.view.View.OnClickListener clickPower = new android.view.View.OnClickListener()
	  {
		 @Override
		 public void onClick(View view) 
		 {   UIClickSoundEnh();	 
		 }
	  };
	  BtnPowerIcon.setOnClickListener(clickPower);
	  
	  android.view.View.OnClickListener clickPreMusic = new android.view.View.OnClickListener()
	  {
		 @Override
		 public void onClick(View view) 
		 {   UIClickMusic();	 
		 }
	  };
	  BtnPreMusic.setOnClickListener(clickPreMusic);
	  
	  android.view.View.OnClickListener clickPreMovie = new android.view.View.OnClickListener()
	  {
		 @Override
		 public void onClick(View view) 
		 {   UIClickMovie();	 
		 }
	  };
	  BtnPreMovie.setOnClickListener(clickPreMovie);
	  
	  android.view.View.OnClickListener clickPreNews = new android.view.View.OnClickListener()
	  {
		 @Override
		 public void onClick(View view) 
		 {   UIClickNews();	 
		 }
	  };
	  BtnPreNews.setOnClickListener(clickPreNews);
	  
	  android.view.View.OnClickListener clickVolBoost = new android.view.View.OnClickListener()
	  {
		 @Override
		 public void onClick(View view) 
		 {   UIClickVolBoost();	 
		 }
	  };
	  BtnVolBoost.setOnClickListener(clickVolBoost);
	
	  SeekBar.OnSeekBarChangeListener changeBass = new SeekBar.OnSeekBarChangeListener()
	  {
		  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		  {
			  // Programmatic setProgress calls, from UISet and below, report fromUser false, so
			  // they do not feed back into this branch.
			  if (fromUser)
			  {

				  if (Pref_TMEnabled)
				  {
					    // Maps the bar back to 0.0-1.0 and clamps it: progress 15 gives 0.0, 190
					    // gives 1.0, 102 gives 87/175, about 0.497.
					    Pref_BassSlide = (progress - 15.0f) / 175.0f; //normalize
					    if (Pref_BassSlide < 0.0f) Pref_BassSlide = 0.0f;
					    if (Pref_BassSlide > 1.0f) Pref_BassSlide = 1.0f;
					    // Writes with the defer tag and no broadcast on each drag step.
					    AudioSystemCFG_Set(BuildBassPrefs(true), false); 
					    //defer the save while dragging
				  }
				  // Snaps the bar to the stored value. While enhancement is off, the value is
				  // unchanged, so the bar jumps back.
				  seekBar.setProgress((int) (Pref_BassSlide * 175.0f + 15.0f));
			  }
		  }
		  public void onStartTrackingTouch(SeekBar seekBar)
		  {
			  
		  }
		  public void onStopTrackingTouch(SeekBar seekBar)
		  {
			 // Runs on release even when enhancement is off; it then rewrites the unchanged value
			 // and broadcasts.
			 AudioSystemCFG_Set(BuildBassPrefs(false), true);  //save on release
		  }
	  };
	  DragBass.setOnSeekBarChangeListener(changeBass);
	  
	  SeekBar.OnSeekBarChangeListener changeTreble = new SeekBar.OnSeekBarChangeListener()
	  {
		  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		  {
			  if (fromUser)
			  {
				  if (Pref_TMEnabled)
				  {
					    Pref_TrebleSlide = (progress - 15.0f) / 175.0f; //normalize
					    if (Pref_TrebleSlide < 0.0f) Pref_TrebleSlide = 0.0f;
					    if (Pref_TrebleSlide > 1.0f) Pref_TrebleSlide = 1.0f;
					    AudioSystemCFG_Set(BuildTreblePrefs(true), false); //defer the save while dragging
				  }
				  seekBar.setProgress((int) (Pref_TrebleSlide * 175.0f + 15.0f));
			  }
		  }
		  public void onStartTrackingTouch(SeekBar seekBar)
		  {
			  
		  }
		  public void onStopTrackingTouch(SeekBar seekBar)
		  {
			 AudioSystemCFG_Set(BuildTreblePrefs(false), true); //save on release
		  }
	  };

	  DragTreble.setOnSeekBarChangeListener(changeTreble);
	
	UISet();
}

/**
 * Builds "core=v", plus ";mirror=v" when mirroring, plus ";srs_processing_defersave" when
 * deferring, e.g. "core=0.5;mirror=0.5;srs_processing_defersave".
 */
String BuildBassPrefs(boolean defer)
{
	String tRet = BassSlideParamCore + "=" + Pref_BassSlide;
	if (Feature_MirrorSliders) tRet += ";" + BassSlideParamMirror + "=" + Pref_BassSlide;
	if (defer) tRet += ";srs_processing_defersave";
	return tRet;
}

String BuildTreblePrefs(boolean defer)
{
	String tRet = TrebleSlideParamCore + "=" + Pref_TrebleSlide;
	if (Feature_MirrorSliders) tRet += ";" + TrebleSlideParamMirror+ "=" + Pref_TrebleSlide;
	if (defer) tRet += ";srs_processing_defersave";
	return tRet;
}


/**
 * Only reflects the Pref_ and Sys_ fields into the widgets; it writes nothing to the audio system.
 */
private void UISet()
{
	BtnPowerIcon.setChecked(Pref_TMEnabled);
	BtnPreMusic.setChecked(Pref_Preset == 0);
	BtnPreMovie.setChecked(Pref_Preset == 1);
	BtnPreNews.setChecked(Pref_Preset == 2);
	
	BtnPreMusic.setEnabled(Pref_TMEnabled);
	BtnPreMovie.setEnabled(Pref_TMEnabled);
	BtnPreNews.setEnabled(Pref_TMEnabled);
	
	DragBass.setEnabled(Pref_TMEnabled);
	DragTreble.setEnabled(Pref_TMEnabled);
	
	//volume boost is never shown active while a headset is plugged in
	boolean VBoff = true;
	// The boost button shows checked only with no headset and Pref_VolBoosted set.
	if (Sys_HeadsetActive) VBoff = true;
	else if (Pref_VolBoosted) VBoff = false;

	BtnVolBoost.setChecked(!VBoff);
	
	// Disabled with a headset, or when the enhancement toggle also gates boost and enhancement is
	// off.
	if (Sys_HeadsetActive)
		BtnVolBoost.setEnabled(false);
	else if ((Feature_GlobalOnOff) && (!Pref_TMEnabled))
		BtnVolBoost.setEnabled(false);
	else
		BtnVolBoost.setEnabled(true);
	
	//fade text depending on enable state
	if (Pref_TMEnabled)
	{
		PreHeader.setTextColor(0xFFDDDDDD);
		DragBassText.setTextColor(0xFFDDDDDD);
		DragTrebleText.setTextColor(0xFFDDDDDD);
	} else
	{
		PreHeader.setTextColor(0x80888888);
		DragBassText.setTextColor(0x80888888);
		DragTrebleText.setTextColor(0x80888888);
	}
	  
	// Same 175/15 mapping the slider listeners invert.
	DragBass.setProgress((int) (Pref_BassSlide * 175.0f + 15.0f));
	DragTreble.setProgress((int) (Pref_TrebleSlide * 175.0f + 15.0f));
}
	
/**
 * Writes the preset and broadcasts, then reloads slider keys and values for that preset and the
 * current output.
 */
private void PresetFlush()
{
	AudioSystemCFG_Set("srs_cfg:trumedia_preset=" + Pref_Preset,true);
	SliderPull();
}

/**
 * Refreshes the enable, preset and boost copies from the audio system. A non-numeric preset value
 * makes Integer.parseInt throw NumberFormatException, which is not caught here.
 */
private void UIPull()
{
	AudioManager AudioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	String inParams = AudioMan.getParameters("srs_cfg:trumedia_enable;srs_cfg:trumedia_preset;srs_cfg:vol_int_enable;srs_cfg:vol_ext_enable" );
	String inKeys[] = inParams.split(";");
	for(int i=0;i<inKeys.length;i++)
	{
		String inParam[] = inKeys[i].split("=");
		if (inParam.length >= 2)
		{
			if (inParam[0].equals("srs_cfg:trumedia_enable"))
				Pref_TMEnabled = inParam[1].startsWith("0") ? false : true;
			if (inParam[0].equals("srs_cfg:trumedia_preset"))
				Pref_Preset = Integer.parseInt(inParam[1]);
			if (inParam[0].equals("srs_cfg:vol_int_enable"))
				Pref_VolBoosted = inParam[1].startsWith("0") ? false : true;
		}
	}

	// Must follow the preset parse, because the slider keys depend on Pref_Preset.
	SliderPull();
}

/**
 * Picks the Core and Mirror keys from the preset and output, then reads only the two Core values.
 * The same key pairs are swapped between the internal and external branches.
 */
private void SliderPull()
{
	if (Sys_HeadsetActive == false)
	{
		//we're in phone mode, so pull the internal sliders
		if (Pref_Preset == 0)
		{
			BassSlideParamCore = "srs_mus_int:wowhd_trubass_slide";
			TrebleSlideParamCore = "srs_mus_int:wowhd_definition_slide";
			BassSlideParamMirror = "srs_mus_ext:wowhd_trubass_slide";
			TrebleSlideParamMirror = "srs_mus_ext:wowhd_definition_slide";
		} else if (Pref_Preset == 1)
		{
			BassSlideParamCore = "srs_mov_int:wowhd_trubass_slide";
			TrebleSlideParamCore = "srs_mov_int:wowhd_definition_slide";
			BassSlideParamMirror = "srs_mov_ext:cshp_trubass_slide";
			TrebleSlideParamMirror = "srs_mov_ext:cshp_definition_slide";
		} else
		{
			BassSlideParamCore = "srs_pod_int:wowhd_trubass_slide";
			TrebleSlideParamCore = "srs_pod_int:wowhd_definition_slide";
			BassSlideParamMirror = "srs_pod_ext:wowhd_trubass_slide";
			TrebleSlideParamMirror = "srs_pod_ext:wowhd_definition_slide";
		}
	} else
	{
		//we're in headset mode, so pull the external sliders
		if (Pref_Preset == 0)
		{
			BassSlideParamMirror = "srs_mus_int:wowhd_trubass_slide";
			TrebleSlideParamMirror = "srs_mus_int:wowhd_definition_slide";
			BassSlideParamCore = "srs_mus_ext:wowhd_trubass_slide";
			TrebleSlideParamCore = "srs_mus_ext:wowhd_definition_slide";
		} else if (Pref_Preset == 1)
		{
			BassSlideParamMirror = "srs_mov_int:wowhd_trubass_slide";
			TrebleSlideParamMirror = "srs_mov_int:wowhd_definition_slide";
			BassSlideParamCore = "srs_mov_ext:cshp_trubass_slide";
			TrebleSlideParamCore = "srs_mov_ext:cshp_definition_slide";
		} else
		{
			BassSlideParamMirror = "srs_pod_int:wowhd_trubass_slide";
			TrebleSlideParamMirror = "srs_pod_int:wowhd_definition_slide";
			BassSlideParamCore = "srs_pod_ext:wowhd_trubass_slide";
			TrebleSlideParamCore = "srs_pod_ext:wowhd_definition_slide";
		}
	}
	
	AudioManager AudioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	
	
	// Query has the form "bassKey;trebleKey;" and the reply is parsed like the others.
	StringBuilder qtxt = new StringBuilder();
	qtxt.append(BassSlideParamCore);
	qtxt.append(";");
	qtxt.append(TrebleSlideParamCore);
	qtxt.append(";");
	String inParams = AudioMan.getParameters(qtxt.toString() );
	String inKeys[] = inParams.split(";");
	for(int i=0;i<inKeys.length;i++)
	{
		String inParam[] = inKeys[i].split("=");
		if (inParam.length >= 2)
		{
			// A key missing from the reply leaves the previous slider value in place.
			if (inParam[0].equals(BassSlideParamCore))
				Pref_BassSlide = Float.parseFloat(inParam[1]);
			
			if (inParam[0].equals(TrebleSlideParamCore))
				Pref_TrebleSlide = Float.parseFloat(inParam[1]);
		}
	}
}
	
/**
 * Ignored while enhancement is off; UISet also disables the preset buttons then.
 */
private void UIClickMusic()
{
	if (Pref_TMEnabled)
	{
		Pref_Preset = 0;
		PresetFlush();
		UISet();
	}
}

private void UIClickMovie()
{
	if (Pref_TMEnabled)
	{
		Pref_Preset = 1;
		PresetFlush();
		UISet();
	}
}

private void UIClickNews()
{
	if (Pref_TMEnabled)
	{
		Pref_Preset = 2;
		PresetFlush();
		UISet();
	}
}

/**
 * Toggles only the internal-speaker boost key and broadcasts the change.
 */
private void UIClickVolBoost()
{
	Pref_VolBoosted = !Pref_VolBoosted;
	AudioSystemCFG_Set("srs_cfg:vol_int_enable=" + (Pref_VolBoosted ? "1" : "0"),true);
	UISet();
}

/**
 * Flips the master enable and broadcasts; UISet then enables or greys the dependent controls.
 */
private void UIClickSoundEnh()
{
	Pref_TMEnabled = !Pref_TMEnabled;
	AudioSystemCFG_Set("srs_cfg:trumedia_enable=" + (Pref_TMEnabled ? "1" : "0"),true);
	UISet();
}

//OSD

@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
	// Group 0 holds only the reset item; the EQ entries use group 1.
	menu.add(0, 0, 0,R.string.reset_defaults);
	
	if (this.Feature_GEQ)
	{
		// Reads the EQ state for the active output, "ext" with a headset and "int" otherwise.
		String tDev = "int";
		if (Sys_HeadsetActive)
			tDev = "ext";
		
		// Up to eight preset names; one left empty ends the list in the menu.
		String tP[] = {"","","","","","","",""};
		boolean bActive = false;
		
		String tHasEn = "srs_cfg:geq_" + tDev + "_enable";
		String tHasPre = "srs_cfg:geq_" + tDev + "_preset";
		String[] tNames = {"srs_geq_0_" + tDev + ":geq_presetname",
				"srs_geq_1_" + tDev + ":geq_presetname",
				"srs_geq_2_" + tDev + ":geq_presetname",
				"srs_geq_3_" + tDev + ":geq_presetname",
				"srs_geq_4_" + tDev + ":geq_presetname",
				"srs_geq_5_" + tDev + ":geq_presetname",
				"srs_geq_6_" + tDev + ":geq_presetname",
				"srs_geq_7_" + tDev + ":geq_presetname"};
		
		AudioManager AudioMan;
		AudioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 String tQ = tHasEn + ";" + tHasPre + ";" + 
		 tNames[0] + ";" +
		 tNames[1] + ";" +
		 tNames[2] + ";" +
		 tNames[3] + ";" +
		 tNames[4] + ";" +
		 tNames[5] + ";" +
		 tNames[6] + ";" +
		 tNames[7];
		String inParams = AudioMan.getParameters(tQ);
		String inKeys[] = inParams.split(";");
		for(int i=0;i<inKeys.length;i++)
		{
			String inParam[] = inKeys[i].split("=");
			if (inParam.length >= 2)
			{
				// bActive is computed but the menu items are not checked from it.
				if (inParam[0].equals(tHasEn))
				{
					if (inParam[1].startsWith("0"))
						bActive = false;
					else
						bActive = true;	
				}
				
				if (inParam[0].equals(tHasPre))
				{
					//we dont care.
					Integer.parseInt(inParam[1]);
				}
				
				int j=0;
				for(j=0;j<8;j++)
				{
					if (inParam[0].equals(tNames[j]))
					{
						tP[j] = inParam[1];
					}
				}
			}
		}


		// Item id 0 turns the EQ off; preset i gets item id i+1.
		MenuItem tI = menu.add(1, 0, 0, "GEQ - Disabled");
		tI.setCheckable(true);
		int i=0;
		for(i=0;i<8;i++)
		{
			// Stops at the first empty name: if only names 0-2 came back, items 1-3 are added.
			if (tP[i].length() <= 0)
				break; //we're done
			menu.add(1, i+1, 0,"GEQ - " + tP[i]);
		}
	}
    return super.onCreateOptionsMenu(menu);
}   
   
@Override
public boolean onMenuItemSelected(int featureId,MenuItem item) 
{
	// Reset writes the defaults request, then reloads only the sliders; enable, preset and boost
	// copies are not re-read here.
	if (item.getGroupId() == 0)
	{
		AudioSystemCFG_Set("srs_processing_userdefaults",true);
		SliderPull();
		UISet();
	}
	
	if (this.Feature_GEQ)
	{
		if (item.getGroupId() == 1)
		{
			String toSend = null;
			
			// Id 0 disables both outputs; ids 1-8 enable both and select preset id-1 on each, e.g.
			// id 3 selects preset 2.
			switch (item.getItemId())
			{
				case 0:
					toSend = "srs_cfg:geq_int_enable=0;srs_cfg:geq_ext_enable=0";
					break;
				case 1:
					toSend = "srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=0;srs_cfg:geq_ext_preset=0";
					break;
				case 2:
					toSend = "srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=1;srs_cfg:geq_ext_preset=1";
					break;
				case 3:
					toSend = "srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=2;srs_cfg:geq_ext_preset=2";
					break;
				case 4:
					toSend = "srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=3;srs_cfg:geq_ext_preset=3";
					break;
				case 5:
					toSend = "srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=4;srs_cfg:geq_ext_preset=4";
					break;
				case 6:
					toSend = "srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=5;srs_cfg:geq_ext_preset=5";
					break;
				case 7:
					toSend = "srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=6;srs_cfg:geq_ext_preset=6";
					break;
				case 8:
					toSend = "srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=7;srs_cfg:geq_ext_preset=7";
					break;
			}
			
			if (toSend != null)
				AudioSystemCFG_Set(toSend,true);
		}
	}
	
	/* Process current selected menu item. */
	return super.onMenuItemSelected(featureId, item);
}

/**
 * Writes a raw "key=value;..." string. Only with notify set does it broadcast, so other listeners
 * refresh and this screen's receiver ignores it by source.
 */
void AudioSystemCFG_Set(String set,boolean notify)
{
	AudioManager AudioMan;
	AudioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	AudioMan.setParameters(set);
	if (notify)
		sendBroadcast(CFGBroadcast);
}

  @Override
  protected void onResume() { 
	 // Paired with the unregister in onPause, so broadcasts are handled only while visible.
	 registerReceiver(NoticeRecv,NoticeFilter);
	 
	 // Catches changes made while paused, when the receiver was not registered.
	 UIPull(); //makes sure values are refreshed
	 UISet();
	    
    super.onResume();
  }

  @Override
  protected void onPause() {
	  // Must balance the registration in onResume.
	  unregisterReceiver(NoticeRecv);
    super.onPause();
  }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
}
