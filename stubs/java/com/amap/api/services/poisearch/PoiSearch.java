// Stand-in for AMap search SDK com.amap.api.services.poisearch.PoiSearch: keyword search over the small places
// file amap_places.json on the class path (stubs/resources). A place matches when the keyword is in its title or
// snippet and, if a city is given, its cityName and the city contain one another ("杭州" matches "杭州市").
// Pages are counted from 0. The answer is posted on the main looper with code 1000 (AMap's success code).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private static class Place {
        String title;
        String cityName;
        String adName;
        String snippet;
        double lat;
        double lng;
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final PoiResult result = new PoiResult(search());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPoiSearched(result, 1000);
            }
        });
    }

    private ArrayList<PoiItem> search() {
        Place[] places;
        try (Reader reader = new InputStreamReader(PoiSearch.class.getClassLoader().getResourceAsStream("amap_places.json"), "UTF-8")) {
            places = new Gson().fromJson(reader, Place[].class);
        } catch (Exception e) {
            places = new Place[0];
        }
        String keyword = query.query == null ? "" : query.query.trim();
        String city = query.city == null ? "" : query.city.trim();
        ArrayList<PoiItem> matches = new ArrayList<>();
        for (Place place : places) {
            if (!place.title.contains(keyword) && !place.snippet.contains(keyword)) continue;
            if (!city.isEmpty() && !place.cityName.contains(city) && !city.contains(place.cityName)) continue;
            matches.add(new PoiItem(place.title, place.cityName, place.adName, place.snippet, new LatLonPoint(place.lat, place.lng)));
        }
        ArrayList<PoiItem> page = new ArrayList<>();
        int start = Math.max(0, query.pageNum) * query.pageSize;
        for (int i = start; i < matches.size() && i < start + query.pageSize; i++) page.add(matches.get(i));
        return page;
    }
}
