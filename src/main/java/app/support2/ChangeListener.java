/*
 * Callback that ObservableList calls after each add or clear.
 */
package app.support2;

public interface ChangeListener {
   void onChanged(ObservableList list, int eventType, Object item);
}
