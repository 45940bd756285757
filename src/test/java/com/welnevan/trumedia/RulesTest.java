/*
 * Pins down the edge cases the jobs rest on. These include partial replies from getParameters,
 * what is ignored or clamped while power is off, and when the boost button locks. It also covers
 * how slider keys depend on mode, output and the mirror tag, the gaming and wowhdx variants, how
 * the GEQ menu is built, and which broadcasts each component follows.
 */
package com.welnevan.trumedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** The rules and branches the jobs rest on. */
public class RulesTest extends OnPhone
{
	@Test
	public void replyEntriesWithoutValueOrMissingKeysLeaveTheValue() throws Exception
	{
		AudioSystemStandIn.Values.remove("srs_cfg:trumedia_enable");
		// With enable missing and this preset value, getParameters answers
		// "srs_cfg:trumedia_preset=2;srs_cfg:trumedia_enable", ending in a key with no value.
		AudioSystemStandIn.Values.put("srs_cfg:trumedia_preset", "2;srs_cfg:trumedia_enable");
		act("launch");
		// The service starts enabled, the screen off; both read preset 2.
		assertEquals(" textView1 \"SRS Podcast Enabled\" PowerOn MusicOff MovieOff NewsOn", phone.panelShows());
		// NewsBtn on disabled shows the screen still took preset 2 while treating power as off.
		shows(phone.screen(), "PowerIcon off", "NewsBtn on disabled");
	}

	@Test
	public void whileOffModesAndDragsChangeNothingAndDragsClamp() throws Exception
	{
		act("launch", "tap PowerIcon");
		told();
		// While off, the movie tap writes nothing, and the drag writes only on release, with the
		// old value 0.5 rather than 150's; the bar snaps back to 102.
		act("tap MovieBtn", "slide BassSeek 150");
		assertEquals("srs_mus_int:wowhd_trubass_slide=0.5", told());
		assertEquals("0", value("srs_cfg:trumedia_preset"));
		shows(phone.screen(), "BassSeek 102 disabled");
		// Back on, 3 lies below the bar's floor of 15, so it writes 0.0 and the bar settles at 15;
		// 205 above the top of 190 gives 1.0 and 190.
		act("tap PowerIcon", "slide BassSeek 3");
		assertEquals("0.0", value("srs_mus_int:wowhd_trubass_slide"));
		shows(phone.screen(), "BassSeek 15");
		act("slide TrebleSeek 205");
		assertEquals("1.0", value("srs_mus_int:wowhd_definition_slide"));
		shows(phone.screen(), "TrebleSeek 190");
	}

	@Test
	public void boostLocksWhileOffOnlyWithTheSkipKey() throws Exception
	{
		act("launch", "tap PowerIcon");
		// Power off alone leaves the boost button enabled.
		assertTrue(phone.screen().endsWith("VolBoostBtn off"));
		// With the skip key set, a new launch while power is still off locks the button.
		act("audio srs_cfg:trumedia_skip=1", "launch");
		assertTrue(phone.screen().endsWith("VolBoostBtn off disabled"));
	}

	@Test
	public void sliderKeysFollowModeAndOutputAndMirrorWhenTagged() throws Exception
	{
		act("audio srs_processing_tags=mirror_sliders", "launch");
		String[] keys = {"srs_mus_int:wowhd_trubass_slide", "srs_mus_ext:wowhd_trubass_slide",
				"srs_mov_int:wowhd_trubass_slide", "srs_mov_ext:cshp_trubass_slide",
				"srs_pod_int:wowhd_trubass_slide", "srs_pod_ext:wowhd_trubass_slide"};
		String[] modes = {"MusicBtn", "MovieBtn", "NewsBtn"};
		// Visits all six mode and output pairs. keys is ordered by 2 × mode + headset, so movie on
		// a headset (index 3) uses the cshp key, not wowhd.
		for (int mode = 0; mode < 3; mode++)
			for (int headset = 0; headset < 2; headset++)
			{
				act("headset " + headset, "tap " + modes[mode]);
				told();
				// Mirroring writes both outputs, so the two outputs of a mode take opposite ends.
				act("slide BassSeek " + (headset == 0 ? 190 : 15));
				// For music on the speaker, core is keys[0] and mirror keys[1]; a slide to 190
				// writes 1.0 to both, and on a headset a slide to 15 writes 0.0.
				String core = keys[2 * mode + headset], mirror = keys[2 * mode + 1 - headset];
				String end = headset == 0 ? "=1.0" : "=0.0", write = core + end + ";" + mirror + end;
				assertEquals(write + ";srs_processing_defersave\n" + write, told());
			}
		// Movie on a headset reads treble 32, about 0.1 by the 15 + 175 × value fit.
		act("tap MovieBtn", "headset 1");
		shows(phone.screen(), "TrebleSeek 32");
	}

