/*
 * Request carrying one note to create or update.
 */
package com.calvotro.core.api.notes.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.notes.Note;

public class CreateOrUpdateNoteRequest extends CoreBaseRequest {
    public Note note;

    public CreateOrUpdateNoteRequest() {}

    /**
     * Factory that sets the note on a new request; the note is stored as given, and null is not
     * rejected.
     */
    public static CreateOrUpdateNoteRequest createInstance(Note note) {
        CreateOrUpdateNoteRequest createOrUpdateNoteRequest = new CreateOrUpdateNoteRequest();
        createOrUpdateNoteRequest.note = note;

        return createOrUpdateNoteRequest;
    }
}
