/*
 * Runs the raid shop screen. It shows three subscription tiers in a horizontally paged carousel
 * and three one-off passes, each opening a full-screen overlay, and it sends purchases and
 * restores through BillingManager after a server check made with a Firebase callable function. All
 * views are built from SignInManager.manager().signedInUser: setupViews redraws the main list, and
 * updatePassExpireLabels keeps pass countdowns ticking on a 15-second main-looper handler. A
 * Firestore snapshot listener and the billing callback both route changes into updateViews, which
 * redraws the list, rebinds the carousel adapter and rebuilds whichever pass overlay is open.
 * viewState records the open overlay so the back button fades it out instead of leaving, and the
 * size class and icon mode chosen once in onCreate are read by every page builder.
 */
package com.zalrarix.pokegenie.raidCord;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.Billing.BillingManager;
import com.zalrarix.pokegenie.Billing.BillingRaidCallback;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.EditProfileActivity;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.zalrarix.pokegenie.signIn.PokeGenieUser;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves two roles at once: it is the carousel adapter's callback for prices, membership and
 * button taps, and it is the billing manager's raid callback. onCreate registers it with
 * BillingManager before any purchase can start, and onDestroy clears that reference again.
 */
public class RaidShopActivity extends BaseActivity implements RaidShopCallback, BillingRaidCallback {

    /**
     * Request code given to startActivityForResult in signInPressed; onActivityResult compares
     * against it to recognise the sign-in result among other results.
     */
    private static final int RC_SIGN_IN = 6701;

    /**
     * Local copy of the signed-in user's raid subscription fields, refreshed by setupViews through
     * copyRaidProInfo. The Firestore listener compares each new snapshot against it and skips the
     * full redraw when nothing raid-related changed.
     */
    PokeGenieUser savedUser;
    /**
     * Created in initSetup and null until then, which is why updateViews checks it before calling
     * notifyDataSetChanged.
     */
    private RaidShopAdapter shopAdapter;
    private FirebaseAuth mAuth;
    /**
     * Main-looper handler that drives the repeating pass countdown; created on first use.
     * updatePassExpireLabels clears its queue before every reschedule, so only one tick is ever
     * pending.
     */
    private Handler placementHandler = null;
    /**
     * Carousel page index, 0 to 2 in practice: rounded from the scroll offset in the scroll
     * listener or set directly by setPage. updateTitle, updateDotView and the action bar icon all
     * read it.
     */
    private int curPage = 0;
    /**
     * Full-screen tier details overlay; it is faded in over the main view by the tier cards and
     * faded out and hidden by onBackPressed.
     */
    private RelativeLayout subscriptionSection;
    /**
     * Overlay for a single pass page; its pass_content frame is emptied and refilled each time a
     * pass is opened or the user's data changes.
     */
    private RelativeLayout passSection;
    int viewState = 0;  //0 normal, 1 section view, 2-4 pass views
    /**
     * Kept apart from activeBaseDialog so the weather dialog, opened from inside this one, can be
     * closed without also closing the VIP benefits dialog beneath it.
     */
    protected Dialog vipBenefitsDialog = null;
    /**
     * Non-null while the Firestore snapshot listener is registered; attachDataListener checks it
     * so the listener is registered at most once.
     */
    private ListenerRegistration dataListener;
    /**
     * Title view inside the custom action bar layout. The overridden setTitle writes here; while
     * it is still null, titles are simply dropped.
     */
    private TextView actionBarTextView = null;
    /**
     * Tier or pass icon inside the action bar. It is made visible only when iconImageState is 1,
     * the mode in which the pass pages hide their own icon.
     */
    private ImageView actionBarImage = null;

    int viewSize = 0; // 0 normal, 1 small, 2 super small
    int iconImageState = 0; // 0 default, 1 no icons, 2 and above = resized icons

    /**
     * Maps a carousel page or tier index to its overlay background colour: 1 gives the second
     * colour, 2 or more the third, and anything else, including 0 and negative values, the first.
     * The scroll listener calls it with offsetP + 1, which reaches 3 on the last page and so falls
     * into the 2-or-more branch.
     */
    int getProColor(int level) {
        int result = Color.rgb(25, 25, 112);
        if (level == 1) {
            result = Color.rgb(43, 47, 55);
        } else if (level >= 2) {
            result = Color.rgb(56, 26, 127);
        }
        return result;
    }

    /**
     * Mixes the colour 25% with black for the status and navigation bars. Black's channels are all
     * 0, so each channel is simply scaled by 0.75 and truncated: rgb(25, 25, 112) becomes rgb(18,
     * 18, 84). Alpha is not carried over, because Color.rgb always returns an opaque colour.
     */
    int darkenColor(int color) {
        int black = Color.rgb(0, 0, 0);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        float mixRate = 0.25f;
        float unMixRate = 1.f - mixRate;
        int blackRed = (int)((float)Color.red(black) * 1.f * mixRate);
        int blackGreen = (int)((float)Color.green(black) * 1.f * mixRate);
        int blackBlue = (int)((float)Color.blue(black) * 1.f * mixRate);
        int mixedRed = (int)((float)red * 1.f * unMixRate);
        int mixedGreen = (int)((float)green * 1.f * unMixRate);
        int mixedBlue = (int)((float)blue * 1.f * unMixRate);
        int result = Color.rgb(mixedRed + blackRed, mixedGreen + blackGreen, mixedBlue + blackBlue);

        return result;
    }

    /**
     * Sets up the custom action bar, picks the size class and icon mode, starts sign-in or user
     * loading, shrinks description texts on small screens, and finally builds the views in
     * initSetup. initSetup has to come last because it reads viewSize and iconImageState when it
     * creates the adapter and the small-screen icons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid_shop);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Inflates a custom title layout and switches the bar to show only that view, so the
            // framework title is not drawn; from here on the overridden setTitle writes into
            // toolbar_title.
            LinearLayout mActionBarView = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.app_bar_shop_text, null);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(mActionBarView);
            actionBarTextView = (TextView) mActionBarView.findViewById(R.id.toolbar_title);
            actionBarImage = (ImageView) mActionBarView.findViewById(R.id.toolbar_image);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Goes to the superclass directly, clearing the framework title; the override further down
        // only touches the custom view.
        super.setTitle("");

        //firebase log
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(RaidShopActivity.this);
        mFirebaseAnalytics.logEvent("raid_shop", null);

        // Starts from an empty user so setupViews has somewhere to copy raid info into, and the
        // listener has something to compare against, before any real data arrives.
        savedUser = new PokeGenieUser();

        setTitle(getString(R.string.raid_shop));

        // Height in dp, so the 650 and 750 thresholds below mean the same thing on every pixel
        // density.
        int screenPxHeights = GFun.getScreenHeight();
        int screenDpHeights = GFun.px2dp(getResources(), screenPxHeights);

        Log.v("pgTest", String.format("screen height %d, dp %d", screenPxHeights, screenDpHeights));

        boolean useDefaultIconSize = false;
        Button signInButton = (Button)findViewById(R.id.sign_in_button);
        // The sign-in button and the automatic call further down both go through signInPressed, so
        // both get the connectivity check.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInPressed();
            }
        });

        // Size class from the screen height: under 650 dp gives 2, under 750 dp gives 1, otherwise
        // it stays 0. A 700 dp tall screen, for example, gets class 1.
        if (screenDpHeights < 650) {
            viewSize = 2;
        } else if (screenDpHeights < 750) {
            viewSize = 1;
        }

        String local = GFun.CURRENT_LOCAL(this);
        // For "fre", "spa" and "por_br": class 0 is bumped to 1 and gets its icon mode from the
        // default block below (state 2); class 1 becomes 2 with 50 dp icons (state 3); class 2
        // stays 2 and loses its icons (state 1).
        if (local.equals("fre") || local.equals("spa") || local.equals("por_br")) {
            if (viewSize < 2) {
                if (viewSize == 1) {
                    iconImageState = 3;
                    useDefaultIconSize = true;
                }
                viewSize += 1;
            } else {
                iconImageState = 1;
                useDefaultIconSize = true;
            }
        } else if (local.equals("it") || local.equals("ger")) {
            // For "it" and "ger": a class above 0 keeps its size but drops the icons (state 1),
            // while class 0 is bumped to 1 and then gets 60 dp icons (state 2) from the default
            // block.
            if (viewSize > 0) {
                iconImageState = 1;
                useDefaultIconSize = true;
            } else {
                viewSize += 1;
            }
        } else if (local.equals("jap")) {
            // For "jap" the size class never changes: class 0 gets 60 dp icons, class 1 gets 50 dp
            // icons, and class 2 is left to the default block, which gives it state 4.
            if (viewSize == 0) {
                iconImageState = 2;
                useDefaultIconSize = true;
            } else if (viewSize == 1) {
                iconImageState = 3;
                useDefaultIconSize = true;
            }
        }

        // Default icon mode when no language rule chose one: class 1 gives state 2, class 2 gives
        // state 4 (40 dp icons), and class 0 keeps state 0, so the pass pages leave icon sizes as
        // laid out.
        if (!useDefaultIconSize) {
            if (viewSize == 1) {
                iconImageState = 2;
            } else if (viewSize == 2) {
                iconImageState = 4;
            }
        }

        // Registers for purchase results and data changes before any purchase can start; onDestroy
        // clears the reference again.
        BillingManager.manager().raidCallback = this;

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser curUser = mAuth.getCurrentUser();
        // Already signed in: marks the shop badge as seen and loads the user. commit writes the
        // preference synchronously, unlike apply.
        if (curUser != null) {
            SharedPreferences sharedPref = this.getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("RAID_SHOP_BADGE_SHOWN", true);
            editor.commit();
            initUser();
        }

        // Shows the sign-in panel only when nobody is signed in, and in that case opens the
        // sign-in flow straight away rather than waiting for a tap.
        updateViews(curUser);
        if (curUser == null) {
            signInPressed();
        }

        // Smaller size classes shrink the three bottom description texts and their bottom margins:
        // class 1 uses 12 dp text, 1 dp extra line spacing and bottom margins of 10 and 15 dp;
        // class 2 uses 9 dp text, no extra spacing and margins of 7 and 12 dp.
        if (viewSize > 0) {
            int desTextSize = 12;
            int desTextLineSpace = 1;
            int bottomDes1Bottom = 10;
            int bottomDes2Bottom = 15;
            if (viewSize >= 2) {
                desTextSize = 9;
                desTextLineSpace = 0;
                bottomDes1Bottom = 7;
                bottomDes2Bottom = 12;
            }

            TextView subTextBottom1 = (TextView)findViewById(R.id.sub_text_bottom_1);
            subTextBottom1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, desTextSize);
            // setLineSpacing takes its extra space in pixels, so the dp value is converted first;
            // the multiplier of 1 keeps the normal line height on top of that.
            subTextBottom1.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desTextLineSpace, getResources().getDisplayMetrics()), 1.f);

            LinearLayout.LayoutParams subTextBottom1Param = (LinearLayout.LayoutParams)subTextBottom1.getLayoutParams();
            // Keeps the left, top and right margins from the layout and replaces only the bottom
            // one.
            subTextBottom1Param.setMargins(subTextBottom1Param.leftMargin, subTextBottom1Param.topMargin, subTextBottom1Param.rightMargin, GFun.dp2px(getResources(), bottomDes1Bottom));
            subTextBottom1.setLayoutParams(subTextBottom1Param);
            TextView subTextBottom2 = (TextView)findViewById(R.id.sub_text_bottom_2);
            subTextBottom2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, desTextSize);
            subTextBottom2.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desTextLineSpace, getResources().getDisplayMetrics()), 1.f);
            LinearLayout.LayoutParams subTextBottom2Param = (LinearLayout.LayoutParams)subTextBottom2.getLayoutParams();
            subTextBottom2Param.setMargins(subTextBottom2Param.leftMargin, subTextBottom2Param.topMargin, subTextBottom2Param.rightMargin, GFun.dp2px(getResources(), bottomDes2Bottom));
            subTextBottom2.setLayoutParams(subTextBottom2Param);

            TextView passBottomText = (TextView)findViewById(R.id.pass_bottom_text);
            passBottomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, desTextSize);
            passBottomText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desTextLineSpace, getResources().getDisplayMetrics()), 1.f);
            LinearLayout.LayoutParams passBottomTextParam = (LinearLayout.LayoutParams)passBottomText.getLayoutParams();
            passBottomTextParam.setMargins(passBottomTextParam.leftMargin, passBottomTextParam.topMargin, passBottomTextParam.rightMargin, GFun.dp2px(getResources(), bottomDes2Bottom));
            passBottomText.setLayoutParams(passBottomTextParam);
        }

        final TextView vipDesText = (TextView)findViewById(R.id.vip_des_text);
        // Line count is only known after layout, so the check runs in a posted runnable. A
        // description wrapping past two lines drops to 13 dp with no extra spacing and, on API 26
        // or later, may autosize anywhere between 8 and 13 dp in 1 dp steps.
        vipDesText.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = vipDesText.getLineCount();
                if (lines > 2) {
                    vipDesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    vipDesText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), 1.f);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // Uniform autosizing only exists from API 26 (O), so older devices keep
                        // the fixed 13 dp text set just above.
                        vipDesText.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }
        });
        final TextView ultraDesText = (TextView)findViewById(R.id.ultra_des_text);
        // Same post-layout shrink for the ultra tier description.
        ultraDesText.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = ultraDesText.getLineCount();
                if (lines > 2) {
                    ultraDesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    ultraDesText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), 1.f);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        ultraDesText.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }
        });
        final TextView masterDesText = (TextView)findViewById(R.id.master_des_text);
        // Same post-layout shrink for the master tier description.
        masterDesText.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = masterDesText.getLineCount();
                if (lines > 2) {
                    masterDesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    masterDesText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), 1.f);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        masterDesText.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }
        });

        final TextView ultraPassDesText = (TextView)findViewById(R.id.ultra_pass_des_text);
        // Same post-layout shrink for the weekly raid pass card description.
        ultraPassDesText.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = ultraPassDesText.getLineCount();
                if (lines > 2) {
                    ultraPassDesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    ultraPassDesText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), 1.f);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        ultraPassDesText.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }
        });

        final TextView hostPassDesText1 = (TextView)findViewById(R.id.host_pass_des_text_1);
        // Same post-layout shrink for the one-hour host pass card description.
        hostPassDesText1.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = hostPassDesText1.getLineCount();
                if (lines > 2) {
                    hostPassDesText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    hostPassDesText1.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), 1.f);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        hostPassDesText1.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }
        });
        final TextView hostPassDesText3 = (TextView)findViewById(R.id.host_pass_des_text_3);
        // Same post-layout shrink for the three-hour host pass card description.
        hostPassDesText3.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = hostPassDesText3.getLineCount();
                if (lines > 2) {
                    hostPassDesText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    hostPassDesText3.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()), 1.f);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        hostPassDesText3.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }
        });
        // Must follow every size decision above, since it reads viewSize and iconImageState for
        // icon sizes and for the adapter it creates.
        initSetup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the billing manager's reference, so later billing events no longer call into this
        // finished activity.
        BillingManager.manager().raidCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow goes through onBackPressed, so an open overlay closes first
        // instead of the whole screen going away.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Price string for a subscription tier as the carousel numbers them: 1 vip, 2 ultra, 3 master.
     * Any other level returns an empty string; the text itself comes from BillingManager.
     */
    @Override
    public String getPurchasePrice(int level) {
        if (level == 1) {
            return BillingManager.manager().getPriceStr("raid_vip");
        } else if (level == 2) {
            return BillingManager.manager().getPriceStr("raid_ultra");
        } else if (level == 3) {
            return BillingManager.manager().getPriceStr("raid_master");
        }
        return "";
    }

    /**
     * Regular price for a pass type: 1 is the weekly raid pass, 2 the one-hour host pass, 3 the
     * three-hour host pass. Any other type gives an empty string.
     */
    public String getPassPurchasePrice(int type) {
        if (type == 1) {
            return BillingManager.manager().getSinglePurchasePriceStr("raid_pro_pass_week");
        } else if (type == 2) {
            return BillingManager.manager().getSinglePurchasePriceStr("host_express_1_hr");
        } else if (type == 3) {
            return BillingManager.manager().getSinglePurchasePriceStr("express_host_3_hour");
        } else {
            return "";
        }
    }

