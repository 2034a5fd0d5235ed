/*
 * Holds only the callback interface that list screens call when edits are cancelled or the
 * selection is reset.
 */
package list

/**
 * Holder of the list screens' cancel/reset callbacks.
 */
class ListController {

    /**
     * Called when the list screen's edits are cancelled or its shared selection is reset.
     */
    interface OnItemClickListener {
        fun onCancel()
        fun onReset()
    }
}
