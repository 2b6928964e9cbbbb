/*
 * Tests the main screen against the local catalogue server: launch, the double back press that
 * exits, hiding the keyboard, searches that find rows, none or fail, paging by pull and by footer
 * tap, and cancelling a search through its dialog. The tests drive the activity with synthetic
 * touches and key events and check the list through rows and rowText, which skip the header. The
 * pull and footer helpers first scroll to the last data row, because both load-more triggers need
 * the end of the list on screen.
 */
package com.leaf.bksearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.baidu.appx.BDBannerAd;
import com.leaf.util.MyApplication;
import com.leaf.view.XListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends SiteTest {

	@Test
	public void launcherIntentStartsMainScreen() throws Exception {
		MainActivity main = launch();
		assertTrue(main.getApplication() instanceof MyApplication);
		assertEquals("请输入报刊名称或邮发代号", ((EditText) main.findViewById(R.id.main_et_search)).getHint());
		assertTrue(((ViewGroup) main.findViewById(R.id.adcontainer)).getChildAt(0) instanceof BDBannerAd);
		// rows gives 0 whether the adapter is absent or holds only the header and footer.
		assertEquals(0, rows(list(main)));
	}

	private static void pressBack(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void secondBackPressWithinTwoSecondsExitsEveryActivity() throws Exception {
		MainActivity main = launch();
		// A second launched activity shows that the exit finishes every registered activity, not
		// just the one that got the key.
		MainActivity other = launch();
		pressBack(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing() || other.isFinishing());

		// Idling the main looper past two seconds makes the next press count as a first press
		// again, so it shows a second toast instead of exiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		pressBack(main);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing() || other.isFinishing());

		pressBack(main);
		assertTrue(main.isFinishing() && other.isFinishing());
	}

	@Test
	public void touchOutsideFocusedSearchBoxHidesKeyboard() throws Exception {
		MainActivity main = launch();
		EditText search = (EditText) main.findViewById(R.id.main_et_search);
		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		tap(main, search);
		shadowOf(main).setCurrentFocus(search); // Robolectric's getCurrentFocus reads only this
		imm.showSoftInput(search, 0);

		int[] xy = new int[2];
		search.getLocationInWindow(xy);
		touch(main, MotionEvent.ACTION_DOWN, xy[0] + search.getWidth() / 2f, xy[1] + search.getHeight() / 2f);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// A point three box heights below the box's top edge lies outside it, so this touch hides
		// the soft input.
		touch(main, MotionEvent.ACTION_DOWN, xy[0] + search.getWidth() / 2f, xy[1] + search.getHeight() * 3);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void searchByPartOfNameListsFirstPageWithCovers() throws Exception {
		MainActivity main = launch();
		search(main, "报");
		// Covers load after the search task ends, so the test waits until the server has seen the
		// first cover request.
		waitFor(() -> site.requests.contains("http://bk.11185.cn/cover/1-1.png"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		XListView list = list(main);
		assertEquals(3, rows(list));
		assertEquals("人民日报", rowText(list, 0, R.id.bksy_listview_tv_name));
		assertEquals("1-1", rowText(list, 0, R.id.bksy_listview_tv_number));
		assertEquals(" 日刊", rowText(list, 0, R.id.bksy_listview_tv_circle));
		assertEquals("全年定价：456.00元", rowText(list, 0, R.id.bksy_listview_tv_price));
		assertEquals("电脑报", rowText(list, 2, R.id.bksy_listview_tv_name));
	}

	@Test
	public void searchByPostalCodeListsThatPeriodical() throws Exception {
		MainActivity main = launch();
		search(main, "54-17");
		assertEquals(1, rows(list(main)));
		assertEquals("读者", rowText(list(main), 0, R.id.bksy_listview_tv_name));
	}

	@Test
	public void searchThatFindsNothingShowsToastAndEmptyList() throws Exception {
		MainActivity main = launch();
		search(main, "没有这本刊");
		assertEquals("没有找到符合条件的报刊！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list(main)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Object task = task(main);
		pullUp(main);
		// A pull up after an empty result must not start another search, so the task field still
		// holds the same object.
		assertSame(task, task(main));
	}

	@Test
	public void unreachableSiteShowsLoadFailed() throws Exception {
		MainActivity main = launch();
		site.stop();
		search(main, "报");
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Scrolls to the last data row, which brings the footer into view. */
	private static XListView scrollToEnd(MainActivity main) {
		XListView list = list(main);
		// getCount includes the header and footer, so count minus 2 is the adapter position of the
		// last data row.
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list;
	}

	private static void pullUp(MainActivity main) throws InterruptedException {
		int[] xy = new int[2];
		XListView list = scrollToEnd(main);
		list.getLocationInWindow(xy);
		// The finger starts at 80 percent of the list's height and moves up 120 pixels, more than
		// the 50 the list needs, so the up event counts as a pull up at the end.
		float x = xy[0] + list.getWidth() / 2f, y = xy[1] + list.getHeight() * 0.8f;
		touch(main, MotionEvent.ACTION_DOWN, x, y);
		touch(main, MotionEvent.ACTION_MOVE, x, y - 120);
		touch(main, MotionEvent.ACTION_UP, x, y - 120);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static void tapFooter(MainActivity main) throws InterruptedException {
		XListView list = scrollToEnd(main);
		// Once the list is scrolled to its end, its last child on screen is the footer.
		tap(main, list.getChildAt(list.getChildCount() - 1));
	}

	@Test
	public void nextPagesAppendUntilLastPage() throws Exception {
		MainActivity main = launch();
		search(main, "报");
		Object first = task(main);

		pullUp(main);
		assertNotSame(first, task(main));
		// The server's default page size is 3, so page 2 brings a broad key to 6 rows and page 3
		// to its total of 7.
		waitFor(() -> rows(list(main)) == 6);
		assertTrue(site.requests.stream().anyMatch(r -> r.endsWith("&page=2&page_size=3")));

		tapFooter(main);
		waitFor(() -> rows(list(main)) == 7);
		assertTrue(site.requests.stream().anyMatch(r -> r.endsWith("&page=3&page_size=3")));
		assertEquals("体育画报", rowText(list(main), 6, R.id.bksy_listview_tv_name));
		// No started activity confirms that the footer tap went to load more, not to a row click.
		assertNull(shadowOf(main).getNextStartedActivity());

		Object last = task(main);
		pullUp(main);
		// After the last page, a pull up starts no new task.
		assertSame(last, task(main));
	}

	@Test
	public void cancellingLoadingDialogCancelsSearch() throws Exception {
		MainActivity main = launch();
		search(main, "报");
		// A listening socket that never replies holds the second search open while its dialog
		// shows; pointing the proxy at it sends the next request there.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(10000);
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			((EditText) main.findViewById(R.id.main_et_search)).setText("读者");
			main.findViewById(R.id.main_btn_search).performClick();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// Accepting the connection makes sure the request is in flight before the dialog is
			// cancelled.
			try (Socket unanswered = silent.accept()) {
				ShadowDialog.getLatestDialog().cancel();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// The proxy goes back to the catalogue server so the paging request below can reach it.
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
		waitFor(() -> task(main).getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(task(main).isCancelled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, rows(list(main)));

		// The rows of the earlier search stay, and open and page as that search's own.
		XListView list = list(main);
		tap(main, list.getChildAt(1 - list.getFirstVisiblePosition()));
		assertEquals("http://bk.11185.cn/detail/1-1.html",
				shadowOf(main).getNextStartedActivity().getStringExtra("detail_path"));
		tapFooter(main);
		waitFor(() -> rows(list(main)) == 6);
		assertEquals("中国少年报", rowText(list(main), 3, R.id.bksy_listview_tv_name));
	}
}
