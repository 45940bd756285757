/*
 * Plays each job a user can do through act lines: boot, launch, taps, slides, menu picks, headset
 * plugs and panel buttons. After each, it checks what the audio system holds or was told, and what
 * the screen and the panel show. Every test starts from the seeded audio values because the Phone
 * constructor resets the shared static maps. told() empties the record of writes, so a test calls
 * it before an action to see only that action's writes.
 */
package com.welnevan.trumedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;

/** One test a job of the app, played on the stand-in phone. */
public class JobsTest extends OnPhone
{
	@Test
	public void bootPostsThePanelWithTheAudioSystemsState() throws Exception
	{
		// The audio line sets enable 0 and preset 1 before boot, so the panel shows the disabled
		// text with the movie button in its on-disabled variant.
		act("audio srs_cfg:trumedia_enable=0;srs_cfg:trumedia_preset=1", "boot");
		assertEquals(" textView1 \"SRS Disabled\" PowerOff MusicOffDis MovieOnDis NewsOffDis", phone.panelShows());
		// A stopped service takes its panel down and no longer answers its buttons.
		phone.Services.get(NoticeService.class.getName()).destroy();
		Broadcast(new Intent(NoticeService.IntentPowerToggle));
		assertNull(phone.panel());
		// Enable staying at 0 shows that the toggle broadcast found no live listener to write it.
		assertEquals("0", value("srs_cfg:trumedia_enable"));
	}

	@Test
	public void launchStartsThePanelAndShowsTheScreen() throws Exception
	{
		act("launch");
		assertTrue(phone.Services.containsKey(NoticeService.class.getName()));
		shows(phone.panelShows(), "\"SRS Music Enabled\"");
		// From the seeded values, bass 0.5 and treble 0.4 show as 102 and 85. Every slider pair
		// asserted in these tests fits progress = 15 + 175 × value, rounded down (0.5 gives 102.5,
		// shown 102).
		assertEquals(" Title_Tech title_tm PowerIcon on MediaTitle MusicBtn on MovieBtn off NewsBtn off GameBtn hidden"
				+ " BassLabel BassSeek 102 TrebleLabel TrebleSeek 85 VolBoostBtn off", phone.screen());
	}

	@Test
	public void powerTurnsTheEffectOffAndLocksTheControls() throws Exception
	{
		act("launch", "tap PowerIcon");
		assertEquals("0", value("srs_cfg:trumedia_enable"));
		// Power off keeps the checked states but fades the title and labels and disables the mode
		// buttons and the sliders.
		shows(phone.screen(), "PowerIcon off MediaTitle faded MusicBtn on disabled MovieBtn off disabled",
				"BassLabel faded BassSeek 102 disabled");
	}

	@Test
	public void modeWritesThePresetAndReadsItsSliders() throws Exception
	{
		act("launch", "tap MovieBtn");
		// Movie is preset 1, and the sliders then load from that mode's keys: bass 137 (about 0.7)
		// and treble 50 (0.2).
		assertEquals("srs_cfg:trumedia_preset=1", told());
		shows(phone.screen(), "MusicBtn off MovieBtn on", "BassSeek 137", "TrebleSeek 50");
	}

	@Test
	public void dragWritesDeferredThenSavesOnRelease() throws Exception
	{
		act("launch");
		// Drains the writes made by launch, so the next assertion sees only the drag's.
		told();
		act("slide BassSeek 120");
		// While dragging, the value is written together with the defer tag; the release writes it
		// again without the tag. 120 gives (120 − 15) / 175 = 0.6.
		assertEquals("srs_mus_int:wowhd_trubass_slide=0.6;srs_processing_defersave\nsrs_mus_int:wowhd_trubass_slide=0.6", told());
		act("slide TrebleSeek 50");
		// Treble 50 gives (50 − 15) / 175 = 0.2 on the definition key.
		assertEquals("0.2", value("srs_mus_int:wowhd_definition_slide"));
	}

