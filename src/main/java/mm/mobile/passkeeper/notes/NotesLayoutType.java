package mm.mobile.passkeeper.notes;

/**
 * The layout view types in notes
 */
enum NotesLayoutType {
    /**
     * Saved by name in preferences, so renaming a constant makes valueOf fail on restore.
     */
    NOTES_LAYOUT_TYPE_LIST,
    NOTES_LAYOUT_TYPE_GRID,
}
