// Stand-in for the entitlement sign-in service: nobody is signed in, so verifying the login fails.
package stubs

import com.raltalor.purple.android.entitlement.EntitlementManager

object SignedOutLogin : EntitlementManager.Login, EntitlementManager.Attributes {

    override val attributes get() = this

    override fun verify() = throw IllegalStateException("Nobody is signed in")
}
