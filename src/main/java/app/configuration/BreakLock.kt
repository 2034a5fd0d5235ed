/*
 * Observable lock event carrying a state, an optional result handler and a description shown to
 * the user. The fragment prompts on QueryBreakLock, reporting the answer through the handler, and
 * shows a toast on LockBroken. Equality and hashing use all three fields.
 */
package app.configuration

import androidx.databinding.BaseObservable

import app.editor.ActionCallback

class BreakLock(
    public var mLockState: LockState,
    public var mLockdownHandler: ActionCallback?,
    public var lockDescription: String
) :
    BaseObservable() {

    /**
     * None marks an event that has already been handled.
     */
    enum class LockState(value: Int) {
        None(0), QueryBreakLock(1), LockBroken(2)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BreakLock) return false
        if (mLockState != other.mLockState) return false
        if (mLockdownHandler != other.mLockdownHandler) return false
        if (lockDescription != other.lockDescription) return false
        return true
    }

    override fun hashCode(): Int {
        var result: Int = mLockState.hashCode()
        // Combines the same fields as equals with multiplier 31; a null handler contributes 0.
        result = (31 * result) + (mLockdownHandler?.hashCode() ?: 0)
        result = (31 * result) + lockDescription.hashCode()
        return result
    }

    override fun toString(): String {
        return "BreakLock(mLockState=$mLockState, mLockdownHandler=$mLockdownHandler, lockDescription=$lockDescription)"
    }


}
