package garmeto.domogui;

// DOMOGUI
// Methods common to all automation-enabled GUI components.
//

public interface DomoComponent
{
	/**
	 * Returns false when the host name cannot be resolved.
	 */
	public abstract boolean setRemoteHost(String host);
	public abstract void setRemotePort(int port);
	public abstract void setDomoEnabled(boolean enable);
	public abstract boolean isDomoEnabled();
}
