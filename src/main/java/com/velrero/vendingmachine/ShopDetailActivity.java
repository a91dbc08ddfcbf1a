/*
 * Shows one product's details on a fullscreen screen and lets the user add it to a cart and go on
 * to confirm the order. onCreate sizes the views from the screen width in initView, then initData
 * reads the shop, goods item and ordering person from the intent extras and posts a product
 * request. The answer comes back through the OnRequestSuccessCallback methods: onSuccess parses
 * it, fills the texts, photo list and banner, then calls updateCommodity. updateCommodity asks
 * ShopCarOperator for the cart totals and refreshes the badge, the tips, the savings text and the
 * cart sheet's list. Each onResume starts a 120-second countdown that closes the screen at zero,
 * and onPause and onDestroy dispose it. detail stays null until a successful response, so the
 * add-to-cart action and the resume refresh wait on it.
 */
package com.velrero.vendingmachine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.classic.common.MultipleStatusView;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.gson.Gson;
import com.velrero.vendingmachine.R;
import com.velrero.vendingmachine.adapter.ShopCarListAdapter;
import com.velrero.vendingmachine.litepal.Commodity;
import com.velrero.vendingmachine.litepal.ShopCarOperator;
import com.velrero.vendingmachine.model.Data_WaiMai_ShopDetail;
import com.velrero.vendingmachine.model.Goods;
import com.velrero.vendingmachine.model.OrderingPersonBean;
import com.velrero.vendingmachine.model.Response_WaiMai_ShopDetail;
import com.velrero.vendingmachine.model.ShopDetail;
import com.velrero.vendingmachine.net.Api;
import com.velrero.vendingmachine.net.HttpUtils;
import com.velrero.vendingmachine.utils.CommonUtilsKt;
import com.velrero.vendingmachine.utils.NumberFormatUtils;
import com.velrero.vendingmachine.utils.OnRequestSuccessCallback;
import com.velrero.vendingmachine.utils.OnShopCarInfoChangeListener;
import com.velrero.vendingmachine.utils.SaveCommodityUtils;
import com.velrero.vendingmachine.utils.ToastUtil;
import com.velrero.vendingmachine.utils.Utils;
import com.velrero.vendingmachine.widgets.DividerListItemDecoration;
import com.tencent.bugly.crashreport.CrashReport;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.RectangleIndicator;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to HttpUtils.postUrl, so onSuccess, onBeforeAnimate and
 * onErrorAnimate here receive the product request's result.
 */
public class ShopDetailActivity extends AppCompatActivity implements OnRequestSuccessCallback {

    public static final int REQUEST_CODE_MULTI_PERSON_ORDERING = 20; //多人点餐

    /**
     * Extra key under which buildIntent stores the Serializable ShopDetail that initData reads
     * back.
     */
    public static String SHOP_DETAIL = "SHOP_DETAIL";
    /**
     * Extra key for the Goods item whose product_id drives the product request and whose object is
     * added to the cart.
     */
    public static String GOODS_ITEM = "GOODS_ITEM";
    public static String SHOP_MINATO = "SHOP_MINATO";
    public static String REFRESH_COMMODITY = "DETAIL_REFRESH_COMMODITY";

    /**
     * Holds the isRestaurant flag from buildIntent; initData reads it into isMarketType with false
     * as the default.
     */
    public static final String INTENT_PARAM_MARKET_TYPE = "marketType";
    public static final String INTENT_PARAM_ORDERING_PERSON_INFO = "orderPersonInfo";

    private ShopDetail shopDetail;
    /**
     * Null until onSuccess sees error "0", which is why onClick and onResume check it before
     * touching the cart.
     */
    private Data_WaiMai_ShopDetail.DetailEntity detail;
    private Response_WaiMai_ShopDetail productDetail;
    /**
     * Replaced by every updateCommodity callback; showShopCart opens the sheet only when this list
     * is non-null and non-empty.
     */
    private List<Commodity> allCommodity;
    private DisplayMetrics metric;
    private Handler mHandler;
    private View minatoSheet;
    private View shopCartView;
    private BottomSheetLayout.OnSheetStateChangeListener shopCarListener;
    private BottomSheetLayout.OnSheetStateChangeListener couyicouListener;
    private BottomSheetLayout.OnSheetDismissedListener shopCarDismissedListener;

