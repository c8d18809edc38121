/*
 * Shows a floating overlay panel, added directly to the WindowManager, where the user confirms or
 * corrects the CP, HP, dust or IV, name and form, lucky, buddy-boost, gender and shadow values of
 * one ScanResultObject. The constructor inflates and binds the layout, fills it from the scan
 * result and wires listeners that write each change back into that same shared scanResult.
 * attachView must run before removeView or sendBugReport, since both use the WindowManager it
 * stores. Save and Continue both go through saveResults, which validates the inputs, applies them,
 * checks that at least one IV combination fits, then reports to the InputStatsCallback or restores
 * the earlier values. updateNameView and updateLegacyToggle keep the name widgets, the
 * legacy-stats row and the gender segment in step with the chosen Pokémon.
 */
package com.zalrarix.pokegenie;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.pokegenie.plists.Stardust;
import com.zalrarix.pokegenie.widgets.DustTextAdapter;
import com.zalrarix.pokegenie.widgets.SpinnerBoldTextAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class InputStatsView {
	/**
	 * Request code for the storage permission request in sendBugReport; the answer is delivered to
	 * the activity that made the request.
	 */
	private static final int	WRITE_STORAGE_REQ_CODE	= 1236;

	/**
	 * The constructor shows bug report and Continue only outside edit mode, and the save group
	 * only in edit mode.
	 */
	@BindView(R.id.is_bug_report)					public Button								bugReportButton;
	@BindView(R.id.is_continue)						public Button								continueButton;
	@BindView(R.id.is_save_group)					public LinearLayout									saveGroup;

	@BindView(R.id.is_CP_input)						public EditText						cpInput;
	@BindView(R.id.is_HP_input)						public EditText						hpInput;

	@BindView(R.id.is_dust_selector)				public Spinner						dustSelector;
	@BindView(R.id.is_name_selector)				public Spinner						nameSelector;
	@BindView(R.id.is_name_textView_auto)			public AutoCompleteTextView			autoNameView;
	@BindView(R.id.is_name_edit)					public ImageButton					editNameButton;

	@BindView(R.id.is_CP_textView)					public TextView						cpLabel;
	@BindView(R.id.is_HP_textView)					public TextView						hpLabel;
	@BindView(R.id.is_dust_textView)				public TextView						dustLabel;
	@BindView(R.id.is_name_textView)				public TextView						nameLabel;
	/**
	 * Both toggles write straight into scanResult from their listeners; the lucky one also changes
	 * the stored dust.
	 */
	@BindView(R.id.lucky_pokemon_switch)			public CheckBox								luckyCheckbox;
	@BindView(R.id.buddy_boost_switch)				public CheckBox								buddyBoostCheckbox;

	/**
	 * Radios map to scanResult.gender as male 1, female 2, genderless 3.
	 */
	@BindView(R.id.input_gender_segment)			public SegmentedGroup						genderSegment;
	@BindView(R.id.input_gender_male)				public RadioButton							maleRadio;
	@BindView(R.id.input_gender_female)				public RadioButton							femaleRadio;
	@BindView(R.id.input_gender_genderless)			public RadioButton							genderlessRadio;

	/**
	 * Radios map to scanResult.shadowPokemon as none 0, shadow 1, purified 2.
	 */
	@BindView(R.id.input_shadow_segment)			public SegmentedGroup						shadowSegment;
	@BindView(R.id.input_shadow_shadow)				public RadioButton							shadowRadio;
	@BindView(R.id.input_shadow_none)				public RadioButton							shadowNonRadio;
	@BindView(R.id.input_shadow_purified)			public RadioButton							purifiedRadio;

	/**
	 * The row is visible only while a legacy-stats date exists for the chosen Pokémon and form;
	 * the switch decides whether saveResults sets legacyTimeOfScan.
	 */
	@BindView(R.id.legacy_stats_section)			public LinearLayout							legacyStatsSection;
	@BindView(R.id.legacy_stats_switch)				public CheckBox								legacyStatsSwitch;
	@BindView(R.id.legacy_stats_info)				public ImageButton							legacyStatsInfo;

	/**
	 * Fixed at construction: picks the save group over Continue and bug report, hides buddy boost,
	 * names the analytics event and turns off the yellow double-check hints.
	 */
	private boolean editMode = false;
	/**
	 * Mutated in place by the listeners and by saveResults, and the same instance is handed back
	 * through the callback.
	 */
	public ScanResultObject scanResult;
	/**
	 * Guards attachView and removeView so the two windows are never added twice or removed when
	 * not present.
	 */
	boolean attached = false;
	long lastTapTime = 0;
	WindowManager windowManager;
	Context mContext;
	public LinearLayout	layout;
	public ImageButton closeButton;
	/**
	 * Full width, content height, anchored bottom-centre; FLAG_NOT_TOUCH_MODAL lets touches
	 * outside the panel reach the windows behind it.
	 */
	public final WindowManager.LayoutParams layoutParams;
	/**
	 * The close button is its own overlay window and is not focusable, so it cannot take keyboard
	 * focus from the panel's text fields.
	 */
	public final WindowManager.LayoutParams closeButtonLayoutParams;
	private InputStatsCallback callback;
	private DustTextAdapter dustAdapter;
	/**
	 * Pokémon number and form last resolved by updateLegacyToggle; legacyInfoPressed reads them,
	 * and 0 means no Pokémon was resolved.
	 */
	int curPokeNum = 0;
	String curForm = null;

	/**
	 * The context must implement InputStatsCallback; the cast below throws ClassCastException
	 * otherwise.
	 */
	public InputStatsView(Context context, ScanResultObject passedInScanResult, boolean pEditMode) {
		mContext = context;
		callback = (InputStatsCallback)context;
		scanResult = passedInScanResult;
		editMode = pEditMode;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		layout = (LinearLayout) layoutInflater.inflate(R.layout.input_stats, null);

		int windowType;
		// API 26 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
		// releases use TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= 26) {
			windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			windowType = WindowManager.LayoutParams.TYPE_PHONE;
		}
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				windowType,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSPARENT);
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		// Binding has to happen before any annotated field below is used, or those fields are
		// still null.
		ButterKnife.bind(this, layout);

		if (editMode) {
			saveGroup.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.GONE);
			bugReportButton.setVisibility(View.GONE);
		} else {
			saveGroup.setVisibility(View.GONE);
			continueButton.setVisibility(View.VISIBLE);
			bugReportButton.setVisibility(View.VISIBLE);
		}

		TextView ivText = layout.findViewById(R.id.is_iv_text);
		// With the new IV system the IVs are already known, so the dust picker is hidden and the
		// IV text takes its place; the combination is built from the separate scanned IVs if it is
		// missing.
		if (passedInScanResult.newIVSystem()) {
			if (scanResult.scannedIvComb == null) {
				scanResult.scannedIvComb = new IVComb();
				scanResult.scannedIvComb.attackIV = scanResult.scannedAtkIV;
				scanResult.scannedIvComb.defenseIV = scanResult.scannedDefIV;
				scanResult.scannedIvComb.staminaIV = scanResult.scannedStaIV;
			}
			dustSelector.setVisibility(View.GONE);
			ivText.setVisibility(View.VISIBLE);
			dustLabel.setText("IV");

			// The percentage is the IV sum over 45, rounded to the nearest whole number; e.g.
			// 15-14-13 gives 42/45 = 0.933, so 93.3 + 0.5 truncates to 93.
			int percent = (int)(((float)(scanResult.scannedIvComb.attackIV + scanResult.scannedIvComb.defenseIV + scanResult.scannedIvComb.staminaIV) / 45.0f) * 100.0f + 0.5f);
			ivText.setText(String.format("%d-%d-%d (%d%%)", scanResult.scannedIvComb.attackIV, scanResult.scannedIvComb.defenseIV, scanResult.scannedIvComb.staminaIV, percent));
		} else {
			dustLabel.setText(mContext.getString(R.string.Dust));
			dustSelector.setVisibility(View.VISIBLE);
			ivText.setVisibility(View.GONE);
		}

		// Create the close button.
		closeButton = new ImageButton(mContext);
		closeButton.setImageResource(R.drawable.ic_close_white_36dp);
		int color = GFun.getColorC(R.color.md_blue_grey_700, mContext);
		closeButton.setColorFilter(GFun.colorFilterFromColor(color));
		closeButton.setBackgroundResource(R.drawable.corner_radius_grey);
		// Pinned 15dp from the top-left corner at 50x50dp, converted to pixels for this device.
		closeButtonLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		closeButtonLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		closeButtonLayoutParams.x = (int) cpUtils.dp2px(mContext.getResources(), 15);
		closeButtonLayoutParams.y = (int) cpUtils.dp2px(mContext.getResources(), 15);
		closeButtonLayoutParams.width = (int) cpUtils.dp2px(mContext.getResources(), 50);
		closeButtonLayoutParams.height = (int) cpUtils.dp2px(mContext.getResources(), 50);

		luckyCheckbox.setChecked(passedInScanResult.isLuckyPokemon);
		luckyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				scanResult.isLuckyPokemon = isChecked;
				// Lucky halves the stored dust and unlucky doubles it, e.g. 2500 becomes 1250 and
				// then 2500 again; the adapter is then told the new discount state.
				if (isChecked) {
					scanResult.dust /= 2;
				} else {
					scanResult.dust *= 2;
				}

				updateDustSelector();
			}
		});

		buddyBoostCheckbox.setChecked(passedInScanResult.scannedBuddyBoost);
		buddyBoostCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				scanResult.scannedBuddyBoost = isChecked;
			}
		});
		// Buddy boost cannot be changed while editing.
		buddyBoostCheckbox.setVisibility(editMode ? View.GONE : View.VISIBLE);

		// Button listener
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback is told before the windows are removed.
				callback.InputStatsClosePressed();
				removeView();
			}
		});

		// A value of 0 means it was not scanned, so the field is left empty and the label below
		// turns red.
		if (passedInScanResult.getCP() != 0) {
			cpInput.setText(String.valueOf(passedInScanResult.getCP()));
		} else {
			cpInput.setText(null);
		}

		if (passedInScanResult.getHP() != 0) {
			hpInput.setText(String.valueOf(passedInScanResult.getHP()));
		} else {
			hpInput.setText(null);
		}


		// Position 0 is the not-selected entry, stardust entry i sits at i + 1, and the last entry
		// is the max-level dust. If the scan's effective dust equals entry 3, selected becomes 4;
		// with no match it stays 0, and with several matches the last one wins.
		int selected = 0;
		// Create dust selector.
		ArrayList<String> dustArray = new ArrayList<>();
		dustArray.add(mContext.getString(R.string.not_selected));
		for (int i = 0; i < DATA_M.getM().stardustArray.size(); i++) {
			Stardust stardust = DATA_M.getM().stardustArray.get(i);
			dustArray.add(String.valueOf(stardust.getStardust()));

			if (stardust.getStardust() == passedInScanResult.effectiveDust()) {
				selected = i + 1;
			}
		}
		dustArray.add(mContext.getString(R.string.max_pokemon_level_dust));

		// Custom adapter that applies the lucky/shadow dust discount.
		dustAdapter = new DustTextAdapter(mContext, dustArray);
		dustAdapter.setLuckyDiscount(scanResult.isLuckyPokemon, scanResult.shadowPokemon);
		dustSelector.setAdapter(dustAdapter);
		dustSelector.setSelection(selected);

		// Create the name
		if (editMode) {
			// In edit mode the candidate list is rebuilt from the stored Pokémon number when
			// earlier merged scans exist or no list is stored, so the spinner offers only that
			// Pokémon's forms. If the number resolves to nothing, the list is left as it is.
			int prevResultCount = scanResult.prevScanResults != null ? scanResult.prevScanResults.size() : 0;
			// Make sure we have the pokemon name array available.
			if (prevResultCount > 0 || scanResult.pokemonNamesArray == null || scanResult.pokemonNamesArray.size() == 0) {
				PokemonObject foundPo = DATA_M.getM().pokemonByNumber(scanResult.getPokemonNumber());
				if (foundPo != null) {
					if (foundPo.otherForms != null) {
						// Priority is default format, then any custom forms.
						ArrayList<PokemonObject> formsArray = new ArrayList<>();
						formsArray.add(foundPo);
						formsArray.addAll(foundPo.otherForms);

						ArrayList<String> nameArray = new ArrayList<>();
						for (PokemonObject po : formsArray) {
							String localizedForm = GFun.getStringResourceByName(po.form, DATA_M.getM().getContext());
							String name = String.format("%s – %s", po.localizedName(), localizedForm);
							nameArray.add(name);
						}
						scanResult.pokemonNamesArray = nameArray;
					} else {
						// Only name possible.
						ArrayList<String> nameArray = new ArrayList<>();
						nameArray.add(foundPo.localizedName());
						scanResult.pokemonNamesArray = nameArray;
					}
				}
			}


			updateNameView();
		} else {
			updateNameView();
		}

		// Each label goes red when the value is missing, yellow with a double-check note when its
		// confidence is nonzero outside edit mode, and grey otherwise. For the free-text name,
		// nameCheck stays true, so a filled name is always flagged yellow outside edit mode.
		boolean dustCheck = scanResult.dust == 0;
		boolean cpCheck = scanResult.getCP() == 0;
		boolean hpCheck = scanResult.getHP() == 0;
		boolean namePopupCheck = true;
		boolean nameCheck = true;
		if (nameSelector.getVisibility() == View.VISIBLE) {
			namePopupCheck = nameSelector.getSelectedItemPosition() == 0;
			// Selected name might be wrong.
			nameCheck = scanResult.nameConfidence != 0;
		} else {
			namePopupCheck = GFun.isEmptyString(autoNameView.getText().toString());
		}

		setDustCheck(dustCheck, !editMode && scanResult.dustConfidence != 0);
		setCPCheck(cpCheck, !editMode && scanResult.cpConfidence != 0);
		setPokemonCheck(namePopupCheck, !editMode && nameCheck);
		setHPCheck(hpCheck);

		// Lifting the finger clears the warning and the confidence. On API 30 and later the
		// adapter goes to the callback's own overlay picker and the event is consumed so the
		// spinner's dropdown does not open; on older releases false is returned and the normal
		// dropdown runs.
		dustSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_UP: {
						setDustCheck(false, false);
						scanResult.dustConfidence = 0;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							if (callback != null) {
								callback.overlaySpinnerPressed((BaseAdapter)dustSelector.getAdapter(), dustSelector, mContext.getString(R.string.Dust));
							}
						}
						break;
					}
				}

				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? true : false;
			}
		});
		nameSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_UP: {
						setPokemonCheck(false, false);
						scanResult.nameConfidence = 0;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							if (callback != null) {
								callback.overlaySpinnerPressed((BaseAdapter)nameSelector.getAdapter(), nameSelector, mContext.getString(R.string.pokemon_name));
							}
						}
						break;
					}
				}
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? true : false;
			}
		});
		// A new selection can change which legacy date applies and which genders are allowed.
		nameSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				updateLegacyToggle();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		autoNameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				updateLegacyToggle();
			}
		});

		// One listener serves all three fields and reacts only when a field gains focus.
		autoNameView.setOnFocusChangeListener(focusListener);
		hpInput.setOnFocusChangeListener(focusListener);
		cpInput.setOnFocusChangeListener(focusListener);

		// The switch starts on when the scan already carries a legacy date.
		legacyStatsSwitch.setChecked(passedInScanResult.legacyTimeOfScan != null);

		// Runs before the gender listener is attached, so the radios it checks at start-up do not
		// write back into scanResult.gender; later calls from the name listeners do.
		updateLegacyToggle();

		genderSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				RadioButton checkedButton = (RadioButton)radioGroup.findViewById(id);
				if (checkedButton == maleRadio) {
					scanResult.gender = 1;
				} else if (checkedButton == femaleRadio) {
					scanResult.gender = 2;
				} else if (checkedButton == genderlessRadio) {
					scanResult.gender = 3;
				}
			}
		});

		// The initial radio is set before the listener is attached, so no dust refresh or
		// write-back happens here.
		if (scanResult.shadowPokemon == 0) {
			shadowNonRadio.setChecked(true);
		} else if (scanResult.shadowPokemon == 1) {
			shadowRadio.setChecked(true);
		}
		if (scanResult.shadowPokemon == 2) {
			purifiedRadio.setChecked(true);
		}
		shadowSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				RadioButton checkedButton = (RadioButton)radioGroup.findViewById(id);
				if (checkedButton == shadowNonRadio) {
					scanResult.shadowPokemon = 0;
				} else if (checkedButton == shadowRadio) {
					scanResult.shadowPokemon = 1;
				} else if (checkedButton == purifiedRadio) {
					scanResult.shadowPokemon = 2;
				}

				// Shadow state changes the dust discount shown by the adapter.
				updateDustSelector();
			}
		});
	}

	/**
	 * Focusing the name or CP field clears its warning and also zeroes its confidence, so later
	 * label refreshes stay grey; HP only changes colour.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean b) {
			if (b) {
				if (view == autoNameView) {
					setPokemonCheck(false, false);
					scanResult.nameConfidence = 0;
				} else if (view == hpInput) {
					setHPCheck(false);
				} else if (view == cpInput) {
					setCPCheck(false, false);
					scanResult.cpConfidence = 0;
				}
			}
		}
	};

	private Uri SaveImage(Bitmap finalBitmap) {

		File file = new File(mContext.getExternalFilesDir(null), "bug_report" + ".png");
		if (file.exists()) file.delete ();
		try (FileOutputStream out = new FileOutputStream(file)) {
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return Uri.fromFile(file);
	}

	/**
	 * Clearing the candidate list makes updateNameView switch from the spinner to the free-text
	 * field with the full name list.
	 */
	@OnClick(R.id.is_name_edit)
	public void editNamePressed() {
		scanResult.pokemonNamesArray = null;
		updateNameView();
	}

	public void clearup() {
	}

	/**
	 * Calls after the first are ignored. Focus is cleared and requested again on the panel after
	 * both windows are added, and the manager is stored for removeView and sendBugReport.
	 */
	public void attachView(WindowManager winMgr) {
		if (attached) {
			return;
		}

		if (editMode) {
			FirebaseAnalytics.getInstance(mContext).logEvent("Edit_Input_Shown", null);
		} else {
			FirebaseAnalytics.getInstance(mContext).logEvent("Input_Stats_Shown", null);
		}

		// Attach the close button and the input panel.
		winMgr.addView(closeButton, closeButtonLayoutParams);
		winMgr.addView(layout, layoutParams);

		closeButton.setFocusable(false);
		closeButton.clearFocus();
		layout.clearFocus();
		layout.requestFocus();
		windowManager = winMgr;
		attached = true;
	}

	/**
	 * Removes both windows; attached is reset only when a manager was stored, so a call before
	 * attachView does nothing.
	 */
	public void  removeView() {
		if (!attached) {
			return;
		}
		if (windowManager != null) {
			windowManager.removeView(layout);
			windowManager.removeView(closeButton);
			attached = false;
		}
	}

	/**
	 * The callback gets the scan result without any of the inputs applied, since saveResults is
	 * not run.
	 */
	@OnClick(R.id.is_back_button)
	public void backPressed() {
		callback.InputStatsBackButtonPressed(scanResult);
		removeView();
	}

	/**
	 * Each validation failure shows a toast and returns with the panel still attached. The order
	 * matters: buddy-boost and mega checks come first, then the name is decoded, the Pokémon
	 * number is recomputed, and mega is checked again because the chosen Pokémon may differ from
	 * the scanned one.
	 */
	void saveResults(boolean continuePressed) {
		if (scanResult.buddyBoostError()) {
			String messge = String.format("%s\n%s", mContext.getString(R.string.scan_not_supported), mContext.getString(R.string.Buddy_Boost_Appraisal));
			callback.showToastWithMessage(messge);
			return;
		}

		if (scanResult.megaError()) {
			String messge = String.format("%s\n%s", mContext.getString(R.string.scan_not_supported), mContext.getString(R.string.mega_appraisal_unsupported));
			callback.showToastWithMessage(messge);
			return;
		}

		boolean newIVScan = scanResult.newIVSystem();

		// Preserve these for undo.
		String pokeNameBackup = scanResult.pokemonName;
		String formBackup = scanResult.form;

		// Figure out the name.
		if (nameSelector.getVisibility() == View.VISIBLE) {
			// Position 0 is the not-selected placeholder added by updateNameView.
			if (nameSelector.getSelectedItemPosition() == 0) {
				callback.showToastWithMessage(mContext.getString(R.string.please_select_a_pokemon));
				return;
			}

			String nameStr = nameSelector.getSelectedItem().toString();
			// Text after the dash is treated as a form only when the base name resolves and that
			// Pokémon has several forms; otherwise the whole string is the name. The form key
			// comes from convertLocalizedForm and is null when no translation matches.
			String[] components = nameStr.split(" – ");
			boolean nameOnly = false;
			if (components.length >= 2) {
				// We found an extra localized form, so we have to decode.
				String pokemonName = components[0];
				PokemonObject foundPo = DATA_M.getM().getPokemonByName(pokemonName);
				if (foundPo != null && DATA_M.getM().pokemonHasMultipleForms(foundPo.pokeNum)) {
					// Only attempt forms if the pokemon has forms.
					scanResult.pokemonName = components[0];
					scanResult.form = convertLocalizedForm(foundPo, components[1]);
				} else {
					// The separator may be part of the name itself.
					nameOnly = true;
				}
			} else {
				nameOnly = true;
			}
			if (nameOnly) {
				scanResult.pokemonName = nameStr;
			}
		} else {
			// An unknown base name aborts with a toast; when neither name widget is visible, the
			// name is left unchanged.
			if (autoNameView.getVisibility() == View.VISIBLE) {
				String[] components = autoNameView.getText().toString().split(" – ");
				PokemonObject foundPo = DATA_M.getM().getPokemonByName(components[0]);
				if (foundPo != null) {
					if (components.length >= 2 && DATA_M.getM().pokemonHasMultipleForms(foundPo.pokeNum)) {
						// Only attempt forms if the pokemon has custom forms.
						scanResult.pokemonName = components[0];
						scanResult.form = convertLocalizedForm(foundPo, components[1]);
					} else {
						scanResult.pokemonName = components[0];
					}
				} else {
					// Invalid pokemon name.
					callback.showToastWithMessage(mContext.getString(R.string.invalid_name));
					return;
				}

			}
		}

		scanResult.calcPokeNum();

		if (scanResult.megaError()) {
			String messge = String.format("%s\n%s", mContext.getString(R.string.scan_not_supported), mContext.getString(R.string.mega_appraisal_unsupported));
			callback.showToastWithMessage(messge);
			return;
		}

		if (GFun.isEmptyString(cpInput.getText().toString())) {
			callback.showToastWithMessage(mContext.getString(R.string.please_enter_cp));
			return;
		}

		if (GFun.isEmptyString(hpInput.getText().toString())) {
			callback.showToastWithMessage(mContext.getString(R.string.please_enter_hp));
			return;
		}

		// Dust is only required for the old IV system; new-system scans hide the picker.
		if (!newIVScan && dustSelector.getSelectedItemPosition() == 0) {
			callback.showToastWithMessage(mContext.getString(R.string.please_enter_dust));
			return;
		}

		// Preserve dust, cp and hp so the input values can be undone.
		int dustBackup = scanResult.dust;
		int cpBackup = scanResult.getCP();
		int hpBackup = scanResult.getHP();

		if (!newIVScan) {
			// The last adapter entry is the max-level dust, whose cost depends on whether the
			// trainer level is at least 40.
			if (dustSelector.getSelectedItemPosition() == dustAdapter.getCount() - 1) {
				if (DATA_M.getM().trainerLevel >= 40) {
					scanResult.dust = GFun.DUST_MAX_COST;
				} else {
					scanResult.dust = GFun.DUST_MAX_COST_LEGACY;
				}
			} else {
				scanResult.dust = GFun.stringToInt(dustSelector.getSelectedItem().toString());
			}
		}

		scanResult.dust = scanResult.effectiveDisplayDust(scanResult.dust);

		int cpInputValue = GFun.stringToInt(cpInput.getText().toString());
		int hpInputValue = GFun.stringToInt(hpInput.getText().toString());

		// Apply scan values.
		scanResult.setCP(cpInputValue);
		scanResult.setHP(hpInputValue);

		// The user has now confirmed the CP, so its confidence warning no longer applies.
		scanResult.cpConfidence = 0;

		ArrayList<IVComb> possibleIVCombos = null;
		// Resolves the exact form object; if the name is unknown, scanPokemon stays null, no
		// combinations are found and the save fails.
		PokemonObject scanPokemon = DATA_M.getM().getPokemonByName(scanResult.pokemonName);
		if (scanPokemon != null) {
			scanPokemon = scanPokemon.findPokemonWithForm(scanResult.form);
		}

		// Apply selected date switch.
		Date origLegacyDate = scanResult.legacyTimeOfScan;
		// A legacy date is set only when the switch is on and the Pokémon resolved, and
		// dateForLegacyStats may itself return null.
		if (legacyStatsSwitch.isChecked()) {
			if (scanPokemon != null) {
				scanResult.legacyTimeOfScan = DATA_M.getM().dateForLegacyStats(scanPokemon.pokeNum, scanResult.form);
				FirebaseAnalytics.getInstance(mContext).logEvent("Legacy_stats_used", null);
			} else {
				scanResult.legacyTimeOfScan = null;
			}
		} else {
			scanResult.legacyTimeOfScan = null;
		}

		// Old system: candidate combinations come from CP, HP and dust. New system: the level
		// indices consistent with CP are intersected with those consistent with HP, and exactly
		// one shared index is accepted, e.g. CP {60, 61} and HP {61, 62} leave {61}. Failing that,
		// a single CP-only index above 98 is still accepted for a mega Pokémon, ignoring HP.
		if (scanPokemon != null) {
			if (!newIVScan) {
				possibleIVCombos = scanResult.calculateIVWithoutSave(scanPokemon);
			} else {
				HashSet<Integer> possibleCPLevels = OcrHelper.possibleLevelsForCP(scanResult.getCP(), scanPokemon, scanResult.scannedIvComb.attackIV, scanResult.scannedIvComb.defenseIV, scanResult.scannedIvComb.staminaIV, scanResult.effectiveScanDate());
				HashSet<Integer> possibleHPLevels = OcrHelper.possibleLevelsForHP(scanResult.getHP(), scanPokemon, scanResult.scannedIvComb.staminaIV, scanResult.effectiveScanDate());
				HashSet<Integer> originalPossibleCPLevels = new HashSet<>(possibleCPLevels);
				possibleCPLevels.retainAll(possibleHPLevels);
				if (possibleCPLevels.size() == 1) {
					int lastLevel = possibleCPLevels.iterator().next();
					scanResult.scannedIvComb.pokemonLevel = DATA_M.getM().indexToLevel(lastLevel);

					possibleIVCombos = new ArrayList<>();
					possibleIVCombos.add(scanResult.scannedIvComb);
				} else if (originalPossibleCPLevels.size() == 1) {
					int lastLevel = originalPossibleCPLevels.iterator().next();

					boolean isMegaPokemon = scanPokemon.isMegaPokemon();
					if (lastLevel > 98 && isMegaPokemon) {
						scanResult.scannedIvComb.pokemonLevel = DATA_M.getM().indexToLevel(lastLevel);

						possibleIVCombos = new ArrayList<>();
						possibleIVCombos.add(scanResult.scannedIvComb);
					}
				}
			}
		}

		boolean success = true;
		// Success means at least one IV combination fits the entered values.
		if (possibleIVCombos == null || possibleIVCombos.size() == 0) {
			success = false;
		}
		if (success) {
			scanResult.checkPlusMoves();

			// Save recomputes the derived data in order (number, cleared IV cache, unfiltered
			// possible IVs for the old system only, max CP, IV stats) before the callback;
			// Continue hands the result on as it is.
			if (!continuePressed) {
				scanResult.calcPokeNum();
				scanResult.cachedPossibleIVs = null;
				if (!newIVScan) {
					scanResult.calculatePossibleIVsWithoutFilter();
				}
				scanResult.calculateMaxCP();
				scanResult.updateIVStats();
				callback.InputStatsSaveButtonPressed(scanResult);
			} else {
				callback.InputStatsContineButtonPressed(scanResult);
			}
			// The panel closes only on success, so after a failure the user can correct the
			// inputs.
			removeView();
		} else {
			callback.showToastWithMessage(mContext.getString(R.string.noIvComb));

			// Only the Save path is undone; a failed Continue keeps the entered values in
			// scanResult.
			if (!continuePressed) {
				// Undo.
				scanResult.pokemonName = pokeNameBackup;
				scanResult.form = formBackup;
				scanResult.calcPokeNum();
				scanResult.dust = dustBackup;
				scanResult.setCP(cpBackup);
				scanResult.setHP(hpBackup);
				scanResult.legacyTimeOfScan = origLegacyDate;
			}
		}
	}

	@OnClick(R.id.is_save)
	public void savePressed() {
		saveResults(false);
	}

	@OnClick(R.id.is_continue)
	public void continuePressed() {
		saveResults(true);
	}

	/**
	 * Does nothing for new-system scans because the label shows "IV" instead. A missing value
	 * takes priority over the confidence flag: red at 14dp, then yellow at 10dp with the
	 * double-check suffix, otherwise grey at 14dp.
	 */
	public void setDustCheck(boolean dustCheck, boolean confidenceCheck) {
		if (scanResult.newIVSystem()) {
			return;
		}

		if (dustCheck) {
			dustLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			dustLabel.setText(R.string.Dust);
			dustLabel.setTextColor(GFun.getColorC(R.color.md_red_600, mContext));
		} else if (!confidenceCheck) {
			dustLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			dustLabel.setText(R.string.Dust);
			dustLabel.setTextColor(GFun.getColorC(R.color.md_grey_600, mContext));
		} else {
			String dustString = mContext.getString(R.string.Dust) + " (" + mContext.getString(R.string.please_double_check) + ")";
			dustLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
			dustLabel.setText(dustString);
			dustLabel.setTextColor(GFun.getColorC(R.color.md_yellow_800, mContext));
		}
	}

	/**
	 * Same three states as the dust label: a missing value is red, a flagged confidence is yellow
	 * at 10dp with the suffix, anything else is grey.
	 */
	public void setCPCheck(boolean cpCheck, boolean confidenceCheck) {
		if (cpCheck) {
			cpLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			cpLabel.setText(R.string.CP);
			cpLabel.setTextColor(GFun.getColorC(R.color.md_red_600, mContext));
		} else if (!confidenceCheck) {
			cpLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			cpLabel.setText(R.string.CP);
			cpLabel.setTextColor(GFun.getColorC(R.color.md_grey_600, mContext));
		} else {
			String cpString = mContext.getString(R.string.CP) + " (" + mContext.getString(R.string.please_double_check) + ")";
			cpLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
			cpLabel.setText(cpString);
			cpLabel.setTextColor(GFun.getColorC(R.color.md_yellow_800, mContext));
		}
	}

	// We don't perform our own checks here since the caller knows the most about the state of confidence.
	public void setHPCheck(boolean hpCheck) {
		if (hpCheck) {
			hpLabel.setTextColor(GFun.getColorC(R.color.md_red_600, mContext));
		} else {
			hpLabel.setTextColor(GFun.getColorC(R.color.md_grey_600, mContext));
		}
	}


	/**
	 * Same three states as the CP label, except the flagged variant drops to 9dp.
	 */
	public void setPokemonCheck(boolean namePopupCheck, boolean confidenceCheck) {
		if (namePopupCheck) {
			nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			nameLabel.setText(R.string.PokemonName);
			nameLabel.setTextColor(GFun.getColorC(R.color.md_red_600, mContext));
		} else if (!confidenceCheck) {
			nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
			nameLabel.setText(R.string.PokemonName);
			nameLabel.setTextColor(GFun.getColorC(R.color.md_grey_600, mContext));
		} else {
			String nameString = mContext.getString(R.string.PokemonName) + " (" + mContext.getString(R.string.please_double_check) + ")";
			nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);
			nameLabel.setText(nameString);
			nameLabel.setTextColor(GFun.getColorC(R.color.md_yellow_800, mContext));
		}
	}

	/**
	 * Pushes the current lucky and shadow state to the adapter and redraws it; the selected
	 * position is not changed.
	 */
	public void updateDustSelector() {
		dustAdapter.setLuckyDiscount(scanResult.isLuckyPokemon, scanResult.shadowPokemon);
		dustAdapter.notifyDataSetChanged();
	}

	/**
	 * Reverse lookup from displayed text to form key: each form key is translated through the
	 * string resources and compared ignoring case. The first match is returned, and null is
	 * returned when nothing matches or the Pokémon has no form list.
	 */
	String convertLocalizedForm(PokemonObject po, String localized) {
		ArrayList<String> forms = po.allForms();
		if (forms != null) {
			for (String form : forms) {
				String translated = GFun.getStringResourceByName(form, DATA_M.getM().getContext());
				if (translated.equalsIgnoreCase(localized)) {
					return form;
				}
			}
		}
		return null;
	}

	/**
	 * Without candidates, shows the free-text field with the current name and form, an optional
	 * remote-config default and the full searchable list; with candidates, shows the spinner with
	 * a placeholder in front.
	 */
	public void updateNameView() {
		if (scanResult.pokemonNamesArray == null || scanResult.pokemonNamesArray.size() == 0) {
			nameSelector.setVisibility(View.GONE);
			autoNameView.setVisibility(View.VISIBLE);

			String name = String.valueOf(scanResult.pokemonName);
			if (scanResult.form != null) {
				String formStr = GFun.getStringResourceByName(scanResult.form, DATA_M.getM().getContext());
				name = String.format("%s – %s", scanResult.pokemonName, formStr);
			}
			autoNameView.setText(name);

			// Without a scanned name, preload a default pokemon from remote config for the listed languages.
			if (GFun.isEmptyString(scanResult.pokemonName)) {
				FirebaseRemoteConfig firebase = FirebaseRemoteConfig.getInstance();
				String preloadedStr = firebase.getString("input_default_poke");
				if (GFun.isValidString(preloadedStr) && !preloadedStr.equals("None")) {
					// Comes in like this: 4;KO,ZH
					// For pokemon with forms, we support adding the form like: 201_question_mark;KO,ZH,EN
					String[] arr1 = preloadedStr.split(";");

					if (arr1.length >= 2) {
						String numberAndForm = arr1[0];
						String langArr = arr1[1];
						String[] numArr = numberAndForm.split("_");
						String numStr = numArr[0];
						String form = null;
						if (numArr.length > 1) {
							form = numArr[1];
						}

						int numberResult = GFun.stringToInt(numStr);

						String[] langArray = langArr.split(",");
						HashSet<String> langSet = new HashSet<>(Arrays.asList(langArray));

						GFun.LangEnum currentAppLang = GFun.getCurrentLang();
						// Every language other than the five listed counts as English and uses the
						// EN tag; the others use DE, FR, KO, TW and JA. Only the first matching
						// branch sets the text.
						boolean currentExceptionApplies = (currentAppLang == GFun.LangEnum.Lang_German || currentAppLang == GFun.LangEnum.Lang_French || currentAppLang == GFun.LangEnum.Lang_Kor || currentAppLang == GFun.LangEnum.Lang_Tw || currentAppLang == GFun.LangEnum.Lang_Jap) ? false : true; // languages treated as English
						if (currentExceptionApplies && langSet.contains("EN")) {
							PokemonObject pokemon = DATA_M.getM().pokemonByNumber(numberResult, form);
							if (GFun.isEmptyString(form)) {
								autoNameView.setText(pokemon.localizedName());
							} else {
								String formStr = GFun.getStringResourceByName(form, DATA_M.getM().getContext());
								name = String.format("%s – %s", pokemon.localizedName(), formStr);
								autoNameView.setText(name);
							}
						} else if (currentAppLang == GFun.LangEnum.Lang_German && langSet.contains("DE")) {
							PokemonObject pokemon = DATA_M.getM().pokemonByNumber(numberResult, form);
							if (GFun.isEmptyString(form)) {
								autoNameView.setText(pokemon.localizedName());
							} else {
								String formStr = GFun.getStringResourceByName(form, DATA_M.getM().getContext());
								name = String.format("%s – %s", pokemon.localizedName(), formStr);
								autoNameView.setText(name);
							}
						} else if (currentAppLang == GFun.LangEnum.Lang_French && langSet.contains("FR")) {
							PokemonObject pokemon = DATA_M.getM().pokemonByNumber(numberResult, form);
							if (GFun.isEmptyString(form)) {
								autoNameView.setText(pokemon.localizedName());
							} else {
								String formStr = GFun.getStringResourceByName(form, DATA_M.getM().getContext());
								name = String.format("%s – %s", pokemon.localizedName(), formStr);
								autoNameView.setText(name);
							}
						} else if (currentAppLang == GFun.LangEnum.Lang_Kor && langSet.contains("KO")) {
							PokemonObject pokemon = DATA_M.getM().pokemonByNumber(numberResult, form);
							if (GFun.isEmptyString(form)) {
								autoNameView.setText(pokemon.localizedName());
							} else {
								String formStr = GFun.getStringResourceByName(form, DATA_M.getM().getContext());
								name = String.format("%s – %s", pokemon.localizedName(), formStr);
								autoNameView.setText(name);
							}
						} else if (currentAppLang == GFun.LangEnum.Lang_Tw && langSet.contains("TW")) {
							PokemonObject pokemon = DATA_M.getM().pokemonByNumber(numberResult, form);
							if (GFun.isEmptyString(form)) {
								autoNameView.setText(pokemon.localizedName());
							} else {
								String formStr = GFun.getStringResourceByName(form, DATA_M.getM().getContext());
								name = String.format("%s – %s", pokemon.localizedName(), formStr);
								autoNameView.setText(name);
							}
						} else if (currentAppLang == GFun.LangEnum.Lang_Jap && langSet.contains("JA")) {
							PokemonObject pokemon = DATA_M.getM().pokemonByNumber(numberResult, form);
							if (GFun.isEmptyString(form)) {
								autoNameView.setText(pokemon.localizedName());
							} else {
								String formStr = GFun.getStringResourceByName(form, DATA_M.getM().getContext());
								name = String.format("%s – %s", pokemon.localizedName(), formStr);
								autoNameView.setText(name);
							}
						}
					}
				}
			}

			// For each Pokémon index from 1 to the total, a Pokémon with forms adds its base entry
			// and each other form as "name – form", and one without forms adds just its name. For
			// Japanese, Traditional Chinese and Korean, the same entries are added again with
			// English names, so English input also matches.
			ArrayList<String> nameArray = new ArrayList<>();

			GFun.LangEnum currentAppLang = GFun.getCurrentLang();

			for (int i = 1; i <= DATA_M.getM().totalNumPokemon(); i++) {
				PokemonObject foundPo = DATA_M.getM().pokemonByNumberIndex(i);
				if (foundPo.otherForms != null) {
					// Make sure the base entry appears!
					String localizedForm = GFun.getStringResourceByName(foundPo.form, DATA_M.getM().getContext());
					String string = String.format("%s – %s", foundPo.localizedName(), localizedForm);
					nameArray.add(string);

					for (PokemonObject po : foundPo.otherForms) {
						localizedForm = GFun.getStringResourceByName(po.form, DATA_M.getM().getContext());
						string = String.format("%s – %s", foundPo.localizedName(), localizedForm);
						nameArray.add(string);
					}
				} else {
					// Only name possible.
					nameArray.add(foundPo.localizedName());
				}


				if (currentAppLang == GFun.LangEnum.Lang_Jap || currentAppLang == GFun.LangEnum.Lang_Tw || currentAppLang == GFun.LangEnum.Lang_Kor) {
					// Also offer the English names.
					if (foundPo.otherForms != null) {
						String localizedForm = GFun.getStringResourceByName(foundPo.form, DATA_M.getM().getContext());
						String string = String.format("%s – %s", foundPo.englishName(), localizedForm);
						nameArray.add(string);

						for (PokemonObject po : foundPo.otherForms) {
							localizedForm = GFun.getStringResourceByName(po.form, DATA_M.getM().getContext());
							string = String.format("%s – %s", foundPo.englishName(), localizedForm);
							nameArray.add(string);
						}
					} else {
						// Only name possible.
						nameArray.add(foundPo.englishName());
					}
				}
			}

			// Sort the name array so users can better scroll through.
			Collections.sort(nameArray);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, nameArray);
			autoNameView.setAdapter(adapter);

			// On API 30 and later a tap opens the callback's search overlay with the full list and
			// the current text; every touch is consumed, so the field itself does not take input.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				autoNameView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							if (callback != null) {
								callback.overlaySearchPressed(autoNameView, nameArray, autoNameView.getText().toString());
							}
						}
						return true;
					}
				});
			}
		} else {
			// The selection is matched against the scanned Pokémon's number; index starts at 1
			// because the placeholder is inserted at position 0 after the loop.
			nameSelector.setVisibility(View.VISIBLE);
			autoNameView.setVisibility(View.GONE);

			PokemonObject guess = DATA_M.getM().getPokemonByName(scanResult.pokemonName);
			int pokemonNumber = guess != null ? guess.pokeNum : 0;

			int selected = 0;
			int index = 1; // Account for the not-selected entry!

			// Handle forms in a special way if we have them.
			ArrayList<String> modifiedNameArray = new ArrayList<>(scanResult.pokemonNamesArray);
			// A form entry is chosen only when both the number and the form key match, ignoring
			// case, and the scan stops there. A plain entry matching the number is chosen without
			// stopping, so a later match wins. For ["A", "B – F"] with B in form F scanned,
			// selected ends at 2, which is "B – F" once the placeholder is in front.
			for (int i = 0; i < modifiedNameArray.size(); i++) {
				String pokemonStr = modifiedNameArray.get(i);
				String[] components = pokemonStr.split(" – ");
				String baseName = components[0];
				PokemonObject foundPo = DATA_M.getM().getPokemonByName(baseName);
				if (foundPo != null) {
					int pokeNumForName = foundPo.pokeNum;
					if (components.length >= 2 && DATA_M.getM().pokemonHasMultipleForms(foundPo.pokeNum)) {
						if (pokemonNumber == pokeNumForName) {
							// Convert this name so our compare works.
							String formStr = convertLocalizedForm(foundPo, components[1]);
							if (scanResult.form != null && scanResult.form.equalsIgnoreCase(formStr)) {
								selected = index;
								break;
							}
						}
					} else {
						if (pokemonNumber == pokeNumForName) {
							selected = index;
						}
					}
				}
				index++;
			}

			modifiedNameArray.add(0, mContext.getString(R.string.not_selected));
			SpinnerBoldTextAdapter adapter = new SpinnerBoldTextAdapter(mContext, modifiedNameArray);
			nameSelector.setAdapter(adapter);
			nameSelector.setSelection(selected);
		}
	}

	/**
	 * The callback is notified first. If storage permission is denied (-1 is PERMISSION_DENIED),
	 * it is requested through the shared MainActivity and the method returns, so the user has to
	 * tap again. The ACTION_SEND intent carries a mailto: selector, which limits the chooser to
	 * email apps.
	 */
	@OnClick(R.id.is_bug_report)
	public void sendBugReport() {
		if (callback != null) {
			callback.InputSendBugReport();
		}

		int response = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (response == -1) {
			// Not granted yet.
			ActivityCompat.requestPermissions(MainActivity.getSharedInstance(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQ_CODE);
			return;
		}

		Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
		selectorIntent.setData(Uri.parse("mailto:"));

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent .putExtra(Intent.EXTRA_EMAIL, new String[]{DATA_M.getM().supportEmailAddress});
		emailIntent .putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.bug_report));
		emailIntent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent .setSelector(selectorIntent);


		DisplayMetrics dm = new DisplayMetrics();
		// Uses the manager stored by attachView, so this needs the panel to have been attached.
		windowManager.getDefaultDisplay().getRealMetrics(dm);

		String deviceInfo = String.format("%dx%d, os version: %s, sdk: %d, device: %s, model: %s, prod: %s", dm.widthPixels, dm.heightPixels, System.getProperty("os.version"), Build.VERSION.SDK_INT, Build.DEVICE, Build.MODEL, Build.PRODUCT);

		// Track the screenshot mode in the email.
		String screenshotString = "";
		// "ss" marks manual screenshot mode and "ca" the other mode; the string stays empty when
		// no settings instance exists.
		PokeGenieSettings settings = PokeGenieSettings.getInstance();
		if (settings != null) {
			if (settings.isManualScreenshotModeEnabled()) {
				screenshotString = "ss";
			} else {
				screenshotString = "ca";
			}
		}
		int prevCount = (scanResult.prevScanResults != null) ? scanResult.prevScanResults.size() : 0;
		String isLegacy = scanResult.legacyTimeOfScan != null ? ", L" : "";
		String emailText;
		// New-system scans report the IVs, level and appraisal text; old-system scans report the
		// candy name and original dust.
		if (scanResult.newIVSystemStrict()) {
			emailText = String.format("v%s (%d), %s: %s, iv: %d-%d-%d (%s), aName: %s, name %s, hp %s, cp %s (%d), angle %f, trainer level %d, merge %d%s, sh %d%s\n\n%s", "8.3.5", 337, screenshotString, editMode ? "edit" : "", scanResult.scannedIvComb.attackIV, scanResult.scannedIvComb.defenseIV, scanResult.scannedIvComb.staminaIV, scanResult.scannedIvComb.pokemonLevel, scanResult.scannedApprText, scanResult.pokemonName, scanResult.originalHP, scanResult.originalCP, scanResult.cpConfidence, scanResult.arcAngle, DATA_M.getM().trainerLevel, prevCount, isLegacy, scanResult.shadowPokemon, "", deviceInfo);
		} else {
			emailText = String.format("v%s (%d), %s: %s cName %s, hp %s, cp %s (%d), dust %s, angle %f, trainer level %d, merge %d%s, sh %d%s\n\n%s", "8.3.5", 337, screenshotString, editMode ? "edit" : "", scanResult.scannedCandyName, scanResult.originalHP, scanResult.originalCP, scanResult.cpConfidence, scanResult.originalDust, scanResult.arcAngle, DATA_M.getM().trainerLevel, prevCount, isLegacy, scanResult.shadowPokemon, "", deviceInfo);
		}

		emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

        // Relax the VM policy so a file:// uri can be attached.
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		if (scanResult.originalScreenshot != null) {
			Uri imageUri = SaveImage(scanResult.originalScreenshot);
			emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		}
        try {
            Intent emailChooserIntent = Intent.createChooser(emailIntent, "Send email..");
            emailChooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(mContext, emailChooserIntent);
            // The panel closes only when the chooser actually started.
            removeView();
        } catch (ActivityNotFoundException ex) {
            callback.showToastWithMessage(mContext.getString(R.string.cannot_send_email));
        }

        StrictMode.setVmPolicy(vmPolicy);
	}

	/**
	 * Logs the call, ignores a null intent and otherwise starts the activity from the given
	 * context.
	 */
	public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if(intent == null) return;
		context.startActivity(intent);
	}

	/**
	 * Only enables or disables the three radios; callers set the group's alpha themselves.
	 */
	private void setGenderSegmentEnabled(boolean enabled) {
		maleRadio.setEnabled(enabled);
		femaleRadio.setEnabled(enabled);
		genderlessRadio.setEnabled(enabled);
	}


	/**
	 * Resolves the Pokémon number and form from whichever name widget is visible, using the same
	 * dash-splitting rules as saveResults, and caches them for legacyInfoPressed. The legacy row
	 * is shown only when a legacy date exists for that pair.
	 */
	private void updateLegacyToggle() {
		int poke = 0;
		String form = null;
		if (nameSelector.getVisibility() == View.VISIBLE) {
			if (nameSelector.getSelectedItemPosition() != 0) {
				String nameStr = nameSelector.getSelectedItem().toString();
				String[] components = nameStr.split(" – ");
				if (components.length >= 2) {
					// We found an extra localized form, so we have to decode.
					PokemonObject foundPo = DATA_M.getM().getPokemonByName(components[0]);
					if (foundPo != null) {
						poke = foundPo.pokeNum;

						if (DATA_M.getM().pokemonHasMultipleForms(foundPo.pokeNum)) {
							form = convertLocalizedForm(foundPo, components[1]);
						}
					}
				} else {
					PokemonObject foundPo = DATA_M.getM().getPokemonByName(components[0]);
					if (foundPo != null) {
						poke = foundPo.pokeNum;
					}
				}
			}
		} else if (autoNameView.getVisibility() == View.VISIBLE) {
			String[] components = autoNameView.getText().toString().split(" – ");

			PokemonObject po = DATA_M.getM().getPokemonByName(components[0]);
			if (po != null) {
				poke = po.pokeNum;
				if (components.length >= 2) {
					if (DATA_M.getM().pokemonHasMultipleForms(po.pokeNum)) {
						form = convertLocalizedForm(po, components[1]);
					}
				}
			}
		}

		curPokeNum = poke;
		curForm = form;

		if (poke != 0) {
			Date legacyDate = DATA_M.getM().dateForLegacyStats(poke, form);
			if (legacyDate == null) {
				legacyStatsSection.setVisibility(View.GONE);
			} else {
				legacyStatsSection.setVisibility(View.VISIBLE);
			}
		} else {
			legacyStatsSection.setVisibility(View.GONE);
		}

		// A species with a fixed gender forces its radio, disables the segment and dims it to 40%;
		// checking that radio after construction fires the gender listener and writes
		// scanResult.gender. Otherwise the segment mirrors the scan's gender and is cleared when
		// the gender is unknown. An unresolved Pokémon only disables the radios.
		PokemonObject po = DATA_M.getM().pokemonByNumber(poke);
		if (po != null) {
			if (po.isGenderless()) {
				genderlessRadio.setChecked(true);
				setGenderSegmentEnabled(false);
				genderSegment.setAlpha(0.4f);
			} else if (po.isMaleOnly()) {
				maleRadio.setChecked(true);
				setGenderSegmentEnabled(false);
				genderSegment.setAlpha(0.4f);
			} else if (po.isFemaleOnly()) {
				femaleRadio.setChecked(true);
				setGenderSegmentEnabled(false);
				genderSegment.setAlpha(0.4f);
			} else {
				setGenderSegmentEnabled(true);
				genderSegment.setAlpha(1.0f);

				if (scanResult.isGenderless()) {
					genderlessRadio.setChecked(true);
				} else if (scanResult.isMale()) {
					maleRadio.setChecked(true);
				} else if (scanResult.isFemale()) {
					femaleRadio.setChecked(true);
				} else {
					genderlessRadio.setChecked(false);
					maleRadio.setChecked(false);
					femaleRadio.setChecked(false);
				}
			}
		} else {
			setGenderSegmentEnabled(false);
		}
	}

	/**
	 * Uses the pair cached by the last updateLegacyToggle call and passes a fixed fallback date
	 * when no legacy date is known.
	 */
	@OnClick(R.id.legacy_stats_info)
	public void legacyInfoPressed() {
		// Fall back to a default date when no legacy date is known.
		Date date = DATA_M.getM().dateForLegacyStats(curPokeNum, curForm);
		if (date == null) {
			date = new Date(1542229200000L);

		}
		callback.InputStatsLegacyInfoPressed(date);
	}
}
