/*
 * Builds one Retrofit client whose Api interface maps each backend endpoint, and passes every
 * endpoint through a thin public wrapper that forwards its arguments. getInstance creates the
 * client once per application context, and the constructor wires an OkHttp interceptor for the
 * bearer token, a Gson converter and the RxJava adapter. All endpoints but one return a cold
 * Observable, so no request leaves until a caller subscribes, and each subscription sends it
 * again; updateBundleId returns a Call that the caller must enqueue or execute. HTTP failures
 * reach subscribers through onError as an HttpException.
 */
package com.jalnetro.jalnetro.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalnetro.jalnetro.BuildConfig;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;
import com.jalnetro.jalnetro.beans.requests.GuestUserBean;
import com.jalnetro.jalnetro.beans.requests.LoginUserBean;
import com.jalnetro.jalnetro.beans.requests.UserBean;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.beans.response.CheckZipCodeBean;
import com.jalnetro.jalnetro.beans.response.DeliveryPriceBean;
import com.jalnetro.jalnetro.beans.response.DeliveryZoneRadiusBean;
import com.jalnetro.jalnetro.beans.response.FamilyBean;
import com.jalnetro.jalnetro.beans.response.GeocodeBean;
import com.jalnetro.jalnetro.beans.response.GetDeliveryStartPriceBean;
import com.jalnetro.jalnetro.beans.response.NeedUpdateBean;
import com.jalnetro.jalnetro.beans.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.beans.response.UserAddressesBean;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.ProfileUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The backend client. Every request carries the saved user token, and every Observable subscribes
 * on the io scheduler itself, since several callers subscribe on the main thread. The base URL is
 * the system property "server.url" when set (a local server), else BuildConfig.ServerStartPoint.
 * The address search and geocode calls are answered by the same backend.
 */
public class NetworkService {

    /**
     * Guarded by the synchronized getInstance; read and replaced only there.
     */
    private static NetworkService sInstance;

    /**
     * Kept for its identity, which getInstance compares to decide whether to rebuild.
     */
    private final Context mContext;
    private final Api mApi;

    private interface Api {
        @GET("families/{familyId}/customization")
        Observable<AppCustomizationBean> getAppCustomization(@Path("familyId") String familyId);

        @POST("users/guest")
        Observable<UserInfoBean> createGuestUser(@Body GuestUserBean guestUserBean);

        @GET("addresses/search")
        Observable<ArrayList<UserAddressesBean>> searchAddresses(@Query("familyId") String familyId, @Query("address") String address);

        @GET("addresses/geocode")
        Observable<GeocodeBean> geocode(@Query("placeId") String placeId);

        @GET("restaurants/{restaurantId}/postcodes/check")
        Observable<CheckZipCodeBean> checkZipCode(@Path("restaurantId") int restaurantId, @Query("postcode") String postcode);

        @GET("restaurants/{restaurantId}/zones/check")
        Observable<DeliveryZoneRadiusBean> getDeliveryZones(@Path("restaurantId") String restaurantId, @Query("lat") double lat,
                                                            @Query("lng") double lng, @Query("address") String address);

        @PUT("users/profile")
        Observable<UpdateUserInfoResponse> updateUserInfo(@Body UserBean userBean);

        @GET("families/{familyId}")
        Observable<FamilyBean> getFamily(@Path("familyId") String familyId);

        @GET("families/{familyId}/delivery-start-price")
        Observable<GetDeliveryStartPriceBean> getDeliveryStartPrice(@Path("familyId") String familyId);

        @GET("families/{familyId}/reorder")
        Observable<ArrayList<RestaurantBean>> getReorder(@Path("familyId") String familyId);

        /**
         * Gson writes a LinkedHashMap body as a JSON object whose keys follow insertion order.
         */
        @POST("app/check-update")
        Observable<NeedUpdateBean> checkUpdate(@Body LinkedHashMap<String, String> body);

        @POST("users/login")
        Observable<UserInfoBean> login(@Body LoginUserBean loginUserBean);

        /**
         * Returns a Call rather than an Observable, so it does not go through the io scheduler; a
         * Callback such as UpdateBundleIdCallback has to close the ResponseBody it receives.
         */
        @POST("app/bundle-id")
        Call<ResponseBody> updateBundleId(@Body LinkedHashMap<String, String> body);

        @POST("app/device-token")
        Observable<ResponseBody> sendDeviceToken(@Body LinkedHashMap<String, String> body);

        /**
         * Sends no user id of its own; the only identifying value on the request is the
         * Authorization header added by the interceptor, so without a saved token it goes out
         * unauthenticated.
         */
        @GET("users/profile")
        Observable<UserInfoBean> getUserInfo();

        /**
         * totalAmount is a float, so it is written in Float's text form; for example, 12.5f
         * becomes totalAmount=12.5.
         */
        @GET("restaurants/{restaurantId}/promo-codes/check")
        Observable<PromoCodeResponse> checkPromoCode(@Path("restaurantId") int restaurantId, @Query("code") String code,
                                                     @Query("totalAmount") float totalAmount);

