/*
 * Suspend function object that, when invoked with an Application, runs its module() extension on
 * it.
 */
package snr.keikopos.server

import io.ktor.server.application.Application

internal object MainMainClosure : suspend (Application) -> Unit {
    override suspend fun invoke(application: Application) {
        application.module()
    }
}
