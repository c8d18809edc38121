package com.zalrarix.pokegenie.raidCord;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {
	public HashMap<String, ArrayList<ServerRaid>> splitDamageVerifyRequiremnt;
	private HashMap<String, Integer> minSplitDict;
	ArrayList<String> noRemoteArray;
	ArrayList<ServerRaid> hostRewardArray;
	ArrayList<ServerRaid> hostRewardHiddenArray;
	ArrayList<ServerRaid> hostRewardUpcomingArray;
	private ArrayList<ServerRaid> fullDataArray;
	private ListenerRegistration dataListener;
	private boolean needFullReload = false;

	private boolean needToSortList = false;
	private boolean needToHostRaid = false;
	private DefenderPlaceholderObject savedDefender = null;
	private ArrayList<DefenderPlaceholderObject> savedPossibleDefender = null;
	private int savedGymColor = 0;
	private boolean needToDismissInput = false;
	private List<String> hiddenRaidArray = null;

	private RaidDetectObject raidDetectObj = null;


	long lastAttachTime = 0;

	public String generalSearchPasteString = null;

	RaidCordRaidSection raidSection = null;
	RaidCordHostSection hostSection = null;

	private Handler notificationHandler = null;

	DatabaseReference raidQueueRef = null;
	ValueEventListener raidQueueRefHandle = null;
	TextView queueLabel = null;
	TextView queueInfoLabel = null;

	Bitmap bugReportScreenshot = null;

	private boolean isActive = false;
	private boolean canShowMessage = false;
	private long lastGetMessageRequestTime = 0;

	/**
	 * Every call marks the next server snapshot for a full reload, even when the listener already
	 * exists. Nothing attaches until raidSection is set, because populateRaidData needs it.
	 */
	void attachDataListener() {
		if (raidSection == null) {
			return;
		}

		needFullReload = true;

		lastAttachTime = new Date().getTime();

		if (needToSortList) {
			if (fullDataArray != null) {
				updateRaidDataSort();
			}
		}


		if (dataListener != null) {
			return;
		}

		dataListener = FirebaseFirestore.getInstance().collection("publicData").document("raid_info").addSnapshotListener(new EventListener<DocumentSnapshot>() {
			@Override
			public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
				if (e != null) {
					Log.w("pgTest", "Listen failed.", e);
					return;
				}

				if (snapshot != null && snapshot.exists()) {
					Map<String, Object> tempDict = snapshot.getData();

					ArrayList<ServerRaid> tempDataArray = new ArrayList<>();


					if (tempDict != null) {
						ArrayList<Map<String, Object>> tempArray = (ArrayList<Map<String, Object>>) tempDict.get("split");

						// These maps are rebuilt from each snapshot, so entries removed on the
						// server disappear here.
						splitDamageVerifyRequiremnt.clear();
						minSplitDict.clear();

						if (tempArray != null) {
							if (tempArray instanceof List) {
								for (Map<String, Object> entry : tempArray) {
									ServerRaid tempRaid = new ServerRaid(entry);
									String tempRaidId = tempRaid.getRaidIdSimple();

									ArrayList<ServerRaid> tempRaids = splitDamageVerifyRequiremnt.get(tempRaidId);

									if (tempRaids == null) {
										tempRaids = new ArrayList<ServerRaid>();
										splitDamageVerifyRequiremnt.put(tempRaidId, tempRaids);
									}

									tempRaids.add(tempRaid);
									// minSplitDict is keyed by the full raid id. The split groups
									// are keyed by the simple id.
									minSplitDict.put(tempRaid.getRaidId(), tempRaid.splitMin);

									tempDataArray.add(tempRaid);
								}

								// sort array
								for (ArrayList<ServerRaid> tempRaids : splitDamageVerifyRequiremnt.values()) {
									// Split raids are ordered by reversing splitCompare, so each
									// group is in descending order.
									Collections.sort(tempRaids, new Comparator<ServerRaid>() {
										@Override
										public int compare(ServerRaid o1,
															 ServerRaid o2) {
											return o2.splitCompare(o1);
										}
									});
								}
							}
						}

						ArrayList<ServerRaid> noRemoteRaidArray = new ArrayList<>();
						ArrayList<String> tempNoRemoteArray = (ArrayList<String>) tempDict.get("noRemoteRaids");
						noRemoteArray.clear();

						if (tempNoRemoteArray != null) {
							if (tempNoRemoteArray instanceof List) {
								for (String tempName : tempNoRemoteArray) {
									if (tempName instanceof String) {

										// process a fake raid and add it to array

										ServerRaid tempRaid = new ServerRaid(tempName);
										tempRaid.noRemoteRaid = true;

										noRemoteRaidArray.add(tempRaid);
										noRemoteArray.add(tempName);
									}
								}
							}
						}

						ArrayList<Map<String, Object>> raidArray = (ArrayList<Map<String, Object>>)(tempDict.get("raid"));

						// Nothing below runs when "raid" is absent. The split and no-remote tables
						// above have still been cleared and refilled.
						if (raidArray != null) {
							// The order of the merged list is fixed: split raids, no-remote
							// placeholders, hidden raids (pro levels 1 and 2 only), then regular
							// raids.
							ArrayList<ServerRaid> tempRaidArray = new ArrayList<>();
							tempRaidArray.addAll(tempDataArray);
							tempRaidArray.addAll(noRemoteRaidArray);

							int proLevel = getRaidProLevel();

							ArrayList<ServerRaid> tempHiddenRaidArray = new ArrayList<>();

							ArrayList<Map<String, Object>> hiddenRaidsV2 = (ArrayList<Map<String, Object>>)(tempDict.get("hiddenRaidsV2"));
							if (hiddenRaidsV2 != null) {
								if (hiddenRaidsV2 instanceof List) {
									for (Map<String, Object> tempMap : hiddenRaidsV2) {
										ServerRaid tempRa = new ServerRaid(tempMap);
										tempHiddenRaidArray.add(tempRa);
									}
								}
							}

							if (proLevel == 1 || proLevel == 2) {
								tempRaidArray.addAll(tempHiddenRaidArray);
							}

							// Host rewards come from all hidden raids regardless of pro level. A
							// raid needs a positive reward, status 0, and either no split or the
							// upper split.
							hostRewardHiddenArray.clear();
							for (ServerRaid temp : tempHiddenRaidArray) {
								if (temp.hostReward > 0) {
									if (temp.splitNum <= 0 || temp.splitUpper) {
										if (temp.status == 0) {
											hostRewardHiddenArray.add(temp);
										}
									}
								}
							}

							for (Map<String, Object> entry : raidArray) {
								ServerRaid tempRaid = new ServerRaid(entry);

								tempRaidArray.add(tempRaid);
							}

							boolean fullReload = false;
							boolean fromCache = snapshot.getMetadata().isFromCache();

							// Cached snapshots never consume needFullReload, so the pending full
							// reload waits for the first server snapshot.
							if (fromCache == false) {
								if (needFullReload) {
									needFullReload = false;
									fullReload = true;
								}
							}

							// With no existing data there is nothing to keep, so the first
							// snapshot always reloads fully.
							if (fullDataArray == null) {
								fullReload = true;
							}

							if (tempDict.get("hiddenRaids") != null) {
								if (tempDict.get("hiddenRaids") instanceof List) {
									hiddenRaidArray = (List) (tempDict.get("hiddenRaids"));
								}
								else {
									hiddenRaidArray = null;
								}
							}
							else {
								hiddenRaidArray = null;
							}

							// the flag passed on is true only when the existing data can be kept
							updateRaidData(tempRaidArray, !fullReload);
							updateFilteredData(!fullReload);

							populateRaidData();
						}
					}
				}
			}
		});
	}
	@Override
	public boolean checkPass(ServerRaid serverRaid, double damageDealt, ServerRaidHostRequirement hostReq) {
		if (SignInManager.manager().signedInUser == null) {
			return false;
		}

		if (hostReq != null) {
			if (hostReq.status == -1) {
				return false;
			}
			if (hostReq.status == 1) {
				return true;
			}
		}


		int level = SignInManager.manager().signedInUser.getVerificationLevelForId(serverRaid.getRaidIdSimple());

		int rev = 0;

		// A level below 1 leaves rev at 0, so this step passes only when requireJoin is 0 or less.
		if (level == 1) {
			rev = serverRaid.damageVerificationLevel1;
		}
		else if (level == 2) {
			rev = serverRaid.damageVerificationLevel2;
		}
		else if (level >= 3) {
			rev = serverRaid.damageVerificationLevel3;
		}

		int requireJoin = serverRaid.damageDealtRequired;
		boolean requireRPC = serverRaid.damageVerificationRequired;
		int requireLevel = serverRaid.damageVerificationLevelRequirement;

		// A host requirement replaces the raid's default join, verification and level rules.
		if (hostReq != null) {
			requireJoin = hostReq.requireJoin;
			requireRPC = !hostReq.legacyMethod;
			requireLevel = hostReq.requireLevel;
		}

		boolean pass = false;

		if (rev >= requireJoin) {
			pass = true;
		}

		if (pass == false) {
			//no need for requirement

			if (requireRPC == false) {
				if (damageDealt >= requireJoin) {
					pass = true;
				} else {
					pass = false;
				}
			}
		}

		if (pass == false) {
			// reaching the required trainer level passes unless the user is level banned
			boolean levelBanned = false;
			if (SignInManager.manager().signedInUser != null) {
				levelBanned = SignInManager.manager().signedInUser.isLevelBanned(serverRaid);
			}

			if (levelBanned == false && requireLevel > 0 && DATA_M.getM().trainerLevel >= requireLevel) {
				return true;
			}
		}

		return pass;
	}
	/**
	 * Returns true when the scanned CP's digits appear in order within some boss's raid CP. A null
	 * list gives false.
	 */
	boolean checkConflictCP(int cp, ArrayList<DefenderPlaceholderObject> defPoke) {
		if (defPoke == null) {
			return false;
		}

		String scanCP = String.format("%d", cp);

		for (DefenderPlaceholderObject tempDpoke : defPoke) {
			int tempCP = DATA_M.getM().battleM.cpForRaidBoss(tempDpoke.getPokemonNum(), tempDpoke.form, tempDpoke.teirLevel);

			if (cpMatch(scanCP, String.format("%d", tempCP))) {
				return true;
			}
		}

		return false;
	}
	/**
	 * Candidates are first chosen by species number, then by exact raid CP when cp > 0. Each
	 * species and form pair is kept once. A mega scan only matches mega defenders. If one
	 * candidate is unique, the result holds just that one. Otherwise every candidate is returned,
	 * and the list may be empty. defPoke is iterated whenever scanResultPoke is non-null or cp >
	 * 0.
	 */
	public ArrayList<DefenderPlaceholderObject> checkForRaidBoss(ArrayList<DefenderPlaceholderObject> defPoke, PokemonObject scanResultPoke, int cp) {
		ArrayList<DefenderPlaceholderObject> tempDefPoke = new ArrayList<>();
		DefenderPlaceholderObject tempPoke = null;

		HashSet<String> pokeHash = new HashSet<>();

		if (scanResultPoke != null) {
			for (DefenderPlaceholderObject tempDpoke : defPoke) {
				if (tempDpoke.getPokemonNum() == scanResultPoke.pokeNum) {
					if (DATA_M.getM().isMegaForm(scanResultPoke.form) == false || DATA_M.getM().isMegaForm(tempDpoke.form) == true) {
						String tempId = GFun.uniquePokeId(tempDpoke.getPokemonNum(), tempDpoke.form);

						if (pokeHash.contains(tempId) == false) {
							tempDefPoke.add(tempDpoke);
							pokeHash.add(tempId);
						}
					}
				}
			}
		}

		// Exactly one species match is taken as final. CP is consulted only when the species match
		// is absent or ambiguous.
		if (tempDefPoke.size() == 1) {
			tempPoke = tempDefPoke.get(0);
		} else {
			if (cp > 0) {
				for (DefenderPlaceholderObject tempDpoke : defPoke) {
					int tempCP = DATA_M.getM().battleM.cpForRaidBoss(tempDpoke.getPokemonNum(), tempDpoke.form, tempDpoke.teirLevel);

					if (tempCP == cp) {
						if (scanResultPoke == null || DATA_M.getM().isMegaForm(scanResultPoke.form) == false || DATA_M.getM().isMegaForm(tempDpoke.form) == true) {
							String tempId = GFun.uniquePokeId(tempDpoke.getPokemonNum(), tempDpoke.form);

							if (pokeHash.contains(tempId) == false) {
								tempDefPoke.add(tempDpoke);
								pokeHash.add(tempId);
							}
						}
					}
				}
			}
		}

		// Several candidates are narrowed to those matching both species and CP. Only a single
		// survivor replaces the list.
		if (tempDefPoke.size() > 1) {

			if (scanResultPoke != null && cp > 0) {
				HashSet<String> filterPokeHash = new HashSet<>();
				ArrayList<DefenderPlaceholderObject> filterDefPoke = new ArrayList<>();

				for (DefenderPlaceholderObject tempDpoke : tempDefPoke) {
					if (cp > 0) {

						int tempCP = DATA_M.getM().battleM.cpForRaidBoss(tempDpoke.getPokemonNum(), tempDpoke.form, tempDpoke.teirLevel);

						if (tempCP == cp) {
							if (tempDpoke.getPokemonNum() == scanResultPoke.pokeNum) {
								String tempId = GFun.uniquePokeId(tempDpoke.getPokemonNum(), tempDpoke.form);

								if (filterPokeHash.contains(tempId) == false) {

									filterDefPoke.add(tempDpoke);
									filterPokeHash.add(tempId);
								}
							}
						}
					}
				}

				if (filterDefPoke.size() == 1) {
					tempPoke = filterDefPoke.get(0);
				}
			}
		} else if (tempDefPoke.size() == 1) {
			tempPoke = tempDefPoke.get(0);
		}

		if (tempPoke != null) {
			tempDefPoke = new ArrayList<>();
			tempDefPoke.add(tempPoke);
		}

		return tempDefPoke;
	}
	@Override
	public void cancelHostPressed() {
		bugReportScreenshot = null;
		raidDetectObj = null;
	}

	/**
	 * Any previous queue listener is removed before validation. An invalid id or user therefore
	 * leaves no listener attached.
	 */
	public void attachRaidQueueListener(String raidId) {
		// make sure previous listener is removed

		if (raidQueueRef != null) {
			detachQueueListener();
		}

		if (GFun.isEmptyString(raidId)) {
			FirebaseAnalytics.getInstance(getContext()).logEvent("attach_raid_empty_id", null);
			return;
		}

		if (GFun.isEmptyString(SignInManager.manager().getUserId())) {
			GFun.displayAlertDialog("Invalid user Id. If the problem persistents. Please sign out, sign in and try again.", getContext());
			FirebaseAnalytics.getInstance(getContext()).logEvent("attach_raid_invalid_uid", null);

			return;
		}


		FirebaseDatabase firebaseDatabase = ServerHelper.getRaidDatabaseRef(getSaveRaidContext().dbNum);


		// The queue number is captured at attach time, so results stay tagged with the queue this
		// listener was registered on.
		int queueNumber = getSaveRaidContext().queueNum;
		raidQueueRef = firebaseDatabase.getReference(getSaveRaidContext().getQueueName()).child(raidId).child(SignInManager.manager().getUserId());
		raidQueueRefHandle = raidQueueRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				Map<String,Object> postDic = (Map<String,Object>) dataSnapshot.getValue();

				Log.v("pgTest", String.format("raid lobby data %s", postDic));

				processRaidQueueResult(postDic, raidId, dataSnapshot.exists(), queueNumber);

			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
	}

	public void detachQueueListener() {
		if (raidQueueRefHandle != null && raidQueueRef != null) {
			raidQueueRef.removeEventListener(raidQueueRefHandle);
			raidQueueRefHandle = null;
		}

		// The reference is cleared even when no handle was registered.
		raidQueueRef = null;
	}


	void detachListener() {
		if (dataListener != null) {
			dataListener.remove();
			dataListener = null;
		}
	}

	void checkNewMessage() {
		if (SignInManager.manager().isSignedIn() == false) {
			return;
		}

		// The time is captured before the call. lastGetMessageRequestTime then records when the
		// request was sent, and it is updated only on a successful result.
		final long curTime = new Date().getTime();

		Map<String, Object> data = new HashMap<>();
		data.put("full", 1);

		FirebaseFunctions.getInstance()
				.getHttpsCallable("getMessage")
				.call(data)
				.addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
					@Override
					public void onComplete(Task<HttpsCallableResult> task) {
						// A failed request is ignored, and the request time is left unchanged.
						if (task.isSuccessful() == false) {
							Exception e = task.getException();
						} else {
							boolean hasNewMessage = false;
							String tempSupportEmail = null;

							HttpsCallableResult result = task.getResult();

							Map<String, Object> dataMap =  (Map<String, Object>) result.getData();
							if (dataMap != null) {
								if (dataMap.get("result") != null) {
									List<Object> messageList = (List<Object>) dataMap.get("result");
									if (messageList instanceof List) {
										for (Object tempObj : messageList) {
											if (tempObj instanceof Map) {
												Map<String, Object> tempDict = (Map<String, Object>) tempObj;

												if (tempDict.get("namediff") != null) {
													tempSupportEmail = ServerHelper.processString(tempDict.get("namediff"));
												}
											}
											else if (tempObj instanceof String) {
												// add to database
												String tempMessage = (String) tempObj;

												DATA_M.getM().messageList.add(tempMessage);
												hasNewMessage = true;
											}
										}

									}

									if (hasNewMessage) {
										DATA_M.getM().saveMessageList();
										processMessageStart();
									}

									if (GFun.isEmptyString(tempSupportEmail) == false) {
										// The mismatch dialog shows at once only when the fragment
										// is active and this response brought no new messages.
										// Otherwise the reporter is stored for
										// checkAndShowMismatchMessage.
										if (canShowMessage == true && isActive == true && hasNewMessage == false) {
											showNameMismatchMessage(tempSupportEmail);
										}
										else {
											GlobalState.sharedState().saveNameMismatchReporter(tempSupportEmail);
										}
									}

									lastGetMessageRequestTime = curTime;
								}
							}
						}
					}
		});
	}

	void checkAndShowMismatchMessage() {
		if (SignInManager.manager().signedInUser != null) {
			if (GlobalState.sharedState().getNameMismatchReporter() != null) {
				showNameMismatchMessage(GlobalState.sharedState().getNameMismatchReporter());
			}
		}
	}

	void closeNotification() {
		hideNotification();

		// The next queued message is processed 500 ms after the current one hides.
		processMessageAfterDelay(500);
	}

	/**
	 * One main-looper handler is reused. Pending callbacks are cancelled first, so only the latest
	 * delay closes the notification.
	 */
	void closeNotificationAfterDelay(int delayInMill) {
		if (notificationHandler != null) {
			notificationHandler.removeCallbacksAndMessages(null);
		}
		else {
			notificationHandler = new Handler(Looper.getMainLooper());
		}

		notificationHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeNotification();
			}
		}, delayInMill);
	}

	void closeQueueModal() {
		// Reattaching after the queue closes also forces a full reload of the raid list.
		attachDataListener();
		GlobalState.sharedState().raidInProgress = false;

		queueLabel = null;
		queueInfoLabel = null;

		updateAds();

		showQueueCompactView();
	}

	void copyGeneralCountersString() {

		if (generalSearchPasteString != null) {
			FirebaseAnalytics.getInstance(getContext()).logEvent("dmg_contri_general_copy", null);

			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(getString(R.string.copy_general_counters_search_string), generalSearchPasteString);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getContext(), getString(R.string.general_counters_search_string_copied), Toast.LENGTH_SHORT).show();
		}
	}

	// true when the digits of scanCP appear in order within cp
	public boolean cpMatch(String scanCP, String cp){
		if(GFun.isEmptyString(scanCP) || GFun.isEmptyString(cp)){
			return false;
		}

		int scanIndex = 0;
		int cpIndex = 0;

		while (true) {
			String scanComponent = scanCP.substring(scanIndex, scanIndex + 1);

			if (scanComponent.equals(cp.substring(cpIndex, cpIndex + 1))) {
				scanIndex++;
			}

			cpIndex++;

			// This check must stay before the cpIndex check, or a match on the final digit of cp
			// would return false.
			if (scanIndex >= scanCP.length()) {
				return true;
			}

			if (cpIndex >= cp.length()) {
				return false;
			}
		}
	}

	@Override
	public void createdHostSection(RaidCordHostSection fragment) {
		hostSection = fragment;

		// Saved host state takes precedence over the manual-input request.
		if (needToHostRaid) {
			hostSection.selectGymTeam(savedGymColor);
			hostSection.setHostRaidPokemon(savedDefender, savedPossibleDefender);
		}
		else if (needToDismissInput) {
			hostSection.setImportSectionVisible(false);
			hostSection.manualInputPressed();

			FirebaseAnalytics.getInstance(getContext()).logEvent("raid_host_manual", null);
		}

		hostSection.updateRewardsView(hostRewardArray, hostRewardUpcomingArray);

		// Saved state is applied once and then reset, so a recreated host section does not apply
		// it again.
		needToDismissInput = false;
		needToHostRaid = false;
		savedDefender = null;
		savedPossibleDefender = null;
		savedGymColor = 0;
	}

	@Override
	public void createdRaidSection(RaidCordRaidSection fragment) {
		// The data listener depends on raidSection, so it attaches only after that section exists.
		raidSection = fragment;

		attachDataListener();
	}
}
