package com.zalrarix.pokegenie.raidCord;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {

	private ArrayList<ServerRaid> fullDataArray;

	ArrayList<ServerRaid> hostRewardArray;
	ArrayList<ServerRaid> hostRewardUpcomingArray;

	RaidCordRaidSection raidSection = null;
	RaidCordHostSection hostSection = null;

	TextView queueInfoLabel = null;
	boolean rewardsViewCreated = false;

	public interface BanAlertHandler {
		public void finished();
	}

	private boolean needToSortList = false;
	private boolean doNotAdjustWeatherBoost = false;

    private int notificationType = 0;

	Dialog weatherBoostDialog = null;

	/**
	 * Shows a note under the queue when the user's weather-boost preference may limit matches for
	 * this raid, and hides the label for a null raid. The preference only counts above raid-pro
	 * level 0; otherwise it is read as 0 and no note is shown.
	 */
	void updateQueueLabel(ServerRaid raid) {
		if (queueInfoLabel == null) return;

		int weatherBoostPref = 0;
		if (getRaidProLevel() > 0) {
			weatherBoostPref = SignInManager.manager().signedInUser.weatherBoostPreference;
		}

		// true when the raid boss is only boosted by snow or fog (or by nothing)
		boolean raidBoosted = true;
		if (raid != null) {
			for (String type: DATA_M.getM().weatherBoostForPokemon(DATA_M.getM().pokemonByNumber(raid.pokeNum, raid.form))) {
				if (!type.equals("Weather_Fog") && !type.equals("Weather_Snow")) {
					raidBoosted = false;
					break;
				}
			}
		}

		String str = "";
		int color = Color.rgb(105, 105, 105);
		// A tier-1 raid with any preference above 0 gets the first note. This branch is tested
		// first, so it wins over the second one.
		if (raid != null && raid.teir == 1 && weatherBoostPref > 0) {
			str = String.format("%s: %s", getString(R.string.Note), getString(R.string.weather_boost_filter_info_1));
			color = GFun.getColorC(R.color.md_amber_800, getContext());
			queueInfoLabel.setVisibility(View.VISIBLE);
		}
		else if (raid != null && weatherBoostPref == 2 && raidBoosted) {
			str = String.format("%s: %s", getString(R.string.Note), getString(R.string.weather_boost_filter_info_2));
			color = GFun.getColorC(R.color.md_amber_800, getContext());
			queueInfoLabel.setVisibility(View.VISIBLE);
		}
		else {
			queueInfoLabel.setVisibility(View.GONE);
		}

		queueInfoLabel.setText(str);
		queueInfoLabel.setTextColor(color);
	}

	/**
	 * Splits incoming raids into current (status 0) and upcoming (status 1) host-reward lists. It
	 * then either replaces fullDataArray or merges the raids into it. The reward lists are built
	 * before the merge, because the merge removes matched entries from raidArray.
	 */
	public void updateRaidData(ArrayList<ServerRaid> raidArray, boolean append) {
		// generate rewards
		ArrayList<ServerRaid> hostRewardArray = new ArrayList<ServerRaid>();
		ArrayList<ServerRaid> hostRewardUpcomingArray = new ArrayList<ServerRaid>();
		for (ServerRaid raid: raidArray) {
			// Only raids with a positive host reward count. A split raid counts only through its
			// upper half, so it is listed once.
			if (raid.hostReward > 0 && (raid.splitNum <= 0 || raid.splitUpper)) {
				if (raid.status == 0) {
					hostRewardArray.add(raid);
				}
				else if (raid.status == 1) {
					hostRewardUpcomingArray.add(raid);
				}
			}
		}
		Collections.sort(hostRewardArray, new Comparator<ServerRaid>() {
			public int compare(final ServerRaid lhs, final ServerRaid rhs) {
				// Arguments are swapped, so the list is in descending hostRewardCompare order.
				return rhs.hostRewardCompare(lhs);
			}
		});
		Collections.sort(hostRewardUpcomingArray, new Comparator<ServerRaid>() {
			public int compare(final ServerRaid lhs, final ServerRaid rhs) {
				return rhs.hostRewardCompare(lhs);
			}
		});
		// The rewards view is rebuilt only when either list changed, or on the first call.
		// Otherwise only its timer is refreshed.
		boolean to_update_reward = !(isRewardArraySame(hostRewardArray, this.hostRewardArray) && isRewardArraySame(hostRewardUpcomingArray, this.hostRewardUpcomingArray));
		if (to_update_reward || !rewardsViewCreated) {
			this.hostRewardArray = hostRewardArray;
			this.hostRewardUpcomingArray = hostRewardUpcomingArray;
			updateRewardsView();
		}
		else {
			updateRewardTimer();
		}

		if (!append) {
			// Keeps the caller's list itself, not a copy, and shares the same instance with
			// GlobalState. Later appends therefore change the cached array too.
			this.fullDataArray = raidArray;
			GlobalState.sharedState().cachedRaidDataArray = this.fullDataArray;
		}
		else {
			// Append mode expects fullDataArray to be set by an earlier non-append call. Every
			// existing raid starts as not found, so raids missing from this batch stay unfound.
			for (int indx = 0; indx < fullDataArray.size(); indx++) {
				ServerRaid raid = fullDataArray.get(indx);
				raid.found = false;
			}
			for (int indx = 0; indx < fullDataArray.size(); indx++) {
				ServerRaid raid = fullDataArray.get(indx);
				ServerRaid newRaid = findRaid(raid, raidArray);
				if (newRaid != null) {
					// Matched raids are updated in place, so their position and identity in
					// fullDataArray are kept.
					raid.updateFromObject(newRaid);
					raid.found = true;
					// Removing the match from raidArray leaves only new raids there. raidArray is
					// the caller's list and it shrinks here.
					raidArray.remove(newRaid);
				}
			}

			for (ServerRaid raid: raidArray) {
				raid.found = true;
			}

			// Unmatched old raids are not dropped here. They wait, still marked not found, until
			// updateRaidDataSort removes them.
			this.fullDataArray.addAll(raidArray);
			needToSortList = true;
		}
	}

	/**
	 * Drops raids left unfound by the last append, then refilters and refreshes the list.
	 * raidSection must already exist.
	 */
	void updateRaidDataSort() {
		Log.v("pgTest", "update raid sort");
		if (needToSortList) {
			ArrayList<ServerRaid> removeArray = new ArrayList<ServerRaid>();

			for (int indx = 0; indx < fullDataArray.size(); indx++) {
				ServerRaid raid = fullDataArray.get(indx);
				if (!raid.found) {
					removeArray.add(raid);
				}
			}

			// Removal happens after the scan so that indices do not shift while iterating.
			for (ServerRaid raid: removeArray) {
				fullDataArray.remove(raid);
			}
		}
		needToSortList = false;
		updateFilteredData(false);
		raidSection.raidServerAdapter.notifyDataSetChanged();
	}

	private MenuItem raidShopItem;
	void updateRaidShopIcon() {
		View activityView = getView();
		if (activityView == null) return;

		// Pro levels 1 to 3 get their own badge. Any other value shows the plain shop icon.
		if (raidShopItem != null) {
			int raid_pro_level = getRaidProLevel();
			if (raid_pro_level == 1) {
				raidShopItem.setIcon(R.drawable.raid_master_24dp);
			}
			else if (raid_pro_level == 2) {
				raidShopItem.setIcon(R.drawable.raid_ultra_24dp);
			}
			else if (raid_pro_level == 3) {
				raidShopItem.setIcon(R.drawable.raid_vip_24dp);
			}
			else {
				raidShopItem.setIcon(R.drawable.ic_outline_local_mall_24);
			}
		}
	}

	void updateRewardTimer() {
		if (hostSection != null) hostSection.updateRewardTimer();
	}
	void updateRewardsView() {
		rewardsViewCreated = true;
		if (hostSection != null) hostSection.updateRewardsView(hostRewardArray, hostRewardUpcomingArray);
	}

	void updateSort() {
		if (fullDataArray == null) return;

		// Segment 0 sorts by popularity and any other segment sorts by tier. Both comparators swap
		// arguments, so the order is descending.
		boolean sort_by_popular = (raidSection.raidSegmentSelectedIndex() == 0);
		if (sort_by_popular) {
			Collections.sort(fullDataArray, new Comparator<ServerRaid>() {
				public int compare(final ServerRaid lhs, final ServerRaid rhs) {
					return rhs.popularCompare(lhs);
				}
			});
		}
		else {
			Collections.sort(fullDataArray, new Comparator<ServerRaid>() {
				public int compare(final ServerRaid lhs, final ServerRaid rhs) {
					return rhs.teirCompare(lhs);
				}
			});
		}
	}

	void updateWeatherIconColors(int weatherPref) {
		Activity mainActivity = getActivity();
		if (mainActivity == null) return;
		ImageView noWeatherIcon = mainActivity.findViewById(R.id.no_weather_boost_icon);
		ImageView weatherBoostedIcon = mainActivity.findViewById(R.id.weatherboosted_icon);

		// 0 greys both icons. 1 highlights the no-boost icon in white and 2 highlights the boosted
		// icon. Other values leave the icons unchanged.
		if (weatherPref == 0) {
			noWeatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue_grey, getContext())));
			weatherBoostedIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue_grey, getContext())));
		}
		else if (weatherPref == 1) {
			noWeatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_white, getContext())));
			weatherBoostedIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue_grey, getContext())));
		}
		else if (weatherPref == 2) {
			noWeatherIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_blue_grey, getContext())));
			weatherBoostedIcon.setColorFilter(GFun.colorFilterFromColor(GFun.getColorC(R.color.md_white, getContext())));
		}
	}

	void updateWeatherPrefSeg() {
		if (SignInManager.manager().signedInUser == null) return;
		Activity mainActivity = getActivity();
		if (mainActivity == null) return;

		// update segments
		int weatherBoostPref = SignInManager.manager().signedInUser.weatherBoostPreference;

		RadioButton anyButton = mainActivity.findViewById(R.id.wb_any);
		RadioButton noBoostButton = mainActivity.findViewById(R.id.wb_no_boost);
		RadioButton boostButton = mainActivity.findViewById(R.id.wb_boost);

		// Stays true only while the buttons are checked from code, so code reading this flag can
		// tell these changes apart from user taps.
		doNotAdjustWeatherBoost = true;
		if (weatherBoostPref == 0) {
			anyButton.setChecked(true);
		}
		else if (weatherBoostPref == 1) {
			noBoostButton.setChecked(true);
		}
		else if (weatherBoostPref == 2) {
			boostButton.setChecked(true);
		}
		doNotAdjustWeatherBoost = false;

		updateWeatherIconColors(weatherBoostPref);
	}

    /**
     * Returns true only when the message type is known, it has enough fields and the view exists.
     * notificationType becomes 1 for level-ups and 2 for point messages. For example,
     * "level_up;1;5" shows host level 5.
     */
    boolean updateWithMessage(String message) {
	    View rootView = getView();
        if (GFun.isEmptyString(message) || rootView == null) {
            return false;
        }

        // String.split drops trailing empty fields. "Success;1;2;3;0;x;" therefore gives 6 parts,
        // fails the 7-field check and returns false.
        String[] messageParts = message.split(";");
        String messageType = messageParts[0];
        ImageView levelImageView = rootView.findViewById(R.id.notif_level_image_view);
        TextView levelTextView = rootView.findViewById(R.id.notif_level_text);
        View pointsView = rootView.findViewById(R.id.notif_points_view);
        View battlePointsView = rootView.findViewById(R.id.notif_battle_view);
        View hostPointsView = rootView.findViewById(R.id.notif_host_view);
        View pointsSepView = rootView.findViewById(R.id.notif_points_sep);
        TextView notifTextView = rootView.findViewById(R.id.notif_text);

        if (messageType.equals("level_up")) {
            // level_up;1;xx or level_up;0;xx
            if (messageParts.length >= 3) {
                // Only the exact text "1" means host; anything else is treated as a guest.
                boolean host = messageParts[1].equals("1");
                int level = GFun.stringToInt(messageParts[2]);

                levelImageView.setVisibility(View.VISIBLE);
                levelTextView.setVisibility(View.VISIBLE);
                pointsView.setVisibility(View.GONE);
                levelTextView.setText(String.format("%d", level));

                if (host) {
                    int color = GFun.getColorC(R.color.HOST_LEVEL_TINT_COLOR, getContext());
                    levelImageView.setImageResource(R.drawable.host_outline);
                    levelImageView.setColorFilter(GFun.colorFilterFromColor(color));
                    levelTextView.setTextColor(color);
                    notifTextView.setText(String.format(getString(R.string.leveled_up_message_host), level));
                }
                else {
                    int color = GFun.getColorC(R.color.BATTLE_LEVEL_TINT_COLOR, getContext());
                    levelImageView.setImageResource(R.drawable.guest_outline);
                    levelImageView.setColorFilter(GFun.colorFilterFromColor(color));
                    levelTextView.setTextColor(color);
                    notifTextView.setText(String.format(getString(R.string.leveled_up_message_battle), level));
                }
                notificationType = 1;
            }
            else {
                return false;
            }
        }
        else if (messageType.equals("initial_bonus")) {
            // initial_bonus;x;y
            if (messageParts.length >= 3) {
                int battlePoints = GFun.stringToInt(messageParts[1]);
                int hostPoints = GFun.stringToInt(messageParts[2]);

                levelImageView.setVisibility(View.GONE);
                levelTextView.setVisibility(View.GONE);
                pointsView.setVisibility(View.VISIBLE);
                TextView hostPointsText = rootView.findViewById(R.id.notif_host_point_text);
                TextView battlePointsText = rootView.findViewById(R.id.notif_battle_point_text);

                battlePointsView.setVisibility(View.GONE);
                hostPointsView.setVisibility(View.GONE);
                pointsSepView.setVisibility(View.GONE);

                if (hostPoints > 0) {
                    hostPointsView.setVisibility(View.VISIBLE);
                    hostPointsText.setText(String.format("%d", hostPoints));
                }
                if (battlePoints > 0) {
                    battlePointsView.setVisibility(View.VISIBLE);
                    battlePointsText.setText(String.format("%d", battlePoints));
                }

                // The separator appears only when both point views are shown, for example
                // "initial_bonus;4;2".
                if (hostPoints > 0 && battlePoints > 0) {
                    pointsSepView.setVisibility(View.VISIBLE);
                }

                notifTextView.setText(getString(R.string.initial_bonus));
                notificationType = 2;
            }
            else {
                return false;
            }
        }
        else if (messageType.equals("Success") || messageType.equals("No Feedback") || messageType.equals("Failed")) {
            // Success;xx;bh;hh;xx;xx;xx
            // No Feedback;xx;x;xx;xx;xx;xx
            // Failed;xx;bh;hh;xx;xx;xx
            if (messageParts.length >= 7) {
                boolean host = messageParts[1].equals("1");
                int battlePoints = GFun.stringToInt(messageParts[2]);
                int hostPoints = GFun.stringToInt(messageParts[3]);
                boolean lostFight = messageParts[4].equals("1");
                String pokemonId = messageParts[5];
                String trainerName = messageParts[6];

                levelImageView.setVisibility(View.GONE);
                levelTextView.setVisibility(View.GONE);
                pointsView.setVisibility(View.VISIBLE);
                TextView hostPointsText = rootView.findViewById(R.id.notif_host_point_text);
                TextView battlePointsText = rootView.findViewById(R.id.notif_battle_point_text);

                battlePointsView.setVisibility(View.GONE);
                hostPointsView.setVisibility(View.GONE);
                pointsSepView.setVisibility(View.GONE);

                if (hostPoints > 0) {
                    hostPointsView.setVisibility(View.VISIBLE);
                    hostPointsText.setText(String.format("%d", hostPoints));
                }
                if (battlePoints > 0) {
                    battlePointsView.setVisibility(View.VISIBLE);
                    battlePointsText.setText(String.format("%d", battlePoints));
                }

                if (hostPoints > 0 && battlePoints > 0) {
                    pointsSepView.setVisibility(View.VISIBLE);
                }

                String pokeName = "";
                if (pokemonId != null) {
                    // Only the part before the first "-" is parsed as the Pokémon id. An unknown
                    // id leaves the name empty.
                    String[] parts = pokemonId.split("-");
                    PokemonID pid = GFun.pokeNumFromId(parts.length > 0 ? parts[0] : null);
                    PokemonObject poke = pid != null ? DATA_M.getM().pokemonByNumber(pid.num, pid.form) : null;
                    pokeName = poke != null ? poke.localizedName() : "";
                    // A non-normal form is appended in parentheses, giving a name like "Name
                    // (Form)".
                    if (poke != null && !GFun.isNormalForm(pid.form)) {
                        String formName = String.format(" (%s)", GFun.localizedForm(pid.form, getContext()));
                        pokeName = String.format("%s%s", pokeName, formName);
                    }
                }

                String messageText = null;
                if (messageType.equals("Failed") || messageType.equals("No Feedback")) {
                    if (host) {
                        messageText = String.format(getString(R.string.rh_failed_host_title), pokeName);
                    }
                    else {
                        messageText = String.format(getString(R.string.rh_fail_guest_title), pokeName, trainerName);
                    }
                }
                else if (messageType.equals("Success")) {
                    if (lostFight) {
                        if (host) {
                            messageText = String.format(getString(R.string.rh_lost_host_title), pokeName);
                        }
                        else {
                            messageText = String.format(getString(R.string.rh_lost_guest_title), pokeName, trainerName);
                        }
                    }
                    else {
                        if (host) {
                            messageText = String.format(getString(R.string.rh_sucess_host_title), pokeName);
                        }
                        else {
                            messageText = String.format(getString(R.string.rh_sucess_guest_title), pokeName, trainerName);
                        }
                    }
                }

                notifTextView.setText(messageText);
                notificationType = 2;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    public void weatherInfoPressed() {
    	//Inflate the dialog as custom view
		int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30.0F));

		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout popUpView = (RelativeLayout)layoutInflater.inflate(R.layout.weather_boost_modal, null);

		View noBoostSection = popUpView.findViewById(R.id.no_weather_boost_section);
		View weatherBoostSection = popUpView.findViewById(R.id.weather_boost_section);

		noBoostSection.setVisibility(View.VISIBLE);
		weatherBoostSection.setVisibility(View.VISIBLE);

		TextView noWeatherBoostText = popUpView.findViewById(R.id.no_weather_boost_text);
		TextView weatherBoostText = popUpView.findViewById(R.id.weather_boost_text);

		noWeatherBoostText.setText(String.format(": %s", getString(R.string.no_weather_boost)));
		weatherBoostText.setText(String.format(": %s", getString(R.string.weather_boosted)));

		//Creating the dialog
		final Dialog mCustomDialog = new android.app.Dialog(getContext());
		// 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView.
		mCustomDialog.requestWindowFeature(1);

		ImageButton closeButton = popUpView.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes whatever dialog is stored in weatherBoostDialog, which is the most
				// recently shown one.
				if (weatherBoostDialog != null) {
					weatherBoostDialog.dismiss();
					weatherBoostDialog = null;
				}
			}
		});

		//Displaying the dialog
		mCustomDialog.setContentView(popUpView);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// copyFrom keeps the window's other attributes, so only the width and height change.
		layoutParams.copyFrom(mCustomDialog.getWindow().getAttributes());
		layoutParams.width = width;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mCustomDialog.show();
		// The size is applied after show().
		mCustomDialog.getWindow().setAttributes(layoutParams);
		weatherBoostDialog = mCustomDialog;
	}

	/**
	 * Sends the new preference to the server only when a user is signed in and the value actually
	 * changes. The blocker covers the segment control until the call finishes.
	 */
	void weatherPreferenceSwitched(final int weatherPref) {
		if (SignInManager.manager().signedInUser == null) return;
		if (SignInManager.manager().signedInUser.weatherBoostPreference == weatherPref) return;

		Map<String, Object> data = new HashMap<>();
		data.put("boost", weatherPref);

		final SegmentedGroup group = getActivity().findViewById(R.id.weather_boost_segment);
		final View blockerView = getActivity().findViewById(R.id.weather_blocker);

		blockerView.setVisibility(View.VISIBLE);
		FirebaseFunctions.getInstance()
				.getHttpsCallable("updateWeatherBoost")
				.call(data)
				.addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
					@Override
					public void onComplete(Task<HttpsCallableResult> task) {
						boolean failed = false;
						if (!task.isSuccessful()) {
							task.getException();
							failed = true;
						} else {
							Map<String, Object> result = (Map<String, Object>) task.getResult().getData();
							// A reply without a "success" entry counts as failure. The local
							// preference changes only on success.
							if (result == null || result.get("success") == null) {
								failed = true;
							} else {
								SignInManager.manager().signedInUser.weatherBoostPreference = weatherPref;
							}
						}

						if (failed) {
							// On failure the segments are reset to the stored preference, undoing
							// the user's selection.
							updateWeatherPrefSeg();
							// The fragment may be detached by the time the callback runs, so the
							// alert is shown only while a context exists.
							if (getContext() != null) {
								GFun.displayAlertDialogWithTitle(getString(R.string.request_failed), getString(R.string.failed_to_adjust_weather_boost), getContext());
							}
						}
						// The blocker is hidden after both success and failure.
						blockerView.setVisibility(View.GONE);
					}
				});
	}
}
