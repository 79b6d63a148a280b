/*
 * Shows a charging station's detail panel from a map passed in the arguments: the first DC and AC
 * price entries, a parking-fee line, opening hours, operator name and service phone. newInstance
 * stores the map as a Serializable, onCreate reads it back as a HashMap, and onCreateView inflates
 * the layout and fills it through initView, which relies on that map being present.
 */
package com.braviria.rycdkh.fragment.station;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.base.BaseFragment;
import com.braviria.rycdkh.utils.ValueUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充电站详情
 */
public class StationDetails0Fragment extends BaseFragment {

    private static final String ARG_PARAM1 = "data";

    /**
     * Null when no arguments were set; initView calls data.get, so the fragment has to be built
     * with newInstance.
     */
    private Map<String, Object> data;

    public StationDetails0Fragment() {
        // Required empty public constructor
    }

    public static StationDetails0Fragment newInstance(Map<String, Object> data) {
        StationDetails0Fragment fragment = new StationDetails0Fragment();
        Bundle args = new Bundle();
        // Both this cast and the HashMap cast in onCreate require the map to be a HashMap.
        args.putSerializable(ARG_PARAM1, (Serializable) data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            data = (HashMap<String, Object>) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_station_details_0, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        TextView f_dcTime_tv = view.findViewById(R.id.f_dcTime_tv);
        TextView f_dcMoney_tv = view.findViewById(R.id.f_dcMoney_tv);
        TextView f_acTime_tv = view.findViewById(R.id.f_acTime_tv);
        TextView f_acMoney_tv = view.findViewById(R.id.f_acMoney_tv);
        View f_dc_layout = view.findViewById(R.id.f_dc_layout);
        View f_ac_layout = view.findViewById(R.id.f_ac_layout);
        TextView f_parkingCharge_tv = view.findViewById(R.id.f_parkingCharge_tv);
        TextView f_operateTime_tv = view.findViewById(R.id.f_operateTime_tv);
        TextView f_companyName_tv = view.findViewById(R.id.f_companyName_tv);
        TextView f_servicePhone_tv = view.findViewById(R.id.f_servicePhone_tv);

        // Only the first entry of each price list is shown; an empty list hides the whole DC
        // block, and the AC block below works the same way.
        List<Map<String, Object>> dcPriceList = ValueUtils.getValue(data.get("dcPriceList"), new ArrayList<Map<String, Object>>());
        if (dcPriceList.size() > 0) {
            f_dc_layout.setVisibility(View.VISIBLE);
            Map<String, Object> map = dcPriceList.get(0);
            f_dcTime_tv.setText(ValueUtils.getString(map.get("start")) + "至" + ValueUtils.getString(map.get("end")));
            // money is divided by 100 before formatting to two places, so a stored 150 becomes 1.5
            // when handed to toDecimal.
            f_dcMoney_tv.setText(ValueUtils.toDecimal(ValueUtils.getDouble(map.get("money")) / 100, 2));
        } else {
            f_dc_layout.setVisibility(View.GONE);
        }

        List<Map<String, Object>> acPriceList = ValueUtils.getValue(data.get("acPriceList"), new ArrayList<Map<String, Object>>());
        if (acPriceList.size() > 0) {
            f_ac_layout.setVisibility(View.VISIBLE);
            Map<String, Object> map = acPriceList.get(0);
            f_acTime_tv.setText(ValueUtils.getString(map.get("start")) + "至" + ValueUtils.getString(map.get("end")));
            f_acMoney_tv.setText(ValueUtils.toDecimal(ValueUtils.getDouble(map.get("money")) / 100, 2));
        } else {
            f_ac_layout.setVisibility(View.GONE);
        }

        // The parking charge is divided by 100 like the prices, while chargeFree is used as is and
        // shown with no decimals as the free-parking minutes.
        double parkingCharge = ValueUtils.getDouble(data.get("parkingCharge")) / 100;
        double chargeFree = ValueUtils.getDouble(data.get("chargeFree"));
        String plainText = ValueUtils.toDecimal(parkingCharge, 2) + "元/小时，仅供参考，以实际场站为准";
        String tag = ValueUtils.getString(data.get("tag"));
        String parkingText = "";
        // Free-parking wording is used when the tag equals "充电限免" or its comma-separated codes
        // include 4.
        if ("充电限免".equals(tag) || ("," + tag + ",").contains(",4,")) {
            // Wrapping the tag in commas matches whole codes only: "1,4,7" becomes ",1,4,7," and
            // matches, while "14" becomes ",14," and does not.
            parkingText = ValueUtils.toDecimal(parkingCharge, 2) + "元/小时，充电享受" + ValueUtils.toDecimal(chargeFree, 0) + "分钟免停优惠，仅供参考，以实际场站为准";
        } else {
            parkingText = plainText;
        }
        f_parkingCharge_tv.setText(parkingText);
        f_operateTime_tv.setText(ValueUtils.getString(data.get("operateTime")));
        f_companyName_tv.setText(ValueUtils.getString(data.get("companyName")));
        f_servicePhone_tv.setText(ValueUtils.getString(data.get("servicePhone")));
    }

}
