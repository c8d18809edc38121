/*
 * Card-style view that inflates its layout into itself and draws its background as a near-white
 * fill with a 1dp grey border and 6dp rounded corners. On update, it passes a single battle result
 * to its inner result view and sets the heading text.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationSingleResult;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.GFun;

public class BattleSummaryResultView extends FrameLayout {
    Context mContext;

    public BattleSummaryResultView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.battle_summary_result, this, true);

        View backgroundLayout = findViewById(R.id.background_layout);
        // Both sizes are converted from dp to pixels for the device density and truncated to int.
        int radius =(int) cpUtils.dp2px(mContext.getResources(), 6f);
        int border =(int) cpUtils.dp2px(mContext.getResources(), 1f);
        backgroundLayout.setBackground(GFun.getBackgroundDrawable(radius, Color.rgb(250, 250, 250), GFun.getColorC(R.color.md_grey_400, mContext), border));

    }

    /**
     * Can be called repeatedly; each call looks up the child views again and replaces both the
     * shown result and the title. The affectsRank flag is forwarded unchanged.
     */
    public void updateWithResult(final BattleCalculationSingleResult singleResult, final String title, final boolean affectsRank) {
        BattleResultView resultView = findViewById(R.id.moveset_result);
        resultView.updateWithSingleResult(singleResult, affectsRank);
        TextView titleTextView = findViewById(R.id.summary_title);
        titleTextView.setText(title);

    }
}
