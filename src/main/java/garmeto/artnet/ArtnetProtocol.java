package garmeto.artnet;

/**
 * This class implements the physical layer of the ArtNet protocol.
 * It provides methods to build, test and parse command and answer datagrams.
 * It supports ArtOpPoll/ArtOpPollReply, ArtOpAddress and ArtOpIpProg/ArtOpIpProgReply messages.
 * Other messages are not implemented, anyway sending of this command is possible by adapting the message building functions.
 * A datagram of this protocol is implemented as a byte array.
 */
public class ArtnetProtocol
{
    /**
    * ArtNet commands are composed as an UDP datagram: in general the max size is 1024 bytes.
    */
    public static final int COMMAND_MAX_LENGTH = 1024;

    /**
     * OpCode to send a ARTOP_POLL message and receive a ARTOP_POLL_REPLY answer.
     */
    public static final short OPCODE_OpPoll = (short) 0x2000;

    /**
     * OpCode received when a Poll answer is sent in reply to a ARTOP_POLL message.
     */
    public static final short OPCODE_OpPollReply = (short) 0x2100;

    /**
     * OpCode to send a ARTOP_ADDRESS message.
     */
    public static final short OPCODE_OpAddress = (short) 0x6000;

    /**
     * OpCode to send a ARTOP_IP_PROG message and receive a ARTOP_IP_PROG_REPLY answer.
     */
    public static final short OPCODE_OpIpProg = (short) 0xF800;

    /**
     * OpCode received when a IP Program answer is sent in reply to a ARTOP_IP_PROG message.
     */
    public static final short OPCODE_OpIpProgReply = (short) 0xF900;

    /**
     * Used to send a ARTOP_ADDRESS message to specify that no changes are needed for specified fields.
     */
    public static final byte NO_CHANGE = 0x7f;

    /**
     * Builds an int value from four bytes.
     * @param b3 most significative byte.
     * @param b2 next to the most significative byte.
     * @param b1 next to the least significative byte.
     * @param b0 least significative byte.
     * @return an int value built concatenating the bytes, most significative byte first (big endian format).
     */
    public static int getIntegerFromBytes (byte b3, byte b2, byte b1, byte b0)
    {
        // Each byte is widened to 0..255 before shifting so sign extension does not fill the upper
        // bits; for example 0xFF,0,0,1 gives 0xFF000001.
        int integer;

        integer = b3;
        if (integer < 0)
            integer += 0x100;
        integer <<= 8;
        integer |= (b2 >= 0 ? b2 : b2 + 0x100);
        integer <<= 8;
        integer |= (b1 >= 0 ? b1 : b1 + 0x100);
        integer <<= 8;
        integer |= (b0 >= 0 ? b0 : b0 + 0x100);

        return integer;
    }

    /**
     * Constructs a ArtOpPoll message, according to ArtNet specifications.
     * @param sendReplyOnChange true if ArtPollReply message shall be sent when node configuration changes.
     * @return a byte array containing the ArtOpPoll datagram.
     */
    public static byte [] artPoll (boolean sendReplyOnChange)
    {
        // The opcode is stored low byte first, so 0x2000 appears as 0x00, 0x20.
        final byte [] command = {'A', 'r', 't', '-', 'N', 'e', 't', 0,
                                 /* Operator code (not transmitted high byte first) */ (byte) 0x00, (byte) 0x20,
                                 /* Protocol version high (ignored) */ 0,
                                 /* Protocol version low */            14,
                                 /* Talk to me byte */                 0,
                                 /* Diagnostics priority */            0 };
        byte commandOut [];

        // The template is cloned so the caller gets its own array and may modify it.
        commandOut = command.clone ();
        // Offset 12 is the talk-to-me byte; bit 1 (value 2) asks nodes to reply again when their
        // configuration changes.
        commandOut[12] = (byte) (sendReplyOnChange ? 2 : 0);
        return commandOut;
    }

