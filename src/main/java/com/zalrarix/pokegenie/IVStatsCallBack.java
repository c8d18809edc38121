package com.zalrarix.pokegenie;

import com.zalrarix.pokegenie.PvPIV.PvPCalcFullResult;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * Implemented by the hosts of IVStatsView: Pokefly (overlay) and ScanDetailsActivity (in app).
 */
public interface IVStatsCallBack {
    void viewInPokeGenie(ScanResultObject scanResult);

    void deleteScan(ScanResultObject scanResult);

    void appraisalPressed(ScanResultObject scanResult);

    void editStatsPressed(ScanResultObject scanResult);

    void ShowAllIVPressed(ScanResultObject scanResult);

    void movesetPressed(ScanResultObject scanResult);

    void calculatorPressed(ScanResultObject scanResult);

    void alignArcPressed(ScanResultObject scanResult);

    void pokedexPressed(ScanResultObject scanResult);

    void IVStatsClosed(ScanResultObject scanResult);

    void pvpIvInfoPressed(int league);

    void pvpIvPressed(ScanResultObject scanResult, PvPCalcFullResult pvpFullResult, int league);
}
