/*
 * Static facade over the ad, payment and promotion service. Most methods get the VirtualServer for
 * the given context through VirtualServer.GetServer and forward to it. Others call static helpers
 * in VirtualServer, Settings, Log, BadgerManager, AnswerRecvier or MyGcmListenerService. Payment
 * check results arrive as strings and are turned into PAYMENT_CHECK_* codes through
 * paymentResultmap before they reach the caller's PaymentResult. start, requestTopic and
 * deleteTopic swallow any Throwable, while the other entry points let errors propagate.
 */
package com.cylanex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cylanex.advertiseInterfaces.AdReciveListener;
import com.cylanex.advertiseInterfaces.AdStateListener;
import com.cylanex.advertiseInterfaces.BannerAdRemoveListener;
import com.cylanex.communication.MyGcmListenerService;
import com.cylanex.listener.PromotionListener;
import com.cylanex.manager.services.AnswerRecvier;
import com.cylanex.manager.services.RequestResponse;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.listener.SignUpCompleateListener;
import com.cylanex.manager.views.badger.BadgerManager;
import com.cylanex.manager.views.baners.AdView;
import com.cylanex.manager.views.interstitialViews.InterstitialAd;
import com.cylanex.sharedPreferences.Settings;
import com.cylanex.tools.Log;

import java.util.HashMap;

public class CylanexSys {

    /**
     * AD_TYPE_BANNER has no initializer and so holds 0. These values are what enableAd and
     * disableAd take as AdType.
     */
    public static int AD_TYPE_INTERSTITIAL=1;
    public static int AD_TYPE_BANNER;

    public static final int BANNER_MODE_OVER_VIEWS = 0;
    public static final int BANNER_MODE_UNDER_VIEWS= 1;

    public static final int BADGER_POSITION_BOTTOM_LEFT=2;
    public static final int BADGER_POSITION_BOTTOM_RIGHT=3;
    public static final int BADGER_POSITION_TOP_LEFT=1;
    public static final int BADGER_POSITION_TOP_RIGHT=0;

    public static final int PAYMENT_CHECK_TYPE_ZARINPAL = 2;
    public static final int PAYMENT_CHECK_TYPE_GOOGLE = 1;

    public static final int PAYMENT_CHECK_RESULT_PENDING = 2;
    public static final int PAYMENT_CHECK_RESULT_PURCHASED = 0;
    public static final int PAYMENT_CHECK_RESULT_CANCELED = 1;
    public static final int PAYMENT_CHECK_RESULT_ERROR = 10;
    public static final int PAYMENT_CHECK_RESULT_UNKNOWN = 11;

    public static final int PAYMENT_CHECK_BUYER_RESULT_SUCCESS = 0;
    public static final int PAYMENT_CHECK_BUYER_RESULT_ERROR = 1;

    /**
     * These values match the android.util.Log priority constants. disableShowLogs stores -1 under
     * the same setting instead.
     */
    public static final int LOG_LEVEL_VERBOSE = 2, LOG_LEVEL_INFO = 4, LOG_LEVEL_WARN = 5, LOG_LEVEL_ERROR=6, LOG_LEVEL_DEBUG=3;

    /**
     * Maps server result strings to PAYMENT_CHECK_RESULT_* codes. It is filled in the static block
     * and only read in checkPayment, where any unlisted string becomes
     * PAYMENT_CHECK_RESULT_UNKNOWN.
     */
    private static HashMap<String, Integer> paymentResultmap=new HashMap<>();

    static {
        paymentResultmap.put("Purchased", PAYMENT_CHECK_RESULT_PURCHASED);
        paymentResultmap.put("Canceled", PAYMENT_CHECK_RESULT_CANCELED);
        paymentResultmap.put("Pending", PAYMENT_CHECK_RESULT_PENDING);
        paymentResultmap.put("Error", PAYMENT_CHECK_RESULT_ERROR);
    }