    /**
     * Same type numbering as getPassPurchasePrice, but for the discounted products;
     * passPurchaseButtonPressed buys these same ids when the user is a VIP member.
     */
    public String getDiscountPassPurchasePrice(int type) {
        if (type == 1) {
            return BillingManager.manager().getSinglePurchasePriceStr("raid_pro_pass_week_discount");
        } else if (type == 2) {
            return BillingManager.manager().getSinglePurchasePriceStr("host_express_1_hr_discount");
        } else if (type == 3) {
            return BillingManager.manager().getSinglePurchasePriceStr("express_host_3_hour_discount");
        } else {
            return "";
        }
    }

    /**
     * True only when a user is signed in and raidProLevel is above 0. With no signed-in user it
     * returns false, so every price display falls back to the regular price.
     */
    @Override
    public boolean isRaidVIPMember() {
        if(SignInManager.manager().signedInUser != null && SignInManager.manager().signedInUser.raidProLevel() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Title follows curPage, with pages ordered vip, ultra, master; any other page value leaves
     * the title unchanged.
     */
    void updateTitle() {
        if (curPage == 0) {
            setTitle(getString(R.string.raid_vip));
        } else if (curPage == 1) {
            setTitle(getString(R.string.raid_ultra));
        } else if (curPage == 2) {
            setTitle(getString(R.string.raid_master));
        }
    }

    /**
     * Redraws every part of the main list that depends on the signed-in user; with nobody signed
     * in it only reaches the pass label update at the end. Copying the raid info first means the
     * Firestore listener compares later snapshots against what is now on screen.
     */
    void setupViews() {
        PokeGenieUser savedUserNew = SignInManager.manager().signedInUser;
        if (savedUserNew != null) {
            // Stored so the listener's raidProInfoSame check can skip redraws when these fields
            // have not changed.
            savedUser.copyRaidProInfo(savedUserNew);

            // Subscription level numbering here runs opposite to the purchase ids: 3 is vip, 2
            // ultra, 1 master and 0 means no subscription.
            int curSubStatus = savedUserNew.raidProSubLevel();
            View subStatusHeader = findViewById(R.id.subscription_status_header);
            View statusSection = findViewById(R.id.raid_status_section);
            TextView statusText2 = (TextView)findViewById(R.id.raid_status_text_2);

            boolean isVipUser = isRaidVIPMember();

            TextView pTextOri1 = (TextView)findViewById(R.id.ultra_pass_price_discount_text);
            TextView pTextOri3 = (TextView)findViewById(R.id.host_pass_price_discount_text_1);
            TextView pTextOri5 = (TextView)findViewById(R.id.host_pass_price_discount_text_3);
            TextView pTextNew1 = (TextView)findViewById(R.id.ultra_pass_price_text);
            TextView pTextNew3 = (TextView)findViewById(R.id.host_pass_price_text_1);
            TextView pTextNew5 = (TextView)findViewById(R.id.host_pass_price_text_3);

            View pSection2 = findViewById(R.id.ultra_pass_price_padding);
            View pSection4 = findViewById(R.id.host_pass_price_padding_1);
            View pSection6 = findViewById(R.id.host_pass_price_padding_3);

            // VIP members see the regular pass price struck through (the flag is set once in
            // initSetup) beside the discounted price. Everyone else sees only the regular price,
            // written into the same view, while the struck-through view and its padding are
            // hidden.
            if (isVipUser) {
                pTextOri1.setVisibility(View.VISIBLE);
                pTextOri3.setVisibility(View.VISIBLE);
                pTextOri5.setVisibility(View.VISIBLE);
                pSection2.setVisibility(View.VISIBLE);
                pSection4.setVisibility(View.VISIBLE);
                pSection6.setVisibility(View.VISIBLE);

                pTextOri1.setText(getPassPurchasePrice(1));
                pTextOri3.setText(getPassPurchasePrice(2));
                pTextOri5.setText(getPassPurchasePrice(3));
                pTextNew1.setText(getDiscountPassPurchasePrice(1));
                pTextNew3.setText(getDiscountPassPurchasePrice(2));
                pTextNew5.setText(getDiscountPassPurchasePrice(3));
            } else {
                pTextOri1.setVisibility(View.GONE);
                pTextOri3.setVisibility(View.GONE);
                pTextOri5.setVisibility(View.GONE);
                pSection2.setVisibility(View.GONE);
                pSection4.setVisibility(View.GONE);
                pSection6.setVisibility(View.GONE);

                pTextNew1.setText(getPassPurchasePrice(1));
                pTextNew3.setText(getPassPurchasePrice(2));
                pTextNew5.setText(getPassPurchasePrice(3));
            }

            // Status header, tier icon and the "active" line appear only while a subscription
            // level above 0 is held.
            if (curSubStatus > 0) {
                subStatusHeader.setVisibility(View.VISIBLE);
                statusSection.setVisibility(View.VISIBLE);

                ImageView statusImage = (ImageView)findViewById(R.id.raid_status_image);
                if (curSubStatus == 3) {
                    statusImage.setImageResource(R.drawable.raid_vip);
                } else if (curSubStatus == 2) {
                    statusImage.setImageResource(R.drawable.raid_ultra);
                } else if (curSubStatus == 1) {
                    statusImage.setImageResource(R.drawable.raid_master);
                }
                String statusValue = "";
                if (curSubStatus == 3) {
                    statusValue = getString(R.string.raid_vip);
                } else if (curSubStatus == 2) {
                    statusValue = getString(R.string.raid_ultra);
                } else if (curSubStatus == 1) {
                    statusValue = getString(R.string.raid_master);
                }
                TextView statusText = (TextView)findViewById(R.id.raid_status_text);
                statusText.setText(String.format(getString(R.string.sub_active), statusValue));

                // A scheduled change is one where raidProNext names a tier other than the current
                // one; a value of 0 means nothing is scheduled.
                boolean showNextStatus = false;
                if (savedUserNew.raidProNext > 0) {
                    if (savedUserNew.raidProNext != curSubStatus) {
                        showNextStatus = true;
                    }
                }

                // The second status line appears when a tier change is scheduled or proStatus is
                // -1, -2 or -3. -2 and -3 each put their own failure line first, while -1 adds
                // none. For example, proStatus -3 with no change scheduled gives the billing
                // failure line, a newline, then the will-expire message with the date.
                if (showNextStatus || savedUserNew.proStatus == -1 || savedUserNew.proStatus == -2 || savedUserNew.proStatus == -3) {
                    String expireDate = "";
                    String failNotify = "";
                    String failStatus = null;

                    if (savedUserNew.proStatus == -2) {
                        failStatus = getString(R.string.subscription_status_failed_to_renew);
                        failNotify += String.format("%s\n", failStatus);
                    }
                    if (savedUserNew.proStatus == -3) {
                        failStatus = getString(R.string.subscription_status_failed_to_renew_billing);
                        failNotify += String.format("%s\n", failStatus);
                    }

                    // Without an expiry time the date stays empty and the message is still
                    // formatted, just with an empty date.
                    if (savedUserNew.raidProExpireTime != null) {
                        DateFormat localDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                        expireDate = localDate.format(savedUserNew.raidProExpireTime);
                    }

                    String displayString;
                    if (showNextStatus) {
                        String nextName = "";
                        if (savedUserNew.raidProNext == 3) {
                            nextName = getString(R.string.raid_vip);
                        } else if (savedUserNew.raidProNext == 2) {
                            nextName = getString(R.string.raid_ultra);
                        } else if (savedUserNew.raidProNext == 1) {
                            nextName = getString(R.string.raid_master);
                        }
                        String nextMsg = String.format(getString(R.string.subscription_will_change), nextName, expireDate);
                        displayString = String.format("%s%s", failNotify, nextMsg);
                    } else {
                        String nextMsg = String.format(getString(R.string.subscription_will_expire), expireDate);
                        displayString = String.format("%s%s", failNotify, nextMsg);
                    }
                    // Only the failure line is coloured red. It is found with indexOf, and since
                    // failNotify is placed first the match is at the start of the text.
                    final Spannable wordToSpan = new SpannableString(displayString);
                    if (failStatus != null) {
                        int indexStart = displayString.indexOf(failStatus, 0);
                        int indexEnd = indexStart + failStatus.length();
                        if (indexStart >= 0) {
                            wordToSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_red_800, this)), indexStart, indexEnd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    statusText2.setText(wordToSpan, TextView.BufferType.SPANNABLE);
                    statusText2.setVisibility(View.VISIBLE);
                } else {
                    statusText2.setVisibility(View.GONE);
                }
            } else {
                subStatusHeader.setVisibility(View.GONE);
                statusSection.setVisibility(View.GONE);
                statusText2.setVisibility(View.GONE);
            }

            View vipButton = findViewById(R.id.raid_vip);
            View ultraButton = findViewById(R.id.raid_ultra);
            View masterButton = findViewById(R.id.raid_master);

            // All three tier buttons are reset to full opacity before the checks below dim some of
            // them, because the same views are reused on every redraw.
            vipButton.setAlpha(1.f);
            ultraButton.setAlpha(1.f);
            masterButton.setAlpha(1.f);

            // An active weekly raid pass blocks the tier prices the same way an active
            // subscription does.
            boolean isPassActive = savedUserNew.raidPassIsActive();

            View vipCheck = findViewById(R.id.vip_check);
            View vipPriceTitle = findViewById(R.id.vip_price_month_text);
            View vipPriceText = findViewById(R.id.vip_price_text);
            // Each tier shows a check when it is the current subscription. While any other
            // subscription or the raid pass is active, its price is hidden and its button dimmed
            // to half opacity; otherwise its monthly price shows. An ultra subscriber (level 2),
            // for example, sees a check on ultra and dimmed vip and master buttons.
            if (curSubStatus == 3) {
                vipCheck.setVisibility(View.VISIBLE);
                vipPriceTitle.setVisibility(View.GONE);
                vipPriceText.setVisibility(View.GONE);
            } else if (curSubStatus > 0 || isPassActive) {
                vipCheck.setVisibility(View.GONE);
                vipPriceTitle.setVisibility(View.GONE);
                vipPriceText.setVisibility(View.GONE);
                vipButton.setAlpha(0.5f);
            } else {
                vipCheck.setVisibility(View.GONE);
                vipPriceTitle.setVisibility(View.VISIBLE);
                vipPriceText.setVisibility(View.VISIBLE);
            }

            View ultraCheck = findViewById(R.id.ultra_check);
            View ultraPriceTitle = findViewById(R.id.ultra_price_month_text);
            View ultraPriceText = findViewById(R.id.ultra_price_text);
            if (curSubStatus == 2) {
                ultraCheck.setVisibility(View.VISIBLE);
                ultraPriceTitle.setVisibility(View.GONE);
                ultraPriceText.setVisibility(View.GONE);
            } else if (curSubStatus > 0 || isPassActive) {
                ultraCheck.setVisibility(View.GONE);
                ultraPriceTitle.setVisibility(View.GONE);
                ultraPriceText.setVisibility(View.GONE);
                ultraButton.setAlpha(0.5f);
            } else {
                ultraCheck.setVisibility(View.GONE);
                ultraPriceTitle.setVisibility(View.VISIBLE);
                ultraPriceText.setVisibility(View.VISIBLE);
            }

            View masterCheck = findViewById(R.id.master_check);
            View masterPriceTitle = findViewById(R.id.master_price_month_text);
            View masterPriceText = findViewById(R.id.master_price_text);
            if (curSubStatus == 1) {
                masterCheck.setVisibility(View.VISIBLE);
                masterPriceTitle.setVisibility(View.GONE);
                masterPriceText.setVisibility(View.GONE);
            } else if (curSubStatus > 0 || isPassActive) {
                masterCheck.setVisibility(View.GONE);
                masterPriceTitle.setVisibility(View.GONE);
                masterPriceText.setVisibility(View.GONE);
                masterButton.setAlpha(0.5f);
            } else {
                masterCheck.setVisibility(View.GONE);
                masterPriceTitle.setVisibility(View.VISIBLE);
                masterPriceText.setVisibility(View.VISIBLE);
            }

            int proLevel = savedUserNew.raidProSubLevel();
            boolean isProMember = isRaidVIPMember();

            View u1 = findViewById(R.id.ultra_pass);
            // The weekly raid pass card is hidden at sub levels 1 and 2. At any other level it
            // shows either a check, while the pass runs, or its price.
            if (proLevel == 1 || proLevel == 2) {
                u1.setVisibility(View.GONE);
            } else {
                u1.setVisibility(View.VISIBLE);
                View u2 = findViewById(R.id.ulta_pass_check_section);
                View u3 = findViewById(R.id.ultra_pass_price_section);
                if (isPassActive) {
                    u2.setVisibility(View.VISIBLE);
                    u3.setVisibility(View.GONE);
                } else {
                    u2.setVisibility(View.GONE);
                    u3.setVisibility(View.VISIBLE);
                }
            }
            // Host pass cards: an active three-hour pass hides the one-hour card and an active
            // one-hour pass hides the three-hour card, and the card for the active duration swaps
            // its price for a check. Without an active host pass both cards show their prices.
            View vipPassView = findViewById(R.id.host_pass_1);
            boolean isHostPassActive = savedUserNew.hostPassIsActive();
            if (isHostPassActive && savedUserNew.hostPassDuration == 3) {
                vipPassView.setVisibility(View.GONE);
            } else {
                vipPassView.setVisibility(View.VISIBLE);
                View v1 = findViewById(R.id.host_pass_check_section_1);
                View v2 = findViewById(R.id.host_pass_price_section_1);
                if (isHostPassActive && savedUserNew.hostPassDuration == 1) {
                    v1.setVisibility(View.VISIBLE);
                    v2.setVisibility(View.GONE);
                } else {
                    v1.setVisibility(View.GONE);
                    v2.setVisibility(View.VISIBLE);
                }
            }

            View masterPassView = findViewById(R.id.host_pass_3);
            if (isHostPassActive && savedUserNew.hostPassDuration == 1) {
                masterPassView.setVisibility(View.GONE);
            } else {
                masterPassView.setVisibility(View.VISIBLE);
                View v1 = findViewById(R.id.host_pass_check_section_3);
                View v2 = findViewById(R.id.host_pass_price_section_3);
                if (isHostPassActive && savedUserNew.hostPassDuration == 3) {
                    v1.setVisibility(View.VISIBLE);
                    v2.setVisibility(View.GONE);
                } else {
                    v1.setVisibility(View.GONE);
                    v2.setVisibility(View.VISIBLE);
                }
            }
        }
        // Runs even without a signed-in user; updatePassVisible then returns early and the
        // countdown code is skipped.
        updatePassExpireLabels();
    }

    /**
     * Shows or hides the pass status block at the top of the list from the user's pass states.
     * Without any active pass the whole block goes; otherwise each active pass gets its own row,
     * with a separator only when both are active. It returns at once when nobody is signed in.
     */
    void updatePassVisible() {
        PokeGenieUser savedUserNew = SignInManager.manager().signedInUser;
        if (savedUserNew == null) {
            return;
        }
        View raidPassHeader = findViewById(R.id.raid_pass_header);
        View ultraPassStatusSection = findViewById(R.id.ultra_pass_status_section);
        TextView ultraPassExpireText = (TextView)findViewById(R.id.ultra_pass_expire_text);
        View passSepView = findViewById(R.id.pass_sep_view);
        View hostPassStatusSection = findViewById(R.id.host_pass_status_section);
        TextView hostPassWillActivateText = (TextView)findViewById(R.id.host_pass_will_activate_text);
        TextView hostPassExpireText = (TextView)findViewById(R.id.host_pass_expire_text);

        TextView activatePassText = (TextView)findViewById(R.id.activate_pass_text);
        // Hidden by default, and only host pass state 3 reveals it below. The click listener is
        // attached again on every call, replacing the previous one.
        activatePassText.setVisibility(View.GONE);
        activatePassText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activePass();
            }
        });
        TextView hostPassActiveText = (TextView)findViewById(R.id.host_pass_active_text);

