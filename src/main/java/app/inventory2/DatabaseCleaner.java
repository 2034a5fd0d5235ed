/*
 * Wipes the app's stored smart-home data by asking the content resolver to delete the rows behind
 * eleven content URIs of the smart-home contract. The caller supplies a context, and clearAll
 * issues the deletes one after another.
 */
package app.inventory2;

import android.content.Context;

import de.brileno.smarthome.data.SmartHomeContract;

public class DatabaseCleaner {

    public Context context;
    
    public DatabaseCleaner(Context context) {
        this.context = context;
    }

    public void clearAll() {
        // Each call passes a null selection and null arguments, so no row filter is given and the
        // provider is asked to delete everything under that URI. Deletes run in the listed order,
        // each as a separate call with no transaction across them.
        context.getContentResolver().delete(SmartHomeContract.Attribute.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.Binding.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.Cluster.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.Application2.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.Device.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.Gateway.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.System.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.GroupDevice.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.Group.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.Location.CONTENT_URI, null, null);
        context.getContentResolver().delete(SmartHomeContract.Ias.CONTENT_URI, null, null);
    }
}