    /**
     * Do-nothing listener created on first use, which showInterstitialAd substitutes whenever it
     * is passed null.
     */
    public static AdStateListener defaultListener;


    /**
     * attach a badger view to your activity.
     * @param act your activity
     * @param badgerPos modes you can select for badger position
     */
    public static void attachBadgerToActivity(Activity act, int badgerPos){
        new BadgerManager(act).attachToActivity(act,badgerPos);
    }

    /**
     * attach a banner ad view to your activity.
     * @param act your activity
     * @param type banner mode
     * @return the attached banner view
     */
    public static AdView attachBannerToActivity(Activity act, int type) {
        BadgerManager manager = new BadgerManager(act);
        return manager.attachBannerToActivity(act, type);
    }
    /**
     * show interststial ad. if ad was not ready before this method call, you will receive result
     * on {@link AdStateListener listener}
     * @param con context
     * @param listener listen to results.
     */
    public static void showInterstitialAd(final Context con, final AdStateListener listener){
        // Substituting the shared do-nothing listener means the callbacks below need no null
        // check.
        final AdStateListener myListener=listener==null?getListener():listener;
        JAdvertise ad=VirtualServer.GetServer(con).getAnotherAdv(JAdvertise.MAIN_TYPE_INTERSTITIAL, "i");
        // A null from getAnotherAdv means no interstitial is ready. The listener is told at once
        // with SOURCE_ARA_AD, and nothing is shown.
        if (ad==null){
            myListener.notAvailable(AdStateListener.SOURCE_ARA_AD);
        }else{
            InterstitialAd.show(ad, con, myListener);
        }
    }

    /**
     * Creates defaultListener on the first call and returns that same instance afterwards.
     */
    private static AdStateListener getListener(){
        if (defaultListener==null){
            defaultListener=new AdStateListener() {
                @Override
                public void isShowing(int requestCode) {

                }

                @Override
                public void wasDismissed(int requestCode) {

                }
                @Override
                public void notAvailable(int requestCode) {

                }
            };
        }
        return defaultListener;
    }


    /**
     * start Engine
     * <p>Engine start automaticlly after {@link #ConnectionChanged(Context)} get called or {@link #pushReceived(String, Context)} </p>
     * @param contex context
     */
    public static void start(Context contex){
        // Any failure while starting is swallowed, so start and ConnectionChanged never throw from
        // here.
        try {
            VirtualServer.GetServer(contex).start();
        }catch (Throwable ignored){}
    }

    public static void ConnectionChanged(Context contex){
        start(contex);
    }

    public static void pushReceived(String push, Context context ){
        // Unlike start, this path catches nothing. It starts the server before handing it the push
        // text.
        VirtualServer.GetServer(context).start();
        VirtualServer.GetServer(context).AdvertiseReceived(push);
    }

    /**
     * request a topic for subscribe
     * @param topic name of topic
     * @param con context
     */
    public static void requestTopic(String topic, Context con){
        try {
            VirtualServer.GetServer(con).requestTopic(topic);
        }catch (Throwable ignored){}

    }
    /**
     * delete a topic
     * @param topic name of topic
     * @param con context
     */
    public static void deleteTopic(String topic, Context con){
        try {
            VirtualServer.GetServer(con).deleteTopic(topic);
        }catch (Throwable ignored){}
    }

    /**
     * enable ad.
     */
    public static void enableAd(int AdType, Context context){
        VirtualServer.GetServer(context).setEnableAd(AdType, true);
    }


    /**
     * disable ad(s).
     */
    public static void disableAd(int AdType, Context context){
        VirtualServer.GetServer(context).setEnableAd(AdType, false);
    }

    /**
     * get status of eSys service
     */
    public static String getStatus(Context context, boolean debug) {
        return VirtualServer.GetServer(context).getStatus(context,debug);
    }

    /**
     * get status of eSys service
     */
    public static String getStatus(Context context) {
        return getStatus(context,true);
    }

