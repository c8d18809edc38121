/*
 * Draws synthetic stats-screen frames with the frame and shown helpers and the TRAINER_LEVEL value
 * from the statically imported ScanHost, then feeds whole frames or crops of them to OcrHelper. A
 * full scan goes through scanStatsScreen. The narrower tests cut out the HP-bar, CP or arc
 * rectangle that OcrHelper computes from the screen size, so the crop geometry and the matching
 * step are tested together. The pixels helper turns a crop into the int array that
 * findHPBarMatchDirect reads. The level tests compute CP and HP forward through DATA_M and check
 * that OcrHelper's reverse lookups recover the level.
 */
package com.zalrarix.pokegenie;

import static com.zalrarix.pokegenie.ScanHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zalrarix.pokegenie.data.CGRect;
import com.zalrarix.pokegenie.data.CGSize;
import com.zalrarix.pokegenie.data.CPConfInd;
import com.zalrarix.pokegenie.data.CPConfObject;
import com.zalrarix.pokegenie.data.CPCropRetObject;
import com.zalrarix.pokegenie.data.HPBarScanObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;

/**
 * OcrHelper reads the pixels of the game's stats screen (drawn here as its class comment describes
 * it): CP with a confidence per digit, HP, stardust, the species name and the level arc, at the
 * screen sizes and shapes phones have; and the checks iVision and the CP retry rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrHelperTest {

    /**
     * Copies the whole bitmap into a row-major ARGB array with the bitmap's width as stride, so
     * pixel (x, y) lands at index y * width + x.
     */
    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void readsCpHpDustNameAndArcLevelAtEveryScreenShape() {
        // {width, height, border}: the reference size, a tall phone, a phone with black borders
        // around the game and a tablet wider than the reference (layout centred).
        int[][] screens = {{640, 1136, 0}, {1080, 2340, 0}, {1080, 1920, 24}, {1536, 2048, 0}};
        Shown[] shownPokemon = {shown("Pikachu", 38, 10, 12, 13), shown("Dragonite", 60, 15, 14, 13),
                shown("Snorlax", 50, 7, 8, 9), shown("Mewtwo", 78, 15, 15, 15)};
        // Collects every digit drawn across the CP, HP and dust of all four screens. The closing
        // check then proves that each of 0 to 9 was both drawn and read at least once.
        HashSet<Character> digits = new HashSet<>();
        for (int i = 0; i < screens.length; i++) {
            Shown s = shownPokemon[i];
            for (char ch : ("" + s.cp + s.hp + s.dust).toCharArray()) {
                digits.add(ch);
            }
            // The tall phone shows a damaged Pokémon: its current HP before the '/'.
            String hpText = (i == 1 ? s.hp / 3 : s.hp) + "/" + s.hp + " HP";
            // For the tall phone, integer division gives a current HP of a third of the full
            // value; the HP read must still be the full value after the slash.
            Bitmap frame = frame(screens[i][0], screens[i][1], screens[i][2], "CP " + s.cp, s.name, hpText, "" + s.dust, s.angle);
            // Each screen gets a fresh OcrHelper, so no state from the previous screen size
            // carries over.
            OcrHelper ocr = new OcrHelper();
            ScanResultObject scan = ocr.scanStatsScreen(frame, null, -1, TRAINER_LEVEL);
            String at = s.name + " on " + screens[i][0] + "x" + screens[i][1];
            assertEquals(at, s.cp, scan.getCP());
            for (CPConfInd c : scan.cpConfObject.CPArray) {
                // Every CP digit must be read with a confidence of at least 65, not merely be
                // right.
                assertTrue(at + " CP digit confidence " + c.confidence, c.confidence >= 65);
            }
            assertEquals(at, s.hp, scan.getHP());
            assertEquals(at, s.dust, scan.dust);
            assertEquals(at, s.name, scan.pokemonName);
            assertEquals(at, DATA_M.getM().getPokemonByName(s.name).pokeNum, scan.getPokemonNumber());
            // The arc angle must be within 0.5 of the drawn one, and the level index derived from
            // it must match exactly.
            assertEquals(at, s.angle, scan.arcAngle, 0.5);
            assertTrue(at, scan.arcDetected());
            assertEquals(at, s.levelIndex, scan.setPokemonLevel);
            assertFalse(at, scan.scannedAsAppraisal);
            assertFalse(at, scan.isLuckyPokemon);
        }
        assertEquals("all ten digits were read", 10, digits.size());
    }

    @Test
    public void statsScreenChecksTellSettledSlidingAndOtherScreens() {
        Shown s = shown("Pikachu", 38, 10, 12, 13);
        int w = 1080, h = 1920;
        CGSize size = new CGSize(w, h);
        // The HP-bar crop depends only on the screen size, so the same rectangle is cut from each
        // frame below and only the content differs.
        HPBarScanObject bar = OcrHelper.cropRectForHPBar(size);
        CGRect r = bar.cropRect;

        Bitmap settled = frame(w, h, 0, s);
        ArcShiftRetObject still = OcrHelper.findHPBarMatchDirect(pixels(Bitmap.createBitmap(settled, r.x, r.y, r.width, r.height)), bar, false);
        assertTrue(still.arcFound);
        // horzShiftPercentage is a fraction; scaled by 100 it must stay under 0.6 once the screen
        // has settled.
        assertTrue("settled: " + still.horzShiftPercentage, still.horzShiftPercentage * 100 < 0.6);

        // The stats screen still sliding in from the right, a tenth of the width to go.
        Bitmap sliding = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Drawing the settled frame w / 10 = 108 pixels to the right keeps the arc findable but
        // shifted, so the scaled shift must exceed 1.2.
        new Canvas(sliding).drawBitmap(settled, w / 10f, 0, null);
        ArcShiftRetObject moving = OcrHelper.findHPBarMatchDirect(pixels(Bitmap.createBitmap(sliding, r.x, r.y, r.width, r.height)), bar, false);
        assertTrue(moving.arcFound);
        assertTrue("sliding: " + moving.horzShiftPercentage, moving.horzShiftPercentage * 100 > 1.2);

        // A damaged Pokémon's bar is green only up to its current HP.
        Bitmap damaged = frame(w, h, 0, s);
        // Coordinates are given on a 640-wide reference and scaled. At 1080 wide, f is 1.6875, so
        // the painted rectangle spans x 405 to about 793 and covers part of the bar in the page
        // colour.
        float f = w / 640f;
        android.graphics.Paint page = new android.graphics.Paint();
        page.setColor(Color.rgb(250, 250, 248));
        new Canvas(damaged).drawRect(240 * f, 610 * f, 470 * f, 624 * f, page);
        ArcShiftRetObject hurt = OcrHelper.findHPBarMatchDirect(pixels(Bitmap.createBitmap(damaged, r.x, r.y, r.width, r.height)), bar, false);
        assertTrue(hurt.arcFound);
        // Blanking part of the bar must not read as a slide: the shift stays under the same 0.6
        // limit.
        assertTrue("damaged: " + hurt.horzShiftPercentage, hurt.horzShiftPercentage * 100 < 0.6);

        Bitmap map = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A single flat colour with no stats layout must give no arc match at all.
        map.eraseColor(0xff3366aa);
        assertFalse(OcrHelper.findHPBarMatchDirect(pixels(Bitmap.createBitmap(map, r.x, r.y, r.width, r.height)), bar, false).arcFound);

        // A frame without the arc's marker leaves the level open, so iVision retries the arc.
        OcrHelper ocr = new OcrHelper();
        ocr.currentScanResult = new ScanResultObject();
        CGRect arc = OcrHelper.getArcCropRectFromFullImage(size, false);
        // On the flat frame, arcFromLocalImage returns a negative value and leaves arcDetected
        // false on the current scan result, which was set just above.
        assertTrue(ocr.arcFromLocalImage(Bitmap.createBitmap(map, arc.x, arc.y, arc.width, arc.height), TRAINER_LEVEL) < 0);
        assertFalse(ocr.currentScanResult.arcDetected());
    }

    @Test
    public void cpStripTellsMissingAndCutTextApartFromAClearReading() {
        Shown s = shown("Pikachu", 38, 10, 12, 13);
        int w = 1080, h = 1920;
        CGRect r = OcrHelper.getCropCPObjectImageSize(new CGSize(w, h), 0, false).cropRect;

        Bitmap clear = frame(w, h, 0, s);
        // The status codes are checked by example: 0 is a usable strip with an image, 1 means no
        // text and no image, and 2 means the text is cut by the strip's edge.
        CPCropRetObject ok = OcrHelper.cropCPImage(Bitmap.createBitmap(clear, r.x, r.y, r.width, r.height), false);
        assertEquals(0, ok.status);
        CPConfObject read = new OcrHelper().scanCP(ok.cpImage, false);
        assertEquals(s.cp, read.cp);
        // scanCP keeps one entry per digit of the CP.
        assertEquals(("" + s.cp).length(), read.CPArray.size());

        // Empty CP, HP and dust strings leave the CP strip blank while the name and arc are still
        // drawn.
        Bitmap empty = frame(w, h, 0, "", s.name, "", "", s.angle);
        CPCropRetObject none = OcrHelper.cropCPImage(Bitmap.createBitmap(empty, r.x, r.y, r.width, r.height), false);
        assertEquals(1, none.status);
        assertNull(none.cpImage);

        // The strip taken while the screen still slides: the CP text crosses the strip's side.
        Bitmap cut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Drawing the clear frame w / 4 = 270 pixels to the left moves the CP text across the
        // strip's edge.
        new Canvas(cut).drawBitmap(clear, -w / 4f, 0, null);
        CPCropRetObject moving = OcrHelper.cropCPImage(Bitmap.createBitmap(cut, r.x, r.y, r.width, r.height), false);
        assertEquals(2, moving.status);
    }

    @Test
    public void levelsForCpAndHpCoverTheWholeLevelRange() {
        DATA_M m = DATA_M.getM();
        PokemonObject mewtwo = m.getPokemonByName("Mewtwo");
        // For each of four level indexes, CP is computed forward from the multiplier at that index
        // with IVs 15/14/13, and HP with stamina 13.
        for (int index : new int[]{0, 40, 98, 100}) {
            int cp = m.cpFromAttackIV(15, 14, 13, m.cpmForInd(index), mewtwo, null);
            int hp = m.hpFromStaminaIV(13, m.cpmForInd(index), mewtwo, null);
            HashSet<Integer> byCp = OcrHelper.possibleLevelsForCP(cp, mewtwo, 15, 14, 13, null);
            HashSet<Integer> byHp = OcrHelper.possibleLevelsForHP(hp, mewtwo, 13, null);
            assertTrue(index + " " + byCp, byCp.contains(index));
            assertTrue(index + " " + byHp, byHp.contains(index));
            // Either reading alone may allow several levels, but the intersection of the CP and HP
            // candidates must leave exactly the true one.
            byCp.retainAll(byHp);
            assertEquals(index + " " + byCp, 1, byCp.size());
        }
        // A CP of 9 and an HP of 1 fit no level for this Mewtwo with these IVs, so both lookups
        // return empty sets rather than a nearest level.
        assertTrue(OcrHelper.possibleLevelsForCP(9, mewtwo, 15, 14, 13, null).isEmpty());
        assertTrue(OcrHelper.possibleLevelsForHP(1, mewtwo, 13, null).isEmpty());
    }

    @Test
    public void luckyPokemonsGoldPageIsSeenSoItsHalvedStardustStillGivesItsIvs() {
        Shown s = shown("Eevee", 44, 4, 9, 14);
        // The last argument paints the page gold, and the dust shown is half the cost, as for a
        // lucky Pokémon; integer division rounds an odd cost down.
        Bitmap frame = frame(1080, 1920, 0, "CP " + s.cp, s.name, s.hp + "/" + s.hp + " HP", "" + (s.dust / 2), s.angle,
                Color.rgb(250, 225, 140));
        ScanResultObject scan = new OcrHelper().scanStatsScreen(frame, null, -1, TRAINER_LEVEL);
        assertTrue(scan.isLuckyPokemon);
        assertEquals(s.dust / 2, scan.dust);
        // The trainer level is set on the scan before the candidate IVs are listed.
        scan.trainerLevel = TRAINER_LEVEL;
        boolean found = false;
        for (com.zalrarix.pokegenie.pokegenie.IVComb comb : scan.filteredPossibleIVs()) {
            // The IVs drawn into the frame must be among the candidates; other combinations may be
            // listed too.
            found |= comb.attackIV == 4 && comb.defenseIV == 9 && comb.staminaIV == 14;
        }
        assertTrue(found);
    }
}