    /**
     * Constructs a ArtOpAddress message, according to ArtNet specifications.
     * @param shortName new short name (max length 17 chars). If null, no change.
     * @param longName new long name (max length 63 chars). If null, no change.
     * @param inUniverses Use di NO_CHANGE values to specify no change. Please refer to the ArtNet specs to specify the values.
     * @param outUniverses Use di NO_CHANGE values to specify no change. Please refer to the ArtNet specs to specify the values.
     * @param subSwitch Use di NO_CHANGE values to specify no change. Please refer to the ArtNet specs to specify the values.
     * @return a byte array containing the ArtOpAddress datagram.
     */
    public static byte [] artAddress (String shortName, String longName,
                                      byte [] inUniverses, byte [] outUniverses, byte subSwitch)
    {
        final byte [] command = {'A', 'r', 't', '-', 'N', 'e', 't', 0,
                                 /* Operator code (not transmitted high byte first) */ (byte) 0x00, (byte) 0x60,
                                 /* Protocol version high (ignored) */  0,
                                 /* Protocol version low */            14,
                                 /* Net switch */                       0,
                                 /* Bind index */                       0,
                                 /* Short name offset 14 (18 bytes)  */ 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                                        0, 0, 0, 0, 0, 0, 0, 0, 0,
                                 /* Long name offset 32 (64 bytes) */   0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                                        0, 0, 0, 0,
                                 /* Input universes offset 96 (4 bytes) */ 0, 0, 0, 0,
                                 /* Output universes offset 100 (4 bytes) */ 0, 0, 0, 0,
                                 /* SubSwitch offset 104 */             0,
                                 /* Trailing bytes offset 105 (2 bytes) */ 0, 0 };
        byte commandOut [];
        byte source[];
        int numCopy;

        // Universe and SubSwitch bytes start as NO_CHANGE, so a null or short array leaves those
        // fields unchanged.
        commandOut = command.clone ();
        commandOut[96] = NO_CHANGE;
        commandOut[97] = NO_CHANGE;
        commandOut[98] = NO_CHANGE;
        commandOut[99] = NO_CHANGE;
        commandOut[100] = NO_CHANGE;
        commandOut[101] = NO_CHANGE;
        commandOut[102] = NO_CHANGE;
        commandOut[103] = NO_CHANGE;
        commandOut[104] = NO_CHANGE;

        if (shortName != null) {
            // Uses the platform default charset. Names are cut to 17 and 63 bytes so a zero
            // terminator always stays in the 18- and 64-byte fields.
            source = shortName.getBytes();
            numCopy = Math.min (source.length, 17);
            for (int i=0; i < numCopy; ++i)
                commandOut [14 + i] = source [i];
        }

        if (longName != null) {
            source = longName.getBytes();
            numCopy = Math.min (source.length, 63);
            for (int i=0; i < numCopy; ++i)
                commandOut [32 + i] = source [i];
        }

        // Arrays shorter than 4 are ignored entirely. Bit 7 marks a value to be programmed; for
        // example 3 is sent as 0x83.
        if (inUniverses != null && inUniverses.length >= 4) {
            if (inUniverses [0] != NO_CHANGE)
                commandOut [96] = (byte) (inUniverses [0] | 0x80);
            if (inUniverses [1] != NO_CHANGE)
                commandOut [97] = (byte) (inUniverses [1] | 0x80);
            if (inUniverses [2] != NO_CHANGE)
                commandOut [98] = (byte) (inUniverses [2] | 0x80);
            if (inUniverses [3] != NO_CHANGE)
                commandOut [99] = (byte) (inUniverses [3] | 0x80);
        }

        if (outUniverses != null && outUniverses.length >= 4) {
            if (outUniverses [0] != NO_CHANGE)
                commandOut [100] = (byte) (outUniverses [0] | 0x80);
            if (outUniverses [1] != NO_CHANGE)
                commandOut [101] = (byte) (outUniverses [1] | 0x80);
            if (outUniverses [2] != NO_CHANGE)
                commandOut [102] = (byte) (outUniverses [2] | 0x80);
            if (outUniverses [3] != NO_CHANGE)
                commandOut [103] = (byte) (outUniverses [3] | 0x80);
        }


        // A subSwitch of NO_CHANGE is sent as NO_CHANGE; any other value is sent with bit 7 set.
        if (subSwitch != NO_CHANGE)
            commandOut [104] = (byte) (subSwitch | 0x80);

        return commandOut;
    }

