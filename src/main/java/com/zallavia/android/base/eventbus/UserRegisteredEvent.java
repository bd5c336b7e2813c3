/*
 * Extends RegistrationResultEvent with a converted-guest flag and a registration origin, both set
 * after construction through setters.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.User;

public class UserRegisteredEvent extends RegistrationResultEvent {

    public static final int FACEBOOK = 1;
    public static final int EMAIL = 2;

    private boolean convertedGuest;
    /**
     * Starts at -1, which matches neither FACEBOOK nor EMAIL, until setRegistrationOrigin is
     * called.
     */
    private int registrationOrigin = -1;

	public UserRegisteredEvent(boolean success, User user, String message) {
		super(success, user, message);
	}

    public void setConvertedGuest(boolean convertedGuest){
        this.convertedGuest = convertedGuest;
    }

    public int getRegistrationOrigin() {
        return registrationOrigin;
    }

    public void setRegistrationOrigin(int registrationOrigin) {
        this.registrationOrigin = registrationOrigin;
    }
}
