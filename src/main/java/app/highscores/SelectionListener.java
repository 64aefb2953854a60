package app.highscores;

/**
 * Callback that receives the chosen item together with the key state bits that chose it.
 */
public interface SelectionListener {
    void onItemSelected(MenuItem selectedItem, int keyState);
}