    private String phone;

    private int comCount;
    /**
     * Cart total after the discount, set in updateCommodity as shop car total minus discount
     * amount.
     */
    private double totalAmount;
    private double pagePrice;
    private double originTotalPrice;

    private NumberFormat nf;

    private ImageView coucou;

    private String product_id;
    private Goods item;

    private ShopCarListAdapter shopCarListAdapter;
    private DividerListItemDecoration divider;
    private RecyclerView rvSelected;
    RelativeLayout rlCou;
    private boolean isShowCou = false;
    private boolean isHindeCou = false;
    private boolean isShowShopCart = false;

    private boolean isMarketType;
    private String good;
    /**
     * Static rather than an intent extra: buildIntent fills it, it is shared by every instance of
     * the activity, and onDestroy sets it back to null.
     */
    private static ArrayList<Goods> goodsList;
    private OrderingPersonBean orderingPersonBean;
    /**
     * Quantity of this product in the cart for the current ordering person, recomputed after each
     * cart refresh.
     */
    private int countById;
    private String canZeroZiti;

    private List<Data_WaiMai_ShopDetail.DetailEntity.SpecificationEntity> specification;
    private List<Data_WaiMai_ShopDetail.DetailEntity.SpecsEntity> specsEntityList;
    private double discountAmount;
    /**
     * Subscription of the running countdown, kept so onPause and onDestroy can stop it.
     */
    private Disposable countDownDisposable = null;
    @BindView(R.id.multiplestatusview)
    MultipleStatusView statusview;
    @BindView(R.id.banner_photos)
    Banner bannerPhotos;
    @BindView(R.id.ll_photos)
    LinearLayout llPhotos;

    @BindView(R.id.tv_price)
    TextView tvCommentPrice;
    @BindView(R.id.tv_huoDao)
    TextView tvHuoDao;
    @BindView(R.id.tv_old_price)
    TextView tvOldPrice;
    @BindView(R.id.title)
    View title;
    @BindView(R.id.bottom)
    View bottom;
    @BindView(R.id.scroll_view)
    NestedScrollView scrollView;
    @BindView(R.id.containerLayout)
    RelativeLayout containerLayout;

