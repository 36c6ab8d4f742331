/*
 * Base for Robolectric screen tests that run against the in-process stub API. ApiServer is started
 * once per test class, and a server that is already bound is tolerated. Helpers seed the login
 * preferences, pump the main looper until an asynchronous reply has run, read and type text, build
 * the screen an activity started, and hand a finished screen's result back. Replies are handled
 * through the main looper, so tests call waitFor after any action that sends a request.
 */
package com.talvalor.officeeight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stubs.ApiServer;

/**
 * Screens run on Robolectric against the stub server (stubs/ApiServer.java), started here when none is running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

	@BeforeClass
	public static void startStub() throws IOException {
		try {
			// A BindException here is taken to mean that another test class's server already holds
			// the port, so every class shares that one server.
			ApiServer.start();
		} catch (BindException e) {
			// a stub server is running already
		}
	}

	/** What the login leaves in SharedPreferences. */
	protected static void login(String userID, String compID) {
		// commit writes at once, so the screen built next already reads these ids. The file and
		// keys match SharedPrefUtil.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("userID", userID).putString("compID", compID).commit();
	}

	/** Runs the main looper until the server's answer has done its work. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds, each idling the looper and then sleeping 10 ms, which is about
		// five seconds before the final assert fails. Idling runs the reply callbacks that are
		// queued, and the sleep gives the network thread time to answer.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The screen that the activity started last, built from its intent. */
	protected static <T extends Activity> T started(Activity from, Class<T> screen) {
		// peek leaves the record in place, so returnResult can still consume it later. setup runs
		// the new screen through create, start and resume with the same intent.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands a finished screen's result back to the activity that started it for a result. */
	protected static void returnResult(Activity from, Activity screen) {
		// The screen must already have called finish, since its result code and intent are read
		// only at that point.
		assertTrue(screen.isFinishing());
		// This consumes the oldest record of a start for result, so call returnResult once per
		// started screen and in order. receiveResult delivers the result to onActivityResult under
		// that record's request code.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}
}
