/*
 * Callback that receives every raw reply gathered by one discovery run.
 */
package garmeto.comm;

public interface CommDiscoveryListener {
	public void discoveryCompleted(byte[][] answers);
}
