/*
 * Stores messages through the message DAO, using a lazily built singleton.
 */
package app.fcm

class MessageRepository(
    private val messageDao: MessageDao) {

    fun save(message: FCMMessage) =
        messageDao.insert(message)

    companion object {

        @Volatile
        private var instance: MessageRepository? = null

        // The first caller's DAO is kept; later arguments are ignored once the instance exists.
        fun getInstance(messageDao: MessageDao): MessageRepository =
            instance ?: synchronized(this) {
                instance ?: MessageRepository(messageDao).also { instance = it }
            }
    }
}