        @GET("restaurants/{restaurantId}/postcodes")
        Observable<ArrayList<DeliveryPriceBean>> getZipCodes(@Path("restaurantId") String restaurantId);

        /**
         * The NewOrderInfo body goes through Gson, so its unset boxed fields are omitted and its
         * primitives are sent as 0 or false.
         */
        @POST("payment-methods/fees")
        Observable<ArrayList<PaymentMethod>> calculatePaymentFees(@Body NewOrderInfo newOrderInfo);
    }

    /**
     * Private: only getInstance constructs one, passing the application context.
     */
    private NetworkService(final Context context) {
        mContext = context;
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // Read on every request rather than once, so a token saved or cleared after
                    // the client is built takes effect on the next call.
                    String token = ProfileUtils.getToken(context);
                    Request request = chain.request();
                    // A null or empty token sends the request without an Authorization header.
                    if (!TextUtils.isEmpty(token)) {
                        // header() replaces any Authorization value the request already had rather
                        // than adding a second one.
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        // The base URL is fixed when the instance is built, so a later change to the server.url
        // property needs a new instance.
        mApi = new Retrofit.Builder()
                .baseUrl(System.getProperty("server.url", BuildConfig.ServerStartPoint))
                .client(client)
                // enqueue's callbacks run on the main thread, as Retrofit runs them on the phone.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(Api.class);
    }

    /**
     * A null context falls back to the application object; only the application context is kept.
     * The instance is rebuilt only for another application object (a new one per test run).
     */
    public static synchronized NetworkService getInstance(Context context) {
        // getApplicationContext is applied to the fallback too, so the cached context is the same
        // object whichever context the caller passes.
        Context app = (context != null ? context : IWaiterApplication.getInstance()).getApplicationContext();
        // Compared by identity: an Activity and a Service of one process get the same instance,
        // since both map to one application context.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new NetworkService(app);
        }
        return sInstance;
    }

    public Observable<AppCustomizationBean> getAppCustomatization(String familyId) {
        return mApi.getAppCustomization(familyId);
    }

    /** Fails with an HttpException of code 409 when the email is already known. */
    public Observable<UserInfoBean> createGuestUserBean(GuestUserBean guestUserBean) {
        return mApi.createGuestUser(guestUserBean);
    }

    public Observable<ArrayList<UserAddressesBean>> getAddressesSearchObservable(String familyId, String address) {
        return mApi.searchAddresses(familyId, address);
    }

    public Observable<GeocodeBean> getGeocodeDataByPlaceId(String placeId) {
        return mApi.geocode(placeId);
    }

    /**
     * The public order is (postcode, restaurantId) and the Api order is (restaurantId, postcode),
     * so callers must follow this wrapper's order and not the Api's.
     */
    public Observable<CheckZipCodeBean> checkZipCode(String postcode, int restaurantId) {
        return mApi.checkZipCode(restaurantId, postcode);
    }

    public Observable<DeliveryZoneRadiusBean> getDeliveryZones(String restaurantId, double lat, double lng, String address) {
        return mApi.getDeliveryZones(restaurantId, lat, lng, address);
    }

    public Observable<UpdateUserInfoResponse> updateUserInfo(UserBean userBean) {
        return mApi.updateUserInfo(userBean);
    }

    public Observable<FamilyBean> getRestaurantsById(String familyId) {
        return mApi.getFamily(familyId);
    }

    public Observable<GetDeliveryStartPriceBean> requestDeliveryStartPrice(String familyId) {
        return mApi.getDeliveryStartPrice(familyId);
    }

    public Observable<ArrayList<RestaurantBean>> getReorder(String familyId) {
        return mApi.getReorder(familyId);
    }

    public Observable<NeedUpdateBean> checkUpdate(LinkedHashMap<String, String> body) {
        return mApi.checkUpdate(body);
    }

    public Observable<UserInfoBean> loginUser(LoginUserBean loginUserBean) {
        return mApi.login(loginUserBean);
    }

    public Call<ResponseBody> updateBundleId(LinkedHashMap<String, String> body) {
        return mApi.updateBundleId(body);
    }

    public Observable<ResponseBody> sendDeviceToken(LinkedHashMap<String, String> body) {
        return mApi.sendDeviceToken(body);
    }

    public Observable<UserInfoBean> getUserInfo() {
        return mApi.getUserInfo();
    }

    /**
     * Like checkZipCode, this wrapper takes the code before the restaurant id and reorders them
     * for the Api.
     */
    public Observable<PromoCodeResponse> checkPromoCode(String code, int restaurantId, float totalAmount) {
        return mApi.checkPromoCode(restaurantId, code, totalAmount);
    }

    public Observable<ArrayList<DeliveryPriceBean>> getZipCodesByRestId(String restaurantId) {
        return mApi.getZipCodes(restaurantId);
    }

    public Observable<ArrayList<PaymentMethod>> calculatePaymentFees(NewOrderInfo newOrderInfo) {
        return mApi.calculatePaymentFees(newOrderInfo);
    }
}
