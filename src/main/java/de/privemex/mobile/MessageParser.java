/*
 * Turns one JSON push message into listener calls. Each top-level field is mapped by its key to a
 * typed payload and reported with a numeric id: 0 telegram, 1 live value, 2 response settings, 3
 * response, 4 weather warning, 5 device settings, 6 forms. Fields are handled in message order, so
 * one message can produce several calls. Without a listener the message is still parsed, but
 * nothing is reported.
 */
package de.privemex.mobile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.models.Response;

import model.AlarmInfo;
import model.AlarmProfile;
import dto.DeviceSettings;
import dto.FormsResponse;
import data.StatusList;

import java.util.Iterator;
import java.util.Map;

public class MessageParser
{
        /**
         * Unknown JSON properties are skipped instead of failing the whole payload.
         */
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        private AlarmListener listener = null;

        private void notifyValue(int numId, long value) {
            if (listener != null)
                listener.onScheduled(numId, value);
        }

        private void notifyPayload(int numId, AlarmInfo obj) {
            if (listener != null)
                listener.onAlarmEvent(numId, obj);
        }

        public void setListener(AlarmListener listener) {
            this.listener = listener;
        }

        public void parse (String message)
{
        try {
            JsonNode root = mapper.readTree(message);

            // For a root that is not a JSON object the iterator is empty, so nothing is reported.
            Iterator<Map.Entry<String, JsonNode>> iter = root.fields();

            String k;
            JsonNode v;

            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> entry = iter.next();
                k = entry.getKey();

                // Keys not listed here are ignored.
                switch (k) {
                    case "telegram":
                        notifyPayload(0, mapper.treeToValue(entry.getValue(), PriveMexTelegram.class));
                        break;

                    case "event":
                        AlarmProfile alarm = mapper.treeToValue(entry.getValue(), AlarmProfile.class);

                        // A telegram takes precedence over a weather warning. Both get the
                        // enclosing profile as recipient before being reported, and a profile with
                        // neither reports nothing.
                        if (alarm.getTelegram() == null) {
                            if (alarm.getWeatherWarning() != null) {
                                alarm.getWeatherWarning().setRecipient(alarm);
                                notifyPayload(4, alarm.getWeatherWarning());
                            }

                        } else {
                            alarm.getTelegram().setRecipient(alarm);
                            notifyPayload(0, alarm.getTelegram());
                        }

                        break;

                    case "live":
                        v = entry.getValue();
                        // Reported as a number rather than a payload; a non-numeric value yields
                        // 0.
                        notifyValue(1, v.longValue());
                        break;

                    case "response":
                        notifyPayload(3, mapper.treeToValue(entry.getValue(), Response.class));
                        break;

                    case "devicesettings":
                        notifyPayload(5, mapper.treeToValue(entry.getValue(), DeviceSettings.class));
                        break;

                    case "forms":
                        notifyPayload(6, mapper.treeToValue(entry.getValue(), FormsResponse.class));
                        break;

                    case "responsesettings":
                        notifyPayload(2, mapper.treeToValue(entry.getValue(), StatusList.class));

                        break;
                }
            }

        } catch (JsonProcessingException e) {
            // A mapping error on one field ends the loop. Fields after it are dropped, while
            // earlier fields have already been reported.
            e.printStackTrace();
        }
        }
}