    @BindView(R.id.tvLeft)
    TextView tvLeft;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_stock)
    TextView tvStock;
    /**
     * Not bound by ButterKnife; assigned when showShopCartBottomSheet inflates the sheet layout,
     * which initView already does.
     */
    TextView shopCarTopTip;

    /**
     * Puts the shop, type flag, goods item and ordering person into extras; the commodity list
     * instead goes into the static goodsList, which ends up empty when the argument is null or
     * empty.
     */
    public static Intent buildIntent(Context context, ShopDetail shopDetail,
                                     ArrayList<Goods> allCommodity,
                                     Goods item,
                                     OrderingPersonBean orderingPersonBean,
                                     boolean isRestaurant) {
        Intent intent = new Intent(context, ShopDetailActivity.class);
        intent.putExtra(SHOP_DETAIL, shopDetail);
        intent.putExtra(INTENT_PARAM_MARKET_TYPE, isRestaurant);
        goodsList = new ArrayList<>();
        if (allCommodity != null && allCommodity.size() > 0) {
            goodsList.addAll(allCommodity);
        }
        intent.putExtra(GOODS_ITEM, item);
        intent.putExtra(INTENT_PARAM_ORDERING_PERSON_INFO, orderingPersonBean);
        return intent;
    }

    @BindView(R.id.tvRight)
    TextView tvRightText;
    @BindView(R.id.tvCar)
    TextView tvCar;
    @BindView(R.id.bottomShopCartSheetLayout)
    BottomSheetLayout shopCartLayout;
    @BindView(R.id.tvTip)
    TextView tvTip;
    @BindView(R.id.tvYouHui)
    TextView tvYouHui;
    @BindView(R.id.tvCount)
    TextView tvCount;
    @BindView(R.id.tvBack)
    TextView tvBack;

    /**
     * Sizes views from the screen width and sets text sizes in raw pixels. For example, a 1080 px
     * width gives a 968 px banner (1080 × 0.896296…) and a 112 px title bar (1080 × 56 / 540).
     */
    protected void initView() {
        setContentView(R.layout.activity_shop_detail);
        ButterKnife.bind(this);
        ViewGroup.LayoutParams layoutParams = bannerPhotos.getLayoutParams();
        int width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.width = width;
        layoutParams.height = (int) (width * 0.8962962962962963);
        bannerPhotos.requestLayout();

        tvLeft.setVisibility(View.VISIBLE);
        // mutate() gives this view its own copy of the background drawable, so the red tint does
        // not reach other views that share the same drawable resource.
        tvLeft.getBackground().mutate().setTint(Color.parseColor("#FF1C1C"));

        //商品点击后底部弹框
        shopCartView = showShopCartBottomSheet();

        ViewGroup.LayoutParams params1 = title.getLayoutParams();
        params1.width = width;
        params1.height = (int) (width * 56.0 / 540.0);
        title.setLayoutParams(params1);
        TextView back = title.findViewById(R.id.tvBack);
        back.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);

        ((TextView) bottom.findViewById(R.id.tvTip))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        ((TextView) bottom.findViewById(R.id.tvBack)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        tvCar.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        TextView tvCarCount = bottom.findViewById(R.id.tvCount);
        tvCarCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
        tvRightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 39);
        ((TextView) bottom.findViewById(R.id.tvLeft)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 39);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 39);
        tvCommentPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 39);
        tvHuoDao.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35);
        tvOldPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35);
        tvStock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35);

        ConstraintLayout.LayoutParams tvCarCountParams =
                (ConstraintLayout.LayoutParams) tvCarCount.getLayoutParams();
        // The badge size is 2.1% of the screen height. For example, 1920 px gives 40 px, and
        // corners of 40 >> 1 = 20 make the ends fully round; the same value is used for the
        // badge's circle-constraint distance.
        int radius = (int) (getResources().getDisplayMetrics().heightPixels * 0.021);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius >> 1);
        drawable.setColor(ContextCompat.getColor(this, R.color.color_FF1C1C));
        tvCarCount.setBackground(drawable);
        tvCarCountParams.height = radius;
        tvCarCountParams.circleRadius = radius;
        tvCarCount.setLayoutParams(tvCarCountParams);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen and no-title are requested before super.onCreate and setContentView, because
        // window features must be set before content is added.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        hideNavigation();
        initView();
        initData();
    }

    /**
     * 隐藏底部虚拟栏
     */
    private void hideNavigation() {
        final View decorView = getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                // When the system clears the fullscreen bit, for example after the user summons
                // the bars, the listener applies the same flags again so the screen returns to
                // immersive mode.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }

        });
    }

    /**
     * interval emits 0, 1, 2… each second starting at once; take(121) stops after 121 values and
     * map turns them into 120 down to 0 for the back-button label. After the 0 is shown,
     * onComplete finishes the activity. Ticks run on the io scheduler and the label is updated on
     * the main thread.
     */
    private void initCountDown() {
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(121)
                .map(aLong -> 120 - aLong)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the handle so onPause can stop the timer; each onResume subscribes
                        // again from 120, so leaving and returning resets the count.
                        countDownDisposable = d;
                    }

                    @Override
                    public void onNext(Long l) {
                        tvBack.setText(String.format("(%d)s返回", l));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        finish();
                    }
                });
    }

    /**
     * Records that the sheet was last EXPANDED, so the PEEKED state reached by collapsing from
     * expanded is not treated as a fresh opening.
     */
    private boolean isExpand = false;

    /**
     * Reads the extras and starts the first product request. shopDetail.can_zero_ziti and
     * item.product_id are read right away, so both the SHOP_DETAIL and GOODS_ITEM extras must be
     * present.
     */
    protected void initData() {
        metric = new DisplayMetrics();
        //获取分辨率
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        nf = NumberFormatUtils.getInstance();
        shopDetail = (ShopDetail) getIntent().getSerializableExtra(SHOP_DETAIL);
        isMarketType = getIntent().getBooleanExtra(INTENT_PARAM_MARKET_TYPE, false);
        orderingPersonBean = (OrderingPersonBean) getIntent().getSerializableExtra(INTENT_PARAM_ORDERING_PERSON_INFO);
        canZeroZiti = shopDetail.can_zero_ziti;

        item = (Goods) getIntent().getSerializableExtra(GOODS_ITEM);
        product_id = item.product_id;

        mHandler = new Handler(getMainLooper());

        divider = new DividerListItemDecoration.Builder(this)
                .setHeight(R.dimen.dp_1)
                .setColorResource(R.color.background)
                .build();

        //重试
        statusview.setOnRetryClickListener(view -> {
            if (!Utils.isFastDoubleClick()) {
                requestProduct("client/waimai/shop/product", product_id);
            }
        });
        requestProduct("client/waimai/shop/product", product_id);

    }

    /**
     * The JSON body carries the product id plus the machine and shop ids held statically in Api. A
     * JSONException is only printed, and the body is still sent with whatever keys were added
     * before it.
     */
    private void requestProduct(String url, String productId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("product_id", productId)
                    .put("machine_id", Api.machineId)
                    .put("shop_id", Api.shopId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postUrl(this, url, jsonObject.toString(), false, this);

    }


    /**
     * Every click passes through the fast-double-click guard first. R.id.bottom is bound but falls
     * to the default branch and does nothing.
     */
    @OnClick({R.id.layerBottomCar, R.id.layerBottomBack, R.id.tvLeft, R.id.bottom, R.id.tvRight, R.id.layerBack})
    public void onClick(View view) {
        if (!Utils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.tvLeft:
                    if (detail == null) {
                        break;
                    }
                    // Counts what is already in the cart under the key product_id + ":0". The add
                    // is refused when stock cannot cover one more; for example, with sale_sku 3
                    // and num 3, 3 < 4 shows the out-of-stock toast.
                    int num = SaveCommodityUtils.getGoodsNum(detail.shop_id, detail.product_id + ":" + 0);
                    if (detail.sale_sku < num + 1) {
                        ToastUtil.show("库存不足");
                        return;
                    }
                    // Adds the item with an empty spec string for the current ordering person; the
                    // totals are refreshed only when addCommodity reports true.
                    boolean flag = SaveCommodityUtils.addCommodity(item, "", detail.title,
                            orderingPersonBean.getOrderingPersonId());
                    if (flag){
                        updateCommodity();
                    }
                    break;
                case R.id.tvRight:
                    // The adapter is filled by updateCommodity, so an empty cart list means
                    // nothing has been chosen and confirmation is refused.
                    if (shopCarListAdapter != null && shopCarListAdapter.getItemCount() > 0) {
                        startActivity(ConfirmOrderActivity.Companion.buildIntent(this, shopDetail));
                    } else {
                        ToastUtil.show("请先选择商品");
                    }
                    break;
                case R.id.layerBottomCar:
                    showShopCart();
                    break;
                case R.id.layerBack:
                case R.id.layerBottomBack:
                    closeActivity();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes cart figures after returning from other screens such as order confirmation,
        // but only once detail is loaded, because updateCommodity reads its shop_id and
        // product_id.
        if (detail != null) {
            updateCommodity();
        }
        initCountDown();
    }

    @Override
    protected void onPause() {
        // Stops the countdown so it cannot finish the activity while the screen is in the
        // background.
        super.onPause();
        if (countDownDisposable != null) {
            countDownDisposable.dispose();
        }
    }

    /**
     * 显示购物车底部的dialog
     */
    private void showShopCart() {

        if (shopCarListener == null) {
            shopCarListener = state -> {

                if (state == BottomSheetLayout.State.HIDDEN) {

                    isShowShopCart = false;

                } else if (state == BottomSheetLayout.State.PEEKED) {

                    if (!isExpand) {
                        isShowShopCart = true;
                    }

                    isExpand = false;

                } else if (state == BottomSheetLayout.State.EXPANDED) {

                    isExpand = true;

                }

            };
        }

        if (shopCartView == null) {
            shopCartView = showShopCartBottomSheet();
        }

        // A second tap on the cart button closes an open sheet instead of opening it again.
        if (shopCartLayout.isSheetShowing()) {

            shopCartLayout.dismissSheet();

        } else {
            // An empty or not-yet-loaded cart opens nothing.
            if (allCommodity != null && allCommodity.size() != 0) {
                shopCartLayout.showWithSheetView(shopCartView);
                shopCartLayout.addOnSheetStateChangeListener(shopCarListener);
            }
        }

        // The sheet's own tip shows only when it has text, while the bottom bar's tip is hidden
        // because the sheet covers that role.
        StringBuilder sp = new StringBuilder();

        sp.append(shopCarTopTip.getText().toString());

        if (TextUtils.isEmpty(sp.toString())) {
            shopCarTopTip.setVisibility(View.GONE);
        } else {
            shopCarTopTip.setVisibility(View.VISIBLE);
        }

        tvTip.setVisibility(View.GONE);

        // Registered only once. When the sheet is dismissed, the bottom tip comes back if
        // updateCommodity left text in it.
        if (shopCarDismissedListener == null) {
            shopCarDismissedListener = layout -> {
                StringBuilder sp1 = new StringBuilder();

                sp1.append(tvTip.getText().toString());


                if (TextUtils.isEmpty(sp1.toString())) {
                    tvTip.setVisibility(View.GONE);
                } else {
                    tvTip.setVisibility(View.VISIBLE);
                }
            };
            shopCartLayout.addOnSheetDismissedListener(shopCarDismissedListener);
        }
    }

    /**
     * Inflates the cart sheet with the decor view supplying layout params but not attaching it,
     * wires the list and styles the tip. The tip height is 7.7% of the width, for example 1080 →
     * 83 px. GradientDrawable radii come in x,y pairs ordered top-left, top-right, bottom-right,
     * bottom-left, so only the top corners are rounded, by half the height.
     */
    private View showShopCartBottomSheet() {
        View shopCartView = LayoutInflater.from(this)
                .inflate(R.layout.layout_shopcart_sheet, (ViewGroup) getWindow().getDecorView(), false);
        rvSelected = shopCartView.findViewById(R.id.selectRecyclerView);
        rvSelected.setLayoutManager(new LinearLayoutManager(this));
        shopCarTopTip = shopCartView.findViewById(R.id.tv_bottom_tip);
        shopCarTopTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        // Built with a fresh OrderingPersonBean and whatever allCommodity holds at that moment;
        // updateCommodity later clears the list and refills it.
        shopCarListAdapter = new ShopCarListAdapter(this, new OrderingPersonBean());
        shopCarListAdapter.addData(allCommodity);
        double height = getResources().getDisplayMetrics().widthPixels * 0.077;
        shopCarTopTip.getLayoutParams().height = (int) height;
        float[] radius = {
                (float) (height / 2.0),
                (float) (height / 2.0),
                (float) (height / 2.0),
                (float) (height / 2.0),
                0.0f,
                0.0f,
                0.0f,
                0.0f};
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(this, R.color.color_F8F8F8));
        drawable.setCornerRadii(radius);
        GradientDrawable drawable1 = new GradientDrawable();
        drawable1.setColor(ContextCompat.getColor(this, R.color.color_FFFAD8));
        drawable1.setCornerRadii(radius);
        shopCartView.setBackground(drawable);
        shopCarTopTip.setBackground(drawable1);

        // Quantity changes made inside the sheet call back here, so totals, the badge and the tips
        // are recomputed.
        shopCarListAdapter.setRefreshListener(v -> {
            updateCommodity();
        });

        rvSelected.setAdapter(shopCarListAdapter);

        return shopCartView;
    }


    @Override
    public void onSuccess(String url, String json) {
        try {
            productDetail = new Gson().fromJson(json, Response_WaiMai_ShopDetail.class);
            // An error code of "0" means success; any other code shows the error view with its
            // retry.
            if (productDetail.error.equals("0")) {
                detail = productDetail.data.detail;
                tvHuoDao.setText("货道：" + detail.huodao);
                tvOldPrice.setText(detail.disclabel);
                llPhotos.removeAllViews();
                List<String> photosDetail = detail.photos_detail;
                if (photosDetail != null && !photosDetail.isEmpty()) {
                    for (String photo : photosDetail) {
                        llPhotos.addView(getImageView(photo));
                    }
                }

                phone = detail.phone;
                tvTitle.setText(detail.title);
                tvCommentPrice.setText(getFomatPrice(detail.price));
                SpannableString spannableString = new SpannableString(CommonUtilsKt.moneyFormat(detail.oldprice));
                StrikethroughSpan span = new StrikethroughSpan();
                // Strikes through the whole old price; the next lines show it only when the old
                // price is higher than the current one.
                spannableString.setSpan(span, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvOldPrice.setText(spannableString);
                boolean flag = CommonUtilsKt.toDoubleValue(detail.oldprice) > CommonUtilsKt.toDoubleValue(detail.price);
                tvOldPrice.setVisibility(flag ? View.VISIBLE : View.GONE);
                tvStock.setText("库存：" + detail.sale_sku);
                ArrayList<String> photos = detail.photos;
                if (photos != null && photos.size() > 0) {
                    // Keeps only the first six banner photos by rewriting detail.photos in place.
                    if (photos.size() > 6) {  //太长了，截取前六张
                        ArrayList<String> tempUrl = new ArrayList<>();
                        for (int i = 0; i < 6; i++) {
                            String url1 = photos.get(i);
                            tempUrl.add(url1);
                        }
                        photos.clear();
                        photos.addAll(tempUrl);
                    }
                    bannerPhotos.setAdapter(new BannerImageAdapter<String>(photos) {
                        @Override
                        public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                            Glide.with(holder.itemView)
                                    .load(data)
                                    .into(holder.imageView);
                        }
                    });
                    bannerPhotos.setIndicator(new RectangleIndicator(this), true);
                    bannerPhotos.start();
                }
                // Runs only after detail is set, because updateCommodity reads detail's fields.
                updateCommodity();
                statusview.showContent();
            } else {
                statusview.showError();
            }
        } catch (Exception e) {
            // Any exception while parsing or binding, such as a missing field or a non-numeric
            // price in getFomatPrice, is reported to Bugly, closes the screen and shows the error
            // toast.
            CrashReport.postCatchedException(e);
            finish();
            ToastUtil.show(R.string.接口异常);
            statusview.showError();
            e.printStackTrace();
        }
    }

    @Override
    public void onBeforeAnimate() {

    }

    /**
     * Each detail photo goes into its own card with 16 dp corners; FIT_START with a wrap-content
     * height aligns the image to the top-left of its full-width box.
     */
    private View getImageView(String url) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        CardView cardView = new CardView(this);
        cardView.setRadius(CommonUtilsKt.dp2px(16, ShopDetailActivity.this));
        cardView.setLayoutParams(params);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        imageView.setLayoutParams(params1);
        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(imageView);
        cardView.addView(imageView);
        return cardView;
    }

    /**
     * Formats the price with the shared NumberFormat and shrinks only the first character to 28
     * dp. Double.parseDouble throws on non-numeric input, which onSuccess's catch handles.
     */
    private SpannableString getFomatPrice(String price) {
        NumberFormat nf = NumberFormatUtils.getInstance();
        SpannableString ss7 = new SpannableString(nf.format(Double.parseDouble(price)));
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(28, true);
        //左上角的￥  符号
        ss7.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss7;
    }


    @Override
    public void onErrorAnimate() {
        // A failed request leaves the error view up, and its retry button sends the request again.
        statusview.showError();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Back first closes an open cart sheet; only a press made while no sheet is showing finishes
     * the activity.
     */
    private void closeActivity() {
        if (shopCartLayout != null && shopCartLayout.isSheetShowing()) {
            shopCartLayout.dismissSheet();
        } else {
            finish();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        goodsList = null;
        if (countDownDisposable != null) {
            countDownDisposable.dispose();
        }
    }

    /**
     * The cart total subtracts the discount, and the difference from the original price becomes
     * the savings text. For example, total 30, discount 5 and original 32 give totalAmount 25 and
     * "共减" followed by 7 formatted, with its first character at 26 dp. The badge shows the sum of
     * all commodity counts and hides at 0.
     */
    private void updateCommodity() {
        CommonUtilsKt.toIntValue(detail.quota);
        ShopCarOperator.getInstance().getShopCarInfo(shopDetail, orderingPersonBean, shopCarInfo -> {
            totalAmount = shopCarInfo.getShopCarTotalAmount() - shopCarInfo.getDiscountAmount();
            // This local shadows the field of the same name; the field gets the same value further
            // down.
            double originTotalPrice = shopCarInfo.getOriginTotalPrice();
            comCount = shopCarInfo.getShopCarComodityCount();
            pagePrice = shopCarInfo.getShopCarTotalPackagePrice();

            //更新所有商品
            allCommodity = shopCarInfo.getShopCarCommodities();
            int count = 0;
            if (allCommodity != null) {
                for (Commodity commodity : allCommodity) {
                    count += commodity.getCount();
                }
            }
            if (count > 0) {
                tvCount.setVisibility(View.VISIBLE);
                tvCount.setText(count + "");
            } else {
                tvCount.setVisibility(View.GONE);
            }
            SpannableStringBuilder bottomTip = shopCarInfo.getBottomTip(ShopDetailActivity.this, new OnShopCarInfoChangeListener() {
                @Override
                public void updateCouData(double discountAmount) {

                }

                @Override
                public void showCouYiCou(boolean show) {

                }
            });
            tvTip.setText(bottomTip);
            shopCarTopTip.setText(bottomTip);

            if (originTotalPrice > totalAmount) {
                SpannableString youhui = new SpannableString(
                        CommonUtilsKt.moneyFormat(originTotalPrice - totalAmount)
                );
                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(26, true);
                youhui.setSpan(absoluteSizeSpan, 0, 1,
                        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvYouHui.setText(TextUtils.concat("共减", youhui));
            } else {
                tvYouHui.setText(null);
            }

            // The bottom tip shows only while the sheet is hidden and the tip has text; the
            // sheet's top tip follows the opposite rule, so at most one of them is visible.
            if (shopCartLayout.getState() == BottomSheetLayout.State.HIDDEN
                    && !TextUtils.isEmpty(tvTip.getText().toString())) {
                tvTip.setVisibility(View.VISIBLE);
            } else {
                tvTip.setVisibility(View.GONE);
            }
            if (shopCarTopTip != null) {
                if (shopCartLayout.getState() == BottomSheetLayout.State.HIDDEN
                        || TextUtils.isEmpty(shopCarTopTip.getText().toString())) {
                    shopCarTopTip.setVisibility(View.GONE);
                } else {
                    shopCarTopTip.setVisibility(View.VISIBLE);
                }
            }
            //获取当前商品的数量
            countById = SaveCommodityUtils.getTotalGoodNum(detail.shop_id, detail.product_id, orderingPersonBean.getOrderingPersonId());


            discountAmount = shopCarInfo.getDiscountAmount();
            this.originTotalPrice = shopCarInfo.getOriginTotalPrice();

            // Reloads the sheet list from the fresh cart so it stays in step with the totals shown
            // above.
            if (shopCarListAdapter != null) {
                shopCarListAdapter.clearData();
                shopCarListAdapter.addData(allCommodity);
                shopCarListAdapter.notifyDataSetChanged();
            }
        });
    }
}
