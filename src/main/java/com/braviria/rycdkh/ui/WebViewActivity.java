/*
 * Opens a web page chosen by the urlType extra: 1 advert, 2 news, 3 activity, 4 privacy policy, 5
 * user agreement. Each case builds its URL from uuid or linkUrl and sets the toolbar title; any
 * other value loads nothing and sets no toolbar. Two static client classes hold the activity
 * through a WeakReference and show, advance and hide the progress bar as pages load. Back steps
 * through web history while there is history and isBackPressedSupport is true.
 */
package com.braviria.rycdkh.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.utils.StringUtils;

import java.lang.ref.WeakReference;

public class WebViewActivity extends BaseActivity {

	private ProgressBar progressBar;
	private WebView webView;
	private String uuid;//消息id
	/**
	 * Defaults to 0 when absent, and 0 matches no case in initWebView.
	 */
	private int urlType;//传递过来的参数：uuid+urlType

	/**
	 * Both paths end with "?uuid=", so the uuid is appended as the query value.
	 */
	private String advertPath = "/appmanage/app_advert.html?uuid=";
	private String linkUrl = "";
	private String articlePath = "/appmanage/app_article.html?uuid=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		uuid = intent.getStringExtra("uuid");
		urlType = intent.getIntExtra("urlType", 0);
		linkUrl = intent.getStringExtra("linkUrl");//链接内容
		setContentView(R.layout.activity_webview);
		initWebView();
	}

	private void initWebView() {
		progressBar = findViewById(R.id.a_webview_progressBar);
		webView = findViewById(R.id.a_webview_webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放
		webSettings.setLoadWithOverviewMode(true);//适应屏幕 false是按实际布局显示
		webSettings.setSupportZoom(true);//放大缩小
		webSettings.setBuiltInZoomControls(true);//设置出现缩放工具
		webSettings.setDisplayZoomControls(false);//屏蔽放大缩小按钮
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//允许JS打开新的window
		webSettings.setLoadsImagesAutomatically(true);// 设置自动加载图片
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(false);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSaveFormData(false);//不保存表单数据
		// 如果访问的页面中既有Https，也有http，那么就会导致页面无法正常显示
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webView.setWebViewClient(new MyWebViewClient(this));
		webView.setWebChromeClient(new MyWebChromeClient(this));
		switch (urlType) {
			case 1://首页广告
				// The uuid-based advert page is used only when linkUrl is empty and uuid is
				// present; otherwise linkUrl is loaded as given, even when uuid is also empty.
				if (StringUtils.isEmpty(linkUrl) && !StringUtils.isEmpty(uuid)) {
					String url = "https://gw.evcharge.example" + advertPath + uuid;
					webView.loadUrl(url);
				} else {
					webView.loadUrl(linkUrl);
				}
				initToolbar("详情", findViewById(R.id.toolbar));
				break;
			case 2://新闻
				webView.loadUrl("https://gw.evcharge.example" + articlePath + uuid);
				initToolbar("新闻详情", findViewById(R.id.toolbar));
				break;
			case 3://活动
				// News and activity pages share the article path and differ only in the toolbar
				// title.
				webView.loadUrl("https://gw.evcharge.example" + articlePath + uuid);
				initToolbar("活动详情", findViewById(R.id.toolbar));
				break;
			case 4://隐私政策
				webSettings.setTextZoom(200);//仅此webView不随系统字体大小设置而变化
				webView.loadUrl("https://static.evcharge.example/app/dkhyszc.txt");
				initToolbar("隐私政策", findViewById(R.id.toolbar));
				break;
			case 5://用户协议
				webSettings.setTextZoom(200);//仅此webView不随系统字体大小设置而变化
				webView.loadUrl("https://static.evcharge.example/app/dkhyhxy.txt");
				initToolbar("用户协议", findViewById(R.id.toolbar));
				break;
		}
	}

	/**
	 * Static, and it reaches the activity only through a WeakReference, so the WebView's client
	 * holds no strong reference to the activity.
	 */
	private static class MyWebViewClient extends WebViewClient {
		private final WeakReference<WebViewActivity> reference;

		MyWebViewClient(WebViewActivity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Each intercepted navigation sets the back flag. http and https links load in this
			// same WebView; any other scheme returns true, so the WebView does not load it.
			reference.get().isBackPressedSupport = true;
			if (url.startsWith("http:") || url.startsWith("https:")) {
				webView.loadUrl(url);
				return false;
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			WebViewActivity activity = reference.get();
			// Works with onPageStarted below: the bar is shown when a page starts and hidden when
			// it finishes.
			activity.progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap loadedIcon) {
			WebViewActivity activity = reference.get();
			super.onPageStarted(view, url, loadedIcon);
			activity.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
			handler.cancel();//证书无效时停止加载
		}

	}

	private static class MyWebChromeClient extends WebChromeClient {
		private final WeakReference<WebViewActivity> reference;

		MyWebChromeClient(WebViewActivity activity) {
			reference = new WeakReference<>(activity);
		}

		@Override
		public void onReceivedTitle(WebView webView, String title) {
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			WebViewActivity activity = reference.get();
			// newProgress runs from 0 to 100 and goes straight to the bar between the page start
			// and finish callbacks.
			activity.progressBar.setProgress(newProgress);
		}

	}

	@Override
	public void onBackPressed() {
		// Both conditions must hold for back to move through web history; otherwise the activity
		// handles back as usual.
		if (webView.canGoBack() && isBackPressedSupport) {
			webView.goBack();//返回webView的上一页面
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Read by onBackPressed, and set true again by MyWebViewClient on each intercepted navigation.
	 */
	private boolean isBackPressedSupport = true;

}
