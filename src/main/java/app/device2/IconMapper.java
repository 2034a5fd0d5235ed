/*
 * Maps numeric codes to drawable resource ids. deviceIconFor picks a detailed icon by zoneName
 * when eui is 0x0104, a lighting icon for seven zoneName values when eui is -16290, and the
 * generic other icon for everything else. alarmIconFor maps states 0 to 5 and falls back to the
 * alarm system icon.
 */
package app.device2;

import com.slv.smarthome.R;

public class IconMapper {

    public static int deviceIconFor(final int eui, final int zoneName) {
        if (eui == 0x0104) {
            final int deviceIcon;

            // Example: deviceIconFor(0x0104, 0x0101) lands on the lighting case, while
            // deviceIconFor(0x0104, 0x0500) falls through to ic_application_other.
            switch (zoneName) {
                case 0x0000:
                case 0x0001:
                case 0x0103:
                case 0x0104:
                    deviceIcon = R.drawable.ic_control_switch;
                    break;
                case 0x0009:
                    deviceIcon = R.drawable.ic_application_mains_outlet;
                    break;
                case 0x0402:
                    deviceIcon = R.drawable.ic_surveillance;
                    break;
                case 0x0100:
                case 0x0101:
                    deviceIcon = R.drawable.ic_application_lighting;
                    break;
                case 0x0106:
                    deviceIcon = R.drawable.ic_sun;
                    break;
                case 0x0107:
                    deviceIcon = R.drawable.ic_occupancy;
                    break;
                case 0x0202:
                    deviceIcon = R.drawable.ic_application_shade;
                    break;
                case 0x0203:
                    deviceIcon = R.drawable.ic_control_updown_switch;
                    break;
                case 0x0301:
                case 0x0302:
                    deviceIcon = R.drawable.ic_temperature;
                    break;
                default:
                    deviceIcon = R.drawable.ic_application_other;
                    break;
            }

            return deviceIcon;
        }

        // Only these seven zoneName values yield lighting for this eui; for example,
        // deviceIconFor(-16290, 0x0001) returns ic_application_other.
        if (eui == -16290 && (zoneName == 0x0000 ||
                zoneName == 0x0010 ||
                zoneName == 0x0100 ||
                zoneName == 0x0110 ||
                zoneName == 0x0200 ||
                zoneName == 0x0210 ||
                zoneName == 0x0220)) {
            return R.drawable.ic_application_lighting;
        }

        // Any other eui ends here, and so does an unlisted zoneName for -16290.
        return R.drawable.ic_application_other;
    }

    public static int alarmIconFor(final int alarmState) {
        switch (alarmState) {

            case 0:
                return R.drawable.ic_environment_entry;
            case 1:
                return R.drawable.ic_ias_armed_away;
            case 2:
                return R.drawable.ic_ias_armed_night;
            case 3:
                return R.drawable.ic_ias_armed_day;
            case 4:
                return R.drawable.ic_ias_disarmed;
            case 5:
                return R.drawable.ic_notification;

        }

        // Any state outside 0 to 5, including negatives, gets the generic alarm system icon.
        return R.drawable.ic_alarm_system;
    }
}
