/*
 * Draws one line of a type chart: a fixed-width label with the multiplier after a multiplication
 * sign, beside a column of coloured type badges laid out three per row. Both constructors build
 * the two child views once through init. update can then be called repeatedly; it clears the badge
 * column before rebuilding it. Type names and badge colours come from DATA_M. A null or empty type
 * list yields a single grey None entry instead of badges.
 */
package com.zalrarix.pokegenie.Reference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

import java.util.ArrayList;

/**
 * One row of a type chart: the damage multiplier (the key of the effectiveness map) and the types
 * it applies to as coloured badges. An empty key with no types shows "None".
 */
public class TypeEffView extends LinearLayout {

    /**
     * Badges per horizontal line; through weight 1, each badge takes a third of the width.
     */
    private static final int BADGES_PER_LINE = 3;

    private TextView multiText;
    private LinearLayout typeContent;

    public TypeEffView(Context context) {
        super(context);
        init(context);
    }

    public TypeEffView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        int pad = (int) cpUtils.dp2px(getResources(), 4);
        setPadding(0, pad, 0, pad);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        multiText = new TextView(context);
        multiText.setTextColor(getResources().getColor(R.color.dark_black));
        multiText.setTextSize(15);
        multiText.setGravity(Gravity.CENTER_VERTICAL);
        // The fixed 70dp label keeps the badges of stacked rows aligned, while typeContent takes
        // the remaining width through weight 1 with zero base width.
        addView(multiText, new LinearLayout.LayoutParams((int) cpUtils.dp2px(getResources(), 70), LayoutParams.WRAP_CONTENT));

        typeContent = new LinearLayout(context);
        typeContent.setOrientation(VERTICAL);
        addView(typeContent, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * attacking only changes the label of the "no types" row.
     */
    public void update(String multiKey, ArrayList<String> types, boolean attacking) {
        // Clearing first lets the same view be updated again without stacking old badges.
        typeContent.removeAllViews();
        if (types == null || types.size() == 0) {
            // A null or empty key leaves the label blank, which is how the empty-section row is
            // drawn. A key such as "1" still shows as ×1 above None.
            multiText.setText(multiKey == null || multiKey.length() == 0 ? "" : "\u00d7" + multiKey);
            TextView none = new TextView(getContext());
            none.setText(R.string.type_none);
            none.setTextColor(getResources().getColor(R.color.text_grey));
            typeContent.addView(none);
            return;
        }
        multiText.setText("\u00d7" + multiKey);

        LinearLayout line = null;
        for (int i = 0; i < types.size(); i++) {
            // A new line opens at i = 0, 3, 6 and so on, so 7 types give lines of 3, 3 and 1
            // badges. line is set before first use because i = 0 always opens one.
            if (i % BADGES_PER_LINE == 0) {
                line = new LinearLayout(getContext());
                line.setOrientation(HORIZONTAL);
                typeContent.addView(line);
            }
            String type = types.get(i);
            TextView badge = new TextView(getContext());
            badge.setText(DATA_M.getM().localizedType(type));
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(13);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(DATA_M.getM().colorForType(type));
            bg.setCornerRadius(cpUtils.dp2px(getResources(), 4));
            badge.setBackground(bg);
            int padH = (int) cpUtils.dp2px(getResources(), 6);
            int padV = (int) cpUtils.dp2px(getResources(), 2);
            badge.setPadding(padH, padV, padH, padV);
            // Zero width with weight 1 gives every badge on a line the same width, whatever its
            // text.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            int m = (int) cpUtils.dp2px(getResources(), 2);
            lp.setMargins(m, m, m, m);
            line.addView(badge, lp);
        }
        // Keeps the badges of a short last line the same width as the others.
        int rest = types.size() % BADGES_PER_LINE;
        // For 7 types rest is 1, so two spacers fill slots 1 and 2. For 6 types rest is 0 and no
        // spacer is added.
        if (rest != 0) {
            for (int i = rest; i < BADGES_PER_LINE; i++) {
                TextView spacer = new TextView(getContext());
                line.addView(spacer, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }
}
