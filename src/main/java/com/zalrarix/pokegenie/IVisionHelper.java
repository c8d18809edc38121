/*
 * Runs a repeating screen-capture loop that decides when the current frame is worth scanning, runs
 * OCR on it, and shows the outcome in the overlay view. A Handler re-posts the ScreenScan
 * runnable, which calls processVideoLoop and then reschedules itself using whatever cooldown that
 * pass set. Each pass samples small regions of the latest frame: an appraisal strip, the HP
 * bar/arc area and the move area. scanImage and processScan run the full OCR and decide whether to
 * rescan, discard or accept the result. An accepted result with an unsure CP or missing arc puts
 * the loop into a retry mode, where retryCP and retryArc re-read only those regions on later
 * frames until they settle; timestamps, counters and the pauseScan flag carry state between these
 * callbacks.
 */
package com.zalrarix.pokegenie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.zalrarix.pokegenie.data.CGRect;
import com.zalrarix.pokegenie.data.CGSize;
import com.zalrarix.pokegenie.data.CPConfInd;
import com.zalrarix.pokegenie.data.CPConfObject;
import com.zalrarix.pokegenie.data.CPCropObject;
import com.zalrarix.pokegenie.data.CPCropRetObject;
import com.zalrarix.pokegenie.data.HPBarScanObject;
import com.zalrarix.pokegenie.data.MoveRetInfo;
import com.zalrarix.pokegenie.data.ProcessScanResult;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;

public class IVisionHelper {
    /**
     * Millisecond delays: RETRYDELAY reschedules a scan whose screenshot came back null,
     * BASE_COOLDOWN is the default gap between loop passes, SCREENSHOT_COOLDOWN plus 50 is waited
     * after an appraisal screen disappears, and the refresh and touch cooldowns gate scanning
     * after a dismiss or a touch.
     */
    private static final int RETRYDELAY = 50;
    private static final int BASE_COOLDOWN = 150;
    private static final int SCREENSHOT_COOLDOWN = 450;
    private static final int SCREENSHOT_REFRESH_COOLDOWN = 800;
    private static final int TOUCH_OFFSET_TIME = 400;
    private static final int SCANRETRIES = 5;

    private ScreenGrabber screenGrabber;
    private ScanConfig scanConfig;
    private PokeGenieSettings settings;
    private boolean autoAppraisalDone = false;

    /**
     * Delay in ms before the next loop pass. Methods lower or raise it during a pass, and
     * ScreenScan restores BASE_COOLDOWN right after scheduling, so each override lasts for exactly
     * one pass.
     */
    int cooldown;
    private int screenHeight = 0;

    /**
     * Most recent full OCR result. The retry methods and the appraisal merge in scanImage modify
     * this object in place rather than replacing it.
     */
    ScanResultObject lastScanResult;
    /**
     * Result of the appraisal-only OCR (mode 2), held until the other half of the appraisal scan
     * finishes and the two are merged.
     */
    ScanResultObject lastAppraisalScan;
    /**
     * Cached HP-bar crop geometry. resetConfig nulls both fields so that they are rebuilt from the
     * current edges on the next use.
     */
    HPBarScanObject hpbarRectObject = null;
    CGRect hpBarRect = null;

    /**
     * Timestamps in ms, where -1 means unset. lastTouchTimeEff is also bumped when an appraisal
     * screen appears, and it drives the appraisal fallbacks in processVideoLoop.
     */
    long lastFoundTime = -1;
    long lastTouchTime = -1;
    long lastDismissTime = -1;
    long lastAppraisalTime = -1;
    long lastTouchTimeEff = -1;
    long unpauseTime = -1;

    /**
     * Counts consecutive non-appraisal scans dropped for lacking both a candy name and dust; after
     * two such drops, the third scan is processed anyway.
     */
    int skipScan = 0;
    int skipScan2 = 0;
    /**
     * Number of edge-detection attempts made while no scan has been accepted, capped at 20 by
     * processVideoLoop.
     */
    int detectEdgeCount = 0;
    boolean justScanned = false;
    /**
     * Level from 0 to 2, raised by long runs of frames without an arc or by repeated failed scans.
     * Higher levels switch off the appraisal fallbacks that force a scan.
     */
    int standBy = 0;
    boolean scanning = false;
    boolean trialEnded = false;

    Context context;
    Pokefly pokefly;
    ProcessScanResult processResult;
    /**
     * Full rescans already spent on the current screen; processScan allows one for multiple
     * errors, and up to three for appraisal scans.
     */
    int retryScanNum = 0;
    int apprDetectCount = 0;
    boolean lastScanMethodAppr;
    int lastColorShift = 0;
    /**
     * Set to 1 after a duplicate result has been dropped once, so that the next identical result
     * is accepted instead of being dropped again.
     */
    int sameScanNum = 0;
    int failedCount = 0;
    /**
     * Trial counters: numScanned counts accepted scans, and checkTrialEnded compares it with
     * maxScan.
     */
    int maxScan = 0;
    int numScanned = 0;
    Handler trialEndHandler = null;

    ScanResultObject compareScanResult;
    /**
     * CP readings gathered across rescans and CP retries; determineCP votes over them, and the
     * list is cleared once a scan is settled or fails.
     */
    public ArrayList<CPConfObject> possibleCPs;
    /**
     * State of each half of a two-part appraisal scan: 0 means idle, 1 means requested and 2 means
     * finished. The merge happens only when both halves are 2.
     */
    int appraisalStatus1 = 0;
    int appraisalStatus2 = 0;

    /**
     * Set by the first accepted scan; until then each pass resets the crop cache and keeps
     * retrying edge detection.
     */
    boolean scanFound = false;
    public boolean pauseScan = false;

    boolean broadcastSessionFinished;
    int candyShift;
    double lastWaitForCpTime;
    boolean levelResynced;
    int loopCount;
    int movesetFoundNum;
    int movesetScanCount;
    int prevMovesetFoundNum;
    boolean waitingForPayload;

    Handler handler = new Handler();
    ScreenScan screenScanner = new ScreenScan();

