/*
 * Wraps the registered-gateway DAO so callers can add, remove and count gateways by token. The
 * instance is a process-wide singleton built lazily from the first DAO passed in.
 */
package app.fcm

class GatewayRepository(
    private val dao: RegisteredGatewaysDao) {

    fun register(gateway: FCMRegisteredGateways) =
        dao.insert(gateway)

    fun unregister(gateway: FCMRegisteredGateways) =
        dao.delete(gateway)

    fun countByToken(token: Long) =
        dao.countByToken(token)

    companion object {

        @Volatile
        private var instance: GatewayRepository? = null

        // Double-checked locking: the volatile read skips the lock once set, and later calls
        // ignore their DAO argument.
        fun getInstance(registeredGatewaysDao: RegisteredGatewaysDao): GatewayRepository =
            instance ?: synchronized(this) {
                instance ?: GatewayRepository(registeredGatewaysDao).also { instance = it }
            }
    }
}
