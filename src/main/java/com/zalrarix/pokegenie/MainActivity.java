package com.zalrarix.pokegenie;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.applovin.mediation.ads.MaxAdView;
import com.zalrarix.pokegenie.Upgrade.BattleProManager;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.Upgrade.RemoveAdManager;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GlobalState;

/**
 * The launcher screen. It hosts HomeFragment and is the activity other screens reach through
 * getSharedInstance() to start the overlay, hand over screen-capture results or open a purchase.
 */
public class MainActivity extends BaseActivity implements UpgradeManagerCallback {
    /**
     * Launch or notification intent extra naming where to go, in the form BaseActivity.onResume
     * reads from GlobalState.navigationCommunicationString: "details:<scan id>",
     * "pokedex:<number>[_<form>]", "host", "host_manual", "damage_verification",
     * "damage_verification_finish" or "trial_ended".
     */
    public static final String EXTRA_NAVIGATION = "navigation";

    private static final String HOME_FRAGMENT_TAG = "home";
    private static final String BANNER_AD_UNIT_ID = "home_banner";

    private static MainActivity sharedInstance = null;

    private HomeFragment homeFragment = null;
    private RemoveAdManager removeAdManager = null;
    private BattleProManager battleProManager = null;

    /**
     * Null before the launcher is created and after it is destroyed.
     */
    public static MainActivity getSharedInstance() {
        return sharedInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedInstance = this;

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Fragment existing = getSupportFragmentManager().findFragmentByTag(HOME_FRAGMENT_TAG);
        if (existing instanceof HomeFragment) {
            homeFragment = (HomeFragment) existing;
        } else {
            homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment_container, homeFragment, HOME_FRAGMENT_TAG)
                    .commitNow();
        }

        removeAdManager = new RemoveAdManager(this, this);
        battleProManager = new BattleProManager(this, this);

        createSharedBanner();

        readNavigationExtra(getIntent());
    }

    /**
     * Builds the single banner every ad screen shows (BaseActivity.updateAds moves it between
     * their ad frames). It is tied to the application context so it outlives this screen. No
     * banner is built once ads are removed.
     */
    private void createSharedBanner() {
        if (DATA_M.getM().disableAds || DATA_M.getM().maxAdView != null) {
            return;
        }

        MaxAdView adView = new MaxAdView(BANNER_AD_UNIT_ID, getApplicationContext());
        LinearLayout background = new LinearLayout(getApplicationContext());
        background.setOrientation(LinearLayout.VERTICAL);
        background.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // a standard banner is 50 dp high
        background.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) cpUtils.dp2px(getResources(), 50)));
        adView.loadAd();

        DATA_M.getM().maxAdView = adView;
        DATA_M.getM().maxBackgroundView = background;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        readNavigationExtra(intent);
    }

    /**
     * Hands a launch/notification destination to BaseActivity.onResume, which consumes it. The
     * extra is removed so a recreated activity does not navigate a second time.
     */
    private void readNavigationExtra(Intent intent) {
        if (intent == null) {
            return;
        }

        String navigation = intent.getStringExtra(EXTRA_NAVIGATION);
        if (navigation != null && navigation.length() > 0) {
            GlobalState.sharedState().navigationCommunicationString = navigation;
            intent.removeExtra(EXTRA_NAVIGATION);
        }
    }

    @Override
    protected void onResume() {
        // Screen-capture and permission requests go through the active activity, so it must be
        // set before anything on this screen can start the overlay.
        DATA_M.getM().activeActivity = this;

        super.onResume();

        checkAndDisplayOvlerayQuitAlert();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (sharedInstance == this) {
            sharedInstance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        screenCapActiveResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (homeFragment != null) {
            homeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Overlay permission and screen-capture results, whichever activity received them, are
     * handled by the home screen that asked for them.
     */
    public void screenCapActiveResult(int requestCode, int resultCode, Intent data) {
        if (homeFragment != null) {
            homeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the overlay, or brings the game forward when it already runs.
     */
    public void startPogo() {
        if (homeFragment != null) {
            homeFragment.gotoPokeAndStartService();
        }
    }

    public void openPokemonGoApp() {
        if (homeFragment != null) {
            homeFragment.openPokemonGoApp();
        }
    }

    /**
     * The launcher shows only the home screen, which is tab 0.
     */
    public int getShownTabIndex() {
        return 0;
    }

    /**
     * Called once a tool's intro flag is saved; the home screen redraws its badges from those
     * flags.
     */
    public void clearBadge(int index) {
        if (homeFragment != null) {
            homeFragment.updateBadges();
        }
    }

    public void showScanProModal(String from) {
        DATA_M.getM().purchaseFrom = from;
        removeAdManager.showRemoveAds();
    }

    public void showBattleProModal(String from) {
        DATA_M.getM().battlePurchaseFrom = from;
        battleProManager.showBattleProModal();
    }

    /** UpgradeManagerCallback Start**/
    @Override
    public void upgradeFinished(int result) {
        if (DATA_M.getM().disableAds) {
            removeAds();
        }

        if (homeFragment != null) {
            homeFragment.udpateUpgradeSection();
            homeFragment.updateIVisionButton();
        }
    }
    /** UpgradeManagerCallback End**/

    /**
     * After a remove-ads purchase the shared banner is destroyed and dropped, so no screen shows
     * it again.
     */
    private void removeAds() {
        if (DATA_M.getM().maxAdView != null) {
            DATA_M.getM().maxAdView.destroy();
            DATA_M.getM().maxAdView.setVisibility(android.view.View.GONE);
        }
        DATA_M.getM().maxAdView = null;
        DATA_M.getM().maxBackgroundView = null;
    }
}
