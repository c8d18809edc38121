/*
 * Lets the user choose which picture the Pokédex shows for one species and form. onCreate builds
 * imageIds: a null entry first for the default picture, then the distinct picture ids of the
 * user's scans that match the number and form. The grid draws one cell per id. A tap goes through
 * choose, which stores or removes the Pokédex picture, raises passBy.pokedexImagesNeedsRefresh and
 * closes the screen.
 */
package com.zalrarix.pokegenie.Pokedex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Chooses the Pokédex picture of a species and form (extras pokeNum, form): the first cell is the
 * default picture, the others are the pictures of the user's scans of it. A choice sets
 * passBy.pokedexImagesNeedsRefresh so the Pokédex screens reload their pictures.
 */
public class PokedexSetImageActivity extends BaseActivity {

    private int pokeNum;
    private String pokeForm;
    /** null = the default picture. */
    private final ArrayList<String> imageIds = new ArrayList<>();

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokedex_set_image);
        setTitle(R.string.pokedex_set_image);

        FirebaseAnalytics.getInstance(this).logEvent("Pokedex_Set_Image", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        pokeNum = extras.getInt("pokeNum");
        pokeForm = extras.getString("form");

        // The default entry always takes position 0, so the grid is never empty and there is
        // always a way back to the default.
        imageIds.add(null);
        for (ScanResultObject scan : DATA_M.getM().scanResultsDict.values()) {
            // A scan is kept only when both its number and its form match (GFun.formIsSame). Null
            // scans are skipped.
            if (scan == null || scan.getPokemonNumber() != pokeNum || !GFun.formIsSame(scan.form, pokeForm)) {
                continue;
            }
            String id = scan.effectiveLocalImageId();
            // Several scans can share one picture, so each id is added only once. The order
            // follows the iteration order of scanResultsDict.
            if (id != null && !imageIds.contains(id)) {
                imageIds.add(id);
            }
        }

        TextView hint = findViewById(R.id.set_image_hint);
        // A size above 1 means at least one scan picture was found beside the default entry.
        // Otherwise the hint says there is none.
        hint.setText(imageIds.size() > 1 ? R.string.pokedex_set_image_hint : R.string.pokedex_set_image_none);

        GridView gridView = findViewById(R.id.set_image_gridview);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return imageIds.size();
            }

            @Override
            public Object getItem(int position) {
                return imageIds.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only an ImageView is reused, and every property is set again below for the
                // current position.
                ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PokedexSetImageActivity.this);
                // Each cell is 96 dp high and as wide as its column. The picture is cropped to
                // fill it.
                int size = (int) cpUtils.dp2px(getResources(), 96);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String id = imageIds.get(position);
                // The default entry, and any scan picture that fails to load, show the placeholder
                // drawable.
                Bitmap bitmap = id == null ? null : DATA_M.getM().loadImage(id, true);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageResource(R.drawable.placeholder_poke);
                }
                return imageView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is the index into imageIds, so position 0 chooses the default.
                choose(imageIds.get(position));
            }
        });

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokeNum, pokeForm);
        if (pokemon != null) {
            ((TextView) findViewById(R.id.set_image_name)).setText(pokemon.localizedName());
        }
    }

    /**
     * Stores the chosen picture (or removes the stored one for the default) and closes.
     */
    private void choose(String scanImageId) {
        if (scanImageId == null) {
            // Choosing the default removes the stored picture instead of saving one.
            DATA_M.getM().deletePokedexImage(pokeNum, pokeForm);
        } else {
            Bitmap bitmap = DATA_M.getM().loadImage(scanImageId, false);
            // If the scan picture cannot be loaded, nothing is saved, but the flag is still set
            // and the screen still closes.
            if (bitmap != null) {
                DATA_M.getM().savePokedexImage(pokeNum, pokeForm, bitmap);
            }
        }
        // This flag is set on every choice, so the other Pokédex screens reload their pictures
        // when they next read it.
        DATA_M.getM().passBy.pokedexImagesNeedsRefresh = true;
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