    public static void requestPromotion(String promotionBooleanQuestion, PromotionListener listener, Context con){
        // Wraps the caller's listener in a new PromotionListener that forwards the result
        // unchanged.
        VirtualServer.GetServer(con).requestPromotion(promotionBooleanQuestion, new PromotionListener() {
            @Override
            public void onresult(int result) {
                listener.onresult(result);
            }
        });
    }


    public interface PaymentResult {
        public void onSuccess(String msg, int resultCode);
        public void onFailure(String msg, int resultCode);
    }

    public static void checkPayment(float price, String postilion, String developerPayload, String packageName, int checkType, final PaymentResult listener, Context context) {
        VirtualServer.GetServer(context).CheckPayment(price, postilion, developerPayload, packageName, checkType, new RequestResponse() {
            @Override
            public void onSuccess(Object result) {
                // The raw result string is always passed on as the message. Example: "Canceled"
                // gives onSuccess("Canceled", 1), while an unlisted "Refunded" gives
                // onSuccess("Refunded", 11). Failures below always carry
                // PAYMENT_CHECK_RESULT_ERROR, which is 10.
                listener.onSuccess(result.toString(), (paymentResultmap.containsKey(result.toString()))?paymentResultmap.get(result.toString()):PAYMENT_CHECK_RESULT_UNKNOWN);
            }
            @Override
            public void onFailure(Object error) {
                listener.onFailure(error.toString(), PAYMENT_CHECK_RESULT_ERROR);
            }
        });
    }

    public static void checkBuyer(String buyerPostilion, final PaymentResult listener, Context context) {
        VirtualServer.GetServer(context).CheckBuyer(buyerPostilion, new RequestResponse() {
            @Override
            public void onSuccess(Object result) {
                // Buyer checks use fixed codes whatever the content: 0 on success, 1 on failure.
                listener.onSuccess(result.toString(), PAYMENT_CHECK_BUYER_RESULT_SUCCESS);
            }

            @Override
            public void onFailure(Object error) {
                listener.onFailure(error.toString(), PAYMENT_CHECK_BUYER_RESULT_ERROR);
            }
        });
    }

    public static String getPromotionId(Context context) {
        return VirtualServer.GetServer(context).getMyPromotionID();
    }

    public static void showLogs(int logLevel, Context context){
        Log.showLogs(logLevel);
        // Applies the level to the logger immediately and persists it under LOG_LEVEL.
        Settings.setSetting(Settings.Setting.LOG_LEVEL, logLevel, context);
    }

    public static void disableShowLogs(Context context){
        Log.enableShowLogs(false);
        Settings.setSetting(Settings.Setting.LOG_LEVEL, -1, context);
    }

    public static int getPromotionCount(int promotionType, Context context) {
        return VirtualServer.getPromotionCount(promotionType, context);
    }

    public static void setAppWasPaid(boolean paid, Context context) {
        // Defaults sendToServer to false.
        setAppWasPaid(paid, context, false);
    }

    public static void setAppWasPaid(boolean paid, Context context, boolean sendToServer) {
        VirtualServer.GetServer(context).setAppWasPaid(paid, sendToServer);
    }

    public static boolean isAppWasPaid(Context context) {
        return VirtualServer.GetServer(context).isAppWasPaid();
    }

    public static void addAdReviceListiner(AdReciveListener listiner, Context contxt){
        VirtualServer.GetServer(contxt).addAdReviceListiner(listiner);
    }
    public static void removeAdReviceListiner(AdReciveListener listiner, Context contxt){
        VirtualServer.GetServer(contxt).removeAdReviceListiner(listiner);
    }

    public static boolean isWaittimePassed(long waitTime, Context context){
        return VirtualServer.isWaittimePassed(waitTime, context);
    }
    public static String getInstallDate(Context context){
        return VirtualServer.getInstallDate(context);
    }
    public static boolean isGcmRegistered(Context context){
        return VirtualServer.isGcmRegistered(context);
    }

