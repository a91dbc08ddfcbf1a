/*
 * Binds the views of a shop detail screen into the fields of a ShopDetailActivity and routes the
 * clicks of six views to that activity's single onClick method. The two-argument constructor does
 * all the work. It looks up each required view under the given root, writes it into the activity
 * and attaches a DebouncingOnClickListener where a click is wanted. The extra View fields keep the
 * click targets so that unbind can detach them later. unbind nulls every bound field and listener,
 * and it may run only once per binding.
 */
package com.velrero.vendingmachine;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.classic.common.MultipleStatusView;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.youth.banner.Banner;

public class ShopDetailActivity_ViewBinding implements Unbinder {
  private ShopDetailActivity target;

  /**
   * These references exist only so unbind can remove the click listeners. layerBottomCar,
   * layerBottomBack, tvRight and layerBack have no field on the activity, so this is the only
   * place they are held.
   */
  private View tvLeftView;
  private View bottomView;
  private View layerBottomCarView;
  private View layerBottomBackView;
  private View tvRightView;
  private View layerBackView;

  public ShopDetailActivity_ViewBinding(ShopDetailActivity target) {
    // Searching from the window's decor view covers the whole activity layout, so this form must
    // run after the activity has set its content view.
    this(target, target.getWindow().getDecorView());
  }

  public ShopDetailActivity_ViewBinding(final ShopDetailActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception if the id is absent under source or the view is
    // not of the requested class. The quoted description is only used to word that error.
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", NestedScrollView.class);
    target.containerLayout = Utils.findRequiredViewAsType(source, R.id.containerLayout, "field 'containerLayout'", RelativeLayout.class);
    target.shopCartLayout = Utils.findRequiredViewAsType(source, R.id.bottomShopCartSheetLayout, "field 'shopCartLayout'", BottomSheetLayout.class);
    target.statusview = Utils.findRequiredViewAsType(source, R.id.multiplestatusview, "field 'statusview'", MultipleStatusView.class);
    target.llPhotos = Utils.findRequiredViewAsType(source, R.id.ll_photos, "field 'llPhotos'", LinearLayout.class);
    target.bannerPhotos = Utils.findRequiredViewAsType(source, R.id.banner_photos, "field 'bannerPhotos'", Banner.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvHuoDao = Utils.findRequiredViewAsType(source, R.id.tv_huoDao, "field 'tvHuoDao'", TextView.class);
    target.tvCommentPrice = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'tvCommentPrice'", TextView.class);
    target.tvStock = Utils.findRequiredViewAsType(source, R.id.tv_stock, "field 'tvStock'", TextView.class);
    // tvLeft is both a field and a click target, so it is found once as a plain View and then
    // cast, rather than looked up twice.
    view = Utils.findRequiredView(source, R.id.tvLeft, "field 'tvLeft' and method 'onClick'");
    target.tvLeft = Utils.castView(view, R.id.tvLeft, "field 'tvLeft'", TextView.class);
    tvLeftView = view;
    // Every listener forwards the clicked view to the same target.onClick. That method must tell
    // the six sources apart, for example by view id. The debouncing listener drops a quick repeat
    // click instead of delivering both.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvBack = Utils.findRequiredViewAsType(source, R.id.tvBack, "field 'tvBack'", TextView.class);
    target.tvCar = Utils.findRequiredViewAsType(source, R.id.tvCar, "field 'tvCar'", TextView.class);
    target.tvYouHui = Utils.findRequiredViewAsType(source, R.id.tvYouHui, "field 'tvYouHui'", TextView.class);
    target.tvTip = Utils.findRequiredViewAsType(source, R.id.tvTip, "field 'tvTip'", TextView.class);
    target.tvRightText = Utils.findRequiredViewAsType(source, R.id.tvRightText, "field 'tvRightText'", TextView.class);
    // title is stored as a plain View with no type check, unlike the TextView fields around it.
    target.title = Utils.findRequiredView(source, R.id.title, "field 'title'");
    view = Utils.findRequiredView(source, R.id.bottom, "field 'bottom' and method 'onClick'");
    target.bottom = view;
    bottomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvOldPrice = Utils.findRequiredViewAsType(source, R.id.tv_old_price, "field 'tvOldPrice'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layerBottomCar, "method 'onClick'");
    layerBottomCarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layerBottomBack, "method 'onClick'");
    layerBottomBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvRight, "method 'onClick'");
    tvRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layerBack, "method 'onClick'");
    layerBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ShopDetailActivity target = this.target;
    // Clearing target first makes a second unbind fail here instead of nulling fields on an
    // activity that no longer belongs to this binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCount = null;
    target.scrollView = null;
    target.containerLayout = null;
    target.shopCartLayout = null;
    target.statusview = null;
    target.llPhotos = null;
    target.bannerPhotos = null;
    target.tvTitle = null;
    target.tvHuoDao = null;
    target.tvCommentPrice = null;
    target.tvStock = null;
    target.tvLeft = null;
    target.tvBack = null;
    target.tvCar = null;
    target.tvYouHui = null;
    target.tvTip = null;
    target.tvRightText = null;
    target.title = null;
    target.bottom = null;
    target.tvOldPrice = null;

    // The anonymous listeners capture the activity, so removing them from the views breaks that
    // reference along with the field clears above.
    tvLeftView.setOnClickListener(null);
    tvLeftView = null;
    bottomView.setOnClickListener(null);
    bottomView = null;
    layerBottomCarView.setOnClickListener(null);
    layerBottomCarView = null;
    layerBottomBackView.setOnClickListener(null);
    layerBottomBackView = null;
    tvRightView.setOnClickListener(null);
    tvRightView = null;
    layerBackView.setOnClickListener(null);
    layerBackView = null;
  }
}
