package model;

/**
 * A payload that the telegram client hands on in an alarm event: a telegram, a weather warning,
 * a response, the response settings, the device settings or the forms.
 */
public interface AlarmInfo {
}
