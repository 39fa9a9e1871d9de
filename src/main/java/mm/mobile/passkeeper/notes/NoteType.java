package mm.mobile.passkeeper.notes;

/**
 * The different types of notes
 */
public enum NoteType {
    /**
     * Pinned notes are read from EntryStore.notes, normal ones from EntryStore.passwords.
     */
    NOTE_TYPE_PINNED,
    NOTE_TYPE_NORMAL,
}
