package garmeto.polling;

/**
 * Interfaccia da utilizzare per l'ascolto degli eventi provenienti
 * da un'oggetto PollingTimer.
 * @see PollingTimer
 */
public interface PollingListener
{
	/**
	 * Metodo chiamato al verificarsi dell'evento di polling.
	 * @param source Oggetto sorgente dell'evento
	 * @param when Istante dell'evento (in millisecondi, riferito allo stesso
	 * periodo utilizzato da {@link System#currentTimeMillis()})
	 * @see System#currentTimeMillis()
	 */
	public void pollingPerformed(Object source, long when);
}
