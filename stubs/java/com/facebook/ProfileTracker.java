// Stand-in for the Facebook SDK's ProfileTracker: while started, hears each change of Profile.getCurrentProfile().
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        Profile.addTracker(this);
    }

    public void stopTracking() {
        Profile.removeTracker(this);
    }
}
