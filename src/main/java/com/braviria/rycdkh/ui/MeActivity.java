/*
 * Shows the signed-in user's account, group name, charge card and app version, and routes each
 * settings row to its screen or action. The update, exit and phone dialogs are built once in
 * onCreate; the permission dialog is rebuilt on each contact tap, just before the call permission
 * is requested. A version check fetches a result map, compares its dotted version with
 * checkVersion, and, if newer, stores downloadUrl and shows the update dialog. Confirming that
 * dialog starts ApkUtils.downloadAPK, which reports to mUpdateProgressHandler: it moves the
 * progress bar, then installs and closes the screen. Confirming exit closes this screen and posts
 * a RefreshMessageEvent on the default EventBus.
 */
package com.braviria.rycdkh.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.braviria.rycdkh.App;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.glide.GlideCircleTransform;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.charge.OrderListActivity;
import com.braviria.rycdkh.ui.me.FeedbackListActivity;
import com.braviria.rycdkh.ui.me.RePasswordActivity;
import com.braviria.rycdkh.utils.ApkUtils;
import com.braviria.rycdkh.utils.PhoneUtils;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ToastUtil;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.WarnDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * dialogPermission stays null until the contact row is first tapped, because only
	 * initDialogViewPermission assigns it and onClick calls that before requestPermissions.
	 */
	private WarnDialogView dialogPermission, dialogPhone, dialogUpdate, dialogExit;//提示框
	private TextView tvContent;
	/**
	 * Set only when checkUpdate finds a newer version, and read by the update dialog's confirm
	 * button to start the download.
	 */
	private String downloadUrl;//更新URL

	private ImageView ivPortrait;
	/**
	 * Hidden until a download starts, and hidden again when the handler receives what 2; proBar
	 * shows the per-message progress in between.
	 */
	private View layoutProBar;
	private ProgressBar proBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		// Views and dialogs are all set up here, so every listener and the handler find their
		// fields assigned before the user can tap anything.
		initView();
		initDialogViewUpdate();
		initDialogViewExit();
		initDialogViewPhone();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Builds the update dialog once and keeps its content view in the tvContent field, so
	 * checkUpdate can fill in the release notes later.
	 */
	private void initDialogViewUpdate() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_warn_update, null);
		tvContent = view.findViewById(R.id.dialog_warn_content_tv);
		TextView tvConfirm = view.findViewById(R.id.dialog_warn_confirm_tv);
		ImageView ivCancel = view.findViewById(R.id.dialog_warn_cancel_iv);
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogUpdate.dismiss();
				if (!StringUtils.isEmpty(downloadUrl)) {
					// A download starts only when a URL was received and ApkUtils.inspectAPK
					// returns false; otherwise the tap only closes the dialog.
					if (!ApkUtils.inspectAPK(MeActivity.this)) {
						layoutProBar.setVisibility(View.VISIBLE);
						// Progress and completion come back as messages to mUpdateProgressHandler
						// on the main thread, not as a return value.
						ApkUtils.downloadAPK(mUpdateProgressHandler, downloadUrl);
					}
				}
			}
		});
		ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogUpdate.dismiss();
			}
		});
		dialogUpdate = new WarnDialogView(MeActivity.this, view, false, false);
	}

	private void initDialogViewExit() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_warn, null);
		TextView tvTitle = view.findViewById(R.id.dialog_warn_content_tv);
		TextView tvConfirm = view.findViewById(R.id.dialog_warn_confirm_tv);
		TextView tvCancel = view.findViewById(R.id.dialog_warn_cancel_tv);
		tvTitle.setText("确定要退出当前账号吗？");
		tvConfirm.setText("确定");
		tvCancel.setText("取消");
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// finish only schedules the screen to close, so the event post and dismiss below
				// still run in this callback.
				finish();
				// Subscribers registered on the default EventBus receive this tag and do the
				// actual account exit.
				EventBus.getDefault().post(new RefreshMessageEvent("SystemSetupActivity_Exit"));
				dialogExit.dismiss();
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogExit.dismiss();
			}
		});
		dialogExit = new WarnDialogView(MeActivity.this, view, true, true);
	}

	/**
	 * The dialog shows the number with dashes while the dial button passes the digits-only string,
	 * so both must be changed together.
	 */
	private void initDialogViewPhone() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_warn, null);
		TextView tvTitle = view.findViewById(R.id.dialog_warn_content_tv);
		TextView tvConfirm = view.findViewById(R.id.dialog_warn_confirm_tv);
		TextView tvCancel = view.findViewById(R.id.dialog_warn_cancel_tv);
		tvTitle.setText("400–000–0000");
		tvConfirm.setText("拨号");
		tvCancel.setText("取消");
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PhoneUtils.call("4000000000", App.getContext());
				dialogPhone.dismiss();
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogPhone.dismiss();
			}
		});
		dialogPhone = new WarnDialogView(MeActivity.this, view, true, true);
	}

	private void initView() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_gray_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		ivPortrait = findViewById(R.id.a_me_portrait_iv);
		// Each row and link routes to the onClick switch below by view id.
		findViewById(R.id.a_me_layout1).setOnClickListener(this);
		findViewById(R.id.a_me_layout2).setOnClickListener(this);
		findViewById(R.id.a_me_layout3).setOnClickListener(this);
		findViewById(R.id.a_me_layout4).setOnClickListener(this);
		findViewById(R.id.a_me_layout5).setOnClickListener(this);
		findViewById(R.id.a_me_layout6).setOnClickListener(this);
		findViewById(R.id.a_me_out_tv).setOnClickListener(this);
		findViewById(R.id.a_ysqzc_tv).setOnClickListener(this);
		findViewById(R.id.a_yhxy_tv).setOnClickListener(this);


		TextView tvPhone = findViewById(R.id.a_me_phone_iv);
		TextView tvName = findViewById(R.id.a_me_name_tv);
		TextView tvNum = findViewById(R.id.a_me_num_tv);
		TextView tvVersion = findViewById(R.id.a_me_tv6);
		// Values are read from App once at creation, so later changes show only after the screen
		// is recreated.
		tvPhone.setText(App.getAccount());
		tvName.setText(App.getGroupName());
		tvNum.setText(App.getChargeCard());
		tvVersion.setText("当前版本V" + App.VERSION);

		layoutProBar = findViewById(R.id.a_start_proBar_layout);
		proBar = findViewById(R.id.a_start_proBar);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.a_me_layout1://订单
				startActivity(new Intent(MeActivity.this, OrderListActivity.class));
				break;
			case R.id.a_me_layout2://我的收藏
				startActivity(new Intent(MeActivity.this, CollectListActivity.class));
				break;
			case R.id.a_me_layout3://我的反馈
				startActivity(new Intent(MeActivity.this, FeedbackListActivity.class));
				break;
			case R.id.a_me_layout4://联系我们
				// The permission dialog is built before the request because onDenied may show it,
				// and each tap replaces the previous instance.
				initDialogViewPermission();
				requestPermissions();
				break;
			case R.id.a_me_layout5://修改密码
				startActivity(new Intent(MeActivity.this, RePasswordActivity.class));
				break;
			case R.id.a_me_layout6://版本更新
				checkUpdate();
				break;
			case R.id.a_me_out_tv:
				dialogExit.show();
				break;
			case R.id.a_ysqzc_tv://隐私政策
				Intent privacyIntent = new Intent(MeActivity.this, WebViewActivity.class);
				// urlType 4 and 5 pick the privacy and user agreement branches in
				// WebViewActivity.initWebView.
				privacyIntent.putExtra("urlType", 4);
				startActivity(privacyIntent);
				break;
			case R.id.a_yhxy_tv://用户协议
				Intent agreementIntent = new Intent(MeActivity.this, WebViewActivity.class);
				agreementIntent.putExtra("urlType", 5);
				startActivity(agreementIntent);
				break;
		}
	}

	//检查更新
	private void checkUpdate() {
		// Whatever subscription disposable currently holds goes to unSubscribe before the field is
		// replaced with the new request.
		unSubscribe();
		// The request runs on the io scheduler and its callbacks run on the main thread, because
		// they touch views and dialogs.
		disposable = Network.create("https://gw.evcharge.example")
				.checkUpdate(0, 1, App.VERSION)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ConsumerNext<Map<String, Object>>(MeActivity.this) {
					@Override
					public void onSuccess(Map<String, Object> map) {
						// An empty HashMap is the default for result, and an empty version makes
						// checkVersion return true, so an odd reply ends in the "already latest"
						// toast.
						Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<>());
						boolean isLatest = checkVersion(App.VERSION, ValueUtils.getString(result.get("version")));
						if (isLatest) {
							toastGo("当前已经是最新版本了", Toast.LENGTH_SHORT);
						} else {
							// downloadUrl is stored before the dialog is shown, so the confirm
							// button sees the URL from this reply.
							downloadUrl = ValueUtils.getString(result.get("downloadUrl"));
							tvContent.setText(ValueUtils.getString(result.get("content")));
							dialogUpdate.show();
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						// Every failure gives the same network error toast; no retry is made.
						toastGo("网络错误", Toast.LENGTH_SHORT);
					}
				});
	}

	/**
	 * 检查版本
	 *
	 * @param currentVersion    1.1.0
	 * @param latestVersion: 1.1.1
	 * @return true已是最新版本 false有版本更新
	 */
	private boolean checkVersion(String currentVersion, String latestVersion) {
		// Both strings need at least three dot-separated parts, which are compared numerically as
		// major, minor, then patch; e.g. current "1.1.0" and latest "1.1.1" have equal majors and
		// minors, and patch 0 < 1 returns false (update). "1.2.0" against "1.1.9" returns true,
		// because the patch only counts when the minors are equal. Numeric parsing makes "1.10.0"
		// newer than "1.9.0", and a current version above the latest also returns true.
		if (StringUtils.isEmpty(latestVersion)) {
			return true;
		} else {
			String version1[] = currentVersion.split("\\.");
			String version2[] = latestVersion.split("\\.");
			int version00 = ValueUtils.getInt(version1[0]);
			int version10 = ValueUtils.getInt(version2[0]);
			int version01 = ValueUtils.getInt(version1[1]);
			int version11 = ValueUtils.getInt(version2[1]);
			int version02 = ValueUtils.getInt(version1[2]);
			int version12 = ValueUtils.getInt(version2[2]);
			if (version00 < version10) {
				return false;
			} else if (version00 == version10 && version01 < version11) {
				return false;
			} else if (version00 == version10 && version01 == version11 && version02 < version12) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there. what 1 carries
	 * progress in obj; what 2 marks the download done: it hides the bar, installs the APK and
	 * closes this screen. Other codes are ignored.
	 */
	private Handler mUpdateProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1:
					int progress = ValueUtils.getInt(message.obj);
					proBar.setProgress(progress);
					break;
				case 2:
					layoutProBar.setVisibility(View.INVISIBLE);
					ApkUtils.installAPK(MeActivity.this);
					finish();
					break;
			}
		}
	};

	/**
	 * An empty url leaves the view as it is; otherwise Glide loads a circular image with the blue
	 * portrait as placeholder and error image, and caches it on disk.
	 */
	private void setImageRounded(String url, ImageView iv) {
		if (!StringUtils.isEmpty(url)) {//使用glide
			RequestOptions options = new RequestOptions()
					.transform(new GlideCircleTransform())
					.placeholder(R.mipmap.ic_blue_portrait)
					.error(R.mipmap.ic_blue_portrait);
			Glide.with(this)
					.load(url)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.apply(options)
					.into(iv);
		}
	}

	/**
	 * The dial dialog appears only when all requested permissions were granted. A permanent denial
	 * opens the dialog that links to system settings, and any other denial shows a toast.
	 */
	private void requestPermissions() {
		XXPermissions.with(this)
				.permission("android.permission.CALL_PHONE")
				.request(new OnPermissionCallback() {
					@Override
					public void onGranted(List<String> permissions, boolean all) {
						if (all) {
							dialogPhone.show();
						}
					}
					@Override
					public void onDenied(List<String> permissions, boolean never) {
						if (never) {
							dialogPermission.show();
						} else {
							ToastUtil.showMsg("通话权限被拒绝");
						}
					}
				});
	}

	/**
	 * This local tvContent is separate from the field used by the update dialog. The settings
	 * button opens this app's details page in system settings, with App.RequestPermissionCode as
	 * the request code.
	 */
	private void initDialogViewPermission() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm_1, null);
		TextView tvTitle = dialogView.findViewById(R.id.dialog_warn_title_tv);
		TextView tvContent = dialogView.findViewById(R.id.dialog_warn_content_tv);
		TextView tvDismiss = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
		final TextView tvSetting = dialogView.findViewById(R.id.dialog_warn_refuse_tv);
		tvTitle.setText("提醒");
		tvContent.setText(getString(R.string.callphone));
		tvDismiss.setText("取消");
		tvDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogPermission.dismiss();
			}
		});
		tvSetting.setText("去设置");
		tvSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				appIntent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivityForResult(appIntent, App.RequestPermissionCode);
				dialogPermission.dismiss();
			}
		});
		dialogPermission = new WarnDialogView(this, dialogView, true, true);
	}

}
