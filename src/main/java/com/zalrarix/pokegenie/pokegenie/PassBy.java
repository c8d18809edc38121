/*
 * Plain public fields with no methods beyond the empty constructor, grouped by feature: scan
 * history and details, pokédex and moves, name generator, battle simulator and raids. Each object
 * field starts null and each flag false, and the ints start at 0 except detailsScrollToIndex,
 * which starts at -1.
 */
package com.zalrarix.pokegenie.pokegenie;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationResultSummary;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleCalculationMultiSimResult;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimParams;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.MathModelSimResult;
import com.zalrarix.pokegenie.PvPIV.PvPCalcFullResult;
import com.zalrarix.pokegenie.Rename.RenameBlock;
import com.zalrarix.pokegenie.Rename.RenameTemplateObject;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.raidCord.DamageVerificationSaveObj;
import com.zalrarix.pokegenie.raidCord.RaidLobbyCallback;

import java.util.ArrayList;

/**
 * Screen hand-off: each field is set by one screen just before it starts the next, which reads
 * (and usually clears) it. Lives only in memory.
 */
public class PassBy {
    // scan history / details
    public ArrayList<ScanResultObject> scanGroupData = null;
    /**
     * Starts at 0 even while scanGroupData is null, so its default alone does not show that a
     * group was passed.
     */
    public int scanGroupIndex = 0;
    public ScanResultObject passByScan = null;
    public PvPCalcFullResult pvpFullResult = null;
    public int defaultLeague = 0;
    public ScanDetailsActivity detailsActivity = null;
    public int detailsScrollToIndex = -1;
    public boolean showNoMoveModal = false;

    // pokedex / moves
    public ArrayList<PokemonObject> pokedexGroupData = null;
    /**
     * Like scanGroupIndex, this is 0 by default whether or not pokedexGroupData was set.
     */
    public int pokedexGroupIndex = 0;
    public boolean pokedexImagesNeedsRefresh = false;
    public BaseMoveObject moveObject = null;

    // name generator
    public ArrayList<RenameBlock> defaultTemplate = null;
    public RenameTemplateObject renameTemplate = null;

    // battle simulator
    public BattlePokemonObject attacker = null;
    public BattlePokemonObject defender = null;
    public BattlePokemonObject simDefender = null;
    public BattleSimulationSettings battleSettings = null;
    /**
     * Same type as battleSettings but a separate slot; filling one leaves the other null.
     */
    public BattleSimulationSettings battleSimSettings = null;
    public BattleSimParams battleSimParams = null;
    public BattleCalculationMultiSimResult battleSimResult = null;
    public BattleCalculationResultSummary teamSummary = null;
    public MathModelSimResult mathModelResult = null;
    public DefenderPlaceholderObject battleSimStartDefener = null;
    /**
     * Unlike GlobalState.raidList, which starts as an empty list, this one starts null.
     */
    public ArrayList<DefenderPlaceholderObject> raidList = null;
    public boolean needToShowBattleOverlay = false;

    // raids
    public RaidLobbyCallback raidLobbyCallback = null;
    /**
     * A separate slot from GlobalState.damageVerificationSaveObj; setting one does not change the
     * other.
     */
    public DamageVerificationSaveObj damageVerificationSaveObj = null;
    /**
     * The raidDismiss fields below start at false, 0 and null, so until set they read as no
     * message, type 0 and no title or text.
     */
    public boolean raidDismissHasMessage = false;
    public boolean raidDismissTrainerName = false;
    public boolean raidDismissRetry = false;
    public int raidDismissType = 0;
    public String raidDismissTitle = null;
    public String raidDismissMessage = null;

    public PassBy() {
    }
}
