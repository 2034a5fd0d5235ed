/*
 * Lets callers observe and save the token through a lazily built singleton around the token DAO.
 */
package app.fcm

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

class TokenRepository(
    private val dao: TokenDao) {

    /**
     * Data class equality drops repeated emissions, so table writes that leave the first row
     * unchanged reach no collector.
     */
    fun observeTokens(): Flow<FCMToken?>  =
         dao.getTokens().distinctUntilChanged()

    fun saveToken(token: FCMToken) = dao.insert(token)

    companion object {

        @Volatile
        private var instance: TokenRepository? = null

        // Double-checked locking; once created, later DAO arguments are ignored.
        fun getInstance(tokenDao: TokenDao): TokenRepository =
            instance ?: synchronized(this) {
                instance ?: TokenRepository(tokenDao).also { instance = it }
            }
    }
}