        if (!savedUserNew.raidPassIsActive() && !savedUserNew.hostPassIsActive()) {
            raidPassHeader.setVisibility(View.GONE);
            ultraPassStatusSection.setVisibility(View.GONE);
            ultraPassExpireText.setVisibility(View.GONE);
            passSepView.setVisibility(View.GONE);
            hostPassStatusSection.setVisibility(View.GONE);
            hostPassWillActivateText.setVisibility(View.GONE);
            hostPassExpireText.setVisibility(View.GONE);
        } else {
            raidPassHeader.setVisibility(View.VISIBLE);
            if (savedUserNew.raidPassIsActive()) {
                ultraPassStatusSection.setVisibility(View.VISIBLE);
                ultraPassExpireText.setVisibility(View.VISIBLE);
            } else {
                ultraPassStatusSection.setVisibility(View.GONE);
                ultraPassExpireText.setVisibility(View.GONE);
            }
            if (savedUserNew.raidPassIsActive() && savedUserNew.hostPassIsActive()) {
                passSepView.setVisibility(View.VISIBLE);
            } else {
                passSepView.setVisibility(View.GONE);
            }
            if (savedUserNew.hostPassIsActive()) {
                // hostPassActive picks the row style: 1 shows the active label in green with the
                // countdown, 2 swaps the row for the will-activate text but keeps the expire view,
                // which updatePassExpireLabels fills with the duration, and 3 shows the pass name
                // by duration with an activate link and no countdown. Any other value leaves these
                // views as they were.
                if (savedUserNew.hostPassActive == 1) {
                    hostPassStatusSection.setVisibility(View.VISIBLE);
                    hostPassWillActivateText.setVisibility(View.GONE);
                    hostPassActiveText.setText(getString(R.string.express_host_pass_active));
                    hostPassActiveText.setTextColor(GFun.getColorC(R.color.md_green_600, this));
                    hostPassExpireText.setVisibility(View.VISIBLE);
                } else if (savedUserNew.hostPassActive == 2) {
                    hostPassStatusSection.setVisibility(View.GONE);
                    hostPassWillActivateText.setVisibility(View.VISIBLE);
                    hostPassExpireText.setVisibility(View.VISIBLE);
                } else if (savedUserNew.hostPassActive == 3) {
                    hostPassStatusSection.setVisibility(View.VISIBLE);
                    hostPassWillActivateText.setVisibility(View.GONE);
                    activatePassText.setVisibility(View.VISIBLE);
                    if (savedUserNew.hostPassDuration == 3) {
                        hostPassActiveText.setText(getString(R.string.host_express_3_hr));
                    } else {
                        hostPassActiveText.setText(getString(R.string.host_express_1_hr));
                    }
                    hostPassActiveText.setTextColor(GFun.getColorC(R.color.dark_black, this));
                    hostPassExpireText.setVisibility(View.GONE);
                }
            } else {
                hostPassStatusSection.setVisibility(View.GONE);
                hostPassWillActivateText.setVisibility(View.GONE);
                hostPassExpireText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers a Firestore listener on the signed-in user's document, once only; it does nothing
     * if already attached or if there is no user or user id. Each snapshot is merged into the
     * shared user object in place, so the values it brings are visible everywhere that object is
     * read.
     */
    void attachDataListener() {
        if (dataListener != null) {
            return;
        }
        final PokeGenieUser user = SignInManager.manager().signedInUser;
        if(user == null || user.userId == null) {
            return;
        }
        dataListener = FirebaseFirestore.getInstance().collection(SignInManager.SERVER_USERS).document(user.userId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                        // On a listen error this event is only logged and ignored; the
                        // registration itself is kept.
                        if (e != null) {
                            Log.w("pgTest", "Listen failed.", e);
                            return;
                        }
                        if (snapshot != null && snapshot.exists()) {
                            Log.d("pgTest", "Current data: " + snapshot.getData());
                            user.populate(snapshot.getData());
                            // Redraws only when the raid subscription fields differ from the copy
                            // setupViews stored, so unrelated document changes do not trigger a
                            // full rebuild.
                            if (!savedUser.raidProInfoSame(user)) {
                                updateViews();
                            }
                        } else {
                            Log.d("pgTest", "Current data: null");
                        }
                    }
                });
    }

    /**
     * Removes the registration and clears the field so attachDataListener can register again
     * later.
     */
    void detachListener() {
        if (dataListener != null){
            dataListener.remove();
            dataListener = null;
        }
    }

    /**
     * Back first closes any open overlay (states 1 to 4) with a 250 ms fade and restores the main
     * screen's colours and title; only in state 0 does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (viewState == 1 || viewState == 2 || viewState == 3 || viewState == 4) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.f,0.f);
            fadeOut.setDuration(250);
            if (viewState == 1) {
                // The overlay is hidden when the fade ends. An AlphaAnimation does not change
                // visibility, so without this the overlay would reappear at full opacity once the
                // animation finished.
                subscriptionSection.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationEnd(Animation animation1) {
                        subscriptionSection.setVisibility(View.GONE);
                    }
                    public void onAnimationRepeat(Animation animation2) {
                    }
                    public void onAnimationStart(Animation animation3) {
                    }
                });
            } else {
                passSection.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationEnd(Animation animation1) {
                        passSection.setVisibility(View.GONE);
                    }
                    public void onAnimationRepeat(Animation animation2) {
                    }
                    public void onAnimationStart(Animation animation3) {
                    }
                });
            }

            // Undoes setNavBarColor: the primary dark status bar, a light navigation bar, and the
            // light-bar flag set again so its icons turn dark.
            getWindow().setStatusBarColor(getColor(R.color.colorPrimaryDark));
            getWindow().setNavigationBarColor(Color.rgb(242, 242, 242));
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.colorPrimary)));
            setTitle(getString(R.string.raid_shop));

            // Back to the main list, so the scroll listener stops tinting the bars.
            viewState = 0;

            if (actionBarImage != null) {
                actionBarImage.setVisibility(View.GONE);
            }
            // Counterpart of the overlay openers, which set the main view INVISIBLE at the end of
            // their fade-in.
            findViewById(R.id.main_view).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Routes every title change, including calls the framework makes, to the custom action bar
     * text; nothing is shown until onCreate has found that view.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (actionBarTextView != null) {
            actionBarTextView.setText(title);
        }
    }

    /**
     * Paints the screen for a tier or pass colour: the subscription overlay and action bar get the
     * colour as is, the status and navigation bars get its darkened form, and the
     * light-navigation-bar flag is cleared so bar icons stay light on the dark background.
     */
    void setNavBarColor(int color) {
        if (subscriptionSection != null) {
            subscriptionSection.setBackgroundColor(color);
        }
        int newColor = darkenColor(color);
        getWindow().setStatusBarColor(newColor);
        getWindow().setNavigationBarColor(newColor);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * Icons move into the action bar only in state 1, where the pass pages drop their own.
     */
    boolean showActionBarImage() {
        return iconImageState == 1;
    }

    /**
     * Builds the main screen once: small-screen icon sizes, static price labels, click handlers
     * that open the overlays, the paged carousel with its scroll and snap behaviour, and finally
     * the user-dependent parts through setupViews.
     */
    void initSetup() {
        int screenPxHeights = GFun.getScreenHeight();
        int screenDpHeights = GFun.px2dp(getResources(), screenPxHeights);
        // Below 650 dp, the same threshold as size class 2, all six list icons shrink to 30 dp
        // square.
        if (screenDpHeights < 650) {
            ImageView vipImage = (ImageView)findViewById(R.id.vip_image);
            LinearLayout.LayoutParams vipImageParam = (LinearLayout.LayoutParams)vipImage.getLayoutParams();
            vipImageParam.width = GFun.dp2px(getResources(), 30);
            vipImageParam.height = GFun.dp2px(getResources(), 30);
            vipImage.setLayoutParams(vipImageParam);

            ImageView ultraImage = (ImageView)findViewById(R.id.ultra_image);
            LinearLayout.LayoutParams ultraImageParam = (LinearLayout.LayoutParams)ultraImage.getLayoutParams();
            ultraImageParam.width = GFun.dp2px(getResources(), 30);
            ultraImageParam.height = GFun.dp2px(getResources(), 30);
            ultraImage.setLayoutParams(ultraImageParam);

            ImageView masterImage = (ImageView)findViewById(R.id.master_image);
            LinearLayout.LayoutParams masterImageParam = (LinearLayout.LayoutParams)masterImage.getLayoutParams();
            masterImageParam.width = GFun.dp2px(getResources(), 30);
            masterImageParam.height = GFun.dp2px(getResources(), 30);
            masterImage.setLayoutParams(masterImageParam);

            ImageView u2 = (ImageView)findViewById(R.id.ultra_pass_image);
            LinearLayout.LayoutParams u3 = (LinearLayout.LayoutParams)u2.getLayoutParams();
            u3.width = GFun.dp2px(getResources(), 30);
            u3.height = GFun.dp2px(getResources(), 30);
            u2.setLayoutParams(u3);
            ImageView v2 = (ImageView)findViewById(R.id.pass_image_1);
            LinearLayout.LayoutParams v3 = (LinearLayout.LayoutParams)v2.getLayoutParams();
            v3.width = GFun.dp2px(getResources(), 30);
            v3.height = GFun.dp2px(getResources(), 30);
            v2.setLayoutParams(v3);
            ImageView v5 = (ImageView)findViewById(R.id.pass_image_3);
            LinearLayout.LayoutParams v6 = (LinearLayout.LayoutParams)v5.getLayoutParams();
            v6.width = GFun.dp2px(getResources(), 30);
            v6.height = GFun.dp2px(getResources(), 30);
            v5.setLayoutParams(v6);
        }

        subscriptionSection = findViewById(R.id.subscription_section);
        passSection = findViewById(R.id.pass_section);

        ((TextView)findViewById(R.id.vip_price_month_text)).setText(String.format("/%s", getString(R.string.Month)));
        ((TextView)findViewById(R.id.ultra_price_month_text)).setText(String.format("/%s", getString(R.string.Month)));
        ((TextView)findViewById(R.id.master_price_month_text)).setText(String.format("/%s", getString(R.string.Month)));

        // Strike-through is set once here; setupViews afterwards only toggles the visibility and
        // text of these views.
        TextView pText1 = (TextView)findViewById(R.id.ultra_pass_price_discount_text);
        pText1.setPaintFlags(pText1.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
        TextView pText3 = (TextView)findViewById(R.id.host_pass_price_discount_text_1);
        pText3.setPaintFlags(pText3.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
        TextView pText6 = (TextView)findViewById(R.id.host_pass_price_discount_text_3);
        pText6.setPaintFlags(pText6.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);

        ((TextView)findViewById(R.id.vip_price_text)).setText(BillingManager.manager().getPriceStr("raid_vip"));
        ((TextView)findViewById(R.id.ultra_price_text)).setText(BillingManager.manager().getPriceStr("raid_ultra"));
        ((TextView)findViewById(R.id.master_price_text)).setText(BillingManager.manager().getPriceStr("raid_master"));

        // Both overlays start hidden, matching viewState 0.
        subscriptionSection.setVisibility(View.GONE);
        passSection.setVisibility(View.GONE);
        final View mainView = findViewById(R.id.main_view);
        // Each tier card jumps the carousel to its page before the overlay appears, so the overlay
        // opens on the tapped tier with the matching colours, title and dots.
        RelativeLayout raidvip = (RelativeLayout)findViewById(R.id.raid_vip);
        raidvip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPage(0);
                viewState = 1;
                if (showActionBarImage()) {
                    actionBarImage.setImageResource(R.drawable.raid_vip);
                    actionBarImage.setVisibility(View.VISIBLE);
                }

                // Despite the name, this animation fades the overlay in from 0 to 1 over 250 ms.
                // The main view is hidden only when it ends, so it stays behind the overlay during
                // the fade, and INVISIBLE keeps its layout space.
                AlphaAnimation fadeOut = new AlphaAnimation(0.f,1.f);
                fadeOut.setDuration(250);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationEnd(Animation animation1) {
                        mainView.setVisibility(View.INVISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation2) {
                    }
                    public void onAnimationStart(Animation animation3) {
                    }
                });
                subscriptionSection.startAnimation(fadeOut);
                subscriptionSection.setVisibility(View.VISIBLE);


                // Rebinds the carousel pages so they show the current user state when the overlay
                // opens.
                shopAdapter.notifyDataSetChanged();
            }
        });

        RelativeLayout raidultra = (RelativeLayout)findViewById(R.id.raid_ultra);
        // Same as the vip card, for page 1.
        raidultra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPage(1);
                viewState = 1;
                if (showActionBarImage()) {
                    actionBarImage.setImageResource(R.drawable.raid_ultra);
                    actionBarImage.setVisibility(View.VISIBLE);
                }

