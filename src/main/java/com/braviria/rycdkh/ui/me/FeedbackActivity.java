/*
 * Lets a user write one feedback entry from three inputs: a type picked on
 * SelectFeedbackTypeActivity and returned through an EventBus RefreshMessageEvent, free text, and
 * up to four photos taken with the camera or picked from the album. Each photo is written to one
 * shared temporary file, previewed in the slot named by picNum and uploaded at once, and the
 * server URL that comes back is stored in that slot's picUrl field. A slot tap runs isUploading,
 * sets picNum, asks for permissions and shows the photo dialog; the result arrives in
 * onActivityResult, which schedules uploadPic. Deleting a photo repacks the URLs into the first
 * slots through refreshImage. Submitting joins the non-empty URLs with commas and sends them with
 * the type and the text.
 */
package com.braviria.rycdkh.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.braviria.rycdkh.App;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.CameraUtils;
import com.braviria.rycdkh.utils.ImageUtils;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ToastUtil;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.ButtomDialogView;
import com.braviria.rycdkh.widget.WarnDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvBtn;//按钮
    private EditText etType;
    private EditText edContent;
    /**
     * Each photo slot is a group of views sharing a digit. layoutN_2 is the tap area that picks a
     * photo, ivN_1 shows the image, ivN_2 is the delete icon, tvN is the status label, and vN is
     * shown only while that slot uploads. layoutN_1 is shown or hidden to reveal the slot, and
     * slot 1 keeps no such field because the code never hides it.
     */
    private View layout1_2;
    private ImageView iv1_1;
    private View v1;
    private ImageView iv1_2;
    private TextView tv1;
    private View layout2_1;
    private View layout2_2;
    private ImageView iv2_1;
    private View v2;
    private ImageView iv2_2;
    private TextView tv2;
    private View layout3_1;
    private View layout3_2;
    private ImageView iv3_1;
    private View v3;
    private ImageView iv3_2;
    private TextView tv3;
    private View layout4_1;
    private View layout4_2;
    private ImageView iv4_1;
    private View v4;
    private ImageView iv4_2;
    private TextView tv4;
    /**
     * Camera output and album picks are both written to fileDirName/fileName, so each pick
     * overwrites the last one and each upload sends whatever that file holds when the request body
     * is written.
     */
    private File fileDirName = new File(Environment.getExternalStorageDirectory().getPath(), "00RYC2/");//文件保存的位置
    private String fileName = "feedback.png";//文件名称
    /**
     * Server URLs of the uploaded photos, one per slot, where an empty value means the slot has no
     * photo. Only the upload success callback fills them, the delete taps clear them, and
     * refreshImage repacks them so filled slots come first.
     */
    private String picUrl1 = "";
    private String picUrl2 = "";
    private String picUrl3 = "";
    private String picUrl4 = "";
    /**
     * 1-based index of the slot the next pick and upload go to. onClick sets it before asking for
     * permissions, and uploadPic, its success callback and upImgFail all read it, so it must not
     * change while an upload runs; the isUploading check guards that.
     */
    private int picNum = 1;
    // The photo upload in progress, kept apart from disposable so a submit does not cancel it
    private Disposable disposableUpload;
    private String authority;//FileProvider的authority
    private ButtomDialogView dialogPhoto;//照相的弹窗
    /**
     * Code of the chosen feedback type, taken from the third underscore-separated part of the
     * event name. It is also sent back to the type picker as the "type" extra, and a submit with
     * it empty stops with a toast.
     */
    private String type = "";
    private WarnDialogView dialogPermission = null;//权限提示弹窗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The matching unregister is in onDestroy; onMessageEvent below is the subscriber method
        // EventBus finds on this class.
        EventBus.getDefault().register(this);//注册
        super.onCreate(savedInstanceState);//调用父类的方法
        // Handed to CameraUtils.toTakePhoto with the output file; it is built from the package
        // name, so it follows the application id.
        authority = getPackageName() + ".fileProvider";
        setContentView(R.layout.activity_feedback);//初始化UI
        initView();
        initDialogPhoto();
        initDialogViewPermission();
    }

    /**
     * Events may be posted from any thread, but this runs on the main thread, so it can update
     * views directly. Only names starting with "SelectFeedbackTypeActivity" are used, and they
     * must have at least three underscore-separated parts, with the display name second and the
     * type code third. For example, "SelectFeedbackTypeActivity_Bug_3" shows "Bug" in the type
     * field and stores "3" in type. Picking a type enables submit even when there is no text and
     * no photo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent refreshMessageEvent) {//刷新反馈建议类型
        if (refreshMessageEvent.getRefreshName().startsWith("SelectFeedbackTypeActivity")) {
            btnRefresh(true);//刷新按钮
            String typeName = refreshMessageEvent.getRefreshName().split("_")[1];
            etType.setText(typeName);
            this.type = refreshMessageEvent.getRefreshName().split("_")[2];
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);//解绑
        // Disposing the photo upload means none of its callbacks run against this screen's views
        // after it is destroyed.
        if (disposableUpload != null) disposableUpload.dispose();
        super.onDestroy();
    }

    private void initView() {
        initToolbar("提建议", findViewById(R.id.toolbar));
        tvBtn = findViewById(R.id.a_btn_tv);
        tvBtn.setOnClickListener(this);
        // This must come after setOnClickListener, because setting a listener makes the view
        // clickable again. The button therefore starts disabled until a type pick, text or a first
        // photo enables it.
        btnRefresh(false);
        etType = findViewById(R.id.a_feedback_et);
        etType.setOnClickListener(this);
        // The type field can take neither focus nor a cursor, so it only serves as a tap target
        // that opens the type picker.
        etType.setCursorVisible(false);
        etType.setFocusable(false);
        etType.setFocusableInTouchMode(false);
        findViewById(R.id.a_feedback_type_layout).setOnClickListener(this);
        edContent = findViewById(R.id.a_feedback_content_et);
        edContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String contents = s.toString();
                // Enables submit when there is text or at least one photo. Only slot 1 is checked
                // because photos fill the slots from the first one. The text is not trimmed here,
                // so spaces alone count as text.
                btnRefresh(!StringUtils.isEmpty(contents) || !StringUtils.isEmpty(picUrl1));
            }
        });
        // Only the pick area and the delete icon of each slot are wired to onClick; the image,
        // overlay and label are changed only from code.
        layout1_2 = findViewById(R.id.a_feedback_layout1_2);
        iv1_1 = findViewById(R.id.a_feedback_iv1_1);
        v1 = findViewById(R.id.a_feedback_v1);
        iv1_2 = findViewById(R.id.a_feedback_iv1_2);
        tv1 = findViewById(R.id.a_feedback_tv1);
        layout1_2.setOnClickListener(this);
        iv1_2.setOnClickListener(this);
        layout2_1 = findViewById(R.id.a_feedback_layout2_1);
        layout2_2 = findViewById(R.id.a_feedback_layout2_2);
        iv2_1 = findViewById(R.id.a_feedback_iv2_1);
        v2 = findViewById(R.id.a_feedback_v2);
        iv2_2 = findViewById(R.id.a_feedback_iv2_2);
        tv2 = findViewById(R.id.a_feedback_tv2);
        layout2_2.setOnClickListener(this);
        iv2_2.setOnClickListener(this);
        layout3_1 = findViewById(R.id.a_feedback_layout3_1);
        layout3_2 = findViewById(R.id.a_feedback_layout3_2);
        iv3_1 = findViewById(R.id.a_feedback_iv3_1);
        v3 = findViewById(R.id.a_feedback_v3);
        iv3_2 = findViewById(R.id.a_feedback_iv3_2);
        tv3 = findViewById(R.id.a_feedback_tv3);
        layout3_2.setOnClickListener(this);
        iv3_2.setOnClickListener(this);
        layout4_1 = findViewById(R.id.a_feedback_layout4_1);
        layout4_2 = findViewById(R.id.a_feedback_layout4_2);
        iv4_1 = findViewById(R.id.a_feedback_iv4_1);
        v4 = findViewById(R.id.a_feedback_v4);
        iv4_2 = findViewById(R.id.a_feedback_iv4_2);
        tv4 = findViewById(R.id.a_feedback_tv4);
        layout4_2.setOnClickListener(this);
        iv4_2.setOnClickListener(this);
    }

    private void initDialogPhoto() {//图片选择的弹窗
        // Built once in onCreate. The request codes 201 and 202 given to CameraUtils must match
        // the cases in onActivityResult, or the picked photo is never uploaded.
        View buttomDialogContentView = LayoutInflater.from(this).inflate(R.layout.dialog_buttom_gender, null);
        TextView tvCamera = buttomDialogContentView.findViewById(R.id.dialog_buttom_title_tv1);
        tvCamera.setText("拍照");
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//拍照
                // The camera writes into the shared temporary file through the FileProvider
                // authority, and onActivityResult reads that file back for code 201.
                CameraUtils.toTakePhoto(201, FeedbackActivity.this, fileDirName, fileName, authority);
                dialogPhoto.dismiss();
            }
        });
        TextView tvAlbum = buttomDialogContentView.findViewById(R.id.dialog_buttom_title_tv2);
        tvAlbum.setText("我的相册");
        tvAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//相册
                CameraUtils.toTakePicture(202, FeedbackActivity.this);
                dialogPhoto.dismiss();
            }
        });
        //取消
        TextView buttomCancelTv = buttomDialogContentView.findViewById(R.id.dialog_buttom_tv);
        buttomCancelTv.setText("取消");
        buttomCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//取消
                dialogPhoto.dismiss();
            }
        });
        dialogPhoto = new ButtomDialogView(this, buttomDialogContentView, true, true, null);
    }

    //刷新提交按钮
    private void btnRefresh(boolean operable) {
        if (operable) {
            tvBtn.setClickable(true);
            tvBtn.setBackgroundResource(R.drawable.shape_rectangle_344955_radius_4dp);
            tvBtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvBtn.setClickable(false);
            tvBtn.setBackgroundResource(R.drawable.shape_rectangle_e4e4e4_radius_4dp);
            tvBtn.setTextColor(getResources().getColor(R.color.textColor3));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {//拍照或相册选择的回调
        // Cancelled results are ignored and leave the slot as it was.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case 201://拍照完成回调
                    // Reads back the photo the camera wrote, then saves it again to the same path
                    // through CameraUtils.saveBitmap before the upload.
                    bitmap = ImageUtils.getBitmap(new File(fileDirName, fileName));
                    CameraUtils.saveBitmap(bitmap, fileDirName + "/" + fileName);
                    // The upload starts 500 ms later. The Handler is tied to the looper of the
                    // thread running onActivityResult, the main thread, so uploadPic can touch
                    // views.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadPic();
                        }
                    }, 500);
                    break;
                case 202://访问相册完成回调
                    // The album returns a content URI. The picture is decoded from it and written
                    // over the shared temporary file, so uploadPic always reads from that one
                    // path.
                    Uri fileUrl = data.getData();
                    try {
                        InputStream fis = getContentResolver().openInputStream(fileUrl);//打开相册URL输入流
                        bitmap = BitmapFactory.decodeStream(fis);//将图片生成bitmap格式
                        fis.close();
                        CameraUtils.saveBitmap(bitmap, fileDirName + "/" + fileName);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                uploadPic();
                            }
                        }, 500);
                    } catch (IOException e) {
                        // On a read error the exception is only logged, no upload is scheduled,
                        // and the slot keeps its current state.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Marks slot picNum as uploading, previews the local file in it and sends the file as a
     * multipart form. The label text set here is what isUploading looks for, so picks and deletes
     * are blocked until onSuccess or upImgFail replaces it. Both callbacks update the slot that
     * picNum names when the response arrives.
     */
    private void uploadPic() {//上传图片
        File file = new File(fileDirName, fileName);
        switch (picNum) {
            case 1:
                layout1_2.setClickable(true);
                v1.setVisibility(View.VISIBLE);
                iv1_2.setVisibility(View.GONE);
                tv1.setVisibility(View.VISIBLE);
                tv1.setText("图片上传中...");
                // Shows the local file at once; onSuccess replaces it with the server copy.
                CameraUtils.setPic2ImageView(iv1_1, file, 75);
                break;
            case 2:
                layout2_2.setClickable(true);
                v2.setVisibility(View.VISIBLE);
                iv2_2.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText("图片上传中...");
                CameraUtils.setPic2ImageView(iv2_1, file, 75);
                break;
            case 3:
                layout3_2.setClickable(true);
                v3.setVisibility(View.VISIBLE);
                iv3_2.setVisibility(View.GONE);
                tv3.setVisibility(View.VISIBLE);
                tv3.setText("图片上传中...");
                CameraUtils.setPic2ImageView(iv3_1, file, 75);
                break;
            case 4:
                layout4_2.setClickable(true);
                v4.setVisibility(View.VISIBLE);
                iv4_2.setVisibility(View.GONE);
                tv4.setVisibility(View.VISIBLE);
                tv4.setText("图片上传中...");
                CameraUtils.setPic2ImageView(iv4_1, file, 75);
                break;
        }
        // OkHttp reads the file only when it writes the body, so the file must not be overwritten
        // before then.
        RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), file);
        // The photo goes in the part "file" with the filename "avatar", next to a plain
        // "imagetype" field.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "avatar", imageBody)
                .addFormDataPart("imagetype", "multipart/form-data")
                .build();
        // Kept in disposableUpload so onDestroy can dispose it. The call runs on the io scheduler,
        // and both callbacks run on the main thread.
        disposableUpload = Network.create("https://gw.example").uploadImg(multipartBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        toastGo("图片上传成功",Toast.LENGTH_SHORT);
                        // Success fills slot picNum and reveals the next slot as an add button
                        // unless it holds a photo. Slot 4 reveals nothing, so four photos is the
                        // maximum.
                        switch (picNum) {
                            case 1:
                                v1.setVisibility(View.INVISIBLE);
                                iv1_2.setVisibility(View.VISIBLE);
                                tv1.setVisibility(View.INVISIBLE);
                                tv1.setText("添加照片");
                                if (StringUtils.isEmpty(picUrl2)) {
                                    layout2_1.setVisibility(View.VISIBLE);
                                    layout2_2.setVisibility(View.VISIBLE);
                                    v2.setVisibility(View.INVISIBLE);
                                    iv2_2.setVisibility(View.GONE);
                                    tv2.setVisibility(View.VISIBLE);
                                    tv2.setText("添加照片");
                                }
                                // The "result" entry of the response is taken as the photo URL for
                                // this slot.
                                picUrl1 = ValueUtils.getString(map.get("result"));
                                Glide.with(FeedbackActivity.this).load(picUrl1).into(iv1_1);
                                break;
                            case 2:
                                v2.setVisibility(View.INVISIBLE);
                                iv2_2.setVisibility(View.VISIBLE);
                                tv2.setVisibility(View.INVISIBLE);
                                tv2.setText("添加照片");
                                if (StringUtils.isEmpty(picUrl3)) {
                                    layout3_1.setVisibility(View.VISIBLE);
                                    layout3_2.setVisibility(View.VISIBLE);
                                    v3.setVisibility(View.INVISIBLE);
                                    iv3_2.setVisibility(View.GONE);
                                    tv3.setVisibility(View.VISIBLE);
                                    tv3.setText("添加照片");
                                }
                                picUrl2 = ValueUtils.getString(map.get("result"));
                                Glide.with(FeedbackActivity.this).load(picUrl2).into(iv2_1);
                                break;
                            case 3:
                                v3.setVisibility(View.INVISIBLE);
                                iv3_2.setVisibility(View.VISIBLE);
                                tv3.setVisibility(View.INVISIBLE);
                                tv3.setText("添加照片");
                                if (StringUtils.isEmpty(picUrl4)) {
                                    layout4_1.setVisibility(View.VISIBLE);
                                    layout4_2.setVisibility(View.VISIBLE);
                                    v4.setVisibility(View.INVISIBLE);
                                    iv4_2.setVisibility(View.GONE);
                                    tv4.setVisibility(View.VISIBLE);
                                    tv4.setText("添加照片");
                                }
                                picUrl3 = ValueUtils.getString(map.get("result"));
                                Glide.with(FeedbackActivity.this).load(picUrl3).into(iv3_1);
                                break;
                            case 4:
                                v4.setVisibility(View.INVISIBLE);
                                iv4_2.setVisibility(View.VISIBLE);
                                tv4.setVisibility(View.INVISIBLE);
                                tv4.setText("添加照片");
                                picUrl4 = ValueUtils.getString(map.get("result"));
                                Glide.with(FeedbackActivity.this).load(picUrl4).into(iv4_1);
                                break;
                        }
                        // Re-checks submit with the trimmed text, since a first photo alone is
                        // enough to enable it.
                        btnRefresh(!StringUtils.isEmpty(edContent.getText().toString().trim()) || !StringUtils.isEmpty(picUrl1));
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        // A failure leaves the slot's picUrl as it was; upImgFail only changes the
                        // views.
                        toastGo("图片上传失败",Toast.LENGTH_SHORT);
                        upImgFail();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络错误，图片上传失败", Toast.LENGTH_SHORT);
                        upImgFail();
                    }
                });
    }

    //上传图片失败
    private void upImgFail() {
        switch (picNum) {
            case 1:
                v1.setVisibility(View.INVISIBLE);
                iv1_2.setVisibility(View.VISIBLE);
                tv1.setVisibility(View.VISIBLE);
                tv1.setText("上传失败");
                break;
            case 2:
                v2.setVisibility(View.INVISIBLE);
                iv2_2.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText("上传失败");
                break;
            case 3:
                v3.setVisibility(View.INVISIBLE);
                iv3_2.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.VISIBLE);
                tv3.setText("上传失败");
                break;
            case 4:
                v4.setVisibility(View.INVISIBLE);
                iv4_2.setVisibility(View.VISIBLE);
                tv4.setVisibility(View.VISIBLE);
                tv4.setText("上传失败");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.a_feedback_et://点击跳转
            case R.id.a_feedback_type_layout://点击跳转
                // The current type code goes along as the "type" extra. The picker's choice comes
                // back through onMessageEvent, not as an activity result.
                intent = new Intent(this, SelectFeedbackTypeActivity.class);
                intent.putExtra("type", this.type);
                startActivity(intent);
                break;
            // Clearing a URL alone leaves a gap, so refreshImage repacks the slots every time.
            // Deleting waits, like picking, until no slot is uploading.
            case R.id.a_feedback_iv1_2://删除图片
                if (isUploading()) return;
                picUrl1 = "";
                refreshImage();
                break;
            case R.id.a_feedback_iv2_2://删除图片
                if (isUploading()) return;
                picUrl2 = "";
                refreshImage();
                break;
            case R.id.a_feedback_iv3_2://删除图片
                if (isUploading()) return;
                picUrl3 = "";
                refreshImage();
                break;
            case R.id.a_feedback_iv4_2://删除图片
                if (isUploading()) return;
                picUrl4 = "";
                refreshImage();
                break;
            case R.id.a_feedback_layout1_2:
                // A slot tap only records which slot to fill; the photo dialog opens once
                // permissions are granted.
                if (isUploading()) return;
                picNum = 1;
                requestPermissions();
                break;
            case R.id.a_feedback_layout2_2:
                if (isUploading()) return;
                picNum = 2;
                requestPermissions();
                break;
            case R.id.a_feedback_layout3_2:
                if (isUploading()) return;
                picNum = 3;
                requestPermissions();
                break;
            case R.id.a_feedback_layout4_2:
                if (isUploading()) return;
                picNum = 4;
                requestPermissions();
                break;
            case R.id.a_btn_tv://确定添加反馈建议
                // A type is the only requirement checked here; text and photos may both be empty.
                if (StringUtils.isEmpty(type)) {
                    toastGo("请选择反馈类型", Toast.LENGTH_SHORT);
                    return;
                }
                // Stays disabled until addSuggestion's request ends, so a repeat tap sends
                // nothing.
                btnRefresh(false);
                String content = edContent.getText().toString().trim();
                // Joins the non-empty URLs in slot order with commas: A in slot 1 and B in slot 2
                // give "A,B". With no photos the string stays picUrl1's empty value.
                String imgUrls = picUrl1;
                if (!StringUtils.isEmpty(picUrl2))
                    imgUrls += "," + picUrl2;
                if (!StringUtils.isEmpty(picUrl3))
                    imgUrls += "," + picUrl3;
                if (!StringUtils.isEmpty(picUrl4))
                    imgUrls += "," + picUrl4;
                addSuggestion(content,imgUrls);
                break;
        }

    }
    //添加
    public void addSuggestion(String content,String imgUrls) {
        unSubscribe();
        disposable = Network.create("https://gw.example").addSuggestion(type,imgUrls,content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        btnRefresh(true);//刷新按钮
                        String msg = ValueUtils.getString(map.get("msg"));
                        toastGo(msg, Toast.LENGTH_SHORT);
                        finish();
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        btnRefresh(true);//刷新按钮
                        super.onFail(map);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        btnRefresh(true);//刷新按钮
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }
    //重新调整照片
    private void refreshImage() {
        List<String> imgUrlList = new ArrayList<>();
        imgUrlList.clear();
        if (!StringUtils.isEmpty(picUrl1)) {
            imgUrlList.add(picUrl1);
            picUrl1 = "";
        }
        if (!StringUtils.isEmpty(picUrl2)) {
            imgUrlList.add(picUrl2);
            picUrl2 = "";
        }
        if (!StringUtils.isEmpty(picUrl3)) {
            imgUrlList.add(picUrl3);
            picUrl3 = "";
        }
        if (!StringUtils.isEmpty(picUrl4)) {
            imgUrlList.add(picUrl4);
            picUrl4 = "";
        }
        tv1.setVisibility(View.VISIBLE);
        tv1.setText("添加照片");
        iv1_2.setVisibility(View.GONE);
        v1.setVisibility(View.INVISIBLE);
        iv1_1.setImageResource(R.mipmap.ic_gray_add);
        layout1_2.setVisibility(View.VISIBLE);
        tv2.setVisibility(View.VISIBLE);
        tv2.setText("添加照片");
        iv2_2.setVisibility(View.GONE);
        v2.setVisibility(View.INVISIBLE);
        iv2_1.setImageResource(R.mipmap.ic_gray_add);
        // A hidden slot keeps its outer layout INVISIBLE, so it still takes up its space, while
        // its pick area is GONE.
        layout2_1.setVisibility(View.INVISIBLE);
        layout2_2.setVisibility(View.GONE);
        tv3.setVisibility(View.VISIBLE);
        tv3.setText("添加照片");
        iv3_2.setVisibility(View.GONE);
        v3.setVisibility(View.INVISIBLE);
        iv3_1.setImageResource(R.mipmap.ic_gray_add);
        layout3_1.setVisibility(View.INVISIBLE);
        layout3_2.setVisibility(View.GONE);
        tv4.setVisibility(View.VISIBLE);
        tv4.setText("添加照片");
        iv4_2.setVisibility(View.GONE);
        v4.setVisibility(View.INVISIBLE);
        iv4_1.setImageResource(R.mipmap.ic_gray_add);
        layout4_1.setVisibility(View.INVISIBLE);
        layout4_2.setVisibility(View.GONE);
        // There are at most four URLs, so the cases 0 to 3 cover the whole list; a filled slot 4
        // reveals nothing further.
        for (int i = 0; i < imgUrlList.size(); i++) {
            switch (i) {
                case 0:
                    picUrl1 = imgUrlList.get(i);
                    Glide.with(this).load(picUrl1).into(iv1_1);
                    tv1.setVisibility(View.INVISIBLE);
                    iv1_2.setVisibility(View.VISIBLE);
                    v1.setVisibility(View.INVISIBLE);
                    layout2_1.setVisibility(View.VISIBLE);
                    layout2_2.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    picUrl2 = imgUrlList.get(i);
                    Glide.with(this).load(picUrl2).into(iv2_1);
                    tv2.setVisibility(View.INVISIBLE);
                    iv2_2.setVisibility(View.VISIBLE);
                    v2.setVisibility(View.INVISIBLE);
                    layout3_1.setVisibility(View.VISIBLE);
                    layout3_2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    picUrl3 = imgUrlList.get(i);
                    Glide.with(this).load(picUrl3).into(iv3_1);
                    tv3.setVisibility(View.INVISIBLE);
                    iv3_2.setVisibility(View.VISIBLE);
                    v3.setVisibility(View.INVISIBLE);
                    layout4_1.setVisibility(View.VISIBLE);
                    layout4_2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    picUrl4 = imgUrlList.get(i);
                    Glide.with(this).load(picUrl4).into(iv4_1);
                    tv4.setVisibility(View.INVISIBLE);
                    iv4_2.setVisibility(View.VISIBLE);
                    v4.setVisibility(View.INVISIBLE);
                    break;
            }
        }
        // Submit stays enabled only when there is trimmed text or at least one photo left.
        btnRefresh(!StringUtils.isEmpty(edContent.getText().toString().trim()) || !StringUtils.isEmpty(picUrl1));
    }
    //是否正在上传图片中
    private boolean isUploading() {
        if ("图片上传中...".equals(tv1.getText().toString().trim())) {
            return true;
        } else if ("图片上传中...".equals(tv2.getText().toString().trim())) {
            return true;
        } else if ("图片上传中...".equals(tv3.getText().toString().trim())) {
            return true;
        } else if ("图片上传中...".equals(tv4.getText().toString().trim())) {
            return true;
        }
        return false;
    }
    //动态权限相机权限
    private void requestPermissions() {
        XXPermissions.with(this)
                .permission("android.permission.CAMERA")
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {//成功
                            dialogPhoto.show();//显示弹窗
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            //显示去设置的提示框
                            dialogPermission.show();
                        } else {
                            ToastUtil.showMsg("相机权限被拒绝");
                        }
                    }
                });
    }
    //初始化 权限提示弹窗
    private void initDialogViewPermission() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_warn_affirm_1, null);
        TextView titleTv = contentView.findViewById(R.id.dialog_warn_title_tv);
        TextView contentTv = contentView.findViewById(R.id.dialog_warn_content_tv);
        TextView cancelTv = contentView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView setTv = contentView.findViewById(R.id.dialog_warn_refuse_tv);
        titleTv.setText("提醒");
        contentTv.setText(getString(R.string.camera_pm_msg));
        cancelTv.setText("取消");
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPermission.dismiss();
            }
        });
        setTv.setText("去设置");
        setTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI points the settings screen at this app's own details page.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                // RequestPermissionCode matches no case in onActivityResult, so the return from
                // settings is ignored. Permissions are asked for again on the next slot tap.
                startActivityForResult(intent, App.RequestPermissionCode);
                dialogPermission.dismiss();
            }
        });
        dialogPermission = new WarnDialogView(this, contentView, true, true);
    }
}