    public static void enableHttpProtocol(boolean disable, Context context){
        Settings.setSetting(Settings.Setting.COMUNICATION_PROTOCOL_LOCAL, "http://", context);
    }
    public static void enableHttpsProtocol(Context context){
        Settings.setSetting(Settings.Setting.COMUNICATION_PROTOCOL_LOCAL, "https://", context);
    }

    public static void enableSendCrash(boolean enable, Context con){
        VirtualServer.GetServer(con).enableSendCrashs(enable);
    }
    public static void enableSendGCMCrash(Context con){
        VirtualServer.GetServer(con).enableSendGCMCrashs();
    }
    public static boolean isPromotionApproved(Context context){
        // Only the exact state string "-2" counts as approved, and any other value returns false.
        return VirtualServer.GetServer(context).getPromotionApprovedState().equals("-2");
    }

    public static void requestPromotionCheckApprove(final PromotionListener listener, Context context){
        VirtualServer.GetServer(context).requestPromotionCheckApproved(new PromotionListener() {
            @Override
            public void onresult(int result) {
                listener.onresult(result);
            }
        });
    }
    public static void requestPromotionCheck(final PromotionListener listener, Context context){
        VirtualServer.GetServer(context).requestPromotionCheck(new PromotionListener() {
            @Override
            public void onresult(int result) {
                listener.onresult(result);
            }
        });
    }
    public static String checkSettings(Context con, boolean waitTosettleServer, boolean forceUpdate){
        // GetServer is called here only for its effect, and its return value is unused.
        VirtualServer.GetServer(con);
        return VirtualServer.checkSettings(con, waitTosettleServer,forceUpdate);
    }
    public static void AdClicked(String push, Context con){
        // AdClicked sends feedback code 1 and AdShown sends code 2 for the given push string.
        AnswerRecvier.Adfeedback(1, push, con);

    }
    public static void AdShown(String push, Context con){
        AnswerRecvier.Adfeedback(2, push, con);

    }
    public static void onMessageReceived(String from, Bundle ad, Context con) {
        MyGcmListenerService.onMessageReceived(from, ad, con);
    }

    public static void setSignUpCompleateListener(final SignUpCompleateListener listener, Context context) {
        // MainMenuFragment registers here so that the promotion code is shown again once sign-up
        // completes.
        VirtualServer.GetServer(context).setSignUpCompleateListener(listener);
    }
    public static void setBannerAdRemoveListener(BannerAdRemoveListener listener, Context c){
        VirtualServer.GetServer(c).setBannerAdRemoveListener(listener);
    }

    /**
     * Called by the banner view (baseAdView) when a view starts (shown) or stops being its shown
     * banner: an AdMob banner among them is resumed or paused with it.
     */
    public static void onBannerChanged(View view, boolean shown) {
        // Views of any other type are left untouched.
        if (view instanceof com.google.android.gms.ads.AdView) {
            if (shown) ((com.google.android.gms.ads.AdView) view).resume();
            else ((com.google.android.gms.ads.AdView) view).pause();
        }
    }

    /**
     * Whether the banner view may show one of its other (non-SDK) banners now: not once the app
     * was paid or banners were disabled, nor before OTHER_BANNERS_WAIT_TIME ms after install.
     */
    public static boolean canShown(View view, Context context) {
        // Unset settings read as BANNER_AD_DISABLE 0 and OTHER_BANNERS_WAIT_TIME 0 ms, which allow
        // banners as soon as the app is unpaid.
        return !isAppWasPaid(context)
                && Settings.getSetting(Settings.Setting.BANNER_AD_DISABLE, 0, context) != 1
                && isWaittimePassed(Settings.getSetting(Settings.Setting.OTHER_BANNERS_WAIT_TIME, 0L, context), context);
    }
}
