/*
 * Binds a list of ScanResultObject scan records to recycled history_cell rows, keeps a
 * position-keyed selection set, and changes each row's secondary content based on the current sort
 * type. getView first builds a styled header line (name, form, gender, CP, HP). It then shows the
 * thumbnail from a memory cache, or loads it on a background thread and posts it back to the main
 * thread. Next it fills a donut with either an IV percentage or a PvP rank, and finally picks one
 * lower area: move chips, a date line, or a PvP target line. selectView and removeSelection change
 * the selection and call notifyDataSetChanged so rows redraw. setSortType only stores the new
 * mode, and rows pick it up on their next bind.
 */
package com.zalrarix.pokegenie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.Rename.RenameBlock;
import com.zalrarix.pokegenie.circularProgress.DonutProgress;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Uses the raw ArrayAdapter type, so getView casts each item back to ScanResultObject; the list
 * handed to the constructor must hold only that type or the cast fails.
 */
public class HistoryAdapter extends ArrayAdapter
{
    /**
     * Holds the same Context that is passed to super, so mContext and getContext() are used
     * interchangeably in the binding code below.
     */
    private Context mContext = null;
    /**
     * Keyed by adapter position, not by item. Only true entries are ever stored because selectView
     * deletes a position when it is deselected, which is what lets size() stand for the selected
     * count.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * Each bind tags its image view with the current value, and the method then increments the
     * field. An async image load applies its bitmap only if the view still carries the number it
     * captured. If the view was rebound for another position in the meantime, the tag holds a
     * newer number and the late bitmap is dropped.
     */
    private int reuseMarker = 1; // used to verify that an image bitmap doesn't get associated with wrong cell. ugly, but works.
    /**
     * Starts as Sort_UNKNOWN, which matches none of the special branches in getView: rows then
     * show the IV/level line plus either move chips or the scan timestamp.
     */
    private GFun.SortType sortType = GFun.SortType.Sort_UNKNOWN;

