package com.zalrarix.pokegenie.raidCord;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.zalrarix.pokegenie.BaseActivity;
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
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Fragment that lists raids, builds the raid boss lists used to match a detected raid, and polls
 * the server for the user's queue position.
 */
public class RaidCordFragment extends BaseFragment implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback {
    private boolean needToHostRaid = false;
    private DefenderPlaceholderObject savedDefender = null;
    private ArrayList<DefenderPlaceholderObject> savedPossibleDefender = null;
    private int savedGymColor = 0;

    private RaidDetectObject raidDetectObj = null;
    private ArrayList<DefenderPlaceholderObject> possibleRaidDetectPoke = null;
    RaidCordHostSection hostSection = null;

    private ArrayList<ServerRaid> fullDataArray;

    private Handler placementHandler = null;

    String dismissAlertMessage = null;
    String dismissAlertTitle = null;
    int dismissAlertType = -1;

    ArrayList<String> noRemoteArray;
    boolean needToShowTrainerNameMessage = false;
    public ArrayList<DefenderPlaceholderObject> pokemonAllRaidArray = null;
    public ArrayList<DefenderPlaceholderObject> allOtherRaidArray;
    public ArrayList<DefenderPlaceholderObject> legendaryMegaArray;
    ArrayList<ServerRaid> hostRewardHiddenArray;

    Bitmap bugReportScreenshot = null;
    protected View dcLayout = null;

    @Override
    public void dismissedWithTrainerNameAlert() {
        needToShowTrainerNameMessage = true;
    }

    @Override
    public void dismissAndShowAlert(String title, String message, int type)
    {
        dismissAlertMessage = message;
        dismissAlertTitle = title;
        dismissAlertType = type;

    }

