/*
 * Finds the three views SplashScreenActivity uses, assigns them to its fields, and clears them
 * again on unbind.
 */
package com.jalnetro.jalnetro.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalnetro.jalnetro.R;

public class SplashScreenActivity_ViewBinding implements Unbinder {
  private SplashScreenActivity target;

  /**
   * With no explicit root given, the lookups search the activity's whole decor view.
   */
  public SplashScreenActivity_ViewBinding(SplashScreenActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SplashScreenActivity_ViewBinding(SplashScreenActivity target, View source) {
    this.target = target;

    // If a view is missing or is of another type, the lookup throws, and the quoted field name
    // appears in the message.
    target.familyLogo = Utils.findRequiredViewAsType(source, R.id.family_logo, "field 'familyLogo'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, com.jalnetro.indiantasteblasindiach.R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.parentRl = Utils.findRequiredViewAsType(source, R.id.parent_rl, "field 'parentRl'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SplashScreenActivity target = this.target;
    // A second unbind throws, because target is cleared before the fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.familyLogo = null;
    target.progressBar = null;
    target.parentRl = null;
  }
}