	@Test
	public void volumeBoostWritesItsKeyAndIsLockedWithAHeadset() throws Exception
	{
		act("launch", "tap VolBoostBtn");
		assertEquals("1", value("srs_cfg:vol_int_enable"));
		assertTrue(phone.screen().endsWith("VolBoostBtn on"));
		// Plugging a headset forces the boost button off and disabled, even after it was turned
		// on.
		act("headset 1");
		assertTrue(phone.screen().endsWith("VolBoostBtn off disabled"));
	}

	@Test
	public void headsetSwapsToTheExternalSliders() throws Exception
	{
		act("launch");
		told();
		act("headset 1");
		// The plug writes preset 0, and the sliders reload from the external keys as 120 and 67.
		assertEquals("srs_cfg:trumedia_preset=0", told());
		shows(phone.screen(), "BassSeek 120", "TrebleSeek 67");
		act("slide BassSeek 190", "headset 0");
		// 190 is the top of the bar, so the external bass key gets 1.0; unplugging returns to the
		// internal keys, still at 102.
		assertEquals("1.0", value("srs_mus_ext:wowhd_trubass_slide"));
		shows(phone.screen(), "BassSeek 102");
	}

	@Test
	public void resetRestoresTheSliders() throws Exception
	{
		// Reset sends the defaults tag, which puts every seeded _slide key back, so bass returns
		// from 0.6 to 0.5.
		act("launch", "slide BassSeek 120", "menu Reset to defaults");
		assertEquals("0.5", value("srs_mus_int:wowhd_trubass_slide"));
		shows(phone.screen(), "BassSeek 102");
		// Here the menu holds only the reset entry; GEQ entries appear in the tests that put geq
		// into ip_list.
		assertEquals(1, phone.menu().size());
	}

	@Test
	public void geqPickWritesBothOutputs() throws Exception
	{
		act("audio srs_cfg:ip_list=trumedia,geq", "launch", "menu GEQ - Rock");
		// Rock comes after Disabled and Flat, and picking it enables GEQ and writes preset 1 for
		// both outputs in one call.
		assertEquals("srs_cfg:geq_int_enable=1;srs_cfg:geq_ext_enable=1;srs_cfg:geq_int_preset=1;srs_cfg:geq_ext_preset=1", told());
	}

	@Test
	public void panelButtonChoosesAModeAndReachesTheScreen() throws Exception
	{
		// A panel mode button pressed while the effect is off turns it on as well as choosing the
		// mode, and the screen follows.
		act("audio srs_cfg:trumedia_enable=0", "launch", "panel MovieOffDis");
		assertEquals("1", value("srs_cfg:trumedia_enable"));
		assertEquals("1", value("srs_cfg:trumedia_preset"));
		shows(phone.panelShows(), "\"SRS Movie Enabled\" PowerOn MusicOff MovieOn NewsOff");
		shows(phone.screen(), "PowerIcon on", "MovieBtn on");
	}

	@Test
	public void screenChangeRedrawsThePanelAndResumeRereads() throws Exception
	{
		act("launch", "tap NewsBtn");
		shows(phone.panelShows(), "\"SRS Podcast Enabled\"");
		// PowerOn is the button shown while the effect is on, so pressing it turns the effect off;
		// the paused screen keeps showing on until resume rereads.
		act("pause", "panel PowerOn");
		shows(phone.screen(), "PowerIcon on");
		act("resume");
		shows(phone.screen(), "PowerIcon off");
	}

	@Test
	public void panelBodyOpensTheApp() throws Exception
	{
		act("boot", "panel");
		// The panel's content intent asks for the main screen, which Settle then starts.
		assertTrue(phone.Screen.get() instanceof MainUI);
	}

	@Test
	public void pulseStepsTheIconLevel() throws Exception
	{
		act("boot");
		// Every 100 ms the level rises by ten, from 11 up to 91 and then 100, before dropping back
		// to 0, which ends Pulse's loop.
		assertEquals(List.of(11, 21, 31, 41, 51, 61, 71, 81, 91, 100), phone.Pulse());
		// A service stopped mid-pulse posts no further steps, so its panel stays down.
		((NoticeService) phone.Services.get(NoticeService.class.getName()).get()).PulseNotice(true);
		phone.Services.get(NoticeService.class.getName()).destroy();
		// One second covers all ten 100 ms steps that a running service would have posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(phone.panel());
	}
}
