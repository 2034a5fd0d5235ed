/*
 * Callbacks an action mode uses to report save, delete, dismiss and refresh.
 */
package app.actionmode

interface ActionModeListener {

    public fun onSave()
    public fun onDismiss()
    public fun onDelete()
    public fun onRefresh()

}
