/*
 * Holds a login whose attributes can be verified; verify signals failure only by throwing.
 */
package com.raltalor.purple.android.entitlement

class EntitlementManager(val login: Login) {

    interface Login {

        val attributes: Attributes
    }

    interface Attributes {

        /** Checks the login with the sign-in service; throws when it does not hold. */
        fun verify()
    }
}