	@Test
	public void gamingReplacesNewsAndWowhdxPicksTheHdTitle() throws Exception
	{
		// The gaming tag hides the news button and shows the game button, which takes preset 2;
		// wowhdx in ip_list picks the title_tmhd image.
		act("audio srs_cfg:ip_list=wowhdx;srs_processing_tags=gaming", "launch", "tap GameBtn");
		assertEquals("2", value("srs_cfg:trumedia_preset"));
		shows(phone.screen(), "Title_Tech title_tmhd", "NewsBtn hidden GameBtn on");
	}

	@Test
	public void geqMenuListsNamesToTheFirstEmptyOneForTheOutputInUse() throws Exception
	{
		act("audio srs_cfg:ip_list=geq;srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1", "launch");
		// On the speaker the names run up to the first empty one, so Jazz ends the list; on a
		// headset the external list ends after Bass.
		assertEquals(List.of("Reset to defaults", "GEQ - Disabled", "GEQ - Flat", "GEQ - Rock", "GEQ - Jazz"), titles());
		act("headset 1");
		assertEquals(List.of("Reset to defaults", "GEQ - Disabled", "GEQ - Flat", "GEQ - Bass"), titles());
		act("menu GEQ - Disabled");
		// Disabled clears the enable keys of both outputs, not only the one in use.
		assertEquals("0", value("srs_cfg:geq_int_enable"));
		assertEquals("0", value("srs_cfg:geq_ext_enable"));
	}

	List<String> titles()
	{
		List<String> titles = new ArrayList<>();
		RoboMenu menu = phone.menu();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	@Test
	public void eachComponentIgnoresItsOwnBroadcastAndFollowsTheOther() throws Exception
	{
		act("launch", "audio srs_cfg:trumedia_enable=0");
		// The service's own broadcast carries its source, so the service ignores it and keeps the
		// music panel, while the screen rereads and shows power off.
		Broadcast(((NoticeService) phone.Services.get(NoticeService.class.getName()).get()).CFGBroadcast);
		shows(phone.panelShows(), "\"SRS Music Enabled\"");
		shows(phone.screen(), "PowerIcon off");
		act("audio srs_cfg:trumedia_preset=1");
		// Likewise the screen ignores its own broadcast and keeps music, while the service rereads
		// preset 1 with power off.
		Broadcast(((MainUI) phone.Screen.get()).CFGBroadcast);
		shows(phone.screen(), "MusicBtn on");
		shows(phone.panelShows(), "\"SRS Disabled\" PowerOff MusicOffDis MovieOnDis NewsOffDis");
		// A broadcast with no source is someone else's: both follow it.
		act("audio srs_cfg:trumedia_enable=1");
		Broadcast(new Intent(MainUI.IntentSRSCFG));
		shows(phone.screen(), "PowerIcon on");
		shows(phone.panelShows(), "\"SRS Movie Enabled\"");
	}

	@Test
	public void panelShowsOneVariantPerModeAndItsStateText() throws Exception
	{
		act("boot");
		String[] expected = {"\"SRS Music Enabled\" PowerOn MusicOn MovieOff NewsOff",
				"\"SRS Movie Enabled\" PowerOn MusicOff MovieOn NewsOff",
				"\"SRS Podcast Enabled\" PowerOn MusicOff MovieOff NewsOn",
				"\" \" PowerOn MusicOff MovieOff NewsOff"};
		// Preset 3 matches no mode, so the panel shows a blank text and no mode button on.
		for (int preset = 0; preset < 4; preset++)
		{
			act("audio srs_cfg:trumedia_preset=" + preset);
			// The source device is neither component's, so the panel rereads each time.
			Broadcast(new Intent(MainUI.IntentSRSCFG).putExtra("SRSSource", "device"));
			assertEquals(" textView1 " + expected[preset], phone.panelShows());
		}
		act("audio srs_cfg:trumedia_enable=0");
		Broadcast(new Intent(MainUI.IntentSRSCFG).putExtra("SRSSource", "device"));
		// With power off at preset 3, every mode button shows its off-disabled variant.
		assertEquals(" textView1 \"SRS Disabled\" PowerOff MusicOffDis MovieOffDis NewsOffDis", phone.panelShows());
	}
}
