package com.zalrarix.pokegenie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.zalrarix.pokegenie.data.CGRect;
import com.zalrarix.pokegenie.data.CGSize;
import com.zalrarix.pokegenie.data.CPConfInd;
import com.zalrarix.pokegenie.data.CPConfObject;
import com.zalrarix.pokegenie.data.CPCropObject;
import com.zalrarix.pokegenie.data.CPCropRetObject;
import com.zalrarix.pokegenie.data.HPBarScanObject;
import com.zalrarix.pokegenie.data.MoveRetInfo;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The app's own reading of a Pokémon stats screen, on ARGB pixels.
 *
 * The stats screen is read in a 640x1136 reference layout. The game area (the frame without its
 * dark borders, see detectGameEdges) is scaled so that 640 units fill its width; when the area is
 * wider than 640:1136 the layout is centred (xShift) and scaled by the height instead. Reference
 * y runs from the top of the game area. Regions (x, y, width, height in reference units):
 * - CP strip (170, 40, 300, 80): "CP" and the digits, in a colour that stands out from the
 *   strip's background.
 * - Level arc: the upper half circle with centre (320, 420) and radius 240, angle 0 at the left
 *   end (80, 420), 90 at the top (320, 180), 180 at the right end (560, 420). Its marker is a
 *   pure white dot (radius 10 or more) on the arc; the arc line itself is not pure white.
 * - Species name (40, 520, 560, 70): the name, one line.
 * - HP bar (170, 612, 300, 10): a green bar (green channel at least 150 and 40 above red and
 *   blue), searched in (120, 600, 400, 32). A lucky Pokémon's page is gold there (the top left
 *   pixel of that region has hue 35-60, saturation 0.25 or more).
 * - HP text (120, 632, 400, 48): "current/max HP"; the number after '/' is read.
 * - Stardust (330, 900, 180, 50): the power-up stardust cost, digits only.
 * - The top right corner of the game area is not pure white on the stats screen; pure white
 *   there marks the appraisal screen (see IVisionHelper.checkAppraisal).
 * - Appraisal screen: the stats screen with three IV bars (attack, defense, HP) at (60, 980),
 *   (60, 1030) and (60, 1080), each 240 wide and 16 high, on a light background. The filled part
 *   is a saturated colour from the left, the rest grey: IV = round(15 * filled / 240).
 * Text is recognised against the default bold typeface: digits glyph by glyph, the species name
 * as a whole word against every species name.
 */
public class OcrHelper {
    public static final int REF_WIDTH = 640;

    static final int[] CP_REF = {170, 40, 300, 80};
    static final int[] ARC_REF = {60, 160, 520, 280};
    static final int ARC_CENTER_X = 320;
    static final int ARC_CENTER_Y = 420;
    static final int ARC_RADIUS = 240;
    static final int[] NAME_REF = {40, 520, 560, 70};
    static final int[] HPBAR_REF = {120, 600, 400, 32};
    static final int HPBAR_LEFT = 170;
    static final int HPBAR_WIDTH = 300;
    static final int[] HP_REF = {120, 632, 400, 48};
    static final int[] DUST_REF = {330, 900, 180, 50};
    static final int[] MOVES_NAME_REF = {100, 0, 420, 0};
    static final int[][] APPRAISAL_BAR_REF = {{60, 980, 240, 16}, {60, 1030, 240, 16}, {60, 1080, 240, 16}};

    private static final String DIGITS = "0123456789";
    private static final String CP_CHARS = "0123456789CP";
    private static final String HP_CHARS = "0123456789/HP";

    /** The scan the instance methods read and update; the caller sets it before each call. */
    public ScanResultObject currentScanResult;

    private final ArrayList<Bitmap> cachedImages = new ArrayList<>();

    private static final HashMap<String, Glyph> glyphTemplates = new HashMap<>();
    private static final HashMap<String, Glyph> wordTemplates = new HashMap<>();

    public OcrHelper() {
    }

    // ---------------------------------------------------------------------------------------------
    // Geometry

    /** {xShift, imageWidth, xFactor} of a game area, as IVisionHelper.calcAspectAdjust. */
    static double[] aspect(CGSize size) {
        double scaleFactor = 0.0;
        double refRatio = 640.0 / 1136;
        double cropRatio = (double) size.width / size.height;
        if ((cropRatio - refRatio) > 0.002) {
            scaleFactor = (size.width - (size.height * 640.0 / 1136.0)) / 2;
            if (scaleFactor < 0) {
                scaleFactor = 0;
            }
        }
        double imageWidth = size.width - 2 * scaleFactor;
        return new double[]{scaleFactor, imageWidth, imageWidth / REF_WIDTH};
    }

