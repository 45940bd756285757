// Stand-in for the phone itself (the device and its system): boots the app, opens it from the
// launcher and plays a file of taps, printing after each what the screen and the panel show and
// what the audio system was told. Start: mvn -q test -Dtest=Phone -Dtaps=stubs/example.taps
package com.welnevan.trumedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone
{
	final Application App = RuntimeEnvironment.getApplication();
	/** The running services, one instance each, by class name. */
	final Map<String, ServiceController<?>> Services = new HashMap<>();
	ActivityController<?> Screen;

	public Phone()
	{
		AudioSystemStandIn.PowerOn();
	}

	@Test
	public void run() throws Exception
	{
		for (String line : Files.readAllLines(Paths.get(System.getProperty("taps"))))
		{
			if (line.isBlank() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			try
			{
				act(line);
			} catch (Exception e)
			{
				System.out.println("  error: " + e);
			}
			for (String told : AudioSystemStandIn.Told)
				System.out.println("  audio <- " + told);
			AudioSystemStandIn.Told.clear();
			if (Screen != null)
				System.out.println("  screen:" + screen());
			if (panel() != null)
				System.out.println("  panel:" + panelShows() + " icon " + panel().iconLevel);
		}
	}

	/** Plays one line of a taps file, then lets the system settle. */
	void act(String line) throws Exception
	{
		String[] word = line.trim().split(" ");
		String rest = line.trim().substring(word[0].length()).trim();
		switch (word[0])
		{
			case "audio":
				AudioSystemStandIn.Store(AudioSystemStandIn.Values, rest);
				break;
			case "boot":
				Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
				for (var info : App.getPackageManager().queryBroadcastReceivers(boot, 0))
					((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(App, boot);
				break;
			case "launch":
				Start(App.getPackageManager().getLaunchIntentForPackage(App.getPackageName()));
				break;
			case "tap":
				view(word[1]).performClick();
				break;
			case "slide":
				SeekBar bar = (SeekBar) view(word[1]);
				SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
				listener.onStartTrackingTouch(bar);
				// The bar jumps to the given progress in one fromUser change between start and
				// stop, where a real drag reports many steps.
				ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, Integer.parseInt(word[2])),
						ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
				listener.onStopTrackingTouch(bar);
				break;
			case "menu":
				RoboMenu menu = menu();
				for (int i = 0; i < menu.size(); i++)
					if (rest.isEmpty())
						System.out.println("  menu: " + menu.getItem(i).getTitle());
					else if (rest.equals(menu.getItem(i).getTitle().toString()))
						Screen.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				break;
			case "headset":
				// The plug broadcast carries only the state extra; Android's ACTION_HEADSET_PLUG
				// also carries name and microphone.
				App.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", Integer.parseInt(word[1])));
				break;
			case "panel":
				if (rest.isEmpty())
					panel().contentIntent.send();
				else
					panelView().findViewById(Id(word[1])).performClick();
				break;
			case "pause":
				Screen.pause();
				break;
			case "resume":
				Screen.resume();
				break;
			case "pulse":
				for (int level : Pulse())
					System.out.println("  icon " + level);
				break;
			case "shot":
				View screen = Screen.get().getWindow().getDecorView();
				View panel = panelView();
				panel.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				panel.layout(0, 0, panel.getMeasuredWidth(), panel.getMeasuredHeight());
				Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight() + panel.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(shot);
				screen.draw(canvas);
				canvas.translate(0, screen.getHeight());
				panel.draw(canvas);
				try (FileOutputStream out = new FileOutputStream(rest))
				{
					shot.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				System.out.println("  unknown: " + line);
		}
		Settle();
	}

	/** Runs what is queued, and starts each service and activity the app asked for. */
	void Settle() throws Exception
	{
		for (boolean more = true; more;)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(App).getNextStartedService();
			Intent activity = shadowOf(App).getNextStartedActivity();
			if (service != null)
			{
				String name = App.getPackageManager().resolveService(service, 0).serviceInfo.name;
				if (!Services.containsKey(name))
					Services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
				// Every start gets startId 1, unlike Android, which gives each start request a new
				// startId.
				Services.get(name).withIntent(service).startCommand(0, 1);
			}
			if (activity != null)
				Start(activity);
			more = service != null || activity != null;
		}
	}

	void Start(Intent intent) throws Exception
	{
		if (Screen != null)
			Screen.pause().stop();
		String name = App.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
	}

	/** Calls the running service's PulseNotice and lets the clock run until the icon rests again. */
	List<Integer> Pulse()
	{
		((NoticeService) Services.get(NoticeService.class.getName()).get()).PulseNotice(true);
		List<Integer> levels = new ArrayList<>();
		do
		{
			levels.add(panel().iconLevel);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		} while (panel().iconLevel != 0 && levels.size() < 20);
		return levels;
	}

	int Id(String name)
	{
		return App.getResources().getIdentifier(name, "id", App.getPackageName());
	}

	View view(String name)
	{
		return Screen.get().findViewById(Id(name));
	}

	/** The options menu, made anew as the menu key would. */
	RoboMenu menu()
	{
		RoboMenu menu = new RoboMenu(Screen.get());
		// Only onCreateOptionsMenu runs here; Android also calls onPrepareOptionsMenu before each
		// showing.
		Screen.get().onCreateOptionsMenu(menu);
		return menu;
	}

	Notification panel()
	{
		List<Notification> posted = shadowOf((NotificationManager) App.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(0);
	}

	View panelView()
	{
		return panel().contentView.apply(App, null);
	}

	/** What the screen shows, a view a word group: "PowerIcon on", "BassSeek 102 disabled", ... */
	String screen()
	{
		return Describe(Screen.get().findViewById(android.R.id.content), false);
	}

	/** What the panel shows: its text and the buttons shown. */
	String panelShows()
	{
		return Describe(panelView(), true);
	}

	String Describe(View v, boolean shownOnly)
	{
		String text = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				text += Describe(((ViewGroup) v).getChildAt(i), shownOnly);
		if (v instanceof ViewGroup || v.getId() == View.NO_ID || (shownOnly && v.getVisibility() != View.VISIBLE))
			return text;
		text = " " + App.getResources().getResourceEntryName(v.getId());
		if (v.getVisibility() != View.VISIBLE)
			return text + " hidden";
		if (v instanceof CompoundButton)
			text += ((CompoundButton) v).isChecked() ? " on" : " off";
		else if (v instanceof ProgressBar)
			text += " " + ((ProgressBar) v).getProgress();
		else if (v instanceof ImageView)
			text += " " + App.getResources().getResourceEntryName(ReflectionHelpers.getField(v, "mResource"));
		else if (v instanceof TextView && !shownOnly)
			text += ((TextView) v).getCurrentTextColor() >>> 24 < 0xFF ? " faded" : "";
		else if (v instanceof TextView && v.getClass() == TextView.class)
			text += " \"" + ((TextView) v).getText() + "\"";
		return text + (v.isEnabled() ? "" : " disabled");
	}
}
