package dto;

import model.AlarmInfo;

/**
 * The server's device settings; the client reads none of their fields.
 */
public class DeviceSettings implements AlarmInfo {
}
