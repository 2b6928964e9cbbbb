/*
 * Shows the detail page of one periodical. It reads an image URL and a detail-page URL from the
 * launching intent, then loads the image through the Universal Image Loader and fetches the detail
 * HTML with Jsoup on a background thread. onCreate wires the views and starts ProgressAsyncTask.
 * Its onPostExecute runs on the UI thread, fills the title, four prices, six heading fields and
 * the introduction from the parsed page, and shows a placeholder text for each missing piece. On
 * success and failure alike it then starts the progress-bar animation, whose end listener hides
 * the bar.
 */
package com.leaf.bksearch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.leaf.util.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BKDetailActivity extends Activity {

	private Button btnBack;
	private TextView tvName; // 名称
	private TextView tvSPrice; // 零售
	private TextView tvQPrice; // 全年
	private TextView tvHPrice; // 半年
	private TextView tvYPrice; // 优惠
	private TextView tvDepartment; // 发行刊局
	private TextView tvYear; // 发行年份
	private TextView tvStandard; // 标准刊号
	private TextView tvNumber; // 邮发编号
	private TextView tvCategory; // 期刊类别
	private TextView tvType; // 报刊种类
	private TextView tvIntroduction; // 简介
	private String strImagePath; // 图片路径
	private String strDetailPath; // 详情页路径
	private ImageView imHeadImage; // 头图片
	private ProgressBar progressBar;
	Animation anim;
	DisplayImageOptions options;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	ProgressAsyncTask asyncTask = null;
	/**
	 * Rebuilt on each onPostExecute from the h2 elements inside the "mazinfocase" blocks, in
	 * document order; index 0 to 5 feed department, year, standard number, postal number, category
	 * and type.
	 */
	List<Element> listHeadings = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bkdetail);

		MyApplication.getInstance().addActivity(this);

		Intent it = getIntent();
		Bundle bdl = it.getExtras();
		// The launching intent must carry extras; getExtras returns null otherwise and this line
		// throws before any view is set up.
		strImagePath = bdl.getString("image_path");
		strDetailPath = bdl.getString("detail_path");

		// RGB_565 stores 2 bytes per pixel instead of 4, and the same placeholder drawable covers
		// the loading, empty-URI and failed cases.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.placeholder)//设置图片下载期间显示的图片  
        .showImageForEmptyUri(R.drawable.placeholder)//设置图片Uri为空或是错误的时候显示的图片  
        .showImageOnFail(R.drawable.placeholder) //设置图片加载/解码过程中错误时候显示的图片  
        .cacheInMemory(true)//设置下载的图片是否缓存在内存中  
        .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中  
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)  
        .bitmapConfig(Bitmap.Config.RGB_565)  
        .resetViewBeforeLoading(true)//设置图片在下载前是否重置，复位  
        .displayer(new RoundedBitmapDisplayer(20))//是否设置为圆角，弧度为多少 
        .displayer(new FadeInBitmapDisplayer(100))//是否图片加载好后渐入的动画时间  
        .build();//构建完成
		
		btnBack = (Button) findViewById(R.id.bkdetail_btn_back);
		tvName = (TextView) findViewById(R.id.bkdetail_tv_name);
		tvSPrice = (TextView) findViewById(R.id.bkdetail_tv_sprice);
		tvQPrice = (TextView) findViewById(R.id.bkdetail_tv_qprice);
		tvHPrice = (TextView) findViewById(R.id.bkdetail_tv_hprice);
		tvYPrice = (TextView) findViewById(R.id.bkdetail_tv_yprice);
		tvDepartment = (TextView) findViewById(R.id.bkdetail_tv_department);
		tvYear =(TextView) findViewById(R.id.bkdetail_tv_year);
		tvStandard = (TextView) findViewById(R.id.bkdetail_tv_standard);
		tvNumber = (TextView) findViewById(R.id.bkdetail_tv_number);
		tvCategory = (TextView) findViewById(R.id.bkdetail_tv_category);
		tvType = (TextView) findViewById(R.id.bkdetail_tv_type);
		tvIntroduction = (TextView) findViewById(R.id.bkdetail_tv_introduction);
		imHeadImage =(ImageView) findViewById(R.id.bkdetail_iv_head); 
		progressBar = (ProgressBar) this.findViewById(R.id.bkdetail_progressbar);
		// The animation is only started at the end of onPostExecute, so the bar stays visible for
		// the whole fetch and its end listener removes it from layout.
		anim = AnimationUtils.loadAnimation(this, R.anim.progressbar_anim_up);
		anim.setAnimationListener(new Animation.AnimationListener() { // 匿名内部类为动画设置监听器
			public void onAnimationStart(Animation animation) {
				// 动画开始时什么都不做
			}

			public void onAnimationRepeat(Animation animation) {
				// 动画重复一次播放时，也什么都不做
			}

			public void onAnimationEnd(Animation animation) {
				// 动画结束时，需要将progressBar隐藏起来
				progressBar.setVisibility(View.GONE);
			}
		});
		ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		try {
			imageLoader.displayImage(strImagePath, imHeadImage, options, animateFirstListener);
		} catch (IndexOutOfBoundsException e) {
			;
		}
		
		// execute is called with no arguments; doInBackground ignores its params.
		asyncTask = new ProgressAsyncTask();
		asyncTask.execute();
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				BKDetailActivity.this.finish();

			}
		});
	}

	/**
	 * Neither the Integer params nor progress values are used; the Document result is null when
	 * the fetch failed.
	 */
	private class ProgressAsyncTask extends AsyncTask<Integer, Integer, Document> {
		public ProgressAsyncTask() {
			super();
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Document doInBackground(Integer... params) {

			Document doc = null;
			try {
				// Waits at most 10000 ms. Any exception, such as a timeout, an HTTP error or a
				// null or malformed URL, is printed and leaves doc null, which onPostExecute
				// reports with the failure toast.
				doc = Jsoup.connect(strDetailPath).timeout(10000).get();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return doc;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Document result) {
			if (result != null) {
				try {

					// 抓取标题区域
					Elements mazinfo = result.getElementsByAttributeValue("class", "mazinfo");
					// If the title block has no h1, get(0) throws and the outer catch skips every
					// field below, leaving those views unchanged, and reports the load as failed.
					tvName.setText(mazinfo.select("h1").get(0).text()); // 刊物名

					try {
						// getElementById returns null when no element has that id, so text()
						// throws and the catch shows the placeholder; e.g. a page without
						// "q_price" shows 暂无 for the full-year price. The four price blocks follow
						// this same pattern.
						Element sPrice = result.getElementById("s_price");
						tvSPrice.setText(sPrice.text());
					} catch (NullPointerException e) {
						tvSPrice.setText("暂无");
					}

					try {
						Element qPrice = result.getElementById("q_price");
						tvQPrice.setText(qPrice.text());
					} catch (NullPointerException e) {
						tvQPrice.setText("暂无");
					}

					try {
						Element hPrice = result.getElementById("h_price");
						tvHPrice.setText(hPrice.text());
					} catch (NullPointerException e) {
						tvHPrice.setText("暂无");
					}

					try {
						Element yPrice = result.getElementById("y_price");
						tvYPrice.setText(yPrice.text());
					} catch (NullPointerException e) {
						tvYPrice.setText("暂无");
					}

					// 抓取详情Div
					Elements mazinfocase = result.getElementsByAttributeValue("class", "mazinfocase");
					// Gathers h2 elements across every element whose class attribute is exactly
					// "mazinfocase", so headings from several such blocks are merged into one
					// sequence.
					Elements h2s = mazinfocase.select("h2");

					listHeadings = new ArrayList<Element>();
					for (Element h2 : h2s) {
						// Echoes each heading to standard output as it is collected.
						System.out.println(h2.text());
						listHeadings.add(h2);
					}
					try {
						// The heading text is shown as it stands, while the fallback carries its
						// own label; e.g. with only four h2 headings, get(4) and get(5) throw
						// IndexOutOfBoundsException and category and type show their labelled
						// placeholders.
						tvDepartment.setText(listHeadings.get(0).text());
					} catch (NullPointerException | IndexOutOfBoundsException e) {
						tvDepartment.setText("发行刊局：暂无");
					}
					
					try {
						tvYear.setText(listHeadings.get(1).text());
					} catch (NullPointerException | IndexOutOfBoundsException e) {
						tvYear.setText("发行年份：暂无");
					}
					
					try {
						tvStandard.setText(listHeadings.get(2).text());
					} catch (NullPointerException | IndexOutOfBoundsException e) {
						tvStandard.setText("标准刊号：暂无");
					}
					
					try {
						tvNumber.setText(listHeadings.get(3).text());
					} catch (NullPointerException | IndexOutOfBoundsException e) {
						tvNumber.setText("邮发编号：暂无");
					}
					
					try {
						tvCategory.setText(listHeadings.get(4).text());
					} catch (NullPointerException | IndexOutOfBoundsException e) {
						tvCategory.setText("期刊类别：暂无");
					}
					
					try {
						tvType.setText(listHeadings.get(5).text());
					} catch (NullPointerException | IndexOutOfBoundsException e) {
						tvType.setText("报刊种类：暂无");
					}
					
					// 取简介文本内容
					try {
						// Elements.text joins the text of all matched paragraphs with spaces and
						// yields an empty string when there are none, which the next line turns
						// into the placeholder.
						String strIntroduction = mazinfocase.select("p").text();
						tvIntroduction.setText(strIntroduction.isEmpty() ? "暂无报刊介绍" : strIntroduction);
					} catch (NullPointerException e) {
						tvIntroduction.setText("暂无报刊介绍");
					}
				} catch (Exception e) {
					// Views set before the failing step keep their new text; the toast is the same
					// one shown when the fetch returned null.
					Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "加载失败", Toast.LENGTH_SHORT).show();
			}
			
			// Runs on both branches, so the bar is hidden whether or not the page loaded.
			progressBar.startAnimation(anim); // 开始动画
		}
	}
	
	/**
	 * Fades a loaded image in for 500 ms only the first time its URI completes loading during this
	 * process.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {  
		/**
		 * Static, so shared by every listener instance and never cleared; it grows by one entry
		 * per distinct URI displayed.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());  
    
        @Override  
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {  
            // A null bitmap leaves the view untouched and records nothing, so a later successful
            // load of that URI still fades in.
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
}
