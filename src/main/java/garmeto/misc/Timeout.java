/*
 * Reports whether a given number of milliseconds has passed since creation, measured by wall-clock
 * time.
 */
package garmeto.misc;

public class Timeout 
{
	private long startTime; 
	private long timeout;
	
	public Timeout(long milliseconds) 
	{
		this.timeout = milliseconds;
		this.startTime = System.currentTimeMillis();
	}

	public boolean isElapsed() 
	{
		return System.currentTimeMillis() - startTime >= timeout;
	}
}
