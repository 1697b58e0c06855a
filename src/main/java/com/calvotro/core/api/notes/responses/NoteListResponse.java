/*
 * Response wrapping a list of notes, stored as given; the no-argument constructor leaves it null.
 */
package com.calvotro.core.api.notes.responses;

import com.calvotro.core.api.notes.Note;

import java.util.List;

public class NoteListResponse {
    public List<Note> notes;

    public NoteListResponse() {}

    public NoteListResponse(List<Note> notes) {
        this.notes = notes;
    }
}
