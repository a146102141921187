/*
 * Holds the CHANGE_COMPONENT_ENABLED_STATE permission name as a string constant for code.
 */
package com.almefen.speak.messages;

public final class Manifest {

    public static final class permission {
        public static final String CHANGE_COMPONENT_ENABLED_STATE
                = "android.permission.CHANGE_COMPONENT_ENABLED_STATE";
    }
}