    public void dismissLoader() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((BaseActivity) activity).removeFullScreenLoaderView();
        }
    }

    /**
     * Returns a new list: every entry of pokemonAllRaidArray plus one entry per name in
     * noRemoteArray. Either source may be null and is then skipped.
     */
    ArrayList<DefenderPlaceholderObject> getSimulationRaidList() {
        ArrayList<DefenderPlaceholderObject> result = new ArrayList<>();
        if (pokemonAllRaidArray != null){
            result.addAll(pokemonAllRaidArray);
        }

        if (noRemoteArray != null){
            for(String s : noRemoteArray){
                DefenderPlaceholderObject dd = new DefenderPlaceholderObject(new ServerRaid(s));
                result.add(dd);
            }
        }

        // highest tier first
        Collections.sort(result, new Comparator<DefenderPlaceholderObject>() {
            @Override
            public int compare(DefenderPlaceholderObject defenderPlaceholderObject0, DefenderPlaceholderObject defenderPlaceholderObject1) {
                return defenderPlaceholderObject1.teirCompare(defenderPlaceholderObject0);
            }
        });
        return result;
    }

    @Override
    public void dismissedWithRetryQueue()
    {
    }

    /**
     * Builds legendaryMegaArray. Each legendary adds its base form and all other forms. Each
     * mega-capable non-legendary adds only its mega forms. Tiers: non-legendary mega 4, legendary
     * mega 6, anything else 5.
     */
    void genLegendaryMegaArray()
    {
        ArrayList<Integer> lArray = new ArrayList<>();
        lArray.addAll(DATA_M.getM().genLegendaryArray());

        // Integer.valueOf makes remove() delete by value, not by index. A number not in the list
        // leaves it unchanged.
        lArray.remove(Integer.valueOf(151));
        lArray.remove(Integer.valueOf(251));
        lArray.remove(Integer.valueOf(385));
        lArray.remove(Integer.valueOf(494));
        ArrayList<PokemonObject> totalArray = new ArrayList<>();

        for(Integer p : lArray){
            PokemonObject pp = DATA_M.getM().pokemonByNumber(p.intValue());
            if (pp != null){
                totalArray.add(pp);
                if (pp.otherForms != null){
                    totalArray.addAll(pp.otherForms);
                }
            }
        }

        for(Integer m : DATA_M.getM().megaEvolArray()){
            PokemonObject pp = DATA_M.getM().pokemonByNumber(m.intValue());

            if (pp != null){
                if (pp.otherForms != null){
                    for(PokemonObject pp2 : pp.otherForms){
                        if (DATA_M.getM().isMegaForm(pp2.form) && !DATA_M.getM().isLegendary(pp.pokeNum)){
                            totalArray.add(pp2);
                        }
                    }
                }
            }
        }

        this.legendaryMegaArray = new ArrayList<>();

        for(PokemonObject pp : totalArray){
            DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
            dd.setPokeNum(pp.pokeNum, pp.form);

            if (!DATA_M.getM().isLegendary(pp.pokeNum) && DATA_M.getM().isMegaForm(pp.form)){
                dd.teirLevel = 4;
            }
            else if (DATA_M.getM().isLegendary(pp.pokeNum) && DATA_M.getM().isMegaForm(pp.form)){
                dd.teirLevel = 6;
            }
            else {
                dd.teirLevel = 5;
            }
            this.legendaryMegaArray.add(dd);

        }


    }

    /**
     * Builds allOtherRaidArray from every non-legendary with a known entry. Each appears once per
     * tier, with its mega forms, so the list holds each of them twice.
     */
    void generateAllPokeArray()
    {
        HashSet<Integer> legendarySet = new HashSet<>();
        legendarySet.addAll(DATA_M.getM().genLegendaryArray());
        ArrayList<DefenderPlaceholderObject> result = new ArrayList<>();

        // tiers 1 and 3
        for (int teir = 1; teir <= 3; teir += 2) {
            for (int index = 1; index <= DATA_M.getM().totalNumPokemon(); index++) {
                PokemonObject pp = DATA_M.getM().pokemonByNumberIndex(index);
                if (pp == null)
                    continue;

                int pokeNum = GFun.convertIndexToPokemonNum(index - 1);
                if (legendarySet.contains(pokeNum))
                    continue;

                DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
                dd.setPokeNum(pokeNum, pp.form);
                dd.teirLevel = teir;
                result.add(dd);

                if (pp.otherForms != null) {
                    for (PokemonObject pp2 : pp.otherForms) {
                        if (DATA_M.getM().isMegaForm(pp2.form)) {
                            DefenderPlaceholderObject dd2 = new DefenderPlaceholderObject();
                            dd2.setPokeNum(index, pp2.form);
                            dd2.teirLevel = teir;
                            result.add(dd2);
                        }
                    }
                }
            }
        }

        this.allOtherRaidArray = result;
    }

    private ServerRaid savedRaidDmg = null;

    /**
     * Shows or hides the group-size controls for the selected join/host segment. It does nothing
     * until the layout and savedRaidDmg are both set.
     */
    void dvHostJoinSwitched()
    {
        if (dcLayout == null)
            return;

        if (savedRaidDmg == null)
            return;

        SegmentedGroup target = dcLayout.findViewById(R.id.join_host_segment);
        // Defaults to the first segment when no button is checked.
        int middle = 0;
        int checkedId = target.getCheckedRadioButtonId();
        View checkedItem = target.findViewById(checkedId);
        if (checkedItem != null)
            middle = target.indexOfChild(checkedItem);

        SegmentedGroup raidParty = dcLayout.findViewById(R.id.group_size_segment);
        SegmentedGroup hiddenParty = dcLayout.findViewById(R.id.additional_traienrs_segment);

        TextView groudSizeText = dcLayout.findViewById(R.id.groud_size_text);

        // With splitNum 0 and join requirements present, the group size segment is always hidden.
        // Segment 1 shows the extra-trainer picker and its header, and segment 0 hides both.
        if (savedRaidDmg.splitNum == 0 && savedRaidDmg.hostJoinRequirement.size() > 0) {
            ///hidden
            View label = dcLayout.findViewById(R.id.groud_size_header);
            raidParty.setVisibility(View.GONE);
            groudSizeText.setText(getString(R.string.num_extra_players_joining));

            if (middle == 0){
                hiddenParty.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            }
            else if (middle == 1){
                hiddenParty.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
            }
        } else {
            // Any segment index other than 0 or 1 leaves visibility as it was.
            if (middle == 0) {
                groudSizeText.setText(getString(R.string.battle_group_size));
                hiddenParty.setVisibility(View.GONE);
                raidParty.setVisibility(View.VISIBLE);
            } else if (middle == 1) {
                groudSizeText.setText(getString(R.string.num_extra_players_joining));
                hiddenParty.setVisibility(View.VISIBLE);
                raidParty.setVisibility(View.GONE);
            }
        }

        updateDamageParticipateRequirements();
    }

    @Override
    public ArrayList<DefenderPlaceholderObject> getAllRaidsList()
    {
        // Returns the field itself when it is set, so changes made by callers reach this fragment.
        if (pokemonAllRaidArray == null)
            return new ArrayList<>();

        return pokemonAllRaidArray;
    }

    SaveRaidContext getSaveRaidContext()
    {
        return RaidQueueManager.manager().saveRaidContext;

    }

    int getRaidProLevel()
    {
        // 0 when nobody is signed in or the user object is missing.
        if (SignInManager.manager().isSignedIn() && SignInManager.manager().signedInUser != null)
            return SignInManager.manager().signedInUser.raidProLevel();

        return 0;
    }

    @Override
    public ArrayList<ServerRaid> getFullDataArray() {
        return fullDataArray;
    }

    @Override
    public ArrayList<ServerRaid> getHostRewardHiddenArray() {
        return hostRewardHiddenArray;
    }

    @Override
    public void filterButtonPressed() {
        Intent i = new Intent(getActivity(), RaidFilterActivity.class);
        safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, i);
    }

    /**
     * Takes the pending detection from GlobalState and clears it there, so each detection is
     * handled once. Matching goes in this order: exact CP over every form and tier, the global
     * raid list, legendaryMegaArray, allOtherRaidArray, tiers implied by the Pokémon's category,
     * then the CP check for pokeNum 482. A single match becomes ourRaid; several go to
     * possibleArray for the user to pick.
     */
    void detectHostRaid()
    {
        RaidDetectObject detect = GlobalState.sharedState().raidDetectObj;
        if (detect == null)
            return;

        this.raidDetectObj = detect;
        bugReportScreenshot = GlobalState.sharedState().raidDetectScreenshot;
        GlobalState.sharedState().raidDetectScreenshot = null;
        GlobalState.sharedState().raidDetectObj = null;

        PokemonObject ourPoke = detect.scannedPokemon;
        DefenderPlaceholderObject ourRaid = null;
        ArrayList<DefenderPlaceholderObject> possibleArray = new ArrayList<>();
        // A CP of 0 means no CP was read, so exact matching is skipped.
        if (detect.cp != 0 && ourPoke != null) {
            ArrayList<PokemonObject> scanPokemon = new ArrayList<>();
            scanPokemon.add(ourPoke);
            if (ourPoke.otherForms != null) {
                scanPokemon.addAll(ourPoke.otherForms);
            }

            int haveTeir[] = {6, 5, 4, 3, 1};

            for (PokemonObject pp : scanPokemon) {
                for (int i = 0; i < haveTeir.length; i++) {
                    int teir = haveTeir[i];
                    int cp = DATA_M.getM().battleM.cpForRaidBoss(pp.pokeNum, pp.form, teir);
                    if (detect.cp == cp) {
                        DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
                        dd.setPokeNum(pp.pokeNum, pp.form);
                        dd.teirLevel = teir;
                        possibleArray.add(dd);
                    }
                }
            }
            if (possibleArray.size() == 1) {
                ourRaid = possibleArray.get(0);
            }
        }

        ArrayList<DefenderPlaceholderObject> globalRaidArray = GlobalState.sharedState().raidList;
        // Runs if either a CP or a Pokémon was detected.
        if (ourRaid == null && (detect.cp != 0 || ourPoke != null))
        {
            ArrayList<DefenderPlaceholderObject> resultArray = checkForRaidBoss(globalRaidArray, ourPoke, detect.cp);
            if (resultArray.size() == 1){
                ourRaid = resultArray.get(0);
            }
            else {
                if (resultArray.size() > 1) {
                    possibleArray.clear();
                    possibleArray.addAll(resultArray);
                }
                else {
                    boolean needScan = true;
                    if (ourPoke == null)
                    {
                        // With no Pokémon, the wider lists are skipped when checkConflictCP
                        // returns true for this CP.
                        needScan = !checkConflictCP(detect.cp, globalRaidArray);
                    }

                    if (needScan) {
                        if (ourRaid == null) {
                            resultArray = checkForRaidBoss(legendaryMegaArray, ourPoke, detect.cp);
                            if (resultArray.size() == 1) {
                                ourRaid = resultArray.get(0);
                            }
                            else if (resultArray.size() > 1) {
                                possibleArray.clear();
                                possibleArray.addAll(resultArray);
                            }
                        }

                        // allOtherRaidArray is used only when legendaryMegaArray gave no match.
                        if (possibleArray.size() == 0 && ourRaid == null) {
                            resultArray = checkForRaidBoss(allOtherRaidArray, ourPoke, detect.cp);
                            if (resultArray.size() == 1) {
                                ourRaid = resultArray.get(0);
                            }
                            else if (resultArray.size() > 1) {
                                possibleArray.clear();
                                possibleArray.addAll(resultArray);
                            }
                        }
                    }
                }

            }
        }

        // With no CP match, a known Pokémon still yields candidates by category. Legendary mega
        // gives tier 6, other mega gives 4, legendary gives 5, and anything else gives both 3 and
        // 1.
        if (ourRaid == null && possibleArray.size() == 0)
        {
            if (ourPoke != null)
            {
                ArrayList<PokemonObject> scanPokemon = new ArrayList<>();
                scanPokemon.add(ourPoke);
                if (ourPoke.otherForms != null) {
                    scanPokemon.addAll(ourPoke.otherForms);
                }

                int haveTeir[] = {6, 5, 4, 3, 1};

                for (PokemonObject pp : scanPokemon) {
                    for (int i = 0; i < haveTeir.length; i++) {
                        int teir = haveTeir[i];

                        boolean useThis = false;
                        if (DATA_M.getM().isMegaForm(pp.form) && DATA_M.getM().isLegendary(pp.pokeNum))
                            useThis = teir == 6;
                        else if (DATA_M.getM().isMegaForm(pp.form) && !DATA_M.getM().isLegendary(pp.pokeNum))
                            useThis = teir == 4;
                        else if (DATA_M.getM().isLegendary(pp.pokeNum))
                            useThis = teir == 5;
                        else {
                            useThis = teir < 4;
                        }

                        if (useThis) {
                            DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
                            dd.setPokeNum(pp.pokeNum, pp.form);
                            dd.teirLevel = teir;
                            possibleArray.add(dd);
                        }
                    }
                }
                if (possibleArray.size() == 1) {
                    ourRaid = possibleArray.get(0);
                }
            }
        }

        if (ourRaid == null && possibleArray.size() == 0)
        {
            boolean haveMewtwo = false;
            if (globalRaidArray != null) {
                for (DefenderPlaceholderObject dd : globalRaidArray) {
                    if (dd.getPokemonNum() == 482) {
                        haveMewtwo = true;
                        break;
                    }
                }
            }

            if (haveMewtwo)
            {
                int letterCount = 0;
                if (detect.scannedName != null) {
                    for (int i = 0; i < detect.scannedName.length(); i++) {
                        String c = detect.scannedName.substring(i, i + 1);
                        if (GFun.stringContainsOnlyLetter(c)) {
                            letterCount++;
                        }
                    }
                }

                // Applies only when the scanned name has fewer than two letters.
                if (letterCount < 2){
                    // CP readings that are taken as the Mewtwo raid
                    boolean badCp = detect.cp == 2 || detect.cp == 72 || detect.cp == 472 || detect.cp == 42;
                    // For example, 4172 and 4972 count, while 5072 and 3972 do not.
                    if (!badCp && detect.cp >= 4000 && detect.cp <= 4999 && detect.cp % 100 == 72)
                    {
                        badCp = true;
                    }

                    if (badCp)
                    {
                        DefenderPlaceholderObject dd = new DefenderPlaceholderObject();
                        dd.setPokeNum(482, null);
                        dd.teirLevel = 5;
                        ourRaid = dd;
                    }
                }
            }

        }

        // Kept even when ourRaid was found.
        possibleRaidDetectPoke = possibleArray;

        if (ourRaid == null && possibleArray.size() == 0) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("host_import_failed", null);
        }

        // If the host section does not exist yet, the result is saved and applied later.
        if (hostSection == null) {
            needToHostRaid = true;
            savedDefender = ourRaid;
            savedPossibleDefender = possibleArray;
            savedGymColor = detect.team;
        } else {

            hostSection.selectGymTeam(detect.team);
            hostSection.setHostRaidPokemon(ourRaid, possibleArray);
        }
    }

    /**
     * Polls the queue position. Pending callbacks are removed first, so only one poll chain runs.
     * Polling stops once the save context is gone.
     */
    void fetchCurrentPlacement() {
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        } else {
            placementHandler = new Handler(Looper.getMainLooper());
        }

        if (getSaveRaidContext() == null)
            return;

        // poll the queue position again every 8 seconds
        placementHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchCurrentPlacement();
            }
        }, 8000);

        Map<String, Object> data = new HashMap<>();
        data.put("pokeId", getSaveRaidContext().raidId);
        data.put("time", String.format("%s", getSaveRaidContext().timestamp));
        data.put("queueType", getSaveRaidContext().queueNum);

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        // Request time in seconds, taken before the call so network delay does not count.
        final long nowTimestamp = new Date().getTime() / 1000L;

        mFunctions.getHttpsCallable("getQueuePosition")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (!task.isSuccessful()) {
                            Log.v("pgTest", String.format("request failed %s", task.getException().getMessage()));
                        } else {

                            Map<String, Object> result = (Map<String, Object>) task.getResult().getData();

                            int pos = ServerHelper.processInt(result.get("pos"));
                            int diffPos = ServerHelper.processInt(result.get("posD"));
                            long refTime = ServerHelper.processLong(result.get("refT"));
                            int status = ServerHelper.processInt(result.get("status"));
                            boolean isLast = ServerHelper.processBoolean(result.get("isLast"));

                            // The context may have been cleared while the request was in flight.
                            SaveRaidContext ctx = getSaveRaidContext();
                            if (ctx == null)
                                return;

                            ServerRaid eRaid = new ServerRaid(getSaveRaidContext().raidId);
                            ServerRaid raid = findRaid(eRaid, fullDataArray);

                            long raidUpTime = 0;
                            if (raid != null)
                            {
                                raidUpTime = raid.upcomingDate;
                            }

                            // If the raid is not in fullDataArray, raidUpTime stays 0 and the
                            // difference is the full timestamp.
                            int secAfterQueueTime = (int) (nowTimestamp - raidUpTime);

                            // -1 hides the placement: for a negative position, or too soon after
                            // the raid's upcoming time.
                            if (pos < 0 || secAfterQueueTime < GFun.QUEUE_POS_WAIT_AMOUNT) {
                                setQueuePlacement(-1, false);
                                return;
                            }

                            // The last position is not shown within 120 seconds of that time.
                            if (isLast && secAfterQueueTime <= 120)
                            {
                                setQueuePlacement(-1, false);
                                return;
                            }

                            // Status 1 keeps the shown position from rising by less than 15. With
                            // lastPos 40, a pos of 50 stays 40, a pos of 60 is shown as 60, and a
                            // pos of 30 becomes 30.
                            if (status == 1)
                            {
                                if (ctx.lastPos > 0 && ctx.state != 0) {
                                    int pd = pos - ctx.lastPos;
                                    if (pd < 15)
                                    {
                                        pos = Math.min(ctx.lastPos, pos);
                                    }
                                }
                            }
                            else {
                                // && binds tighter than ||, so a new reference time resets the
                                // state only when status is 0. A first response (state 0) always
                                // resets it.
                                if (ctx.state == 0 || (ctx.refTimestamp != refTime) && status == 0) {
                                    ctx.state = 1;
                                    ctx.refTimestamp = refTime;
                                    ctx.diffPos = diffPos;

                                    saveRaidContextToFile();
                                } else {
                                    // The same reference time reuses the stored offset. Other
                                    // statuses with a new reference time use the server's posD as
                                    // is.
                                    if (ctx.refTimestamp == refTime)
                                        diffPos = ctx.diffPos;
                                    else if (status == 2) {
                                        // Status 2 scales the stored offset by elapsed share,
                                        // capped at 1. Example: timestamp minus refTimestamp is
                                        // 100, timestamp minus refT is 40, and the stored offset
                                        // is 50, so the offset is 0.4 × 50 = 20. A ratio that
                                        // rounds to 0 still gives 1.
                                        long timeCover = ctx.timestamp - ctx.refTimestamp;
                                        if (timeCover > 0) {
                                            double nowTime = Math.max(ctx.timestamp - refTime, 0.0);

                                            double coverRatio = nowTime / timeCover;

                                            coverRatio = Math.min(coverRatio, 1.0);

                                            diffPos = (int) (coverRatio * ctx.diffPos);
                                            diffPos = Math.max(diffPos, 1);
                                        } else
                                            diffPos = 0;
                                    }
                                }

                                pos += diffPos;

                                // Example: pos 20 plus offset 5 is 25, which becomes 0. Step 602
                                // then skips it, so nothing is shown or stored for it.
                                if (pos < 30) {
                                    pos = 0;
                                }
                            }

                            Log.v("pgTest", String.format("position data %s, final P %d", result, pos));

                            // Only positive positions update lastPos and the display. A 0 leaves
                            // both as they were.
                            if (pos > 0) {
                                ctx.lastPos = pos;
                                setQueuePlacement(pos, false);
                            }

                            Log.v("pgTest", String.format("request success %s", result));
                        }
                    }
                });
    }

    /**
     * First raid with the same number, form, tier and split. Returns null for a null list or
     * query, or when nothing matches.
     */
    public ServerRaid findRaid(ServerRaid eRaid, ArrayList<ServerRaid> serverArray)
    {
        if (serverArray == null || eRaid == null)
            return null;

        for(int i = 0; i < serverArray.size(); i++)
        {
            ServerRaid r = serverArray.get(i);
            if (r.pokeNum == eRaid.pokeNum && GFun.formIsSame(r.form, eRaid.form) && r.teir == eRaid.teir && r.splitNum == eRaid.splitNum)
                return r;
        }

        return null;
    }

    /**
     * Ignores splitNum, unlike findRaid. dArray must not be null, or the size() call throws.
     */
    public DefenderPlaceholderObject findDefenderRaid(ServerRaid eRaid, ArrayList<DefenderPlaceholderObject> dArray) {
        for (int i = 0; i < dArray.size(); i++) {
            DefenderPlaceholderObject r = dArray.get(i);
            if (r.getPokemonNum() == eRaid.pokeNum && GFun.formIsSame(r.form, eRaid.form) && r.teirLevel == eRaid.teir) {
                return r;
            }
        }

        return null;
    }

}
