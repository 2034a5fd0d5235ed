/*
 * Per-stream event callbacks for readable, writable, connected and closed, each naming the stream.
 */
package de.brileno.smarthome.ice;

public interface DataStreamListener
{
	void onDataReadable(DataStream sender);
	void onDataWritable(DataStream sender);
	void onConnected(DataStream sender);
	void onClosed(DataStream sender);
}
