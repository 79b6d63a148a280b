/*
 * Shows a fixed list of seven feedback categories and lets the user pick one. The caller can pass
 * the current choice as a "type" string extra. The matching item is drawn in the accent colour.
 * Picking an item posts a RefreshMessageEvent on the default EventBus, carrying a string built
 * from this screen's name, the item's text and its index, and then closes the screen.
 */
package com.braviria.rycdkh.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.XRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SelectFeedbackTypeActivity extends BaseActivity {

    protected List<AdapterTypeBean> mData = new ArrayList<>();
    protected XRecyclerView recyclerView;
    protected XRecyclerView.XRecyclerViewAdapter adapter;
    /**
     * Index of the currently selected category as a string from the intent. It is compared to each
     * item's index when the rows are drawn.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so it is already set when the adapter first binds rows.
        type = getIntent().getStringExtra("type");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_feedback_type);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the list is rebuilt each time the screen becomes visible, not
        // just once.
        initData();
    }

    private void initData() {
        List<String> data = new ArrayList<>();
        data.add("场站位置描述不准确");
        data.add("充电桩电价和实际扣款不符");
        data.add("二维码无法识别");
        data.add("充电桩无法充电");
        data.add("充电车位被占用");
        data.add("停车费标准不一样");
        data.add("其他");

        // Clearing first stops the seven items from being added again each time onStart runs.
        mData.clear();
        for (int i = 0; i < data.size(); i++) {
            AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
            adapterTypeBean.setType(0);
            Map<String, Object> map = new HashMap<>();
            map.put("name", data.get(i));
            // The item's position in the list, 0 to 6, is its category code. "其他" is 6. Changing
            // the order of the list changes the codes.
            map.put("type", i);
            adapterTypeBean.setData(map);
            mData.add(adapterTypeBean);
        }
        // The adapter shares the mData list, so after it is refilled this redraw shows the new
        // items.
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        initToolbar("选择反馈类型", findViewById(R.id.toolbar));
        recyclerView = findViewById(R.id.a_select_feedback_RecyclerView);
        adapter = new XRecyclerView.XRecyclerViewAdapter(this, mData, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean bean, int position) {
                Map<String, Object> data = bean.getData();
                if (bean.getType() == 0) {
                    String name = ValueUtils.getString(data.get("name"));
                    int itemType = ValueUtils.getInt(data.get("type"));
                    // The message joins three parts with underscores: the screen name, the item
                    // text and the converted index. Receivers must split it in that order.
                    EventBus.getDefault().post(new RefreshMessageEvent("SelectFeedbackTypeActivity" + "_" + name + "_" + ValueUtils.toDecimal(itemType, 0)));
                    finish();
                }

            }
        }, R.layout.item_select_feedback) {
            @Override
            public void onBindViewHolder(XViewHolder holder, AdapterTypeBean bean, int position) {
                Map<String, Object> data = bean.getData();
                if (bean.getType() == 0) {
                    TextView tv = holder.getTextView(R.id.i_select_feedback_tv);
                    tv.setText(ValueUtils.getString(data.get("name")));
                    // The type extra is parsed with -1 as the fallback. No item index is negative,
                    // so only a parsed value from 0 to 6 highlights a row.
                    if (ValueUtils.getInt(SelectFeedbackTypeActivity.this.type, -1).equals(ValueUtils.getInt(data.get("type")))) {
                        tv.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.textColor1));
                    }
                }
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setPullRefreshEnable(false);//是否可下拉刷新
        recyclerView.setPullLoadEnable(false);//是否可上拉加载
    }
}
