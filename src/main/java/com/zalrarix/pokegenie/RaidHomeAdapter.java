/*
 * Binds a list of server raids to cards in a RecyclerView, each showing the boss name, tier,
 * raider count and image. Card taps go to an optional callback. The adapter keeps a reference to
 * the caller's list rather than a copy, so the caller changes that list and then notifies the
 * adapter. A null list counts as empty.
 */
package com.zalrarix.pokegenie;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.raidCord.ServerRaid;

import java.util.ArrayList;

/**
 * The home screen's horizontal raid carousel: one card per live raid with the boss, its tier and
 * the number of trainers queued. A tap is passed to the callback. The list is the caller's and is
 * refreshed with notifyDataSetChanged.
 */
public class RaidHomeAdapter extends RecyclerView.Adapter<RaidHomeAdapter.RaidHomeViewHolder> {
    private final Context mContext;
    /**
     * The caller's list, held by reference. It may be null, in which case getItemCount reports 0.
     */
    private final ArrayList<ServerRaid> dataArray;
    private final RaidHomeCallback callback;

    public RaidHomeAdapter(Context context, ArrayList<ServerRaid> dataArray, RaidHomeCallback callback) {
        this.mContext = context;
        this.dataArray = dataArray;
        this.callback = callback;
    }

    static class RaidHomeViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView tier;
        final TextView raiders;

        RaidHomeViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.raid_home_image);
            name = itemView.findViewById(R.id.raid_home_name);
            tier = itemView.findViewById(R.id.raid_home_tier);
            raiders = itemView.findViewById(R.id.raid_home_raiders);
        }
    }

    @NonNull
    @Override
    public RaidHomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.raid_home_cell, parent, false);
        return new RaidHomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RaidHomeViewHolder holder, int position) {
        final ServerRaid raid = dataArray.get(position);

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form);
        // An unknown species falls back to its raw number with a leading "#", with no
        // effective-number conversion.
        String name = pokemon != null ? pokemon.localizedName() : String.format("#%d", raid.pokeNum);
        // When splitNum is positive, the name gets a parenthesized suffix from
        // ServerRaid.displayStringForSplitNum, built from splitNum, splitUpper and splitMin.
        if (raid.splitNum > 0) {
            name = String.format("%s (%s)", name, ServerRaid.displayStringForSplitNum(raid.splitNum, raid.splitUpper, raid.splitMin));
        }
        holder.name.setText(name);
        // Tier and raider count go into localized format strings, each of which must take exactly
        // one placeholder matching its value.
        holder.tier.setText(String.format(mContext.getString(R.string.raid_tier_format), raid.teir));
        holder.raiders.setText(String.format(mContext.getString(R.string.raid_home_raiders_format), raid.numRaider));

        // The image lookup can come back null. The placeholder then also replaces any bitmap left
        // on a recycled holder.
        Bitmap bitmap = DATA_M.getM().getPokedexImage(raid.pokeNum, raid.form, true);
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } else {
            holder.image.setImageResource(R.drawable.placeholder_poke);
        }

        // A new listener on each bind captures this row's raid, so a recycled card never reports
        // the raid it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback, taps are ignored.
                if (callback != null) {
                    callback.raidHomeTappedOnItem(raid);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataArray != null ? dataArray.size() : 0;
    }
}
