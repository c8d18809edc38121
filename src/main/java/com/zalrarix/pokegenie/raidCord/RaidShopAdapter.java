/*
 * Drives a paged RecyclerView of raid subscription offers, with one page per tier: position 0
 * inflates the VIP layout, position 1 the ultra layout, and every other position the master
 * layout. Because getItemViewType returns the position, onCreateViewHolder builds each page once.
 * It applies the constructor's size and icon settings, renders the price and the inline icons, and
 * wires every tap to the RaidShopCallback. On each bind, onBindViewHolder reads the signed-in user
 * from SignInManager and decides whether the page shows a coloured status line or a subscribe,
 * upgrade or downgrade button. Pages map to pro levels 3, 2 and 1, while callback calls use tier
 * ids 1, 2 and 3 in page order.
 */
package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.PokeGenieUser;
import com.zalrarix.pokegenie.signIn.SignInManager;

import java.text.DateFormat;

/**
 * Holds only configuration fixed at construction and caches no user or price data. Each bind
 * rereads the signed-in user, and each newly created page asks the callback for its price.
 */
public class RaidShopAdapter extends RecyclerView.Adapter<RaidShopAdapter.InsturctionViewHolder> {

    /**
     * Source of the strings, colours, drawables and resources for every view built or bound here;
     * it is also handed to each holder.
     */
    private Context mContext = null;

    private LayoutInflater inflater;
    /**
     * Number of pages reported to RecyclerView. The default of 3 is always replaced by the
     * constructor argument.
     */
    private int numPages = 3;
    /**
     * Receives the price requests and every tap on the pages. getVipPrice and
     * weatherBoostInfoPressed check it for null. The ultra and master branches and all button
     * listeners call it directly, so those pages need a non-null callback.
     */
    private RaidShopCallback callback;
    /**
     * Layout density. 0 keeps the XML sizes, 1 shrinks text and spacing a little, and 2 shrinks
     * them the most. Any other value, such as a negative one, behaves like 0 because only 1 and 2
     * are tested.
     */
    private int viewSize = 0;
    /**
     * Icon mode shared by all three layouts. Mode 1 hides icon_image and shows its padding view.
     * Modes 2 and 3 resize the icon to 60 dp and 50 dp, and modes 4 or more resize it to 40 dp.
     * Mode 0 or a negative mode shows the icon at its XML size.
     */
    private int iconImageState = 0;

    /**
     * Stores the settings that are read later when views are created. The view size index is
     * clamped from above only, so 5 becomes 2. The icon index and page count are stored exactly as
     * given.
     */
    public RaidShopAdapter(Context context, int pages, RaidShopCallback callback, int viewSizeIndex,
                           int iconImageVisibleIndex){

        inflater = LayoutInflater.from(context);

        this.mContext = context;

        this.iconImageState = iconImageVisibleIndex;

        if(viewSizeIndex > 2){
            this.viewSize = 2;
        }
        else {
            this.viewSize = viewSizeIndex;
        }

        this.numPages = pages;

        this.callback = callback;

    }

    /**
     * RecyclerView shows exactly numPages pages. Positions past 2 still get a view through the
     * master branch of onCreateViewHolder, but onBindViewHolder then compares them against pro
     * level 0.
     */
    @Override
    public int getItemCount() {
        return numPages;
    }

    /**
     * Returning the position gives each page its own view type, so a holder built for one tier is
     * never recycled into another tier's page. onCreateViewHolder relies on this: its viewType
     * argument is the page index, so the listeners and tier ids it wires up stay valid for the
     * whole life of the holder.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Price label for the VIP page, requested from the callback with tier id 1. Returns an empty
     * string when no callback is set.
     */
    public String getVipPrice(){
        if(callback != null){
            return callback.getPurchasePrice(1);
        }
        else {
            return "";
        }
    }

