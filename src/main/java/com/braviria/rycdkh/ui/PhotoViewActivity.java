/*
 * Shows one image full screen: the "url" extra is loaded into a PhotoView with Glide under an
 * untitled toolbar, and tapping the image closes the screen.
 */
package com.braviria.rycdkh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.braviria.photoviewlib.PhotoView;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;

public class PhotoViewActivity extends BaseActivity implements View.OnClickListener {

	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// If the extra is absent, the empty default is replaced with null, which is passed
		// straight to Glide.
		url = intent.getStringExtra("url");
		setContentView(R.layout.activity_photoview);
		initView();
	}

	private void initView() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		initToolbar("", toolbar);
		PhotoView photoView = findViewById(R.id.a_photoView);
		Glide.with(this)
				.load(url)
				.into(photoView);

		photoView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.a_photoView://点击返回
				finish();
				break;
		}
	}

}
