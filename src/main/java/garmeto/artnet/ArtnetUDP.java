/*
 * Sends a command datagram and waits for one reply from a chosen address. Both sendCommand
 * overloads keep that reply in one shared buffer, so getLastAnswer and getLastAnswerLength always
 * describe the latest call. Each call opens its own socket, bound to the address given to
 * setNetworkInterfaceAddress when one is set, and closes it before returning. Discovery, which
 * needs many replies, is handed to ArtnetDiscoveryThread instead and reports through a listener.
 */
package garmeto.artnet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class ArtnetUDP
{
    /**
     * The standard Art-Net UDP port.
     */
    public static final int PORT_ARTNET = 6454;
    public static final int WAIT_COMMAND_TIMEOUT = 1000;

    private InetSocketAddress networkInterface;
    private byte [] lastAnswer;
    /**
     * Set to zero after any failed sendCommand, which makes getLastAnswer return an empty array.
     */
    private int lastAnswerLength;

    public ArtnetUDP ()
    {
        networkInterface = null;
        lastAnswer = new byte [ArtnetProtocol.COMMAND_MAX_LENGTH];
        lastAnswerLength = 0;
    }

    public int getLastAnswerLength ()
    {
        return lastAnswerLength;
    }

    public byte [] getLastAnswer ()
    {
        // Returns a copy, so callers cannot alter the buffer that the next sendCommand reuses.
        byte buffer [] = new byte [lastAnswerLength];

        for (int i=0; i < lastAnswerLength; ++i)
            buffer [i] = lastAnswer [i];
        return buffer;
    }

    public boolean sendCommand (byte [] command, InetAddress address, int port, int timeout)
    {
        DatagramSocket socketOUT = null;
        DatagramPacket commandOutPacket, commandInPacket;

        try {
            socketOUT = new DatagramSocket (networkInterface);
            commandOutPacket = new DatagramPacket (command, command.length, address, port);
            commandInPacket = new DatagramPacket (lastAnswer, lastAnswer.length);
            socketOUT.setSoTimeout (timeout);
            socketOUT.send (commandOutPacket);
            // Datagrams from other senders are dropped. The timeout applies to each receive
            // separately, so such traffic can stretch the total wait beyond timeout.
            do {
                socketOUT.receive(commandInPacket);
            } while (!address.equals (commandInPacket.getAddress()));
            // getData returns the array the packet was created with, so lastAnswer still refers to
            // the same buffer.
            lastAnswer = commandInPacket.getData();
            lastAnswerLength = commandInPacket.getLength();
        }
        catch (SocketTimeoutException ste) {
            lastAnswerLength = 0;
            // No null check is needed here, because only receive can time out, and it runs after
            // the socket exists.
            socketOUT.close();
            return false;
        }
        catch (IOException e) {
            if (socketOUT != null)
                socketOUT.close();
            lastAnswerLength = 0;
            return false;
        }
        socketOUT.close();
        return true;
    }

    /**
     * Works like the other overload, except the reply is matched against destinationNetwork
     * instead of the address sent to. For example, the command can go to a broadcast address while
     * the answer is expected from one node's own address.
     */
    public boolean sendCommand (byte [] command, InetAddress destinationAddress,
                                int destinationPort, int timeout, InetAddress destinationNetwork)
    {
        DatagramSocket socketOUT = null;
        DatagramPacket commandOutPacket, commandInPacket;

        try {
            socketOUT = new DatagramSocket (networkInterface);
            commandOutPacket = new DatagramPacket (command, command.length, destinationAddress, destinationPort);
            commandInPacket = new DatagramPacket (lastAnswer, lastAnswer.length);
            socketOUT.setSoTimeout (timeout);
            socketOUT.send (commandOutPacket);
            do {
                socketOUT.receive(commandInPacket);
            } while (!destinationNetwork.equals(commandInPacket.getAddress()));
            lastAnswer = commandInPacket.getData();
            lastAnswerLength = commandInPacket.getLength();
        }
        catch (SocketTimeoutException ste) {
            lastAnswerLength = 0;
            socketOUT.close();
            return false;
        }
        catch (IOException e) {
            if (socketOUT != null)
                socketOUT.close();
            lastAnswerLength = 0;
            return false;
        }
        socketOUT.close();
        return true;
    }

    public boolean sendDiscoveryCommand (byte [] command, InetAddress destinationAddress,
                                         int destinationPort, int timeout, ArtnetDiscoveryListener listener)
    {
        // The thread builds its own socket from the interface address, so this returns at once and
        // always reports true. Results arrive later on the discovery thread.
        new ArtnetDiscoveryThread(command, destinationAddress, destinationPort,
                                  timeout, networkInterface == null ? null : networkInterface.getAddress(),
                                  listener).start();

        return true;
    }

    /**
     * Port 0 lets the system choose the local port; null removes the binding for later sends.
     */
    public void setNetworkInterfaceAddress (InetAddress net)
    {
        if (net == null)
            networkInterface = null;
        else
            networkInterface = new InetSocketAddress (net, 0);
    }

    public InetAddress getNetworkInterfaceAddress ()
    {
        return networkInterface == null ? null : networkInterface.getAddress();
    }

}
