package com.zalrarix.pokegenie.Reference;

import java.util.ArrayList;

/**
 * The types that share one damage multiplier in a type-chart query.
 */
public class TypeOutputObject {
    public double multi;
    public ArrayList<String> types = new ArrayList<>();

    public TypeOutputObject(double multi) {
        this.multi = multi;
    }
}
