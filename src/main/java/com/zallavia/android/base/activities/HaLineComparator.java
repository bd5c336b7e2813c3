/*
 * Orders display rows by name, ignoring case, matching the order used for the raw records.
 */
package com.zallavia.android.base.activities;

import com.zallavia.android.base.dataobjects.HAline;

import java.util.Comparator;

class HaLineComparator implements Comparator<HAline> {

    final WeldeNorImportMedsActivity activity;

    HaLineComparator(WeldeNorImportMedsActivity weldeNorImportMedsActivity) {
        activity = weldeNorImportMedsActivity;
    }

    @Override
    public int compare(HAline lhs, HAline rhs) {
        return lhs.name.compareToIgnoreCase(rhs.name);
    }
}
