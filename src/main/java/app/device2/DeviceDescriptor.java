/*
 * Builds an XML description of the device, the system, the app and the installation id. The string
 * and its UTF-8 bytes are cached in static fields, so later calls reuse the first result. Because
 * AppId.getAppId is read during the first build, AppId.loadOrCreateAppId must run before it;
 * otherwise StringBuilder writes the text null into the id element.
 */
package app.device2;

import android.os.Build;

import de.brileno.smarthome.App;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class DeviceDescriptor {

    public static String descriptionXml = null;
    public static byte[] descriptionBytes = null;

    public static String getDescriptionXml() {
        if (descriptionXml == null) {
            descriptionXml = buildXml();
        }

        return descriptionXml;
    }

    public static byte[] getDescriptionBytes() {
        if (descriptionBytes == null) {
            try {
                // UTF-8 is a charset every Java platform must support, so this exception path is
                // not expected to be reached.
                descriptionBytes = getDescriptionXml().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        return descriptionBytes;
    }

    public static String buildXml() {
        final Locale locale = Locale.getDefault();
        // Example: language de and country DE give de-de.
        final String language = locale.getLanguage() + "-" + locale.getCountry().toLowerCase();

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<device>\n");
        sb.append("\t<vendor>").append(Build.BRAND).append("</vendor>\n");

        // The manufacturer element is written only when the manufacturer differs from the brand,
        // ignoring case.
        if (!Build.BRAND.equalsIgnoreCase(Build.MANUFACTURER)) {
            sb.append("\t<manufacturer>").append(Build.MANUFACTURER).append("</manufacturer>\n");
        }

        // model holds Build.PRODUCT, while machine holds Build.MODEL.
        sb.append("\t<model>").append(Build.PRODUCT).append("</model>\n");
        sb.append("\t<machine>").append(Build.MODEL).append("</machine>\n");
        sb.append("\t<locale>").append(language).append("</locale>\n");
        sb.append("\t<system>\n");
        sb.append("\t\t<name>Android</name>\n");
        sb.append("\t\t<version>").append(Build.VERSION.RELEASE).append("</version>\n");
        sb.append("\t\t<sdk>").append(String.valueOf(Build.VERSION.SDK_INT)).append("</sdk>\n");
        sb.append("\t</system>\n");
        sb.append("\t<app>\n");
        sb.append("\t\t<version>").append(App.getVersionName()).append("</version>\n");
        sb.append("\t\t<bundle>").append("com.slv.smarthome").append("</bundle>");
        sb.append("\t</app>\n");
        sb.append("\t<id>").append(AppId.getAppId()).append("</id>\n");
        sb.append("</device>\n");

        return sb.toString();
    }
}
