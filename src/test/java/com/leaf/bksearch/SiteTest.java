/*
 * Base for the screen tests: before each test it starts the catalogue server on a free port and
 * routes the JVM's HTTP through it as a proxy. After each test it stops the server, clears both
 * proxy properties and destroys the shared image loader, which MyApplication sets up again in the
 * next test. The static helpers launch the main screen, run a search to its end, read data rows
 * past the header and send synthetic touches, and waitFor lets background work finish while the
 * main looper runs.
 */
package com.leaf.bksearch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import catalog.CatalogSite;

import com.leaf.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the catalogue stand-in for each test and points the JVM's HTTP proxy at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

	CatalogSite site;

	@Before
	public void startSite() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back.
		site = new CatalogSite(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
	}

	@After
	public void stopSite() {
		site.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		ImageLoader.getInstance().destroy();
	}

	/** Starts the activity that the manifest's launcher intent names. */
	static MainActivity launch() throws Exception {
		// Launching through the manifest's launcher intent also checks that MainActivity is the
		// declared entry screen.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.leaf.bksearch");
		Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return (MainActivity) Robolectric.buildActivity(launched, intent).setup().get();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			// Each round runs due main-looper tasks, including ones posted from background
			// threads, then sleeps so those threads can progress; after 10 seconds the final
			// assert fails.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static XListView list(MainActivity main) {
		return (XListView) main.findViewById(R.id.main_xlv);
	}

	/** Types the key, taps the search button and waits until the search has ended. */
	static void search(MainActivity main, String key) throws InterruptedException {
		((TextView) main.findViewById(R.id.main_et_search)).setText(key);
		tap(main, main.findViewById(R.id.main_btn_search));
		waitFor(() -> task(main) != null && task(main).getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The activity's latest search task. */
	static AsyncTask<?, ?, ?> task(MainActivity main) {
		Object task = main.asyncTask;
		return (AsyncTask<?, ?, ?>) task;
	}

	/** The data rows that the list holds, without its header and footer. */
	static int rows(ListView list) {
		// With the header and footer counted, an adapter count of 5 means 3 data rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
	}

	/** A text of the data row at index, as the list shows it. */
	static String rowText(ListView list, int index, int id) {
		// index + 1 skips the header, and getView builds a fresh row, so the row need not be on
		// screen.
		View row = list.getAdapter().getView(index + 1, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void tap(Activity activity, View view) throws InterruptedException {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static void touch(Activity activity, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
