/*
 * Starts MainActivity under Robolectric and signs a user in and off through Umen. It then reads
 * the envelopes queued in the app's .um folder until the sign-in shows up.
 */
package com.org.sanguoqy02;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.org.sanguoqy02.Util.Umen;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsAndReportsSignInToTheSdk() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(activity, MainActivity.mActivity);

		Umen.SignIn("u", "c");
		Umen.SignOff();
		String envelopes = "";
		// Polls at most 100 times 100 ms, idling the main looper each round, until some envelope
		// holds active_user.
		for (int i = 0; i < 100 && !envelopes.contains("active_user"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			envelopes = readEnvelopes(new File(activity.getFilesDir(), ".um"));
		}
		// The first argument of SignIn is expected as puid and the second as provider.
		assertTrue(envelopes, envelopes.contains("\"active_user\":{\"provider\":\"c\",\"puid\":\"u\"}"));
	}

	/** The SDK queues each envelope as a short header followed by zlib-compressed JSON. */
	private static String readEnvelopes(File dir) throws Exception {
		StringBuilder text = new StringBuilder();
		File[] files = dir.listFiles();
		// listFiles gives null while the folder does not exist, and the guard then yields an empty
		// string.
		for (int i = 0; files != null && i < files.length; i++) {
			byte[] data = Files.readAllBytes(files[i].toPath());
			int start = 0;
			// Skips the header by finding the byte pair that opens the compressed stream; with no
			// match, start stops at the last byte.
			while (start + 1 < data.length && !(data[start] == 0x78 && data[start + 1] == (byte) 0x9c)) {
				start++;
			}
			InflaterInputStream in = new InflaterInputStream(
					new ByteArrayInputStream(data, start, data.length - start));
			text.append(new String(in.readAllBytes(), "UTF-8"));
		}
		return text.toString();
	}
}
