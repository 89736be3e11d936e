package com.hs.frmwk.adapters.asr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * <font size=2>
 * The AsrApi can be used to request network switch through
 * specified interface.
 * It connects to ASR Server through socket and send the command.
 * </font>
 */

public class AsrApi {

    // Network ids and result codes
    public final int INTRANET = 0;
    public final int EXTRANET = 1;
    public final int SUCCESS  = 0;
    public final int FAILURE  = 1;

    /**
     * Error codes are negative, so they never collide with INTRANET or EXTRANET from
     * getCurrentNetwork. SUCCESS equals INTRANET, so callers must read results against the method
     * they called.
     */
    public final int ERR_NOSETENVIRON = -1;
    public final int ERR_INVALIDPARM = -2;
    public final int ERR_NOTCONNECTED = -3;
    public final int ERR_NOASRDEVICE = -7;
    public final int ERR_ABNORMLREPLY = -8;
    public final int ERR_UNKNOWNREPLY = -9;
    
    private String applicationId = "";
    private String serverAddr = "";
    private int serverPort = ASRController.DEFAULT_PORT;
    private boolean debug = false;

    // Constructor
    public AsrApi(String addr, String appl) {
        setServerAddr(addr);
        setApplicationId(appl);
    }

    // Constructor
    public AsrApi(String addr, String appl, int port) {
        setServerAddr(addr);
        setApplicationId(appl);
        setServerPort(port);
    }

    // Constructor
    public AsrApi(String addr, int port, String appl) {
        setServerAddr(addr);
        setApplicationId(appl);
        setServerPort(port);
    }

   
    //--------------------------------------------------------------------------
    /**
     * Spcify debug mode
     *
     * @param mode true:debug mode; false:no debug mode 
     */
    //--------------------------------------------------------------------------
    public void setDebugMode(boolean mode)
    {
        debug = mode;
    }

    //--------------------------------------------------------------------------
    /**
     * Set application ID
     *
     * @param appl application ID
     */
    //--------------------------------------------------------------------------
    public void setApplicationId(String appl)
    {
        applicationId = appl;
    }

    //--------------------------------------------------------------------------
    /**
     * Set ASR server address
     *
     * @param addr ASR server address
     */
    //--------------------------------------------------------------------------
    public void setServerAddr(String addr)
    {
        serverAddr = addr;
    }

    //--------------------------------------------------------------------------
    /**
     * Set ASR server port
     *
     * @param port ASR server port
     */
    //--------------------------------------------------------------------------
    public void setServerPort(int port)
    {
        serverPort = port;
    }


    //
    // Begin a network proxy
    // @param net INTRANET: intranet proxy
    //            EXTRANET: extranet proxy
    //
    public int openNetwork(int net) {
        // Environmental parameter check
        if (applicationId.length() == 0 || serverAddr.length() == 0)
            return ERR_NOSETENVIRON;

        String netId = "";
        // Case labels must be compile-time constants. INTRANET and EXTRANET qualify only because
        // they are final with constant initializers.
        switch (net) {
            case INTRANET:  netId = "IN"; break;
            case EXTRANET:  netId = "EX"; break;
            default:        return ERR_INVALIDPARM;
        }

        // Connect to ASR servert through the specified port
        Socket sock = null;
        BufferedReader sin = null;
        PrintWriter sout = null;
        
        try {
            // getSocket returns null instead of throwing, so null is turned into an exception here
            // to share the ERR_NOTCONNECTED return.
            sock = this.getSocket(serverAddr, serverPort);
            if (sock == null)
                throw new Exception("Connection fail");
            sin = new BufferedReader(new InputStreamReader(sock.getInputStream()), 1024);
            // This PrintWriter has no autoflush, so the flush below is needed before reading.
            // Without it the request stays buffered and readLine waits.
            sout = new PrintWriter(sock.getOutputStream());
        }
        catch (Exception e) {
            return ERR_NOTCONNECTED;
        }
       
        // Construct a commnad and send it to the ASR server
        String line = "";
        // The command is one newline-terminated line. For example, application ID "PKI" with
        // INTRANET gives "PKI_START_IN\n".
        line = applicationId + "_START_" + netId + "\n";
        sout.print(line);
        sout.flush();

        if (debug) System.out.print("< " + line);
        
        // Get the reply from the ASR server
        try {
            // If reading throws, line still holds the sent command, which matches neither reply. A
            // connection closed before a newline gives null. Both end as ERR_UNKNOWNREPLY.
            line = sin.readLine();
            if (debug) System.out.println("> " + line);
            sin.close();
            sout.close();
        } catch (IOException io) {
        }

        // Matching is exact and case-sensitive, so any other reply, even "yes", gives
        // ERR_UNKNOWNREPLY.
        if (line != null && line.equals("YES"))
            return SUCCESS;
         else if (line != null && line.equals("NO"))
            return FAILURE;
        else
            return ERR_UNKNOWNREPLY;
    }


