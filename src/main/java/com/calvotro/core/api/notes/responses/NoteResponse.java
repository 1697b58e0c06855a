/*
 * Response wrapping a single note, which the no-argument constructor leaves null.
 */
package com.calvotro.core.api.notes.responses;

import com.calvotro.core.api.notes.Note;

public class NoteResponse {
    public Note note;

    public NoteResponse() {}

    public NoteResponse(Note note) {
        this.note = note;
    }
}
