package com.zalrarix.pokegenie.Rename;

import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;

/**
 * A nickname template: an ordered list of blocks, stored with Gson in RenamePreferences.
 * usageCondition: 0 none, 1-5 favourite, 10-15 the conditions RenamePreferences checks.
 * scanResult is the scan being named; it is transient so the template never stores a scan.
 */
public class RenameBlockChain {

    /** The game's nickname limit. */
    public static final int MAX_NAME_LENGTH = 12;

    public int id;
    public String name;
    public ArrayList<RenameBlock> blockChain = new ArrayList<>();
    public int usageCondition = 0;
    public transient ScanResultObject scanResult;

    public RenameBlockChain() {
    }

    /**
     * Joins the blocks' strings for scanResult in order. NAME_FILL and PIV_NAME_F blocks share
     * what the other blocks leave of the 12 characters.
     */
    public String contructRenameString() {
        if (scanResult == null || blockChain == null) {
            return "";
        }
        ArrayList<String> parts = new ArrayList<>();
        int fixedLength = 0;
        int fillCount = 0;
        for (RenameBlock block : blockChain) {
            if (isFillBlock(block)) {
                parts.add(null);
                fillCount++;
            } else {
                String s = block.blockString(scanResult);
                if (s == null) {
                    s = "";
                }
                parts.add(s);
                fixedLength += s.length();
            }
        }

        if (fillCount > 0) {
            int left = Math.max(0, MAX_NAME_LENGTH - fixedLength);
            int each = left / fillCount;
            int extra = left - each * fillCount;
            for (int i = 0; i < blockChain.size(); i++) {
                RenameBlock block = blockChain.get(i);
                if (isFillBlock(block)) {
                    // Each fill block takes its share; a block that needs less passes the rest on.
                    int length = each;
                    if (extra > 0) {
                        length += extra;
                        extra = 0;
                    }
                    block.nameFillLength = length;
                    String s = block.blockString(scanResult);
                    if (s == null) {
                        s = "";
                    }
                    extra += length - s.length();
                    parts.set(i, s);
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String s : parts) {
            builder.append(s);
        }
        String result = builder.toString();
        if (result.length() > MAX_NAME_LENGTH) {
            int end = MAX_NAME_LENGTH;
            // A symbol made of two chars is not cut in half.
            if (Character.isHighSurrogate(result.charAt(end - 1))) {
                end--;
            }
            result = result.substring(0, end);
        }
        return result;
    }

    private static boolean isFillBlock(RenameBlock block) {
        return block.type == RenameBlock.RenameBlockType.NAME_FILL || block.type == RenameBlock.RenameBlockType.PIV_NAME_F;
    }
}