    /**
     * Passes history_cell as the layout resource. getView inflates that same layout itself when
     * there is no recycled view, so both paths produce the same row structure.
     */
    public HistoryAdapter(Context context, ArrayList<ScanResultObject> cellResults)
    {
        super(context, R.layout.history_cell, cellResults);
        mContext = context;
        this.mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * This count is only correct because false selections are removed rather than stored as false.
     */
    public int getSelectedCount()
    {
        // gives the number of selected items
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, not a copy. removeSelection swaps in a new array, so a reference
     * fetched earlier stops tracking later selection changes.
     */
    public SparseBooleanArray getSelectedIds()
    // returns the selected ids
    {
        return mSelectedItemsIds;
    }

    /**
     * Binds one row in a fixed order. reuseMarker is read and stamped on the image view before any
     * async work starts, and it is only incremented near the end. Every visibility and style is
     * set again on each call because a recycled convertView still carries whatever the previous
     * position left on it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A 5 dp corner radius in pixels, used for the image frame and later scaled to the loaded
        // bitmap's own pixel size.
        final int radiusPx = (int)cpUtils.dp2px(getContext().getResources(), 5);
        View v = convertView;
        final ImageView blockImageView;
        // Styling done only on a fresh inflate: the image frame (white fill, grey_300 1 dp stroke)
        // and the unread badge background. Recycled views keep these drawables, so this work is
        // not repeated.
        if (convertView == null)
        {
            v = LayoutInflater.from(getContext()).inflate(R.layout.history_cell, parent, false);
            blockImageView = (ImageView) v.findViewById(R.id.history_image);
            int strokeWidth = (int)cpUtils.dp2px(getContext().getResources(), 1);
            blockImageView.setBackground(GFun.getBackgroundDrawable(radiusPx, GFun.getColorC(R.color.md_white, getContext()), GFun.getColorC(R.color.md_grey_300, getContext()), strokeWidth));

            // A 3 dp radius for the unread badge, separate from the 5 dp image radius.
            int radius = (int)cpUtils.dp2px(getContext().getResources(), 3);;

            View unread = v.findViewById(R.id.unread_view);
            GradientDrawable gd = new GradientDrawable();

            int bg = GFun.getColorC(R.color.md_blue_600, mContext);
            gd.setShape(GradientDrawable.RECTANGLE);
            // GradientDrawable takes x/y radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left. Zeros for the first and last pair give square left
            // corners and rounded right corners.
            gd.setCornerRadii(new float[] { 0, 0, radius, radius, radius, radius, 0, 0 });
            gd.setColor(bg);
            unread.setBackground(gd);
        }
        else
        {
            // A recycled row already has its frame and badge drawables, so only the image view
            // reference is needed here.
            blockImageView = (ImageView) convertView.findViewById(R.id.history_image);
        }

        // Both colors are set explicitly so that a recycled row that was selected before does not
        // stay grey. Selected rows get RGB 235, and all others get white.
        if (mSelectedItemsIds.get(position))
        {
            v.setBackgroundColor(Color.rgb(235, 235, 235));
        }
        else
        {
            v.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        final ScanResultObject blockScan = (ScanResultObject) getItem(position);

        // Screen width in dp, which drives every layout choice below. For example, 1080 px at
        // density 3.0 gives 360 dp.
        float w = mContext.getResources().getDisplayMetrics().widthPixels;
        float d = mContext.getResources().getDisplayMetrics().density;
        float widthDp = w / d;

        // INVISIBLE rather than GONE keeps the badge's space reserved, so read and unread rows
        // line up the same way.
        v.findViewById(R.id.unread_view).setVisibility(blockScan.unread ? View.VISIBLE : View.INVISIBLE);

        TextView statsTextView = (TextView) v.findViewById(R.id.history_stats);
        TextView ivTextView = (TextView) v.findViewById(R.id.history_iv);
        TextView moveQuick = (TextView) v.findViewById(R.id.history_move_quick);
        TextView moveCharge = (TextView) v.findViewById(R.id.history_move_charge);
        TextView moveCharge2 = (TextView) v.findViewById(R.id.history_move_charge2);
        View moveDivider = v.findViewById(R.id.history_move_divider);
        TextView pvpIvTextView = (TextView) v.findViewById(R.id.history_pvp_iv);

        // A valid second charge move switches the move area to three chips in a row; otherwise
        // there are two chips plus rank badges.
        boolean isTwoColum = GFun.isValidString(blockScan.chargeMove2);

        float rowTextViewWidthInDp = 0;
        if (isTwoColum)
        {
            // Splits the width left after a fixed 172 dp among three chips: at 360 dp each chip
            // gets (360 - 172) / 3 ≈ 62.7 dp. All three views get a max width in both branches,
            // even though moveCharge2 is hidden in the two-chip layout.
            rowTextViewWidthInDp = (widthDp - 172)/3;
            moveQuick.setMaxWidth(GFun.dp2px(mContext.getResources(), rowTextViewWidthInDp));
            moveCharge.setMaxWidth(GFun.dp2px(mContext.getResources(), rowTextViewWidthInDp));
            moveCharge2.setMaxWidth(GFun.dp2px(mContext.getResources(), rowTextViewWidthInDp));
        }
        else
        {
            // Two-chip layout with a fixed 220 dp taken off first: at 360 dp each chip may be (360
            // - 220) / 2 = 70 dp wide.
            rowTextViewWidthInDp = (widthDp - 220)/2;
            moveQuick.setMaxWidth(GFun.dp2px(mContext.getResources(), rowTextViewWidthInDp));
            moveCharge.setMaxWidth(GFun.dp2px(mContext.getResources(), rowTextViewWidthInDp));
            moveCharge2.setMaxWidth(GFun.dp2px(mContext.getResources(), rowTextViewWidthInDp));
        }

        // Three-way classification of screen width. Below 345 gives -1, exactly 345 gives 0, and
        // wider gives 1. Every later check tests small_screen <= 0, so -1 and 0 behave the same:
        // 345 dp and narrower count as small.
        int small_screen = 0;
        if (widthDp < 345)
        {
            small_screen = -1;
        }
        else if (widthDp == 345)
        {
            small_screen = 0;
        }
        else
        {
            small_screen = 1;
        }

        // Small screens get smaller text, 361–400 dp gets medium, and wider screens keep the
        // layout sizes. The end of getView sets these same three views again with its own values,
        // and those later calls are the ones that remain.
        if (small_screen <= 0)
        {
            statsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            ivTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            pvpIvTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }
        else if (widthDp <= 400)
        {
            statsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ivTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            pvpIvTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }

        {
            ImageView favImageView = (ImageView) v.findViewById(R.id.history_fav);
            // Only indices 1 up to favButtonColors.length - 1 show a tinted favorite icon. Index 0
            // and any out-of-range value hide it, so index 0 of the color array is never used
            // here.
            if (blockScan.favSelection < 1 || blockScan.favSelection >= GFun.favButtonColors.length)
            {
                favImageView.setVisibility(View.GONE);
            }
            else
            {
                favImageView.setVisibility(View.VISIBLE);
                favImageView.setColorFilter(GFun.colorFilterFromColor(GFun.favButtonColors[blockScan.favSelection]));
            }
        }

        {
            ImageView boostedImageView = (ImageView) v.findViewById(R.id.history_buddy_boost);
            boostedImageView.setVisibility(blockScan.buddyBoost ? View.VISIBLE : View.GONE);
        }

        {
            ImageView gymImageView = (ImageView) v.findViewById(R.id.history_defending_gym);
            // The tint is reapplied on every bind along with the visibility, so the icon's look
            // does not depend on what a recycled row had.
            gymImageView.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_grey_600, mContext)));
            gymImageView.setVisibility(blockScan.defendingGym ? View.VISIBLE : View.GONE);
        }

        final String localizedName = blockScan.localizedName();
        String genderStr = "";
        String formStr = "";

        // Adds a gender symbol only for gendered entries whose localized name does not already end
        // in ♂ or ♀, which prevents a doubled symbol. If neither isMale nor isFemale holds, no
        // symbol is added.
        if (!blockScan.isGenderless() && !(localizedName.endsWith("♂") || localizedName.endsWith("♀")))
        {
            if (blockScan.isMale())
            {
                genderStr = " ♂";
            }
            else if (blockScan.isFemale())
            {
                genderStr = " ♀";
            }
        }

        String cpLabel = getContext().getString(R.string.CP);
        String hpLabel = getContext().getString(R.string.HP);
        // CP and HP are kept as separate strings so their positions can be found again in the
        // composed line for styling.
        final String cp = String.format("%d", blockScan.boostCP());
        final String hp = String.format("%d", blockScan.boostHP());

        if (blockScan.getPokemonNumber() == 493 || blockScan.getPokemonNumber() == 773)
        {
            formStr = ""; // no form label for Pokemon #493 and #773
        }
        else
        {
            // The short form label may be empty; it is wrapped as " (label)" only when it has
            // text, so rows without a form get no empty brackets.
            formStr = DATA_M.getM().getFormShort(blockScan.form);
        }

        if (!GFun.isEmptyString(formStr))
        {
            formStr = String.format(" (%s)", formStr);
        }

        // Builds a line such as "Name (F) ♂ - CP 1234 / HP 98", with labels from resources.
        // Styling is then added by locating each part's substring inside this line.
        String lineStr = String.format("%s%s%s - %s %s / %s %s", localizedName, formStr, genderStr, cpLabel, cp, hpLabel, hp);
        Spannable spanStr = new SpannableString(lineStr);

        // endPos carries the end of each match into the next search, so each part is looked for
        // after the previous one. For example, with CP "100" and HP "100", the HP search starts
        // after the CP match and lands on the second "100". If the name is not found, endPos stays
        // -1, which String.indexOf treats as 0.
        int startPos = lineStr.indexOf(localizedName), endPos = -1;
        if (startPos >= 0)
        {
            endPos = startPos + localizedName.length();
            spanStr.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!GFun.isEmptyString(formStr))
        {
            startPos = lineStr.indexOf(formStr, endPos);
            if (startPos >= 0)
            {
                endPos = startPos + formStr.length();
                int color = GFun.getColorC(R.color.text_grey, mContext);
                // The form label is shown in grey at 0.9 size, or in MEGA_COLOR for mega entries.
                if (blockScan.isMegaPokemon())
                {
                    color = GFun.getColorC(R.color.MEGA_COLOR, mContext);
                }
                spanStr.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(new RelativeSizeSpan(0.9f), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        startPos = lineStr.indexOf(cp, endPos);
        if (startPos >= 0)
        {
            endPos = startPos + cp.length();

            // CP color priority: mega overrides buddy boost, and buddy boost overrides the default
            // black. The HP block below applies the same rule.
            int color = GFun.getColorC(R.color.dark_black, mContext);
            if (blockScan.isMegaPokemon())
            {
                color = GFun.getColorC(R.color.MEGA_COLOR, mContext);
            }
            else if (blockScan.buddyBoost)
            {
                color = GFun.getColorC(R.color.BUDDY_COLOR, mContext);
            }

            spanStr.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        startPos = lineStr.indexOf(hp, endPos);
        if (startPos >= 0)
        {
            endPos = startPos + hp.length();

            int color = GFun.getColorC(R.color.dark_black, mContext);
            if (blockScan.isMegaPokemon())
            {
                color = GFun.getColorC(R.color.MEGA_COLOR, mContext);
            }
            else if (blockScan.buddyBoost)
            {
                color = GFun.getColorC(R.color.BUDDY_COLOR, mContext);
            }

            spanStr.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // SPANNABLE buffer type keeps the spans attached when the text is set on the view.
        statsTextView.setText(spanStr, TextView.BufferType.SPANNABLE);

        // Shows a plain placeholder right away so a recycled row never briefly shows the previous
        // position's picture while the new one loads.
        blockImageView.setImageResource(R.color.md_grey_50);

        // Captured as final so the background Runnable and the main-thread Runnable can compare it
        // with the view's tag later.
        final int curMarker = reuseMarker; //set flag to this row. Marker is not an elegant solution, but works.
        blockImageView.setTag(curMarker);

        // Entries for which doesNotHaveMegaImage() is true are drawn at 40% opacity; all others
        // are fully opaque.
        blockImageView.setAlpha( (blockScan.doesNotHaveMegaImage()) ? 0.4f : 1.0f);

        // look up the image cache first
        RoundedBitmapDrawable roundedDrawable = DATA_M.getM().getBitmapFromMemCache(blockScan.effectiveLocalImageId());

        // A cache hit is applied synchronously and starts no background work.
        if (roundedDrawable != null)
        {
            blockImageView.setImageDrawable(roundedDrawable);
        }
        else
        {
            // Decoding and cropping run off the main thread. Only the final view update is posted
            // back, because views may be touched only on the main thread.
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // The id is computed again inside the Runnable from the captured blockScan;
                    // the same id is used as the cache key below.
                    Bitmap bitmap = DATA_M.getM().loadImage(blockScan.effectiveLocalImageId(), true);

                    if (null != bitmap)
                    {
                        final Bitmap bm = GFun.cropImgeToSquare(bitmap);
                        final RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getContext().getResources(), bm);
                        // Scales the 5 dp radius to the bitmap's pixels, treating the displayed
                        // image as 60 dp wide. At density 3.0, radiusPx is 15 and 60 dp is 180 px,
                        // so a 360 px bitmap gets 15 × 360 / 180 = 30 px, which renders as 5 dp
                        // once scaled down.
                        float radius = radiusPx*bm.getWidth()/cpUtils.dp2px(getContext().getResources(), 60);
                        dr.setCornerRadius(radius);

                        // A Handler on the main Looper delivers the result to the UI thread.
                        Handler refresh = new Handler(Looper.getMainLooper());
                        refresh.post(new Runnable() {
                            public void run() {
                                Log.d("UI thread", "I am the UI thread");
                                // Applies and caches the drawable only if the view is still bound
                                // to the same bind pass. A stale load is discarded and not cached,
                                // so the next bind of that entry loads it again.
                                if (curMarker == (Integer) blockImageView.getTag())
                                {
                                    blockImageView.setImageDrawable(dr);
                                    DATA_M.getM().addBitmapToMemoryCache(blockScan.effectiveLocalImageId(), dr);
                                }
                            }
                        });
                    }
                    else
                    {
                        // When loading fails, a generic photo icon is shown. Nothing is cached, so
                        // each later bind of this entry tries the load again.
                        Handler refresh = new Handler(Looper.getMainLooper());
                        refresh.post(new Runnable() {
                            public void run() {
                                Log.d("UI thread", "I am the UI thread");
                                if (curMarker == (Integer) blockImageView.getTag())
                                {
                                    blockImageView.setImageResource(R.drawable.ic_photo_black);
                                }
                            }
                        });
                    }
                }
            });
        }

        // pick up progress objects
        FrameLayout progress_borad = (FrameLayout) v.findViewById(R.id.iv_progress_background);
        // Resets the N/A text to hidden and the progress board to visible on every bind, because
        // the league branches below may flip them for this row only.
        TextView iv_na = (TextView) v.findViewById(R.id.iv_na);
        iv_na.setVisibility(View.GONE);
        progress_borad.setVisibility(View.VISIBLE);
        TextView iv_progress_text = (TextView) progress_borad.findViewById(R.id.iv_progress_text);
        TextView iv_progress_text_pvp = (TextView) progress_borad.findViewById(R.id.iv_progress_text_pvp);
        TextView iv_progress_percent = (TextView) progress_borad.findViewById(R.id.iv_progress_percent);
        ImageView iv_progress_league = (ImageView) progress_borad.findViewById(R.id.iv_progress_league);

        DonutProgress donutProgress = (DonutProgress) v.findViewById(R.id.iv_donut_progress);
        // The donut is always marked as the smaller size in this list.
        donutProgress.isSmallerSize = true;

        boolean showPvPFlag = false;

        PvPCalcResult pvpResultInDonut = null;

        // A pinned PvP result takes over the donut. If getCurrentPvPResult(-1) returns null, the
        // flag is cleared and the donut falls back to plain IV values.
        if (blockScan.pvpPinned)
        {
            showPvPFlag = true;
            pvpResultInDonut = blockScan.getCurrentPvPResult(-1);
            if (null == pvpResultInDonut)
            {
                showPvPFlag = false;
            }
        }

        boolean hideValue = false;

        // League sorts replace any pinned result with the result for league index 0, 1 or 2. The
        // donut area shows N/A when that result is missing, has status 0, or the entry is mega.
        if (sortType == GFun.SortType.Sort_GreatLeague)
        {
            showPvPFlag = true;
            pvpResultInDonut = blockScan.getCurrentPvPResult(0); // great league

            if (null == pvpResultInDonut ||
                    pvpResultInDonut.status == 0 ||
                    blockScan.isMegaPokemon())
            {
                hideValue = true;
                iv_na.setVisibility(View.VISIBLE);
                progress_borad.setVisibility(View.GONE);
            }
        }
        else if (sortType == GFun.SortType.Sort_UltraLeague)
        {
            showPvPFlag = true;
            pvpResultInDonut = blockScan.getCurrentPvPResult(1); // ultra league

            if (null == pvpResultInDonut ||
                    pvpResultInDonut.status == 0 ||
                    blockScan.isMegaPokemon())
            {
                hideValue = true;
                iv_na.setVisibility(View.VISIBLE);
                progress_borad.setVisibility(View.GONE);
            }
        }
        else if (sortType == GFun.SortType.Sort_LittleCup)
        {
            showPvPFlag = true;
            pvpResultInDonut = blockScan.getCurrentPvPResult(2); // little cup

            if (null == pvpResultInDonut ||
                    pvpResultInDonut.status == 0 ||
                    blockScan.isMegaPokemon())
            {
                hideValue = true;
                iv_na.setVisibility(View.VISIBLE);
                progress_borad.setVisibility(View.GONE);
            }
        }

        // Covers the pinned case from above: a pinned result with status 0 also switches the donut
        // to N/A.
        if (showPvPFlag && null != pvpResultInDonut)
        {
            if (pvpResultInDonut.status == 0)
            {
                hideValue = true;
                iv_na.setVisibility(View.VISIBLE);
                progress_borad.setVisibility(View.GONE);
            }
        }

        // PvP ranks and IV bounds are fractions, so they are scaled by 100 for the donut. For
        // example, ivLower 0.82 and ivUpper 0.91 become 82 and 91, giving a spread of 9.
        if (!hideValue)
        {
            float fIVCenter = 0;
            float fIVLower = 0;
            float fIVUpper = 0;

            if (showPvPFlag && null != pvpResultInDonut)
            {
                fIVLower = (float) pvpResultInDonut.rankLower * 100;
                fIVUpper = (float) pvpResultInDonut.rankUpper * 100;
                fIVCenter = (float) pvpResultInDonut.rankAvg * 100;
            }
            else
            {
                fIVLower = blockScan.ivLower * 100;
                fIVUpper = blockScan.ivUpper * 100;
                fIVCenter = blockScan.ivPercentage * 100;
            }

            donutProgress.isPvP = showPvPFlag;
            donutProgress.setProgress(fIVCenter);
            donutProgress.setProgressUpper(fIVUpper);
            donutProgress.setProgressLower(fIVLower);

            String iv_center = "";
            // Truncated integer part of the center value. In PvP mode it picks out which digits of
            // the label to enlarge.
            int ixCenter = (int) fIVCenter;

            float diff = fIVUpper - fIVLower;

            if (showPvPFlag)
            {
                iv_progress_text.setVisibility(View.GONE);
                iv_progress_text_pvp.setVisibility(View.VISIBLE);
                iv_progress_league.setVisibility(View.VISIBLE);

                // League 0, 1 and 2 map to their icons. Any other value leaves whatever image the
                // recycled view already had.
                if (pvpResultInDonut.league == 0)
                {
                    iv_progress_league.setImageResource(R.drawable.great_league);
                } else if (pvpResultInDonut.league == 1)
                {
                    iv_progress_league.setImageResource(R.drawable.ultra_league);
                } else if (pvpResultInDonut.league == 2)
                {
                    iv_progress_league.setImageResource(R.drawable.little_cup);
                }
            }
            else
            {
                iv_progress_text.setVisibility(View.VISIBLE);
                iv_progress_text_pvp.setVisibility(View.GONE);
                iv_progress_league.setVisibility(View.GONE);
            }

            boolean rangeWideFlag = false;
            // A spread above 30 points between the upper and lower bounds shows "?" instead of a
            // number. For example, 40 to 75 gives 35, so the row shows "?" with no percent sign.
            final float RANGE_WIDE_PERCENT = 30; // a wider range shows '?'

            if (diff > RANGE_WIDE_PERCENT) // 30%
            {
                rangeWideFlag = true;
            }

            if (rangeWideFlag)
            {
                iv_center = "?";
                iv_progress_percent.setVisibility(View.GONE);
            }
            else
            {
                if (showPvPFlag)
                {
                    // PvP labels show "100" exactly at or above 100, and otherwise one decimal
                    // from pvpIv1Digit applied to the fraction. Plain IV labels round half up:
                    // 86.6 + 0.5 truncates to 87.
                    if (fIVCenter >= 100)
                    {
                        iv_center = "100";
                    }
                    else
                    {
                        iv_center = String.format("%.1f", GFun.pvpIv1Digit(fIVCenter / 100.0));
                    }
                }
                else
                {
                    iv_center = String.format("%d", (int)(fIVCenter + 0.5f));
                }

                iv_progress_percent.setVisibility(View.VISIBLE);
            }

            if (showPvPFlag)
            {
                // In the wide-range case the whole "?" is bold and 1.64x size. Only
                // iv_progress_text_pvp gets text, since the plain label is hidden in PvP mode.
                Spannable sb = new SpannableString(iv_center);
                if (rangeWideFlag)
                {
                    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, iv_center.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new RelativeSizeSpan(1.64f), 0, iv_center.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    iv_progress_text_pvp.setText(sb, TextView.BufferType.SPANNABLE);
                }
                else
                {
                    // Bolds and enlarges the first occurrence of the integer part. With ixCenter
                    // 97, the "97" of the label is emphasized and the decimal part keeps normal
                    // size. If the digits are not found, neither text view is updated.
                    String findStr = String.format("%d", ixCenter);
                    startPos = iv_center.indexOf(findStr);

                    if (startPos >= 0)
                    {
                        sb.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + findStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(new RelativeSizeSpan(1.64f), startPos, startPos + findStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        iv_progress_text.setText(sb, TextView.BufferType.SPANNABLE);
                        iv_progress_text_pvp.setText(sb, TextView.BufferType.SPANNABLE);
                    }
                }
            }
            else
            {
                // Plain IV mode uses an unstyled number; the separate percent view supplies the
                // "%".
                iv_progress_text.setText(iv_center);
            }
        }

        String pvpIvLabel = "";

        PvPCalcResult pvpResultForCurrentLeague = null;
        // Remembers the donut's result so pvpMode can be decided after this method reuses
        // pvpResultForCurrentLeague for the right-hand rank.
        PvPCalcResult pvpResultForSelectedLeague = pvpResultInDonut;

        ArrayList<String> colorArr = new ArrayList<String>();

        final ImageView rightTopPinIcon = (ImageView) v.findViewById(R.id.histoy_pvp_pin);
        final ImageView rightTopLeagueIcon = (ImageView) v.findViewById(R.id.histoy_pvp_league);
        // Hidden on every bind; they are shown again below only when a current-league result
        // survives the filters.
        rightTopPinIcon.setVisibility(View.GONE);
        rightTopLeagueIcon.setVisibility(View.GONE);
        pvpIvTextView.setVisibility(View.GONE);

        // True only for the three league sorts. It decides whether the right-hand rank text
        // appears and how the trailing separator is chosen.
        boolean showPvPIvRank = sortType == GFun.SortType.Sort_GreatLeague ||
                sortType == GFun.SortType.Sort_UltraLeague ||
                sortType == GFun.SortType.Sort_LittleCup;

        // The Max CP sort shows one value when both bounds match, and otherwise a range such as
        // "Max CP 2100-2150", with the label from resources. In this branch and the Max HP branch,
        // pvpResultForCurrentLeague stays null, so no pin, check or league icon is shown.
        if (sortType == GFun.SortType.Sort_MaxCP)
        {
            if (blockScan.maxCPLower == blockScan.maxCPUpper)
            {
                pvpIvLabel = String.format("%s %d", getContext().getString(R.string.max_cp), blockScan.maxCPUpper);
                colorArr.add(String.format("%d", blockScan.maxCPUpper));
            }
            else
            {
                pvpIvLabel = String.format("%s %d-%d", getContext().getString(R.string.max_cp), blockScan.maxCPLower, blockScan.maxCPUpper);
                colorArr.add(String.format("%d", blockScan.maxCPLower));
                colorArr.add(String.format("%d", blockScan.maxCPUpper));
            }

            endPos = 0;
            Spannable sb = new SpannableString(pvpIvLabel);
            for (String findStr : colorArr)
            {
                // Searching from the previous match's end keeps the spans in order, so the upper
                // value is found after the lower one even when one number's digits appear inside
                // the other.
                startPos = pvpIvLabel.indexOf(findStr, endPos);
                if (startPos >= 0)
                {
                    endPos = startPos + findStr.length();
                    sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            ivTextView.setText(sb, TextView.BufferType.SPANNABLE);
        }
        else if (sortType == GFun.SortType.Sort_MaxHP)
        {
            // The Max HP sort mirrors the Max CP case: a single value or a lower-upper range, with
            // each number bolded in order.
            if (blockScan.maxHPLower == blockScan.maxHPUpper)
            {
                pvpIvLabel = String.format("%s %d", getContext().getString(R.string.max_hp), blockScan.maxHPUpper);
                colorArr.add(String.format("%d", blockScan.maxHPUpper));
            }
            else
            {
                pvpIvLabel = String.format("%s %d-%d", getContext().getString(R.string.max_hp), blockScan.maxHPLower, blockScan.maxHPUpper);
                colorArr.add(String.format("%d", blockScan.maxHPLower));
                colorArr.add(String.format("%d", blockScan.maxHPUpper));
            }

            endPos = 0;
            Spannable sb = new SpannableString(pvpIvLabel);
            for (String findStr : colorArr)
            {
                startPos = pvpIvLabel.indexOf(findStr, endPos);
                if (startPos >= 0)
                {
                    endPos = startPos + findStr.length();
                    sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            ivTextView.setText(sb, TextView.BufferType.SPANNABLE);
        }
        else
        {
            // Cleared first so a recycled row never shows old text if the build below is cut
            // short.
            ivTextView.setText("");

            // get result for requested league

            pvpResultForCurrentLeague = blockScan.getCurrentPvPResult(-1);

            // Drops the current-league result when its status is 0, when the entry is mega, or,
            // outside league sorts, when pvpIvPreferences.showOnList is off. In league sorts that
            // preference is ignored. A null result from getCurrentPvPResult simply stays null.
            if (null != pvpResultForCurrentLeague &&
                    (pvpResultForCurrentLeague.status == 0 ||
                            (!showPvPIvRank && !DATA_M.getM().pvpIvPreferences.showOnList) ||
                            blockScan.isMegaPokemon()))
            {
                pvpResultForCurrentLeague = null;
            }

            // IV label
            if (blockScan.singleIVComb &&
                    null != blockScan.singleValidIvComb)
            {
                // With exactly one valid IV combination, the three stat values are shown, for
                // example "IV 15-14-13". Each is queued for bolding, and because each search
                // starts after the previous match, "IV 15-15-15" still gets three separate spans.
                String annotation1 = String.format("%d", blockScan.singleValidIvComb.attackIV);
                String annotation2 = String.format("%d", blockScan.singleValidIvComb.defenseIV);
                String annotation3 = String.format("%d", blockScan.singleValidIvComb.staminaIV);
                colorArr.add(annotation1);
                colorArr.add(annotation2);
                colorArr.add(annotation3);

                pvpIvLabel = String.format("IV %s-%s-%s", annotation1, annotation2, annotation3);
            }
            else
            {
                // Rounds the IV percentage bounds half up. For example, 0.824 gives 82.9, which
                // truncates to 82, and 0.90 gives 90, producing "IV 82%-90%". Equal rounded bounds
                // collapse to a single "IV 90%".
                int ixPercentageLower = (int)(blockScan.ivLower * 100 + 0.5f);
                int ixPercentageUppwer = (int)(blockScan.ivUpper * 100 + 0.5f);

                if (ixPercentageLower == ixPercentageUppwer)
                {
                    String annotation = String.format("%d%%", ixPercentageUppwer);
                    pvpIvLabel = String.format("IV %s", annotation);
                    colorArr.add(annotation);
                }
                else
                {
                    String lowerStr = String.format("%d%%", ixPercentageLower);
                    String upperStr = String.format("%d%%", ixPercentageUppwer);

                    pvpIvLabel = String.format("IV %s-%s", lowerStr, upperStr);
                    colorArr.add(lowerStr);
                    colorArr.add(upperStr);
                }
            }

            // level string
            String allLevelStr = null;
            String levelStrLower = null;
            String levelStrUpper = null;
            // The first and last entries form the level range, and a single entry is shown alone.
            // With buddy boost, each endpoint is mapped through buddyBoostLevel before display.
            String[] arr = blockScan.pokemonLevelsString();

            if (arr.length == 1)
            {
                levelStrLower = arr[0];

                if (blockScan.buddyBoost)
                {
                    levelStrLower = DATA_M.getM().buddyBoostLevel(levelStrLower);
                }

                allLevelStr = levelStrLower;
            }
            else if (arr.length > 1)
            {
                levelStrLower = arr[0];
                levelStrUpper = arr[arr.length - 1];

                if (blockScan.buddyBoost)
                {
                    levelStrLower = DATA_M.getM().buddyBoostLevel(levelStrLower);
                    levelStrUpper = DATA_M.getM().buddyBoostLevel(levelStrUpper);
                }

                allLevelStr = String.format("%s-%s", levelStrLower, levelStrUpper);
            }

            // The level label from resources, lowercased to fit mid-line, as in "lvl 20-25".
            String levelTitle = getContext().getString(R.string.LVL).toLowerCase();
            String levelStr = String.format("%s %s", levelTitle, allLevelStr);

            boolean showRankingFlag = pvpResultForCurrentLeague != null;

            // Adds a trailing " / " when something follows on the line. In league sorts this
            // depends on blockScan.pvpSelected. Otherwise it depends on whether a current-league
            // result survived the filters above, which is what shows the right-hand rank text.
            String tstStr = pvpIvLabel + " / " + levelStr + ((showPvPIvRank ? blockScan.pvpSelected : showRankingFlag) ? " / " : "");

            Spannable sb = new SpannableString(tstStr);
            // Color all IV's
            endPos = 0;

            // Bolds the queued IV substrings in order. endPos then carries into the level search,
            // so for "IV 20% / lvl 20" the level span lands on the second "20" and not inside the
            // IV text.
            for (String findStr : colorArr)
            {
                startPos = tstStr.indexOf(findStr, endPos);
                if (startPos >= 0)
                {
                    endPos = startPos + findStr.length();
                    sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // end all IV's color

            if (levelStrLower != null)
            {
                // Level endpoints are bold, in BUDDY_COLOR when boosted and black otherwise. The
                // search starts after the IV spans.
                startPos = tstStr.indexOf(levelStrLower, endPos);
                endPos = startPos + levelStrLower.length();
                int color = GFun.getColorC(R.color.dark_black, mContext);
                if (blockScan.buddyBoost)
                {
                    color = GFun.getColorC(R.color.BUDDY_COLOR, mContext);
                }

                sb.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (levelStrUpper != null)
            {
                // Searched from the lower level's end, so in "lvl 20-25" this span falls on "25".
                startPos = tstStr.indexOf(levelStrUpper, endPos);
                endPos = startPos + levelStrUpper.length();
                int color = GFun.getColorC(R.color.dark_black, mContext);
                if (blockScan.buddyBoost)
                {
                    color = GFun.getColorC(R.color.BUDDY_COLOR, mContext);
                }
                sb.setSpan(new ForegroundColorSpan(color), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ivTextView.setText(sb, TextView.BufferType.SPANNABLE);
        }

        // The top-right icon is a pin for pinned results, or a check mark when pvpResult() exists.
        // In league sorts only this icon shows, because the rank text and league badge below are
        // limited to other sorts.
        if (pvpResultForCurrentLeague != null)
        {
            if (blockScan.pvpPinned)
            {
                rightTopPinIcon.setVisibility(View.VISIBLE);
                rightTopPinIcon.setImageResource(R.drawable.pin);
            }
            else if (blockScan.pvpResult() != null)
            {
                rightTopPinIcon.setVisibility(View.VISIBLE);
                rightTopPinIcon.setImageResource(R.drawable.ic_check_circle_24px);
            }

            // only show rank information in case of General list that are not from league view.
            if (!showPvPIvRank)
            {
                rightTopLeagueIcon.setVisibility(View.VISIBLE);
                pvpIvTextView.setVisibility(View.VISIBLE);

                if (pvpResultForCurrentLeague.league == 0)
                {
                    rightTopLeagueIcon.setImageResource(R.drawable.great_league);
                }
                else if (pvpResultForCurrentLeague.league == 1)
                {
                    rightTopLeagueIcon.setImageResource(R.drawable.ultra_league);
                }
                else if (pvpResultForCurrentLeague.league == 2)
                {
                    rightTopLeagueIcon.setImageResource(R.drawable.little_cup);
                }

                // Compares the two bounds at 0.1% resolution by truncating ×1000. For example,
                // 0.9731 and 0.9738 both give 973, so a single value is shown instead of a range.
                if ((int)(pvpResultForCurrentLeague.rankLower*1000) == (int)(pvpResultForCurrentLeague.rankUpper*1000))
                {
                    pvpIvTextView.setText(String.format("%.1f%%", GFun.pvpIv1Digit(pvpResultForCurrentLeague.rankUpper)));
                }
                else
                {
                    pvpIvTextView.setText(String.format("%s-%s", String.format("%.1f", GFun.pvpIv1Digit(pvpResultForCurrentLeague.rankLower)), String.format("%.1f%%", GFun.pvpIv1Digit(pvpResultForCurrentLeague.rankUpper))));
                }

                int color = 0;
                boolean needBold = false;
                boolean gradient = false;

                // Status 1 or 3 with rankAvg of at least 0.9 gets a tier color: 1.0 and up uses
                // COLOR3, 0.98 and up uses COLOR2, and 0.9 and up uses COLOR1, always bold. Any
                // other case falls to the grey scale below. For example, rankAvg 0.95 with status
                // 2 is shown in bold black.
                if (pvpResultForCurrentLeague.status == 1 ||
                        pvpResultForCurrentLeague.status == 3) // 1 or 3
                {
                    if (pvpResultForCurrentLeague.rankAvg >= 1.0)
                    {
                        color = GFun.getColorC(R.color.PVP_IV_COLOR3, mContext);
                        gradient = true;
                    }
                    else if (pvpResultForCurrentLeague.rankAvg >= 0.98)
                    {
                        color = GFun.getColorC(R.color.PVP_IV_COLOR2, mContext);
                        gradient = true;
                    }
                    else if (pvpResultForCurrentLeague.rankAvg >= 0.9)
                    {
                        color = GFun.getColorC(R.color.PVP_IV_COLOR1, mContext);
                        gradient = true;
                    }
                }

                if (!gradient)
                {
                    // Grey scale for non-highlighted ranks: 0.75 and up is bold black, 0.5 and up
                    // is text_grey, and anything lower is a lighter RGB 155 grey.
                    if (pvpResultForCurrentLeague.rankAvg >= 0.75)
                    {
                        needBold = true;
                        color = GFun.getColorC(R.color.dark_black, mContext);
                    }
                    else if (pvpResultForCurrentLeague.rankAvg >= 0.5)
                    {
                        color = GFun.getColorC(R.color.text_grey, mContext);
                    }
                    else
                    {
                        color = Color.rgb(155, 155, 155);
                    }
                    pvpIvTextView.setTextColor(color);
                }
                else
                {
                    pvpIvTextView.setTextColor(color);
                    needBold = true;
                }

                // The typeface is set both ways because a recycled row may still be bold from a
                // previous bind.
                if (needBold)
                {
                    pvpIvTextView.setTypeface(null, Typeface.BOLD);
                }
                else
                {
                    pvpIvTextView.setTypeface(null, Typeface.NORMAL);
                }
            }
        }

        // Incremented only after this row's image view was tagged and its closures captured
        // curMarker, so the next bind gets a different number.
        reuseMarker ++;

        TextView pvpText = (TextView) v.findViewById(R.id.history_pvp_details);
        // Hidden by default; only pvpMode below shows it.
        pvpText.setVisibility(View.GONE);

        LinearLayout moves = (LinearLayout) v.findViewById(R.id.history_move_section);
        TextView scanTimeText = (TextView) v.findViewById(R.id.history_scanDate);

        // The second charge chip and its divider exist only in the three-chip layout chosen above.
        if (isTwoColum)
        {
            moveCharge2.setVisibility(View.VISIBLE);
            moveDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            moveCharge2.setVisibility(View.GONE);
            moveDivider.setVisibility(View.GONE);
        }

        // PvP mode needs a league sort, a donut result with non-zero status, and a non-mega entry.
        // It then replaces both the move chips and the date with the target line.
        boolean pvpMode = pvpResultForSelectedLeague != null && showPvPIvRank
                && pvpResultForSelectedLeague.status != 0 && !blockScan.isMegaPokemon();

        boolean movesFlag = false;

        // Move chips appear only outside PvP mode and only when both the quick and charge move
        // strings are non-empty. In that case the date line is hidden.
        if (!pvpMode && !GFun.isEmptyString(blockScan.quickMove) && !GFun.isEmptyString(blockScan.chargeMove))
        {
            movesFlag = true;
            moves.setVisibility(View.VISIBLE);
            scanTimeText.setVisibility(View.GONE);

            final int radius = (int)cpUtils.dp2px(getContext().getResources(), 3);

            int bgColor = 0;

            // A quick move named "Hidden Power" (matched ignoring case) is colored by
            // hiddenPowerType when that type is known. Any other quick move uses its own move
            // color.
            if (null != blockScan.quickMove &&
                    blockScan.quickMove.equalsIgnoreCase("Hidden Power") &&
                    null != blockScan.hiddenPowerType)
            {
                bgColor = DATA_M.getM().colorForType(blockScan.hiddenPowerType);
            }
            else
            {
                bgColor = DATA_M.getM().colorForQuickMove(blockScan.quickMove);
            }

            // Each chip gets a fresh drawable with the same fill and stroke color and zero stroke
            // width, so chips never share one drawable instance.
            Drawable roundDrawable = GFun.getBackgroundDrawable(radius, bgColor, bgColor, 0);

            moveQuick.setBackground(roundDrawable);
            moveQuick.setText(blockScan.localizedQuickMove());

            bgColor = DATA_M.getM().colorForChargeMove(blockScan.chargeMove);
            roundDrawable = GFun.getBackgroundDrawable(radius, bgColor, bgColor, 0);
            moveCharge.setBackground(roundDrawable);
            moveCharge.setText(blockScan.localizedChargedMove());

            if (isTwoColum)
            {
                bgColor = DATA_M.getM().colorForChargeMove(blockScan.chargeMove2);
                roundDrawable = GFun.getBackgroundDrawable(radius, bgColor, bgColor, 0);
                moveCharge2.setBackground(roundDrawable);
                moveCharge2.setText(blockScan.localizedChargedMove2());
            }

            LinearLayout defLayout = (LinearLayout) v.findViewById(R.id.history_move_def);
            LinearLayout atkLayout = (LinearLayout) v.findViewById(R.id.history_move_off);

            // Element 0 is shown as the attack score and element 1 as the defense score. The array
            // is only read when it has at least two entries.
            String[] rankArr = DATA_M.getM().rankForMoveset(blockScan.quickMove, blockScan.chargeMove, blockScan.getPokemonObject(), blockScan.hpStab());

            // Rank badges appear only in the two-chip layout. The three-chip layout hides both.
            if (!isTwoColum)
            {
                if (null != rankArr && rankArr.length >= 2)
                {
                    defLayout.setVisibility(View.VISIBLE);
                    atkLayout.setVisibility(View.VISIBLE);

                    TextView atkScoreTxt = (TextView) v.findViewById(R.id.history_move_rate_off);
                    TextView defScoreTxt = (TextView) v.findViewById(R.id.history_move_rate_def);

                    ImageView atkImage = (ImageView) v.findViewById(R.id.history_sword);
                    ImageView defImage = (ImageView) v.findViewById(R.id.history_shield);

                    String rankStr = rankArr[0];
                    int color = DATA_M.getM().colorForMoveRank(rankStr, getContext());
                    atkScoreTxt.setText(rankStr);
                    atkScoreTxt.setTextColor(color);
                    atkImage.setColorFilter(GFun.colorFilterFromColor(color));

                    // For entries that cannotDefendGym reports true, the defense badge is hidden
                    // and only the attack score is shown.
                    if (DATA_M.getM().cannotDefendGym(blockScan.getPokemonNumber(), blockScan.form))
                    {
                        defLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        defLayout.setVisibility(View.VISIBLE);

                        rankStr = rankArr[1];
                        color = DATA_M.getM().colorForMoveRank(rankStr, getContext());
                        defScoreTxt.setText(rankStr);
                        defScoreTxt.setTextColor(color);
                        defImage.setColorFilter(GFun.colorFilterFromColor(color));

                    }
                }
                else // no score data for this pokemon
                {
                    defLayout.setVisibility(View.GONE);
                    atkLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                defLayout.setVisibility(View.GONE);
                atkLayout.setVisibility(View.GONE);
            }
        } // two moves info for single scan

        // With no moves and no PvP line, the date is shown. The CatchDate sort shows the catch
        // date, or the Unknown string if none exists. Every other sort shows the scan time in
        // medium date and short time format for the default locale.
        if (!pvpMode && !movesFlag) // this show 'xxx' scan or 'catched xxx'
        {
            moves.setVisibility(View.GONE);
            scanTimeText.setVisibility(View.VISIBLE);

            scanTimeText = (TextView) v.findViewById(R.id.history_scanDate);

            if (sortType == GFun.SortType.Sort_CatchDate)
            {
                String dateStr = blockScan.hasCatchDate() ? blockScan.captureDateString() : getContext().getString(R.string.Unknown);
                scanTimeText.setText(String.format("%s: %s", getContext().getString(R.string.catch_date), dateStr));
            }
            else
            {
                String dateAndTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT).format(blockScan.timeOfScan);
                scanTimeText.setText(dateAndTime);
            }
        }
        else if (pvpMode) // this show 'PVP target / score'
        {
            moves.setVisibility(View.GONE);
            scanTimeText.setVisibility(View.GONE);

            pvpText.setVisibility(View.VISIBLE);

            Spannable sb;

            // Builds "Target: name / CP value / Dust value" from the selected league's result,
            // with labels from resources. Each value is found after the previous match and bolded.
            // The CP value turns md_yellow_800 when the result's status is 2.
            PokemonObject pvpPokemon = DATA_M.getM().pokemonByNumber(pvpResultForSelectedLeague.pokeNum, pvpResultForSelectedLeague.form);
            String line1 = String.format("%s:", mContext.getString(R.string.Target));
            String line2 = pvpPokemon.localizedName();
            String line3 = mContext.getString(R.string.CP);
            String line4 = String.format("%d", pvpResultForSelectedLeague.maxCP);
            String line5 = mContext.getString(R.string.Dust_short);
            String line6 = RenameBlock.formatNumberT(pvpResultForSelectedLeague.dustCostUpper);
            lineStr = String.format("%s %s / %s %s / %s %s", line1, line2, line3, line4, line5, line6);

            endPos = 0;
            int startPos1 = 0;
            int tail1 = 0;
            sb = new SpannableString(lineStr);

            startPos1 = lineStr.indexOf(line2, endPos);
            tail1 = line2.length();
            if (startPos1 >= 0)
            {
                endPos = startPos1 + tail1;
                sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startPos1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), startPos1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            startPos1 = lineStr.indexOf(line4, endPos);
            if (startPos1 >= 0)
            {
                endPos = startPos1 + line4.length();

                int color = GFun.getColorC(R.color.dark_black, mContext);
                if (pvpResultForSelectedLeague.status == 2)
                {
                    color = GFun.getColorC(R.color.md_yellow_800, mContext);
                }

                sb.setSpan(new ForegroundColorSpan(color), startPos1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), startPos1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            startPos1 = lineStr.indexOf(line6, endPos);
            tail1 = line6.length();
            if (startPos1 >= 0)
            {
                endPos = startPos1 + tail1;
                sb.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), startPos1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), startPos1, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            pvpText.setText(sb, TextView.BufferType.SPANNABLE);
        }

        // Final text sizes, applied last so they win over the earlier sizing: 345 dp and narrower
        // uses 11/10 dp, up to 400 dp uses 13/12/11 dp, and wider screens keep whatever sizes the
        // views already had.
        if (small_screen <= 0)
        {
            statsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            ivTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            pvpIvTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

            scanTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            moveQuick.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            moveCharge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            moveCharge2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        }
        else if (widthDp <= 400)
        {
            statsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            ivTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            pvpIvTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            scanTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            moveQuick.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            moveCharge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            moveCharge2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }

        return v;
    }

    /**
     * Replaces the array instead of clearing it, so references from getSelectedIds stop updating.
     * Then redraws every visible row.
     */
    public void removeSelection()
    {
        this.mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * true stores the position and false deletes it, so only selected positions are kept.
     * Selecting the same position twice has no further effect. Every call redraws the list.
     */
    public void selectView(int position, boolean value)
    {
        if (value)
        {
            this.mSelectedItemsIds.put(position, value);
        }
        else
        {
            this.mSelectedItemsIds.delete(position);
        }

        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged. Rows already on screen keep their old content until the
     * adapter is asked to redraw.
     */
    public void setSortType(GFun.SortType type)
    {
        this.sortType = type;
    }
}
