package com.zalrarix.pokegenie.raidCord;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.signIn.EditProfileActivity;
import com.zalrarix.pokegenie.signIn.SignInManager;
import java.util.HashMap;

public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback,  RaidLobbyCallback, RaidQueueCallback {
    private HashMap<String, Integer> minSplitDict;

    ServerRaid savedRaid;
    boolean joinAlertShown = false;

    Dialog introDialog = null;

    RaidCordHostSection hostSection = null;

    protected Dialog addToQueueDialog = null;

    TextView queueLabel = null;
    TextView queueInfoLabel = null;
    TextView queueCompactPlacementLabel = null;

    void showDismissAlert(String title, String message, int mode) {
        AlertDialog.Builder builder = GFun.getAlertDialog(message, getContext());

        if (title != null) {
            builder = builder.setTitle(title);
        }

        // Modes 0 and 3 get only OK. Mode 5 offers Edit Profile. Every other mode offers
        // Instructions, which passes 1 for mode 2 and 0 otherwise.
        if (mode == 0 || mode == 3) {
            builder = builder.setPositiveButton(android.R.string.ok, null);
        } else if (mode == 5) {// show edit profile
            builder.setPositiveButton(R.string.edit_profile, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showEditProfile(false);
                }
            });
            builder.setNeutralButton(R.string.Cancel, null);
        } else {
            builder.setPositiveButton(R.string.Instructions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((BaseActivity)getActivity()).showRaidInstructionModal(mode == 2 ? 1 : 0);
                }
            });
            builder.setNeutralButton(R.string.Cancel, null);
        }
        builder.show();
    }

    void showEditProfile(boolean firstTime) {
        FragmentActivity c = getActivity();

        // Returns quietly when the fragment is detached.
        if (c == null)
            return;

        Intent intent = new Intent(c, EditProfileActivity.class);
        // firstTime is passed through to the profile screen as an extra.
        intent.putExtra("firstTime", firstTime);
        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, intent);
    }

    public void showJoinRemoteRaidIntroModal() {
        // The modal is the screen width minus 30 dp. The queue modal below uses 10 dp instead.
        int intWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30.0f));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.raid_intro_modal, null);

        final Dialog dialog = new Dialog(this.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button continueButton = relativeLayout.findViewById(R.id.contine_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the press is forwarded. savedRaid is then cleared, so it
                // is handed on at most once per saved raid.
                joinAlertShown = true;
                rcRaidNowPressed(savedRaid);
                savedRaid = null;

                // Dismissal goes through the introDialog field, which is assigned only after
                // show(). Each button clears the field so a later call starts fresh.
                if (introDialog != null) {
                    introDialog.dismiss();
                    introDialog = null;
                }
            }
        });

        Button instructionsButton = relativeLayout.findViewById(R.id.instructions_button);
        instructionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).showRaidInstructionModal();

                if (introDialog != null) {
                    introDialog.dismiss();
                    introDialog = null;
                }
            }
        });

        ImageButton closeButton = relativeLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (introDialog != null) {
                    introDialog.dismiss();
                    introDialog = null;
                }
            }
        });

        dialog.setContentView(relativeLayout);

        // Copying the window's current attributes means only the width and height are overridden.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom( dialog.getWindow().getAttributes() );
        params.width = intWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        // The size is applied after show(), once the dialog window is in place.
        dialog.getWindow().setAttributes( params );

        introDialog = dialog;
    }

    void showMessageView() {
        if (getActivity() == null)
            return;

        LinearLayout messageView = getActivity().findViewById(R.id.message_view);

        if (messageView.getVisibility() != View.VISIBLE) {
            GFun.expand(messageView);
        }
    }

    void showNameMismatchMessage(String name) {
        // This literal is a marker value, not a trainer name. It is replaced by the localized text
        // before formatting.
        if (name.equals("multiple trainers"))
            name = getString(R.string.multiple_trainers);

        // The first placeholder is the reported name and the second is the signed-in trainer name.
        // A signed-in user is required here.
        String message = String.format(getString(R.string.name_mismatch_warn_1), name, SignInManager.manager().signedInUser.trainerName);
        String title = getString(R.string.trainer_name_mismatch);

        AlertDialog.Builder builder = GFun.getAlertDialogWithTitle(title, message, getContext());

        builder.setPositiveButton(R.string.edit_profile, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showEditProfile(false);
            }
        });
        builder.setNeutralButton(R.string.OK, null);
        builder.show();

        // The stored mismatch reporter is cleared once the alert has been shown.
        GlobalState.sharedState().saveNameMismatchReporter(null);
    }

    void showNotification() {
        if (getActivity() == null)
            return;

        View messageView = getActivity().findViewById(R.id.notification_view);
        if(messageView != null) {
            // translationY sets an absolute offset, so repeated calls keep the view at 120 dp
            // rather than moving it further.
            float deltaTop = (float)GFun.dp2px(getResources(), 120);
            messageView.animate().translationY(deltaTop);
        }
    }

    void showQueueCompactView() {
        if (getActivity() == null)
            return;

        // Without a saved raid context there is nothing to show, so the compact bar stays as it
        // is.
        if (RaidQueueManager.manager().saveRaidContext == null)
            return;

        LinearLayout messageView = getActivity().findViewById(R.id.message_view);

        // The message view and the compact queue bar are not shown together. The message view is
        // hidden outright, not collapsed.
        if (messageView != null)
            messageView.setVisibility(View.GONE);

        if (hostSection != null)
            hostSection.showRaidBlockerView();

        LinearLayout layout = getActivity().findViewById(R.id.queue_compact_view);
        TextView nameLabel = getActivity().findViewById(R.id.queue_compact_name);

        // The Pokemon id is the part of raidId before the first "-". A raidId with no "-" is used
        // whole.
        PokemonID pok = GFun.pokeNumFromId(RaidQueueManager.manager().saveRaidContext.raidId.split("-")[0]);
        PokemonObject pData = DATA_M.getM().pokemonByNumber(pok.num, pok.form);
        String name;
        String form = pok.form;

        if (pData != null) {
            name = pData.localizedName();

            // A non-normal form from the Pokemon data replaces the form parsed from raidId.
            if (!GFun.isNormalForm(pData.form)) {
                form = pData.form;
            }
        } else {
            name = DATA_M.getM().getPokemonNameBackup(pok.num, pok.form);
        }

        String text;
        // A missing, empty or normal form shows the name alone. Otherwise the name is followed by
        // the localized form in parentheses.
        if (!GFun.isValidString(form) || GFun.isNormalForm(form)) {
            text = name;
        } else {
            text = String.format("%s (%s)", name, GFun.localizedForm(form, getContext()));
        }

        Spannable wordToSpan = new SpannableString(text);

        // Only the name part is bolded and darkened. The index guard skips styling if the name is
        // not found in the text.
        int index = text.indexOf(name);
        int endIndex = index + name.length();

        if (index >= 0) {
            wordToSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        nameLabel.setText(wordToSpan, TextView.BufferType.SPANNABLE);

        TextView placementLabel = getActivity().findViewById(R.id.queue_compact_placement);
        queueCompactPlacementLabel = placementLabel;

        // Queue 1 shows the retry description instead of the waiting text, and never shows a
        // placement.
        if (getSaveRaidContext().queueNum != 1) {
            placementLabel.setText(getString(R.string.waiting_placed));
        } else {
            placementLabel.setText(getString(R.string.retry_queue_des));
        }

        if (getSaveRaidContext().queueNum != 1 && getSaveRaidContext().lastPos > 0) {
            setQueuePlacement(getSaveRaidContext().lastPos, false);
        }

        // The bar is expanded only when hidden, so a visible bar is refreshed without replaying
        // the animation.
        if (layout.getVisibility() != View.VISIBLE) {
            GFun.expand(layout);
        }
    }

    /**
     * Builds and shows the queue modal for raidId. It returns early when the fragment has no view,
     * and hides the compact queue bar before the modal is built. The dialog is kept in
     * addToQueueDialog only at the end, after it is shown.
     */
    public void showQueueModal(String raidId, int queueNum, boolean isUnVerified, int reason) {
        if (getView() == null)
            return;

        int intWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 10.0f));
        hideQueueCompactView();

        ServerRaid raid = new ServerRaid(raidId);

        int num = raid.pokeNum;
        String form = raid.form;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.raid_add_queue_modal, null);

        final Dialog dialog = new Dialog(this.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = relativeLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addToQueueDialog != null) {
                    addToQueueDialog.dismiss();
                    addToQueueDialog = null;
                }
            }
        });

        ImageButton pokeButton = relativeLayout.findViewById(R.id.poke_button);
        pokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).startPogoForce();
            }
        });

        TextView leaveButton = relativeLayout.findViewById(R.id.leave_queue);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromQueueConfirm();
            }
        });

        // queue view
        View queueSection = relativeLayout.findViewById(R.id.queue_type_section);
        boolean hasQueueSection = false;
        boolean hasTitleSection = false;
        boolean hasUnverifiedSection = false;

        if (queueNum > 0) {
            hasQueueSection = true;
            queueSection.setVisibility(View.VISIBLE);

            ImageView typeIcon = relativeLayout.findViewById(R.id.queue_type_icon);
            // This local shadows the queueLabel field. The field is assigned only further down,
            // and only when queueNum != 1.
            TextView queueLabel = relativeLayout.findViewById(R.id.retry_queue_text);

            // Only 1, 2 and 3 are handled. Any other positive queueNum leaves the section visible
            // with the layout's default icon and text.
            if (queueNum == 1) {
                typeIcon.setVisibility(View.GONE);
                queueLabel.setText(getString(R.string.retry_queue));
            } else if (queueNum == 2) {
                typeIcon.setVisibility(View.VISIBLE);
                typeIcon.setImageResource(R.drawable.raid_ultra);
                queueLabel.setText(getString(R.string.raid_ultra_queue));
            } else if (queueNum == 3) {
                typeIcon.setVisibility(View.VISIBLE);
                typeIcon.setImageResource(R.drawable.raid_master);
                queueLabel.setText(getString(R.string.raid_master_queue));
            }
        } else {
            queueSection.setVisibility(View.GONE);
        }

        // unverified and ultra limit raid section
        LinearLayout unVerifiedSection = relativeLayout.findViewById(R.id.unverified_section);

        // Unverified takes precedence over reason. Reason 1 and reason 2 are used only for a
        // verified raid.
        if (isUnVerified || reason == 1 || reason == 2) {
            unVerifiedSection.setVisibility(View.VISIBLE);
            hasUnverifiedSection = true;

            TextView unVerifiedLabel = relativeLayout.findViewById(R.id.unverified_text);
            ImageButton des = relativeLayout.findViewById(R.id.unverified_info);

            if (isUnVerified) {
                unVerifiedLabel.setText(getString(R.string.unverified_raid));
                unVerifiedLabel.setTextColor(GFun.getColorC(R.color.md_red_400, getContext()));

                des.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GFun.displayAlertDialogWithTitle(getString(R.string.unverified_raid), getString(R.string.unverified_raid_des), getContext());
                    }
                });
            } else if (reason == 1) {
                unVerifiedLabel.setText(getString(R.string.slow_moving_queue));
                unVerifiedLabel.setTextColor(GFun.getColorC(R.color.FIRST_DAY_COLOR, getContext()));

                des.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GFun.displayAlertDialogWithTitle(getString(R.string.slow_moving_queue_title), getString(R.string.slow_moving_queue_des), getContext());
                    }
                });
            } else if (reason == 2) {
                unVerifiedLabel.setText(getString(R.string.limited_availability));
                // Kept final so the click listener below picks the same description as the colour
                // chosen here.
                final int proLevel = getRaidProLevel();

                if (proLevel == 1 || proLevel == 2) {
                    unVerifiedLabel.setTextColor(GFun.getColorC(R.color.LIMITED_AVAILABILITY_SUB_COLOR, getContext()));
                } else {
                    unVerifiedLabel.setTextColor(GFun.getColorC(R.color.md_amber_800, getContext()));
                }

                des.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text;

                        if (proLevel == 1 || proLevel == 2) {
                            text = String.format("%s\n\n%s", getString(R.string.limited_quantity_raid_des), getString(R.string.limited_quantity_raid_des_sub));
                        } else {
                            text = String.format("%s\n\n%s", getString(R.string.limited_quantity_raid_des), getString(R.string.limited_quantity_raid_des_2));
                        }

                        GFun.displayAlertDialogWithTitle(getString(R.string.limited_quantity_raid), text,  getContext());
                    }
                });
            }
        } else {
            unVerifiedSection.setVisibility(View.GONE);
        }

        // dividers
        View divider1 = relativeLayout.findViewById(R.id.divider_1);
        View paddingTop = relativeLayout.findViewById(R.id.top_padding);

        // The first divider and top padding appear only if the queue row or the unverified row is
        // shown.
        if (hasQueueSection || hasUnverifiedSection) {
            divider1.setVisibility(View.VISIBLE);
            paddingTop.setVisibility(View.VISIBLE);
        } else {
            divider1.setVisibility(View.GONE);
            paddingTop.setVisibility(View.GONE);
        }

        View paddingTop2 = relativeLayout.findViewById(R.id.padding_top);

        // The second top padding stands in for the queue row's spacing, so it shows only when that
        // row is hidden.
        if (!hasQueueSection) {
            paddingTop2.setVisibility(View.VISIBLE);
        } else {
            paddingTop2.setVisibility(View.GONE);
        }

        // group sizes
        View groupSizeSection = relativeLayout.findViewById(R.id.group_size_section);

        if (raid.splitNum > 0) {
            hasTitleSection = true;
            groupSizeSection.setVisibility(View.VISIBLE);
            TextView sizeLabel = relativeLayout.findViewById(R.id.group_size_label);

            // The minimum split defaults to 6 when raidId has no entry. minSplitDict must be
            // non-null by the time this runs.
            int splitBase = (minSplitDict.get(raidId) != null) ? minSplitDict.get(raidId) : 6;
            String value = ServerRaid.displayStringForSplitNum(raid.splitNum, raid.splitUpper, splitBase);
            sizeLabel.setText(String.format("%s: %s", getString(R.string.battle_group_size), value));
        } else {
            groupSizeSection.setVisibility(View.GONE);
        }

        // weather boost preference
        int weatherPreference = 0;
        // The preference is read only for a pro level above 0. Otherwise it stays 0, which hides
        // the weather row below.
        if (getRaidProLevel() > 0) {
            weatherPreference = SignInManager.manager().signedInUser.weatherBoostPreference;
        }

        // teir == 1 marks the raid as already weather boosted.
        boolean isWeatherBoosted = (raid.teir == 1);

        // With preference 2, the raid also counts as boosted when every weather that boosts this
        // Pokemon is snow or fog. If that list is empty, the loop never runs and the raid still
        // counts as boosted.
        if (!isWeatherBoosted && weatherPreference == 2) {
            // counts as boosted when every boosting weather is snow or fog
            isWeatherBoosted = true;
            for (String weather : DATA_M.getM().weatherBoostForPokemon(DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form))) {
                if (!weather.equals("Weather_Snow") && !weather.equals("Weather_Fog")) {
                    isWeatherBoosted = false;
                    break;
                }
            }
        }

        View weatherSection = relativeLayout.findViewById(R.id.weather_boost_section);
        // The weather row appears only for preference 1 or 2 on a raid not counted as boosted. Any
        // other preference value hides it.
        if (isWeatherBoosted || (weatherPreference != 1 && weatherPreference != 2)) {
            weatherSection.setVisibility(View.GONE);
        } else {
            hasTitleSection = true;
            weatherSection.setVisibility(View.VISIBLE);

            TextView weatherLabel = relativeLayout.findViewById(R.id.weather_boost_label);
            weatherLabel.setText(String.format("%s:", getString(R.string.weather_boost_preference)));

            ImageView icon = relativeLayout.findViewById(R.id.weather_boost_icon);

            if (weatherPreference == 1) {
                icon.setImageResource(R.drawable.ic_no_weather_boost);
            } else {
                icon.setImageResource(R.drawable.ic_weather_boosted);
            }
        }

        View divider2 = relativeLayout.findViewById(R.id.divider_2);

        // The second divider appears only if the group-size row or the weather row is shown.
        if (hasTitleSection) {
            divider2.setVisibility(View.VISIBLE);
        } else {
            divider2.setVisibility(View.GONE);
        }

        // pokemon name + form
        String pokeName;
        PokemonObject pData = DATA_M.getM().pokemonByNumber(num, form);
        if (pData != null) {
            pokeName = pData.localizedName();

            if (!GFun.isNormalForm(pData.form)) {
                form = pData.form;
            }
        } else {
            pokeName = DATA_M.getM().getPokemonNameBackup(num, form);
        }

        String title;

        if (!GFun.isValidString(form) || GFun.isNormalForm(form)) {
            title = pokeName;
        } else {
            title = String.format("%s (%s)", pokeName, GFun.localizedForm(form, getContext()));
        }

        TextView titleLabel = relativeLayout.findViewById(R.id.title_text);
        Spannable wordToSpan = new SpannableString(title);

        int index = title.indexOf(pokeName);
        int endIndex = index + pokeName.length();

        if (index >= 0) {
            wordToSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, getContext())), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        titleLabel.setText(wordToSpan, TextView.BufferType.SPANNABLE);

        TextView placementLabel = relativeLayout.findViewById(R.id.placement_text);
        View retryQueuePadding = relativeLayout.findViewById(R.id.retry_queue_padding);

        // In queue 1 the placement text becomes the retry description, and queueLabel is left
        // unchanged.
        if (queueNum != 1) {
            placementLabel.setText(getString(R.string.waiting_placed));
            queueLabel = placementLabel;
            retryQueuePadding.setVisibility(View.GONE);
        } else {
            placementLabel.setText(String.format("%s\n\n%s", getString(R.string.retry_queue_priority), getString(R.string.retry_queue_des)));
            retryQueuePadding.setVisibility(View.VISIBLE);
        }

        // A stored position is shown only outside queue 1, and only when it is positive.
        if (queueNum != 1 && getSaveRaidContext().lastPos > 0) {
            setQueuePlacement(getSaveRaidContext().lastPos, false);
        }

        queueInfoLabel = relativeLayout.findViewById(R.id.info_text);
        updateQueueLabel(raid);

        // show modal
        dialog.setContentView(relativeLayout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom( dialog.getWindow().getAttributes() );
        params.width = intWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setAttributes( params );

        // The listener is attached after show(). Since the dialog is cancelable, closing by back
        // or outside tap also runs closeQueueModal.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closeQueueModal();
            }
        });

        // When ads are disabled, both the ad container and its background are hidden so no empty
        // space is left.
        if (hasAds()) {
            ViewGroup videoGroup = relativeLayout.findViewById(R.id.adview_layout);
            videoGroup.removeAllViews();

            if (!DATA_M.getM().disableAds) {
                if (DATA_M.getM().maxBackgroundView != null && DATA_M.getM().maxAdView != null) {
                    // A View can have only one parent, and addView throws if it still has one. So
                    // the shared ad view is detached from wherever it was last shown before it is
                    // added here.
                    ViewGroup parent = (ViewGroup) DATA_M.getM().maxBackgroundView.getParent();
                    if (parent != null) {
                        parent.removeView(DATA_M.getM().maxBackgroundView);
                    }
                    videoGroup.addView(DATA_M.getM().maxBackgroundView);
                }
            } else {
                videoGroup.setVisibility(View.GONE);

                ViewGroup backgroundView = relativeLayout.findViewById(R.id.adbackground);
                backgroundView.setVisibility(View.GONE);
            }
        }

        addToQueueDialog = dialog;
    }

    public void showSignIn() {
        // Without a connection the sign-in screen is never opened, and an alert is shown instead.
        if (!GFun.hasInternectConnection(getContext())) {
            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.no_internect_connection),  getContext());
            return;
        }

        Intent signInIntent = SignInManager.manager().getSignInIntent();
        // The result comes back to this fragment with request code 6701.
        safedk_RaidCordFragment_startActivityForResult_fa4b5f09ff291bcf446dca06448ba557(this, signInIntent, 6701);
    }
}
