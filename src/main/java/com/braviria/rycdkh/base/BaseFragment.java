/*
 * Base fragment that disposes its one tracked Rx request when its view is destroyed and keeps the
 * host as a BaseActivity from onAttach to onDetach.
 */
package com.braviria.rycdkh.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.braviria.rycdkh.utils.ToastUtil;

import io.reactivex.disposables.Disposable;

public abstract class BaseFragment extends Fragment {
    public Disposable disposable;
    protected BaseActivity _mActivity;

    public void unSubscribe(){
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must extend BaseActivity, or this cast throws ClassCastException.
        this._mActivity = (BaseActivity) activity;
    }

    @Override
    public void onDestroyView() {
        //取消请求
        unSubscribe();
        super.onDestroyView();
    }


    public void toastGo(String text, int time) {
        ToastUtil.showMsg(text);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // _mActivity is null from here on.
        this._mActivity = null;
    }


}
