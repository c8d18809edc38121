package com.zalrarix.pokegenie.pokegenie;

/**
 * A species' link to one move. name is the English move name (the key of DATA_M's move
 * dictionaries), old marks a legacy move, uniqueForm names the form the move belongs to when the
 * list merges several forms (null otherwise). A blank object (no name) is the spinner's empty row.
 */
public class PokemonMoveObject {
    public String name;
    public boolean old = false;
    public String uniqueForm;
    public boolean chargeMove = false;

    public PokemonMoveObject() {
    }

    public PokemonMoveObject(String name, boolean old, boolean chargeMove) {
        this.name = name;
        this.old = old;
        this.chargeMove = chargeMove;
    }

    public BaseMoveObject getBaseMove() {
        if (name == null) {
            return null;
        }
        DataManager m = DATA_M.getM();
        BaseMoveObject move = chargeMove ? m.chargedMoveObjectDict.get(name) : m.quickMoveObjectDict.get(name);
        if (move == null) {
            move = chargeMove ? m.quickMoveObjectDict.get(name) : m.chargedMoveObjectDict.get(name);
        }
        return move;
    }

    /**
     * By the displayed (localised) name; the blank entry sorts first.
     */
    public int nameCompare(PokemonMoveObject other) {
        if (name == null || other.name == null) {
            return (name == null ? 0 : 1) - (other.name == null ? 0 : 1);
        }
        DataManager m = DATA_M.getM();
        return GFun.localizedCompare(m.localizedMove(name), m.localizedMove(other.name));
    }

    /**
     * Current moves first, legacy moves after them, each group by name.
     */
    public int nameCompareLegacy(PokemonMoveObject other) {
        if (old != other.old) {
            return old ? 1 : -1;
        }
        return nameCompare(other);
    }
}