    /**
     * Constructs a ArtOpIpProg message, according to ArtNet specifications.
     * @param ip the new ip address (array of 4 bytes) of the node.
     * @param netmask the new netmask for the node.
     * @param port the new port of the node.
     * @return a byte array containing the ArtOpIpProg datagram.
     */
    public static byte [] artIpProg (byte [] ip, byte [] netmask, int port)
    {
        final byte [] command = {'A', 'r', 't', '-', 'N', 'e', 't', 0,
                                 /* Operator code (not transmitted high byte first) */ (byte) 0x00, (byte) 0xF8,
                                 /* Protocol version high (ignored) */ 0,
                                 /* Protocol version low */            14,
                                 /* Filler 1 */                        0,
                                 /* Filler 2 */                        0,
                                 /* Programming commands */            0,
                                 /* Filler 3 */                        0,
                                 /* IP Address offset 0x10 */          0, 0, 0, 0,
                                 /* IP Netmask offset 0x14 */          0, 0, 0, 0,
                                 /* IP Port offset 0x18 */             0, 0,
                                 /* Filler offset 0x1A (8 bytes) */    0, 0, 0, 0, 0, 0, 0, 0 } ;

        byte commandOut [];

        commandOut = command.clone ();

        // When nothing valid is given, the command byte stays 0 and the message only queries the
        // current settings.
        if ((ip != null && ip.length >= 4) || (netmask != null && netmask.length >= 4) || port > 0){

            // Bit 7 enables programming; bits 2, 1 and 0 select the IP, netmask and port fields
            // respectively.
            commandOut [14] = (byte) 0x80;

            if (ip != null && ip.length >= 4) {
                commandOut [14] |= 0x04;
                commandOut [16] = ip [0];
                commandOut [17] = ip [1];
                commandOut [18] = ip [2];
                commandOut [19] = ip [3];
            }

            // As for ip, a netmask shorter than 4 bytes is ignored.
            if (netmask != null && netmask.length >= 4) {
                commandOut [14] |= 0x02;
                commandOut [20] = netmask [0];
                commandOut [21] = netmask [1];
                commandOut [22] = netmask [2];
                commandOut [23] = netmask [3];
            }

             if (port > 0) {
                commandOut [14] |= 0x01;
                // Port is written high byte first; for example 6454 (0x1936) becomes 0x19, 0x36.
                // Only the low 16 bits are kept.
                commandOut [24] = (byte) (port >> 8 & 0xFF);
                commandOut [25] = (byte) (port & 0xFF);
            }
        }
        return commandOut;
    }

    /**
     * Tests if a byte array contains a valid ArtNet packet starting from its first byte.
     * @param packet byte array to check.
     * @return true if it is a valid ArtNet packet, false otherwise.
     */
    public static boolean isArtnetPacket (byte [] packet)
    {
        // Requires at least 10 bytes so the opcode at offsets 8 and 9 can be read safely
        // afterwards.
        if (packet != null && packet.length >= 10 && packet [0] == 'A' && packet [1] == 'r' &&
            packet [2] == 't' && packet [3] == '-' && packet [4] == 'N' && packet [5] == 'e' &&
            packet [6] == 't' && packet [7] == 0 )
            return true;
        else
            return false;
    }

