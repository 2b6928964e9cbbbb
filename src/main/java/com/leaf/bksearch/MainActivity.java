/*
 * Searches an online periodical catalogue by a typed keyword and shows the matches in a list that
 * loads further pages from its footer, with a banner ad above it and a tap-through to a detail
 * screen. The search button starts a ProgressAsyncTask, which fetches the result page with Jsoup
 * in the background. Its onPostExecute turns each list item into a map of strings, adds it to
 * listMaps, and either builds a new adapter or notifies the current one. The list footer calls
 * onLoadMore, which starts another task that reuses the stored key, the next page number and the
 * page size. listMaps, the paging counters and the stored key are shared fields written in
 * onPostExecute.
 */
package com.leaf.bksearch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.appx.BDBannerAd;
import com.leaf.util.LoadingProgressDialog;
import com.leaf.util.MyApplication;
import com.leaf.view.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends Activity implements
        XListView.IXListViewListener {

	/**
	 * Rows for the list, one map per periodical with the keys name, number, price, circle,
	 * image_path and detail_path. It stays null until a first search returns a document, and
	 * onLoadMore checks that before asking for more pages.
	 */
	List<Map<String, String>> listMaps = null;
	Map<String, String> map = null;
	sAdapter mAdapter = null;

	private static BDBannerAd bannerAdView;
	private RelativeLayout mAdContainer;
	private static String TAG = "AppX_BannerAd";

	private int numPageCount = 0;
	/**
	 * Read from the result page's hidden page-count field and compared with numCurrentPage to
	 * decide whether another page can be loaded.
	 */
	private int numPageNo = 0;
	/**
	 * Page to request on the next load-more. A first search resets it to 1, and it rises by one
	 * after each page while more remain. With numPageNo 3: after page 1 it is 2, after page 2 it
	 * is 3, and after page 3 loading is turned off and it stays 3.
	 */
	private int numCurrentPage = 1;
	/**
	 * Page size read back from the result page and sent again with each later page request.
	 */
	private int numPageSize = 0;

	String strImagePath;
	String strDetailPath;

	private View viewLayout;
	private ImageView imHeadImage;

	/**
	 * Scratch values for the item being parsed in onPostExecute, overwritten for each list item
	 * before they go into its map.
	 */
	String strNumber;
	String strCircle;
	String strName;
	String strPrice;

	String strPath;
	String strSearchKey;
	private XListView mListView;

	String strCurrentSearchKey;

	private EditText etSearch;
	private Button btnSearch;

	private LoadingProgressDialog progressDialog;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	ProgressAsyncTask asyncTask = null;

	DisplayImageOptions options;

	boolean isExit = false;

	/**
	 * Clears isExit when the delayed message from onKeyDown arrives, so a second back press only
	 * exits within two seconds of the first.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);
		MyApplication.getInstance().addActivity(this);
		// Image options shared by every row: a placeholder shows while loading, for an empty URI
		// and on failure, and images are cached in memory and on disc and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.placeholder)
				.showImageForEmptyUri(R.drawable.placeholder)
				.showImageOnFail(R.drawable.placeholder).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.displayer(new FadeInBitmapDisplayer(100)).build();
		btnSearch = (Button) findViewById(R.id.main_btn_search);
		etSearch = (EditText) findViewById(R.id.main_et_search);
		mListView = (XListView) findViewById(R.id.main_xlv);
		mAdContainer = (RelativeLayout) findViewById(R.id.adcontainer);
		bannerAdView = new BDBannerAd(MainActivity.this,
				"YOUR_BAIDU_API_KEY", "YOUR_BAIDU_AD_PLACE_ID");
		bannerAdView.setAdSize(0);
		bannerAdView.setAdListener(new BDBannerAd.BannerAdListener() {
			@Override
			public void onAdvertisementViewWillStartNewIntent() {
				Log.e(TAG, "leave app");
			}

			@Override
			public void onAdvertisementViewDidShow() {
				Log.e(TAG, "on show");
			}

			@Override
			public void onAdvertisementViewDidClick() {
				Log.e(TAG, "on click");
			}

			@Override
			public void onAdvertisementDataDidLoadSuccess() {
				Log.e(TAG, "load success");
			}

			@Override
			public void onAdvertisementDataDidLoadFailure() {
				Log.e(TAG, "load failure");
			}
		});
		mAdContainer.addView(bannerAdView);
		// Only the footer's load-more gesture is turned on, which matches the empty onRefresh.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Subtracts one from the list position before indexing listMaps, so position 1
				// maps to the first row. The trimmed image and detail paths go to BKDetailActivity
				// as bundle extras.
				Map<String, String> singleReport = listMaps.get(position - 1);
				String strImagePath = singleReport.get("image_path").trim();
				String strDetailPath = singleReport.get("detail_path").trim();
				Bundle bundle = new Bundle();
				bundle.putString("image_path", strImagePath);
				bundle.putString("detail_path", strDetailPath);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, BKDetailActivity.class);
				startActivity(intent);
			}
		});
		etSearch.setHint("请输入报刊名称或邮发代号");
		progressDialog = new LoadingProgressDialog(MainActivity.this);
		// Back can cancel the dialog, which cancels the current asyncTask with interruption; a
		// touch outside the dialog does not cancel it.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				asyncTask.cancel(true);
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				asyncTask = new ProgressAsyncTask(true);
				asyncTask.execute();
			}
		});

	}

	/**
	 * The first back press sets isExit, shows a toast and schedules mHandler to clear the flag
	 * after 2000 ms. A second press before then calls the application's exit. The method returns
	 * false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
						.show();
				mHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				MyApplication.getInstance().exit();
			}
		}
		return false;
	}

	/**
	 * Builds a new adapter over the current listMaps that binds the five text keys to the row's
	 * text views; image_path is loaded separately in sAdapter.getView. A first search calls this
	 * so the list uses its new listMaps object, while later pages only notify the adapter.
	 */
	private void showInfo() {
		mAdapter = new sAdapter(MainActivity.this, listMaps,
				R.layout.bksy_listview, new String[] { "detail_path", "name",
						"number", "price", "circle" }, new int[] {
						R.id.bksy_listview_tv_detail_path,
						R.id.bksy_listview_tv_name,
						R.id.bksy_listview_tv_number,
						R.id.bksy_listview_tv_price,
						R.id.bksy_listview_tv_circle });
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Fills the text views through SimpleAdapter, then asks imageLoader to load the row's image
	 * into its head ImageView.
	 */
	private class sAdapter extends SimpleAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public sAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			viewLayout = super.getView(position, convertView, parent);
			imHeadImage = (ImageView) viewLayout
					.findViewById(R.id.bksy_listview_iv_head);
			// An index past the end of listMaps is swallowed, so that row gets no new image
			// request.
			try {
				imageLoader.displayImage(listMaps.get(position).get("image_path"),
						imHeadImage, options, animateFirstListener);
			} catch (IndexOutOfBoundsException e) {

			}
			return viewLayout;
		}

	}

	/**
	 * displayedImages is static and synchronized, so all listeners share it for the life of the
	 * process. Only the first successful load of each URI fades in over 500 ms; later loads of the
	 * same URI appear without it.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * isFirst chooses between a new search built from the text box and the next page of the stored
	 * search.
	 */
	private class ProgressAsyncTask extends AsyncTask<Integer, Integer, Document> {

		private Boolean isFirst;

		public ProgressAsyncTask(Boolean isFirst) {
			this.isFirst = isFirst;
		}

		@Override
		protected Document doInBackground(Integer... params) {
			Document doc = null;
			try {
				// A first request sends only the URL-encoded text. Later pages add the stored key,
				// the page and the page size; for example, numCurrentPage 2 and numPageSize 10 end
				// the query with &page=2&page_size=10.
				if (isFirst) {
					strSearchKey = URLEncoder.encode(etSearch.getText().toString()
							.trim(), "UTF-8");
					strPath = "http://bk.11185.cn/index/catalogSearch.do?method=findCatalog&searchKey="
							+ strSearchKey;
				} else {
					strPath = "http://bk.11185.cn/index/catalogSearch.do?method=findCatalog&searchKey="
							+ strCurrentSearchKey
							+ "&page="
							+ numCurrentPage
							+ "&page_size=" + numPageSize;
				}
				// Any failure, including the 10-second timeout, is printed and yields null, which
				// onPostExecute reports as a load failure.
				doc = Jsoup.connect(strPath).timeout(10000).get();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return doc;
		}

		@Override
		protected void onPostExecute(Document result) {
			if (result != null) {
				try {
					// A first search starts again from page 1 with a fresh list once its page has
					// come, so a cancelled or failed search leaves the shown rows and their paging
					// in place. Later pages append to this list, which the adapter shares. The
					// encoded key is kept so that later pages repeat the first search, even if the
					// text box has changed since.
					if (isFirst) {
						numCurrentPage = 1;
						strCurrentSearchKey = strSearchKey;
						listMaps = new ArrayList<Map<String, String>>();
					}
					// If any of the three hidden fields is missing or does not hold an integer,
					// the resulting exception goes to the catch below, which shows the not-found
					// toast.
					Elements ListDiv = result.getElementsByAttributeValue(
							"class", "fr_list");
					Element pageCountPage = result
							.getElementById("pageCountPage");
					Element pageSize = result.getElementById("__page_size");
					Element pageCount = result.getElementById("_page_count_hi");
					numPageCount = Integer.parseInt(pageCountPage.attr("value"));
					numPageSize = Integer.parseInt(pageSize.attr("value"));
					numPageNo = Integer.parseInt(pageCount.attr("value"));
					Elements lis = ListDiv.select("li");
					for (Element li : lis) {
						map = new HashMap<String, String>();
						Element captify = li.getElementsByAttributeValue(
								"class", "captify").get(0);
						Element imgBox = captify.getElementsByAttributeValue(
								"class", "imgBox").get(0);
						Element caption = captify.getElementsByAttributeValue(
								"class", "caption").get(0);
						Element img = imgBox.select("img").get(0);
						Element a = imgBox.select("a").get(0);
						Element span = caption.select("span").get(0);
						String strSpan = span.text();
						// number takes the span text before the first space, and circle keeps the
						// rest, space included: "12-34 weekly" gives "12-34" and " weekly". With
						// no space, indexOf returns -1, substring throws, and the whole page goes
						// to the catch.
						strNumber = strSpan.substring(0, strSpan.indexOf(" "));
						strCircle = strSpan.substring(strSpan.indexOf(" "),
								strSpan.length());
						strImagePath = img.attr("src");
						strDetailPath = a.attr("href");
						Element pname = li.getElementsByAttributeValue("class",
								"p-name").get(0);
						strName = pname.text();
						Element pprice = li.getElementsByAttributeValue("class",
								"p-price").get(0);
						strPrice = pprice.text();
						map.put("name", strName);
						map.put("number", strNumber);
						map.put("price", strPrice);
						map.put("circle", strCircle);
						map.put("image_path", strImagePath);
						map.put("detail_path", strDetailPath);
						listMaps.add(map);
					}

					// A first page replaces the adapter and closes the dialog. Later pages reuse
					// the adapter already bound to listMaps and end the footer's loading state.
					if (isFirst) {
						showInfo();
						progressDialog.dismiss();
					} else {
						mAdapter.notifyDataSetChanged();
						mListView.stopLoadMore();
					}

					// When the reported page count has been reached, loading is turned off.
					// Otherwise numCurrentPage moves on to the page that the next onLoadMore will
					// request.
					if (numPageNo <= numCurrentPage) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
						numCurrentPage += 1;
					}

				} catch (Exception e) {
					// Any parse failure empties listMaps, on a later page as well, rebuilds the
					// adapter over the empty list and turns loading off.
					listMaps.clear();
					showInfo();
					Toast.makeText(getApplicationContext(), "没有找到符合条件的报刊！",
							Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					mListView.setPullLoadEnable(false);
				}
			} else {
				Toast.makeText(getApplicationContext(), "加载失败",
						Toast.LENGTH_SHORT).show();
				// Only a first search owns the progress dialog and turns loading off. A later page
				// only stops the footer's loading, so that it can be asked for again.
				if (isFirst) {
					progressDialog.dismiss();
					mListView.setPullLoadEnable(false);
				} else {
					mListView.stopLoadMore();
				}
			}
		}

		/**
		 * Only a first search shows the progress dialog; later pages rely on the list footer.
		 */
		@Override
		protected void onPreExecute() {
			if (isFirst) {
				progressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	@Override
	public void onRefresh() {

	}

	/**
	 * Does nothing until a first search has created listMaps; after that it starts a task for the
	 * page held in numCurrentPage.
	 */
	@Override
	public void onLoadMore() {
		if (listMaps != null) {
			System.out.println("onLoadMore");
			asyncTask = new ProgressAsyncTask(false);
			asyncTask.execute();
		}
	}

	/**
	 * On a finger-down outside the focused EditText it hides the soft keyboard, then dispatches
	 * the event normally. Other actions go to the window first and fall back to onTouchEvent if
	 * the window does not consume them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside the bounds
	 * taken from getLocationInWindow. The comparisons are strict, so a touch exactly on an edge
	 * counts as outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

}
