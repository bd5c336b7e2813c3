/*
 * Stand-in for a Google+ profile (com.google.android.gms.plus.model.people.Person). getGender is -1
 * when the profile has no gender.
 */
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();

    boolean hasDisplayName();

    int getGender();

    boolean hasGender();

    interface Gender {
        int MALE = 0;
        int FEMALE = 1;
        int OTHER = 2;
    }
}