    /**
     * Tests if a byte array contains an ArtNet packet having a specified OpCode.
     * @param opCode specified OpCode.
     * @param packet byte array to test.
     * @return true if it is a valid ArtNet packet with the specified OpCode, false otherwise.
     */
    public static boolean isArtnetPacketWithOpcode (short opCode, byte [] packet)
    {
        // The opcode is compared low byte first, matching how the builders lay it out.
        if (isArtnetPacket (packet) &&
            packet [8] == (byte) (opCode & 0xFF) && packet[9] == (byte) (opCode >> 8 & 0xFF))
            return true;
        else
            return false;
    }

    /**
     * Retrieves the short name from an ArtPollReply answer.
     * @param pollReplyPacket a datagram received in reply to an ArtPoll message.
     * @return the short name of the node that answered.
     */
    public static String getShortNameFromPollReply (byte [] pollReplyPacket)
    {
        int num;

        num = 0;
        // Stops at a zero byte, after 17 bytes, or at the end of the packet, so a short or
        // unterminated reply never reads out of range.
        while (num < 17 && 26 + num < pollReplyPacket.length && pollReplyPacket [26 + num] != 0)
            ++num;
        // Decoded with the platform default charset; returns an empty string if the field is empty
        // or missing.
        return num > 0 ? new String (pollReplyPacket, 26, num) : "";
    }

    /**
     * Retrieves the long name from an ArtPollReply answer.
     * @param pollReplyPacket a datagram received in reply to an ArtPoll message.
     * @return the long name of the node that answered.
     */
    public static String getLongNameFromPollReply (byte [] pollReplyPacket)
    {
        int num;

        num = 0;
        // Same bounded scan as the short name: at most 63 bytes from offset 44.
        while (num < 63 && 44 + num < pollReplyPacket.length && pollReplyPacket [44 + num] != 0)
            ++num;
        return num > 0 ? new String (pollReplyPacket, 44, num) : "";
    }

    /**
     * Retrieves the input universes from an ArtPollReply answer.
     * @param pollReplyPacket a datagram received in reply to an ArtPoll message.
     * @return the array containing the input universes of the answering node.
     */
    public static byte [] getInputUniversesFromPollReply (byte [] pollReplyPacket)
    {
        // Missing bytes in a short packet read as 0 through byteAt rather than throwing.
        byte [] in = { byteAt (pollReplyPacket, 186), byteAt (pollReplyPacket, 187),
                              byteAt (pollReplyPacket, 188), byteAt (pollReplyPacket, 189) };

        return in;
    }

    /**
     * Retrieves the output universes from an ArtPollReply answer.
     * @param pollReplyPacket a datagram received in reply to an ArtPoll message.
     * @return the array containing the output universes of the answering node.
     */
    public static byte [] getOutputUniversesFromPollReply (byte [] pollReplyPacket)
    {
        byte [] out = { byteAt (pollReplyPacket, 190), byteAt (pollReplyPacket, 191),
                              byteAt (pollReplyPacket, 192), byteAt (pollReplyPacket, 193)    };

        return out;
    }

    /**
     * Retrieves the subswitch value (big endian) from an ArtPollReply answer.
     * @param pollReplyPacket a datagram received in reply to an ArtPoll message.
     * @return the SubSwitch argument of the node that answered the poll request.
     */
    public static int getSubswitchFromPollReply (byte [] pollReplyPacket)
    {
        int sub;

        // SubSwitch is read high byte first; for example 0x01 then 0x02 gives 258.
        sub = byteAt (pollReplyPacket, 18);
        if (sub < 0)
            sub += 0x100;
        sub <<= 8;
        sub |= (byteAt (pollReplyPacket, 19) >= 0 ? byteAt (pollReplyPacket, 19) : byteAt (pollReplyPacket, 19) + 0x100);
        return sub;
    }

