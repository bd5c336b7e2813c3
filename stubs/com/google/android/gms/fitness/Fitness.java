/*
 * Stand-in for the Google Fit entry point (com.google.android.gms.fitness.Fitness), which needs the
 * Play services app and a signed-in Google account. The history is kept by FitnessStore.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {

    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API", true);

    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API", true);

    public static final HistoryApi HistoryApi = FitnessStore.INSTANCE;

    public static final ConfigApi ConfigApi = FitnessStore.INSTANCE;
}
