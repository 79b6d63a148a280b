/*
 * Lets the user search for and pick a car code. Every edit of the search field, each
 * pull-to-refresh and each onStart call searchCarCode, whose "result" list replaces mData and
 * redraws the list. Tapping a row posts a RefreshMessageEvent over EventBus carrying the chosen
 * name, then closes the screen. Each request calls unSubscribe before its subscription is stored
 * in the inherited disposable, so that field only ever holds the latest search.
 */
package com.braviria.rycdkh.ui.scan;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.AdapterTypeBean;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.network.ConsumerNext;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.KeyboardUtils;
import com.braviria.rycdkh.utils.ValueUtils;
import com.braviria.rycdkh.widget.XRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CarNumberActivity extends BaseActivity implements XRecyclerView.OnRefreshListener {

    /**
     * Backs the adapter. A successful search clears it and refills it, then calls
     * notifyDataSetChanged. A failed search leaves it as it was, so the previous rows stay on
     * screen.
     */
    private List<AdapterTypeBean> mData = new ArrayList<>();
    private XRecyclerView.XRecyclerViewAdapter adapter;
    private XRecyclerView recyclerView;

    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_number);

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including coming back to this screen, so the list is reloaded with
        // whatever text is still in the field.
        onRefresh();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar("车牌选择", toolbar);

        etSearch = findViewById(R.id.a_car_number_editText);
        // Every edit sends a request with the untrimmed text, unlike onRefresh, which trims it.
        // For example, typing "AB" sends "A" and then "AB".
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchCarCode(s.toString());
            }
        });

        recyclerView = findViewById(R.id.a_car_number_RecyclerView);
        // Rows are only ever built with type 0 in searchCarCode, so only that case reacts to a
        // click.
        adapter = new XRecyclerView.XRecyclerViewAdapter(this, mData, new XRecyclerView.XRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean atb, int position) {
                Map<String, Object> data = atb.getData();

                switch (atb.getType()){
                    case 0:
                        String carCode = ValueUtils.getString(data.get("name"));
                        // Receivers tell this event apart by the "CarNumberActivity_" prefix. A
                        // row named "ABC123" posts "CarNumberActivity_ABC123".
                        EventBus.getDefault().post(new RefreshMessageEvent("CarNumberActivity_" + carCode));
                        // The keyboard is hidden before finish so it does not stay open over the
                        // previous screen.
                        KeyboardUtils.hideSoftInput(CarNumberActivity.this);
                        CarNumberActivity.this.finish();
                        break;
                }
            }
        }, R.layout.item_car_number) {
            @Override
            public void onBindViewHolder(XRecyclerView.XRecyclerViewAdapter.XViewHolder xvh, AdapterTypeBean atb, int position) {
                Map<String, Object> data = atb.getData();

                switch (atb.getType()) {
                    case 0:
                        xvh.getTextView(R.id.i_car_number_tv).setText(ValueUtils.getString(data.get("name")));
                        break;
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // Only pull-to-refresh is used; there is no paging, because each search returns one
        // complete list.
        recyclerView.setPullLoadEnable(false);
        recyclerView.setOnRefreshListener(this);

        // Any touch on the list hides the keyboard. Returning false leaves the event to the list,
        // so scrolling and row clicks still work.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                KeyboardUtils.hideSoftInput(CarNumberActivity.this);
                return false;
            }
        });
    }

    private void searchCarCode(String key){
        unSubscribe();
        disposable = Network.create("https://gw.charging.example")
                .searchCarCode(key)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // Called in the success, failure and error paths, so the refresh indicator
                        // stops whatever the outcome.
                        recyclerView.setPullLoadMoreCompleted();

                        List<Map<String, Object>> list = ValueUtils.getValue(map.get("result"), new ArrayList<Map<String, Object>>());
                        // An empty or missing "result" shows the no-content layout; an empty list
                        // is passed as the fallback.
                        if(list.size() > 0){
                            setNoContentLayoutVisibility(false);
                        }else{
                            setNoContentLayoutVisibility(true);
                        }

                        mData.clear();

                        for(Map<String, Object> m : list){
                            AdapterTypeBean typeBean = new AdapterTypeBean();
                            typeBean.setType(0);
                            typeBean.setData(m);

                            mData.add(typeBean);
                        }

                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        recyclerView.setPullLoadMoreCompleted();

                        // On failure, the empty view depends on the rows already shown, not on the
                        // failed response.
                        if(mData.size() > 0){
                            setNoContentLayoutVisibility(false);
                        }else{
                            setNoContentLayoutVisibility(true);
                        }

                        super.onFail(map);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();

                        if(mData.size() > 0){
                            setNoContentLayoutVisibility(false);
                        }else{
                            setNoContentLayoutVisibility(true);
                        }

                        // A transport error only shows a "network error" toast and keeps the
                        // current rows.
                        toastGo("网络错误", Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Trimmed here so that spaces alone search for an empty key.
        String key = etSearch.getText().toString().trim();
        searchCarCode(key);
    }
}