    /**
     * Runs on every bind and only toggles the status text and the action button; the rest of the
     * page is fixed in onCreateViewHolder. It resolves the page's pro level, chooses at most one
     * status message in priority order, and shows the button only when no message applies.
     */
    @Override
    public void onBindViewHolder(InsturctionViewHolder holder, final int position) {

        // Looked up on every bind rather than cached in the holder. Both ids are also looked up in
        // each layout branch of onCreateViewHolder.
        final Button subButton = (Button) holder.layout.findViewById(R.id.sub_button);
        final TextView subText = (TextView) holder.layout.findViewById(R.id.sub_text);

        PokeGenieUser user = SignInManager.manager().signedInUser;
        // With no signed-in user nothing is changed, so the two views keep whatever visibility
        // they had from the XML or from an earlier bind of the same holder.
        if(user == null){
            return;
        }

        // The level the user holds now, on the same 1 to 3 scale that the page levels use below.
        int proLevelActive = user.raidProSubLevel();

        // The level the subscription continues at. It stays 0 unless proActive is positive, and
        // that 0 is what later selects the plain Subscribe label.
        int proLevelNext = 0;
        if(user.proActive > 0) {
            proLevelNext = user.raidProNext;
        }

        // page 0 is vip (3), page 1 is ultra (2), page 2 is master (1)
        int confirmProLevel = 0;
        // Maps the page index to a pro level, as the comment above states. Any position beyond 2
        // keeps 0.
        if(position == 0){
            confirmProLevel = 3;
        }
        else if(position == 1){
            confirmProLevel = 2;
        }
        else if(position == 2){
            confirmProLevel = 1;
        }

        // True only when the user holds level 1, on any page, or holds level 2 and this is the
        // level 3 page. Example: active 2 with next 1, viewed on the master page (1), gives false.
        // The switch message is skipped there and the master purchase check runs instead.
        boolean willChangeLevel = false;
        if(proLevelActive == 1 || (proLevelActive == 2 && confirmProLevel == 3)){
            willChangeLevel = true;
        }

        // A null displayText means no status message, and that is what makes the button visible
        // further down. displayColor is only read when a message has been chosen.
        String displayText = null;
        int displayColor = 0;
        // The chain takes the first match, so its order sets the priority: the held level, then a
        // pending switch, then the guest restriction, then the per-tier checks. Example: a guest
        // user viewing the page of their own active level still sees the green active message.
        if(proLevelActive == confirmProLevel){
            // same level
            displayText = mContext.getString(R.string.subscription_active);
            displayColor = GFun.getColorC(R.color.md_green_300, mContext);
        }
        else if(proLevelNext != proLevelActive && proLevelNext > 0 && willChangeLevel) {
            // subscription switches to another level at expiration
            String expirationDate = "";
            // The expiry uses the default locale's medium date and short time style. A missing
            // expiry leaves the date blank in the message.
            if(user.raidProExpireTime != null){
                expirationDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(user.raidProExpireTime);
            }
            String levelName = "";
            // The name comes from raidProNext, the same value proLevelNext holds here: this branch
            // requires proLevelNext > 0, which happens only when proActive is positive. A value
            // outside 1 to 3 leaves the name blank.
            if(user.raidProNext == 3){
                levelName = mContext.getString(R.string.raid_vip);
            }
            else if(user.raidProNext == 2){
                levelName = mContext.getString(R.string.raid_ultra);
            }
            else if(user.raidProNext == 1){
                levelName = mContext.getString(R.string.raid_master);
            }

            // The resource is used as a format string that takes the level name first and the date
            // second. Example: a user at level 1 whose next level is 2 sees the ultra name and the
            // formatted expiry on the ultra and VIP pages.
            displayText = String.format(mContext.getString(R.string.subscription_will_change), levelName, expirationDate);
            displayColor = GFun.getColorC(R.color.md_green_300, mContext);
        }
        else if(user.hasGuestDebuff()){
            // guest account restriction
            displayText = mContext.getString(R.string.guest_debuff_clear_purchase);
            displayColor = GFun.getColorC(R.color.md_red_400, mContext);
        }
        else if(confirmProLevel == 1){
            // check purchase level requirement
            if(!user.canPurchaseRaidMaster()){
                // Reached only on the master page when no earlier case matched. If the user may
                // buy master, the message stays null and the button shows. Otherwise the message
                // names the level from GFun.raidMasterPurchaseLevel.
                displayText = String.format(mContext.getString(R.string.raid_master_bonus_6), GFun.raidMasterPurchaseLevel);
                displayColor = GFun.getColorC(R.color.md_red_400, mContext);
            }
        }
        else if(confirmProLevel == 2){
            // check weekly pass and purchase level requirement
            if(user.raidPassIsActive()){
                // An active raid pass is checked before the ultra purchase-level check. A user
                // with an active pass therefore sees the green pass message even when
                // canPurchaseRaidUltra would return false.
                displayText = mContext.getString(R.string.raid_ultra_weekly_pass_active);
                displayColor = GFun.getColorC(R.color.md_green_300, mContext);
            }
            else if(!user.canPurchaseRaidUltra()){
                displayText = String.format(mContext.getString(R.string.raid_ultra_bonus_6), GFun.raidUltraPurchaseLevel);
                displayColor = GFun.getColorC(R.color.md_red_400, mContext);
            }
        }
        else if(confirmProLevel == 3){
            // vip level
            if(user.raidPassIsActive()){
                // The VIP page has no purchase-level check. Only an active raid pass hides its
                // button, and it reuses the ultra page's pass message.
                displayText = mContext.getString(R.string.raid_ultra_weekly_pass_active);
                displayColor = GFun.getColorC(R.color.md_green_300, mContext);
            }
        }

        // After this block exactly one of the two views is visible: the message replaces the
        // button, or the button replaces the message.
        if(displayText != null){
            subText.setText(displayText);
            subText.setTextColor(displayColor);
            subButton.setVisibility(View.GONE);
            subText.setVisibility(View.VISIBLE);
        }
        else {
            subButton.setVisibility(View.VISIBLE);
            subText.setVisibility(View.GONE);
            // Button label rules: no next level gives Subscribe, a next level above this page's
            // level gives Upgrade, and an equal or lower one gives Downgrade in the red style.
            // Example: next 2 shows Upgrade on the master page (1) and Downgrade on the VIP page
            // (3).
            if(proLevelNext <= 0){
                // not subscribed, show subscribe button
                subButton.setText(mContext.getString(R.string.subscribe));
                subButton.setBackground(mContext.getDrawable(R.drawable.button_style_green));
            }
            else if(proLevelNext > confirmProLevel){
                // active show upgrade button
                subButton.setText(mContext.getString(R.string.upgrade));
                subButton.setBackground(mContext.getDrawable(R.drawable.button_style_green));
            }
            else {
                // active show downgrade button
                subButton.setText(mContext.getString(R.string.downgrade));
                subButton.setBackground(mContext.getDrawable(R.drawable.button_style_red));
            }
        }
    }

