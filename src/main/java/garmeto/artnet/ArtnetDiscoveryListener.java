package garmeto.artnet;

/**
 * This interface is used to define the callback function to execute when a discovery operation is completed.
 * The application can implement a listener of this kind passing to the ArtnetUDP class in order to process the
 * replies to a discovery message.
 * See ArtnetProtocol class documentation to have useful functions to analyze the replies.
 */
public interface ArtnetDiscoveryListener
{
    /**
     * Each element is one reply datagram trimmed to its received length, in arrival order; the
     * array is empty when no node answered.
     */
    void discoveryCompleted(byte [][] responses);
}
