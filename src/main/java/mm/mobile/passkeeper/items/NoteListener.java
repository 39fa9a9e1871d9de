/*
 * Callbacks from NoteItemView; noteType selects the pinned or unpinned notes list that position
 * indexes.
 */
package mm.mobile.passkeeper.items;

import android.view.View;

import mm.mobile.passkeeper.notes.NoteType;

public interface NoteListener {
    void onNoteClicked(final View itemView, final NoteType noteType, final int position);
    void onPinToggled(final NoteType noteType, final int position);
}
