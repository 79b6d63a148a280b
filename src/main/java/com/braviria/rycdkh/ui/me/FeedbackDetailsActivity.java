/*
 * Shows one feedback entry, chosen by the "uuid" extra of the launching intent. onCreate reads the
 * uuid, builds the views with the reply and image sections hidden, and then getOneSuggestion
 * fetches the record on an io thread and fills the views on the main thread. Image URLs arrive as
 * one comma-separated string and are split into the shared data list, which backs the grid
 * adapter. Tapping a thumbnail opens PhotoViewActivity with that URL. initView must run before the
 * request, because the success callback writes to the views and the adapter it creates.
 */
package com.braviria.rycdkh.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.braviria.rycdkh.R;
import com.braviria.rycdkh.adapter.BaseListViewAdapter;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.ui.PhotoViewActivity;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackDetailsActivity extends BaseActivity {
    private TextView tvType, tvCtime, tvContent, tvStatus, tvReply;
    private View layoutReply, layoutImageStr;
    private BaseListViewAdapter<String> adapter;

    private String uuid;
    /**
     * This one list instance is held by the adapter and read by the item click listener. Each
     * response clears and refills it rather than replacing it, so both keep seeing the current
     * URLs.
     */
    private List<String> data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The uuid is read before the request that uses it; if the extra is absent, the request is
        // made with null.
        uuid = intent.getStringExtra("uuid");
        setContentView(R.layout.activity_feedback_details);
        initView();
        getOneSuggestion();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("反馈内容", toolbar);
        tvType = findViewById(R.id.a_feedback_details_type_tv);
        tvCtime = findViewById(R.id.a_feedback_details_ctime_tv);
        tvContent = findViewById(R.id.a_feedback_details_content_tv);
        tvStatus = findViewById(R.id.a_feedback_details_status_tv);
        tvReply = findViewById(R.id.a_feedback_details_reply_tv);
        layoutReply = findViewById(R.id.a_feedback_details_reply_layout);
        // The reply section stays hidden unless the response status is 2.
        layoutReply.setVisibility(View.GONE);
        layoutImageStr = findViewById(R.id.a_feedback_details_imageStr_layout);
        // The image section stays hidden unless at least one non-empty URL arrives.
        layoutImageStr.setVisibility(View.GONE);
        GridView gridView = findViewById(R.id.a_feedback_details_imageStr_gridView);
        // Each grid cell loads its URL with Glide into the item's image view.
        adapter = new BaseListViewAdapter<String>(data, this, R.layout.item_feedback_details) {
            @Override
            public void setData(ViewHolder viewHolder, String url) {
                ImageView imageView = viewHolder.getImageView(R.id.i_feedback_details_iv);
                Glide.with(FeedbackDetailsActivity.this).load(url).into(imageView);
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FeedbackDetailsActivity.this, PhotoViewActivity.class);
                // The position indexes data directly, which matches the grid because the adapter
                // was built on the same list.
                intent.putExtra("url", data.get(position));
                startActivity(intent);
            }
        });
    }

    private void getOneSuggestion() {
        unSubscribe();
        // The result is stored in the inherited disposable field, and unSubscribe is called just
        // before that field is replaced.
        disposable = Network.create("https://gw.example")
                .getOneSuggestion(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(FeedbackDetailsActivity.this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // A missing or non-map result falls back to an empty map, so each lookup
                        // below gets its default value.
                        Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        // The default of -1 is not in getType's table, so a missing type shows the
                        // catch-all label.
                        int type = ValueUtils.getInt(result.get("type"), -1);
                        String typeStr = getType(type);
                        tvType.setText(typeStr);
                        String ctime = ValueUtils.getString(result.get("ctime"));
                        tvCtime.setText(ctime);
                        String content = ValueUtils.getString(result.get("content"));
                        // An empty content string is replaced by a placeholder text.
                        content = StringUtils.isEmpty(content) ? "暂无内容" : content;
                        tvContent.setText(content);
                        int status = ValueUtils.getInt(result.get("status"));
                        // Statuses 0 and 1 keep the reply section hidden, and 2 shows it with the
                        // reply text. Any other value sets no status text and leaves the reply
                        // section as it was.
                        switch (status) {
                            case 0: {
                                tvStatus.setText("未查看");
                                layoutReply.setVisibility(View.GONE);
                            }
                            break;
                            case 1: {
                                tvStatus.setText("已查看");
                                layoutReply.setVisibility(View.GONE);
                            }
                            break;
                            case 2: {
                                tvStatus.setText("已回复");
                                layoutReply.setVisibility(View.VISIBLE);
                                String reply = ValueUtils.getString(result.get("reply"));
                                tvReply.setText(reply);
                            }
                            break;
                        }
                        String imageStr = ValueUtils.getString(result.get("imageStr"));
                        // For example, "a.jpg,,b.jpg" splits into three parts; the empty middle
                        // part is skipped, leaving two URLs. String.split also drops trailing
                        // empty parts.
                        String[] split = imageStr.split(",");
                        data.clear();
                        for (String s : split) {
                            if (!StringUtils.isEmpty(s)) {
                                data.add(s);
                            }
                        }
                        // The grid is refreshed only when there are images to show; otherwise the
                        // whole section is hidden.
                        if (data.size() > 0) {
                            layoutImageStr.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged(data);
                        } else {
                            layoutImageStr.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error in the stream shows a short network-error toast, and the views
                        // keep their initial state.
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Maps feedback category codes 0 to 5 to their labels, and every other code, including the -1
     * default, to the catch-all label. FeedbackListActivity holds the same table.
     */
    private String getType(int type) {
        switch (type) {
            case 0:
                return "场站位置描述不准确";
            case 1:
                return "充电桩电价和实际扣款不符";
            case 2:
                return "二维码无法识别";
            case 3:
                return "充电桩无法充电";
            case 4:
                return "充电车位被占用";
            case 5:
                return "停车费标准不一样";
            default:
                return "其他";
        }
    }
}
