/*
 * Contract for push handlers: pre_check decides whether exec should act on the given activity.
 */
package com.melnevex.melnevex;

public interface PNinterface{
    boolean pre_check(SidemenuActivity act);
    void exec(SidemenuActivity act);
}
