package app.highscores;

/**
 * Callback that receives the chosen item together with an int id supplied by the caller.
 */
public interface SelectionListener {
    void onItemSelected(MenuItem selectedItem, int sourceId);
}