    /**
     * Builds a whole page per view type, so all per-tier content is set here once: the optional
     * icon and density resizing, the price line, the inline icons in the bonus lines, the dot
     * margins that depend on line wrapping, and the click listeners. The three branches follow the
     * same order. viewType 0 is VIP, 1 is ultra, and any other value is master.
     */
    @Override
    public InsturctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate XML layout
        View layout = null;
        // VIP page: tier id 1 for every callback call and pro level 3 in onBindViewHolder.
        if(viewType == 0){
            layout = inflater.inflate(R.layout.raid_vip_layout, parent, false);
            final ImageView iconImage = (ImageView) layout.findViewById(R.id.icon_image);
            final View iconImagePadding = (View) layout.findViewById(R.id.icon_image_padding);

            // Mode 1 swaps the icon for its padding view; every other mode keeps the icon visible.
            if(iconImageState == 1){
                iconImage.setVisibility(View.GONE);
                iconImagePadding.setVisibility(View.VISIBLE);
            }
            else  {
                iconImage.setVisibility(View.VISIBLE);
                iconImagePadding.setVisibility(View.GONE);
            }

            // Modes 2 and 3 use 60 dp and 50 dp icons with 8 dp above and 10 dp below. Modes 4 and
            // higher keep the 40 dp, 7 dp and 9 dp defaults. Width and height are set to the same
            // value, so the icon box stays square.
            if(iconImageState >= 2) {

                int paddingDp = 7;
                int sizeDp = 40;
                int paddingBottomDp = 9;
                if (iconImageState == 2) {
                    paddingDp = 8;
                    sizeDp = 60;
                    paddingBottomDp = 10;
                } else if (iconImageState == 3) {
                    paddingDp = 8;
                    sizeDp = 50;
                    paddingBottomDp = 10;
                }

                LinearLayout.LayoutParams iconImageParams = (LinearLayout.LayoutParams) iconImage.getLayoutParams();
                iconImageParams.width = GFun.dp2px(mContext.getResources(), sizeDp);
                iconImageParams.height = GFun.dp2px(mContext.getResources(), sizeDp);
                iconImageParams.setMargins(0, GFun.dp2px(mContext.getResources(), paddingDp), 0, GFun.dp2px(mContext.getResources(), paddingBottomDp));
                iconImage.setLayoutParams(iconImageParams);
            }


            // Top margins for the bullet dots: margin1Dp for a wrapped line and margin2Dp for a
            // single line. They are declared outside the density block because the posted
            // runnables below need them even at density 0, where these defaults stay.
            int margin1Dp = 9;
            int margin2Dp = 14;

            // Density 1 and 2 shrink the text, spacing and button; at density 0 the XML values
            // stay. This block runs before the inline icons are built, so the getLineHeight calls
            // there already reflect the smaller text.
            if (viewSize == 1 || viewSize == 2) {

                int textSize = 15;

                if (viewSize == 2) {
                    textSize = 14;
                }

                // Status text is 15 sp at density 1 and 14 sp at density 2.
                final TextView subText = (TextView) layout.findViewById(R.id.sub_text);
                subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                int textSize2 = 17;

                if (viewSize == 2) {
                    textSize2 = 15;
                }

                // All five bonus lines share one size: 17 sp at density 1 and 15 sp at density 2.
                final TextView vipText1 = (TextView) layout.findViewById(R.id.vip_text_1);
                vipText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText2 = (TextView) layout.findViewById(R.id.vip_text_2);
                vipText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText3 = (TextView) layout.findViewById(R.id.vip_text_3);
                vipText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText4 = (TextView) layout.findViewById(R.id.vip_text_4);
                vipText4.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText5 = (TextView) layout.findViewById(R.id.vip_text_5);
                vipText5.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);


                // Dot margins step down with density: 9/14 dp by default, 8/13 dp at density 1 and
                // 7/11 dp at density 2.
                margin1Dp = 9;
                margin2Dp = 14;

                if (viewSize == 1) {
                    margin1Dp = 8;
                    margin2Dp = 13;
                } else if (viewSize == 2) {
                    margin1Dp = 7;
                    margin2Dp = 11;
                }

                // Every dot gets the wrapped-line top margin here plus a 7 dp right gap. The
                // posted runnables later reset the top margin of the dots paired with lines that
                // carry an inline icon.
                final View vipDot1 = layout.findViewById(R.id.vip_dot_1);
                LinearLayout.LayoutParams vipDotParams1 = (LinearLayout.LayoutParams) vipDot1.getLayoutParams();
                vipDotParams1.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot1.setLayoutParams(vipDotParams1);

                final View vipDot2 = layout.findViewById(R.id.vip_dot_2);
                LinearLayout.LayoutParams vipDotParams2 = (LinearLayout.LayoutParams) vipDot2.getLayoutParams();
                vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot2.setLayoutParams(vipDotParams2);

                final View vipDot3 = layout.findViewById(R.id.vip_dot_3);
                LinearLayout.LayoutParams vipDotParams3 = (LinearLayout.LayoutParams) vipDot3.getLayoutParams();
                vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot3.setLayoutParams(vipDotParams3);

                final View vipDot4 = layout.findViewById(R.id.vip_dot_4);
                LinearLayout.LayoutParams vipDotParams4 = (LinearLayout.LayoutParams) vipDot4.getLayoutParams();
                vipDotParams4.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot4.setLayoutParams(vipDotParams4);

                final View vipDot5 = layout.findViewById(R.id.vip_dot_5);
                LinearLayout.LayoutParams vipDotParams5 = (LinearLayout.LayoutParams) vipDot5.getLayoutParams();
                vipDotParams5.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot5.setLayoutParams(vipDotParams5);

                // Gap below each of the five sections: 13 dp, or 7 dp at density 2.
                int marginBDp = 13;

                if (viewSize == 2) {
                    marginBDp = 7;
                }

                LinearLayout vipSection1 = (LinearLayout) layout.findViewById(R.id.vip_section_1);
                LinearLayout.LayoutParams vipSectionParams1 = (LinearLayout.LayoutParams) vipSection1.getLayoutParams();
                vipSectionParams1.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection1.setLayoutParams(vipSectionParams1);

                LinearLayout vipSection2 = (LinearLayout) layout.findViewById(R.id.vip_section_2);
                LinearLayout.LayoutParams vipSectionParams2 = (LinearLayout.LayoutParams) vipSection2.getLayoutParams();
                vipSectionParams2.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection2.setLayoutParams(vipSectionParams2);

                LinearLayout vipSection3 = (LinearLayout) layout.findViewById(R.id.vip_section_3);
                LinearLayout.LayoutParams vipSectionParams3 = (LinearLayout.LayoutParams) vipSection3.getLayoutParams();
                vipSectionParams3.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection3.setLayoutParams(vipSectionParams3);

                LinearLayout vipSection4 = (LinearLayout) layout.findViewById(R.id.vip_section_4);
                LinearLayout.LayoutParams vipSectionParams4 = (LinearLayout.LayoutParams) vipSection4.getLayoutParams();
                vipSectionParams4.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection4.setLayoutParams(vipSectionParams4);

                LinearLayout vipSection5 = (LinearLayout) layout.findViewById(R.id.vip_section_5);
                LinearLayout.LayoutParams vipSectionParams5 = (LinearLayout.LayoutParams) vipSection5.getLayoutParams();
                vipSectionParams5.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection5.setLayoutParams(vipSectionParams5);


                // Restore and manage links use 13 sp text, or 12 sp at density 2, with 15 dp side
                // padding and 8 dp vertical padding.
                int smallTextSize = 13;

                if (viewSize == 2) {
                    smallTextSize = 12;
                }

                int paddingDp = 8;
                TextView restoreText = (TextView) layout.findViewById(R.id.restore_purchase);
                restoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                restoreText.setPadding(GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp), GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp));

                TextView subscribeText = (TextView) layout.findViewById(R.id.manage_subscription);
                subscribeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                subscribeText.setPadding(GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp), GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp));


                // Subscribe button is 44 dp tall with 15 sp text, or 36 dp with 14 sp at density
                // 2.
                int buttonHeightDp = 44;
                int buttonTextSizeSp = 15;

                if (viewSize == 2) {
                    buttonHeightDp = 36;
                    buttonTextSizeSp = 14;
                }

                Button vipButton = (Button) layout.findViewById(R.id.sub_button);
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) vipButton.getLayoutParams();
                buttonParams.height = GFun.dp2px(mContext.getResources(), buttonHeightDp);
                vipButton.setLayoutParams(buttonParams);
                vipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSizeSp);

                // At density 2 the price text grows to 18 sp and gets a 10 dp bottom margin,
                // keeping its other three margins as they were.
                if (viewSize == 2) {
                    TextView priceText = (TextView) layout.findViewById(R.id.price_text);
                    priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    LinearLayout.LayoutParams priceParams = (LinearLayout.LayoutParams) priceText.getLayoutParams();
                    priceParams.setMargins(priceParams.leftMargin, priceParams.topMargin, priceParams.rightMargin, GFun.dp2px(mContext.getResources(), 10));
                }

            }

            // The price line is the VIP price followed by a localized per-month suffix. Example: a
            // price of '$4.99' with a Month string of 'Month' gives '$4.99 / Month'. The price
            // part is drawn white and bold, and the suffix grey at 0.773 of the size.
            final TextView priceText = (TextView) layout.findViewById(R.id.price_text);
            String priceString = getVipPrice();
            String monthText = String.format(" / %s", mContext.getString(R.string.Month));
            String finalPriceText = String.format("%s%s", priceString, monthText);

            Spannable yourPriceText = new SpannableString(finalPriceText);
            // In the example the price spans characters 0 to 5.
            int startIndex = finalPriceText.indexOf(priceString, 0);
            int endIndex = startIndex + priceString.length();

            if (startIndex >= 0) {
                yourPriceText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_white, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                yourPriceText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The suffix search starts where the price ends, so a suffix-like run inside the price
            // itself is never matched. In the example the suffix is found at 5 and ends at 13.
            startIndex = finalPriceText.indexOf(monthText, endIndex);
            endIndex = startIndex + monthText.length();

            if (startIndex >= 0) {
                yourPriceText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_300, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                yourPriceText.setSpan(new RelativeSizeSpan(0.773f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            priceText.setText(yourPriceText, TextView.BufferType.SPANNABLE);


            // This variable holds vip_text_4. The '**' marker in its resource string is replaced
            // by the VIP drawable. If the string has no marker, setText is skipped and the XML
            // text stays.
            final TextView vipText3 = (TextView) layout.findViewById(R.id.vip_text_4);

            String startString = mContext.getString(R.string.raid_vip_bonus_4);

            Spannable yourStartText = new SpannableString(startString);
            int captureIndex = startString.indexOf("**");
            int captureEndIndex = captureIndex + 2;

            Drawable d = mContext.getDrawable(R.drawable.raid_vip);
            // The icon is a square one text line high, measured after any density resize above,
            // and aligned to the bottom of the line.
            int height = vipText3.getLineHeight() - 0;
            d.setBounds(0, 0, height, height);


            // The span covers exactly the two marker characters, so the text around them is kept
            // as written.
            if (captureIndex >= 0 && captureEndIndex <= startString.length()) {
                yourStartText.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), captureIndex, captureEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipText3.setText(yourStartText);
            }

            // vipDot2 holds vip_dot_4, paired with vip_text_4 above.
            final View vipDot2 = layout.findViewById(R.id.vip_dot_4);
            // Final copies are needed because margin1Dp and margin2Dp are reassigned above, so an
            // anonymous Runnable cannot capture them directly.
            final int dotTop1Final = margin1Dp;
            final int dopTop2Final = margin2Dp;

            // Deferred with post so it runs after the text has been laid out. Before layout,
            // getLineCount reports 0 and the single-line margin would always be chosen. Example at
            // density 1: a wrapped line gets an 8 dp top margin and a single line gets 13 dp.
            vipText3.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = vipText3.getLineCount();

                    ViewGroup.MarginLayoutParams vipDotParams2 = (ViewGroup.MarginLayoutParams) vipDot2.getLayoutParams();
                    if (lineCount > 1) {
                        // text wraps to more than one line, use the smaller top margin
                        vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), dotTop1Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    } else {
                        vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), dopTop2Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    }
                    vipDot2.setLayoutParams(vipDotParams2);
                }
            });


            final TextView vipText2 = (TextView) layout.findViewById(R.id.vip_text_2);

            // A ' **' marker is appended, so this line always ends with an info icon. If the
            // resource already contains '**', indexOf finds that earlier marker instead.
            String bonusString = mContext.getString(R.string.raid_vip_bonus_2) + " **";

            Spannable yourBonusString = new SpannableString(bonusString);
            int captureIndex2 = bonusString.indexOf("**");
            int captureEndIndex2 = captureIndex2 + 2;

            Drawable img = mContext.getDrawable(R.drawable.ic_info_outline_grey_24dp);
            int height2 = vipText2.getLineHeight() - 0;
            img.setBounds(0, 0, height2, height2);


            // As above, the XML text stays when no marker is found, which cannot happen here
            // because of the appended marker.
            if (captureIndex2 >= 0 && captureEndIndex2 <= bonusString.length()) {
                yourBonusString.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BOTTOM), captureIndex2, captureEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipText2.setText(yourBonusString);
            }

            View vipSection2 = layout.findViewById(R.id.vip_section_2);
            // A tap on the second section goes through weatherBoostInfoPressed, which forwards
            // only when a callback is set.
            vipSection2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    weatherBoostInfoPressed();
                }
            });

            // vipDot3 holds vip_dot_2, paired with vip_text_2. Its margin uses the same wrapped
            // and single-line values as the runnable above.
            final View vipDot3 = layout.findViewById(R.id.vip_dot_2);

            vipText2.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = vipText2.getLineCount();

                    ViewGroup.MarginLayoutParams vipDotParams3 = (ViewGroup.MarginLayoutParams) vipDot3.getLayoutParams();
                    if (lineCount > 1) {
                        // text wraps to more than one line, use the smaller top margin
                        vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), dotTop1Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    } else {
                        vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), dopTop2Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    }
                    vipDot3.setLayoutParams(vipDotParams3);
                }
            });

            // VIP purchase uses tier id 1, the same id getVipPrice uses for its price.
            Button vipButton = (Button) layout.findViewById(R.id.sub_button);
            vipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.purchaseButtonPressed(1);
                }
            });

            // Restore passes the page's tier id, which is 1 here.
            TextView restoreText = (TextView) layout.findViewById(R.id.restore_purchase);
            restoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.restoreButtonPressed(1);
                }
            });

            // Manage subscription carries no tier id and does the same thing on all three pages.
            TextView subscribeText = (TextView) layout.findViewById(R.id.manage_subscription);
            subscribeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.manageSubscriptionPressed();
                }
            });
        }
        else if (viewType == 1) {
            // Ultra page: tier id 2 for callbacks and pro level 2 in onBindViewHolder. Its icon
            // and density handling match the VIP branch. It differs in the vip_check_1 margin, in
            // which lines carry icons, and in their tap targets.
            layout = inflater.inflate(R.layout.raid_ultra_layout, parent, false);
            final ImageView iconImage = (ImageView) layout.findViewById(R.id.icon_image);
            final View iconImagePadding = (View) layout.findViewById(R.id.icon_image_padding);

            if(iconImageState == 1){
                iconImage.setVisibility(View.GONE);
                iconImagePadding.setVisibility(View.VISIBLE);
            }
            else  {
                iconImage.setVisibility(View.VISIBLE);
                iconImagePadding.setVisibility(View.GONE);
            }


            // Same icon sizes as the VIP page: 60 dp for mode 2, 50 dp for mode 3, and 40 dp from
            // mode 4 on.
            if(iconImageState >= 2) {
                int paddingDp = 7;
                int sizeDp = 40;
                int paddingBottomDp = 9;
                if (iconImageState == 2) {
                    paddingDp = 8;
                    sizeDp = 60;
                    paddingBottomDp = 10;
                } else if (iconImageState == 3) {
                    paddingDp = 8;
                    sizeDp = 50;
                    paddingBottomDp = 10;
                }

                LinearLayout.LayoutParams iconImageParams = (LinearLayout.LayoutParams) iconImage.getLayoutParams();
                iconImageParams.width = GFun.dp2px(mContext.getResources(), sizeDp);
                iconImageParams.height = GFun.dp2px(mContext.getResources(), sizeDp);
                iconImageParams.setMargins(0, GFun.dp2px(mContext.getResources(), paddingDp), 0, GFun.dp2px(mContext.getResources(), paddingBottomDp));
                iconImage.setLayoutParams(iconImageParams);
            }

            // Defaults kept at density 0 and captured by the runnables below.
            int margin1Dp = 9;
            int margin2Dp = 14;

            if (viewSize == 1 || viewSize == 2) {

                int textSize = 15;

                if (viewSize == 2) {
                    textSize = 14;
                }

                final TextView subText = (TextView) layout.findViewById(R.id.sub_text);
                subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                int textSize2 = 17;

                if (viewSize == 2) {
                    textSize2 = 15;
                }

                final TextView vipText1 = (TextView) layout.findViewById(R.id.vip_text_1);
                vipText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText2 = (TextView) layout.findViewById(R.id.vip_text_2);
                vipText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText3 = (TextView) layout.findViewById(R.id.vip_text_3);
                vipText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText4 = (TextView) layout.findViewById(R.id.vip_text_4);
                vipText4.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText5 = (TextView) layout.findViewById(R.id.vip_text_5);
                vipText5.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);


                margin1Dp = 9;
                margin2Dp = 14;
                // margin3Dp is the top margin for vip_check_1, which fills the fifth slot in this
                // block: 7 dp by default, 6 dp at density 1 and 5 dp at density 2.
                int margin3Dp = 7;

                if (viewSize == 1) {
                    margin1Dp = 8;
                    margin3Dp = 6;
                    margin2Dp = 13;
                } else if (viewSize == 2) {
                    margin1Dp = 7;
                    margin3Dp = 5;
                    margin2Dp = 11;
                }

                final View vipDot1 = layout.findViewById(R.id.vip_dot_1);
                LinearLayout.LayoutParams vipDotParams1 = (LinearLayout.LayoutParams) vipDot1.getLayoutParams();
                vipDotParams1.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot1.setLayoutParams(vipDotParams1);

                final View vipDot2 = layout.findViewById(R.id.vip_dot_2);
                LinearLayout.LayoutParams vipDotParams2 = (LinearLayout.LayoutParams) vipDot2.getLayoutParams();
                vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot2.setLayoutParams(vipDotParams2);

                final View vipDot3 = layout.findViewById(R.id.vip_dot_3);
                LinearLayout.LayoutParams vipDotParams3 = (LinearLayout.LayoutParams) vipDot3.getLayoutParams();
                vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot3.setLayoutParams(vipDotParams3);

                final View vipDot4 = layout.findViewById(R.id.vip_dot_4);
                LinearLayout.LayoutParams vipDotParams4 = (LinearLayout.LayoutParams) vipDot4.getLayoutParams();
                vipDotParams4.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot4.setLayoutParams(vipDotParams4);

                // Here vipDot5 holds vip_check_1, not vip_dot_5, and it gets margin3Dp rather than
                // margin1Dp.
                final View vipDot5 = layout.findViewById(R.id.vip_check_1);
                LinearLayout.LayoutParams vipDotParams5 = (LinearLayout.LayoutParams) vipDot5.getLayoutParams();
                vipDotParams5.setMargins(0, GFun.dp2px(mContext.getResources(), margin3Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot5.setLayoutParams(vipDotParams5);

                int marginBDp = 13;

                if (viewSize == 2) {
                    marginBDp = 7;
                }

                LinearLayout vipSection1 = (LinearLayout) layout.findViewById(R.id.vip_section_1);
                LinearLayout.LayoutParams vipSectionParams1 = (LinearLayout.LayoutParams) vipSection1.getLayoutParams();
                vipSectionParams1.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection1.setLayoutParams(vipSectionParams1);

                LinearLayout vipSection2 = (LinearLayout) layout.findViewById(R.id.vip_section_2);
                LinearLayout.LayoutParams vipSectionParams2 = (LinearLayout.LayoutParams) vipSection2.getLayoutParams();
                vipSectionParams2.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection2.setLayoutParams(vipSectionParams2);

                LinearLayout vipSection3 = (LinearLayout) layout.findViewById(R.id.vip_section_3);
                LinearLayout.LayoutParams vipSectionParams3 = (LinearLayout.LayoutParams) vipSection3.getLayoutParams();
                vipSectionParams3.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection3.setLayoutParams(vipSectionParams3);

                LinearLayout vipSection4 = (LinearLayout) layout.findViewById(R.id.vip_section_4);
                LinearLayout.LayoutParams vipSectionParams4 = (LinearLayout.LayoutParams) vipSection4.getLayoutParams();
                vipSectionParams4.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection4.setLayoutParams(vipSectionParams4);

                LinearLayout vipSection5 = (LinearLayout) layout.findViewById(R.id.vip_section_5);
                LinearLayout.LayoutParams vipSectionParams5 = (LinearLayout.LayoutParams) vipSection5.getLayoutParams();
                vipSectionParams5.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection5.setLayoutParams(vipSectionParams5);


                int smallTextSize = 13;

                if (viewSize == 2) {
                    smallTextSize = 12;
                }

                int paddingDp = 8;
                TextView restoreText = (TextView) layout.findViewById(R.id.restore_purchase);
                restoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                restoreText.setPadding(GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp), GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp));

                TextView subscribeText = (TextView) layout.findViewById(R.id.manage_subscription);
                subscribeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                subscribeText.setPadding(GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp), GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp));


                int buttonHeightDp = 44;
                int buttonTextSizeSp = 15;

                if (viewSize == 2) {
                    buttonHeightDp = 36;
                    buttonTextSizeSp = 14;
                }

                Button vipButton = (Button) layout.findViewById(R.id.sub_button);
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) vipButton.getLayoutParams();
                buttonParams.height = GFun.dp2px(mContext.getResources(), buttonHeightDp);
                vipButton.setLayoutParams(buttonParams);
                vipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSizeSp);

                if (viewSize == 2) {
                    TextView priceText = (TextView) layout.findViewById(R.id.price_text);
                    priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    LinearLayout.LayoutParams priceParams = (LinearLayout.LayoutParams) priceText.getLayoutParams();
                    priceParams.setMargins(priceParams.leftMargin, priceParams.topMargin, priceParams.rightMargin, GFun.dp2px(mContext.getResources(), 10));
                }

            }

            // The ultra price comes from tier id 2 by calling the callback directly, so the
            // callback must be set. It gets the same white bold price and grey suffix spans as the
            // VIP page.
            final TextView priceText = (TextView) layout.findViewById(R.id.price_text);
            String priceString = callback.getPurchasePrice(2);
            String monthText = String.format(" / %s", mContext.getString(R.string.Month));
            String finalPriceText = String.format("%s%s", priceString, monthText);

            Spannable yourPriceText = new SpannableString(finalPriceText);
            int startIndex = finalPriceText.indexOf(priceString, 0);
            int endIndex = startIndex + priceString.length();

            if (startIndex >= 0) {
                yourPriceText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_white, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                yourPriceText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            startIndex = finalPriceText.indexOf(monthText, endIndex);
            endIndex = startIndex + monthText.length();

            if (startIndex >= 0) {
                yourPriceText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_300, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                yourPriceText.setSpan(new RelativeSizeSpan(0.773f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            priceText.setText(yourPriceText, TextView.BufferType.SPANNABLE);


            // On this page the tier drawable goes into vip_text_3, whereas on the VIP page it goes
            // into vip_text_4.
            final TextView vipText3 = (TextView) layout.findViewById(R.id.vip_text_3);

            String startString = mContext.getString(R.string.raid_ultra_bonus_3);

            Spannable yourStartText = new SpannableString(startString);
            int captureIndex = startString.indexOf("**");
            int captureEndIndex = captureIndex + 2;

            Drawable d = mContext.getDrawable(R.drawable.raid_ultra);
            int height = vipText3.getLineHeight() - 0;
            d.setBounds(0, 0, height, height);


            if (captureIndex >= 0 && captureEndIndex <= startString.length()) {
                yourStartText.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), captureIndex, captureEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipText3.setText(yourStartText);
            }

            // vipDot2 holds vip_dot_3, paired with vip_text_3.
            final View vipDot2 = layout.findViewById(R.id.vip_dot_3);
            final int dotTop1Final = margin1Dp;
            final int dopTop2Final = margin2Dp;

            vipText3.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = vipText3.getLineCount();

                    ViewGroup.MarginLayoutParams vipDotParams2 = (ViewGroup.MarginLayoutParams) vipDot2.getLayoutParams();
                    if (lineCount > 1) {
                        // text wraps to more than one line, use the smaller top margin
                        vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), dotTop1Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    } else {
                        vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), dopTop2Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    }
                    vipDot2.setLayoutParams(vipDotParams2);
                }
            });


            final TextView vipText2 = (TextView) layout.findViewById(R.id.vip_text_2);

            // The second line gets an appended info icon, as on the VIP page.
            String bonusString = mContext.getString(R.string.raid_ultra_bonus_2) + " **";

            Spannable yourBonusString = new SpannableString(bonusString);
            int captureIndex2 = bonusString.indexOf("**");
            int captureEndIndex2 = captureIndex2 + 2;

            Drawable img = mContext.getDrawable(R.drawable.ic_info_outline_grey_24dp);
            int height2 = vipText2.getLineHeight() - 0;
            img.setBounds(0, 0, height2, height2);


            if (captureIndex2 >= 0 && captureEndIndex2 <= bonusString.length()) {
                yourBonusString.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BOTTOM), captureIndex2, captureEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipText2.setText(yourBonusString);
            }

            // On this page the second section calls limitedAvailabilityRaidsPressed on the
            // callback directly, instead of the weather info handler used on the VIP page.
            View vipSection2 = layout.findViewById(R.id.vip_section_2);
            vipSection2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    callback.limitedAvailabilityRaidsPressed();
                }
            });

            final View vipDot3 = layout.findViewById(R.id.vip_dot_2);

            vipText2.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = vipText2.getLineCount();

                    ViewGroup.MarginLayoutParams vipDotParams3 = (ViewGroup.MarginLayoutParams) vipDot3.getLayoutParams();
                    if (lineCount > 1) {
                        // text wraps to more than one line, use the smaller top margin
                        vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), dotTop1Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    } else {
                        vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), dopTop2Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    }
                    vipDot3.setLayoutParams(vipDotParams3);
                }
            });

            // The fourth line also gets an appended info icon. Its section tap and dot margin are
            // wired just below.
            final TextView vipText4 = (TextView) layout.findViewById(R.id.vip_text_4);

            String bonusString2 = mContext.getString(R.string.raid_ultra_bonus_4) + " **";

            Spannable yourBonusString2 = new SpannableString(bonusString2);
            int captureIndex3 = bonusString2.indexOf("**");
            int captureEndIndex3 = captureIndex3 + 2;

            Drawable img2 = mContext.getDrawable(R.drawable.ic_info_outline_grey_24dp);
            int height3 = vipText4.getLineHeight() - 0;
            img2.setBounds(0, 0, height3, height3);


            if (captureIndex3 >= 0 && captureEndIndex3 <= bonusString2.length()) {
                yourBonusString2.setSpan(new ImageSpan(img2, ImageSpan.ALIGN_BOTTOM), captureIndex3, captureEndIndex3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipText4.setText(yourBonusString2);
            }

            // A tap on the fourth section goes to raidVipInfoPressed.
            View vipSection4 = layout.findViewById(R.id.vip_section_4);
            vipSection4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    callback.raidVipInfoPressed();
                }
            });

            final View vipDot4 = layout.findViewById(R.id.vip_dot_4);

            // This page queues three runnables, one for each line holding an icon, and each one
            // adjusts only its own dot.
            vipText4.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = vipText4.getLineCount();

                    ViewGroup.MarginLayoutParams vipDotParams4 = (ViewGroup.MarginLayoutParams) vipDot4.getLayoutParams();
                    if (lineCount > 1) {
                        // text wraps to more than one line, use the smaller top margin
                        vipDotParams4.setMargins(0, GFun.dp2px(mContext.getResources(), dotTop1Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    } else {
                        vipDotParams4.setMargins(0, GFun.dp2px(mContext.getResources(), dopTop2Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    }
                    vipDot4.setLayoutParams(vipDotParams4);
                }
            });


            // Ultra purchase uses tier id 2.
            Button vipButton = (Button) layout.findViewById(R.id.sub_button);
            vipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.purchaseButtonPressed(2);
                }
            });

            // Restore passes tier id 2.
            TextView restoreText = (TextView) layout.findViewById(R.id.restore_purchase);
            restoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.restoreButtonPressed(2);
                }
            });

            TextView subscribeText = (TextView) layout.findViewById(R.id.manage_subscription);
            subscribeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.manageSubscriptionPressed();
                }
            });

        }
        else {
            // Master page, built for viewType 2 and any higher value: tier id 3 for callbacks and
            // pro level 1 in onBindViewHolder. Its structure mirrors the ultra branch, using the
            // master strings and the master drawable.
            layout = inflater.inflate(R.layout.raid_master_layout, parent, false);
            final ImageView iconImage = (ImageView) layout.findViewById(R.id.icon_image);
            final View iconImagePadding = (View) layout.findViewById(R.id.icon_image_padding);

            if(iconImageState == 1){
                iconImage.setVisibility(View.GONE);
                iconImagePadding.setVisibility(View.VISIBLE);
            }
            else  {
                iconImage.setVisibility(View.VISIBLE);
                iconImagePadding.setVisibility(View.GONE);
            }


            // Icon sizing is identical to the other two pages.
            if(iconImageState >= 2) {
                int paddingDp = 7;
                int sizeDp = 40;
                int paddingBottomDp = 9;
                if (iconImageState == 2) {
                    paddingDp = 8;
                    sizeDp = 60;
                    paddingBottomDp = 10;
                } else if (iconImageState == 3) {
                    paddingDp = 8;
                    sizeDp = 50;
                    paddingBottomDp = 10;
                }

                LinearLayout.LayoutParams iconImageParams = (LinearLayout.LayoutParams) iconImage.getLayoutParams();
                iconImageParams.width = GFun.dp2px(mContext.getResources(), sizeDp);
                iconImageParams.height = GFun.dp2px(mContext.getResources(), sizeDp);
                iconImageParams.setMargins(0, GFun.dp2px(mContext.getResources(), paddingDp), 0, GFun.dp2px(mContext.getResources(), paddingBottomDp));
                iconImage.setLayoutParams(iconImageParams);
            }

            int margin1Dp = 9;
            int margin2Dp = 14;

            if (viewSize == 1 || viewSize == 2) {

                int textSize = 15;

                if (viewSize == 2) {
                    textSize = 14;
                }

                final TextView subText = (TextView) layout.findViewById(R.id.sub_text);
                subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                int textSize2 = 17;

                if (viewSize == 2) {
                    textSize2 = 15;
                }

                final TextView vipText1 = (TextView) layout.findViewById(R.id.vip_text_1);
                vipText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText2 = (TextView) layout.findViewById(R.id.vip_text_2);
                vipText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText3 = (TextView) layout.findViewById(R.id.vip_text_3);
                vipText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText4 = (TextView) layout.findViewById(R.id.vip_text_4);
                vipText4.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                final TextView vipText5 = (TextView) layout.findViewById(R.id.vip_text_5);
                vipText5.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);


                margin1Dp = 9;
                margin2Dp = 14;
                int margin3Dp = 7;

                if (viewSize == 1) {
                    margin1Dp = 8;
                    margin3Dp = 6;
                    margin2Dp = 13;
                } else if (viewSize == 2) {
                    margin1Dp = 7;
                    margin3Dp = 5;
                    margin2Dp = 11;
                }

                final View vipDot1 = layout.findViewById(R.id.vip_dot_1);
                LinearLayout.LayoutParams vipDotParams1 = (LinearLayout.LayoutParams) vipDot1.getLayoutParams();
                vipDotParams1.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot1.setLayoutParams(vipDotParams1);

                final View vipDot2 = layout.findViewById(R.id.vip_dot_2);
                LinearLayout.LayoutParams vipDotParams2 = (LinearLayout.LayoutParams) vipDot2.getLayoutParams();
                vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot2.setLayoutParams(vipDotParams2);

                final View vipDot3 = layout.findViewById(R.id.vip_dot_3);
                LinearLayout.LayoutParams vipDotParams3 = (LinearLayout.LayoutParams) vipDot3.getLayoutParams();
                vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot3.setLayoutParams(vipDotParams3);

                final View vipDot4 = layout.findViewById(R.id.vip_dot_4);
                LinearLayout.LayoutParams vipDotParams4 = (LinearLayout.LayoutParams) vipDot4.getLayoutParams();
                vipDotParams4.setMargins(0, GFun.dp2px(mContext.getResources(), margin1Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot4.setLayoutParams(vipDotParams4);

                // As on the ultra page, vip_check_1 takes margin3Dp.
                final View vipDot5 = layout.findViewById(R.id.vip_check_1);
                LinearLayout.LayoutParams vipDotParams5 = (LinearLayout.LayoutParams) vipDot5.getLayoutParams();
                vipDotParams5.setMargins(0, GFun.dp2px(mContext.getResources(), margin3Dp), GFun.dp2px(mContext.getResources(), 7), 0);
                vipDot5.setLayoutParams(vipDotParams5);

                int marginBDp = 13;

                if (viewSize == 2) {
                    marginBDp = 7;
                }

                LinearLayout vipSection1 = (LinearLayout) layout.findViewById(R.id.vip_section_1);
                LinearLayout.LayoutParams vipSectionParams1 = (LinearLayout.LayoutParams) vipSection1.getLayoutParams();
                vipSectionParams1.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection1.setLayoutParams(vipSectionParams1);

                LinearLayout vipSection2 = (LinearLayout) layout.findViewById(R.id.vip_section_2);
                LinearLayout.LayoutParams vipSectionParams2 = (LinearLayout.LayoutParams) vipSection2.getLayoutParams();
                vipSectionParams2.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection2.setLayoutParams(vipSectionParams2);

                LinearLayout vipSection3 = (LinearLayout) layout.findViewById(R.id.vip_section_3);
                LinearLayout.LayoutParams vipSectionParams3 = (LinearLayout.LayoutParams) vipSection3.getLayoutParams();
                vipSectionParams3.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection3.setLayoutParams(vipSectionParams3);

                LinearLayout vipSection4 = (LinearLayout) layout.findViewById(R.id.vip_section_4);
                LinearLayout.LayoutParams vipSectionParams4 = (LinearLayout.LayoutParams) vipSection4.getLayoutParams();
                vipSectionParams4.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection4.setLayoutParams(vipSectionParams4);

                LinearLayout vipSection5 = (LinearLayout) layout.findViewById(R.id.vip_section_5);
                LinearLayout.LayoutParams vipSectionParams5 = (LinearLayout.LayoutParams) vipSection5.getLayoutParams();
                vipSectionParams5.setMargins(0, 0, 0, GFun.dp2px(mContext.getResources(), marginBDp));
                vipSection5.setLayoutParams(vipSectionParams5);


                int smallTextSize = 13;

                if (viewSize == 2) {
                    smallTextSize = 12;
                }

                int paddingDp = 8;
                TextView restoreText = (TextView) layout.findViewById(R.id.restore_purchase);
                restoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                restoreText.setPadding(GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp), GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp));

                TextView subscribeText = (TextView) layout.findViewById(R.id.manage_subscription);
                subscribeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
                subscribeText.setPadding(GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp), GFun.dp2px(mContext.getResources(), 15), GFun.dp2px(mContext.getResources(), paddingDp));


                int buttonHeightDp = 44;
                int buttonTextSizeSp = 15;

                if (viewSize == 2) {
                    buttonHeightDp = 36;
                    buttonTextSizeSp = 14;
                }

                Button vipButton = (Button) layout.findViewById(R.id.sub_button);
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) vipButton.getLayoutParams();
                buttonParams.height = GFun.dp2px(mContext.getResources(), buttonHeightDp);
                vipButton.setLayoutParams(buttonParams);
                vipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSizeSp);

                if (viewSize == 2) {
                    TextView priceText = (TextView) layout.findViewById(R.id.price_text);
                    priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    LinearLayout.LayoutParams priceParams = (LinearLayout.LayoutParams) priceText.getLayoutParams();
                    priceParams.setMargins(priceParams.leftMargin, priceParams.topMargin, priceParams.rightMargin, GFun.dp2px(mContext.getResources(), 10));
                }

            }

            final TextView priceText = (TextView) layout.findViewById(R.id.price_text);
            // The master price uses tier id 3, again calling the callback directly.
            String priceString = callback.getPurchasePrice(3);
            String monthText = String.format(" / %s", mContext.getString(R.string.Month));
            String finalPriceText = String.format("%s%s", priceString, monthText);

            Spannable yourPriceText = new SpannableString(finalPriceText);
            int startIndex = finalPriceText.indexOf(priceString, 0);
            int endIndex = startIndex + priceString.length();

            if (startIndex >= 0) {
                yourPriceText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_white, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                yourPriceText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            startIndex = finalPriceText.indexOf(monthText, endIndex);
            endIndex = startIndex + monthText.length();

            if (startIndex >= 0) {
                yourPriceText.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_grey_300, mContext)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                yourPriceText.setSpan(new RelativeSizeSpan(0.773f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            priceText.setText(yourPriceText, TextView.BufferType.SPANNABLE);


            final TextView vipText3 = (TextView) layout.findViewById(R.id.vip_text_3);

            // The master drawable replaces the marker in vip_text_3.
            String startString = mContext.getString(R.string.raid_master_bonus_3);

            Spannable yourStartText = new SpannableString(startString);
            int captureIndex = startString.indexOf("**");
            int captureEndIndex = captureIndex + 2;

            Drawable d = mContext.getDrawable(R.drawable.raid_master);
            int height = vipText3.getLineHeight() - 0;
            d.setBounds(0, 0, height, height);


            if (captureIndex >= 0 && captureEndIndex <= startString.length()) {
                yourStartText.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), captureIndex, captureEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipText3.setText(yourStartText);
            }

            // Here too, vipDot2 holds vip_dot_3.
            final View vipDot2 = layout.findViewById(R.id.vip_dot_3);
            final int dotTop1Final = margin1Dp;
            final int dopTop2Final = margin2Dp;

            vipText3.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = vipText3.getLineCount();

                    ViewGroup.MarginLayoutParams vipDotParams2 = (ViewGroup.MarginLayoutParams) vipDot2.getLayoutParams();
                    if (lineCount > 1) {
                        // text wraps to more than one line, use the smaller top margin
                        vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), dotTop1Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    } else {
                        vipDotParams2.setMargins(0, GFun.dp2px(mContext.getResources(), dopTop2Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    }
                    vipDot2.setLayoutParams(vipDotParams2);
                }
            });


            final TextView vipText2 = (TextView) layout.findViewById(R.id.vip_text_2);

            // An info icon is appended to the second line.
            String bonusString = mContext.getString(R.string.raid_master_bonus_2) + " **";

            Spannable yourBonusString = new SpannableString(bonusString);
            int captureIndex2 = bonusString.indexOf("**");
            int captureEndIndex2 = captureIndex2 + 2;

            Drawable img = mContext.getDrawable(R.drawable.ic_info_outline_grey_24dp);
            int height2 = vipText2.getLineHeight() - 0;
            img.setBounds(0, 0, height2, height2);


            if (captureIndex2 >= 0 && captureEndIndex2 <= bonusString.length()) {
                yourBonusString.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BOTTOM), captureIndex2, captureEndIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipText2.setText(yourBonusString);
            }

            // Same limited-availability target as on the ultra page.
            View vipSection2 = layout.findViewById(R.id.vip_section_2);
            vipSection2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    callback.limitedAvailabilityRaidsPressed();
                }
            });

            final View vipDot3 = layout.findViewById(R.id.vip_dot_2);

            vipText2.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = vipText2.getLineCount();

                    ViewGroup.MarginLayoutParams vipDotParams3 = (ViewGroup.MarginLayoutParams) vipDot3.getLayoutParams();
                    if (lineCount > 1) {
                        // text wraps to more than one line, use the smaller top margin
                        vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), dotTop1Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    } else {
                        vipDotParams3.setMargins(0, GFun.dp2px(mContext.getResources(), dopTop2Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    }
                    vipDot3.setLayoutParams(vipDotParams3);
                }
            });

            final TextView vipText4 = (TextView) layout.findViewById(R.id.vip_text_4);

            // An info icon is appended to the fourth line.
            String bonusString2 = mContext.getString(R.string.raid_master_bonus_4) + " **";

            Spannable yourBonusString2 = new SpannableString(bonusString2);
            int captureIndex3 = bonusString2.indexOf("**");
            int captureEndIndex3 = captureIndex3 + 2;

            Drawable img2 = mContext.getDrawable(R.drawable.ic_info_outline_grey_24dp);
            int height3 = vipText4.getLineHeight() - 0;
            img2.setBounds(0, 0, height3, height3);


            if (captureIndex3 >= 0 && captureEndIndex3 <= bonusString2.length()) {
                yourBonusString2.setSpan(new ImageSpan(img2, ImageSpan.ALIGN_BOTTOM), captureIndex3, captureEndIndex3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                vipText4.setText(yourBonusString2);
            }

            // The fourth section opens the VIP info, as on the ultra page.
            View vipSection4 = layout.findViewById(R.id.vip_section_4);
            vipSection4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    callback.raidVipInfoPressed();
                }
            });

            final View vipDot4 = layout.findViewById(R.id.vip_dot_4);

            // The dot paired with vip_text_4 follows the same wrap rule, using the margins
            // captured above.
            vipText4.post(new Runnable() {

                @Override
                public void run() {
                    int lineCount = vipText4.getLineCount();

                    ViewGroup.MarginLayoutParams vipDotParams4 = (ViewGroup.MarginLayoutParams) vipDot4.getLayoutParams();
                    if (lineCount > 1) {
                        // text wraps to more than one line, use the smaller top margin
                        vipDotParams4.setMargins(0, GFun.dp2px(mContext.getResources(), dotTop1Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    } else {
                        vipDotParams4.setMargins(0, GFun.dp2px(mContext.getResources(), dopTop2Final), GFun.dp2px(mContext.getResources(), 7), 0);
                    }
                    vipDot4.setLayoutParams(vipDotParams4);
                }
            });

            // Master purchase uses tier id 3, the reverse of its pro level 1 in onBindViewHolder.
            Button vipButton = (Button) layout.findViewById(R.id.sub_button);
            vipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.purchaseButtonPressed(3);
                }
            });

            // Restore passes tier id 3.
            TextView restoreText = (TextView) layout.findViewById(R.id.restore_purchase);
            restoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.restoreButtonPressed(3);
                }
            });

            // Same manage-subscription action as on the other pages.
            TextView subscribeText = (TextView) layout.findViewById(R.id.manage_subscription);
            subscribeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.manageSubscriptionPressed();
                }
            });

        }

        // Return holder that stores reference to inflated layout
        return new InsturctionViewHolder(layout, mContext);

    }


    /**
     * Forwards the VIP page's second-section tap to the callback's weather info handler, and does
     * nothing when no callback is set.
     */
    void weatherBoostInfoPressed(){

        if(callback != null){
            callback.weatherInfoPressed();
        }
    }


    /**
     * Stores and recycles views as they are scrolled off screen
     */
    class InsturctionViewHolder extends RecyclerView.ViewHolder {

        /**
         * layout is the same view passed to super as itemView; onBindViewHolder searches it for
         * the button and the status text.
         */
        View layout;
        Context mContext;

        /**
         * As a non-static inner class, each holder keeps a reference to its adapter as well as to
         * the context passed in.
         */
        public InsturctionViewHolder(View itemView, Context context) {
            super(itemView);
            mContext = context;
            layout = itemView;
        }
    }


}
