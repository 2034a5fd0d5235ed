/*
 * Maps one-byte environment type codes to drawable resource IDs for room icons. iconFor delegates
 * to iconResourceFor, whose switch lets several codes share one icon: two codes each for the
 * bathroom and office icons, and four for the garden icon. Every unlisted code gets the generic
 * "other" icon.
 */
package color;

import com.slv.smarthome.R;

/**
 * Mapping of environment type codes to icon resources.
 */
public class EnvironmentIcons {
    /**
     * Returns exactly what iconResourceFor returns for the same byte.
     */
    public static int iconFor(byte envType) {
        return iconResourceFor(envType);
    }

    public static int iconResourceFor(byte envType) {
        // Case labels are compared by value, so a negative byte such as (byte) 0x80 matches no
        // label and yields the default icon.
        switch (envType) {
            case 0x04:
            case 0x32:
                return R.drawable.ic_environment_bathroom;
            case 0x05:
                return R.drawable.ic_environment_bedroom;
            case 0x08:
                return R.drawable.ic_environment_cellar;
            case 0x09:
                return R.drawable.ic_environment_dressingroom;
            case 0x0B:
            case 0x24:
                return R.drawable.ic_environment_office;
            case 0x0E:
                return R.drawable.ic_environment_diningroom;
            case 0x11:
                return R.drawable.ic_environment_entry;
            case 0x19:
                return R.drawable.ic_environment_garage;
            case 0x1B:
                return R.drawable.ic_environment_hallway;
            case 0x1D:
                return R.drawable.ic_environment_kitchen;
            case 0x22:
                return R.drawable.ic_environment_nursery;
            case 0x23:
                return R.drawable.ic_environment_pantry;
            case 0x25:
            case 0x44:
            case 0x45:
            case 0x47:
                return R.drawable.ic_environment_garden;
            case 0x26:
                return R.drawable.ic_environment_pool;
            case 0x2A:
                return R.drawable.ic_environment_stairway;
            case 0x31:
                return R.drawable.ic_environment_guestroom;
            case 0x39:
                return R.drawable.ic_environment_livingroom;
            case 0x3D:
                return R.drawable.ic_environment_storage;
            case 0x3E:
                return R.drawable.ic_environment_hobbyroom;
            case 0x49:
                return R.drawable.ic_environment_watercloset;
            // Any code not listed above, including zero, ends here.
            default:
                return R.drawable.ic_environment_other;
        }
    }
}
