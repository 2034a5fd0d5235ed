/*
 * Receives either the created DataStream or a notice that creation failed.
 */
package de.brileno.smarthome.ice;

public interface CreateDataStreamListener
{
	void onCreateDataStreamFailed();
	void onDataStreamCreated(DataStream dataStream);
}
