/*
 * Shows a coin store popup with one row per purchasable coin bundle. The constructor runs initGUI,
 * which hides the view, sets the title and routes the close button to the listener. It then runs
 * initCoinsBundleGUI, which works out row and buy-button sizes from the popup title height and
 * places a height-capped scrolling list in the popup. updateCoinsBundleGUI later adds one
 * CoinsViewHolder row for each bundle SKU that has both store details and settings data. Each
 * row's buy button hands that row's QkCoinsData to the listener. Rows read the size fields set in
 * initCoinsBundleGUI, so that method must run before any row is built.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.billing.SkuDetails;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class CoinsStoreView extends LifelinePopupAndCoinsView {
    /**
     * Receives bundle clicks and close clicks. It is used from initGUI and from the shared buy
     * listener.
     */
    private final CoinsStoreListener coinsStoreListener;

    private LinearLayout coinsList;
    /**
     * These sizes are set once in initCoinsBundleGUI and then read by every CoinsViewHolder and by
     * updateCoinsBundleGUI.
     */
    private int rowHeight;
    private int rowWidth;
    private int buyHeight;
    private int buyWidth;
    private int bottomPadding;

    public interface CoinsStoreListener{
        public void coinsStorePackageClicked(QkCoinsData coinsData);
        public void coinsStoreCloseClicked();
    }

    public CoinsStoreView(Context context, int screenWidth, int screenHeight, CoinsStoreListener coinsStoreListener) {
        super(context, screenWidth);
        this.coinsStoreListener = coinsStoreListener;
        initGUI();
        initCoinsBundleGUI(screenHeight);
    }

    public void initCoinsBundleGUI(int screenHeight){

        ScrollView scrollView = new ScrollView(getContext());

        // Rows are 1.35 times the popup title height. For example, a title height of 100 gives
        // rows of 135, a bottom padding of 33 (from 33.75) and a buy button 100 high.
        rowHeight = (int) (lifelinePopupView.popupTitleHeight * 1.35f);
        rowWidth = lifelinePopupView.popupWidth;

        buyHeight =lifelinePopupView.popupTitleHeight;
        buyWidth = (int) (buyHeight * FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_buy_button));

        bottomPadding = (int) (rowHeight * 0.25f);

        // Five rows only sets the height cap. The number of rows actually listed depends on the
        // bundles found in updateCoinsBundleGUI.
        int numRows = 5;


        int maxHeight = numRows * rowHeight + bottomPadding;
        // With rows of 135 and padding of 33, the list wants 5*135+33 = 708. On a 1000-high screen
        // it is capped at 700, and the extra content scrolls.
        maxHeight = Math.min((int) (screenHeight * 0.7f),maxHeight);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        params.width = lifelinePopupView.popupWidth;
        params.height = maxHeight;
        // mutate() lets the corner change apply only to this drawable instance, not to others
        // sharing its state. The radii come in pairs (top-left, top-right, bottom-right,
        // bottom-left), so the top is square and the bottom corners are rounded.
        GradientDrawable clip = (GradientDrawable) lifelinePopupView.popupBackground.mutate();
        clip.setCornerRadii(new float[]{0,0,0,0,10,10,10,10});
        scrollView.setBackgroundDrawable(clip);

        coinsList = new LinearLayout(getContext());
        coinsList.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams paramsList = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        scrollView.addView(coinsList, paramsList);
        lifelinePopupView.addDescriptionView(scrollView);
    }

    /**
     * One listener is shared by all rows. The clicked buy view's parent's parent must be the
     * CoinsViewHolder, so the cast only works while buy sits exactly two levels below the row in
     * its inflated layout.
     */
    final OnClickListener onBuyClickListener = new OnClickListener() {
        public void onClick(View v) {
            CoinsViewHolder coinsViewHolder = (CoinsViewHolder) ((View) v.getParent()).getParent();
            coinsStoreListener.coinsStorePackageClicked(coinsViewHolder.qkCoinsData);
        }
    };

    public void initGUI() {

        // The store starts hidden, and showing it is left to the code that owns this view.
        setVisibility(GONE);
        lifelinePopupView.setPopupTitle(getResources().getString(R.string.lifeline_store_title));

        lifelinePopupView.popupCloseButton.setOnClickListener((new OnClickListener() {
            public void onClick(View v) {
                coinsStoreListener.coinsStoreCloseClicked();
            }
        }));
    }

    /**
     * Walks QkIapHelper.COINS_BUNDLE_SKUS in order and appends a row to whatever coinsList already
     * holds. A SKU is skipped when there is no store inventory, when the inventory lacks its
     * details, or when the settings return no bundle data for it.
     */
    public void updateCoinsBundleGUI(QkIapHelper iapHelper, QkSettingsHelper settingsHelper){

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        params.width = rowWidth;
        params.height = rowHeight;
        CoinsViewHolder lastAddedView = null;
        for(String sku : QkIapHelper.COINS_BUNDLE_SKUS){

            if(iapHelper.iabInventory!=null && iapHelper.iabInventory.hasDetails(sku)){
                SkuDetails skuDetails = iapHelper.iabInventory.getSkuDetails(sku);
                QkCoinsData qkCoinsData = settingsHelper.getCoinBundleDetails(sku);
                if(qkCoinsData!=null){
                    // Merges the store's SKU details into the settings bundle data before the row
                    // renders it.
                    qkCoinsData.setData(skuDetails);
                    lastAddedView = new CoinsViewHolder(getContext());
                    lastAddedView.render(qkCoinsData);
                    coinsList.addView(lastAddedView, params);
                }
            }
        }

        // Only the last added row gets extra height and bottom padding. With rows of 135 and
        // padding of 33, that row is 168 high and leaves space above the list's rounded bottom. If
        // no bundle qualified, nothing is added.
        if(lastAddedView!=null){
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            params2.width = rowWidth;
            params2.height = rowHeight + bottomPadding;
            ViewHelper.setPaddingCompat(lastAddedView, 0, 0, 0, bottomPadding);
            lastAddedView.setLayoutParams(params2);
        }
    }

    /**
     * One store row. As an inner class it reads the outer view's size fields and the shared buy
     * listener.
     */
    public class CoinsViewHolder extends RelativeLayout{

        private RelativeLayout buy;
        private ImageView image;
        private FeoAutoFitTextView2 coins;
        private FeoAutoFitTextView2 cost;
        private QkCoinsData qkCoinsData;
        private RelativeLayout banner;
        private FeoAutoFitTextView2 bannerText;


        public CoinsViewHolder(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.lifeline_store_item, this,true);
            image = (ImageView)findViewById(R.id.imageCoins);
            coins = (FeoAutoFitTextView2)findViewById(R.id.coins);
            cost = (FeoAutoFitTextView2)findViewById(R.id.cost);
            buy = (RelativeLayout)findViewById(R.id.buy);
            banner = (RelativeLayout)findViewById(R.id.banner);
            bannerText = (FeoAutoFitTextView2)findViewById(R.id.bannerText);

            // Coin and cost text may be at most about 36% of the buy height. A buy height of 100
            // gives a maximum size of 36.
            int maxSize = (int) (buyHeight * 0.36363637f);

            coins.setMaxSize(maxSize);
            cost.setMaxSize(maxSize);

            coins.setMaxLines(1);
            cost.setMaxLines(1);

            bannerText.setMaxLines(2);

            FeoGraphicsHelper.addStoreCoinTextStyle(coins);
            FeoGraphicsHelper.addStoreCoinTextStyle(cost);

            FeoGraphicsHelper.addMiguelStyle1(bannerText);

            bannerText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
            coins.setTypeface(FeoGraphicsHelper.getBoldFont(context));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buy.getLayoutParams();
            params.height = buyHeight;
            params.width = buyWidth;
            buy.setLayoutParams(params);

            // The coin image starts 32% of the way across the row and is as tall as the row. Its
            // width uses the coins_1 aspect ratio for every bundle image.
            float imageLeftMargin = rowWidth * 0.32f;
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params2.height = rowHeight;
            params2.width = (int) (params2.height * FeoGraphicsHelper.getAspectRatio(context,R.drawable.coins_1));
            ViewHelper.setMarginCompat(context, params2, (int)imageLeftMargin, 0, 0, 0);

            image.setLayoutParams(params2);

            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) banner.getLayoutParams();
            params4.height = buyHeight;
            params4.width = (int) (params4.height * FeoGraphicsHelper.getAspectRatio(context,R.drawable.ribbon));
            // The ribbon's left edge is placed at the horizontal middle of the coin image. For a
            // 600-wide row and a 135-wide image, that is 192 + 67.5, giving 259.
            ViewHelper.setMarginCompat(context, params4, (int)(imageLeftMargin + params2.width/2f), 0, 0, 0);
            banner.setLayoutParams(params4);

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) coins.getLayoutParams();
            params3.height = buyHeight;
            // The coin count takes about 23% of the buy width and the cost about 45%. Each gets
            // 10% of its own width as side padding.
            params3.width = (int) (buyWidth * 0.23041475f);
            coins.setLayoutParams(params3);
            coins.setGravity(Gravity.CENTER);
            int coinsPadding = (int) ( params3.width * 0.1f);
            ViewHelper.setPaddingCompat(coins, coinsPadding, 0, coinsPadding, 0);

            RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) cost.getLayoutParams();
            params5.height = buyHeight;
            params5.width = (int) (buyWidth * 0.44930875f);
            cost.setLayoutParams(params5);
            cost.setGravity(Gravity.CENTER);
            int costPadding = (int) ( params5.width * 0.1f);
            ViewHelper.setPaddingCompat(cost, costPadding, 0, costPadding, 0);

            // The library ViewHelper is named in full because the app has its own ViewHelper class
            // imported. It turns the banner text 58 degrees counter-clockwise to run along the
            // ribbon.
            com.nineoldandroids.view.ViewHelper.setRotation(bannerText, -58);

            int bannerPaddingTopAndBottom = (int) (params4.height * 0.23913044f);
            int bannerPaddingLeftAndRight = (int) (params4.width * 0.22f);

            ViewHelper.setPaddingCompat(banner, bannerPaddingLeftAndRight, bannerPaddingTopAndBottom, bannerPaddingLeftAndRight, bannerPaddingTopAndBottom);
        }

        /**
         * Keeps the data so the buy listener can read it back. Any SKU other than coins_bundle_1
         * to coins_bundle_4 falls back to the coins_5 image.
         */
        private void render(QkCoinsData qkCoinsData){
            this.qkCoinsData = qkCoinsData;
            coins.setText(qkCoinsData.coinsStr);
            cost.setText(qkCoinsData.cost);
            int resouce = R.drawable.coins_5;
            if(qkCoinsData.sku.equals("coins_bundle_1")){
                resouce = R.drawable.coins_1;
            }
            else if(qkCoinsData.sku.equals("coins_bundle_2")){
                resouce = R.drawable.coins_2;
            }
            else if(qkCoinsData.sku.equals("coins_bundle_3")){
                resouce = R.drawable.coins_3;
            }
            else if(qkCoinsData.sku.equals("coins_bundle_4")){
                resouce = R.drawable.coins_4;
            }

            // The ribbon is shown only for non-empty banner text. bannerColor must then be a
            // string that Color.parseColor accepts, or the call throws.
            if(qkCoinsData.bannerText!=null && !qkCoinsData.bannerText.isEmpty()){
                banner.setVisibility(VISIBLE);
                bannerText.setText(qkCoinsData.bannerText);
                banner.setBackgroundDrawable(FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.ribbon_alpha, R.drawable.ribbon, Color.parseColor(qkCoinsData.bannerColor)));
            }
            else{
                banner.setVisibility(GONE);
            }


            image.setImageResource(resouce);
            buy.setClickable(true);
            buy.setOnClickListener(onBuyClickListener);
        }
    }
}
