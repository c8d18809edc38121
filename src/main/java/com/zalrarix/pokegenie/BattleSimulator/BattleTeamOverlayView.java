/*
 * Shows simulated raid results for one defender in a floating window drawn over other apps.
 * Results are split into pages of six, and the user can page through them, copy search strings to
 * the clipboard and move the window between the top and bottom of the screen. The constructor
 * builds the window parameters and inflates the layout, `attachView` adds it to a `WindowManager`,
 * and `update` fills in the content. `removeView` detaches the window and saves the top/bottom
 * choice. The page index and the team lists are shared by the paging, copy and slot-tap handlers,
 * and each user action is reported to the hosting context through `BattleOverlayCallback`.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimulationSaveData;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

public class BattleTeamOverlayView {

    /**
     * Only forwards the press to the callback; this class does not change its own layout here.
     */
    @OnClick(R.id.expand_button)
    public void expandPressed() {
        callback.battleOverlayMinizePressed();
    }

    @OnClick(R.id.close_button)
    public void closePressed() {
        removeView();
    }

    /**
     * The toggle takes effect on screen at once, but it is saved to `DATA_M` only when
     * `removeView` runs. A later `update` reloads the saved value, so an unsaved toggle is
     * overwritten.
     */
    @OnClick(R.id.change_position)
    public void changePositionPressed() {
        shownOnTop = !shownOnTop;
        updateLayoutParamPosition();
    }

    /**
     * Stops at page 0. The label is refreshed before the party so both show the same page.
     */
    @OnClick(R.id.left_button)
    public void leftPressed() {
        int newTeamNum = currentTeamNum - 1;
        if (newTeamNum >= 0) {
            currentTeamNum = newTeamNum;
            updateTeamText();
            updateTeamData();
        }
    }

    /**
     * Bounded by `maxTeamNum`, which stays 0 until `update` receives results, so the button does
     * nothing before then.
     */
    @OnClick(R.id.right_button)
    public void rightPressed() {
        int newTeamNum = currentTeamNum + 1;
        if (newTeamNum < maxTeamNum) {
            currentTeamNum = newTeamNum;
            updateTeamText();
            updateTeamData();
        }
    }

    @OnClick(R.id.run_simulation)
    public void runSimulationPress() {
        callback.battleOverlaySimulationPressed();
    }

    /**
     * Copies the search string for the page on screen. If no list exists for the current page, for
     * example before any `update`, nothing is copied and the callback is not fired.
     */
    @OnClick(R.id.action_copy)
    public void copyPressed() {

        ArrayList<BattlePokemonObject> currentTeam = null;
        if (currentTeamNum == 0) {
            currentTeam = firstTeam;
        } else if (currentTeamNum == 1) {
            currentTeam = secondTeam;
        } else if (currentTeamNum == 2) {
            currentTeam = thirdTeam;
        }

        if (currentTeam != null) {
            String uniqueSearchString = DATA_M.getM().generateRaidTeamSearchStringScan(currentTeam, true);

            // Replaces whatever was on the system clipboard.
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("team search string", uniqueSearchString);
            clipboard.setPrimaryClip(clip);

            // Fired only after the clipboard was written, so the host can confirm the copy.
            callback.battleOverlayTeamCopyPressed();
        }
    }

    @OnClick(R.id.close_button_2)
    public void close2Pressed() {
        removeView();
    }

    @BindView(R.id.raid_boss_text)
    TextView raidBossText;
    @BindView(R.id.expand_button)
    ImageView expandButton;
    @BindView(R.id.close_button)
    ImageView closeButton;
    @BindView(R.id.change_position)
    ImageView changePositionButton;

    @BindView(R.id.battle_party)
    BattlePartyViewSmall battleParty;

    @BindView(R.id.switch_team_section)
    View teamSection;
    @BindView(R.id.team_text)
    TextView teamText;

    @BindView(R.id.content_view) LinearLayout contentView;
    @BindView(R.id.no_content_view) LinearLayout noContentView;

    /**
     * Must implement `BattleOverlayCallback`, because the constructor casts it.
     */
    Context mContext;
    public LinearLayout layout;
    /**
     * A single instance shared with the window manager. Gravity is changed in place and then
     * pushed with `updateViewLayout`.
     */
    public final WindowManager.LayoutParams layoutParams;
    /**
     * Guards against adding the layout twice and against removing a layout that was never added.
     */
    boolean attached = false;

    /**
     * Zero-based index of the page on screen; the label shows it plus one.
     */
    private int currentTeamNum = 0;
    /**
     * Number of pages, rounded up from the result count in `update`.
     */
    private int maxTeamNum = 0;
    private boolean shownOnTop = false;


    /**
     * Copies of consecutive six-item slices of the results, set by `update`. A list stays null
     * when there are too few results to reach it.
     */
    ArrayList<BattlePokemonObject> firstTeam = null;
    ArrayList<BattlePokemonObject> secondTeam = null;
    ArrayList<BattlePokemonObject> thirdTeam = null;
    public SimulationSaveData battleSimResult;
    WindowManager windowManager;

    private BattleOverlayCallback callback;

    /**
     * The window type depends on the API level: `TYPE_APPLICATION_OVERLAY` from Android O onward,
     * `TYPE_PHONE` before it. `FLAG_NOT_FOCUSABLE` keeps key focus with the app underneath, and
     * `TRANSPARENT` lets the rounded corners show through.
     */
    public BattleTeamOverlayView(final Context context) {
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);


        mContext = context;

        // Throws `ClassCastException` here if the context does not implement
        // `BattleOverlayCallback`.
        callback = (BattleOverlayCallback)mContext;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its size comes from the `WRAP_CONTENT` window parameters.
        layout = (LinearLayout) inflater.inflate(R.layout.battle_team_overlay, null);

        // Initially the overlay sits at the bottom center
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // With bottom gravity, `y` is the gap from the bottom edge, here 5dp converted to pixels.
        layoutParams.y = (int) cpUtils.dp2px(mContext.getResources(), 5);

        // Fills the `@BindView` fields and click handlers through the generated binding. It has to
        // run before the button fields below are used.
        ButterKnife.bind(this, layout);

        int selectedColor = GFun.getColorC(R.color.md_grey_600, mContext);
        expandButton.setColorFilter(GFun.colorFilterFromColor(selectedColor));
        closeButton.setColorFilter(GFun.colorFilterFromColor(selectedColor));
        changePositionButton.setColorFilter(GFun.colorFilterFromColor(selectedColor));

        // Rounded 8dp background in translucent white with a 1dp grey border.
        int cornerRadius = (int) cpUtils.dp2px(mContext.getResources(), 8);
        int bgColor = Color.parseColor("#EFFFFFFF");
        int borderColor = GFun.getColorC(R.color.md_grey_400, mContext);
        int borderWidth = (int) cpUtils.dp2px(mContext.getResources(), 1);
        GradientDrawable drawable = GFun.getBackgroundDrawable(cornerRadius, bgColor, borderColor, borderWidth);
        layout.setBackground(drawable);
    }

    /**
     * The window manager is stored only on the first attach, and gravity is applied only after
     * `addView`, since `updateViewLayout` needs a view that is already added.
     */
    public void attachView(WindowManager windowManager) {
        if (!attached) {
            windowManager.addView(layout, layoutParams);
            this.windowManager = windowManager;
            updateLayoutParamPosition();
            attached = true;
        }
    }

    /**
     * Saves the top/bottom choice before detaching, so the next `update` restores it.
     */
    public void removeView() {
        if (!attached) {
            return;
        }

        DATA_M.getM().battleOverlayShowOnTop = shownOnTop;
        DATA_M.getM().saveBattleOverlayOnTop();

        if (windowManager != null) {
            windowManager.removeView(layout);
        }
        attached = false;
    }

    /**
     * `GONE` also frees the space in the layout. Does nothing while detached.
     */
    public void setHidden(boolean hidden) {
        if (attached) {
            layout.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A null `savedDefender` shows the placeholder view. Otherwise it builds the title, splits the
     * results into pages, shows page 0 and wires the six slots. With `autoTeamCopy` set, it then
     * copies the current page's string.
     */
    public void update(SimulationSaveData savedDefender, boolean autoTeamCopy, int simulatorDamage) {
        battleSimResult = savedDefender;

        // Reloads the saved position, replacing any toggle made since the last `removeView`.
        shownOnTop = DATA_M.getM().battleOverlayShowOnTop;
        updateLayoutParamPosition();

        if (savedDefender == null) {
            noContentView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        } else {
            noContentView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

            String tempRaidBossName = savedDefender.defenderName;
            String tempFormName = savedDefender.defenderForm;
            // With a form, the title becomes "Name (Form)"; without one it is just "Name".
            if (!GFun.isEmptyString(tempFormName)) {
                tempFormName = String.format(" (%s)", tempFormName);
                tempRaidBossName = String.format("%s%s", tempRaidBossName, tempFormName);
            }
            Spannable str3 = new SpannableString(tempRaidBossName);
            // Dark bold style covers only the base name. `indexOf` takes the first match, which is
            // position 0 here.
            int pokemonNameStart = tempRaidBossName.indexOf(savedDefender.defenderName);
            int pokemonNameEnd = pokemonNameStart + savedDefender.defenderName.length();
            str3.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), pokemonNameStart, pokemonNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str3.setSpan(new StyleSpan(Typeface.BOLD), pokemonNameStart, pokemonNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // For mega defenders the " (Form)" suffix gets the mega colour. The search starts
            // after the name, so a form text that repeats the name is not matched inside it.
            if (savedDefender.defenderIsMega && !GFun.isEmptyString(tempFormName)) {
                pokemonNameStart = tempRaidBossName.indexOf(tempFormName, pokemonNameEnd);
                pokemonNameEnd = pokemonNameStart + tempFormName.length();
                str3.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.MEGA_COLOR, mContext)), pokemonNameStart, pokemonNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            raidBossText.setText(str3, TextView.BufferType.SPANNABLE);


            // Split the simulated results into teams of six
            final int teamSize = 6;
            final int totalCount = savedDefender.simulatedResult.size();
            // Rounds up: 13 results gives 12/6+1 = 3 pages. 0 results gives -1/6+1 = 1 page,
            // because Java division truncates toward zero.
            maxTeamNum = (totalCount - 1)/teamSize + 1;
            currentTeamNum = 0;
            // `maxTeamNum*teamSize` is never below `totalCount`, so this equals `totalCount`.
            int totalCountLimit = Math.min(totalCount, maxTeamNum*teamSize);
            // `subList` is a view of the results, so it is copied. With 13 results the pages are
            // 0–6, 6–12 and 12–13, so the third page has one entry.
            firstTeam = new ArrayList<>(savedDefender.simulatedResult.subList(0, Math.min(totalCountLimit, teamSize)));
            secondTeam = null;
            thirdTeam = null;
            if (totalCountLimit > teamSize) {
                secondTeam = new ArrayList<>(savedDefender.simulatedResult.subList(teamSize, Math.min(totalCountLimit, teamSize*2)));
            }
            if (totalCountLimit > teamSize*2) {
                thirdTeam = new ArrayList<>(savedDefender.simulatedResult.subList(teamSize * 2, Math.min(totalCountLimit, teamSize * 3)));
            }

            // The page switcher appears only when there is more than one page.
            if (totalCountLimit > teamSize) {
                teamSection.setVisibility(View.VISIBLE);
                updateTeamText();
            } else {
                teamSection.setVisibility(View.GONE);
            }

            // Matches the `currentTeamNum` reset to 0 above.
            battleParty.updateWithPokemonList(firstTeam);

            // Listeners are set again on each `update`, replacing the previous ones. Each slot
            // passes its fixed index 0–5.
            View pokemon1 = battleParty.findViewById(R.id.pokemon1);
            View pokemon2 = battleParty.findViewById(R.id.pokemon2);
            View pokemon3 = battleParty.findViewById(R.id.pokemon3);
            View pokemon4 = battleParty.findViewById(R.id.pokemon4);
            View pokemon5 = battleParty.findViewById(R.id.pokemon5);
            View pokemon6 = battleParty.findViewById(R.id.pokemon6);

            pokemon1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pokemonButtonPressedAtIndex(0);
                }
            });

            pokemon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pokemonButtonPressedAtIndex(1);
                }
            });

            pokemon3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pokemonButtonPressedAtIndex(2);
                }
            });

            pokemon4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pokemonButtonPressedAtIndex(3);
                }
            });

            pokemon5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pokemonButtonPressedAtIndex(4);
                }
            });

            pokemon6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pokemonButtonPressedAtIndex(5);
                }
            });


        }

        // Runs after the teams are rebuilt, so it copies page 0 of the new results.
        if (autoTeamCopy) {
            copyPressed();
        }

    }

    /**
     * Copies a search string for one member of the current page. An index past the end of a short
     * last page is ignored. The string joins the effective Pokémon number, the localized CP label
     * followed by the CP value, and both processed move strings prefixed with `@`, all separated
     * by `&`.
     */
    private void pokemonButtonPressedAtIndex(int index) {
        ArrayList<BattlePokemonObject> currentTeam = null;
        if (currentTeamNum == 0) {
            currentTeam = firstTeam;
        } else if (currentTeamNum == 1) {
            currentTeam = secondTeam;
        } else if (currentTeamNum == 2) {
            currentTeam = thirdTeam;
        }
        if (currentTeam != null) {
            if (index < currentTeam.size()) {
                BattlePokemonObject battlePokemon = currentTeam.get(index);

                String cp = mContext.getString(R.string.CP);
                String localizedQuickMove = DATA_M.getM().localizedMove(battlePokemon.quickMove);
                String localizedChargeMove = DATA_M.getM().localizedMove(battlePokemon.chargeMove);
                String[] moveSearchStrings = DATA_M.getM().processMoveSearchString(localizedQuickMove, localizedChargeMove);
                String quickMoveS = moveSearchStrings[0];
                String chargeMoveS = moveSearchStrings[1];
                String searchString = String.format("%d&%s%d&@%s&@%s", GFun.effectivePokemonNum(battlePokemon.pokemonNum), cp, battlePokemon.cp(), quickMoveS, chargeMoveS);

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Pkmn search string", searchString);
                clipboard.setPrimaryClip(clip);

                callback.battleOverlayCopyPressed(battlePokemon);
            }
        }
    }

    /**
     * Only pages 0–2 have lists; any other index leaves the party as it was.
     */
    private void updateTeamData() {
        if (currentTeamNum == 0) {
            battleParty.updateWithPokemonList(firstTeam);
        } else if (currentTeamNum == 1) {
            battleParty.updateWithPokemonList(secondTeam);
        } else if (currentTeamNum == 2) {
            battleParty.updateWithPokemonList(thirdTeam);
        }
    }

    /**
     * Shows the page one-based, so index 0 appears as team 1.
     */
    private void updateTeamText() {
        teamText.setText(String.format(mContext.getString(R.string.team_num), Integer.valueOf(currentTeamNum + 1)));
    }

    /**
     * Does nothing before `attachView` supplies a window manager. Without results the window is
     * centred. Otherwise it sits at the bottom or the top, and the position button swaps between
     * the expand-less and expand-more icons.
     */
    void updateLayoutParamPosition() {
        if (windowManager != null) {
            if (battleSimResult == null) {
                layoutParams.gravity = Gravity.CENTER;
                windowManager.updateViewLayout(layout, layoutParams);
                changePositionButton.setImageResource(R.drawable.ic_expand_less_24dp);
            } else if (!shownOnTop) {
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
                windowManager.updateViewLayout(layout, layoutParams);
                changePositionButton.setImageResource(R.drawable.ic_expand_less_24dp);
            } else {
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
                windowManager.updateViewLayout(layout, layoutParams);
                changePositionButton.setImageResource(R.drawable.ic_expand_more_24dp);
            }
        }
    }

}