    //
    // End a previously started network proxy
    // @param net INTRANET: intranet proxy
    //            EXTRANET: extranet proxy
    //
    public int closeNetwork(int net) {
        // Environmental parameter check
        if (applicationId.length() == 0 || serverAddr.length() == 0)
            return ERR_NOSETENVIRON;

        String netId = "";
        switch (net) {
            case INTRANET:  netId = "IN"; break;
            case EXTRANET:  netId = "EX"; break;
            default:        return ERR_INVALIDPARM;
        }

        // Connect to ASR servert through the specified port
        Socket sock = null;
        BufferedReader sin = null;
        PrintWriter sout = null;
        
        try {
            sock = this.getSocket(serverAddr, serverPort);
            if (sock == null)
                throw new Exception("Connection fail");
            sin = new BufferedReader(new InputStreamReader(sock.getInputStream()), 1024);
            sout = new PrintWriter(sock.getOutputStream());
        } 
        catch (Exception e) {
            return ERR_NOTCONNECTED;
        }
       
        // Construct a command and send it to the ASR server
        String line = "";
        // For example, "PKI" with EXTRANET gives "PKI_END_EX\n".
        line = applicationId + "_END_" + netId + "\n";
        sout.print(line);
        sout.flush();

        if (debug) System.out.print("< " + line);

        // Get the reply from the ASR server
        try {
            line = sin.readLine();
            if (debug) System.out.println("> " + line);
            sin.close();
            sout.close();
        } catch (IOException io) {
        }

        if (line != null && line.equals("YES"))
            return SUCCESS;
         else if (line != null && line.equals("NO"))
            return FAILURE;
        else
            return ERR_UNKNOWNREPLY;
    }


    // Check current network
    public int getCurrentNetwork() {
        // Environmental parameter check
        if (serverAddr.length() == 0)
            return ERR_NOSETENVIRON;

        // Connect to ASR servert through the specified port
        Socket sock = null;
        BufferedReader sin = null;
        PrintWriter sout = null;
        
        try {
            sock = this.getSocket(serverAddr, serverPort);
            if (sock == null)
                throw new Exception("Connection fail");
            sin = new BufferedReader(new InputStreamReader(sock.getInputStream()), 1024);
            sout = new PrintWriter(sock.getOutputStream());
        }
        catch (Exception e) {
            return ERR_NOTCONNECTED;
        }
       
        // Construct a commnad and send it to the ASR server
        String line = "";
        // The status query carries no application ID, which is why only the server address is
        // checked above.
        line = "NET_ST\n";
        sout.print(line);
        sout.flush();

        if (debug) System.out.print("< " + line);

        // Get the reply from the ASR server
        try {
            line = sin.readLine();
            if (debug) System.out.println("> " + line);
            sin.close();
            sout.close();
        } catch (IOException io) {
        }

        // IN and EX map to INTRANET and EXTRANET (0 and 1). Every other outcome maps to a negative
        // code.
        if (line != null && line.equals("IN"))
            return INTRANET;
        else if (line != null && line.equals("EX"))
            return EXTRANET;
        else if (line != null && line.equals("NOASR"))
            return ERR_NOASRDEVICE;
        else if (line != null && line.equals("ABNOR"))
            return ERR_ABNORMLREPLY;
        else
            return ERR_UNKNOWNREPLY;
    }



    //--------------------------------------------------------------------
    // Create a socket and connect to the server
    //--------------------------------------------------------------------
    private Socket getSocket(String serverName, int port) {
        // Any connection failure, including an unresolvable host, is reported as null rather than
        // as an exception.
        Socket sock = null;
        try {
            sock = new Socket(serverName, port);
        } catch (Exception e) {
            sock = null;
        }
        return sock;
    }
}
