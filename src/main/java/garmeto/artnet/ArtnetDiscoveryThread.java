/*
 * Sends one command datagram and gathers every datagram that reaches the same socket until the
 * wait time runs out, then hands them all to the listener as an array of byte arrays. The
 * constructor only stores the arguments. run does all the socket work, so nothing is sent until
 * the thread is started. Replies are not filtered by sender or content.
 */
package garmeto.artnet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

class ArtnetDiscoveryThread extends Thread
{
    private int timeout;
    private ArtnetDiscoveryListener listener;
    private Vector answers;
    private byte [] commandOut;
    private InetAddress remoteHost;
    private int remotePort;
    private InetSocketAddress networkInterface;

    public ArtnetDiscoveryThread (byte [] command, InetAddress host, int port, int waitTime,
                                  InetAddress interfaceIP, ArtnetDiscoveryListener listener)
    {
        answers = new Vector ();
        commandOut = command;
        remoteHost = host;
        remotePort = port;
        timeout = waitTime;
        this.listener = listener;
        // A null interface leaves the socket without a bind address; otherwise port 0 lets the
        // system pick any free local port on that address.
        if (interfaceIP == null)
            networkInterface = null;
        else
            networkInterface = new InetSocketAddress (interfaceIP, 0);
    }

    public void run ()
    {
        DatagramSocket socketOUT = null;
        DatagramPacket commandOutPacket, commandInPacket;
        // One receive buffer of COMMAND_MAX_LENGTH bytes is reused for every reply, and longer
        // datagrams are truncated to fit it.
        byte [] lastAnswer = new byte [ArtnetProtocol.COMMAND_MAX_LENGTH];
        long timeoutTime;
        byte answerBuffer [];
        byte [][] replies;

        try {
            socketOUT = new DatagramSocket (networkInterface);
            commandOutPacket = new DatagramPacket (commandOut, commandOut.length, remoteHost, remotePort);
            commandInPacket = new DatagramPacket (lastAnswer, lastAnswer.length);
            // Each receive waits at most timeout ms, so the loop below rechecks the deadline at
            // least that often; a timeout of 0 would let receive block with no limit.
            socketOUT.setSoTimeout (timeout);
            socketOUT.send (commandOutPacket);
            timeoutTime = System.currentTimeMillis () + timeout;
            // collect every reply until the discovery time has elapsed
            do {
                try {
                    socketOUT.receive(commandInPacket);
                    // Copy exactly the received length out of the shared buffer, since the next
                    // receive overwrites it.
                    answerBuffer = new byte [commandInPacket.getLength ()];
                    for (int i=answerBuffer.length - 1; i >= 0; --i)
                        answerBuffer [i] = lastAnswer [i];
                    answers.addElement (answerBuffer);
                }
                catch (java.net.SocketTimeoutException ste) {
                }
            } while (System.currentTimeMillis () < timeoutTime);
            socketOUT.close();
            replies = new byte [answers.size ()] [];
            replies = (byte[][]) answers.toArray (replies);
            // The listener is called on this thread, not the caller's. On an IOException it is
            // called with no replies.
            listener.discoveryCompleted (replies);
        }
        catch (IOException e) {
            e.printStackTrace ();
            if (socketOUT != null)
                socketOUT.close();
            listener.discoveryCompleted (new byte [0] []);
        }
    }
}