    /**
     * Runs one loop pass and then schedules the next. The order matters: the pass can change
     * cooldown before runScan reads it, and the reset afterwards makes BASE_COOLDOWN the default
     * for the following pass.
     */
    private class ScreenScan implements Runnable {
        @Override
        public void run() {
            processVideoLoop();
            runScan(cooldown);
            cooldown = BASE_COOLDOWN;
        }
    }

    /**
     * One pass of the scan loop. It bails out early when there is no frame, the loop is paused or
     * the trial has ended, no edges are known yet, or the overlay is fully shown. Otherwise it
     * either continues pending CP/arc retries or checks whether the HP arc is stable enough to
     * trigger a scan. It then updates the backoff counters.
     */
    void processVideoLoop() {
        long currentTime = System.currentTimeMillis();

        // A change in screen height invalidates the cached HP-bar rectangle, which was computed
        // from the old size.
        if(scanConfig.heightChanged) {
            resetConfig();
            scanConfig.heightChanged = false;
        }

        // Until a scan is accepted, edge detection is retried with backoff. Attempts 0 to 2 wait
        // 2000 ms; attempts 3, 4 and 5 wait 4000, 6000 and 8000 ms; later attempts wait 10000 ms,
        // up to 20 attempts in total.
        if(!scanFound && detectEdgeCount < 20) {
            resetConfig();
            int offset = 2000;
            if(detectEdgeCount > 5) {
                offset = 10000;
            } else if(detectEdgeCount > 4) {
                offset = 8000;
            } else if(detectEdgeCount > 3) {
                offset = 6000;
            } else if(detectEdgeCount > 2) {
                offset = 4000;
            }
            if((currentTime - pokefly.lastDetectEdgeTime) > offset) {
                pokefly.detectEdges();
                detectEdgeCount++;
            }
        }

        if (!screenGrabber.imageReady) {
            return;
        }

        if(pauseScan || trialEnded) {
            return;
        }

        if(scanConfig.edges == null) {
            return;
        }

        // While the overlay is fully opaque and no retry is pending, the overlay covers the game
        // screen, so the pass does nothing.
        if(pokefly.ivisionView != null && pokefly.ivisionView.layout.getVisibility() == View.VISIBLE && pokefly.ivisionView.layout.getAlpha() >= 1.0f
                && !needToRetryCP && !needToRetryArc) {
            return;
        }

        // No image is held before this point. From here on, every return path closes the image
        // before leaving.
        Image image = screenGrabber.retriveLatestImage();
        if(image == null) {
            return;
        }

        // Retry mode: CP and arc are re-read from this frame only while the overlay is visible.
        // Hiding the overlay abandons both retries.
        if(needToRetryCP || needToRetryArc) {
            if(pokefly.ivisionView != null && pokefly.ivisionView.layout.getVisibility() == View.VISIBLE) {

                boolean retriedCP = true;
                boolean retriedArc = true;

                if(needToRetryCP) {
                    retriedCP = retryCP(image);
                }

                if(needToRetryArc) {
                    retriedArc = retryArc(image);
                }

                // Both retries report true only once they have settled. The corrected
                // lastScanResult is then processed again, IV stats and max CP are recomputed, and
                // the view is refreshed.
                if(retriedCP && retriedArc) {
                    ProcessScanResult result = pokefly.processScanResult(lastScanResult, true, true);
                    lastScanResult = result.scan;
                    lastScanResult.updateIVStats();
                    lastScanResult.calculateMaxCP();
                    // The result is saved only when an IV combination was found and the result is
                    // not flagged new.
                    if (!result.ivCombNotFound() && !lastScanResult.isNew) {
                        DATA_M.getM().saveScanResultToFile(lastScanResult);
                    }
                    processResult = result;
                    // A leveled-up result hides the overlay instead of showing updated values.
                    if(!result.leveledup) {
                        pokefly.updateIVisionView(lastScanResult, result, false);
                        pokefly.setIVisionVisible();
                    } else {
                        if (pokefly.ivisionView != null) {
                            pokefly.ivisionView.layout.setVisibility(View.GONE);
                        }
                    }
                    cooldown = 300;
                    needToRetryCP = false;
                    needToRetryArc = false;
                }
            } else {
                needToRetryCP = false;
                needToRetryArc = false;
            }
            image.close();
            return;
        }

        boolean appr = false;
        boolean apprGone = false;
        boolean apprAppeared = false;

        // A 1x20 strip near the right edge counts as an appraisal screen only if every pixel is
        // near white. Comparing with prevAppr marks the passes where the appraisal appears or
        // disappears.
        CGRect appCheckRect = cropRectForAppCheck();
        int[] appCheckBuffer = screenGrabber.grabScreenSection(appCheckRect, image);
        if(appCheckBuffer != null) {
            appr = checkAppraisal(appCheckBuffer, appCheckRect.width, appCheckRect.height);
            if (prevAppr && !appr) {
                apprGone = true;
            }
            if (!prevAppr && appr) {
                apprAppeared = true;
            }
            prevAppr = appr;
        }

        // When the appraisal screen has just gone away, the frame is skipped and the next pass
        // waits 500 ms.
        if(apprGone) {
            cooldown = SCREENSHOT_COOLDOWN + 50;
            image.close();
            return;
        }

        // An appraisal that appears counts as a touch, which restarts the 600, 900 and 4000 ms
        // timers used by the fallbacks below.
        if(apprAppeared) {
            lastTouchTimeEff = System.currentTimeMillis();
        }

        CGRect arcCheckRect = cropRectForHP();
        int[] arcbuffer = screenGrabber.grabScreenSection(arcCheckRect, image);
        if(arcbuffer != null) {
            ArcShiftRetObject object = hpBarCheck1(arcbuffer, appr);

            // After an appraisal background is seen, frames without the appraisal strip are
            // ignored for 1500 ms.
            if(object.isAppraisalBackground) {
                lastAppraisalTime = currentTime;
            }

            if((currentTime - lastAppraisalTime) < 1500 && !appr) {
                image.close();
                return;
            }

            // With no arc found on an appraisal screen, a scan with zero shift is forced in three
            // cases. The first is standBy 0 and more than 4000 ms since the last effective touch.
            // The second is standBy at most 1, more than 900 ms, and a lucky marker. The third is
            // standBy at most 1, more than 600 ms, and a detected CP shift.
            if(!object.arcFound) {
                if(appr) {
                    if(standBy == 0 && (currentTime - lastTouchTimeEff) > 4000) {
                        object.arcFound = true;
                        object.horzShiftPercentage = 0;
                    } else if(standBy <= 1 && (currentTime - lastTouchTimeEff) > (600+300) && object.luckyPokemon) {
                        object.arcFound = true;
                        object.horzShiftPercentage = 0;
                    } else if(standBy <= 1 && (currentTime - lastTouchTimeEff) > 600) {
                        if(detectCPShift(image)){
                            object.arcFound = true;
                            object.horzShiftPercentage = 0;
                        }
                    }
                } else if(object.isWhiteBackground && lastScanResult != null && !lastScanResult.hasMoveset()) {
                    CGRect moveCropRect = cropRectForMoveCheck();
                    int yMargin = moveCropRect.y;
                    int[] moveBuffer = screenGrabber.grabScreenSection(moveCropRect, image);
                    if(moveBuffer != null) {
                        ArrayList<MoveRetInfo> moveRetInfos = OcrHelper.detectMovesetPosistion(moveBuffer, moveCropRect.width, moveCropRect.height, 2);
                        if(moveRetInfos.size() > 0) {
                            ArrayList<CGRect> moveImageCropRects = getMoveImageCropRect(moveRetInfos, yMargin);
                            String quickMoveType = moveRetInfos.get(0).moveType;
                            ArrayList<int[]> moveImages = screenGrabber.grabScreenSections(moveImageCropRects, image);
                            if(moveImages != null) {
                                Bitmap move1Image = null;
                                Bitmap move2Image = null;
                                Bitmap move3Image = null;
                                // Crops are mapped in order to move1 to move3. Crops beyond the
                                // third are ignored, and missing crops leave their bitmap null.
                                for(int m = 0; m < moveImages.size(); m++) {
                                    int[] moveBuffer2 = moveImages.get(m);
                                    CGRect rect = moveImageCropRects.get(m);
                                    Bitmap moveImage = bufferToBitmap(moveBuffer2, rect.width, rect.height);
                                    if (m == 0) {
                                        move1Image = moveImage;
                                    } else if (m == 1) {
                                        move2Image = moveImage;
                                    } else if (m == 2) {
                                        move3Image = moveImage;
                                    }
                                }
                                pokefly.ocrMovesOnly(lastScanResult, move1Image, move2Image, move3Image);
                                MoveTypeScanResult moveTypeResult = new MoveTypeScanResult();
                                moveTypeResult.quickMoveType = quickMoveType;
                                lastScanResult.moveTypeResult = moveTypeResult;
                                lastScanResult.setPokemonMovesFromPossibleMoves();
                                DATA_M.getM().saveScanResultToFile(lastScanResult);
                                pokefly.updateIVisionView(lastScanResult, null, true);
                                pokefly.setIVisionVisible();
                                image.close();
                                return;
                            }
                        }
                    }
                }
            }

            // The shift fraction is scaled to a percentage, and a scan fires only when it is below
            // arcShiftDelta. The limit is 1.2, tightened to 0.6 within 900 ms of the first
            // qualifying frame. Example: a fraction of 0.0115 becomes 1.15, which also sets
            // canScan, passes a limit of 1.2, but fails a limit of 0.6.
            if(object.arcFound) {
                double arc = object.horzShiftPercentage;
                double arcShiftDelta = 1.2;
                arc *= 100;
                boolean canScan = false;
                if(!needToRetryCP && !needToRetryArc) {
                    if ((currentTime - lastDismissTime) > SCREENSHOT_REFRESH_COOLDOWN) {
                        canScan = true;
                    }
                }

                if(arc > 1.1 || apprAppeared) {
                    canScan = true;
                    justScanned = false;
                }

                boolean canScan2 = false;
                // canScan2 allows a scan more than 400 ms after a touch, independent of the
                // dismiss cooldown.
                if(lastTouchTime > 0 && !needToRetryCP && !needToRetryArc) {
                    if ((currentTime - lastTouchTime) > TOUCH_OFFSET_TIME) {
                        canScan2 = true;
                    }
                }

                // An overlay that has never been dismissed puts no cooldown on scanning.
                if(lastDismissTime == -1) {
                    canScan = true;
                }

                if(canScan || canScan2) {
                    // lastFoundTime marks the start of a qualifying run and is cleared after a
                    // scan. While the arc stays above the limit it keeps its value, so the tighter
                    // 0.6 limit lapses after 900 ms.
                    if (lastFoundTime == -1) {
                        lastFoundTime = currentTime;
                    }

                    if (lastFoundTime != -1 && (currentTime - lastFoundTime) < TOUCH_OFFSET_TIME+500) {
                        arcShiftDelta = 0.6;
                    }

                    if (arc < arcShiftDelta) {
                        if (checkTrialEnded()) {
                            image.close();
                            return;
                        }
                        lastColorShift = object.colorShift;
                        // Mode 2 is used when the appraisal has just appeared, mode 1 when an
                        // appraisal is showing, and mode 0 otherwise. The image is closed right
                        // after this call, so only the immediate scan path can use it.
                        scanImageWithDelay(image, apprAppeared ? 2 : (appr ? 1 : 0), currentTime);
                        lastFoundTime = -1;
                        lastTouchTime = -1;
                    }
                }
            } else {
                // Frames without an arc accumulate here; processScan resets the count to 0 on
                // success. From 3 misses on, justScanned is cleared.
                notFoundCount++;
                if(notFoundCount >= 3) {
                    justScanned = false;
                }
            }

            // At exactly 18 misses the IV button is shown. From 75, 150 and 300 misses the pass
            // interval grows to 400, 800 and 1600 ms.
            if (notFoundCount == 18) {
                pokefly.showIvButton(true);
                scanning = false;
            } else if (notFoundCount >= 300) {
                cooldown = 1600;
            } else if (notFoundCount >= 150) {
                cooldown = 800;
            } else if (notFoundCount >= 75) {
                cooldown = 400;
            }

            if (notFoundCount >= 20 && !scanning){
                pokefly.showIvButton(false);
            }

            // standBy is 2 above 70 misses and 1 from 41 to 70. At 40 or fewer misses it drops to
            // 0 only if failedCount is at most 3; otherwise it keeps the level that processScan
            // set.
            if(notFoundCount > 70) {
                standBy = 2;
            } else if(notFoundCount > 40) {
                standBy = 1;
            } else if(notFoundCount <= 40 && failedCount <= 3) {
                standBy = 0;
            }
        }
        image.close();
    }

