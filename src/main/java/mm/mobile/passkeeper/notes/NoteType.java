package mm.mobile.passkeeper.notes;

/**
 * The different types of notes
 */
public enum NoteType {
    /**
     * Pinned notes are read from EntryStore.pinnedNotes, normal ones from EntryStore.unpinnedNotes.
     */
    NOTE_TYPE_PINNED,
    NOTE_TYPE_NORMAL,
}
