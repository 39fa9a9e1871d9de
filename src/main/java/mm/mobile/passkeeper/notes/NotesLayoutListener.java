package mm.mobile.passkeeper.notes;

/**
 * Get callback from the NoteListPresenter
 */
interface NotesLayoutListener {

    /**
     * All the notes is loaded
     */
    void onLoadFinished();

    /**
     * The notes layout changed
     *
     * @param layout The notes layout
     */
    void onLayoutChanged(NotesLayoutType layout);
}
