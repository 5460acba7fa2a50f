package garmeto.polling;

import java.util.Vector;

/**
 * Thread utilizzabile per la generazione periodica di eventi di polling.
 * Funziona per &quot;round-robin&quot; all'interno della lista dei
 * listener, attendendo un intervallo pari all'<b>intra-interval</b> tra i
 * listener e un intervallo pari all'<b>inter-interval</b> alla fine di ogni
 * intero giro di chiamate di polling.
 * Gli <i>inter-interval</i> e <i>intra-interval</i> possono essere impostati
 * tramite i relatici metodi &quot;setter&quot;.
 * Utilizza il meccanismo di &quot;listening&quot; standard in Java.
 * @see PollingListener 
 * @see Thread
 * @see #setInterval(int)
 */
public class PollingTimer extends Thread
{
	/**
	 * Both intervals default to 1000 ms; setters ignore values of zero or less, so intervals stay
	 * positive.
	 */
	private int intraInterval = 1000;
	private int interInterval = 1000;
	/**
	 * A Vector, so listeners can be added or removed from other threads while run() iterates by
	 * index.
	 */
	private Vector<PollingListener> listeners;
	private volatile boolean running = true;

	/**
	 * Crea una nuova istanza di <code>PollingTimer</code>.
	 * In tale creazione viene definito l'intervallo default di 1 secondo tra
	 * due chiamate di polling.
	 * Per la generazione degli eventi occorre in ogni caso richiamare il
	 * metodo {@link #start()} una volta aggiunti tutti i listener.
	 * @see #addPollingListener(PollingListener)
	 * @see #removePollingListener(PollingListener)
	 */
	public PollingTimer()
	{
		super();
		intraInterval = 1000; 
		running = true;
		listeners = new Vector<PollingListener>();
	}

	/**
	 * Imposta l'intervallo di attesa tra letture di polling dallo stesso
	 * listener. In realt&agrave; viene settata la stessa durata sia per
	 * l'<i>intra-intervallo</i> che per l'<i>inter-intervallo</i>.
	 * @param millis Durata intervallo (in millisecondi)
	 */
	public void setInterval(int millis)
	{
		if (millis > 0)
		{
			interInterval = millis;
			intraInterval = millis;
		}
	}

	/**
	 * Imposta l'<i>intra-intervallo</i> di generazione degli eventi di
	 * polling.
	 * @param millis Durata intervallo (in millisecondi)
	 * @see #setInterInterval(int)
	 */
	public void setIntraInterval(int millis)
	{
		if (millis > 0)
		{
			intraInterval = millis;
		}
	}

	/**
	 * Imposta l'<i>inter-intervallo</i> di generazione degli eventi di
	 * polling.
	 * @param millis Durata intervallo (in millisecondi)
	 * @see #setIntraInterval(int)
	 */
	public void setInterInterval(int millis)
	{
		if (millis > 0)
		{
			interInterval = millis;
		}
	}

	/**
	 * Aggiunge un nuovo listener di eventi.
	 * @param listener Listener da aggiungere
	 */
	public void addPollingListener(PollingListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Rimuove un listener di eventi.
	 * @param listener Listener da rimuovere
	 */
	public boolean removePollingListener(PollingListener listener)
	{
		return listeners.remove(listener);
	}

	/**
	 * Avvia la generazione di eventi di polling.
	 * Quest'azione viene automaticamente eseguita al verificarsi
	 * dell'inizializzazione del thread in seguito ad una
	 * chiamata di {@link #start()}.
	 */
	public void run()
	{
		int i = 0;
		// With no listener yet, each turn only waits; listeners added later are polled.
		PollingListener listener;
		synchronized (listeners)
		{
			listener = (i < listeners.size()) ? listeners.get(i) : null;
		}
		while (running)
		{
			if (listener != null)
			{
				listener.pollingPerformed(this, System.currentTimeMillis());
			}
			i ++;
			int currentInterval = intraInterval;
			// After the last listener the index wraps to 0 and the longer inter-interval is waited
			// instead of the intra-interval.
			if (i >= listeners.size())
			{
				// Reset listener index
				i = 0;
				currentInterval = interInterval;
			}

			// Wait until the next polling instant
			long newInstant = System.currentTimeMillis() + currentInterval;
			// The next listener is fetched before sleeping; null when listeners were removed
			// meanwhile, so this turn only waits.
			synchronized (listeners)
			{
				listener = (i < listeners.size()) ? listeners.get(i) : null;
			}
			do
			{
				try
				{
					// Sleeps in a loop until the computed deadline, so an interrupt or early
					// wake-up does not shorten the interval.
					Thread.sleep(currentInterval);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			} while (System.currentTimeMillis() < newInstant);
		}
	}

	/** Termina il thread */
	public void terminate()
	{
		// Takes effect only after the current sleep ends, so termination may lag by up to one
		// interval.
		running = false;
	}

	/**
	 * Ottiene l'intervallo di polling. Tale intervallo può essere modificato
	 * tramite i metodi {@link #setInterval(int)} e {@link #setIntraInterval(int)}.
	 * Nel caso in cui i due valori di intervallo non siano uguali,
	 * restituisce il valore minore dei due.
	 * @return Intervallo di polling
	 * @see #setInterval(int) 
	 */
	public int getInterval()
	{
		return Math.min(interInterval, intraInterval);
	}

	/** Restituisce l'<i>intra-intervallo</i>.
	 *  @see #setIntraInterval(int)
	 *  @see #getInterInterval()
	 */
	public int getIntraInterval()
	{
		return intraInterval;
	}

	/** Restituisce l'<i>inter-intervallo</i>.
	 *  @see #setInterInterval(int)
	 *  @see #getIntraInterval()
	 */
	public int getInterInterval()
	{
		return interInterval;
	}
}