    /**
     * Pokefly serves as the Context. lastTouchTimeEff starts at now so that the 4000 ms appraisal
     * fallback cannot fire on the first passes, and the first loop pass runs after 1500 ms.
     */
    public IVisionHelper(ScreenGrabber screenGrabber, OcrHelper ocrHelper, Pokefly pokefly, ScanConfig scanConfig) {
        this.context = pokefly;
        this.pokefly = pokefly;
        this.screenGrabber = screenGrabber;
        this.scanConfig = scanConfig;
        possibleCPs = new ArrayList<>();
        settings = PokeGenieSettings.getInstance(context);
        cooldown = BASE_COOLDOWN;
        lastTouchTimeEff = System.currentTimeMillis();
        resetNumScans();
        runScan(1500);
    }

    int notFoundCount = 0;
    /**
     * Appraisal-strip state from the previous pass, used to detect when the appraisal appears or
     * disappears.
     */
    boolean prevAppr = false;
    /**
     * Set by processScan when the accepted result needs its CP or arc re-read; processVideoLoop
     * then switches to retry mode.
     */
    boolean needToRetryCP = false;
    boolean needToRetryArc = false;

    /**
     * Attempt counters that bound retryArc to 5 extra passes and retryCP to 7; each is reset when
     * its retry settles.
     */
    int retryArcCount = 0;
    int retryCPCount = 0;

