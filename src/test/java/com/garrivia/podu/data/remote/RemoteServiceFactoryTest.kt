/*
 * Checks that the factory's secure and non-secure instances wrap OkHttp clients that hold the very
 * same response cache object.
 */
package com.garrivia.podu.data.remote

import com.garrivia.podu.feature.auth.AccountTestSupport
import okhttp3.OkHttpClient
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteServiceFactoryTest {

    @Test
    fun secureAndNonSecureClientsShareOneResponseCache() {
        // Points the app at the replacement server and clears stored state before the factory is
        // asked for clients.
        AccountTestSupport.startFresh()
        val secure = RemoteServiceFactory.getSecureInstance().callFactory() as OkHttpClient
        val nonSecure = RemoteServiceFactory.getNonSecureInstance().callFactory() as OkHttpClient
        assertNotNull(secure.cache())
        // two caches on one folder would spoil each other's entries
        assertSame(secure.cache(), nonSecure.cache())
    }
}
