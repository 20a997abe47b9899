/*
 * Shows a splash screen while the app's look is fetched from the server, applies it, then opens
 * MainActivity after a short delay. onCreate checks FCM registration, binds the views and
 * subscribes to the customization request on an io thread, with results delivered on the main
 * thread. A received customization is stored on the application object and then applied as a
 * chain: background image or gradient first, then the logo. When that chain ends, whether it
 * succeeded or failed, goToMainActivity starts a two-second timer. onDestroy clears the pending
 * request and cancels the timer, so a closed splash neither updates views nor starts MainActivity.
 */
package com.jalnetro.jalnetro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.fcm.FCMHelper;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AppCustomizationUtils;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SplashScreenActivity extends AppCompatActivity {

    @BindView(R.id.family_logo)
    ImageView familyLogo;
    /**
     * This id comes from the application-id package's R class, not com.jalnetro.jalnetro.R.
     * The binding class reads it from the same place.
     */
    @BindView(com.jalnetro.indiantasteblasindiach.R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.parent_rl)
    RelativeLayout parentRl;
    /**
     * Holds the customization request so that onDestroy can drop it. It is created on the first
     * line of onCreate, before anything adds to it.
     */
    private CompositeSubscription subscription;
    /**
     * Only goToMainActivity sets this, so it stays null until the customization chain has ended,
     * which is why onDestroy checks it.
     */
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscription = new CompositeSubscription();

        FCMHelper fcmHelper = new FCMHelper(this);
        fcmHelper.checkFCMRegistration();

        setContentView(R.layout.splash_screen_layout);
        // Binding must follow setContentView, because the lookups search the inflated layout. The
        // progress bar used on the next line is still null before this call.
        ButterKnife.bind(this);

        progressBar.setVisibility(View.VISIBLE);

        // The request runs on an io thread, while each callback below runs on the main thread,
        // which they need because every one of them touches views.
        subscription.add(NetworkService.getInstance(getApplicationContext())
                .getAppCustomatization(getString(R.string.family_id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AppCustomizationBean>() {
                    // Nothing is done on completion, because onNext has already started the
                    // customization chain.
                    @Override
                    public void onCompleted() {

                    }

                    // A failed request skips all customization but still leaves the splash through
                    // the same delayed exit.
                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        goToMainActivity();
                    }

                    @Override
                    public void onNext(AppCustomizationBean appCustomizationBean) {
                        // The bean is stored on the application before it is applied, so it is
                        // kept even if applying it stops partway.
                        getIWApplication().setAppCustomizationBean(appCustomizationBean);
                        implementCustomization(appCustomizationBean);

                    }
                }));
    }

    /**
     * A null bean goes straight to the delayed exit. Otherwise the payment page URL is set after
     * implementBackground returns. Even when that call reaches goToMainActivity synchronously, the
     * URL is set well before the two-second timer fires on this same main thread.
     */
    private void implementCustomization(AppCustomizationBean appCustomizationBean) {
        if (appCustomizationBean != null) {
            progressBar.setVisibility(View.VISIBLE);
            implementBackground(appCustomizationBean);
            IWaiterApplication.getInstance().setMobilePaymentPageUrl(appCustomizationBean.getMobilePaymentPageUrl());
        } else {
            goToMainActivity();
        }
    }

    /**
     * The logo view is made visible first, so it shows either the remote logo or the default icon
     * set on failure. A successful load, a failed load and a missing logo URL each end in
     * goToMainActivity.
     */
    private void implementLogo(AppCustomizationBean appCustomizationBean) {
        familyLogo.setVisibility(View.VISIBLE);
        if (appCustomizationBean.getHomeScreenLogo() != null) {
            progressBar.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(appCustomizationBean.getHomeScreenLogo())
                    .into(familyLogo, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                            goToMainActivity();
                        }

                        @Override
                        public void onError(Exception e) {
                            setupDefaultLogo();
                        }
                    });
        } else {
            progressBar.setVisibility(View.GONE);
            goToMainActivity();
        }
    }

    /**
     * Runs when the remote logo cannot be loaded: it shows the bundled launcher icon and still
     * continues to MainActivity.
     */
    private void setupDefaultLogo() {
        familyLogo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_launcher));
        progressBar.setVisibility(View.GONE);
        goToMainActivity();
    }

    /**
     * Chooses the background in priority order: a remote image; otherwise a gradient, if at least
     * one of its two colors is set; otherwise the layout's own background. The logo step follows
     * in every case except a failed image load.
     */
    private void implementBackground(final AppCustomizationBean appCustomizationBean) {
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The bitmap is wrapped in a drawable so that AppCustomizationUtils can apply the
                // bean's opacity to it before it becomes the background.
                Drawable d = new BitmapDrawable(getResources(), bitmap);
                progressBar.setVisibility(View.GONE);
                parentRl.setBackground(AppCustomizationUtils.createDrawableOpacity(getApplicationContext(), d, appCustomizationBean));
                implementLogo(appCustomizationBean);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // A failed background image also skips the logo step and goes straight to the
                // exit.
                progressBar.setVisibility(View.GONE);
                goToMainActivity();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        if (appCustomizationBean.getBackgroundImage() != null) {
            Picasso.get()
                    .load(appCustomizationBean.getBackgroundImage())
                    .into(target);
            // Picasso only keeps a weak reference to the target, so the view holds it
            parentRl.setTag(target);
        } else {
            if (appCustomizationBean.getBackgroundGradientFirst() != null || appCustomizationBean.getBackgroundGradientSecond() != null) {
                parentRl.setBackground(AppCustomizationUtils.createGradient(appCustomizationBean));
                implementLogo(appCustomizationBean);
            } else {
                implementLogo(appCustomizationBean);
            }
        }
    }

    private void goToMainActivity() {
        // A splash closed while its images were loading opens nothing.
        if (isFinishing()) {
            return;
        }
        // The timer runs 2000 ms in total with 1000 ms ticks. Because onTick does nothing, it acts
        // purely as a two-second delay before MainActivity opens.
        timer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing takes the splash off the back stack, so pressing Back from
                // MainActivity does not return here.
                finish();
            }
        }.start();

    }

    /**
     * The cast throws ClassCastException unless the running application object is an
     * IWaiterApplication.
     */
    private IWaiterApplication getIWApplication() {
        return (IWaiterApplication) getApplication();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            // Unsubscribes the pending request so its callbacks cannot touch the views of a
            // destroyed activity.
            subscription.clear();
        }
        // A splash closed during the delay opens nothing.
        if (timer != null) {
            timer.cancel();
        }
    }

}