    /**
     * Logs each OCR character with its confidence under the pgTest tag.
     */
    public void printCP(CPConfObject cpConfObject) {
        for(CPConfInd ci : cpConfObject.CPArray) {
            Log.v("pgTest", String.format("%s: conf: %.1f", ci.character, ci.confidence));
        }
    }

    /**
     * Boyer–Moore vote over the digit counts of the readings. The surviving candidate is returned
     * when its final count is positive, without a second counting pass, and -1 otherwise.
     * Examples: sizes 3,3,4 give 3; sizes 3,4 cancel out and give -1; sizes 3,4,4 give 4.
     */
    public int findMajorityCount(ArrayList<CPConfObject> CPArrayObject) {
        int major = 0;
        int count = 0;
        for(CPConfObject o : CPArrayObject) {
            int num = o.CPArray.size();
            if(count == 0) {
                count++;
                major = num;
            } else {
                if(major == num) {
                    count++;
                } else {
                    count--;
                }
            }
        }

        if(count > 0) {
            return major;
        }

        return -1;
    }

    /**
     * True only for a non-null reading in which every character has confidence of at least 65. A
     * reading with no characters also passes.
     */
    public boolean isConfidentInCP(CPConfObject cpConfObject) {
        if(cpConfObject != null) {
            for(CPConfInd ci : cpConfObject.CPArray) {
                if(ci.confidence < 65) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps readings of at most four characters and takes their majority length. For each position
     * it picks the character with the highest confidence across readings of that length. Example:
     * "123" with confidences 80,60,90 and "128" with 70,85,50 give 1, 2 and 3, so the result is
     * 123. Returns 0 when nothing qualifies or when any position's best confidence is below 55.
     */
    int determineCP() {
        ArrayList<CPConfObject> CPArrayObjects = new ArrayList<>();
        for(CPConfObject CPArray : possibleCPs) {
            if(CPArray.CPArray.size() <= 4) {
                CPArrayObjects.add(CPArray);
            }
        }
        ArrayList<CPConfInd> bestCP = new ArrayList<>();
        if(CPArrayObjects.size() > 0) {
            int size = findMajorityCount(CPArrayObjects);
            if(size > 0) {
                ArrayList<CPConfObject> CPArrayObjectsSel = new ArrayList<>();
                for(CPConfObject CPArray : CPArrayObjects) {
                    if(CPArray.CPArray.size() == size) {
                        CPArrayObjectsSel.add(CPArray);
                    }
                }
                for(int i = 0; i < size; i++) {
                    CPConfInd bestItem = null;
                    for(CPConfObject c : CPArrayObjectsSel) {
                        CPConfInd d = c.CPArray.get(i);
                        if(bestItem == null || d.confidence > bestItem.confidence) {
                            bestItem = d;
                        }
                    }
                    if(bestItem.confidence < 55) {
                        return 0;
                    }
                    bestCP.add(bestItem);
                }

                StringBuffer strBuf = new StringBuffer();
                for(CPConfInd ci : bestCP) {
                    strBuf.append(ci.character);
                }
                String cpString = strBuf.toString();
                return GFun.stringToInt(cpString);
            }
        }
        return 0;
    }

    Bitmap bufferToBitmap(int[] buffer, int w, int h) {
        return OcrHelper.bufferToBitmap(buffer, w, h);
    }

    /**
     * Scales the move crop rectangles with the current aspect adjustment from calcAspectAdjust.
     */
    ArrayList<CGRect> getMoveImageCropRect(ArrayList<MoveRetInfo> moveRetInfos, int yMargin) {
        return OcrHelper.getMoveImageCropRect(moveRetInfos, yMargin, calcAspectAdjust());
    }

    /**
     * Builds the HP-bar geometry on first use and matches the HP bar directly in the sampled
     * buffer. arcShift is always returned as 0; affectColor receives the current appraisal flag.
     */
    public ArcShiftRetObject hpBarCheck1(int[] buffer, boolean affectColor) {
        if(hpbarRectObject == null) {
            generatehpBarRectObj();
        }
        ArcShiftRetObject retObj1 = OcrHelper.findHPBarMatchDirect(buffer, hpbarRectObject, affectColor);
        retObj1.arcShift = 0;
        return retObj1;
    }

    public void movesetCheck(int[] buffer, boolean needImage) {

    }

    /**
     * Returns false at the first pixel with any channel at or below 251, so true means every pixel
     * has all channels at 252 or higher. A zero-sized strip returns true.
     */
    public boolean checkAppraisal(int[] buffer, int w, int h) {
        int byteIndex = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int p = buffer[byteIndex];
                int r = Color.red(p);
                int g = Color.green(p);
                int b = Color.blue(p);

                if(r <= 251 || g <= 251 || b <= 251) {
                    return false;
                }
                byteIndex++;
            }
        }
        return true;
    }

    /**
     * Pauses the loop and hides the toast and IV button before capturing. An appraisal schedules
     * two scans: mode 1 (full OCR) after delay0, which is 50 ms or 80 ms if the button was
     * visible, and mode 2 (appraisal-only) after delay1, which is 400 ms for mode 1 or 50 ms for
     * mode 2 but never earlier than delay0. Example: mode 2 with the button visible gives 80 and
     * 80 ms.
     */
    void scanImageWithDelay(Image image, int mode, long currentTime) {
        pauseScan = true;

        pokefly.removeActiveToast();

        scanning = true;
        boolean ivButtonNotShown = pokefly.ivButtonIsHidden();
        if(!ivButtonNotShown) {
            pokefly.hideIvButton();
        }

        numRetry = 0;
        int delay0 = 50;

        final  boolean isAppr = (mode != 0);
        if (mode != 0) {
            appraisalStatus1 = 0;
            appraisalStatus2 = 0;
            lastAppraisalScan = null;
            delay0 = 50;
            if (!ivButtonNotShown) {
                delay0 += 30;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanImage(null, 1, isAppr, currentTime);
                }
            }, delay0);

            int delay1 = 50;
            if (mode == 1) {
                delay1 = 400;
            }
            delay1 = Math.max(delay1, delay0);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanImage(null, 2, isAppr, currentTime);
                }
            }, delay1);

            cooldown = 500;

        } else if (!ivButtonNotShown) {
            // Delayed scans pass a null image to grabScreen instead of the frame, because the
            // caller closes that frame as soon as this method returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanImage(null, 0, isAppr, currentTime);
                }
            }, 80);
        } else {
            scanImage(image, 0, isAppr, currentTime);
        }
    }

    /**
     * Schedules a scan for later with a null image; used for null-screenshot retries and for full
     * rescans from processScan.
     */
    void scanImageAfter(int delay, int mode, boolean isAppraisal, long currentTime) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanImage(null, mode, isAppraisal, currentTime);
            }
        }, delay);
    }

    /**
     * Retries spent after grabScreen returned null. scanImageWithDelay resets it, and at most 3
     * retries are scheduled.
     */
    int numRetry = 0;

    /**
     * Mode 0 is a full scan and clears the appraisal state. Modes 1 and 2 first mark their half as
     * requested and then, after OCR, as finished. Whichever half finishes second copies the
     * appraisal IVs into lastScanResult and runs processScan, so the merge does not depend on
     * which half ran first. Returns true only when processScan accepted a result.
     */
    boolean scanImage(Image image, int mode, boolean isAppraisal, long currentTime) {
        if(mode == 0) {
            appraisalStatus1 = 0;
            appraisalStatus2 = 0;
            lastAppraisalScan = null;
        } else if(mode == 1) {
            appraisalStatus1 = 1;
        } else if(mode == 2) {
            appraisalStatus2 = 1;
        }

        Bitmap largeImage = screenGrabber.grabScreen(pokefly.getScreenDisplayHeight(), image);
        ScanResultObject result = null;
        ScanResultObject resultAppr = null;
        boolean retVal = false;
        if(largeImage != null) {
            if(mode == 0 || mode == 1) {
                int ocrMode = mode == 0 ? -1 : 1;
                result = pokefly.ocrImage(largeImage, ocrMode);
                // A mode 0 scan that OCR recognises as a new appraisal is turned into mode 1, and
                // the appraisal-only half is scheduled 60 ms later.
                if(mode == 0 && !isAppraisal && result.scannedAsAppraisal && result.isNew) {
                    appraisalStatus1 = 1;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanImage(null, 2, isAppraisal, currentTime);
                        }
                    }, 60);
                    mode = 1;
                }
                skipScan2 = 0;
                lastScanResult = result;
                resultAppr = mode == 1 ? lastAppraisalScan : null;
            }  else if(mode == 2) {
                result = null;
                resultAppr = lastAppraisalScan = pokefly.ocrImageAppraisalOnly(largeImage);
            }
            if (mode == 0) {
                retVal = processScan(result, isAppraisal, currentTime);
            } else {
                if(mode == 1) {
                    if(appraisalStatus1 == 1) {
                        appraisalStatus1 = 2;
                    }
                } else if(mode == 2) {
                    if(appraisalStatus2 == 1) {
                        appraisalStatus2 = 2;
                    }
                }
            }

            // The appraisal IVs are copied only when all three are non-negative. The name is then
            // recomputed from the merged result before it is processed.
            if((mode == 1 || mode == 2) && appraisalStatus1 == 2 && appraisalStatus2 == 2) {
                if(lastScanResult != null && resultAppr != null) {
                    if(resultAppr.scannedAtkIV >= 0 && resultAppr.scannedDefIV >= 0 && resultAppr.scannedStaIV >= 0) {
                        lastScanResult.scannedAtkIV = resultAppr.scannedAtkIV;
                        lastScanResult.scannedDefIV = resultAppr.scannedDefIV;
                        lastScanResult.scannedStaIV = resultAppr.scannedStaIV;
                    }

                    OcrHelper ocrHelper = pokefly.getOcrHelper();
                    ocrHelper.currentScanResult = lastScanResult;
                    ocrHelper.determinePokemonNameAppraisal();
                    result = lastScanResult;
                    retVal = processScan(result, isAppraisal, currentTime);
                    lastAppraisalScan = null;
                }
                OcrHelper ocrHelper = pokefly.getOcrHelper();
                ocrHelper.clearImages();
            }
        } else {
            if(numRetry < 3) {
                Log.v("pgTest", "bitmap null retry");
                numRetry++;
                scanImageAfter(RETRYDELAY, mode, isAppraisal, currentTime);
            }
        }

        if(largeImage != null) {
            largeImage.recycle();
        }
        // Both flags are cleared on every path, including when a retry has just been scheduled.
        scanning = false;
        pauseScan = false;
        return retVal;
    }

    /**
     * Cancels the pending trial-end timer, then dismisses the overlay and stops the feature.
     */
    public void removeTrialEnd() {
        if(trialEndHandler != null) {
            trialEndHandler.removeCallbacksAndMessages(null);
            trialEndHandler = null;
        }
        pokefly.dismissIVisionViewAnimated();
        pokefly.stopIVision();
    }

    /**
     * Turns a raw OCR result into an accepted scan or schedules another attempt. Leveled-up,
     * dropped, rescheduled and failed results return false; an accepted result updates the arc
     * pointer, the overlay and the trial counters, and returns true.
     */
    boolean processScan(ScanResultObject result, boolean isAppraisal, long currentTime) {
        ProcessScanResult scanResult = pokefly.processScanResult(result, true, false);
        result = scanResult.scan;
        lastScanResult = result;

        if(scanResult.leveledup) {
            return false;
        }

        // Up to two consecutive non-appraisal scans with neither a candy name nor dust are
        // discarded with a 300 ms cooldown; the third is processed.
        if (!isAppraisal && !result.candyNameDetected && result.noDust && skipScan < 2) {
            skipScan++;
            cooldown = 300;
            pauseScan = false;
            return false;
        }
        skipScan = 0;
        processResult = scanResult;

        // errorCount counts CP, HP and dust errors, plus one name error. The name counts as valid
        // if either the candy name or the appraisal name resolves through getPokemonByName.
        int errorCount = 0;
        if (scanResult.cpError) errorCount++;
        if (scanResult.hpError) errorCount++;
        if (scanResult.dustError) errorCount++;

        boolean nameValid = false;
        if(!scanResult.nameError) {
            nameValid = true;
        }

        if (!nameValid && DATA_M.getM().getPokemonByName(result.scannedCandyName) != null) {
            nameValid = true;
        }

        if (!nameValid && DATA_M.getM().getPokemonByName(result.scannedAppPokeName) != null) {
            nameValid = true;
        }

        if (!nameValid) {
            errorCount++;
        }

        // Two or more errors on the first attempt trigger one full rescan after 300 ms.
        if(retryScanNum < 1 && errorCount > 1) {
            retryScanNum++;
            appraisalStatus1 = 0;
            appraisalStatus2 = 0;
            scanImageAfter(300, 0, isAppraisal, currentTime);
            return false;
        }

        boolean cpRetry = false;
        boolean retry = false;

        // When no IV combination fits, the first attempt always rescans. If dust and HP are clean,
        // the CP reading is stored and a CP retry is flagged instead of a rescan. Appraisal scans
        // with any error and no CP retry get up to three rescans.
        if(scanResult.ivCombNotFound()) {
            if (retryScanNum < 1) {
                retry = true;
            } else if (!scanResult.cpError && result.cpConfidence == 0 && isConfidentInCP(lastScanResult.cpConfObject)) {
                // CP reading is trusted, no CP retry needed
            } else if (!scanResult.dustError && !scanResult.hpError) {
                if(result.cpConfObject != null) {
                    possibleCPs.add(result.cpConfObject);
                }
                cpRetry = true;
            }

            if(!cpRetry && retryScanNum < 3 && isAppraisal && errorCount >= 1) {
                retry = true;
            }

            if(retry) {
                retryScanNum++;
                appraisalStatus1 = 0;
                appraisalStatus2 = 0;
                scanImageAfter(300, 0, isAppraisal, currentTime);
                return false;
            }
        }

        // A result where everything failed resets the CP list and rescan counter. After more than
        // 3 failures standBy rises to 1, and after more than 5 to 2.
        if(scanResult.allError) {
            possibleCPs.clear();
            retryScanNum = 0;
            pauseScan = false;
            failedCount++;
            if(failedCount > 5) {
                standBy = 2;
            } else if(failedCount > 3) {
                standBy = 1;
            }

            return false; //Nothing found
        }

        // Within 4000 ms of a dismiss, a result identical to the previous one by the same scan
        // method is dropped once. The next identical result then passes, and the counter is reset.
        if(sameScanNum == 0 && compareScanResult != null && (System.currentTimeMillis() - lastDismissTime) < 4000
                && result.iVisionCheckSameScan(compareScanResult) && lastScanMethodAppr == result.scannedAsAppraisal) {
            sameScanNum++;
            return false;
        } else {
            lastScanMethodAppr = result.scannedAsAppraisal;
            compareScanResult = result;
            sameScanNum = 0;
        }
        // These flags put processVideoLoop into retry mode; a pending arc retry sets responce to 1
        // on the result passed to the view.
        needToRetryCP = cpRetry;
        needToRetryArc = !result.arcDetected();

        scanResult.retryCP = needToRetryCP;
        scanResult.retryArc = needToRetryArc;

        if(scanResult.retryArc) {
            scanResult.responce = 1;
        }

        possibleCPs.clear();

        // Only scans with a valid IV combination count toward the trial, and the stored remaining
        // count is decremented and saved only while it is positive.
        if (!scanResult.ivCombNotFound()) {
            numScanned++;
            if(DATA_M.getM().ivisionNumScansLeft > 0) {
                DATA_M.getM().ivisionNumScansLeft--;
                DATA_M.getM().saveIVisionNumScans();
            }
        }

        pokefly.updateArcPointer(result);

        pokefly.updateIVisionView(result, scanResult, false);

        scanFound = true;
        failedCount = 0;
        pauseScan = false;
        pokefly.setIVisionVisible();
        notFoundCount = 0;
        if (needToRetryCP || needToRetryArc) {
            this.cooldown = 400;
        }
        retryScanNum = 0;
        scanning = false;
        return true;
    }

    /**
     * Touches are ignored during CP or arc retries. Otherwise they arm canScan2 400 ms later and
     * restart the appraisal fallback timers.
     */
    public void touchDetected() {
        if (!needToRetryCP && !needToRetryArc) {
            lastTouchTime = System.currentTimeMillis();
            lastTouchTimeEff = lastTouchTime;
        }
    }

    public void screenTouched(int yTouched) {
        screenHeight = yTouched;
    }

    /**
     * Only the loop pass queued on this handler is cancelled; scans already posted on their own
     * Handlers still run.
     */
    public void stop() {
        handler.removeCallbacks(screenScanner);
        pauseScan = true;
    }

    public void start() {
        runScan(200);
        pauseScan = false;
    }

    //Returns false while another CP retry is needed
    boolean retryCP(Image image) {
        //Check to see if CP is valid
        boolean cpValid = false;
        // The CP region is cropped from this frame. Crop statuses 1 to 6 are rejected; for a valid
        // crop, a non-zero status is passed to scanCP as its flag.
        CPConfObject cpConfObject = null;
        CGRect CPCheckRect = cropRectForCPSection();
        int[] CPCheckBuffer = screenGrabber.grabScreenSection(CPCheckRect, image);
        if(CPCheckBuffer != null) {
            Bitmap bitmap = bufferToBitmap(CPCheckBuffer, CPCheckRect.width, CPCheckRect.height);

            CPCropRetObject cpretobj = OcrHelper.cropCPImage(bitmap, false);
            if (!statusInvalid(cpretobj.status)) {
                Bitmap bitmapCrop = cpretobj.cpImage;
                if (bitmapCrop == null) {
                    bitmapCrop = bitmap;
                }
                OcrHelper ocrHelper = pokefly.getOcrHelper();
                ocrHelper.currentScanResult = lastScanResult;
                cpConfObject = ocrHelper.scanCP(bitmapCrop, cpretobj.status != 0);
                lastScanResult.setCP(cpConfObject.cp);
                possibleCPs.add(cpConfObject);
                cpValid = true;
            }
        }

        // A failed crop costs one attempt with a 300 ms cooldown; at most 3 attempts are spent
        // this way before the method goes on.
        if(!cpValid && retryCPCount < 3) {
            cooldown = 300;
            retryCPCount++;
            return false;
        }

        // A reading with zero recorded CP confidence and all characters at 65 or above ends the
        // retry at once. Otherwise readings keep being collected until the counter reaches 7,
        // which is also the total attempt limit.
        boolean confCPValid = true;
        if (lastScanResult.cpConfidence == 0 && isConfidentInCP(cpConfObject)) {
            confCPValid = false;
        }

        if(confCPValid && retryCPCount < 7) {
            cooldown = 300;
            retryCPCount++;
            return false;
        }

        needToRetryCP = false;

        // Without a confident reading, the majority vote over all collected readings replaces the
        // CP, unless it returns 0.
        if (confCPValid){
            int cp = determineCP();
            if(cp != 0) {
                lastScanResult.setCP(cp);
            }
        }

        OcrHelper ocrHelper = pokefly.getOcrHelper();
        ocrHelper.currentScanResult = lastScanResult;
        ocrHelper.determinePokemonNameGeneral();

        needToRetryCP = false;
        retryCPCount = 0;
        possibleCPs.clear();
        ocrHelper.clearImages();
        return true;
    }

    //Returns false while another arc retry is needed
    boolean retryArc(Image image) {
        // Each pass re-crops the arc, reads its angle using the trainer level and stores it on
        // lastScanResult. After 5 extra passes without an arc, the retry ends anyway.
        CGRect arcCheckRect = cropRectForArc();
        int[] arcCheckBuffer = screenGrabber.grabScreenSection(arcCheckRect, image);
        Bitmap bitmap = null;
        if(arcCheckBuffer != null) {
            bitmap = bufferToBitmap(arcCheckBuffer, arcCheckRect.width, arcCheckRect.height);
        }

        if(bitmap != null) {
            OcrHelper ocrHelper = pokefly.getOcrHelper();
            ocrHelper.currentScanResult = lastScanResult;
            float arc = ocrHelper.arcFromLocalImage(bitmap, DATA_M.getM().trainerLevel);
            lastScanResult.arcAngle = arc;
        }

        if(!lastScanResult.arcDetected() && retryArcCount < 5) {
            cooldown = 300;
            retryArcCount++;
            return false;
        }

        needToRetryArc = false;
        retryArcCount = 0;
        return true;
    }

    public void resetNumScans() {
        trialEnded = false;
        numScanned = 0;
        // Clamps the remaining scans to between 3 and 20: 0 left gives 3, 7 gives 7 and 50 gives
        // 20. Clearing scanFound and detectEdgeCount also restarts edge detection.
        maxScan = Math.max(3, Math.min(20, DATA_M.getM().ivisionNumScansLeft));
        scanFound = false;
        detectEdgeCount = 0;
    }

    boolean checkTrialEnded() {
        // Once numScanned reaches maxScan, and unless ads are disabled, the trial-ended overlay is
        // shown once and removed after 5000 ms. The method keeps returning true, which blocks
        // every later scan.
        if(!DATA_M.getM().disableAds && numScanned >= maxScan) {
            if(!trialEnded) {
                trialEnded = true;
                ProcessScanResult resp = new ProcessScanResult();
                resp.responce = 1;
                resp.trialEnded = true;
                pokefly.updateIVisionView(new ScanResultObject(), resp, false);
                pokefly.setIVisionVisible();
                pokefly.showIvButton(true);
                trialEndHandler = new Handler();

                trialEndHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeTrialEnd();
                    }
                }, 5000);
            }
            return true;
        }
        return false;
    }

    //Calculate iPhone screen aspect ratio shift factors
    public double[] calcAspectAdjust() {
        // The working area is the capture minus the left, right and bottom edges and the top crop.
        // If it is wider than 640:1136 by more than 0.002, xShift is half the extra width.
        // Example: 1080x1800 gives 1800*640/1136 = 1014.08, so xShift is 32.96 and imageWidth
        // 1014.08. Returns xShift, imageWidth, and imageWidth divided by REF_WIDTH.
        int cropWidth = screenGrabber.getCaptureWidth() - scanConfig.edges[0] - scanConfig.edges[1];
        int cropHeight = scanConfig.screenHeight - scanConfig.edges[2] - scanConfig.cropTop();

        double scaleFactor = 0.0;

        new CGSize(cropWidth, cropHeight);
        double iPhoneRatio = 640.0f / 1136;

        double cropRatio = (double) cropWidth / cropHeight;

        if ((cropRatio - iPhoneRatio) > 0.002) {
            scaleFactor = (cropWidth - (cropHeight * 640.0 / 1136.0)) / 2;
            if (scaleFactor < 0) {
                scaleFactor = 0;
            }
        }

        double xShift = scaleFactor;
        double imageWidth = cropWidth - (2 * scaleFactor);

        double xFactor = imageWidth / OcrHelper.REF_WIDTH;

        return new double[] {xShift, imageWidth, xFactor};
    }

    /**
     * The geometry is relative to the cropped area; cropRectForHP adds the left edge and top crop
     * to place it in capture coordinates.
     */
    private void generatehpBarRectObj() {
        int cropWidth = screenGrabber.getCaptureWidth() - scanConfig.edges[0] - scanConfig.edges[1];
        int cropHeight = scanConfig.screenHeight - scanConfig.edges[2] - scanConfig.cropTop();

        CGSize cgSize = new CGSize(cropWidth, cropHeight);

        hpbarRectObject = OcrHelper.cropRectForHPBar(cgSize);
    }

    /**
     * Removing before posting keeps at most one loop pass queued on this handler.
     */
    private void runScan(int delay) {
        handler.removeCallbacks(screenScanner);
        handler.postDelayed(screenScanner, delay);
    }

    public void resetConfig() {
        hpbarRectObject = null;
        hpBarRect = null;
    }

    /**
     * Crop statuses 1 to 6 are invalid; 0, negatives and 7 or higher are accepted.
     */
    public boolean statusInvalid(int status) {
        if(status >= 1 && status < 7) {
            return true;
        }
        return false;
    }

    /**
     * Returns null until edges and screen height are known. The crop-relative rectangle is shifted
     * by the left edge and the top crop into capture coordinates.
     */
    public CGRect cropRectForCPSection() {
        if(scanConfig.edges == null || scanConfig.screenHeight <= 0) {
            return null;
        }

        int cropWidth = screenGrabber.getCaptureWidth() - scanConfig.edges[0] - scanConfig.edges[1];
        int cropHeight = scanConfig.screenHeight - scanConfig.edges[2] - scanConfig.cropTop();

        CPCropObject cropObject = OcrHelper.getCropCPObjectImageSize(new CGSize(cropWidth, cropHeight), 0, false);
        return new CGRect(cropObject.cropRect.x + scanConfig.edges[0], cropObject.cropRect.y + scanConfig.cropTop(), cropObject.cropRect.width, cropObject.cropRect.height);
    }

    /**
     * A column 1 pixel wide and 20 tall, 2 pixels inside the right edge and 5 pixels below
     * edges[3] plus the status bar height.
     */
    public CGRect cropRectForAppCheck() {
        int width = screenGrabber.getCaptureWidth();
        return new CGRect(width-scanConfig.edges[1]-2, scanConfig.edges[3] + DATA_M.getM().statusBarHeight + 5, 1, 20);
    }

    /**
     * Computed once and cached until resetConfig clears it.
     */
    public CGRect cropRectForHP() {
        if(scanConfig.edges == null || scanConfig.screenHeight <= 0) {
            return null;
        }

        if(hpbarRectObject == null) {
            generatehpBarRectObj();
        }

        if(hpBarRect == null) {
            hpBarRect = new CGRect(hpbarRectObject.cropRect.x + scanConfig.edges[0], hpbarRectObject.cropRect.y + scanConfig.cropTop(), hpbarRectObject.cropRect.width, hpbarRectObject.cropRect.height);
        }

        return hpBarRect;
    }

    /**
     * Unlike the HP rectangle, this one is recomputed on every call.
     */
    public CGRect cropRectForArc() {
        if(scanConfig.edges == null || scanConfig.screenHeight <= 0) {
            return null;
        }
        int cropWidth = screenGrabber.getCaptureWidth() - scanConfig.edges[0] - scanConfig.edges[1];
        int cropHeight = scanConfig.screenHeight - scanConfig.edges[2] - scanConfig.cropTop();
        CGRect rect = OcrHelper.getArcCropRectFromFullImage(new CGSize(cropWidth, cropHeight), false);
        rect = new CGRect(rect.x + scanConfig.edges[0], rect.y + scanConfig.cropTop(), rect.width, rect.height);
        return rect;
    }

    /**
     * Reference sizes 350, 45 and 37 are scaled by xFactor and rounded. maxYPos is the cropped
     * height less edges[2] once more and 1. The result uses rectWidth as x, maxYPos minus
     * rectMargin as y, rectHeight as width and rectMargin as height. Example: xFactor 2, no shift,
     * maxYPos 1799 gives (90, 1099, 74, 700).
     */
    public CGRect cropRectForMoveCheck() {
        if(scanConfig.edges == null || scanConfig.screenHeight <= 0) {
            return null;
        }

        double[] aspectAdjust = calcAspectAdjust();

        double xShift = aspectAdjust[0];
        double imageWidth = aspectAdjust[1];
        double xFactor = aspectAdjust[2];

        int blackRegionRectY = 350;
        int movePosWidth = 45;

        int blackRegionWidth = 37;

        int rectWidth = (int)(movePosWidth * xFactor + 0.5);
        if(xShift > 0) {
            rectWidth += xShift;
        }

        int rectMargin = (int) (blackRegionRectY * xFactor + 0.5);
        int rectHeight = (int) (blackRegionWidth * xFactor + 0.5);

        int maxYPos = scanConfig.screenHeight - scanConfig.edges[2] - scanConfig.cropTop() - scanConfig.edges[2] - 1;
        // Keeps the top of the rectangle at least 10 pixels below y 0, measured from maxYPos.
        if(rectMargin > (maxYPos - 10)) {
            rectMargin = maxYPos - 10;
        }

        return new CGRect(rectWidth, maxYPos - rectMargin, rectHeight, rectMargin);
    }

    /**
     * Samples the CP region of the frame; used as the 600 ms appraisal fallback when no arc is
     * found. Returns false when no buffer could be grabbed.
     */
    boolean detectCPShift(Image image) {
        CGRect cgRect = cropRectForCPSection();

        int[] cpImage = screenGrabber.grabScreenSection(cgRect, image);
        if(cpImage != null) {
            return OcrHelper.detectCpShift(cpImage, cgRect.width, cgRect.height);
        }

        return false;
    }
}
