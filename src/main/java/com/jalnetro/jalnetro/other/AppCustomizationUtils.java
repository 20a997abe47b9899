package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Colours and drawables from the family's customization. Every bean and Context may be null:
 * a missing bean or value falls back to the app's own colours.
 */
public class AppCustomizationUtils {

    private static final int ICON_SIZE_DP = 24;

    /**
     * The drawable with the bean's background opacity (0.0 = transparent ... 1.0 = opaque), if set.
     */
    public static Drawable createDrawableOpacity(Context context, Drawable drawable, AppCustomizationBean bean) {
        if (bean != null && bean.getBackgroundOpacity() != null) {
            // The drawable passed in is itself changed and returned; 0.5 gives Math.round(127.5) =
            // 128.
            drawable.setAlpha((int) Math.round(bean.getBackgroundOpacity() * 255));
        }
        return drawable;
    }

    /**
     * A top-to-bottom gradient; a single colour fills both ends.
     */
    public static Drawable createGradient(AppCustomizationBean bean) {
        // Precondition: bean is not null and at least one colour is set, since parseColor throws
        // on null.
        String first = bean.getBackgroundGradientFirst();
        String second = bean.getBackgroundGradientSecond();
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor(first != null ? first : second), Color.parseColor(second != null ? second : first)});
    }

    public static int getTopCustomizationColor(Context context, AppCustomizationBean bean) {
        return color(context, bean == null ? null : bean.getTopColor(), R.color.iwaiter_theme_color_3);
    }

    public static int getTextColor(Context context, AppCustomizationBean bean) {
        return color(context, bean == null ? null : bean.getTextColor(), R.color.iwaiter_black);
    }

    public static int getOrderFromColor(Context context, AppCustomizationBean bean) {
        return color(context, bean == null ? null : bean.getOrderFromColor(), R.color.iwaiter_green);
    }

    /**
     * A server colour string ("#RRGGBB" / "#AARRGGBB"), or the app colour when it is missing.
     */
    private static int color(Context context, String value, int fallbackColorRes) {
        // A value parseColor cannot read throws IllegalArgumentException instead of falling back.
        return value == null
                ? ContextCompat.getColor(context != null ? context : IWaiterApplication.getInstance(), fallbackColorRes)
                : Color.parseColor(value);
    }

    public static void setupCustomCheckRadioButton(Context context, RadioButton radioButton, AppCustomizationBean bean) {
        // ColorStateList.valueOf gives the button the top colour in every state, checked or not.
        CompoundButtonCompat.setButtonTintList(radioButton,
                ColorStateList.valueOf(getTopCustomizationColor(context, bean)));
    }

    /**
     * Home screen background: the image when there is one, else the gradient, else unchanged.
     */
    public static void implementBackground(Context context, final AppCustomizationBean bean, final ConstraintLayout layout) {
        if (bean == null) {
            return;
        }
        // An image takes priority over the gradient; a failed load leaves the background as it
        // was.
        if (bean.getBackgroundImage() != null) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Opacity applies only to the loaded image; the gradient path stays fully
                    // opaque.
                    layout.setBackground(createDrawableOpacity(context,
                            new BitmapDrawable(layout.getResources(), bitmap), bean));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Picasso only keeps a weak reference to the target, so the view holds it
            layout.setTag(target);
            // The load is asynchronous; the background changes only when the bitmap arrives.
            Picasso.get().load(bean.getBackgroundImage()).into(target);
        } else if (bean.getBackgroundGradientFirst() != null || bean.getBackgroundGradientSecond() != null) {
            layout.setBackground(createGradient(bean));
        }
    }

    public static void implementLogo(Context context, AppCustomizationBean bean, ImageView logo) {
        // Without a logo URL the ImageView keeps what it already shows.
        if (bean != null && bean.getHomeScreenLogo() != null) {
            Picasso.get().load(bean.getHomeScreenLogo()).into(logo);
        }
    }

    //region home screen icons: there are no dedicated images, each is a plain square in the customization colour
    public static Drawable getCollectionButton(Context context, AppCustomizationBean bean) {
        return square(getTopCustomizationColor(context, bean));
    }

    public static Drawable getDeliveryButton(Context context, AppCustomizationBean bean) {
        return square(getTopCustomizationColor(context, bean));
    }

    public static Drawable getClockIcon(Context context, AppCustomizationBean bean) {
        return square(getTopCustomizationColor(context, bean));
    }

    public static Drawable getBikeIcon(Context context, AppCustomizationBean bean) {
        return square(getTopCustomizationColor(context, bean));
    }

    public static Drawable getSeeMenuArrow(Context context, AppCustomizationBean bean) {
        return square(getTopCustomizationColor(context, bean));
    }

    public static Drawable getSeeMenuButton(Context context, AppCustomizationBean bean) {
        return square(getTopCustomizationColor(context, bean));
    }

    public static Drawable getReorderBackground(Context context, AppCustomizationBean bean) {
        return square(getTopCustomizationColor(context, bean));
    }

    /**
     * In the text colour, as it sits on the reorder background.
     */
    public static Drawable getReorderThunderboltIcon(Context context, AppCustomizationBean bean) {
        return square(getTextColor(context, bean));
    }

    private static Drawable square(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // 24 dp in pixels at the system density: 72 px at density 3.0.
        int size = Math.round(ICON_SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
        // setSize gives the drawable an intrinsic size, so wrap_content views show it at 24 dp.
        drawable.setSize(size, size);
        return drawable;
    }
    //endregion
}
