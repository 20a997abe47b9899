package com.jalnetro.jalnetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;

/**
 * One ordering method on the order screen, delivery or collection: an icon and a label in a row,
 * with a green background when chosen and a grey one when not.
 */
public class CustomOrderingMethodView extends LinearLayout {

    private final ImageView mIcon;
    private final TextView mLabel;
    private boolean mChecked;

    public CustomOrderingMethodView(Context context) {
        this(context, null);
    }

    public CustomOrderingMethodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp converted to pixels: a density of 2.0 gives 16 px on every side.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mIcon = new ImageView(context);
        mLabel = new TextView(context);
        // The label gets only a left gap, separating it from the icon.
        mLabel.setPadding(padding, 0, 0, 0);
        addView(mIcon);
        addView(mLabel);
        // A new view starts unchosen, with the grey background.
        initUnPressedState();
    }

    /**
     * @param isDelivery true for delivery, false for collection
     * @param unusedFlag both callers pass false and nothing gives it a meaning, so it has no effect
     */
    public void initOrderingView(boolean isDelivery, boolean unusedFlag) {
        // Sets the label and icon only; the chosen state is left as it was.
        mLabel.setText(isDelivery ? R.string.my_orders_row_delivery : R.string.delivery_takeaway_collection);
        mIcon.setImageResource(isDelivery ? R.drawable.ic_ordering_delivery : R.drawable.ic_ordering_collection);
    }

    public void initPressedState() {
        mChecked = true;
        // The flag and the background change together, so isChecked matches what is drawn.
        setBackgroundResource(R.drawable.ordering_method_background_green);
    }

    public void initUnPressedState() {
        mChecked = false;
        setBackgroundResource(R.drawable.delivery_zone_base_background_gray);
    }

    public boolean isChecked() {
        return mChecked;
    }
}
