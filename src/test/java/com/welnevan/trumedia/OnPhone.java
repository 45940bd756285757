/*
 * Base of the tests: runs under Robolectric and builds a new Phone for each test, whose
 * constructor resets the audio values. It offers helpers to read a value, drain the record of
 * writes, check text parts and play act lines, each of which settles the system afterwards.
 */
package com.welnevan.trumedia;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app on the stand-in phone, with what the audio system holds and was told. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone
{
	final Phone phone = new Phone();

	static String value(String key)
	{
		return AudioSystemStandIn.Values.get(key);
	}

	static String told()
	{
		// Puts each setParameters call on its own line, then empties the record, so a second call
		// returns only later writes.
		String told = String.join("\n", AudioSystemStandIn.Told);
		AudioSystemStandIn.Told.clear();
		return told;
	}

	static void shows(String shown, String... parts)
	{
		// The message names the first missing part and the whole text, for a readable failure.
		for (String part : parts)
			assertTrue(shown + "\n lacks: " + part, shown.contains(part));
	}

	void act(String... lines) throws Exception
	{
		for (String line : lines)
			phone.act(line);
	}

	void Broadcast(Intent intent) throws Exception
	{
		phone.App.sendBroadcast(intent);
		phone.Settle();
	}
}
