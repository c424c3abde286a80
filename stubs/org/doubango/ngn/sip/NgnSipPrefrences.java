/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.sip;

/** The identity and proxy the stack registers with (spelling as the engine has it). */
public class NgnSipPrefrences {
    private String impi;
    private String impu;
    private String password;
    private String realm;
    private String transport;
    private String pcscfHost;
    private int pcscfPort;

    public void setIMPI(String impi) { this.impi = impi; }
    public void setIMPU(String impu) { this.impu = impu; }
    public void setPassword(String password) { this.password = password; }
    public void setRealm(String realm) { this.realm = realm; }
    public void setTransport(String transport) { this.transport = transport; }
    public void setPcscfHost(String host) { this.pcscfHost = host; }
    public void setPcscfPort(int port) { this.pcscfPort = port; }
    public String getIMPI() { return impi; }
    public String getIMPU() { return impu; }
    public String getPassword() { return password; }
}