    /** A reference rect in game-area coordinates, clipped to the area. */
    static CGRect refRect(CGSize size, int[] ref) {
        double[] a = aspect(size);
        int x = (int) Math.round(a[0] + ref[0] * a[2]);
        int y = (int) Math.round(ref[1] * a[2]);
        int w = (int) Math.round(ref[2] * a[2]);
        int h = (int) Math.round(ref[3] * a[2]);
        x = Math.max(0, Math.min(x, size.width - 1));
        y = Math.max(0, Math.min(y, size.height - 1));
        w = Math.max(1, Math.min(w, size.width - x));
        h = Math.max(1, Math.min(h, size.height - y));
        return new CGRect(x, y, w, h);
    }

    public static CPCropObject getCropCPObjectImageSize(CGSize size, int shift, boolean alt) {
        CGRect r = refRect(size, CP_REF);
        r.y = Math.max(0, r.y + shift);
        return new CPCropObject(r);
    }

    public static HPBarScanObject cropRectForHPBar(CGSize size) {
        double[] a = aspect(size);
        HPBarScanObject o = new HPBarScanObject(refRect(size, HPBAR_REF));
        o.xFactor = a[2];
        o.xShift = a[0];
        o.barLeft = (int) Math.round((HPBAR_LEFT - HPBAR_REF[0]) * a[2]);
        o.barRight = (int) Math.round((HPBAR_LEFT - HPBAR_REF[0] + HPBAR_WIDTH) * a[2]);
        return o;
    }

    public static CGRect getArcCropRectFromFullImage(CGSize size, boolean alt) {
        return refRect(size, ARC_REF);
    }

    /** Game-area point of the level arc at an angle (0 left end, 180 right end). */
    public static double[] arcPointForAngle(CGSize size, double angle) {
        double[] a = aspect(size);
        double rad = Math.toRadians(angle);
        double x = a[0] + (ARC_CENTER_X - ARC_RADIUS * Math.cos(rad)) * a[2];
        double y = (ARC_CENTER_Y - ARC_RADIUS * Math.sin(rad)) * a[2];
        return new double[]{x, y};
    }

    /**
     * Widths of the near-black borders around the game area: {left, right, bottom, top}. A
     * border row or column is one whose pixels are all darker than 16 in every channel.
     */
    public static int[] detectGameEdges(int[] argb, int w, int h) {
        int left = 0;
        while (left < w / 4 && columnDark(argb, w, h, left)) {
            left++;
        }
        int right = 0;
        while (right < w / 4 && columnDark(argb, w, h, w - 1 - right)) {
            right++;
        }
        int top = 0;
        while (top < h / 4 && rowDark(argb, w, top, left, w - right)) {
            top++;
        }
        int bottom = 0;
        while (bottom < h / 4 && rowDark(argb, w, h - 1 - bottom, left, w - right)) {
            bottom++;
        }
        return new int[]{left, right, bottom, top};
    }

    private static boolean dark(int p) {
        return Color.red(p) < 16 && Color.green(p) < 16 && Color.blue(p) < 16;
    }

    private static boolean columnDark(int[] argb, int w, int h, int x) {
        for (int y = 0; y < h; y += 2) {
            if (!dark(argb[y * w + x])) {
                return false;
            }
        }
        return true;
    }

    private static boolean rowDark(int[] argb, int w, int y, int x0, int x1) {
        for (int x = x0; x < x1; x += 2) {
            if (!dark(argb[y * w + x])) {
                return false;
            }
        }
        return true;
    }

