/*
 * Tests the detail screen by searching the local catalogue server, tapping the first result and
 * starting the detail activity with the intent that the tap produced. tapFirstRow and show run in
 * that order: the first checks that the intent names the detail activity, and the second builds
 * that activity and polls until its progress bar is gone, which marks the page as loaded or
 * failed. Each test then reads the screen's text views or its latest toast.
 */
package com.leaf.bksearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.leaf.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BKDetailActivityTest extends SiteTest {

	/** Searches for the key and taps the first row; returns the intent that the tap starts. */
	private static Intent tapFirstRow(String key) throws Exception {
		MainActivity main = launch();
		search(main, key);
		XListView list = list(main);
		// Child indexes count only the views on screen, and adapter position 0 is the header, so
		// the first data row is child 1 minus the first visible position; with the list at its top
		// that is child 1.
		tap(main, list.getChildAt(1 - list.getFirstVisiblePosition()));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BKDetailActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the detail screen and waits until its progress bar has animated away. */
	private static BKDetailActivity show(Intent intent) throws Exception {
		BKDetailActivity detail = Robolectric.buildActivity(BKDetailActivity.class, intent).setup().get();
		// The detail page loads off the main thread, so waitFor keeps idling the main looper until
		// the bar is hidden.
		waitFor(() -> detail.findViewById(R.id.bkdetail_progressbar).getVisibility() == View.GONE);
		return detail;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedRowOpensItsPeriodical() throws Exception {
		Intent intent = tapFirstRow("1-1");
		assertEquals("http://bk.11185.cn/cover/1-1.png", intent.getStringExtra("image_path"));
		BKDetailActivity detail = show(intent);
		assertEquals("人民日报", text(detail, R.id.bkdetail_tv_name));
		assertEquals("1.50元", text(detail, R.id.bkdetail_tv_sprice));
		assertEquals("456.00元", text(detail, R.id.bkdetail_tv_qprice));
		assertEquals("228.00元", text(detail, R.id.bkdetail_tv_hprice));
		assertEquals("420.00元", text(detail, R.id.bkdetail_tv_yprice));
		assertEquals("发行刊局：北京报刊发行局", text(detail, R.id.bkdetail_tv_department));
		assertEquals("发行年份：1948", text(detail, R.id.bkdetail_tv_year));
		assertEquals("标准刊号：CN11-0065", text(detail, R.id.bkdetail_tv_standard));
		assertEquals("邮发编号：1-1", text(detail, R.id.bkdetail_tv_number));
		assertEquals("期刊类别：时政", text(detail, R.id.bkdetail_tv_category));
		assertEquals("报刊种类：报纸", text(detail, R.id.bkdetail_tv_type));
		assertEquals("党中央机关报，刊登国内外要闻。", text(detail, R.id.bkdetail_tv_introduction));
	}

	@Test
	public void missingFieldsShowNone() throws Exception {
		// This code's entry lacks some prices and headings, which the server omits from the page,
		// and the screen fills each gap with the fallback text.
		BKDetailActivity detail = show(tapFirstRow("46-90"));
		assertEquals("暂无", text(detail, R.id.bkdetail_tv_sprice));
		assertEquals("240.00元", text(detail, R.id.bkdetail_tv_qprice));
		assertEquals("暂无", text(detail, R.id.bkdetail_tv_yprice));
		assertEquals("邮发编号：46-90", text(detail, R.id.bkdetail_tv_number));
		assertEquals("期刊类别：暂无", text(detail, R.id.bkdetail_tv_category));
		assertEquals("报刊种类：暂无", text(detail, R.id.bkdetail_tv_type));
	}

	@Test
	public void pageThatCannotBeHadShowsLoadFailed() throws Exception {
		Intent intent = tapFirstRow("1-1");
		// Stopping the server after the tap but before show makes only the detail request fail,
		// since the intent is already in hand.
		site.stop();
		show(intent);
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backButtonFinishesDetail() throws Exception {
		BKDetailActivity detail = show(tapFirstRow("1-1"));
		detail.findViewById(R.id.bkdetail_btn_back).performClick();
		assertTrue(detail.isFinishing());
	}
}
