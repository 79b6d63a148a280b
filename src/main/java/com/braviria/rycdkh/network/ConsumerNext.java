/*
 * Handles a backend response on behalf of an activity by reading its code field. Code 1 goes to
 * the subclass's onSuccess, and codes 98, 99 and 100 start a silent re-login with the saved
 * account. Any other code goes to onFail, which by default toasts the msg field. The re-login runs
 * on the io scheduler, then on the main thread either writes the returned user data into App and
 * posts a RefreshMessageEvent, or sends the user to LoginActivity when no credentials are saved or
 * the server refuses them.
 */
package com.braviria.rycdkh.network;

import android.content.Intent;
import android.widget.Toast;

import com.braviria.rycdkh.App;
import com.braviria.rycdkh.LoginActivity;
import com.braviria.rycdkh.base.BaseActivity;
import com.braviria.rycdkh.bean.RefreshMessageEvent;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public abstract class ConsumerNext<T> implements Consumer<T> {

    /**
     * Supplies the toasts, the context for navigation and the disposable field in which the
     * re-login subscription is stored.
     */
    private BaseActivity activity;

    public ConsumerNext(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(T t) throws Exception {

        Map<String, Object> map = ValueUtils.getValue(t, new HashMap<String, Object>());
        Integer code = ValueUtils.getInt(map.get("code"));
        // Codes 98, 99 and 100 reach neither onSuccess nor onFail, so the caller learns of a
        // renewed session only through the RefreshMessageEvent posted after a successful re-login.
        if (1 == code) {
            onSuccess(map);
        }else if(99 == code || 100 == code || 98 == code){
            // 登录失效，尝试用保存的账号重新登录
            checkToken();
        }else {
            onFail(map);
        }
    }

    public void onFail(Map<String, Object> map) {
        activity.toastGo(ValueUtils.getString(map.get("msg"))
                ,Toast.LENGTH_SHORT);
    }

    public abstract void onSuccess(Map<String, Object> map);

    private void checkToken() {

        String name = App.getLoginUserName();
        String password = App.getLoginUserPassword();

        if(StringUtils.isEmpty(name) || StringUtils.isEmpty(password)){
            goLogin();
            return;
        }

        // The re-login subscription replaces activity.disposable, so the activity's current
        // subscription is released first through unSubscribe.
        activity.unSubscribe();

        // createLogin sends this request without the authToken header, which at this point still
        // carries the token the server refused.
        activity.disposable = Network.createLogin(Api.ServersUrl.BASE_URL)
                .loginV2(name,password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String,Object>>() {
                    @Override
                    public void accept(Map<String, Object> map) throws Exception {
                        Integer code = ValueUtils.getInt(map.get("code"));
                        if(1 == code){

                            Map<String, Object> user = ValueUtils.getValue(map.get("result"),new HashMap<String, Object>());

                            App.setLoginToken(ValueUtils.getString(user.get("authToken")));
                            App.setAccount(ValueUtils.getString(user.get("account")));
                            // When a field is missing from the result, the card balances default
                            // to 0 and the status defaults to -1.
                            App.setChargeCard(ValueUtils.toDecimal(user.get("chargeCard"),0));
                            App.setGroupChargeCard(ValueUtils.toDecimal(user.get("groupChargeCard"),0));
                            App.setGroupName(ValueUtils.getString(user.get("groupName")));
                            App.setName(ValueUtils.getString(user.get("name")));
                            App.setUuid(ValueUtils.getString(user.get("uuid")));
                            App.setStatus(ValueUtils.getInt(user.get("status"),-1));
                            App.setExpiredTime(ValueUtils.getString(user.get("expiredTime")));

                            EventBus.getDefault().post(new RefreshMessageEvent("ConsumerNext"));

                        }else {
                            goLogin();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network failure only shows a toast. The saved credentials and token
                        // are kept, so a later expired-token response tries the re-login again.
                        activity.toastGo("网络错误",Toast.LENGTH_SHORT);
                    }
                });
    }

    private void goLogin() {
        // Clearing the saved name and password makes the next expired-token response skip the
        // re-login and come straight back here.
        App.setLoginToken("");
        App.setLoginUserName("");
        App.setLoginUserPassword("");

        Intent intent = new Intent(activity,LoginActivity.class);
        intent.putExtra("isFirstLogin",false);
        activity.startActivity(intent);
    }
}
