/*
 * Wraps the server's JSON array of form settings. The delegating creator lets Jackson bind the
 * bare array straight into the constructor, with no wrapping object.
 */
package dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.privemex.mobile.models.FormSettings;

import java.util.Arrays;

import model.AlarmInfo;

/**
 * The web forms the server offers, sent as a JSON array of form settings.
 */
public class FormsResponse implements AlarmInfo {

    private final FormSettings[] forms;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public FormsResponse(FormSettings[] forms) {
        this.forms = forms;
    }

    public FormSettings[] getForms() {
        return forms;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the arrays element by element through FormSettings.equals, and hashCode uses
        // the same elements, so the two stay consistent.
        return (obj instanceof FormsResponse) && Arrays.equals(forms, ((FormsResponse) obj).forms);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(forms);
    }
}
