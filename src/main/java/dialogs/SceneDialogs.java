/*
 * Holds the callback interface the selection screens use to report the user's answer.
 */
package dialogs;

/**
 * Dialogs of the selection screens.
 */
public class SceneDialogs {

    /**
     * Answer of the discard-selection prompt, called on the fragment that asked.
     */
    public interface SelectionListener {
        void onConfirm();

        void onCancel();
    }
}
