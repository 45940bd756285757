// Stand-in for the phone's audio-effect system (a device): a Robolectric shadow of AudioManager
// that answers getParameters and keeps what setParameters is told, seeded from audio_system.txt.
package com.welnevan.trumedia;

import android.media.AudioManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class AudioSystemStandIn extends ShadowAudioManager
{
	static final Map<String, String> Seed = new LinkedHashMap<>();
	static final Map<String, String> Values = new LinkedHashMap<>();
	/** Every setParameters call since the last clear, as the app sent it. */
	static final List<String> Told = new ArrayList<>();

	static
	{
		try
		{
			for (String line : Files.readAllLines(Paths.get("stubs/audio_system.txt")))
				if (!line.startsWith("#"))
					Store(Seed, line);
		} catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		PowerOn();
	}

	/** Back to power-on: the seeded values, nothing told. */
	static void PowerOn()
	{
		Values.clear();
		Values.putAll(Seed);
		Told.clear();
	}

	/** Stores each key=value pair; returns the bare tags. */
	static List<String> Store(Map<String, String> into, String pairs)
	{
		List<String> tags = new ArrayList<>();
		for (String pair : pairs.split(";"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(pair.substring(0, eq), pair.substring(eq + 1));
			else if (!pair.isEmpty())
				tags.add(pair);
		}
		return tags;
	}

	@Implementation
	protected void setParameters(String keyValuePairs)
	{
		Told.add(keyValuePairs);
		// The only tag that acts: every slider goes back to its seeded value.
		if (Store(Values, keyValuePairs).contains("srs_processing_userdefaults"))
			for (String key : Seed.keySet())
				if (key.endsWith("_slide"))
					Values.put(key, Seed.get(key));
	}

	@Implementation
	protected String getParameters(String keys)
	{
		StringBuilder reply = new StringBuilder();
		for (String key : keys.split(";"))
			if (Values.containsKey(key))
				reply.append(reply.length() > 0 ? ";" : "").append(key).append('=').append(Values.get(key));
		return reply.toString();
	}
}