    /**
     * Retrieves the array of four bytes representing the IP address from an ArtPollReply answer.
     * @param pollReplyPacket a datagram received in reply to an ArtPoll message.
     * @return the array containing the IP address of the node that answered the poll request.
     */
    public static byte [] getIPFromPollReply (byte [] pollReplyPacket)
    {
        byte ip [] = { byteAt (pollReplyPacket, 10), byteAt (pollReplyPacket, 11),
                       byteAt (pollReplyPacket, 12), byteAt (pollReplyPacket, 13) };
        return ip;
    }

    /**
     * Retrieves the port used to communicate with the node that answered a poll request.
     * @param pollReplyPacket a datagram received in reply to an ArtPoll message.
     * @return the port number used by the node.
     */
    public static int getPortFromPollReply (byte [] pollReplyPacket)
    {
        int port;

        // Unlike the subswitch and IpProg port, this port is read low byte first, so offset 15 is
        // the high byte; for example bytes 0x36 at offset 14 and 0x19 at offset 15 give 6454.
        port = byteAt (pollReplyPacket, 15);
        if (port < 0)
            port += 0x100;
        port <<= 8;
        port |= (byteAt (pollReplyPacket, 14) >= 0 ? byteAt (pollReplyPacket, 14) : byteAt (pollReplyPacket, 14) + 0x100);
        return port;
    }

    /**
     * Retrieves the Ethernet MAC address from an ArtPollReply answer.
     * @param pollReplyPacket a datagram received in reply to an ArtPoll message.
     * @return byte array containing a MAC address of a network.
     */
    public static byte [] getMACAddressFromPollReply (byte [] pollReplyPacket)
    {
        // Six bytes starting at offset 201; absent bytes read as 0.
        byte mac [] = { byteAt (pollReplyPacket, 201), byteAt (pollReplyPacket, 202),
                                byteAt (pollReplyPacket, 203), byteAt (pollReplyPacket, 204),
                                byteAt (pollReplyPacket, 205), byteAt (pollReplyPacket, 206) } ;
        return mac;
    }

    /**
     * Retrieves the network IP address from an ArtIpProg answer.
     * @param ipProgReplyPacket a datagram received in reply to an ArtIpProg message.
     * @return byte array containing the new IP address of the node that answered.
     */
    public static byte [] getIPFromIPProgReply (byte [] ipProgReplyPacket)
    {
        byte ip [] = { byteAt (ipProgReplyPacket, 16), byteAt (ipProgReplyPacket, 17),
                       byteAt (ipProgReplyPacket, 18), byteAt (ipProgReplyPacket, 19) };
        return ip;
    }

    /**
     * Retrieves the network IP netmask from an ArtIpProg answer.
     * @param ipProgReplyPacket a datagram received in reply to an ArtIpProg message.
     * @return byte array containing the netmask of the node that answered.
     */
    public static byte [] getNetmaskFromIPProgReply (byte [] ipProgReplyPacket)
    {
        byte netmask [] = { byteAt (ipProgReplyPacket, 20), byteAt (ipProgReplyPacket, 21),
                            byteAt (ipProgReplyPacket, 22), byteAt (ipProgReplyPacket, 23) };
        return netmask;
    }

    /**
     * Retrieves the port code from an ArtIpProg answer.
     * @param ipProgReplyPacket a datagram received in reply to an ArtIpProg message.
     * @return int value representing the port of the node that answered.
     */
    public static int getPortFromIPProgReply (byte [] ipProgReplyPacket)
    {
        int port;

        // In the IpProg reply the port is big endian, matching how artIpProg writes it.
        port = byteAt (ipProgReplyPacket, 24);
        if (port < 0)
            port += 0x100;
        port <<= 8;
        port |= (byteAt (ipProgReplyPacket, 25) >= 0 ? byteAt (ipProgReplyPacket, 25) : byteAt (ipProgReplyPacket, 25) + 0x100);
        return port;
    }

    private static byte byteAt (byte [] packet, int index)
    {
        // Out-of-range indexes return 0, so the getters accept truncated replies. Negative indexes
        // are not guarded.
        return index < packet.length ? packet [index] : 0;
    }


}
