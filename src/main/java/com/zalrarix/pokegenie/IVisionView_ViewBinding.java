package com.zalrarix.pokegenie;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Written by hand in the form ButterKnife's processor gives: ButterKnife.bind(target, source) finds
 * this class by name and binds every @BindView field and @OnClick method of IVisionView.
 */
public class IVisionView_ViewBinding implements Unbinder {
    private IVisionView target;

    @UiThread
    public IVisionView_ViewBinding(final IVisionView target, View source) {
        this.target = target;

        target.moveView = Utils.findRequiredViewAsType(source, R.id.move_view, "field 'moveView'", ImageView.class);
        target.backgroundLayout = Utils.findRequiredViewAsType(source, R.id.background_layout, "field 'backgroundLayout'", LinearLayout.class);
        target.titlebackgroundLayout = Utils.findRequiredViewAsType(source, R.id.title_background_layout, "field 'titlebackgroundLayout'", LinearLayout.class);
        target.statusSection = Utils.findRequiredViewAsType(source, R.id.status_section, "field 'statusSection'", LinearLayout.class);
        target.titleSection = Utils.findRequiredViewAsType(source, R.id.title_section, "field 'titleSection'", LinearLayout.class);
        target.statusText = Utils.findRequiredViewAsType(source, R.id.status_text, "field 'statusText'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progressBar'", ProgressBar.class);
        target.nameText = Utils.findRequiredViewAsType(source, R.id.iv_poke_name, "field 'nameText'", TextView.class);
        target.shadowImageView = Utils.findRequiredViewAsType(source, R.id.iv_details_shadow, "field 'shadowImageView'", ImageView.class);
        target.ivSection = Utils.findRequiredViewAsType(source, R.id.iv_section, "field 'ivSection'", LinearLayout.class);
        target.ivLayoutBackground = Utils.findRequiredViewAsType(source, R.id.iv_layout, "field 'ivLayoutBackground'", LinearLayout.class);
        target.ivText = Utils.findRequiredViewAsType(source, R.id.iv_iv_p, "field 'ivText'", TextView.class);
        target.cpLevelSection = Utils.findRequiredViewAsType(source, R.id.cp_level_section, "field 'cpLevelSection'", LinearLayout.class);
        target.cpLevelText = Utils.findRequiredViewAsType(source, R.id.cp_level_text, "field 'cpLevelText'", TextView.class);
        target.littleSection = Utils.findRequiredViewAsType(source, R.id.pvp_iv_view_little, "field 'littleSection'", LinearLayout.class);
        target.littleText = Utils.findRequiredViewAsType(source, R.id.pvp_bubble_text_l, "field 'littleText'", TextView.class);
        target.littleShadow = Utils.findRequiredViewAsType(source, R.id.pvp_bubble_shadow_l, "field 'littleShadow'", ImageView.class);
        target.greatSection = Utils.findRequiredViewAsType(source, R.id.pvp_iv_view_great, "field 'greatSection'", LinearLayout.class);
        target.greatText = Utils.findRequiredViewAsType(source, R.id.pvp_bubble_text_g, "field 'greatText'", TextView.class);
        target.greatShadow = Utils.findRequiredViewAsType(source, R.id.pvp_bubble_shadow_g, "field 'greatShadow'", ImageView.class);
        target.ultraSection = Utils.findRequiredViewAsType(source, R.id.pvp_iv_view_ultra, "field 'ultraSection'", LinearLayout.class);
        target.ultraText = Utils.findRequiredViewAsType(source, R.id.pvp_bubble_text_u, "field 'ultraText'", TextView.class);
        target.ultraShadow = Utils.findRequiredViewAsType(source, R.id.pvp_bubble_shadow_u, "field 'ultraShadow'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        IVisionView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.moveView = null;
        target.backgroundLayout = null;
        target.titlebackgroundLayout = null;
        target.statusSection = null;
        target.titleSection = null;
        target.statusText = null;
        target.progressBar = null;
        target.nameText = null;
        target.shadowImageView = null;
        target.ivSection = null;
        target.ivLayoutBackground = null;
        target.ivText = null;
        target.cpLevelSection = null;
        target.cpLevelText = null;
        target.littleSection = null;
        target.littleText = null;
        target.littleShadow = null;
        target.greatSection = null;
        target.greatText = null;
        target.greatShadow = null;
        target.ultraSection = null;
        target.ultraText = null;
        target.ultraShadow = null;
    }
}
