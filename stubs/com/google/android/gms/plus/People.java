/*
 * Stand-in for the Google+ people API (com.google.android.gms.plus.People).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {

    Person getCurrentPerson(GoogleApiClient client);
}