                AlphaAnimation fadeOut = new AlphaAnimation(0.f,1.f);
                fadeOut.setDuration(250);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationEnd(Animation animation1) {
                        mainView.setVisibility(View.INVISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation2) {
                    }
                    public void onAnimationStart(Animation animation3) {
                    }
                });
                subscriptionSection.startAnimation(fadeOut);
                subscriptionSection.setVisibility(View.VISIBLE);
                shopAdapter.notifyDataSetChanged();
            }
        });

        RelativeLayout raidmaster = (RelativeLayout)findViewById(R.id.raid_master);
        // Same as the vip card, for page 2.
        raidmaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPage(2);
                viewState = 1;
                if (showActionBarImage()) {
                    actionBarImage.setImageResource(R.drawable.raid_master);
                    actionBarImage.setVisibility(View.VISIBLE);
                }
                AlphaAnimation fadeOut = new AlphaAnimation(0.f,1.f);
                fadeOut.setDuration(250);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationEnd(Animation animation1) {
                        mainView.setVisibility(View.INVISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation2) {
                    }
                    public void onAnimationStart(Animation animation3) {
                    }
                });
                subscriptionSection.startAnimation(fadeOut);
                subscriptionSection.setVisibility(View.VISIBLE);
                shopAdapter.notifyDataSetChanged();
            }
        });

        // Both host pass overlays share this background and bar colour; the weekly raid pass uses
        // getProColor(1) instead.
        final int hostPassColor = Color.rgb(13, 51, 44);

        final FrameLayout passContentView = (FrameLayout)findViewById(R.id.pass_content);
        RelativeLayout ultraPass = (RelativeLayout)findViewById(R.id.ultra_pass);
        // Pass cards set viewState 2, 3 or 4, which updateViews later uses to rebuild the same
        // pass page when data changes.
        ultraPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewState = 2;
                if (showActionBarImage()) {
                    actionBarImage.setImageResource(R.drawable.ultra_pass);
                    actionBarImage.setVisibility(View.VISIBLE);
                }

                AlphaAnimation fadeOut = new AlphaAnimation(0.f,1.f);
                fadeOut.setDuration(250);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationEnd(Animation animation1) {
                        mainView.setVisibility(View.INVISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation2) {
                    }
                    public void onAnimationStart(Animation animation3) {
                    }
                });
                passSection.startAnimation(fadeOut);
                passSection.setVisibility(View.VISIBLE);
                passSection.setBackgroundColor(getProColor(1));
                setNavBarColor(getProColor(1));
                setTitle(getString(R.string.raid_ultra_weekly_pass));
                // The page is rebuilt from scratch on every open, so it always reflects the user
                // state at that moment.
                passContentView.removeAllViews();
                passContentView.addView(getUltraPassLayout());
            }
        });

        RelativeLayout vipPass = (RelativeLayout)findViewById(R.id.host_pass_1);
        // Opens the one-hour host pass page in the pass overlay as state 3.
        vipPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewState = 3;
                if (showActionBarImage()) {
                    actionBarImage.setImageResource(R.drawable.host_express_pass);
                    actionBarImage.setVisibility(View.VISIBLE);
                }
                AlphaAnimation fadeOut = new AlphaAnimation(0.f,1.f);
                fadeOut.setDuration(250);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationEnd(Animation animation1) {
                        mainView.setVisibility(View.INVISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation2) {
                    }
                    public void onAnimationStart(Animation animation3) {
                    }
                });
                passSection.startAnimation(fadeOut);
                passSection.setVisibility(View.VISIBLE);
                passSection.setBackgroundColor(hostPassColor);
                setNavBarColor(hostPassColor);
                setTitle(getString(R.string.host_express_1_hr));
                passContentView.removeAllViews();
                passContentView.addView(getHostPass1Layout());
            }
        });


        RelativeLayout masterPass = (RelativeLayout)findViewById(R.id.host_pass_3);
        // Opens the three-hour host pass page as state 4, with the same colour and icon as the
        // one-hour page.
        masterPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewState = 4;
                if (showActionBarImage()) {
                    actionBarImage.setImageResource(R.drawable.host_express_pass);
                    actionBarImage.setVisibility(View.VISIBLE);
                }
                AlphaAnimation fadeOut = new AlphaAnimation(0.f,1.f);
                fadeOut.setDuration(250);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationEnd(Animation animation1) {
                        mainView.setVisibility(View.INVISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation2) {
                    }
                    public void onAnimationStart(Animation animation3) {
                    }
                });
                passSection.startAnimation(fadeOut);
                passSection.setVisibility(View.VISIBLE);
                passSection.setBackgroundColor(hostPassColor);
                setNavBarColor(hostPassColor);
                setTitle(getString(R.string.host_express_3_hr));

                passContentView.removeAllViews();
                passContentView.addView(getHostPass3Layout());
            }
        });

        // Start colour for page 0; setPage and the scroll listener replace it as the page changes.
        subscriptionSection.setBackgroundColor(getProColor(0));

        final RecyclerView recycleView = (RecyclerView) findViewById(R.id.rc_recycleView);
        recycleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        int initPage = 3;
        // The adapter is given this activity twice, as context and as its callback, together with
        // the size class and icon mode chosen in onCreate.
        recycleView.setAdapter(shopAdapter = new RaidShopAdapter(this, initPage, this, viewSize, iconImageState));

        final TextView pageText = (TextView)findViewById(R.id.page_text);
        recycleView.scrollToPosition(0);
        // Derives the page from the scroll offset by rounding to the nearest page: with a 1000 px
        // page and an offset of 1600, newPage is (1600 + 500) / 1000 = 2. While an overlay is open
        // the bar colours blend the page on the left (offsetP = 1) and the next one (2), here at
        // 40% and 60%.
        recycleView.setOnScrollChangeListener(new RecyclerView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                int pageWidth = recycleView.getWidth();
                int offset = recycleView.computeHorizontalScrollOffset();
                int offsetP = offset / pageWidth;
                int offsetPC = offsetP + 1;

                int newPage = (offset + pageWidth / 2) / pageWidth;
                boolean pageChanged = curPage != newPage;
                curPage = newPage;
                if (viewState != 0) {
                    // blend the colors of the two pages around the scroll position
                    double protion = (double)(offset - offsetP * pageWidth) / (double)pageWidth;
                    double protionD = 1.d - protion;
                    int color = getProColor(offsetP);
                    int colorC = getProColor(offsetPC);
                    int red = (int)(Color.red(color) * protionD + Color.red(colorC) * protion);
                    int green = (int)(Color.green(color) * protionD + Color.green(colorC) * protion);
                    int blue = (int)(Color.blue(color) * protionD + Color.blue(colorC) * protion);
                    setNavBarColor(Color.rgb(red, green, blue));
                }

                // Title, dots and action bar icon change only when the rounded page changes, not
                // on every scrolled pixel.
                if (pageChanged) {
                    updateTitle();
                    updateDotView();
                    if (showActionBarImage()) {
                        if (curPage == 0) {
                            actionBarImage.setImageResource(R.drawable.raid_vip);
                        } else if (curPage == 1) {
                            actionBarImage.setImageResource(R.drawable.raid_ultra);
                        } else if (curPage == 2) {
                            actionBarImage.setImageResource(R.drawable.raid_master);
                        }
                    }
                }
            }
        });

        // Overrides fling snapping so one fling moves exactly one page from the centred item in
        // the fling's direction, with a zero velocity counting as forward. Centred on 1 with a
        // negative velocityX targets 0; from the last item (2 of 3) a forward fling is clamped and
        // stays on 2. If the manager could scroll both ways, the vertical check would win.
        LinearSnapHelper snapHelper = new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                // No centred view, as with an empty list, means there is no snap target.
                if (centerView == null)
                    return RecyclerView.NO_POSITION;
                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }
                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }
                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                // Clamps the target into the item range, so a fling past either end stays on the
                // first or last page.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                return targetPosition;
            }
        };
        snapHelper.attachToRecyclerView(recycleView);

        // The user-dependent parts are drawn last, after every view they touch has been set up
        // above.
        setupViews();
    }

    /**
     * Jumps the carousel to a page without animation and applies that page's colours, title and
     * dots. Values above 3 are ignored, and the title and dots only react to pages 0 to 2.
     */
    void setPage(int page) {
        if (page <= 3) {
            this.curPage = page;
            ((RecyclerView)(findViewById(R.id.rc_recycleView))).scrollToPosition(page);
            setNavBarColor(getProColor(page));
            updateTitle();
            updateDotView();
        }
    }

    /**
     * Inflates a fresh weekly raid pass page for the pass overlay. It sizes it for viewSize and
     * iconImageState, chooses between the buy button and a status note, fills prices for members
     * or non-members, places icons into bonus texts and wires taps. It reads the signed-in user
     * without a null check, so it expects a loaded user, and it returns the page unattached for
     * the caller to add to pass_content.
     */
    LinearLayout getUltraPassLayout() {
        LinearLayout passView = (LinearLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.raid_ultra_pass_layout, null);

        ImageView iconImage = (ImageView)passView.findViewById(R.id.icon_image);
        View iconImagePadding = (View)passView.findViewById(R.id.icon_image_padding);
        // State 1 swaps the icon for a padding view in its place; states 2 and above resize it in
        // the block below.
        if (iconImageState == 1) {
            iconImage.setVisibility(View.GONE);
            iconImagePadding.setVisibility(View.VISIBLE);
        } else {
            iconImage.setVisibility(View.VISIBLE);
            iconImagePadding.setVisibility(View.GONE);
        }
        // State 2 gives a 60 dp icon and state 3 a 50 dp icon, while 4 or higher keeps the 40 dp
        // default with slightly smaller margins.
        if (iconImageState >= 2) {
            int iconImageWidth = 40;
            int iconMarginTop = 7;
            int iconMarginBottom = 9;
            if (iconImageState == 2) {
                iconMarginTop = 8;
                iconMarginBottom = 10;
                iconImageWidth = 60;
            } else if (iconImageState == 3) {
                iconMarginTop = 8;
                iconMarginBottom = 10;
                iconImageWidth = 50;
            }
            LinearLayout.LayoutParams iconImageParam = (LinearLayout.LayoutParams)iconImage.getLayoutParams();
            iconImageParam.width = GFun.dp2px(getResources(), iconImageWidth);
            iconImageParam.height = GFun.dp2px(getResources(), iconImageWidth);
            iconImageParam.setMargins( 0, GFun.dp2px(getResources(), iconMarginTop), 0,
                    GFun.dp2px(getResources(), iconMarginBottom));
            iconImage.setLayoutParams(iconImageParam);
        }

        // dot top margins for multi-line (dotH1) and single-line (dotH2) bonus texts
        int dotH1 = 9;
        int dotH2 = 14;
        // Size classes 1 and 2 shrink the texts, dot and check offsets, section gaps and the
        // button, and class 2 also shrinks the price texts. Class 1 keeps 17 dp text with dots at
        // 8 dp; class 2 uses 15 dp text with dots at 7 dp.
        if (viewSize > 0) {
            int textSize1 = 17;
            int checkH1 = 7;
            if (viewSize == 1) {
                dotH1 = 8;
                dotH2 = 13;
                checkH1 = 6;
            } else if (viewSize >= 2) {
                textSize1 = 15;
                dotH1 = 7;
                dotH2 = 11;
                checkH1 = 5;
            }

            ((TextView)passView.findViewById(R.id.vip_text_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);
            ((TextView)passView.findViewById(R.id.vip_text_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);
            ((TextView)passView.findViewById(R.id.vip_text_3)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);
            ((TextView)passView.findViewById(R.id.vip_text_4)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);

            TextView passNote3 = (TextView)passView.findViewById(R.id.pass_note);
            passNote3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);

            View dot1 = (View)passView.findViewById(R.id.vip_dot_1);
            LinearLayout.LayoutParams dotP1 = (LinearLayout.LayoutParams)dot1.getLayoutParams();
            // The top margin lines the bullet dot up with the first text line at this size; the 7
            // dp right margin keeps a fixed gap to the text.
            dotP1.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot1.setLayoutParams(dotP1);

            View dot2 = (View)passView.findViewById(R.id.vip_dot_2);
            LinearLayout.LayoutParams dotP2 = (LinearLayout.LayoutParams)dot2.getLayoutParams();
            dotP2.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot2.setLayoutParams(dotP2);

            View dot3 = (View)passView.findViewById(R.id.vip_dot_3);
            LinearLayout.LayoutParams dotP3 = (LinearLayout.LayoutParams)dot3.getLayoutParams();
            dotP3.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot3.setLayoutParams(dotP3);

            View dot4 = (View)passView.findViewById(R.id.vip_dot_4);
            LinearLayout.LayoutParams dotP4 = (LinearLayout.LayoutParams)dot4.getLayoutParams();
            dotP4.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot4.setLayoutParams(dotP4);

            View check1 = (View)passView.findViewById(R.id.vip_check_1);
            LinearLayout.LayoutParams checkP1 = (LinearLayout.LayoutParams)check1.getLayoutParams();
            checkP1.setMargins(0, GFun.dp2px(getResources(), checkH1), GFun.dp2px(getResources(), 7.f), 0);
            check1.setLayoutParams(checkP1);

            int sectionSpace3 = 13;
            if (viewSize >= 2) {
                sectionSpace3 = 7;
            }

            LinearLayout sec1 = (LinearLayout)passView.findViewById(R.id.vip_section_1);
            LinearLayout.LayoutParams secP1 = (LinearLayout.LayoutParams)sec1.getLayoutParams();
            secP1.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec1.setLayoutParams(secP1);

            LinearLayout sec2 = (LinearLayout)passView.findViewById(R.id.vip_section_2);
            LinearLayout.LayoutParams secP2 = (LinearLayout.LayoutParams)sec2.getLayoutParams();
            secP2.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec2.setLayoutParams(secP2);

            LinearLayout sec3 = (LinearLayout)passView.findViewById(R.id.vip_section_3);
            LinearLayout.LayoutParams secP3 = (LinearLayout.LayoutParams)sec3.getLayoutParams();
            secP3.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec3.setLayoutParams(secP3);


            LinearLayout sec4 = (LinearLayout)passView.findViewById(R.id.vip_section_4);
            LinearLayout.LayoutParams secP4 = (LinearLayout.LayoutParams)sec4.getLayoutParams();
            secP4.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec4.setLayoutParams(secP4);

            LinearLayout sec5 = (LinearLayout)passView.findViewById(R.id.vip_section_5);
            LinearLayout.LayoutParams secP5 = (LinearLayout.LayoutParams)sec5.getLayoutParams();
            secP5.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec5.setLayoutParams(secP5);

            // Button height and text size: 44 dp and 15 dp, or 36 dp and 14 dp on the smallest
            // size class.
            int a21 = 44;
            int a22 = 15;
            if (viewSize >= 2) {
                a21 = 36;
                a22 = 14;
            }
            Button b2 = (Button)passView.findViewById(R.id.sub_button);
            LinearLayout.LayoutParams c2 = (LinearLayout.LayoutParams)b2.getLayoutParams();
            c2.height = GFun.dp2px(getResources(), a21);
            b2.setLayoutParams(c2);
            b2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, a22);

            // Price texts shrink only on the smallest size class; class 1 keeps the layout's
            // sizes.
            if (viewSize >= 2) {
                TextView priceText = ((TextView) passView.findViewById(R.id.price_text));
                priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                LinearLayout.LayoutParams priceParam = (LinearLayout.LayoutParams)priceText.getLayoutParams();
                priceParam.setMargins(priceParam.leftMargin, priceParam.topMargin,
                        priceParam.rightMargin, GFun.dp2px(getResources(), 10));

                TextView priceDiscountText = ((TextView) passView.findViewById(R.id.price_text_discount));
                priceDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceDiscountParam = (LinearLayout.LayoutParams)priceDiscountText.getLayoutParams();
                priceDiscountParam.setMargins(priceDiscountParam.leftMargin, priceDiscountParam.topMargin,
                        priceDiscountParam.rightMargin, GFun.dp2px(getResources(), 7));

                TextView priceTextVip1 = ((TextView) passView.findViewById(R.id.price_text_vip_1));
                priceTextVip1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceTextVip1Param = (LinearLayout.LayoutParams)priceTextVip1.getLayoutParams();
                priceTextVip1Param.setMargins(priceTextVip1Param.leftMargin, priceTextVip1Param.topMargin,
                        priceTextVip1Param.rightMargin, GFun.dp2px(getResources(), 1.5f));

                ((TextView) passView.findViewById(R.id.price_text_vip_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

                TextView priceTextOriginal1 = ((TextView) passView.findViewById(R.id.price_text_original_1));
                priceTextOriginal1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceTextOriginal1param = (LinearLayout.LayoutParams)priceTextOriginal1.getLayoutParams();
                priceTextOriginal1param.setMargins(priceTextOriginal1param.leftMargin, priceTextOriginal1param.topMargin,
                        priceTextOriginal1param.rightMargin, GFun.dp2px(getResources(), 0.5f));

                ((TextView) passView.findViewById(R.id.price_text_original_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            }

            int butH4 = 15;
            if (viewSize >= 2) {
                butH4 = 14;
            }
            ((TextView)passView.findViewById(R.id.sub_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, butH4);
        }

        Button subButton = (Button)passView.findViewById(R.id.sub_button);
        TextView infoText = (TextView)passView.findViewById(R.id.sub_text);

        // Read without a null check; the page expects a signed-in user.
        PokeGenieUser savedUserNew = SignInManager.manager().signedInUser;

        String noteMsg = null;
        int colorId = 0;
        boolean isPurchased = false;
        // Only one note is shown, checked in this order: the pass is already active (green), a
        // guest debuff (red), then ineligibility by level (red, naming the level from
        // GFun.raidUltraPurchaseLevel). With no note the buy button shows instead.
        if (savedUserNew.raidPassIsActive()) {
            noteMsg = getString(R.string.raid_ultra_weekly_pass_active);
            colorId = GFun.getColorC(R.color.md_green_300, this);
            isPurchased = true;
        } else if (savedUserNew.hasGuestDebuff()) {
            noteMsg = getString(R.string.guest_debuff_clear_purchase);
            colorId = GFun.getColorC(R.color.md_red_400, this);
        } else if (!savedUserNew.canPurchaseRaidUltra()) {
            noteMsg = String.format(getString(R.string.raid_ultra_bonus_6), GFun.raidUltraPurchaseLevel);
            colorId = GFun.getColorC(R.color.md_red_400, this);
        }

        if (noteMsg != null) {
            infoText.setText(noteMsg);
            infoText.setTextColor(colorId);
            subButton.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
        } else {
            subButton.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
        }

        boolean isVIPUser = isRaidVIPMember();

        // An active pass hides every price view, leaving only the note.
        if (isPurchased) {
            TextView priceText = (TextView) passView.findViewById(R.id.price_text);
            View priceVipText = (View) passView.findViewById(R.id.price_text_vip_section);
            priceVipText.setVisibility(View.GONE);
            priceText.setVisibility(View.GONE);

            TextView priceDiscountText = (TextView) passView.findViewById(R.id.price_text_discount);
            View priceOriginalText = (View) passView.findViewById(R.id.price_text_original_section);
            priceOriginalText.setVisibility(View.GONE);
            priceDiscountText.setVisibility(View.GONE);
        } else {
            String priceStr = getPassPurchasePrice(1);
            String discountPriceStr = getDiscountPassPurchasePrice(1);

            TextView priceText = (TextView) passView.findViewById(R.id.price_text);
            View priceVipText = (View) passView.findViewById(R.id.price_text_vip_section);

            // Non-members see the regular price large and the member price as a small hint below
            // it; members see the member price large and the regular price struck through.
            if (!isVIPUser) {
                priceText.setText(priceStr);
                priceText.setVisibility(View.VISIBLE);
                priceVipText.setVisibility(View.GONE);
            } else {
                priceText.setVisibility(View.GONE);
                priceVipText.setVisibility(View.VISIBLE);
                ((TextView) passView.findViewById(R.id.price_text_vip_1)).setText(String.format("%s: ", getString(R.string.vip_member_price)));
                ((TextView) passView.findViewById(R.id.price_text_vip_2)).setText(discountPriceStr);
            }

            TextView priceDiscountText = (TextView) passView.findViewById(R.id.price_text_discount);
            View priceOriginalText = (View) passView.findViewById(R.id.price_text_original_section);

            if (!isVIPUser) {
                priceDiscountText.setVisibility(View.VISIBLE);
                priceOriginalText.setVisibility(View.GONE);
                priceDiscountText.setText(String.format("%s: %s", getString(R.string.vip_member_price), discountPriceStr));
            } else {
                priceDiscountText.setVisibility(View.GONE);
                priceOriginalText.setVisibility(View.VISIBLE);
                ((TextView) passView.findViewById(R.id.price_text_original_1)).setText(String.format("%s: ", getString(R.string.original_price)));
                TextView priceOriginalText2 = (TextView) passView.findViewById(R.id.price_text_original_2);
                priceOriginalText2.setText(priceStr);
                priceOriginalText2.setPaintFlags(priceOriginalText2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        // The bonus string carries a two-character "**" marker that is replaced by the tier icon,
        // sized to the text's line height. If the marker is missing, setText is never called and
        // the view keeps its text from the layout.
        TextView v2 = (TextView)passView.findViewById(R.id.vip_text_3);
        String txt2 =  getString(R.string.raid_ultra_bonus_3);
        SpannableString span2 = new SpannableString(txt2);
        int tag2S = txt2.indexOf("**");
        int tag2E = tag2S + 2;
        Drawable arrowImage2 = this.getDrawable(R.drawable.raid_ultra);
        int imgSize2 = v2.getLineHeight();
        arrowImage2.setBounds(0, 0, imgSize2, imgSize2);
        if (tag2S >= 0 && tag2E <= txt2.length()) {
            span2.setSpan(new ImageSpan(arrowImage2, ImageSpan.ALIGN_BOTTOM), tag2S, tag2E, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            v2.setText(span2);
        }

        // dotH1 and dotH2 are reassigned above and so are not effectively final; these copies let
        // the posted runnable read them.
        final View dot3View = passView.findViewById(R.id.vip_dot_3);
        final int a31 = dotH1;
        final int a32 = dotH2;
        // After layout, a bonus text that wraps moves its bullet up to dotH1, while a single line
        // places it lower at dotH2; on size class 0 these are 9 and 14 dp.
        v2.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = v2.getLineCount();
                LinearLayout.MarginLayoutParams dotVipP4 = (LinearLayout.MarginLayoutParams)dot3View.getLayoutParams();
                if (lines > 1) {
                    dotVipP4.setMargins(0, GFun.dp2px(getResources(), a31), GFun.dp2px(getResources(), 7.f), 0);
                } else {
                    dotVipP4.setMargins(0, GFun.dp2px(getResources(), a32), GFun.dp2px(getResources(), 7.f), 0);
                }
                dot3View.setLayoutParams(dotVipP4);
            }
        });

        TextView v1 = (TextView)passView.findViewById(R.id.vip_text_2);
        // A " **" suffix is appended so an info icon lands after this bonus text; the icon
        // replaces the first "**" found in the string.
        String txt =  getString(R.string.raid_ultra_bonus_2) + " **";
        SpannableString span = new SpannableString(txt);
        int tag1S = txt.indexOf("**");
        int tag1E = tag1S + 2;
        Drawable arrowImage = this.getDrawable(R.drawable.ic_info_outline_grey_24dp);
        int imgSize = v1.getLineHeight();
        arrowImage.setBounds(0, 0, imgSize, imgSize);
        if (tag1S >= 0 && tag1E <= txt.length()) {
            span.setSpan(new ImageSpan(arrowImage, ImageSpan.ALIGN_BOTTOM), tag1S, tag1E, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            v1.setText(span);
        }
        // Tapping the second bonus row opens the limited-availability dialog, and the fourth row
        // below opens the VIP benefits dialog.
        LinearLayout day2Tap = (LinearLayout)passView.findViewById(R.id.vip_section_2);
        day2Tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limitedAvailabilityRaidsPressed();
            }
        });

        final View dotView = passView.findViewById(R.id.vip_dot_2);
        final int a11 = dotH1;
        final int a12 = dotH2;

        v1.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = v1.getLineCount();
                LinearLayout.MarginLayoutParams dotVipP2 = (LinearLayout.MarginLayoutParams)dotView.getLayoutParams();
                if (lines > 1) {
                    dotVipP2.setMargins(0, GFun.dp2px(getResources(), a11), GFun.dp2px(getResources(), 7.f), 0);
                } else {
                    dotVipP2.setMargins(0, GFun.dp2px(getResources(), a12), GFun.dp2px(getResources(), 7.f), 0);
                }
                dotView.setLayoutParams(dotVipP2);
            }
        });

        TextView v11 = (TextView)passView.findViewById(R.id.vip_text_4);
        String txt11 =  getString(R.string.raid_ultra_bonus_4) + " **";
        SpannableString span11 = new SpannableString(txt11);
        int tag1S11 = txt11.indexOf("**");
        int tag1E11 = tag1S11 + 2;
        Drawable arrowImage11 = this.getDrawable(R.drawable.ic_info_outline_grey_24dp);
        int imgSize11 = v11.getLineHeight();
        arrowImage11.setBounds(0, 0, imgSize11, imgSize11);
        if (tag1S11 >= 0 && tag1E11 <= txt11.length()) {
            span11.setSpan(new ImageSpan(arrowImage11, ImageSpan.ALIGN_BOTTOM), tag1S11, tag1E11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            v11.setText(span11);
        }
        LinearLayout day4Tap = (LinearLayout)passView.findViewById(R.id.vip_section_4);
        day4Tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raidVipInfoPressed();
            }
        });
        final View dotView4 = passView.findViewById(R.id.vip_dot_4);
        final int a41 = dotH1;
        final int a42 = dotH2;
        v11.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = v11.getLineCount();
                LinearLayout.MarginLayoutParams dotVipP4 = (LinearLayout.MarginLayoutParams)dotView4.getLayoutParams();
                if (lines > 1) {
                    dotVipP4.setMargins(0, GFun.dp2px(getResources(), a41), GFun.dp2px(getResources(), 7.f), 0);
                } else {
                    dotVipP4.setMargins(0, GFun.dp2px(getResources(), a42), GFun.dp2px(getResources(), 7.f), 0);
                }
                dotView4.setLayoutParams(dotVipP4);
            }
        });

        // One phrase, taken from a separate resource, is drawn bold and white within the pass
        // note; if that phrase is not found in the note, the note is shown unstyled.
        TextView passNote = (TextView) passView.findViewById(R.id.pass_note);
        String passNoteStr = getString(R.string.raid_ultra_pass_bonus);
        Spannable spannable = new SpannableString(passNoteStr);
        String passBlodStr = getString(R.string.raid_ultra_pass_bonus_bold);
        if (passBlodStr != null) {
            int indexStart = passNoteStr.indexOf(passBlodStr, 0);
            int indexEnd = indexStart + passBlodStr.length();
            if (indexStart >= 0) {
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_white, this)), indexStart, indexEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), indexStart, indexEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        passNote.setText(spannable, TextView.BufferType.SPANNABLE);

        // Type 1 is the weekly raid pass in passPurchaseButtonPressed, which picks the discounted
        // product for members.
        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passPurchaseButtonPressed(1);
            }
        });

        return passView;
    }

    /**
     * Builds the one-hour host pass page from the shared host pass layout, with the same sizing
     * and member pricing rules as the raid pass page but for pass type 2. Unlike the raid pass
     * page, its prices stay visible even when the pass is owned; only the buy button is replaced
     * by a note. It expects a signed-in user.
     */
    LinearLayout getHostPass1Layout() {
        LinearLayout passView = (LinearLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.host_pass_layout, null);

        ImageView iconImage = (ImageView)passView.findViewById(R.id.icon_image);
        View iconImagePadding = (View)passView.findViewById(R.id.icon_image_padding);
        if (iconImageState == 1) {
            iconImage.setVisibility(View.GONE);
            iconImagePadding.setVisibility(View.VISIBLE);
        } else {
            iconImage.setVisibility(View.VISIBLE);
            iconImagePadding.setVisibility(View.GONE);
        }
        if (iconImageState >= 2) {
            int iconImageWidth = 40;
            int iconMarginTop = 7;
            int iconMarginBottom = 9;
            if (iconImageState == 2) {
                iconMarginTop = 8;
                iconMarginBottom = 10;
                iconImageWidth = 60;
            } else if (iconImageState == 3) {
                iconMarginTop = 8;
                iconMarginBottom = 10;
                iconImageWidth = 50;
            }
            LinearLayout.LayoutParams iconImageParam = (LinearLayout.LayoutParams)iconImage.getLayoutParams();
            iconImageParam.width = GFun.dp2px(getResources(), iconImageWidth);
            iconImageParam.height = GFun.dp2px(getResources(), iconImageWidth);
            iconImageParam.setMargins(0, GFun.dp2px(getResources(), iconMarginTop), 0,
                    GFun.dp2px(getResources(), iconMarginBottom));
            iconImage.setLayoutParams(iconImageParam);
        }

        // Host pass pages have three bullet dots and no post-layout adjustment, so a single dot
        // offset serves all of them.
        if (viewSize > 0) {
            int textSize1 = 17;
            int dotH1 = 9;
            int checkH1 = 7;
            if (viewSize == 1) {
                dotH1 = 8;
                checkH1 = 6;
            } else if (viewSize >= 2) {
                textSize1 = 15;
                dotH1 = 7;
                checkH1 = 5;
            }

            ((TextView)passView.findViewById(R.id.vip_text_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);
            ((TextView)passView.findViewById(R.id.vip_text_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);
            ((TextView)passView.findViewById(R.id.vip_text_3)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);

            TextView passNote = (TextView)passView.findViewById(R.id.pass_note);
            passNote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);

            View dot1 = (View)passView.findViewById(R.id.vip_dot_1);
            LinearLayout.LayoutParams dotP1 = (LinearLayout.LayoutParams)dot1.getLayoutParams();
            dotP1.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot1.setLayoutParams(dotP1);

            View dot2 = (View)passView.findViewById(R.id.vip_dot_2);
            LinearLayout.LayoutParams dotP2 = (LinearLayout.LayoutParams)dot2.getLayoutParams();
            dotP2.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot2.setLayoutParams(dotP2);

            View dot3 = (View)passView.findViewById(R.id.vip_dot_3);
            LinearLayout.LayoutParams dotP3 = (LinearLayout.LayoutParams)dot3.getLayoutParams();
            dotP3.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot3.setLayoutParams(dotP3);


            View check1 = (View)passView.findViewById(R.id.vip_check_1);
            LinearLayout.LayoutParams checkP1 = (LinearLayout.LayoutParams)check1.getLayoutParams();
            checkP1.setMargins(0, GFun.dp2px(getResources(), checkH1), GFun.dp2px(getResources(), 7.f), 0);
            check1.setLayoutParams(checkP1);

            int sectionSpace3 = 13;
            if (viewSize >= 2) {
                sectionSpace3 = 7;
            }

            LinearLayout sec1 = (LinearLayout)passView.findViewById(R.id.vip_section_1);
            LinearLayout.LayoutParams secP1 = (LinearLayout.LayoutParams)sec1.getLayoutParams();
            secP1.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec1.setLayoutParams(secP1);

            LinearLayout sec2 = (LinearLayout)passView.findViewById(R.id.vip_section_2);
            LinearLayout.LayoutParams secP2 = (LinearLayout.LayoutParams)sec2.getLayoutParams();
            secP2.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec2.setLayoutParams(secP2);

            LinearLayout sec3 = (LinearLayout)passView.findViewById(R.id.vip_section_3);
            LinearLayout.LayoutParams secP3 = (LinearLayout.LayoutParams)sec3.getLayoutParams();
            secP3.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec3.setLayoutParams(secP3);


            LinearLayout sec4 = (LinearLayout)passView.findViewById(R.id.vip_section_4);
            LinearLayout.LayoutParams secP4 = (LinearLayout.LayoutParams)sec4.getLayoutParams();
            secP4.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec4.setLayoutParams(secP4);

            int a21 = 44;
            int a22 = 15;
            if (viewSize >= 2) {
                a21 = 36;
                a22 = 14;
            }
            Button b2 = (Button)passView.findViewById(R.id.sub_button);
            LinearLayout.LayoutParams c2 = (LinearLayout.LayoutParams)b2.getLayoutParams();
            c2.height = GFun.dp2px(getResources(), a21);
            b2.setLayoutParams(c2);
            b2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, a22);

            if (viewSize >= 2) {
                TextView priceText = ((TextView) passView.findViewById(R.id.price_text));
                priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                LinearLayout.LayoutParams priceParam = (LinearLayout.LayoutParams)priceText.getLayoutParams();
                priceParam.setMargins(priceParam.leftMargin, priceParam.topMargin,
                        priceParam.rightMargin, GFun.dp2px(getResources(), 10));

                TextView priceDiscountText = ((TextView) passView.findViewById(R.id.price_text_discount));
                priceDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceDiscountParam = (LinearLayout.LayoutParams)priceDiscountText.getLayoutParams();
                priceDiscountParam.setMargins(priceDiscountParam.leftMargin, priceDiscountParam.topMargin,
                        priceDiscountParam.rightMargin, GFun.dp2px(getResources(), 7));

                TextView priceTextVip1 = ((TextView) passView.findViewById(R.id.price_text_vip_1));
                priceTextVip1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceTextVip1Param = (LinearLayout.LayoutParams)priceTextVip1.getLayoutParams();
                priceTextVip1Param.setMargins(priceTextVip1Param.leftMargin, priceTextVip1Param.topMargin,
                        priceTextVip1Param.rightMargin, GFun.dp2px(getResources(), 1.5f));

                ((TextView) passView.findViewById(R.id.price_text_vip_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

                TextView priceTextOriginal1 = ((TextView) passView.findViewById(R.id.price_text_original_1));
                priceTextOriginal1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceTextOriginal1param = (LinearLayout.LayoutParams)priceTextOriginal1.getLayoutParams();
                priceTextOriginal1param.setMargins(priceTextOriginal1param.leftMargin, priceTextOriginal1param.topMargin,
                        priceTextOriginal1param.rightMargin, GFun.dp2px(getResources(), 0.5f));

                ((TextView) passView.findViewById(R.id.price_text_original_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            }

            int butH4 = 15;
            if (viewSize >= 2) {
                butH4 = 14;
            }
            ((TextView)(passView.findViewById(R.id.sub_text))).setTextSize(TypedValue.COMPLEX_UNIT_DIP, butH4);
        }

        Button subButton = (Button)passView.findViewById(R.id.sub_button);
        TextView infoText = (TextView)passView.findViewById(R.id.sub_text);

        PokeGenieUser savedUserNew = SignInManager.manager().signedInUser;

        String noteMsg = null;
        int colorId = 0;
        // Note priority: host pass states 2 or 3 give the purchased note, a running pass the
        // active note, then a host debuff, then the level requirement from
        // GFun.hostPassPurchaseLevel. Any note hides the buy button.
        if (savedUserNew.hostPassActive == 2 || savedUserNew.hostPassActive == 3) {
            noteMsg = getString(R.string.express_host_pass_purchased);
            colorId = GFun.getColorC(R.color.md_green_300, this);
        } else if (savedUserNew.hostPassIsActive()) {
            noteMsg = getString(R.string.express_host_pass_active);
            colorId = GFun.getColorC(R.color.md_green_300, this);
        } else if (savedUserNew.hasHostDebuff()) {
            noteMsg = getString(R.string.host_debuff_clear_purchase);
            colorId = GFun.getColorC(R.color.md_red_400, this);
        } else if (!savedUserNew.canPurchaseHostExpress()) {
            noteMsg = String.format(getString(R.string.express_host_bonus_4), GFun.hostPassPurchaseLevel);
            colorId = GFun.getColorC(R.color.md_red_400, this);
        }

        if (noteMsg != null) {
            infoText.setText(noteMsg);
            infoText.setTextColor(colorId);
            subButton.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
        } else {
            subButton.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
        }

        boolean isVIPUser = isRaidVIPMember();
        // Prices for pass type 2, arranged for VIP and non-VIP users in the same way as on the
        // raid pass page.
        String priceStr = getPassPurchasePrice(2);
        String discountPriceStr = getDiscountPassPurchasePrice(2);

        final TextView priceText = (TextView)passView.findViewById(R.id.price_text);
        View priceVipText = (View)passView.findViewById(R.id.price_text_vip_section);

        if (!isVIPUser) {
            priceText.setText(priceStr);
            priceText.setVisibility(View.VISIBLE);
            priceVipText.setVisibility(View.GONE);
        } else {
            priceText.setVisibility(View.GONE);
            priceVipText.setVisibility(View.VISIBLE);
            ((TextView)passView.findViewById(R.id.price_text_vip_1)).setText(String.format("%s: ",getString(R.string.vip_member_price)));
            ((TextView)passView.findViewById(R.id.price_text_vip_2)).setText(discountPriceStr);
        }

        TextView priceDiscountText = (TextView)passView.findViewById(R.id.price_text_discount);
        View priceOriginalText = (View)passView.findViewById(R.id.price_text_original_section);

        if (!isVIPUser) {
            priceDiscountText.setVisibility(View.VISIBLE);
            priceOriginalText.setVisibility(View.GONE);
            priceDiscountText.setText(String.format("%s: %s", getString(R.string.vip_member_price), discountPriceStr));
        } else {
            priceDiscountText.setVisibility(View.GONE);
            priceOriginalText.setVisibility(View.VISIBLE);
            ((TextView)passView.findViewById(R.id.price_text_original_1)).setText(String.format("%s: ", getString(R.string.original_price)));
            TextView priceOriginalText2 = (TextView)passView.findViewById(R.id.price_text_original_2);
            priceOriginalText2.setText(priceStr);
            priceOriginalText2.setPaintFlags(priceOriginalText2.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
        }

        TextView passNote = (TextView)passView.findViewById(R.id.pass_note);
        String passNoteStr = getString(R.string.express_host_1hr_bonus);
        Spannable spannable = new SpannableString(passNoteStr);

        String passBlodStr = getString(R.string.express_host_1hr_bonus_bold);
        // Bold white phrase within the note, as on the raid pass page; an absent phrase leaves the
        // note unstyled.
        if (passBlodStr != null) {
            int indexStart = passNoteStr.indexOf(passBlodStr, 0);
            int indexEnd = indexStart + passBlodStr.length();
            if (indexStart >= 0) {
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_white, this)), indexStart, indexEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), indexStart, indexEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        passNote.setText(spannable, TextView.BufferType.SPANNABLE);

        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passPurchaseButtonPressed(2);
            }
        });

        return passView;
    }

    /**
     * Same page as the one-hour host pass, built for pass type 3 with the three-hour note texts.
     */
    LinearLayout getHostPass3Layout() {
        LinearLayout passView = (LinearLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.host_pass_layout, null);

        ImageView iconImage = (ImageView)passView.findViewById(R.id.icon_image);
        View iconImagePadding = (View)passView.findViewById(R.id.icon_image_padding);
        if (iconImageState == 1) {
            iconImage.setVisibility(View.GONE);
            iconImagePadding.setVisibility(View.VISIBLE);
        } else {
            iconImage.setVisibility(View.VISIBLE);
            iconImagePadding.setVisibility(View.GONE);
        }
        if (iconImageState >= 2) {
            int iconImageWidth = 40;
            int iconMarginTop = 7;
            int iconMarginBottom = 9;
            if (iconImageState == 2) {
                iconMarginTop = 8;
                iconMarginBottom = 10;
                iconImageWidth = 60;
            } else if (iconImageState == 3) {
                iconMarginTop = 8;
                iconMarginBottom = 10;
                iconImageWidth = 50;
            }
            LinearLayout.LayoutParams iconImageParam = (LinearLayout.LayoutParams)iconImage.getLayoutParams();
            iconImageParam.width = GFun.dp2px(getResources(), iconImageWidth);
            iconImageParam.height = GFun.dp2px(getResources(), iconImageWidth);
            iconImageParam.setMargins(0, GFun.dp2px(getResources(), iconMarginTop), 0, GFun.dp2px(getResources(), iconMarginBottom));
            iconImage.setLayoutParams(iconImageParam);
        }

        if (viewSize > 0) {
            int textSize1 = 17;
            int dotH1 = 9;
            int checkH1 = 7;
            if (viewSize == 1) {
                dotH1 = 8;
                checkH1 = 6;
            } else if (viewSize >= 2) {
                textSize1 = 15;
                dotH1 = 7;
                checkH1 = 5;
            }

            ((TextView)passView.findViewById(R.id.vip_text_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);
            ((TextView)passView.findViewById(R.id.vip_text_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);
            ((TextView)passView.findViewById(R.id.vip_text_3)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);

            TextView passNote = (TextView)passView.findViewById(R.id.pass_note);
            passNote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize1);

            View dot1 = (View)passView.findViewById(R.id.vip_dot_1);
            LinearLayout.LayoutParams dotP1 = (LinearLayout.LayoutParams)dot1.getLayoutParams();
            dotP1.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot1.setLayoutParams(dotP1);

            View dot2 = (View)passView.findViewById(R.id.vip_dot_2);
            LinearLayout.LayoutParams dotP2 = (LinearLayout.LayoutParams)dot2.getLayoutParams();
            dotP2.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot2.setLayoutParams(dotP2);

            View dot3 = (View)passView.findViewById(R.id.vip_dot_3);
            LinearLayout.LayoutParams dotP3 = (LinearLayout.LayoutParams)dot3.getLayoutParams();
            dotP3.setMargins(0, GFun.dp2px(getResources(), dotH1), GFun.dp2px(getResources(), 7.f), 0);
            dot3.setLayoutParams(dotP3);


            View check1 = (View)passView.findViewById(R.id.vip_check_1);
            LinearLayout.LayoutParams checkP1 = (LinearLayout.LayoutParams)check1.getLayoutParams();
            checkP1.setMargins(0, GFun.dp2px(getResources(), checkH1), GFun.dp2px(getResources(), 7.f), 0);
            check1.setLayoutParams(checkP1);

            int sectionSpace3 = 13;
            if (viewSize >= 2) {
                sectionSpace3 = 7;
            }

            LinearLayout sec1 = (LinearLayout)passView.findViewById(R.id.vip_section_1);
            LinearLayout.LayoutParams secP1 = (LinearLayout.LayoutParams)sec1.getLayoutParams();
            secP1.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec1.setLayoutParams(secP1);

            LinearLayout sec2 = (LinearLayout)passView.findViewById(R.id.vip_section_2);
            LinearLayout.LayoutParams secP2 = (LinearLayout.LayoutParams)sec2.getLayoutParams();
            secP2.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec2.setLayoutParams(secP2);

            LinearLayout sec3 = (LinearLayout)passView.findViewById(R.id.vip_section_3);
            LinearLayout.LayoutParams secP3 = (LinearLayout.LayoutParams)sec3.getLayoutParams();
            secP3.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec3.setLayoutParams(secP3);


            LinearLayout sec4 = (LinearLayout)passView.findViewById(R.id.vip_section_4);
            LinearLayout.LayoutParams secP4 = (LinearLayout.LayoutParams)sec4.getLayoutParams();
            secP4.setMargins(0, 0, 0, GFun.dp2px(getResources(), sectionSpace3));
            sec4.setLayoutParams(secP4);

            int a21 = 44;
            int a22 = 15;
            if (viewSize >= 2) {
                a21 = 36;
                a22 = 14;
            }
            Button b2 = (Button)passView.findViewById(R.id.sub_button);
            LinearLayout.LayoutParams c2 = (LinearLayout.LayoutParams)b2.getLayoutParams();
            c2.height = GFun.dp2px(getResources(), a21);
            b2.setLayoutParams(c2);
            b2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, a22);

            if (viewSize >= 2) {
                TextView priceText = ((TextView) passView.findViewById(R.id.price_text));
                priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                LinearLayout.LayoutParams priceParam = (LinearLayout.LayoutParams)priceText.getLayoutParams();
                priceParam.setMargins(priceParam.leftMargin, priceParam.topMargin,
                        priceParam.rightMargin, GFun.dp2px(getResources(), 10));

                TextView priceDiscountText = ((TextView) passView.findViewById(R.id.price_text_discount));
                priceDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceDiscountParam = (LinearLayout.LayoutParams)priceDiscountText.getLayoutParams();
                priceDiscountParam.setMargins(priceDiscountParam.leftMargin, priceDiscountParam.topMargin,
                        priceDiscountParam.rightMargin, GFun.dp2px(getResources(), 7));

                TextView priceTextVip1 = ((TextView) passView.findViewById(R.id.price_text_vip_1));
                priceTextVip1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceTextVip1Param = (LinearLayout.LayoutParams)priceTextVip1.getLayoutParams();
                priceTextVip1Param.setMargins(priceTextVip1Param.leftMargin, priceTextVip1Param.topMargin,
                        priceTextVip1Param.rightMargin, GFun.dp2px(getResources(), 1.5f));

                ((TextView) passView.findViewById(R.id.price_text_vip_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

                TextView priceTextOriginal1 = ((TextView) passView.findViewById(R.id.price_text_original_1));
                priceTextOriginal1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams priceTextOriginal1param = (LinearLayout.LayoutParams)priceTextOriginal1.getLayoutParams();
                priceTextOriginal1param.setMargins(priceTextOriginal1param.leftMargin, priceTextOriginal1param.topMargin,
                        priceTextOriginal1param.rightMargin, GFun.dp2px(getResources(), 0.5f));

                ((TextView) passView.findViewById(R.id.price_text_original_2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            }

            int butH4 = 15;
            if (viewSize >= 2) {
                butH4 = 14;
            }
            ((TextView)(passView.findViewById(R.id.sub_text))).setTextSize(TypedValue.COMPLEX_UNIT_DIP, butH4);
        }

        Button subButton = (Button)passView.findViewById(R.id.sub_button);
        TextView infoText = (TextView)passView.findViewById(R.id.sub_text);

        PokeGenieUser savedUserNew = SignInManager.manager().signedInUser;
        String noteMsg = null;
        int colorId = 0;
        // Differs from the one-hour page: only state 2 gives the purchased note, and state 3 falls
        // through to the hostPassIsActive check.
        if (savedUserNew.hostPassActive == 2) {
            noteMsg = getString(R.string.express_host_pass_purchased);
            colorId = GFun.getColorC(R.color.md_green_300, this);
        } else if (savedUserNew.hostPassIsActive()) {
            noteMsg = getString(R.string.express_host_pass_active);
            colorId = GFun.getColorC(R.color.md_green_300, this);
        } else if (savedUserNew.hasHostDebuff()) {
            noteMsg = getString(R.string.host_debuff_clear_purchase);
            colorId = GFun.getColorC(R.color.md_red_400, this);
        } else if (!savedUserNew.canPurchaseHostExpress()) {
            noteMsg = String.format(getString(R.string.express_host_bonus_4), GFun.hostPassPurchaseLevel);
            colorId = GFun.getColorC(R.color.md_red_400, this);
        }

        if (noteMsg != null) {
            infoText.setText(noteMsg);
            infoText.setTextColor(colorId);
            subButton.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
        } else {
            subButton.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
        }

        boolean isVIPUser = isRaidVIPMember();
        String priceStr = getPassPurchasePrice(3);
        String discountPriceStr = getDiscountPassPurchasePrice(3);

        final TextView priceText = (TextView)passView.findViewById(R.id.price_text);
        View priceVipText = (View)passView.findViewById(R.id.price_text_vip_section);

        if (!isVIPUser) {
            priceText.setText(priceStr);
            priceText.setVisibility(View.VISIBLE);
            priceVipText.setVisibility(View.GONE);
        } else {
            priceText.setVisibility(View.GONE);
            priceVipText.setVisibility(View.VISIBLE);
            ((TextView)passView.findViewById(R.id.price_text_vip_1)).setText(String.format("%s: ",getString(R.string.vip_member_price)));
            ((TextView)passView.findViewById(R.id.price_text_vip_2)).setText(discountPriceStr);
        }

        TextView priceDiscountText = (TextView)passView.findViewById(R.id.price_text_discount);
        View priceOriginalText = (View)passView.findViewById(R.id.price_text_original_section);

        if (!isVIPUser) {
            priceDiscountText.setVisibility(View.VISIBLE);
            priceOriginalText.setVisibility(View.GONE);
            priceDiscountText.setText(String.format("%s: %s", getString(R.string.vip_member_price), discountPriceStr));
        } else {
            priceDiscountText.setVisibility(View.GONE);
            priceOriginalText.setVisibility(View.VISIBLE);
            ((TextView)passView.findViewById(R.id.price_text_original_1)).setText(String.format("%s: ", getString(R.string.original_price)));
            TextView priceOriginalText2 = (TextView)passView.findViewById(R.id.price_text_original_2);
            priceOriginalText2.setText(priceStr);
            priceOriginalText2.setPaintFlags(priceOriginalText2.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
        }

        TextView passNote = (TextView)passView.findViewById(R.id.pass_note);
        String passNoteStr = getString(R.string.express_host_3hr_bonus);
        Spannable spannable = new SpannableString(passNoteStr);
        String passBlodStr = getString(R.string.express_host_3hr_bonus_bold);
        if (passBlodStr != null) {
            int indexStart = passNoteStr.indexOf(passBlodStr, 0);
            int indexEnd = indexStart + passBlodStr.length();
            if (indexStart >= 0) {
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_white, this)), indexStart, indexEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), indexStart, indexEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        passNote.setText(spannable, TextView.BufferType.SPANNABLE);

        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passPurchaseButtonPressed(3);
            }
        });

        return passView;
    }

    /**
     * Asks for confirmation before activating a host pass; Cancel only closes the dialog.
     */
    void activePass() {
        GFun.getAlertDialog(getString(R.string.express_host_pass_will_activate), this).setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activePassServer();
            }
        }).setNeutralButton(R.string.Cancel, null).show();
    }

    /**
     * Calls the activeExpressHostPass function with no arguments behind a full-screen loader.
     * Success means the result map holds a non-null "success" entry, whatever its value, and then
     * the main list is redrawn; the loader is removed in every outcome.
     */
    void activePassServer() {
        addFullScreenLoaderView();
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("activeExpressHostPass").call(null)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (!task.isSuccessful()) {
                            task.getException();
                            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.something_went_wrong), RaidShopActivity.this);
                            removeFullScreenLoaderView();
                        } else {
                            boolean isSuccess = false;
                            Map<String, Object> result = (Map<String, Object>)task.getResult().getData();
                            if (result != null) {
                                Object status = result.get("success");
                                isSuccess = status != null;
                            }
                            if (isSuccess) {
                                setupViews();
                            } else {
                                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                                        getString(R.string.something_went_wrong), RaidShopActivity.this);
                            }
                            removeFullScreenLoaderView();
                        }
                    }
                });
    }

    /**
     * Highlights the dot for curPage at full opacity and dims the other two to half; values
     * outside 0 to 2 leave the dots untouched.
     */
    void updateDotView() {
        View dotView0 = findViewById(R.id.page_dot_1);
        View dotView1 = findViewById(R.id.page_dot_2);
        View dotView2= findViewById(R.id.page_dot_3);
        if (curPage == 0) {
            dotView0.setAlpha(1.f);
            dotView1.setAlpha(0.5f);
            dotView2.setAlpha(0.5f);
        } else if (curPage == 1) {
            dotView0.setAlpha(0.5f);
            dotView1.setAlpha(1.f);
            dotView2.setAlpha(0.5f);
        } else if (curPage == 2) {
            dotView0.setAlpha(0.5f);
            dotView1.setAlpha(0.5f);
            dotView2.setAlpha(1.f);
        }
    }

    /**
     * Full refresh after user data changes: it redraws the list, rebinds the carousel pages and,
     * if a pass overlay is open, rebuilds that page so its buttons, notes and prices match.
     */
    void updateViews() {
        setupViews();
        if (shopAdapter != null) {
            shopAdapter.notifyDataSetChanged();
        }
        FrameLayout passContentView = (FrameLayout)findViewById(R.id.pass_content);
        if (viewState == 2) {
            passContentView.removeAllViews();
            passContentView.addView(getUltraPassLayout());
        } else if (viewState == 3) {
            passContentView.removeAllViews();
            passContentView.addView(getHostPass1Layout());
        } else if (viewState == 4) {
            passContentView.removeAllViews();
            passContentView.addView(getHostPass3Layout());
        }
    }

    /**
     * Toggles the sign-in panel for the given auth user: a null user shows it, any user hides it.
     */
    void updateViews(FirebaseUser curUser) {
        LinearLayout signInView = (LinearLayout)findViewById(R.id.sign_in_view);
        if (curUser != null) {
            signInView.setVisibility(View.GONE);
        } else {
            signInView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the store's subscription management page through an ACTION_VIEW intent; whichever app
     * handles that link shows it.
     */
    @Override
    public void manageSubscriptionPressed() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(browserIntent);
    }

    /**
     * Chooses the product id for a pass type, the discounted one for VIP members, and starts a
     * one-time purchase with isSub false. An unknown type leaves the id null, and upgradeRaid then
     * returns without doing anything.
     */
    public void passPurchaseButtonPressed(int type) {
        String purchaseId = null;
        if (isRaidVIPMember()) {
            if (type == 1) {
                purchaseId = "raid_pro_pass_week_discount";
            } else if (type == 2) {
                purchaseId = "host_express_1_hr_discount";
            } else if (type == 3) {
                purchaseId = "express_host_3_hour_discount";
            }
        } else {
            if (type == 1) {
                purchaseId = "raid_pro_pass_week";
            } else if (type == 2) {
                purchaseId = "host_express_1_hr";
            } else if (type == 3) {
                purchaseId = "express_host_3_hour";
            }
        }
        upgradeRaid(purchaseId, false);
    }

    /**
     * Starts a subscription purchase for carousel id 1 vip, 2 ultra or 3 master. Buying master
     * while the weekly raid pass runs first shows a warning with the pass's expiry date, and only
     * the Upgrade button continues. Other ids do nothing.
     */
    @Override
    public void purchaseButtonPressed(int id) {
        String purchaseId = null;
        if (id == 1) {
            purchaseId = "raid_vip";
        } else if (id == 2) {
            purchaseId = "raid_ultra";
        } else if (id == 3) {
            // Expects a signed-in user here.
            if (SignInManager.manager().signedInUser.raidPassIsActive()){
                DateFormat localDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                String expireDate = localDate.format(SignInManager.manager().signedInUser.raidPassExpireTime);
                String msg = String.format(getString(R.string.raid_master_purchase_warn), expireDate);
                GFun.getAlertDialog(msg, this).setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        upgradeRaid("raid_master", true);
                    }
                }).setNeutralButton(R.string.Cancel, null).show();
                return;
            }
            purchaseId = "raid_master";
        }
        upgradeRaid(purchaseId, true);
    }

    /**
     * Restore path. If the user already holds a subscription level, it refreshes purchases and
     * after a fixed 500 ms reports the level currently held, without waiting for the queries
     * themselves. Otherwise it asks the server whether the tier's subscription can be restored to
     * this account, and on failure explains it, listing the other accounts holding subscriptions
     * when the server names them.
     */
    @Override
    public void restoreButtonPressed(int type) {
        addFullScreenLoaderView();
        // One-time purchases are refreshed on both paths. The line after this one also expects a
        // signed-in user.
        BillingManager.manager().queryPurchase();
        if (SignInManager.manager().signedInUser.raidProSubLevel() > 0) {
            BillingManager.manager().querySubPurchase(null, true);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    restorePurchaseFinished();
                }
            }, 500);
            return;
        }
        String purchaseId = null;
        if (type == 1) {
            purchaseId = "raid_vip";
        } else if (type == 2) {
            purchaseId = "raid_ultra";
        } else if (type == 3) {
            purchaseId = "raid_master";
        }
        // Types other than 1 to 3 stop here and clear the loader.
        if (purchaseId == null) {
            removeFullScreenLoaderView();
            return;
        }
        addFullScreenLoaderView();
        final String purchaseIdRes = purchaseId;
        BillingManager.manager().querySubPurchase(new BillingManager.subInfoHandler() {
            @Override
            public void finished(final BillingResult billingResult, List<Purchase> purchases) {
                // Response code 0 is OK in the Play Billing library; anything else aborts with a
                // message tagged -3.
                if (billingResult.getResponseCode() != 0) {
                    GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_restore_purchase),
                            String.format("%s (-3)", getString(R.string.something_went_wrong)), RaidShopActivity.this);
                    removeFullScreenLoaderView();
                    return;
                }
                Map<String, Object> data = new HashMap<>();
                data.put("purchaseId", purchaseIdRes);
                data.put("plat", "a");

                // Each purchase is reduced to its first product id and its token for the server;
                // purchases without products are skipped.
                List<Map<String, Object>> purchaseInfo = new ArrayList<>();
                if (purchases != null) {
                    for(Purchase item: purchases) {
                        if (item.getProducts().size() > 0) {
                            Map<String, Object> purchaseItem = new HashMap<>();
                            purchaseItem.put("id", item.getProducts().get(0));
                            purchaseItem.put("token", item.getPurchaseToken());
                            purchaseInfo.add(purchaseItem);
                        }
                    }
                }
                // Key spelling is part of the request sent to the function, so changing it changes
                // the request.
                data.put("exisitingSubs", purchaseInfo);

                FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                mFunctions.getHttpsCallable("checkPurchaseAvaliable").call(data)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                boolean displayFailMessage = true;
                                if (!task.isSuccessful()) {
                                    task.getException();
                                    GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_restore_purchase),
                                            getString(R.string.something_went_wrong), RaidShopActivity.this);
                                    removeFullScreenLoaderView();
                                } else {
                                    // The loader goes before parsing, so every exit from the block
                                    // below leaves the screen usable.
                                    removeFullScreenLoaderView();
                                    Map<String, Object> result = (Map<String, Object>)task.getResult().getData();
                                    // do { } while (false) is a block that break can leave early,
                                    // and every break ends in the generic failure alert below.
                                    // Only status 0 with curSubNum 0 and a non-empty
                                    // otherAccountInfo gives the detailed message listing the
                                    // other accounts.
                                    do {
                                        if (result == null || result.get("status") == null) {
                                            break;
                                        }
                                        Integer status = ServerHelper.processInt(result.get("status"));
                                        if (status != 0) {
                                            break;
                                        }

                                        Integer upgrade = ServerHelper.processInt(result.get("upgrade"));
                                        String token = ServerHelper.processString(result.get("token"));

                                        Integer curSub = ServerHelper.processInt(result.get("curSubNum"));
                                        String realPurchaseId = purchaseIdRes;
                                        if (curSub != 0) {
                                            break;
                                        }

                                        Map<String, Object> otherAccountInfo = (Map<String, Object>)result.get("otherAccountInfo");
                                        if (otherAccountInfo != null && otherAccountInfo.size() > 0) {
                                            ArrayList<String> accountList = new ArrayList<>();
                                            ArrayList<Integer> availableSubNum = new ArrayList<>();
                                            availableSubNum.add(1);
                                            availableSubNum.add(2);
                                            availableSubNum.add(3);
                                            Map<String, Object> subAccountInfo;
                                            for (Object subItem : otherAccountInfo.values()) {
                                                subAccountInfo = (Map<String, Object>)subItem;
                                                Integer battleLevel = ServerHelper.processInt(subAccountInfo.get("battleLevel"));
                                                Integer hostLevel = ServerHelper.processInt(subAccountInfo.get("hostLevel"));
                                                String trainerName = ServerHelper.processString(subAccountInfo.get("trainerName"));
                                                accountList.add(generateAccountName(trainerName, battleLevel, hostLevel));
                                                // remove receives an Object here, so it removes that
                                                // value from the list rather than treating it as an
                                                // index.
                                                availableSubNum.remove(subAccountInfo.get("subNum"));
                                            }
                                            // Accounts are joined with "; ", so two entries read
                                            // as one line per account separated by a semicolon.
                                            String accountStr = TextUtils.join("; ", accountList);
                                            String fullMsg = String.format(getString(R.string.subscription_restore_fail_message_android), accountStr);
                                            GFun.displayAlertDialogWithTitle(getString(R.string.unable_to_restore_purchase),
                                                    fullMsg, RaidShopActivity.this);
                                            displayFailMessage = false;
                                            return;
                                        }
                                    } while (false);

                                    if (displayFailMessage) {
                                        GFun.displayAlertDialog(getString(R.string.unable_to_restore_purchase), RaidShopActivity.this);
                                    }
                                }
                            }
                        });
            }
        }, true);
    }

    /**
     * Reports the restored subscription by its level (3 vip, 2 ultra, 1 master) or a failure if
     * there is still none; it runs on the main looper 500 ms after the restore started.
     */
    void restorePurchaseFinished() {
        removeFullScreenLoaderView();
        int subLevel = SignInManager.manager().signedInUser.raidProSubLevel();
        if (subLevel > 0) {
            String subName = "";
            if (subLevel == 3) {
                subName = getString(R.string.raid_vip);
            } else if (subLevel == 2) {
                subName = getString(R.string.raid_ultra);
            } else if (subLevel == 1) {
                subName = getString(R.string.raid_master);
            }
            GFun.displayAlertDialog(String.format(getString(R.string.sub_active), subName), this);
        } else {
            GFun.displayAlertDialog(getString(R.string.unable_to_restore_purchase), this);
        }
    }

    void showEditProfile(boolean isFirstTime) {
        Intent intent = new Intent(this, EditProfileActivity.class);
        intent.putExtra("firstTime", isFirstTime);
        startActivity(intent);
    }

    /**
     * Formats one account line as name, battle level and host level. The level labels come from
     * resources, with line breaks turned into spaces and fully capitalised; a trainer "T" at 40
     * and 12 reads "T: <battle label> 40, <host label> 12".
     */
    String generateAccountName(String accountName, int battleLevel, int hostLevel) {
        String battleLevelStr = GFun.capitalizeFully(getString(R.string.battle_level).replace("\n", " "));
        String hostLevelStr = GFun.capitalizeFully(getString(R.string.host_level).replace("\n", " "));
        return String.format("%s: %s %d, %s %d", accountName,
                battleLevelStr, battleLevel, hostLevelStr, hostLevel);
    }

    /**
     * Billing callback at the end of a purchase; it removes the loader that upgradeRaid leaves up
     * once the billing flow has started without error.
     */
    @Override
    public void raidPurchaseFinished() {
        removeFullScreenLoaderView();
    }

    /**
     * Billing callback for changed raid data; it triggers the same full refresh as the Firestore
     * listener.
     */
    @Override
    public void raidDataChanged() {
        updateViews();
    }

    /**
     * Loads the signed-in user through SignInManager. A failure, or no user afterwards, shows a
     * network error; a user without a profile is sent to first-time profile editing instead;
     * otherwise the listener is attached and the list redrawn.
     */
    void initUser() {
        SignInManager.manager().initUser(new PGNetworkHandler() {
            @Override
            public void finished(Exception error, boolean success) {
                if(!success || SignInManager.manager().signedInUser == null) {
                    GFun.displayAlertDialog(getString(R.string.network_error), RaidShopActivity.this);
                    return;
                }

                if (!SignInManager.manager().signedInUser.hasProfile()) {
                    showEditProfile(true);
                } else {
                    attachDataListener();
                    setupViews();
                }
            }
        });
    }

    /**
     * Countdown refresh period in milliseconds, 15 seconds.
     */
    private static final long UPDATE_PASS_TIMER = 15000;
    /**
     * Updates the pass status block, writes the remaining time of each running pass, and
     * reschedules itself every 15 seconds while a countdown is on screen. Clearing pending
     * callbacks first keeps exactly one tick queued, however often setupViews calls it.
     */
    void updatePassExpireLabels() {
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        } else {
            placementHandler = new Handler(Looper.getMainLooper());
        }
        updatePassVisible();
        PokeGenieUser user = SignInManager.manager().signedInUser;
        if (user == null) {
            return;
        }
        TextView ultraPassExpireText = (TextView)findViewById(R.id.ultra_pass_expire_text);
        TextView hostPassExpireText = (TextView)findViewById(R.id.host_pass_expire_text);
        // A host countdown exists only in state 1; state 2 reuses the same text view for the
        // duration instead.
        boolean isHostActive = hostPassExpireText.getVisibility() == View.VISIBLE && user.hostPassActive == 1;
        if (ultraPassExpireText.getVisibility() == View.VISIBLE || isHostActive) {
            placementHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    updatePassExpireLabels();
                }
            }, UPDATE_PASS_TIMER);
        }

        // Whole days, hours and minutes are split off the remaining seconds, and leftover seconds
        // are dropped. For 93 784 s: 1 day (86 400), then 2 hours (7 200 of 7 384), then 3 minutes
        // (180 of 184). Days and hours appear only when above 0, while minutes always appear.
        if (ultraPassExpireText.getVisibility() == View.VISIBLE && user.raidPassExpireTime != null) {
            Date currentTime = new Date();
            long currentTimeSeconds = currentTime.getTime() / 1000L;
            long expireTime = user.raidPassExpireTime.getTime() / 1000L;
            // Clamped at 0, so an expiry in the past shows 0 minutes rather than negative values.
            int timeLeftSeconds = (int)(expireTime - currentTimeSeconds);
            if (timeLeftSeconds < 0) {
                timeLeftSeconds = 0;
            }

            int days = timeLeftSeconds / (86400);
            timeLeftSeconds -= days * 86400;
            int hours = timeLeftSeconds / (3600);
            timeLeftSeconds -= hours * 3600;
            int minutes = timeLeftSeconds / 60;

            String daysStr = days == 1 ? getString(R.string.tl_day) : getString(R.string.tl_days);
            String hourStr = hours == 1 ? getString(R.string.tl_hour) : getString(R.string.tl_hours);
            String minutesStr = minutes == 1 ? getString(R.string.tl_minute) : getString(R.string.tl_minute);

            ArrayList<String> subStrArr = new ArrayList<String>();

            if (days > 0) {
                subStrArr.add(String.format("%d %s", days, daysStr));
            }
            if (hours > 0) {
                subStrArr.add(String.format("%d %s", hours, hourStr));
            }
            subStrArr.add(String.format("%d %s", minutes, minutesStr));
            String subMsg = TextUtils.join(" ", subStrArr);

            // Only the time part is drawn bold in dark text; indexOf finds it right after the
            // prefix.
            String fullMsg = String.format("%s %s", getString(R.string.expire_in), subMsg);
            Spannable timeSpan = new SpannableString(fullMsg);
            if (subMsg != null) {
                int indexStart = fullMsg.indexOf(subMsg, 0);
                int indexEnd = indexStart + subMsg.length();
                if (indexStart >= 0) {
                    timeSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), indexStart, indexEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    timeSpan.setSpan(new StyleSpan(Typeface.BOLD), indexStart, indexEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            ultraPassExpireText.setText(timeSpan, TextView.BufferType.SPANNABLE);
        }

        // Same countdown layout for a running host pass, with the same day, hour and minute split
        // and clamping.
        if (isHostActive && user.hostPassExpireTime != null) {
            Date currentTime = new Date();
            long currentTimeSeconds = currentTime.getTime() / 1000L;
            long expireTime = user.hostPassExpireTime.getTime() / 1000L;
            int timeLeftSeconds = (int)(expireTime - currentTimeSeconds);
            if (timeLeftSeconds < 0) {
                timeLeftSeconds = 0;
            }

            int days = timeLeftSeconds / (86400);
            timeLeftSeconds -= days * 86400;
            int hours = timeLeftSeconds / (3600);
            timeLeftSeconds -= hours * 3600;
            int minutes = timeLeftSeconds / 60;

            String daysStr = days == 1 ? getString(R.string.tl_day) : getString(R.string.tl_days);
            String hourStr = hours == 1 ? getString(R.string.tl_hour) : getString(R.string.tl_hours);
            String minutesStr = getString(R.string.tl_minute);

            ArrayList<String> subStrArr = new ArrayList<String>();

            if (days > 0) {
                subStrArr.add(String.format("%d %s", days, daysStr));
            }
            if (hours > 0) {
                subStrArr.add(String.format("%d %s", hours, hourStr));
            }
            subStrArr.add(String.format("%d %s", minutes, minutesStr));
            String subMsg = TextUtils.join(" ", subStrArr);

            String fullMsg = String.format("%s %s", getString(R.string.expire_in), subMsg);
            Spannable timeSpan = new SpannableString(fullMsg);
            if (subMsg != null) {
                int indexStart = fullMsg.indexOf(subMsg, 0);
                int indexEnd = indexStart + subMsg.length();
                if (indexStart >= 0) {
                    timeSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), indexStart, indexEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    timeSpan.setSpan(new StyleSpan(Typeface.BOLD), indexStart, indexEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            hostPassExpireText.setText(timeSpan, TextView.BufferType.SPANNABLE);
        } else {
            // Host pass state 2 shows the pass duration instead: duration 3 gives the duration
            // label followed by "3" and the plural hours label, with the number and unit bold.
            if (hostPassExpireText.getVisibility() == View.VISIBLE && user.hostPassActive == 2) {
                String subMsg = String.format("%d %s", user.hostPassDuration, getString(user.hostPassDuration == 1 ? R.string.tl_hour : R.string.tl_hours));
                String fullMsg = String.format("%s %s", getString(R.string.duration), subMsg);
                Spannable timeSpan = new SpannableString(fullMsg);
                if (subMsg != null) {
                    int indexStart = fullMsg.indexOf(subMsg, 0);
                    int indexEnd = indexStart + subMsg.length();
                    if (indexStart >= 0) {
                        timeSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), indexStart, indexEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        timeSpan.setSpan(new StyleSpan(Typeface.BOLD), indexStart, indexEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                hostPassExpireText.setText(timeSpan, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Shows the weather boost info dialog without a title, 15 dp narrower than the screen on each
     * side and as tall as its content. The size is applied to the window after show, and the
     * dialog is tracked in activeBaseDialog, which its close button dismisses.
     */
    @Override
    public void weatherInfoPressed() {
        int padDp = 15;
        int screenWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), padDp * 2));
        RelativeLayout dialogLayout = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.weather_boost_modal, null);
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageButton closeButton = (ImageButton)(dialogLayout.findViewById(R.id.close_button));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activeBaseDialog != null) {
                    activeBaseDialog.dismiss();
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(dialogLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = screenWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        activeBaseDialog = dialog;
    }

    /**
     * VIP benefits dialog, sized like the weather dialog. Its second row gets an info icon and
     * opens the weather dialog on tap, stacked on top; closing uses vipBenefitsDialog, so only
     * this dialog is dismissed.
     */
    @Override
    public void raidVipInfoPressed() {
        int padDp = 15;
        int screenWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), padDp * 2));
        RelativeLayout dialogLayout = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.vip_benefits_modal, null);
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView v1 = (TextView)dialogLayout.findViewById(R.id.vip_text_2);
        String txt =  getString(R.string.raid_vip_bonus_2) + " **";
        SpannableString span = new SpannableString(txt);
        int tag1S = txt.indexOf("**");
        int tag1E = tag1S + 2;
        Drawable arrowImage = this.getDrawable(R.drawable.ic_info_outline_grey_2_24dp);
        int imgSize = v1.getLineHeight();
        arrowImage.setBounds(0, 0, imgSize, imgSize);
        if (tag1S >= 0 && tag1E <= txt.length()) {
            span.setSpan(new ImageSpan(arrowImage, ImageSpan.ALIGN_BOTTOM), tag1S, tag1E, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            v1.setText(span);
        }
        View day2Tap = dialogLayout.findViewById(R.id.vip_section_2);
        day2Tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weatherInfoPressed();
            }
        });
        final View dotView = dialogLayout.findViewById(R.id.vip_dot_2);
        v1.post(new Runnable()
        {
            @Override
            public void run()
            {
                int lines = v1.getLineCount();
                LinearLayout.MarginLayoutParams dotVipP2 = (LinearLayout.MarginLayoutParams)dotView.getLayoutParams();
                // Fixed offsets here: 8 dp for a wrapped line and 13 dp for a single line.
                if (lines > 1) {
                    dotVipP2.setMargins(0, GFun.dp2px(getResources(), 8.f), GFun.dp2px(getResources(), 7.f), 0);
                } else {
                    dotVipP2.setMargins(0, GFun.dp2px(getResources(), 13.f), GFun.dp2px(getResources(), 7.f), 0);
                }
                dotView.setLayoutParams(dotVipP2);
            }
        });

        ImageButton closeButton = (ImageButton)(dialogLayout.findViewById(R.id.close_button));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vipBenefitsDialog != null) {
                    vipBenefitsDialog.dismiss();
                    vipBenefitsDialog = null;
                }
            }
        });
        dialog.setContentView(dialogLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = screenWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        vipBenefitsDialog = dialog;
    }

    /**
     * Limited-availability info dialog, opened from the raid pass page's second row; its sizing
     * and close handling match the weather dialog.
     */
    @Override
    public void limitedAvailabilityRaidsPressed() {
        int padDp = 15;
        int screenWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), padDp * 2));
        RelativeLayout dialogLayout = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.limited_availability_modal, null);
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageButton closeButton = (ImageButton)(dialogLayout.findViewById(R.id.close_button));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activeBaseDialog != null) {
                    activeBaseDialog.dismiss();
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(dialogLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = screenWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        activeBaseDialog = dialog;
    }

    /**
     * Common purchase path for subscriptions (isSub true) and passes. It shows a loader, collects
     * the existing subscriptions from billing, asks the checkPurchaseAvaliable function whether
     * the purchase may go ahead, then starts the billing flow. The loader is removed on every
     * error path and on cancel; after a flow starts without error it stays until
     * raidPurchaseFinished. A null id returns at once.
     */
    void upgradeRaid(final String purchaseId, final boolean isSub) {
        if (purchaseId == null) {
            return;
        }
        addFullScreenLoaderView();

        BillingManager.manager().querySubPurchase(new BillingManager.subInfoHandler() {
            @Override
            public void finished(final BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != 0) {
                    GFun.displayAlertDialogWithTitle(getString(R.string.failed_to_upgrade),
                            String.format("%s (-3)", getString(R.string.something_went_wrong)), RaidShopActivity.this);
                    removeFullScreenLoaderView();
                    return;
                }
                Map<String, Object> data = new HashMap<>();
                data.put("purchaseId", purchaseId);
                data.put("plat", "a");

                List<Map<String, Object>> purchaseInfo = new ArrayList<>();
                if (purchases != null) {
                    for(Purchase item: purchases) {
                        if (item.getProducts().size() > 0) {
                            Map<String, Object> purchaseItem = new HashMap<>();
                            purchaseItem.put("id", item.getProducts().get(0));
                            purchaseItem.put("token", item.getPurchaseToken());
                            purchaseInfo.add(purchaseItem);
                        }
                    }
                }

                data.put("exisitingSubs", purchaseInfo);

                FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                mFunctions.getHttpsCallable("checkPurchaseAvaliable").call(data)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                if (!task.isSuccessful()) {
                                    task.getException();
                                    GFun.displayAlertDialogWithTitle(getString(R.string.failed_to_upgrade),
                                            getString(R.string.something_went_wrong), RaidShopActivity.this);
                                    removeFullScreenLoaderView();
                                } else {
                                    Map<String, Object> result = (Map<String, Object>)task.getResult().getData();
                                    if (result == null) {
                                        removeFullScreenLoaderView();
                                        return;
                                    }
                                    // Status 0 allows the purchase; the upgrade value and token
                                    // from the reply are passed on to the subscription flow.
                                    if (result.get("status") != null && ServerHelper.processInt(result.get("status")) == 0) {
                                        Integer upgrade = ServerHelper.processInt(result.get("upgrade"));
                                        String token = ServerHelper.processString(result.get("token"));

                                        if (isSub) {
                                            Integer curSub = ServerHelper.processInt(result.get("curSubNum"));
                                            String realPurchaseId = purchaseId;
                                            // A subscription slot already on this account
                                            // (curSubNum above 0) turns into the product id for
                                            // that slot through getRaidProdId, and the purchase
                                            // goes ahead with the server's upgrade value.
                                            if (curSub > 0) {
                                                realPurchaseId = BillingManager.manager().getRaidProdId(purchaseId, curSub);
                                            } else {
                                                // No slot on this account: if other accounts hold
                                                // subscriptions, the lowest of slots 1, 2 and 3 they
                                                // do not use is offered after the user confirms a
                                                // message naming them and the current account. With
                                                // slots 1 and 3 taken, for example, slot 2 is
                                                // chosen; with all three taken the purchase is
                                                // refused. Without other accounts the original id is
                                                // bought directly.
                                                Map<String, Object> otherAccountInfo = (Map<String, Object>)result.get("otherAccountInfo");
                                                if (otherAccountInfo != null && otherAccountInfo.size() > 0) {
                                                    ArrayList<String> accountList = new ArrayList<>();
                                                    ArrayList<Integer> availableSubNum = new ArrayList<>();
                                                    availableSubNum.add(1);
                                                    availableSubNum.add(2);
                                                    availableSubNum.add(3);
                                                    Map<String, Object> subAccountInfo;
                                                    for (Object subItem : otherAccountInfo.values()) {
                                                        subAccountInfo = (Map<String, Object>)subItem;
                                                        Integer battleLevel = ServerHelper.processInt(subAccountInfo.get("battleLevel"));
                                                        Integer hostLevel = ServerHelper.processInt(subAccountInfo.get("hostLevel"));
                                                        String trainerName = ServerHelper.processString(subAccountInfo.get("trainerName"));
                                                        accountList.add(generateAccountName(trainerName, battleLevel, hostLevel));
                                                        availableSubNum.remove(subAccountInfo.get("subNum"));
                                                    }
                                                    if (availableSubNum.size() == 0) {
                                                        GFun.displayAlertDialogWithTitle(getString(R.string.failed_to_upgrade),
                                                                getString(R.string.max_subscription_reach_android), RaidShopActivity.this);
                                                        removeFullScreenLoaderView();
                                                        return;
                                                    }
                                                    final int selectSubNum = availableSubNum.get(0);
                                                    String accountStr = TextUtils.join("; ", accountList);
                                                    String currentAccount = generateAccountName(SignInManager.manager().signedInUser.trainerName,
                                                            SignInManager.manager().signedInUser.battleLevel, SignInManager.manager().signedInUser.hostLevel);
                                                    String fullMsg = String.format(getString(R.string.subscription_on_other_account_android), accountStr, currentAccount);

                                                    GFun.getAlertDialog(fullMsg, RaidShopActivity.this).setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            String realPurchaseId = BillingManager.manager().getRaidProdId(purchaseId, selectSubNum);
                                                            // Passes 0 as the upgrade value here, not the
                                                            // server's value.
                                                            BillingManager.manager().makeSubPurchase(realPurchaseId, 0, token, RaidShopActivity.this, new BillingManager.RequestHandler() {
                                                                @Override
                                                                public void finished(int errorId, int errorType) {
                                                                    if (errorId != 0) {
                                                                        removeFullScreenLoaderView();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }).setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            removeFullScreenLoaderView();
                                                        }
                                                    }).show();
                                                    return;
                                                }
                                            }
                                            BillingManager.manager().makeSubPurchase(realPurchaseId, upgrade, token, RaidShopActivity.this, new BillingManager.RequestHandler() {
                                                @Override
                                                public void finished(int errorId, int errorType) {
                                                    if (errorId != 0) {
                                                        removeFullScreenLoaderView();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Passes go through the one-time purchase flow with
                                            // the id unchanged.
                                            BillingManager.manager().makePurchase(purchaseId, RaidShopActivity.this, new BillingManager.RequestHandler() {
                                                @Override
                                                public void finished(int errorId, int errorType) {
                                                    if (errorId != 0) {
                                                        removeFullScreenLoaderView();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // Non-zero status: -5 and -25 show one different-account
                                        // message, -26 another, and any other value shows the
                                        // generic text with the status appended, such as "(-7)".
                                        Integer status = ServerHelper.processInt(result.get("status"));
                                        if (status == -5 || status == -25) {
                                            GFun.displayAlertDialogWithTitle(getString(R.string.failed_to_upgrade),
                                                    getString(R.string.subscribe_change_different_account_android), RaidShopActivity.this);
                                        } else if (status == -26) {
                                            GFun.displayAlertDialogWithTitle(getString(R.string.failed_to_upgrade),
                                                    getString(R.string.subscribe_change_different_account), RaidShopActivity.this);
                                        } else {
                                            String fullMsg = String.format("%s (%d)", getString(R.string.something_went_wrong), status);
                                            GFun.displayAlertDialogWithTitle(getString(R.string.failed_to_upgrade),
                                                    fullMsg, RaidShopActivity.this);
                                        }
                                        removeFullScreenLoaderView();
                                    }
                                }
                            }
                        });
            }
        }, false);
    }

    /**
     * Checks connectivity first and shows a no-connection alert instead of launching; otherwise it
     * starts the sign-in intent tagged with RC_SIGN_IN.
     */
    void signInPressed() {
        if (!GFun.hasInternectConnection(this)) {
            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.no_internect_connection), this);
            return;
        }
        startActivityForResult(SignInManager.manager().getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Handles only the sign-in result. On success it redraws, hides the sign-in panel and loads
     * the user; on failure with an error response it shows a message chosen by error code and
     * signs out a disabled account. A null response, as when the flow is backed out of, shows
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                FirebaseUser curUser = FirebaseAuth.getInstance().getCurrentUser();
                // Runs before initUser has loaded the user and may find none yet; initUser redraws
                // again once loading succeeds.
                setupViews();
                updateViews(curUser);
                if (curUser != null) {
                    initUser();
                }
            } else {
                if (response != null) {
                    Log.v("pgTest", String.format("signed in failed %d, %s", response.getError().getErrorCode(), response.getError().getLocalizedMessage()));
                    int errorId = response.getError().getErrorCode();
                    // A disabled account gets an explanation and is then signed out; network
                    // errors and all other codes only show an alert, the latter with the code
                    // appended.
                    if (errorId == ErrorCodes.ERROR_USER_DISABLED) {
                        GFun.displayAlertDialog(getString(R.string.account_deleted_signin_msg), RaidShopActivity.this);
                        SignInManager.manager().signOut(RaidShopActivity.this, null);
                    } else if (errorId == ErrorCodes.NO_NETWORK) {
                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.no_internect_connection), RaidShopActivity.this);
                    } else {
                        String erroMsg = String.format("%s (%d)", getString(R.string.something_went_wrong), errorId);
                        GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), erroMsg, RaidShopActivity.this);
                    }
                }
            }
        }
    }

    @Override
    protected boolean needToPauseAds() {
        return true;
    }
}