    public static Bitmap bufferToBitmap(int[] argb, int w, int h) {
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int[] pixelsOf(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    private static int[] crop(int[] argb, int w, CGRect r) {
        int[] out = new int[r.width * r.height];
        for (int y = 0; y < r.height; y++) {
            System.arraycopy(argb, (r.y + y) * w + r.x, out, y * r.width, r.width);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // HP bar, settle and screen checks

    private static boolean isBarGreen(int p) {
        int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
        return g >= 150 && g >= r + 40 && g >= b + 40;
    }

    /**
     * Whether the buffer (the HP-bar region) shows a stats screen, and how far its content still
     * is from where it settles.
     */
    public static ArcShiftRetObject findHPBarMatchDirect(int[] argb, HPBarScanObject obj, boolean inAppraisal) {
        ArcShiftRetObject ret = new ArcShiftRetObject();
        int w = obj.cropRect.width;
        int h = obj.cropRect.height;
        if (argb == null || argb.length < w * h) {
            return ret;
        }
        int barWidth = Math.max(1, obj.barRight - obj.barLeft);
        int bestRun = 0;
        int bestStart = -1;
        int white = 0;
        long rSum = 0, gSum = 0, bSum = 0;
        for (int y = 0; y < h; y++) {
            int run = 0;
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                rSum += Color.red(p);
                gSum += Color.green(p);
                bSum += Color.blue(p);
                if (Color.red(p) >= 245 && Color.green(p) >= 245 && Color.blue(p) >= 245) {
                    white++;
                }
                if (isBarGreen(p)) {
                    run++;
                    if (run > bestRun) {
                        bestRun = run;
                        bestStart = x - run + 1;
                    }
                } else {
                    run = 0;
                }
            }
        }
        int n = w * h;
        ret.colorShift = Color.rgb((int) (rSum / n), (int) (gSum / n), (int) (bSum / n));
        // A lucky Pokémon's page is gold around the HP bar.
        float[] hsv = new float[3];
        Color.colorToHSV(argb[0], hsv);
        ret.luckyPokemon = hsv[0] >= 35 && hsv[0] <= 60 && hsv[1] >= 0.25f && hsv[2] >= 0.5f;
        ret.isWhiteBackground = white > n * 0.9;
        // The bar shows the current HP, so a damaged Pokémon shows a shorter green run; a fifth
        // of the bar is enough to find it.
        if (bestRun >= barWidth / 5) {
            ret.arcFound = true;
            ret.horzShiftPercentage = Math.abs(bestStart - obj.barLeft) / (double) w;
        }
        return ret;
    }

    /** The CP text sits more than a tenth of the strip away from the strip's centre. */
    public static boolean detectCpShift(int[] argb, int w, int h) {
        TextMask mask = TextMask.of(argb, w, h);
        int[] box = mask.boundingBox();
        if (box == null) {
            return false;
        }
        double textCenter = (box[0] + box[2]) / 2.0;
        return Math.abs(textCenter - w / 2.0) > w * 0.1;
    }

    // ---------------------------------------------------------------------------------------------
    // CP

    /**
     * Tight crop of the CP text. status 0 = found; 1 = no text in the strip; 2 = the text touches
     * the strip's left or right side (the strip is still moving).
     */
    public static CPCropRetObject cropCPImage(Bitmap strip, boolean alt) {
        int w = strip.getWidth();
        int h = strip.getHeight();
        TextMask mask = TextMask.of(pixelsOf(strip), w, h);
        int[] box = mask.boundingBox();
        if (box == null) {
            return new CPCropRetObject(1, null);
        }
        if (box[0] == 0 || box[2] == w - 1) {
            return new CPCropRetObject(2, null);
        }
        int x0 = Math.max(0, box[0] - 2);
        int y0 = Math.max(0, box[1] - 2);
        int x1 = Math.min(w - 1, box[2] + 2);
        int y1 = Math.min(h - 1, box[3] + 2);
        Bitmap cropped = Bitmap.createBitmap(strip, x0, y0, x1 - x0 + 1, y1 - y0 + 1);
        return new CPCropRetObject(0, cropped);
    }

    /** Reads the CP digits (the letters "CP" are skipped) with a confidence per digit. */
    public CPConfObject scanCP(Bitmap bitmap, boolean alt) {
        CPConfObject ret = new CPConfObject();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        ArrayList<CPConfInd> chars = readGlyphs(pixelsOf(bitmap), w, h, CP_CHARS);
        StringBuilder sb = new StringBuilder();
        for (CPConfInd c : chars) {
            if (DIGITS.contains(c.character)) {
                ret.CPArray.add(c);
                sb.append(c.character);
            }
        }
        if (sb.length() > 0 && sb.length() <= 5) {
            ret.cp = Integer.parseInt(sb.toString());
        }
        cachedImages.add(bitmap);
        return ret;
    }

    // ---------------------------------------------------------------------------------------------
    // Level arc

    /**
     * The angle of the level-arc marker in a crop made by getArcCropRectFromFullImage, 0..180, or
     * -1 when no marker is found. The level found from it is set on currentScanResult.
     */
    public float arcFromLocalImage(Bitmap arc, int trainerLevel) {
        int w = arc.getWidth();
        int h = arc.getHeight();
        int[] px = pixelsOf(arc);
        double f = w / (double) ARC_REF[2];
        double cx = (ARC_CENTER_X - ARC_REF[0]) * f;
        double cy = (ARC_CENTER_Y - ARC_REF[1]) * f;
        double r = ARC_RADIUS * f;
        int steps = 1800;
        int bestStart = -1, bestLen = 0, runStart = -1, runLen = 0;
        for (int i = 0; i <= steps; i++) {
            double angle = 180.0 * i / steps;
            double rad = Math.toRadians(angle);
            int x = (int) Math.round(cx - r * Math.cos(rad));
            int y = (int) Math.round(cy - r * Math.sin(rad));
            boolean white = false;
            if (x >= 0 && x < w && y >= 0 && y < h) {
                int p = px[y * w + x];
                white = Color.red(p) >= 245 && Color.green(p) >= 245 && Color.blue(p) >= 245;
            }
            if (white) {
                if (runLen == 0) {
                    runStart = i;
                }
                runLen++;
                if (runLen > bestLen) {
                    bestLen = runLen;
                    bestStart = runStart;
                }
            } else {
                runLen = 0;
            }
        }
        // The marker spans at least a few tenths of a degree; a single white sample is noise.
        if (bestLen < 3) {
            return -1;
        }
        float angle = (float) (180.0 * (bestStart + (bestLen - 1) / 2.0) / steps);
        if (currentScanResult != null) {
            currentScanResult.arcAngle = angle;
            currentScanResult.determineSetPokemonLevel(trainerLevel);
            if (currentScanResult.setPokemonLevel != -1) {
                currentScanResult.arcIsDetected = true;
            }
        }
        return angle;
    }

    // ---------------------------------------------------------------------------------------------
    // Moves panel

    /**
     * Finds the move rows in the strip at the left of the moves list: each row starts with a
     * type icon, a block of one saturated colour. The icon's colour gives the type (the nearest
     * of DATA_M.colorForType).
     */
    public static ArrayList<MoveRetInfo> detectMovesetPosistion(int[] argb, int w, int h, int mode) {
        ArrayList<MoveRetInfo> rows = new ArrayList<>();
        int rowStart = -1;
        long rSum = 0, gSum = 0, bSum = 0;
        int count = 0;
        for (int y = 0; y <= h; y++) {
            int colored = 0;
            long r = 0, g = 0, b = 0;
            if (y < h) {
                for (int x = 0; x < w; x++) {
                    int p = argb[y * w + x];
                    float[] hsv = new float[3];
                    Color.colorToHSV(p, hsv);
                    if (hsv[1] > 0.35f && hsv[2] > 0.35f) {
                        colored++;
                        r += Color.red(p);
                        g += Color.green(p);
                        b += Color.blue(p);
                    }
                }
            }
            boolean iconRow = y < h && colored >= w / 3;
            if (iconRow) {
                if (rowStart < 0) {
                    rowStart = y;
                    rSum = gSum = bSum = 0;
                    count = 0;
                }
                rSum += r;
                gSum += g;
                bSum += b;
                count += colored;
            } else if (rowStart >= 0) {
                int height = y - rowStart;
                if (height >= Math.max(4, w / 4) && count > 0) {
                    int color = Color.rgb((int) (rSum / count), (int) (gSum / count), (int) (bSum / count));
                    rows.add(new MoveRetInfo(typeForColor(color), rowStart, height));
                }
                rowStart = -1;
            }
        }
        return rows;
    }

    private static String typeForColor(int color) {
        String best = null;
        int bestDist = Integer.MAX_VALUE;
        for (String type : DATA_M.getM().allPokemonTypes) {
            int c = DATA_M.getM().colorForType(type);
            int d = Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color)) + Math.abs(Color.blue(c) - Color.blue(color));
            if (d < bestDist) {
                bestDist = d;
                best = type;
            }
        }
        return best;
    }

    /**
     * Capture rects of the move-name text beside each row found by detectMovesetPosistion. yMargin
     * is the y of the searched strip; aspect is {xShift, imageWidth, xFactor}.
     */
    public static ArrayList<CGRect> getMoveImageCropRect(ArrayList<MoveRetInfo> rows, int yMargin, double[] aspect) {
        ArrayList<CGRect> rects = new ArrayList<>();
        for (MoveRetInfo row : rows) {
            int x = (int) Math.round(aspect[0] + MOVES_NAME_REF[0] * aspect[2]);
            int w = (int) Math.round(MOVES_NAME_REF[2] * aspect[2]);
            rects.add(new CGRect(x, yMargin + row.y, w, row.height));
        }
        return rects;
    }

    /** Reads the move names into the current scan's possible moves (quick, charge, second charge). */
    public void scanMoves(Bitmap move1, Bitmap move2, Bitmap move3) {
        ScanResultObject scan = currentScanResult;
        if (scan == null) {
            return;
        }
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(scan.getPokemonNumber());
        if (pokemon == null) {
            return;
        }
        ArrayList<String> quick = new ArrayList<>();
        for (PokemonMoveObject m : pokemon.quickMoveArray) {
            quick.add(m.name);
        }
        ArrayList<String> charge = new ArrayList<>();
        for (PokemonMoveObject m : pokemon.chargeMoveArray) {
            charge.add(m.name);
        }
        if (move1 != null) {
            scan.possibleQuickMoves = bestWords(move1, quick, true);
        }
        if (move2 != null) {
            scan.possibleChargeMoves = bestWords(move2, charge, true);
        }
        if (move3 != null) {
            scan.possibleChargeMoves2 = bestWords(move3, charge, true);
        }
        scan.movesScanned = true;
    }

    /** The candidates whose rendered (localized) text matches the text in the image best. */
    private ArrayList<String> bestWords(Bitmap image, ArrayList<String> candidates, boolean localizeMoves) {
        int w = image.getWidth();
        int h = image.getHeight();
        TextMask mask = TextMask.of(pixelsOf(image), w, h);
        Glyph word = mask.word();
        ArrayList<String> result = new ArrayList<>();
        if (word == null) {
            return result;
        }
        double best = 0;
        for (String c : candidates) {
            String text = localizeMoves ? DATA_M.getM().localizedMove(c) : c;
            double score = word.similarity(wordTemplate(text));
            if (score > best + 0.02) {
                best = score;
                result.clear();
                result.add(c);
            } else if (Math.abs(score - best) <= 0.02) {
                result.add(c);
            }
        }
        if (best < 0.5) {
            result.clear();
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Full screen

    /**
     * Reads a stats screen into a new scan: name, CP, HP, stardust, the level arc and, on the
     * appraisal screen, the IV bars. mode -1 is a normal scan, 1 a full scan of the appraisal
     * screen; both read the same regions.
     */
    public ScanResultObject scanStatsScreen(Bitmap bitmap, int[] edges, int mode, int trainerLevel) {
        clearImages();
        ScanResultObject scan = new ScanResultObject();
        scan.isNew = true;
        currentScanResult = scan;
        int fw = bitmap.getWidth();
        int[] px = pixelsOf(bitmap);
        if (edges == null) {
            edges = detectGameEdges(px, fw, bitmap.getHeight());
        }
        CGSize size = new CGSize(fw - edges[0] - edges[1], bitmap.getHeight() - edges[2] - edges[3]);

        // CP
        CGRect cpRect = offset(getCropCPObjectImageSize(size, 0, false).cropRect, edges);
        Bitmap cpStrip = bufferToBitmap(crop(px, fw, cpRect), cpRect.width, cpRect.height);
        CPCropRetObject cpCrop = cropCPImage(cpStrip, false);
        if (cpCrop.status == 0 && cpCrop.cpImage != null) {
            CPConfObject cpConf = scanCP(cpCrop.cpImage, false);
            scan.cpConfObject = cpConf;
            scan.setCP(cpConf.cp);
            scan.originalCP = String.valueOf(cpConf.cp);
            scan.cpConfidence = confidenceOf(cpConf.CPArray);
        }
        cachedImages.add(cpStrip);

        // HP: the number after the '/'
        CGRect hpRect = offset(refRect(size, HP_REF), edges);
        ArrayList<CPConfInd> hpChars = readGlyphs(crop(px, fw, hpRect), hpRect.width, hpRect.height, HP_CHARS);
        StringBuilder all = new StringBuilder();
        for (CPConfInd c : hpChars) {
            all.append(c.character);
        }
        String hpText = all.toString();
        scan.originalHP = hpText;
        String maxHp = hpText.contains("/") ? hpText.substring(hpText.lastIndexOf('/') + 1) : hpText;
        maxHp = maxHp.replaceAll("[^0-9]", "");
        if (maxHp.length() > 0 && maxHp.length() <= 4) {
            scan.setHP(Integer.parseInt(maxHp));
        }

        // Stardust
        CGRect dustRect = offset(refRect(size, DUST_REF), edges);
        ArrayList<CPConfInd> dustChars = readGlyphs(crop(px, fw, dustRect), dustRect.width, dustRect.height, DIGITS);
        StringBuilder dust = new StringBuilder();
        for (CPConfInd c : dustChars) {
            dust.append(c.character);
        }
        scan.originalDust = dust.toString();
        scan.noDust = dust.length() == 0;
        if (dust.length() > 0 && dust.length() <= 6) {
            scan.dust = Integer.parseInt(dust.toString());
            scan.dustConfidence = confidenceOf(dustChars);
        }

        // Species name
        CGRect nameRect = offset(refRect(size, NAME_REF), edges);
        Bitmap nameImage = bufferToBitmap(crop(px, fw, nameRect), nameRect.width, nameRect.height);
        readSpeciesName(nameImage, scan);
        cachedImages.add(nameImage);

        // Lucky background
        HPBarScanObject hpBar = cropRectForHPBar(size);
        CGRect barRect = offset(hpBar.cropRect, edges);
        scan.isLuckyPokemon = findHPBarMatchDirect(crop(px, fw, barRect), hpBar, false).luckyPokemon;

        // Level arc
        CGRect arcRect = offset(getArcCropRectFromFullImage(size, false), edges);
        Bitmap arcImage = bufferToBitmap(crop(px, fw, arcRect), arcRect.width, arcRect.height);
        float angle = arcFromLocalImage(arcImage, trainerLevel);
        scan.arcAngle = angle;
        cachedImages.add(arcImage);

        // On the appraisal screen the bars are read in every mode, so a normal scan can tell that
        // it saw the appraisal (scannedAsAppraisal).
        readAppraisalBars(px, fw, size, edges, scan);
        return scan;
    }

    /** Reads only the appraisal half of the appraisal screen: the three IV bars. */
    public ScanResultObject scanAppraisal(Bitmap bitmap, int[] edges) {
        ScanResultObject scan = new ScanResultObject();
        int fw = bitmap.getWidth();
        int[] px = pixelsOf(bitmap);
        if (edges == null) {
            edges = detectGameEdges(px, fw, bitmap.getHeight());
        }
        CGSize size = new CGSize(fw - edges[0] - edges[1], bitmap.getHeight() - edges[2] - edges[3]);
        readAppraisalBars(px, fw, size, edges, scan);
        return scan;
    }

    /**
     * Sets scannedAtkIV / DefIV / StaIV from the appraisal bars (-1 for a bar that is not there)
     * and marks the scan as an appraisal scan when all three are read.
     */
    private static void readAppraisalBars(int[] px, int fw, CGSize size, int[] edges, ScanResultObject scan) {
        int[] ivs = new int[3];
        for (int i = 0; i < 3; i++) {
            CGRect r = offset(refRect(size, APPRAISAL_BAR_REF[i]), edges);
            int row = r.y + r.height / 2;
            int filled = 0;
            int grey = 0;
            for (int x = r.x; x < r.x + r.width; x++) {
                int p = px[row * fw + x];
                float[] hsv = new float[3];
                Color.colorToHSV(p, hsv);
                if (hsv[1] > 0.35f && hsv[2] > 0.35f) {
                    if (grey == 0) {
                        filled++;
                    }
                } else if (hsv[1] < 0.15f && hsv[2] > 0.5f && hsv[2] < 0.95f) {
                    grey++;
                }
            }
            // A bar is a filled part, a grey rest or both, across most of its width.
            ivs[i] = (filled + grey) >= r.width * 0.8 ? (int) Math.round(15.0 * filled / r.width) : -1;
        }
        scan.scannedAtkIV = ivs[0];
        scan.scannedDefIV = ivs[1];
        scan.scannedStaIV = ivs[2];
        scan.scannedAsAppraisal = ivs[0] >= 0 && ivs[1] >= 0 && ivs[2] >= 0;
    }

    private static CGRect offset(CGRect r, int[] edges) {
        return new CGRect(r.x + edges[0], r.y + edges[3], r.width, r.height);
    }

    private static int confidenceOf(ArrayList<CPConfInd> chars) {
        if (chars.isEmpty()) {
            return 0;
        }
        double min = 100;
        for (CPConfInd c : chars) {
            min = Math.min(min, c.confidence);
        }
        return (int) min;
    }

    /**
     * Matches the name image against every species name (localized and English) and sets the
     * best on the scan; the close runners-up go to pokemonNamesArray for later re-resolution.
     */
    private void readSpeciesName(Bitmap nameImage, ScanResultObject scan) {
        TextMask mask = TextMask.of(pixelsOf(nameImage), nameImage.getWidth(), nameImage.getHeight());
        Glyph word = mask.word();
        if (word == null) {
            return;
        }
        DATA_M m = DATA_M.getM();
        int total = m.totalNumPokemon();
        ArrayList<Object[]> scored = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < total; i++) {
            PokemonObject p = m.pokemonByNumberIndex(i);
            if (p == null) {
                continue;
            }
            String[] names = {p.localizedName(), p.englishName()};
            for (String name : names) {
                if (name == null || name.isEmpty() || !seen.add(p.pokeNum + ":" + name)) {
                    continue;
                }
                Glyph t = wordTemplate(name);
                if (t == null) {
                    continue;
                }
                // The widths must agree within 15% before the shapes are compared.
                double ratio = word.aspect / t.aspect;
                if (ratio < 0.85 || ratio > 1.15) {
                    continue;
                }
                scored.add(new Object[]{word.similarity(t), p, name});
            }
        }
        scored.sort((a, b) -> Double.compare((Double) b[0], (Double) a[0]));
        if (scored.isEmpty()) {
            return;
        }
        double best = (Double) scored.get(0)[0];
        PokemonObject bestPokemon = (PokemonObject) scored.get(0)[1];
        scan.scannedBigName = (String) scored.get(0)[2];
        scan.nameConfidence = (int) Math.round(best * 100);
        ArrayList<String> names = new ArrayList<>();
        for (Object[] s : scored) {
            if ((Double) s[0] < best - 0.08 || names.size() >= 5) {
                break;
            }
            String english = ((PokemonObject) s[1]).englishName();
            if (!names.contains(english)) {
                names.add(english);
            }
        }
        scan.pokemonNamesArray = names;
        if (best >= 0.6) {
            scan.pokemonName = bestPokemon.englishName();
            scan.setPokemonNumber(bestPokemon.pokeNum);
            scan.form = bestPokemon.form;
        }
    }

    /**
     * Re-resolves the species among the name candidates: the first candidate (best match first)
     * with an IV combination for the scan's CP/HP/dust wins.
     */
    public void determinePokemonNameGeneral() {
        ScanResultObject scan = currentScanResult;
        if (scan == null || scan.pokemonNamesArray == null || scan.pokemonNamesArray.isEmpty()) {
            return;
        }
        int originalNum = scan.getPokemonNumber();
        String originalName = scan.pokemonName;
        String originalForm = scan.form;
        for (String name : scan.pokemonNamesArray) {
            PokemonObject p = DATA_M.getM().getPokemonByName(name);
            if (p == null) {
                continue;
            }
            scan.pokemonName = p.englishName();
            scan.setPokemonNumber(p.pokeNum);
            scan.form = p.form;
            scan.cachedPossibleIVs = null;
            if (scan.filteredPossibleIVs().size() > 0) {
                return;
            }
        }
        scan.pokemonName = originalName;
        scan.setPokemonNumber(originalNum);
        scan.form = originalForm;
        scan.cachedPossibleIVs = null;
    }

    /** As determinePokemonNameGeneral, with the appraisal's name first. */
    public void determinePokemonNameAppraisal() {
        ScanResultObject scan = currentScanResult;
        if (scan != null && scan.scannedAppPokeName != null) {
            PokemonObject p = DATA_M.getM().getPokemonByName(scan.scannedAppPokeName);
            if (p != null) {
                ArrayList<String> names = new ArrayList<>();
                names.add(p.englishName());
                if (scan.pokemonNamesArray != null) {
                    for (String n : scan.pokemonNamesArray) {
                        if (!names.contains(n)) {
                            names.add(n);
                        }
                    }
                }
                scan.pokemonNamesArray = names;
            }
        }
        determinePokemonNameGeneral();
    }

    public void clearImages() {
        for (Bitmap b : cachedImages) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        cachedImages.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // Levels from CP / HP (new IV system)

    /** Level indices (index = (level-1)*2, 0..100) at which the IVs give this CP. */
    public static HashSet<Integer> possibleLevelsForCP(int cp, PokemonObject pokemon, int atk, int def, int sta, Date date) {
        HashSet<Integer> levels = new HashSet<>();
        if (pokemon == null) {
            return levels;
        }
        for (int i = 0; i <= 100; i++) {
            double cpm = DATA_M.getM().cpmForInd(i);
            if (cpm <= 0) {
                continue;
            }
            if (DATA_M.getM().cpFromAttackIV(atk, def, sta, cpm, pokemon, date) == cp) {
                levels.add(i);
            }
        }
        return levels;
    }

    /** Level indices at which the stamina IV gives this HP. */
    public static HashSet<Integer> possibleLevelsForHP(int hp, PokemonObject pokemon, int sta, Date date) {
        HashSet<Integer> levels = new HashSet<>();
        if (pokemon == null) {
            return levels;
        }
        for (int i = 0; i <= 100; i++) {
            double cpm = DATA_M.getM().cpmForInd(i);
            if (cpm <= 0) {
                continue;
            }
            if (DATA_M.getM().hpFromStaminaIV(sta, cpm, pokemon, date) == hp) {
                levels.add(i);
            }
        }
        return levels;
    }

    // ---------------------------------------------------------------------------------------------
    // Text recognition

    /**
     * Splits the text into glyphs (by empty columns) and names each with the best template. A glyph
     * no template matches (under 55, the CP vote's floor) is no text: the region reads as empty.
     */
    static ArrayList<CPConfInd> readGlyphs(int[] argb, int w, int h, String charset) {
        ArrayList<CPConfInd> out = new ArrayList<>();
        TextMask mask = TextMask.of(argb, w, h);
        for (Glyph g : mask.glyphs()) {
            String best = null;
            double bestScore = -1;
            for (int i = 0; i < charset.length(); i++) {
                String c = charset.substring(i, i + 1);
                double s = g.similarity(glyphTemplate(c));
                if (s > bestScore) {
                    bestScore = s;
                    best = c;
                }
            }
            if (bestScore * 100 < 55) {
                return new ArrayList<>();
            }
            if (best != null) {
                out.add(new CPConfInd(best, bestScore * 100));
            }
        }
        return out;
    }

    private static Paint templatePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(96);
        paint.setColor(Color.BLACK);
        return paint;
    }

    private static Glyph renderTemplate(String text) {
        Paint paint = templatePaint();
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return null;
        }
        int w = bounds.width() + 4;
        int h = bounds.height() + 4;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(b);
        canvas.drawText(text, 2 - bounds.left, 2 - bounds.top, paint);
        int[] px = pixelsOf(b);
        b.recycle();
        TextMask mask = TextMask.of(px, w, h);
        return mask.word();
    }

    static synchronized Glyph glyphTemplate(String c) {
        Glyph g = glyphTemplates.get(c);
        if (g == null) {
            g = renderTemplate(c);
            glyphTemplates.put(c, g);
        }
        return g;
    }

    static synchronized Glyph wordTemplate(String text) {
        if (wordTemplates.containsKey(text)) {
            return wordTemplates.get(text);
        }
        Glyph g = renderTemplate(text);
        wordTemplates.put(text, g);
        return g;
    }

    /**
     * Text pixels of a region: the background is the most common colour of its edge; text is
     * what differs from it clearly.
     */
    static class TextMask {
        final boolean[] on;
        final int w;
        final int h;

        TextMask(boolean[] on, int w, int h) {
            this.on = on;
            this.w = w;
            this.h = h;
        }

        static TextMask of(int[] argb, int w, int h) {
            HashMap<Integer, Integer> counts = new HashMap<>();
            int bg = 0, bgCount = -1;
            // The background is the most common colour along the region's edge, where text
            // rarely reaches (inside a tight crop the ink can outweigh the background).
            for (int k = 0; k < 2 * (w + h); k++) {
                int i;
                if (k < w) {
                    i = k;
                } else if (k < 2 * w) {
                    i = (h - 1) * w + (k - w);
                } else if (k < 2 * w + h) {
                    i = (k - 2 * w) * w;
                } else {
                    i = (k - 2 * w - h) * w + (w - 1);
                }
                int q = argb[i] & 0xF0F0F0;
                Integer n = counts.get(q);
                n = n == null ? 1 : n + 1;
                counts.put(q, n);
                if (n > bgCount) {
                    bgCount = n;
                    bg = q;
                }
            }
            int br = (bg >> 16) & 0xff, bgG = (bg >> 8) & 0xff, bb = bg & 0xff;
            boolean[] on = new boolean[w * h];
            for (int i = 0; i < w * h; i++) {
                int p = argb[i];
                int d = Math.abs(Color.red(p) - br - 8) + Math.abs(Color.green(p) - bgG - 8) + Math.abs(Color.blue(p) - bb - 8);
                on[i] = d > 180;
            }
            return new TextMask(on, w, h);
        }

        /** {left, top, right, bottom} of the text, or null. */
        int[] boundingBox() {
            return box(0, w - 1);
        }

        int[] box(int x0, int x1) {
            int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = -1, b = -1;
            for (int y = 0; y < h; y++) {
                for (int x = x0; x <= x1; x++) {
                    if (on[y * w + x]) {
                        l = Math.min(l, x);
                        r = Math.max(r, x);
                        t = Math.min(t, y);
                        b = Math.max(b, y);
                    }
                }
            }
            if (r < 0) {
                return null;
            }
            return new int[]{l, t, r, b};
        }

        Glyph word() {
            int[] box = boundingBox();
            if (box == null) {
                return null;
            }
            return Glyph.from(this, box);
        }

        /** Glyphs left to right, split at empty columns; specks under a tenth of the text height are dropped. */
        ArrayList<Glyph> glyphs() {
            ArrayList<Glyph> list = new ArrayList<>();
            int[] all = boundingBox();
            if (all == null) {
                return list;
            }
            int textHeight = all[3] - all[1] + 1;
            int start = -1;
            for (int x = 0; x <= w; x++) {
                boolean any = false;
                if (x < w) {
                    for (int y = 0; y < h; y++) {
                        if (on[y * w + x]) {
                            any = true;
                            break;
                        }
                    }
                }
                if (any && start < 0) {
                    start = x;
                } else if (!any && start >= 0) {
                    int[] box = box(start, x - 1);
                    if (box != null && (box[3] - box[1] + 1) > textHeight / 10 && (box[3] - box[1] + 1) * (box[2] - box[0] + 1) > 4) {
                        list.add(Glyph.from(this, box));
                    }
                    start = -1;
                }
            }
            return list;
        }
    }

    /** A text shape scaled onto a fixed grid, with its width/height ratio. */
    static class Glyph {
        static final int GW = 32;
        static final int GH = 32;
        final float[] grid = new float[GW * GH];
        double aspect;

        static Glyph from(TextMask m, int[] box) {
            Glyph g = new Glyph();
            int bw = box[2] - box[0] + 1;
            int bh = box[3] - box[1] + 1;
            g.aspect = bw / (double) bh;
            for (int gy = 0; gy < GH; gy++) {
                int y0 = box[1] + gy * bh / GH;
                int y1 = Math.max(y0 + 1, box[1] + (gy + 1) * bh / GH);
                for (int gx = 0; gx < GW; gx++) {
                    int x0 = box[0] + gx * bw / GW;
                    int x1 = Math.max(x0 + 1, box[0] + (gx + 1) * bw / GW);
                    int on = 0, n = 0;
                    for (int y = y0; y < y1 && y <= box[3]; y++) {
                        for (int x = x0; x < x1 && x <= box[2]; x++) {
                            n++;
                            if (m.on[y * m.w + x]) {
                                on++;
                            }
                        }
                    }
                    g.grid[gy * GW + gx] = n == 0 ? 0 : on / (float) n;
                }
            }
            return g;
        }

        /** 0..1: overlap of the shapes (intersection over union), lowered when the proportions differ. */
        double similarity(Glyph o) {
            if (o == null) {
                return 0;
            }
            double inter = 0, union = 0;
            for (int i = 0; i < grid.length; i++) {
                inter += Math.min(grid[i], o.grid[i]);
                union += Math.max(grid[i], o.grid[i]);
            }
            double iou = union == 0 ? 0 : inter / union;
            double ratio = Math.min(aspect, o.aspect) / Math.max(aspect, o.aspect);
            return iou * Math.sqrt(ratio);
        }
    }
}
