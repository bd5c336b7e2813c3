/*
 * Orders HAjsonObject records by name, ignoring case, so the activity can sort its raw records
 * into the same order as its display rows.
 */
package com.zallavia.android.base.activities;

import com.zallavia.android.base.dataobjects.HAjsonObject;

import java.util.Comparator;

class HaJsonObjectComparator implements Comparator<HAjsonObject> {
    final WeldeNorImportMedsActivity activity;

    HaJsonObjectComparator(WeldeNorImportMedsActivity weldeNorImportMedsActivity) {
        activity = weldeNorImportMedsActivity;
    }

    @Override
    public int compare(HAjsonObject lhs, HAjsonObject rhs) {
        return lhs.name.compareToIgnoreCase(rhs.name);
    }
}
