package mm.mobile.passkeeper.notes;

/**
 * Implemented in NotesActivity.initNoteList to track the selection and forward panel actions.
 */
interface NoteSheetListener {

    /**
     * The note panel closed/reset
     */
    void onSelectionCleared();

    /**
     * The note panel fully opened the notes with the data provided
     */
    void onSelectionChanged(NoteType type, Integer index);

    /**
     * The note panel wants all background animations to stop
     */
    void onStopRequested();

    /**
     * The note panel wants to edit the note
     */
    void onEditRequested(NoteType type, Integer index);
}
