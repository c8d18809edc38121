/*
 * Holds the counter results against one defender, either as full simulation results or as
 * math-model estimates. initWithDefender copies the raid flag and sets the battle time from the
 * raid tier, or keeps 100000 ms outside raids. numResults and getMathModelArray both prefer the
 * estimates when they are set. Otherwise getMathModelArray converts each simulation result into an
 * estimate and reuses that converted list while the simulation list is the same object with the
 * same size.
 */
package com.zalrarix.pokegenie.BattleSimulator.Data;

import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.MathModel.MathModelSimResult;

import java.util.ArrayList;

/**
 * One counter search against one defender: either full simulation results or math-model
 * estimates.
 */
public class BattleCalculationResultSummary {
    public BattlePokemonObject defender;
    public boolean isRaid = false;
    // ms: the raid time of the tier, or 100000 outside raids
    public int totalTime = 100000;
    public boolean extrapolated = false;
    public int originalNumTeams = 0;
    public ArrayList<BattleCalculationSinglePokemonResult> simulationResults;
    public ArrayList<MathModelSimResult> mathModelSimResults;

    // the estimates converted from simulationResults, kept so repeated calls give the same objects
    private transient ArrayList<MathModelSimResult> convertedResults;
    /**
     * Both fields are transient, so the conversion cache is not serialized and is built again on
     * first use after loading.
     */
    private transient ArrayList<BattleCalculationSinglePokemonResult> convertedFrom;
    private transient int convertedSize = -1;

    public BattleCalculationResultSummary() {
    }

    public void initWithDefender(BattlePokemonObject defender) {
        this.defender = defender;
        this.isRaid = defender.isRaid;
        if (defender.isRaid) {
            // The raid time depends on the tier and on whether the defender is a mega.
            this.totalTime = BattleSimulatorManager.allowedBattleTimeForTier(defender.raidLevel, defender.isMegaPokemon());
        }
        else {
            this.totalTime = 100000;
        }
    }

    public int numResults() {
        // When both lists are set, the estimates win here and in getMathModelArray.
        if (mathModelSimResults != null) {
            return mathModelSimResults.size();
        }
        if (simulationResults != null) {
            return simulationResults.size();
        }
        return 0;
    }

    /**
     * The estimates, or one estimate per simulation result in the same order, whose battlePokemon
     * is that result's first attacker.
     */
    public ArrayList<MathModelSimResult> getMathModelArray() {
        if (mathModelSimResults != null) {
            return mathModelSimResults;
        }
        if (simulationResults == null) {
            // A fresh empty list that is not cached, so callers may fill it without affecting this
            // summary.
            return new ArrayList<>();
        }
        // The list is reused only while simulationResults is the same object with an unchanged
        // size; a replaced list or an added or removed entry triggers a new conversion.
        if (convertedResults != null && convertedFrom == simulationResults && convertedSize == simulationResults.size()) {
            return convertedResults;
        }

        ArrayList<MathModelSimResult> array = new ArrayList<>();
        for (BattleCalculationSinglePokemonResult simResult : simulationResults) {
            array.add(convert(simResult));
        }
        convertedResults = array;
        convertedFrom = simulationResults;
        convertedSize = simulationResults.size();
        return array;
    }

    MathModelSimResult convert(BattleCalculationSinglePokemonResult simResult) {
        MathModelSimResult model = new MathModelSimResult();
        if (simResult.attackerTeam != null && simResult.attackerTeam.size() > 0) {
            // A null or empty team leaves battlePokemon unset.
            model.battlePokemon = simResult.attackerTeam.get(0);
        }
        model.dpsEff = simResult.avgDPS;
        model.dpsLower = simResult.lowerDPS;
        model.dpsUpper = simResult.upperDPS;
        model.dpsBossEff = simResult.avgDefenderDPS;
        // The single-attacker DPS figures are set equal to the effective ones.
        model.dpsSingle = simResult.avgDPS;
        model.dpsBossSingle = simResult.avgDefenderDPS;

        if (simResult.numberOfDeathes != null) {
            // Deaths take the upper bound as the main figure and the lower bound as
            // numDeathesLower.
            model.numDeathes = simResult.numberOfDeathes.upper;
            model.numDeathesLower = simResult.numberOfDeathes.lower;
        }
        if (simResult.timeRemaining != null) {
            // Milliseconds become whole seconds, truncated: for example, 45500 ms gives 45.
            model.timeLeft = (int)(simResult.timeRemaining.avg / 1000.0);
        }

        // the multi-sim figures are percents, the estimate holds fractions
        if (simResult.winRate >= 1) {
            // Any win rate of at least 1 reports full damage, whatever HP was recorded.
            model.damageDealt = 1;
            model.damageDealtLower = 1;
            model.damageDealtUpper = 1;
        }
        else {
            // For example, an average of 62.5 percent becomes 0.625.
            model.damageDealt = simResult.damageDealtAvg() / 100.0;
            model.damageDealtLower = simResult.damageDealtLower() / 100.0;
            model.damageDealtUpper = simResult.damageDealtUpper() / 100.0;
        }
        return model;
    }
}
