/*
 * Shows the user's feedback entries as a paged list. getListSuggestion(isUp) drives every load: a
 * refresh resets to page 1, while a load-more asks for the next page. Each successful response
 * advances pageNum, replaces or extends mData and records hasNextPage. onStart, pull-to-refresh
 * and load-more all call into it, and load-more sends a request only while hasNextPage is true.
 * The title link opens FeedbackActivity, and tapping a row opens FeedbackDetailsActivity with that
 * row's uuid.
 */
package com.braviria.rycdkh.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.XRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackListActivity extends BaseActivity implements View.OnClickListener, XRecyclerView.OnRefreshListener, XRecyclerView.LoadMoreListener {
    private XRecyclerView recyclerView;
    private XRecyclerView.XRecyclerViewAdapter adapter;
    /**
     * Set from the last successful response. It starts false, so a load-more before any response
     * only stops the indicator.
     */
    private boolean hasNextPage;
    /**
     * pageNum is the next page to request. A refresh resets it to 1, and every success adds 1.
     */
    private int pageSize = 10, pageNum = 1;
    /**
     * Shared with the adapter. Each row wraps one response map with type 0.
     */
    private List<AdapterTypeBean> mData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_list);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The load sits in onStart, so the list reloads from page 1 each time the screen becomes
        // visible again, for example after returning from the feedback or details screen.
        getListSuggestion(true);
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("我的反馈", toolbar);
        findViewById(R.id.a_feedback_list_title_tv).setOnClickListener(this);
        recyclerView = findViewById(R.id.a_feedback_list_RecyclerView);
        // The adapter gets both the feedback row layout and a no-more layout, but the click and
        // bind code only handle type-0 rows, the only type this class creates.
        adapter = new XRecyclerView.XRecyclerViewAdapter(this, mData, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean data, int position) {
                Map<String, Object> map = data.getData();
                int type = data.getType();
                // Only type-0 rows open the details screen, passing the uuid that
                // FeedbackDetailsActivity reads in onCreate.
                if (type == 0) {
                    Intent intent = new Intent(FeedbackListActivity.this, FeedbackDetailsActivity.class);
                    String uuid = ValueUtils.getString(map.get("uuid"));
                    intent.putExtra("uuid", uuid);
                    startActivity(intent);
                }
            }
        }, R.layout.item_feedback_list, R.layout.item_no_more) {
            @Override
            public void onBindViewHolder(XViewHolder holder, AdapterTypeBean data, int position) {
                Map<String, Object> map = data.getData();
                int type = data.getType();
                if (type == 0) {
                    // A missing type defaults to -1, which getType maps to the catch-all label.
                    int feedbackType = ValueUtils.getInt(map.get("type"), -1);
                    String typeStr = getType(feedbackType);
                    int status = ValueUtils.getInt(map.get("status"));
                    String ctime = ValueUtils.getString(map.get("ctime"));
                    String content = ValueUtils.getString(map.get("content"));
                    TextView tvType = holder.getTextView(R.id.i_feedback_list_type_tv);
                    TextView tvStatus = holder.getTextView(R.id.i_feedback_list_status_tv);
                    TextView tvCtime = holder.getTextView(R.id.i_feedback_list_ctime_tv);
                    TextView tvContent = holder.getTextView(R.id.i_feedback_list_content_tv);
                    tvType.setText(typeStr);
                    // The same status labels as the details screen are used; a status outside 0 to
                    // 2 sets no text.
                    switch (status) {
                        case 0: {
                            tvStatus.setText("未查看");
                        }
                        break;
                        case 1: {
                            tvStatus.setText("已查看");
                        }
                        break;
                        case 2: {
                            tvStatus.setText("已回复");
                        }
                        break;
                    }
                    tvCtime.setText(ctime);
                    content = StringUtils.isEmpty(content) ? "暂无内容" : content;
                    tvContent.setText(content);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // This enables the load-more gesture, which reaches onLoadMore.
        recyclerView.setPullLoadEnable(true);
        recyclerView.setOnRefreshListener(this);
        recyclerView.setLoadMoreListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.a_feedback_list_title_tv: {
                startActivity(new Intent(this, FeedbackActivity.class));
            }
            break;
        }
    }

    /**
     * isUp true means refresh from the first page, and false means append the next page.
     */
    private void getListSuggestion(boolean isUp) {
        if (isUp) {
            pageSize = 10;
            pageNum = 1;
        }
        unSubscribe();
        // The result is stored in the inherited disposable field, and unSubscribe is called just
        // before that field is replaced.
        disposable = Network.create("https://gw.example")
                .getListSuggestion(pageSize, pageNum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // The refresh or load indicator is stopped first on every success,
                        // whatever the response holds.
                        recyclerView.setPullLoadMoreCompleted();
                        Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        // pageNum advances before the list is checked, so even an empty page moves
                        // it on. For example, a refresh requests page 1, success sets pageNum to
                        // 2, and the next load-more asks for page 2.
                        pageNum++;
                        List<Map<String, Object>> list = ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
                        // Old rows are cleared only after a refresh succeeds, so a failed refresh
                        // keeps the current list. An empty first page shows the no-content view.
                        if (isUp) {
                            mData.clear();
                            if (list.size() > 0) {
                                setNoContentLayoutVisibility(false);
                            } else {
                                setNoContentLayoutVisibility(true);
                            }
                        }
                        for (Map<String, Object> item : list) {
                            AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                            adapterTypeBean.setType(0);
                            adapterTypeBean.setData(item);
                            mData.add(adapterTypeBean);
                        }
                        hasNextPage = ValueUtils.getBoolean(result.get("hasNextPage"));
                        // A single full notify covers both a replaced list and an appended one.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        // A failure stops the indicator and shows the no-content view only when no
                        // rows are held. It then hands over to ConsumerNext's own onFail handling.
                        recyclerView.setPullLoadMoreCompleted();
                        if (mData.size() > 0) {
                            setNoContentLayoutVisibility(false);
                        } else {
                            setNoContentLayoutVisibility(true);
                        }
                        super.onFail(map);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A stream error is handled like onFail, but ends with a network-error
                        // toast instead.
                        recyclerView.setPullLoadMoreCompleted();
                        if (mData.size() > 0) {
                            setNoContentLayoutVisibility(false);
                        } else {
                            setNoContentLayoutVisibility(true);
                        }
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    public void onRefresh() {
        getListSuggestion(true);
    }

    @Override
    public void onLoadMore() {
        // With no next page, nothing is requested and the indicator is stopped after a 100 ms
        // delay.
        if (hasNextPage) {
            getListSuggestion(false);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setPullLoadMoreCompleted();
                }
            }, 100);
        }
    }

    /**
     * The same code-to-label table as in FeedbackDetailsActivity: codes 0 to 5 get their labels,
     * and every other code gets the catch-all label.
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
