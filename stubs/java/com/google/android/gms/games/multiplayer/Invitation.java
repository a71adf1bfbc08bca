// Stand-in for Google Play services' games Invitation: the app only names it as a parameter type.
package com.google.android.gms.games.multiplayer;

public interface Invitation {
}
